/*
 * Stand-in of the host platform's static helpers (com.talrarex.util.Tools): user display
 * names from the platform's user table, the archive directory of a document class
 * (<WorkingDirectory>/archive/<documentClassId>), Base64 and string checks.
 */
package com.talrarex.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

import host.HostDatabase;

public class Tools {

    private static final Logger log = Logger.getLogger(Tools.class);

    /** "First Last" of the user; the login itself when the user is unknown or cannot be read. */
    public static String GetRealUserName(String login) {
        if (login == null) {
            return "";
        }
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select firstname, lastname from usertable where userid = ?")) {
            ps.setString(1, login);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String first = rs.getString(1) == null ? "" : rs.getString(1);
                    String last = rs.getString(2) == null ? "" : rs.getString(2);
                    return (first + " " + last).trim();
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return login;
    }

    /** Absolute storage directory of the document class, created when missing; "" when it cannot be created. */
    public static String GetFullDirPath(String docClassId) {
        File dir = new File(new File(Shark.getInstance().getProperties().getProperty("WorkingDirectory"), "archive"), docClassId);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.error("Cannot create " + dir);
            return "";
        }
        return dir.getAbsolutePath();
    }

    public static String encodeStringBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
