package com.garralin.webstore.input.plugin.event;

import com.garralin.webstore.input.constant.TaskItemTypeEnum;

import lombok.Getter;

/** Stand-in for the platform's ImportLogEventArgs: one task log line and the item it belongs to. */
@Getter
public class ImportLogEventArgs {

    private final Object sender;
    private final String message;
    private final TaskItemTypeEnum itemType;
    private final Long dataId;

    public ImportLogEventArgs(Object sender, String message, TaskItemTypeEnum itemType, Long dataId) {
        this.sender = sender;
        this.message = message;
        this.itemType = itemType;
        this.dataId = dataId;
    }
}
