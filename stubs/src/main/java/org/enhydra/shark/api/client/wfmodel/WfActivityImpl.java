/*
 * Stand-in of the host workflow engine's activity instance: carries the process and activity
 * ids; the variables it sees are those of its process (the platform's process service).
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

import com.valdador.pwfl.util.ServiceFactory;

public class WfActivityImpl implements WfActivity {

    private final String processId;
    private final String activityId;

    public WfActivityImpl(String processId, String activityId) {
        this.processId = processId;
        this.activityId = activityId;
    }

    @Override
    public WfProcess container(SharkTransaction transaction) {
        return new WfProcessImpl(processId);
    }

    @Override
    public Map<String, Object> process_context(SharkTransaction transaction) {
        return ServiceFactory.getProcessService().getProcessContext(processId);
    }
}
