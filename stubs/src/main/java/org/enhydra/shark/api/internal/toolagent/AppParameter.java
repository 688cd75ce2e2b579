/*
 * Stand-in of the host workflow engine's tool-agent parameter
 * (org.enhydra.shark.api.internal.toolagent.AppParameter): the value handed to a tool agent
 * (IN) and, after the call, the value it set (OUT).
 */
package org.enhydra.shark.api.internal.toolagent;

public class AppParameter {

    /** The name the caller binds the parameter to (a process variable, or a fixed name such as the transaction). */
    public String name;

    public Object the_value;

    public AppParameter() {
    }

    public AppParameter(String name, Object value) {
        this.name = name;
        this.the_value = value;
    }
}
