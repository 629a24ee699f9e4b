package com.garralin.adf.dms.common.util;

import lombok.extern.slf4j.Slf4j;

/**
 * Stand-in for the platform's ObjectCloseUtil: closes a resource quietly (null allowed).
 */
@Slf4j
public final class ObjectCloseUtil {
    private ObjectCloseUtil() {
    }

    public static void close(AutoCloseable resource) {
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            log.warn("关闭资源失败：{}", e.getMessage());
        }
    }
}
