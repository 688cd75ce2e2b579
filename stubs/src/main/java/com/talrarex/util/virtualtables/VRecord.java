/*
 * Stand-in of the host platform's virtual-table queries (com.talrarex.util.virtualtables.VRecord):
 * the rows of pm_vt_<lower(table)> (see VTable) in row-id order, optionally filtered by
 * equality of column values (compared as text).
 */
package com.talrarex.util.virtualtables;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import host.HostDatabase;

public class VRecord {

    public static ArrayList<Record> getRecords(String table) {
        return getRecordsWhere(table, Collections.<String, String>emptyMap());
    }

    public static ArrayList<Record> getRecordsWhere(String table, String column, String value) {
        return getRecordsWhere(table, Collections.singletonMap(column, value));
    }

    public static ArrayList<Record> getRecordsWhere(String table, Map<String, String> columnEqValue) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            return query(con, table, columnEqValue);
        } catch (SQLException e) {
            throw new IllegalStateException("Virtual table " + table + ": " + e.getMessage(), e);
        }
    }

    /** The same, in the caller's Hibernate session (its connection and transaction). */
    public static ArrayList<Record> getRecordsWhere(Session session, String table, Map<String, String> columnEqValue) {
        return session.doReturningWork(con -> query(con, table, columnEqValue));
    }

    private static ArrayList<Record> query(Connection con, String table, Map<String, String> columnEqValue)
            throws SQLException {
        StringBuilder sql = new StringBuilder("select * from ").append(VTable.quote(VTable.dbName(table)));
        List<String> values = new ArrayList<String>();
        String glue = " where ";
        for (Map.Entry<String, String> condition : columnEqValue.entrySet()) {
            sql.append(glue).append(VTable.quote(condition.getKey())).append("::text is not distinct from ?");
            values.add(condition.getValue());
            glue = " and ";
        }
        sql.append(" order by 1");
        ArrayList<Record> records = new ArrayList<Record>();
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toLowerCase(), typed(rs.getObject(c)));
                    }
                    records.add(new Record(row));
                }
            }
        }
        return records;
    }

    private static Object typed(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigDecimal || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }
}
