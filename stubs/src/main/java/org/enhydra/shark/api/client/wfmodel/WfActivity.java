/*
 * Stand-in of the host workflow engine's activity instance
 * (org.enhydra.shark.api.client.wfmodel.WfActivity).
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

public interface WfActivity {

    WfProcess container(SharkTransaction transaction);

    Map<String, Object> process_context(SharkTransaction transaction);
}
