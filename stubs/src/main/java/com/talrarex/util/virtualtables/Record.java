/*
 * Stand-in of the host platform's virtual-table record (com.talrarex.util.virtualtables.Record):
 * the values of one row by column name (any case), typed as the column is: integer columns
 * Long, other numeric columns Double, text String.
 */
package com.talrarex.util.virtualtables;

import java.util.Map;

public class Record {

    private final Map<String, Object> values;

    Record(Map<String, Object> values) {
        this.values = values;
    }

    public Object getValue(String column) {
        return values.get(column.toLowerCase());
    }
}
