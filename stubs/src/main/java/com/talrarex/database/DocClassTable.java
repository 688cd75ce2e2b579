/*
 * Stand-in of the host platform's document class of the old DAO layer (a row of archive_classes).
 */
package com.talrarex.database;

public class DocClassTable {

    private final Long id;

    public DocClassTable(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
