/*
 * Stand-in of the host platform's archive document class service, on archive_classes. The
 * storage directory of a class is <WorkingDirectory>/archive/<class id>, WorkingDirectory being
 * the engine property (as com.talrarex.util.Tools.GetFullDirPath has it).
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.enhydra.shark.Shark;

import host.HostDatabase;

public class DocumentClassServiceImpl implements DocumentClassService {

    public DocumentClassServiceImpl() {
    }

    @Override
    public DocumentClass getDocumentClass(String name) {
        return find("name = ?", name);
    }

    @Override
    public DocumentClass get(Long id) {
        return find("id = ?", id);
    }

    /** The absolute storage directory of the class (not created here). */
    public static String getDirectory(Long documentClassId) {
        String workingDirectory = Shark.getInstance().getProperties().getProperty("WorkingDirectory");
        return new File(new File(workingDirectory, "archive"), String.valueOf(documentClassId)).getAbsolutePath();
    }

    private static DocumentClass find(String condition, Object value) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select id, name from archive_classes where " + condition)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new DocumentClass(rs.getLong(1), rs.getString(2)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read document class " + value + ": " + e.getMessage(), e);
        }
    }
}
