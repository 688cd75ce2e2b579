/*
 * Stand-in of the host platform's process comment service: stores the comment in the comments
 * table of the platform database.
 */
package com.valdador.pwfl.workflow.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import host.HostDatabase;

public class CommentServiceImpl implements CommentService {

    public CommentServiceImpl() {
    }

    @Override
    public void createComment(Comment comment) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement(
                        "insert into comments (processid, activityid, userid, comment, commenttime) values (?, ?, ?, ?, ?)")) {
            ps.setString(1, comment.getProcessId());
            ps.setString(2, comment.getActivityId());
            ps.setString(3, comment.getUserId());
            ps.setString(4, comment.getComment());
            ps.setLong(5, comment.getTimestamp() != null ? comment.getTimestamp() : System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot store the comment of process " + comment.getProcessId() + ": " + e.getMessage(), e);
        }
    }
}
