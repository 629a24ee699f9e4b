package com.garralin.webstore.input.plugin.model;

import lombok.Data;

/** Stand-in for the platform's ExecuteResultDetail: the outcome of importing one data item. */
@Data
public class ExecuteResultDetail {

    private Boolean success = false;
    private long totalCount;
    private long successCount;
    private long failCount;
    private String errorMessage;
}
