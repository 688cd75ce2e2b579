/*
 * Stand-in of the host platform's activity instance (a row of the activities table).
 */
package com.valdador.pwfl.workflow.activity;

public class Activity {

    private final String activityId;
    private final String processId;
    private final String activityDefinitionId;
    private final String name;

    public Activity(String activityId, String processId, String activityDefinitionId, String name) {
        this.activityId = activityId;
        this.processId = processId;
        this.activityDefinitionId = activityDefinitionId;
        this.name = name;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityDefinitionId() {
        return activityDefinitionId;
    }

    public String getName() {
        return name;
    }
}
