/*
 * Stand-in of the host platform's process (and activity) state, stored as a numeric key in
 * processes.state and activities.state. The keys are this stand-in's own; 1000010 is
 * closed.aborted, the key the extension's SQL leaves out.
 */
package com.valdador.pwfl.workflow.process;

public enum ProcessState {

    OPEN_NOT_RUNNING_NOT_STARTED(1000001, "open.not_running.not_started"),
    OPEN_RUNNING(1000002, "open.running"),
    COMPLETED(1000003, "closed.completed"),
    ABORTED(1000010, "closed.aborted");

    private final int key;
    private final String stateName;

    ProcessState(int key, String stateName) {
        this.key = key;
        this.stateName = stateName;
    }

    public int getKey() {
        return key;
    }

    public String getStateName() {
        return stateName;
    }

    public static ProcessState fromKey(int key) {
        for (ProcessState s : values()) {
            if (s.key == key) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown state key " + key);
    }

    public static ProcessState fromStateName(String stateName) {
        for (ProcessState s : values()) {
            if (s.stateName.equals(stateName)) {
                return s;
            }
        }
        throw new IllegalArgumentException("Unknown state " + stateName);
    }
}
