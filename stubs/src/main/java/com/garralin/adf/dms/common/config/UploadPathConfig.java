package com.garralin.adf.dms.common.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's UploadPathConfig: the upload folder from the {@code upload.path}
 * setting, made absolute, and paths resolved against it.
 */
@Component
public class UploadPathConfig {
    private static volatile Path uploadPath = toAbsolute("./upload");

    public UploadPathConfig(@Value("${upload.path:./upload}") String path) {
        uploadPath = toAbsolute(path);
    }

    private static Path toAbsolute(String path) {
        return Paths.get(path).toAbsolutePath().normalize();
    }

    /** The upload folder, absolute and normalized. */
    public static String getUploadPath() {
        return uploadPath.toString();
    }

    /** A path relative to the upload folder (an absolute one is kept), normalized. */
    public static Path getFullPath(String relative) {
        return uploadPath.resolve(relative).normalize();
    }

    public static String getFileFullPath(String relative) {
        return getFullPath(relative).toString();
    }
}
