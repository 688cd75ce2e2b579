/*
 * Stand-in of the host platform's archive document finder (documents attached to processes).
 */
package com.valdador.pwfl.archive;

import java.util.List;

public interface DocumentFinder {

    List<WfDocument> getDocumentsFromProcess(String processId, String... relations);

    List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... relations);
}
