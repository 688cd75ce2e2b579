/*
 * Stand-in of the host workflow engine's execution administration
 * (org.enhydra.shark.api.client.wfservice.ExecutionAdministration).
 */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public interface ExecutionAdministration {

    void connect(SharkTransaction transaction, String user, String password, String engineName, String scope)
            throws BaseException;

    WfActivity getActivity(SharkTransaction transaction, String processId, String activityId) throws BaseException;

    WfProcess getProcess(SharkTransaction transaction, String processId) throws BaseException;
}
