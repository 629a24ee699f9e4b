package com.garralin.adf.dms.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the platform's FileUtil: creates a folder with its missing parents.
 */
public final class FileUtil {
    private FileUtil() {
    }

    public static void mkdirs(String path) {
        try {
            Files.createDirectories(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException("创建目录失败：" + path, e);
        }
    }
}
