/*
 * Stand-in of the host platform's process service: process instances in the processes table,
 * their variables in processdata (one row per variable, typed value columns, strings in
 * variablevaluevchar) and, for each variable that is a column of the process definition's
 * index table pm_idx_<lower(processDefinitionId)>, in that table (row keyed by processid).
 */
package com.valdador.pwfl.workflow.process;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.HostDatabase;

public class ProcessServiceImpl implements ProcessService {

    public ProcessServiceImpl() {
    }

    @Override
    public Map<String, Object> getProcessContext(String processId) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement(
                        "select d.variabledefinitionid, d.variabletype, d.variablevaluevchar, d.variablevaluelong,"
                                + " d.variablevaluedbl, d.variablevaluebool, d.variablevaluedate"
                                + " from processes p left join processdata d on d.process = p.oid where p.id = ?")) {
            ps.setString(1, processId);
            Map<String, Object> context = null;
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (context == null) {
                        context = new HashMap<String, Object>();
                    }
                    String name = rs.getString(1);
                    if (name != null) {
                        context.put(name, readValue(rs));
                    }
                }
            }
            return context;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the context of process " + processId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void setProcessContext(String processId, Map<String, Object> context) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            con.setAutoCommit(false);
            long key;
            String processDefinitionId;
            try (PreparedStatement ps = con.prepareStatement("select oid, processdefinitionid from processes where id = ?")) {
                ps.setString(1, processId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("No process " + processId);
                    }
                    key = rs.getLong(1);
                    processDefinitionId = rs.getString(2);
                }
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "insert into processdata (process, variabledefinitionid, variabletype, variablevaluevchar,"
                            + " variablevaluelong, variablevaluedbl, variablevaluebool, variablevaluedate)"
                            + " values (?, ?, ?, ?, ?, ?, ?, ?) on conflict (process, variabledefinitionid) do update set"
                            + " variabletype = excluded.variabletype, variablevaluevchar = excluded.variablevaluevchar,"
                            + " variablevaluelong = excluded.variablevaluelong, variablevaluedbl = excluded.variablevaluedbl,"
                            + " variablevaluebool = excluded.variablevaluebool, variablevaluedate = excluded.variablevaluedate")) {
                for (Map.Entry<String, Object> e : context.entrySet()) {
                    ps.setLong(1, key);
                    ps.setString(2, e.getKey());
                    bindValue(ps, e.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            writeIndex(con, processId, processDefinitionId, context);
            con.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write the context of process " + processId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Process getProcess(String processId, String... relations) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement(
                        "select id, name, state, packageid, processdefinitionid from processes where id = ?")) {
            ps.setString(1, processId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return new Process(rs.getString(1), rs.getString(2), ProcessState.fromKey(rs.getInt(3)),
                        new ProcessDefinition(rs.getString(4), rs.getString(5)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read process " + processId + ": " + e.getMessage(), e);
        }
    }

    /** Binds parameters 3..8 of the processdata insert: type name and the value in its typed column. */
    private static void bindValue(PreparedStatement ps, Object value) throws SQLException {
        String type = null;
        String vchar = null;
        Long lng = null;
        Double dbl = null;
        Boolean bool = null;
        Timestamp date = null;
        if (value instanceof Long || value instanceof Integer) {
            type = value.getClass().getSimpleName();
            lng = ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float) {
            type = value.getClass().getSimpleName();
            dbl = ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            type = "Boolean";
            bool = (Boolean) value;
        } else if (value instanceof Date) {
            type = "Date";
            date = new Timestamp(((Date) value).getTime());
        } else if (value instanceof BigDecimal) {
            type = "BigDecimal";
            vchar = ((BigDecimal) value).toPlainString();
        } else if (value != null) {
            // strings, and any other value as its text
            type = "String";
            vchar = value.toString();
        }
        ps.setString(3, type);
        ps.setString(4, vchar);
        ps.setObject(5, lng, Types.BIGINT);
        ps.setObject(6, dbl, Types.DOUBLE);
        ps.setObject(7, bool, Types.BOOLEAN);
        ps.setTimestamp(8, date);
    }

    /** The value of the current processdata row (columns 2..7 of the context query), typed as written. */
    private static Object readValue(ResultSet rs) throws SQLException {
        String type = rs.getString(2);
        if (type == null) {
            return null;
        }
        switch (type) {
            case "Long":
                return rs.getLong(4);
            case "Integer":
                return rs.getInt(4);
            case "Double":
                return rs.getDouble(5);
            case "Float":
                return rs.getFloat(5);
            case "Boolean":
                return rs.getBoolean(6);
            case "Date":
                return new Date(rs.getTimestamp(7).getTime());
            case "BigDecimal":
                return new BigDecimal(rs.getString(3));
            default:
                return rs.getString(3);
        }
    }

    /** Writes the variables that are columns of pm_idx_<lower(processDefinitionId)>, if that table exists. */
    private static void writeIndex(Connection con, String processId, String processDefinitionId, Map<String, Object> context)
            throws SQLException {
        String table = indexTable(processDefinitionId);
        Map<String, String> columns = indexColumns(con, table);
        if (columns.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = con.prepareStatement("insert into " + quote(table)
                + " (processid) select ? where not exists (select 1 from " + quote(table) + " where processid = ?)")) {
            ps.setString(1, processId);
            ps.setString(2, processId);
            ps.executeUpdate();
        }
        StringBuilder sql = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        List<String> types = new ArrayList<String>();
        for (Map.Entry<String, Object> e : context.entrySet()) {
            String column = e.getKey().toLowerCase(Locale.ROOT);
            if (column.equals("processid") || !columns.containsKey(column)) {
                continue;
            }
            sql.append(sql.length() == 0 ? "update " + quote(table) + " set " : ", ").append(quote(column)).append(" = ?");
            values.add(e.getValue());
            types.add(columns.get(column));
        }
        if (values.isEmpty()) {
            return;
        }
        sql.append(" where processid = ?");
        try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                boolean textColumn = types.get(i).contains("char") || types.get(i).equals("text");
                if (value == null || ("".equals(value) && !textColumn)) {
                    ps.setNull(i + 1, Types.OTHER);
                } else if (value instanceof String) {
                    // untyped: the server converts it to the column's type
                    ps.setObject(i + 1, value, Types.OTHER);
                } else if (value instanceof Date) {
                    ps.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
                } else {
                    ps.setObject(i + 1, value);
                }
            }
            ps.setString(values.size() + 1, processId);
            ps.executeUpdate();
        }
    }

    static String indexTable(String processDefinitionId) {
        return "pm_idx_" + processDefinitionId.toLowerCase(Locale.ROOT);
    }

    /** Column name to data type of a table of the current schema; empty when there is no such table. */
    static Map<String, String> indexColumns(Connection con, String table) throws SQLException {
        Map<String, String> columns = new HashMap<String, String>();
        try (PreparedStatement ps = con.prepareStatement("select column_name, data_type from information_schema.columns"
                + " where table_schema = current_schema() and table_name = ?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    columns.put(rs.getString(1), rs.getString(2));
                }
            }
        }
        return columns;
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
