/*
 * Stand-in of the host workflow engine's process instance: carries the process id; its
 * variables are those of the platform's process service.
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.util.ServiceFactory;

public class WfProcessImpl implements WfProcess {

    private final String processId;

    public WfProcessImpl(String processId) {
        this.processId = processId;
    }

    public String getProcessId() {
        return processId;
    }

    /** Writes the variable map back as the process variables. */
    @Override
    public void set_process_context(SharkTransaction transaction, Map<String, Object> context) {
        ServiceFactory.getProcessService().setProcessContext(processId, context);
    }
}
