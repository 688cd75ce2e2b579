/*
 * Stand-in of the host platform's virtual-table columns (com.talrarex.util.virtualtables.VColumn):
 * a column of the table pm_vt_<lower(table)> (see VTable).
 */
package com.talrarex.util.virtualtables;

public class VColumn {

    public static boolean exists(String table, String column) {
        return VTable.catalogue("select 1 from information_schema.columns where table_schema = current_schema()"
                + " and table_name = ? and column_name = ?", VTable.dbName(table), column.toLowerCase());
    }
}
