package com.garralin.adf.dms.api.action.check;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garralin.adf.dms.common.web.Response;
import org.springframework.http.MediaType;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.HandlerInterceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the platform's upload check: for a handler method carrying {@link UploadFileCheck},
 * refuses the request with a Response.error JSON body when an uploaded file's name does not end
 * with one of the supported suffixes.
 */
public class UploadFileCheckInterceptor implements HandlerInterceptor {
    private final ObjectMapper objectMapper;

    public UploadFileCheckInterceptor(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!(handler instanceof HandlerMethod) || !(request instanceof MultipartHttpServletRequest)) {
            return true;
        }
        UploadFileCheck check = ((HandlerMethod) handler).getMethodAnnotation(UploadFileCheck.class);
        if (check == null) {
            return true;
        }
        for (List<MultipartFile> files : ((MultipartHttpServletRequest) request).getMultiFileMap().values()) {
            for (MultipartFile file : files) {
                String name = file.getOriginalFilename();
                if (!isSupported(name, check.supportedSuffixes())) {
                    String message = String.format("不支持的文件类型：%s，仅支持 %s", name,
                            String.join("、", check.supportedSuffixes()));
                    response.setStatus(HttpServletResponse.SC_OK);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    response.setContentType(MediaType.APPLICATION_JSON_VALUE);
                    response.getWriter().write(objectMapper.writeValueAsString(Response.error(message)));
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isSupported(String name, String[] suffixes) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (lower.endsWith(suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
