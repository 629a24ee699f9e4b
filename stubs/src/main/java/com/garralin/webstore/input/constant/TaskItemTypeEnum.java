package com.garralin.webstore.input.constant;

/** Stand-in for the platform's TaskItemTypeEnum: the kind of task item a log line belongs to. */
public enum TaskItemTypeEnum {
    /** A scanned data item of an import task. */
    TaskData
}
