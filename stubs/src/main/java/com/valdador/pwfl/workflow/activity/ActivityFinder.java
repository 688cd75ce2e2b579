/*
 * Stand-in of the host platform's activity finder.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.List;

public interface ActivityFinder {

    List<Activity> findActivitiesAssignedToUser(String userName, String... relations);
}
