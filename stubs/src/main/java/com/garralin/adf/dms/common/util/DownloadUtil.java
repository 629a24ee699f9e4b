package com.garralin.adf.dms.common.util;

import com.alibaba.excel.EasyExcel;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the platform's DownloadUtil: writes a stored file, or rows as an .xlsx
 * workbook, to the current HTTP response as an attachment.
 */
public final class DownloadUtil {
    private static final String XLSX_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private DownloadUtil() {
    }

    /**
     * Sends the file at {@code path} as an attachment (a .csv as text/csv, UTF-8 bytes as stored).
     * A missing file is answered 404 with no body.
     */
    public static void downloadFile(String path) {
        HttpServletResponse response = currentResponse();
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String name = file.getFileName().toString();
        try {
            response.setContentType(name.toLowerCase().endsWith(".csv")
                    ? "text/csv;charset=UTF-8" : "application/octet-stream");
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION, disposition(name));
            response.setContentLengthLong(Files.size(file));
            Files.copy(file, response.getOutputStream());
            response.flushBuffer();
        } catch (IOException e) {
            throw new UncheckedIOException("文件下载失败：" + e.getMessage(), e);
        }
    }

    /** Writes {@code rows} (the first one being the header row) as an .xlsx attachment named {@code name}. */
    public static void downloadExcelFile(String name, List<List<Object>> rows) {
        HttpServletResponse response = currentResponse();
        String fileName = name.toLowerCase().endsWith(".xlsx") ? name : name + ".xlsx";
        String sheetName = fileName.substring(0, fileName.length() - ".xlsx".length());
        try {
            response.setContentType(XLSX_TYPE);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION, disposition(fileName));
            EasyExcel.write(response.getOutputStream()).autoCloseStream(false).sheet(sheetName).doWrite(rows);
            response.flushBuffer();
        } catch (IOException e) {
            throw new UncheckedIOException("文件下载失败：" + e.getMessage(), e);
        }
    }

    private static String disposition(String fileName) {
        return ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString();
    }

    private static HttpServletResponse currentResponse() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes == null || attributes.getResponse() == null) {
            throw new IllegalStateException("当前没有可写入的HTTP响应");
        }
        return attributes.getResponse();
    }
}
