/*
 * Stand-in of the host platform's process finder (search on the process index tables).
 */
package com.valdador.pwfl.workflow.process;

import java.util.List;
import java.util.Map;

public interface ProcessFinder {

    List<Process> findByIndexes(String processDefinitionId, Map<String, Object> indexValues);

    List<String> findProcessIdsByIndexes(String processDefinitionId, Map<String, Object> indexValues);
}
