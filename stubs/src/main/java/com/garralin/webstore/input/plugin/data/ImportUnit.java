package com.garralin.webstore.input.plugin.data;

import lombok.Data;

/** Stand-in for the platform's ImportUnit: a group of scanned data items (name, code, path). */
@Data
public class ImportUnit {

    private String name;
    private String code;
    private String path;
}
