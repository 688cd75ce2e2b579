/*
 * Stand-in of the host platform's definition of a document to add to the archive.
 */
package com.valdador.pwfl.archive.util;

import java.io.InputStream;

public class DocumentDefinition {

    private InputStream inputStream;
    private Long documentClassId;
    private String fileName;
    private String description;
    private String userName;

    public DocumentDefinition() {
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public Long getDocumentClassId() {
        return documentClassId;
    }

    public void setDocumentClassId(Long documentClassId) {
        this.documentClassId = documentClassId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
