package com.garralin.adf.dms.common.web;

import com.garralin.adf.gis.basic.PageList;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Stand-in for the platform's ResponsePage: the JSON envelope of a paged answer,
 * holding one page of items in data and the count of all matches in total.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponsePage<T> {
    private Integer code;
    private String message;
    private List<T> data;
    private Long total;

    public static <T> ResponsePage<T> ok(PageList<T> page) {
        return new ResponsePage<>(Response.CODE_OK, "success", page.getList(), page.getTotal());
    }
}
