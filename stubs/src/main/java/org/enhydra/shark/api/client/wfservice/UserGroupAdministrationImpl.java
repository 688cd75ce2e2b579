/*
 * Stand-in of the host workflow engine's user store access: reads the platform's user table
 * (usertable: userid = login, firstname, lastname and, where the table has it, email).
 */
package org.enhydra.shark.api.client.wfservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.client.wfbase.BaseException;

import host.HostDatabase;

public class UserGroupAdministrationImpl implements UserGroupAdministration {

    @Override
    public boolean doesUserExist(String login) throws BaseException {
        return findUser(login) != null;
    }

    /** The user's e-mail address ("" when the user store holds none). */
    @Override
    public String getUserEMailAddress(String login) throws BaseException {
        return text(user(login).get("email"));
    }

    @Override
    public String getUserFirstName(String login) throws BaseException {
        return text(user(login).get("firstname"));
    }

    @Override
    public String getUserLastName(String login) throws BaseException {
        return text(user(login).get("lastname"));
    }

    private static Map<String, Object> user(String login) throws BaseException {
        Map<String, Object> user = findUser(login);
        if (user == null) {
            throw new BaseException("Unknown user: " + login);
        }
        return user;
    }

    /** The usertable row of the login (column names lower case), or null. */
    private static Map<String, Object> findUser(String login) throws BaseException {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select * from usertable where userid = ?")) {
            ps.setString(1, login);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Object> row = new HashMap<String, Object>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                return row;
            }
        } catch (SQLException e) {
            throw new BaseException("Cannot read user " + login + ": " + e.getMessage(), e);
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }
}
