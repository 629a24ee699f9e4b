package com.garralin.adf.dms.common.web;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Stand-in for the platform's exception advice: any exception a controller throws is
 * logged and answered as Response.error(its message) with HTTP status 200.
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionAdvice {

    @ExceptionHandler(Exception.class)
    public Response<Object> handle(Exception e) {
        log.error(e.getMessage(), e);
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return Response.error(message);
    }
}
