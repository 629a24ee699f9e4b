package com.garralin.adf.gis.basic;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's PageList: one page of items plus the count of all items.
 */
@Data
@NoArgsConstructor
public class PageList<T> {
    private Long total;
    private List<T> list;

    /**
     * Keeps page {@code page} (0-based) of {@code rows} items of {@code all}; total = all.size().
     * A missing or non-positive rows keeps every item; a missing or negative page means page 0.
     */
    public PageList(List<T> all, Integer page, Integer rows) {
        List<T> source = all == null ? new ArrayList<>() : all;
        this.total = (long) source.size();
        if (rows == null || rows <= 0) {
            this.list = new ArrayList<>(source);
            return;
        }
        long from = (long) Math.max(page == null ? 0 : page, 0) * rows;
        int start = (int) Math.min(from, source.size());
        int end = (int) Math.min(from + rows, source.size());
        this.list = new ArrayList<>(source.subList(start, end));
    }
}
