/*
 * Stand-in of the host platform's archive document finder: the documents attached to a
 * process (archive_process_files), or to a process at one of its activities.
 */
package com.valdador.pwfl.archive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import host.HostDatabase;

public class DocumentFinderImpl implements DocumentFinder {

    public DocumentFinderImpl() {
    }

    @Override
    public List<WfDocument> getDocumentsFromProcess(String processId, String... relations) {
        return find(processId, null);
    }

    @Override
    public List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... relations) {
        return find(processId, activityId);
    }

    private static List<WfDocument> find(String processId, String activityId) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM);
                PreparedStatement ps = con.prepareStatement("select " + DocumentServiceImpl.COLUMNS
                        + " from archive_files f join archive_process_files a on a.fileid = f.id where a.processid = ?"
                        + (activityId != null ? " and a.activityid = ?" : "") + " order by a.attached, f.id")) {
            ps.setString(1, processId);
            if (activityId != null) {
                ps.setString(2, activityId);
            }
            List<WfDocument> documents = new ArrayList<WfDocument>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    documents.add(DocumentServiceImpl.read(rs));
                }
            }
            return documents;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the documents of process " + processId + ": " + e.getMessage(), e);
        }
    }
}
