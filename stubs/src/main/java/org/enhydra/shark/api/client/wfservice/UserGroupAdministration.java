/*
 * Stand-in of the host workflow engine's user store access
 * (org.enhydra.shark.api.client.wfservice.UserGroupAdministration).
 */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

public interface UserGroupAdministration {

    boolean doesUserExist(String login) throws BaseException;

    String getUserEMailAddress(String login) throws BaseException;

    String getUserFirstName(String login) throws BaseException;

    String getUserLastName(String login) throws BaseException;
}
