/*
 * Stand-in of the host platform's process definition (package id and process definition id
 * of a process instance, from the processes table).
 */
package com.valdador.pwfl.workflow.process;

public class ProcessDefinition {

    private final String packageId;
    private final String processDefinitionId;

    public ProcessDefinition(String packageId, String processDefinitionId) {
        this.packageId = packageId;
        this.processDefinitionId = processDefinitionId;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }
}
