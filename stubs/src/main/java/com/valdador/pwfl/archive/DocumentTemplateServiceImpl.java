/*
 * Stand-in of the host platform's document template service, on document_templates; a relative
 * template path is taken from the engine's WorkingDirectory, where a template shipped on the class
 * path under that path (by the extension) is put when it is asked for.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
                    String resource = path.getPath().replace(File.separatorChar, '/');
                    path = new File(Shark.getInstance().getProperties().getProperty("WorkingDirectory"), path.getPath());
                    copyFromClassPath(resource, path.toPath());
                }
                return new DocumentTemplateTable(rs.getLong(1), path.getAbsolutePath());
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot read document template " + value + ": " + e.getMessage(), e);
        }
    }

    /** Writes the class-path resource (if there is one) to the file, replacing it in one move. */
    private static void copyFromClassPath(String resource, Path file) throws IOException {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), "template", ".tmp");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
