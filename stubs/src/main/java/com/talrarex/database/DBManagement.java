/*
 * Stand-in of the host platform's old DAO layer: connections to the platform database, the
 * archive (archive_classes, archive_indexes, archive_files, archive_index_values), named
 * sequences and process comments.
 */
package com.talrarex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentServiceImpl;

import host.HostDatabase;

public class DBManagement {

    public DBManagement() {
    }

    public static Connection ConnectToDB() throws SQLException {
        return HostDatabase.connect(HostDatabase.PLATFORM);
    }

    public static void CloseConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // nothing left to do with it
            }
        }
    }

    public DocClassTable getDocClassByName(String name) {
        try (Connection con = ConnectToDB();
                PreparedStatement ps = con.prepareStatement("select id from archive_classes where name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new DocClassTable(rs.getLong(1)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read document class " + name + ": " + e.getMessage(), e);
        }
    }

    public IndexTable getIndexByNameInDocClass(String docClassId, String indexName) {
        try (Connection con = ConnectToDB();
                PreparedStatement ps = con.prepareStatement(
                        "select id, name from archive_indexes where documentclassid = ? and name = ?")) {
            ps.setLong(1, Long.parseLong(docClassId));
            ps.setString(2, indexName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new IndexTable(rs.getLong(1), rs.getString(2)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read index " + indexName + ": " + e.getMessage(), e);
        }
    }

    /**
     * The documents of the class whose index values equal the non-empty values of the map, each
     * with the values of all the map's indexes (null where the document has none). The further
     * arguments (the extension passes "", "", "", 0, 0, 0, 0, 0L) add no filter and no paging.
     */
    public static ArrayList<DocumentData> SearchDocClass(HashMap<IndexTable, String> indexValues, String docClassId,
            String s1, String s2, String s3, int i1, int i2, int i3, int i4, long l1) {
        StringBuilder sql = new StringBuilder("select f.id from archive_files f where f.documentclassid = ?");
        List<Object> values = new ArrayList<Object>();
        values.add(Long.parseLong(docClassId));
        for (Map.Entry<IndexTable, String> e : indexValues.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                sql.append(" and exists (select 1 from archive_index_values v where v.fileid = f.id")
                        .append(" and v.indexid = ? and v.value = ?)");
                values.add(e.getKey().getId());
                values.add(e.getValue());
            }
        }
        sql.append(" order by f.id");
        ArrayList<DocumentData> documents = new ArrayList<DocumentData>();
        try (Connection con = ConnectToDB()) {
            List<Long> fileIds = new ArrayList<Long>();
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        fileIds.add(rs.getLong(1));
                    }
                }
            }
            for (Long fileId : fileIds) {
                Map<Long, String> fileValues = indexValues(con, fileId);
                List<IndexData> indexes = new ArrayList<IndexData>();
                for (IndexTable index : indexValues.keySet()) {
                    indexes.add(new IndexData(index.getId(), index.getIndexName(), fileValues.get(index.getId())));
                }
                documents.add(new DocumentData(fileId, indexes));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot search document class " + docClassId + ": " + e.getMessage(), e);
        }
        return documents;
    }

    /** The document with all its index values if the file belongs to the class, else null. */
    public static DocumentData GetDocumentByFileId(String docClassId, String fileId) {
        long id = Long.parseLong(fileId.trim());
        try (Connection con = ConnectToDB()) {
            try (PreparedStatement ps = con.prepareStatement(
                    "select 1 from archive_files where id = ? and documentclassid = ?")) {
                ps.setLong(1, id);
                ps.setLong(2, Long.parseLong(docClassId));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                }
            }
            List<IndexData> indexes = new ArrayList<IndexData>();
            try (PreparedStatement ps = con.prepareStatement("select i.id, i.name, v.value from archive_index_values v"
                    + " join archive_indexes i on i.id = v.indexid where v.fileid = ? order by i.id")) {
                ps.setLong(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        indexes.add(new IndexData(rs.getLong(1), rs.getString(2), rs.getString(3)));
                    }
                }
            }
            return new DocumentData(id, indexes);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read document " + fileId + ": " + e.getMessage(), e);
        }
    }

    /** The next value of the named sequence, created (starting at 0) when it does not exist yet. */
    public static long getNextSequenceValue(String seqName) {
        String quoted = "\"" + seqName.replace("\"", "\"\"") + "\"";
        try (Connection con = ConnectToDB()) {
            try (Statement st = con.createStatement()) {
                st.execute("create sequence if not exists " + quoted + " minvalue 0 start 0");
            }
            try (PreparedStatement ps = con.prepareStatement("select nextval(cast(? as regclass))")) {
                ps.setString(1, quoted);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read sequence " + seqName + ": " + e.getMessage(), e);
        }
    }

    public void addComments(CommentsTable comment) {
        Comment c = new Comment();
        c.setProcessId(comment.getProcessId());
        c.setActivityId(comment.getActivityId());
        c.setUserId(comment.getUserId());
        c.setComment(comment.getComment());
        c.setTimestamp(comment.getTimestamp());
        new CommentServiceImpl().createComment(c);
    }

    private static Map<Long, String> indexValues(Connection con, long fileId) throws SQLException {
        Map<Long, String> values = new HashMap<Long, String>();
        try (PreparedStatement ps = con.prepareStatement("select indexid, value from archive_index_values where fileid = ?")) {
            ps.setLong(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.put(rs.getLong(1), rs.getString(2));
                }
            }
        }
        return values;
    }
}
