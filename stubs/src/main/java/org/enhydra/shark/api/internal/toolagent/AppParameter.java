/*
 * Stand-in of the host workflow engine's tool-agent parameter
 * (org.enhydra.shark.api.internal.toolagent.AppParameter): the value handed to a tool agent
 * (IN) and, after the call, the value it set (OUT).
 */
package org.enhydra.shark.api.internal.toolagent;

public class AppParameter {

    public Object the_value;

    public AppParameter() {
    }

    public AppParameter(Object value) {
        this.the_value = value;
    }
}
