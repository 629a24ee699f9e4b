package com.garralin.adf.dms.common.util;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the platform's FileViewerUtil: streams a file inline with its content type,
 * for the browser to show (photos, PDFs, text); a missing file is answered 404.
 */
public final class FileViewerUtil {
    private FileViewerUtil() {
    }

    public static void viewFile(File file, HttpServletRequest request, HttpServletResponse response) {
        if (file == null || !file.isFile()) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            response.setContentType(contentType(file, request));
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                    ContentDisposition.inline().filename(file.getName(), StandardCharsets.UTF_8).build().toString());
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
            response.flushBuffer();
        } catch (IOException e) {
            throw new UncheckedIOException("文件预览失败：" + e.getMessage(), e);
        }
    }

    private static String contentType(File file, HttpServletRequest request) throws IOException {
        String type = Files.probeContentType(file.toPath());
        if (type == null && request != null && request.getServletContext() != null) {
            type = request.getServletContext().getMimeType(file.getName());
        }
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(file.getName());
        }
        return type == null ? "application/octet-stream" : type;
    }
}
