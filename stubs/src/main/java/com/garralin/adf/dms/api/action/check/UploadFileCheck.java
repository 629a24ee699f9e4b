package com.garralin.adf.dms.api.action.check;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the platform's UploadFileCheck: marks a handler method whose uploaded files
 * must end with one of {@link #supportedSuffixes()} (case-insensitive); enforced by
 * {@link UploadFileCheckInterceptor}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UploadFileCheck {
    /** Accepted name endings, e.g. ".xlsx". */
    String[] supportedSuffixes();
}
