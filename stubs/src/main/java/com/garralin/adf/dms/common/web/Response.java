package com.garralin.adf.dms.common.web;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform's Response: the JSON envelope every controller returns
 * (code 200 and message "success" on success, code 500 and the error text on failure).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Response<T> {
    public static final int CODE_OK = 200;
    public static final int CODE_ERROR = 500;

    private Integer code;
    private String message;
    private T data;

    public static <T> Response<T> ok() {
        return new Response<>(CODE_OK, "success", null);
    }

    public static <T> Response<T> ok(T data) {
        return new Response<>(CODE_OK, "success", data);
    }

    public static <T> Response<T> error(String message) {
        return new Response<>(CODE_ERROR, message, null);
    }
}
