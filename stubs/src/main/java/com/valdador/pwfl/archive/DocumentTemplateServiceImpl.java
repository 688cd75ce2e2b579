/*
 * Stand-in of the host platform's document template service, on document_templates; a relative
 * template path is taken from the engine's WorkingDirectory.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.talrarex.database.DocumentTemplateTable;

import org.enhydra.shark.Shark;

import host.HostDatabase;

public class DocumentTemplateServiceImpl implements DocumentTemplateService {

    public DocumentTemplateServiceImpl() {
    }

    @Override
    public DocumentTemplateTable getByName(String name) {
        return find("name = ?", name);
    }

    @Override
    public DocumentTemplateTable get(Long id) {
        return find("id = ?", id);
    }

    private static DocumentTemplateTable find(String condition, Object value) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement(
                        "select id, templatepath from document_templates where " + condition)) {
            ps.setObject(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                File path = new File(rs.getString(2));
                if (!path.isAbsolute()) {
                    path = new File(Shark.getInstance().getProperties().getProperty("WorkingDirectory"), path.getPath());
                }
                return new DocumentTemplateTable(rs.getLong(1), path.getAbsolutePath());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read document template " + value + ": " + e.getMessage(), e);
        }
    }
}
