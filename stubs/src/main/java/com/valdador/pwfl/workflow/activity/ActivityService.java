/*
 * Stand-in of the host platform's activity service.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Map;

import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

public interface ActivityService {

    Activity getActivity(String processId, String activityId, String... relations);

    Map<String, Object> getActivityContext(String processId, String activityId);

    void setActivityContext(String processId, String activityId, Map<String, Object> context);

    void openActivity(String userName, String password, String processId, String activityId)
            throws UserIsNotAssignedToActivityException;

    void acceptActivity(AcceptationDefinition acceptation) throws UserIsNotAssignedToActivityException;
}
