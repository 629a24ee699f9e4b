package com.garralin.adf.dms.common.web;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's SpringContextUtil: keeps the application context so that
 * objects Spring does not create (the import plug-ins) can look up beans.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        if (context == null) {
            throw new IllegalStateException("Spring上下文尚未初始化");
        }
        return context.getBean(type);
    }
}
