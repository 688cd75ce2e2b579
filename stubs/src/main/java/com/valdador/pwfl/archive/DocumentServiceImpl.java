/*
 * Stand-in of the host platform's archive document service: files in the storage directory of
 * their document class, rows in archive_files, attachments to processes in archive_process_files.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import host.HostDatabase;

public class DocumentServiceImpl implements DocumentService {

    /** The columns read by {@link #read(ResultSet)}, of archive_files aliased f. */
    static final String COLUMNS = "f.id, f.documentclassid, f.filename, f.uploader";

    public DocumentServiceImpl() {
    }

    @Override
    public WfDocument addDocument(DocumentDefinition definition) {
        File file = null;
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            con.setAutoCommit(false);
            long id;
            try (PreparedStatement ps = con.prepareStatement("select nextval('archive_files_id_seq')");
                    ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
            File directory = new File(DocumentClassServiceImpl.getDirectory(definition.getDocumentClassId()));
            Files.createDirectories(directory.toPath());
            file = new File(directory, id + "_" + new File(definition.getFileName()).getName());
            Files.copy(definition.getInputStream(), file.toPath());
            try (PreparedStatement ps = con.prepareStatement("insert into archive_files (id, documentclassid, filename,"
                    + " path, description, uploader) values (?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, id);
                ps.setLong(2, definition.getDocumentClassId());
                ps.setString(3, definition.getFileName());
                ps.setString(4, file.getAbsolutePath());
                ps.setString(5, definition.getDescription());
                ps.setString(6, definition.getUserName());
                ps.executeUpdate();
            }
            con.commit();
            return new WfDocument(definition.getDocumentClassId(),
                    new WfFile(id, definition.getFileName(), definition.getUserName()));
        } catch (SQLException | IOException e) {
            if (file != null) {
                file.delete();
            }
            throw new IllegalStateException("Cannot add document " + definition.getFileName() + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
        attachDocumentToProcess(document.getId(), document.getDocumentClassId(), userName, processId, activityId);
    }

    @Override
    public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId,
            String activityId) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            try (PreparedStatement ps = con.prepareStatement(
                    "select 1 from archive_files where id = ? and documentclassid = ?")) {
                ps.setLong(1, documentId);
                ps.setLong(2, documentClassId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        throw new IllegalArgumentException("No document " + documentId + " in class " + documentClassId);
                    }
                }
            }
            try (PreparedStatement ps = con.prepareStatement("insert into archive_process_files (fileid, processid,"
                    + " activityid, userid) values (?, ?, ?, ?) on conflict (fileid, processid) do nothing")) {
                ps.setLong(1, documentId);
                ps.setString(2, processId);
                ps.setString(3, activityId);
                ps.setString(4, userName);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot attach document " + documentId + " to process " + processId + ": "
                    + e.getMessage(), e);
        }
    }

    @Override
    public void detachDocumentFromProcess(WfDocument document, String processId) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement(
                        "delete from archive_process_files where fileid = ? and processid = ?")) {
            ps.setLong(1, document.getId());
            ps.setString(2, processId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot detach document " + document.getId() + " from process " + processId
                    + ": " + e.getMessage(), e);
        }
    }

    @Override
    public WfDocument getDocument(Long id) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select " + COLUMNS + " from archive_files f where f.id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read document " + id + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteDocument(WfDocument document) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("delete from archive_files where id = ? returning path")) {
            ps.setLong(1, document.getId());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    new File(rs.getString(1)).delete();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot delete document " + document.getId() + ": " + e.getMessage(), e);
        }
    }

    /** The document of the current row, whose first columns are {@link #COLUMNS}. */
    static WfDocument read(ResultSet rs) throws SQLException {
        return new WfDocument(rs.getLong(2), new WfFile(rs.getLong(1), rs.getString(3), rs.getString(4)));
    }
}
