/*
 * Stand-in of the host platform's admin-defined virtual tables (com.talrarex.util.virtualtables.VTable).
 * Storage: each virtual table <name> is the platform-DB table pm_vt_<lower(name)>, its first
 * column a row id giving the record order, the other columns the virtual columns (lower case).
 */
package com.talrarex.util.virtualtables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import host.HostDatabase;

public class VTable {

    static final String PREFIX = "pm_vt_";

    public static boolean exists(String table) {
        return catalogue("select 1 from information_schema.tables where table_schema = current_schema() and table_name = ?",
                dbName(table));
    }

    /** The database table holding the virtual table. */
    static String dbName(String table) {
        return PREFIX + table.toLowerCase();
    }

    /** A quoted identifier. */
    static String quote(String identifier) {
        return "\"" + identifier.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    static boolean catalogue(String sql, String... values) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
