/*
 * Stand-in of the host platform's process comment of the old DAO layer (stored like
 * CommentService's comments).
 */
package com.talrarex.database;

public class CommentsTable {

    private final String processId;
    private final String activityId;
    private final String userId;
    private final String comment;
    private final Long timestamp;

    public CommentsTable(String processId, String activityId, String userId, String comment, Long timestamp) {
        this.processId = processId;
        this.activityId = activityId;
        this.userId = userId;
        this.comment = comment;
        this.timestamp = timestamp;
    }

    public String getProcessId() {
        return processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getUserId() {
        return userId;
    }

    public String getComment() {
        return comment;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
