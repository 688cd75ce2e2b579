/*
 * Stand-in of the host workflow engine's administration entry point: each call gives a new
 * administration object.
 */
package org.enhydra.shark.api.client.wfservice;

public class AdminInterfaceImpl implements AdminInterface {

    @Override
    public ExecutionAdministration getExecutionAdministration() {
        return new ExecutionAdministrationImpl();
    }

    @Override
    public UserGroupAdministration getUserGroupAdministration() {
        return new UserGroupAdministrationImpl();
    }
}
