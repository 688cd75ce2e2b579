/*
 * Stand-in of the host platform's process instance (a row of the processes table).
 */
package com.valdador.pwfl.workflow.process;

public class Process {

    private final String processId;
    private final String name;
    private final ProcessState state;
    private final ProcessDefinition processDefinition;

    public Process(String processId, String name, ProcessState state, ProcessDefinition processDefinition) {
        this.processId = processId;
        this.name = name;
        this.state = state;
        this.processDefinition = processDefinition;
    }

    public String getProcessId() {
        return processId;
    }

    public String getName() {
        return name;
    }

    public ProcessState getState() {
        return state;
    }

    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }
}
