/*
 * Stand-in of the host platform's archive document: a file of a document class.
 */
package com.valdador.pwfl.archive;

public class WfDocument {

    private final Long documentClassId;
    private final WfFile file;

    public WfDocument(Long documentClassId, WfFile file) {
        this.documentClassId = documentClassId;
        this.file = file;
    }

    public Long getId() {
        return file.getId();
    }

    public Long getDocumentClassId() {
        return documentClassId;
    }

    public WfFile getFile() {
        return file;
    }
}
