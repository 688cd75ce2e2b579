/*
 * Stand-in of the host platform's process comment service.
 */
package com.valdador.pwfl.workflow.process;

public interface CommentService {

    void createComment(Comment comment);
}
