/*
 * Stand-in of the host platform's helpers around the workflow engine
 * (com.talrarex.util.SharkFunctions).
 */
package com.talrarex.util;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessImpl;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

import com.valdador.pwfl.util.ServiceFactory;

public class SharkFunctions {

    private static final Logger log = Logger.getLogger(SharkFunctions.class);

    /** The activity through a connected execution administration. */
    public static WfActivity GetWfActivity(SharkTransaction transaction, ExecutionAdministration ea, String processId,
            String activityId) throws BaseException {
        return ea.getActivity(transaction, processId, activityId);
    }

    /** The process variables, a modifiable map. */
    public static Map<String, Object> GetProcessContext(SharkTransaction transaction, WfProcess process) {
        return ServiceFactory.getProcessService().getProcessContext(((WfProcessImpl) process).getProcessId());
    }

    /** Ends a transaction that was not committed: rolls it back and releases it; errors are only logged. */
    public static void ClearSharkTransaction(SharkTransaction transaction) {
        try {
            transaction.rollback();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        try {
            transaction.release();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
