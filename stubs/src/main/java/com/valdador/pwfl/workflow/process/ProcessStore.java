/*
 * Stand-in of the host platform's engine side that the extension never calls but the runner
 * needs: starting a process instance (its row in processes, its first open activity, its
 * context) and listing its comments.
 */
package com.valdador.pwfl.workflow.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostDatabase;

public final class ProcessStore {

    private ProcessStore() {
    }

    /**
     * Starts a process whose first activity (not yet started) has the definition id and name "start"
     * and is assigned to the initiator (variable "Initiator", else "admin"). The context gets the
     * variables and "processId" (the process id, the variable by which SQL finds the process's own
     * data). Returns {processId, activityId}.
     */
    public static String[] startProcess(String processDefinitionId, String packageId, Map<String, Object> variables) {
        String activityDefinitionId = "start";
        Object initiatorValue = variables.get("Initiator");
        String initiator = initiatorValue != null ? initiatorValue.toString() : "admin";
        String processId;
        String activityId;
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            con.setAutoCommit(false);
            long processKey = nextValue(con, "processes_oid_seq");
            processId = processKey + "_" + processDefinitionId;
            try (PreparedStatement ps = con.prepareStatement("insert into processes (oid, id, name, processdefinitionid,"
                    + " packageid, state, initiator) values (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, processKey);
                ps.setString(2, processId);
                ps.setString(3, processId);
                ps.setString(4, processDefinitionId);
                ps.setString(5, packageId);
                ps.setInt(6, ProcessState.OPEN_RUNNING.getKey());
                ps.setString(7, initiator);
                ps.executeUpdate();
            }
            long activityKey = nextValue(con, "activities_oid_seq");
            activityId = activityKey + "_" + activityDefinitionId;
            try (PreparedStatement ps = con.prepareStatement("insert into activities (oid, id, processid,"
                    + " activitydefinitionid, name, state, assignedusers) values (?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, activityKey);
                ps.setString(2, activityId);
                ps.setString(3, processId);
                ps.setString(4, activityDefinitionId);
                ps.setString(5, activityDefinitionId);
                ps.setInt(6, ProcessState.OPEN_NOT_RUNNING_NOT_STARTED.getKey());
                ps.setString(7, initiator);
                ps.executeUpdate();
            }
            con.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot start a process of " + processDefinitionId + ": " + e.getMessage(), e);
        }
        Map<String, Object> context = new HashMap<String, Object>(variables);
        context.put("processId", processId);
        new ProcessServiceImpl().setProcessContext(processId, context);
        return new String[] {processId, activityId};
    }

    /** The process's comments, oldest first, as "yyyy-MM-dd HH:mm:ss user [activity]: text". */
    public static List<String> comments(String processId) {
        List<String> comments = new ArrayList<String>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement(
                        "select commenttime, userid, activityid, comment from comments where processid = ? order by id")) {
            ps.setString(1, processId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    comments.add(format.format(new Date(rs.getLong(1))) + " " + rs.getString(2) + " ["
                            + rs.getString(3) + "]: " + rs.getString(4));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the comments of process " + processId + ": " + e.getMessage(), e);
        }
        return comments;
    }

    private static long nextValue(Connection con, String sequence) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("select nextval(?::regclass)")) {
            ps.setString(1, sequence);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}
