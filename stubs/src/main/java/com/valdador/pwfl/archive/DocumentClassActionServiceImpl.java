/*
 * Stand-in of the host platform's document class actions: runs, in order, the statements
 * configured in archive_class_actions for the document's class and the event, each with the
 * document (file) id as its one parameter.
 */
package com.valdador.pwfl.archive;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.talrarex.util.documents.DocumentEventTypes;

import host.HostDatabase;

public class DocumentClassActionServiceImpl implements DocumentClassActionService {

    public DocumentClassActionServiceImpl() {
    }

    @Override
    public void executeArchiveActions(WfDocument document, DocumentEventTypes eventType) {
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            List<String> actions = new ArrayList<String>();
            try (PreparedStatement ps = con.prepareStatement("select query from archive_class_actions"
                    + " where documentclassid = ? and eventtype = ? order by id")) {
                ps.setLong(1, document.getDocumentClassId());
                ps.setString(2, eventType.name());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        actions.add(rs.getString(1));
                    }
                }
            }
            for (String action : actions) {
                try (PreparedStatement ps = con.prepareStatement(action)) {
                    ps.setLong(1, document.getId());
                    ps.execute();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot run the " + eventType + " actions of document " + document.getId()
                    + ": " + e.getMessage(), e);
        }
    }
}
