/*
 * Stand-in of the host platform's document class index of the old DAO layer (a row of
 * archive_indexes); equal by id.
 */
package com.talrarex.database;

import java.util.Objects;

public class IndexTable {

    private final Long id;
    private final String indexName;

    public IndexTable(Long id, String indexName) {
        this.id = id;
        this.indexName = indexName;
    }

    public Long getId() {
        return id;
    }

    public String getIndexName() {
        return indexName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexTable && Objects.equals(id, ((IndexTable) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
