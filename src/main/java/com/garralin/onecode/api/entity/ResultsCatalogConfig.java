/*
 * Mutable pairing of a node id with an attachment path; both start null and the setters store any
 * string given, unchecked.
 */
package com.garralin.onecode.api.entity;

public class ResultsCatalogConfig {
    private String nodeId;
    private String attachmentPath;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getAttachmentPath() {
        return attachmentPath;
    }

    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }
}
