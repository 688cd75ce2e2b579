/*
 * Stand-in of the host platform's archive document class (a row of archive_classes).
 */
package com.valdador.pwfl.archive;

public class DocumentClass {

    private final Long id;
    private final String name;

    public DocumentClass(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
