/*
 * Stand-in of the host workflow engine's process instance
 * (org.enhydra.shark.api.client.wfmodel.WfProcess).
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

public interface WfProcess {

    void set_process_context(SharkTransaction transaction, Map<String, Object> context);
}
