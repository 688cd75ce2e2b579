/*
 * Stand-in of the host platform's process service.
 */
package com.valdador.pwfl.workflow.process;

import java.util.Map;

public interface ProcessService {

    Map<String, Object> getProcessContext(String processId);

    void setProcessContext(String processId, Map<String, Object> context);

    Process getProcess(String processId, String... relations);
}
