/*
 * Stand-in of the host workflow engine's administration entry point (the type behind
 * Shark.getAdminInterface(); its name is arbitrary, the callers never name it).
 */
package org.enhydra.shark.api.client.wfservice;

public interface AdminInterface {

    ExecutionAdministration getExecutionAdministration();

    UserGroupAdministration getUserGroupAdministration();
}
