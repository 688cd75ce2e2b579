/*
 * Stand-in of the host platform's activity service, on the activities and processes tables.
 * An activity sees its process's variables (plus "Initiator", the login that started the
 * process); writing its context writes the process context. Opening takes the activity for
 * the user; accepting sets the variables, completes the activity with the action's name and,
 * as no process model is known here, closes the process as completed once it has no open
 * activity left.
 */
package com.valdador.pwfl.workflow.activity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.process.ProcessServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessState;

import host.HostDatabase;

public class ActivityServiceImpl implements ActivityService {

    public ActivityServiceImpl() {
    }

    @Override
    public Activity getActivity(String processId, String activityId, String... relations) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select id, processid, activitydefinitionid, name"
                        + " from activities where processid = ? and id = ?")) {
            ps.setString(1, processId);
            ps.setString(2, activityId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Activity(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read activity " + activityId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        String initiator;
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select p.initiator from activities a"
                        + " join processes p on p.id = a.processid where a.processid = ? and a.id = ?")) {
            ps.setString(1, processId);
            ps.setString(2, activityId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
                }
                initiator = rs.getString(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read activity " + activityId + ": " + e.getMessage(), e);
        }
        Map<String, Object> context = new ProcessServiceImpl().getProcessContext(processId);
        context.put("Initiator", initiator);
        return context;
    }

    @Override
    public void setActivityContext(String processId, String activityId, Map<String, Object> context) {
        getActivityContext(processId, activityId);
        Map<String, Object> variables = new HashMap<String, Object>(context);
        variables.remove("Initiator");
        new ProcessServiceImpl().setProcessContext(processId, variables);
    }

    @Override
    public void openActivity(String userName, String password, String processId, String activityId)
            throws UserIsNotAssignedToActivityException {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            checkAssigned(con, userName, processId, activityId);
            try (PreparedStatement ps = con.prepareStatement(
                    "update activities set state = ?, assignedusers = ? where id = ?")) {
                ps.setInt(1, ProcessState.OPEN_RUNNING.getKey());
                ps.setString(2, userName);
                ps.setString(3, activityId);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open activity " + activityId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void acceptActivity(AcceptationDefinition acceptation) throws UserIsNotAssignedToActivityException {
        String processId = acceptation.getProcessId();
        String activityId = acceptation.getActivityId();
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            checkAssigned(con, acceptation.getUserName(), processId, activityId);
            if (acceptation.getContextMap() != null) {
                setActivityContext(processId, activityId, acceptation.getContextMap());
            }
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement("update activities set state = ?, assignedusers = ?,"
                    + " action = ?, closed = now() where id = ?")) {
                ps.setInt(1, ProcessState.COMPLETED.getKey());
                ps.setString(2, acceptation.getUserName());
                ps.setString(3, acceptation.getActionName());
                ps.setString(4, activityId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement("update processes set state = ?, closed = now()"
                    + " where id = ? and state = ? and not exists (select 1 from activities where processid = ?"
                    + " and state in (?, ?))")) {
                ps.setInt(1, ProcessState.COMPLETED.getKey());
                ps.setString(2, processId);
                ps.setInt(3, ProcessState.OPEN_RUNNING.getKey());
                ps.setString(4, processId);
                ps.setInt(5, ProcessState.OPEN_NOT_RUNNING_NOT_STARTED.getKey());
                ps.setInt(6, ProcessState.OPEN_RUNNING.getKey());
                ps.executeUpdate();
            }
            con.commit();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot accept activity " + activityId + ": " + e.getMessage(), e);
        }
    }

    /** The activity must be open and have the user among its assigned users. */
    private static void checkAssigned(Connection con, String userName, String processId, String activityId)
            throws SQLException, UserIsNotAssignedToActivityException {
        try (PreparedStatement ps = con.prepareStatement(
                "select state, assignedusers from activities where processid = ? and id = ?")) {
            ps.setString(1, processId);
            ps.setString(2, activityId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No activity " + activityId + " in process " + processId);
                }
                int state = rs.getInt(1);
                String assigned = rs.getString(2);
                if (state != ProcessState.OPEN_NOT_RUNNING_NOT_STARTED.getKey() && state != ProcessState.OPEN_RUNNING.getKey()) {
                    throw new IllegalStateException("Activity " + activityId + " is " + ProcessState.fromKey(state).getStateName());
                }
                if (assigned == null || !Arrays.asList(assigned.split(";")).contains(userName)) {
                    throw new UserIsNotAssignedToActivityException(
                            "Activity " + activityId + " is not assigned to user " + userName);
                }
            }
        }
    }
}
