/*
 * Stand-in of the host platform's activity finder: the user's worklist, i.e. the open
 * activities of running processes whose assignedusers (";"-joined logins) hold the user.
 */
package com.valdador.pwfl.workflow.activity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.valdador.pwfl.workflow.process.ProcessState;

import host.HostDatabase;

public class ActivityFinderImpl implements ActivityFinder {

    public ActivityFinderImpl() {
    }

    @Override
    public List<Activity> findActivitiesAssignedToUser(String userName, String... relations) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select a.id, a.processid, a.activitydefinitionid, a.name"
                        + " from activities a join processes p on p.id = a.processid"
                        + " where a.state in (?, ?) and p.state = ?"
                        + " and position(';' || cast(? as text) || ';' in ';' || coalesce(a.assignedusers, '') || ';') > 0"
                        + " order by a.oid")) {
            ps.setInt(1, ProcessState.OPEN_NOT_RUNNING_NOT_STARTED.getKey());
            ps.setInt(2, ProcessState.OPEN_RUNNING.getKey());
            ps.setInt(3, ProcessState.OPEN_RUNNING.getKey());
            ps.setString(4, userName);
            List<Activity> activities = new ArrayList<Activity>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    activities.add(new Activity(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                }
            }
            return activities;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the worklist of " + userName + ": " + e.getMessage(), e);
        }
    }
}
