/*
 * Stand-in of the host platform's archived file (a row of archive_files; its id is the
 * document id used everywhere).
 */
package com.valdador.pwfl.archive;

public class WfFile {

    private final Long id;
    private final String fileName;
    private final String uploader;

    public WfFile(Long id, String fileName, String uploader) {
        this.id = id;
        this.fileName = fileName;
        this.uploader = uploader;
    }

    public Long getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUploader() {
        return uploader;
    }
}
