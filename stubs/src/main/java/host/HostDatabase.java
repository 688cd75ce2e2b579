/*
 * Stand-in of the host platform's database set-up: creates the databases of the settings
 * when they are missing and applies the table scripts of the stand-ins and of the
 * extension (each script is idempotent and keeps the data already there).
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public final class HostDatabase {

    public static final String PLATFORM = "PlusWorkflowResource";
    public static final String IFS = "IFSResource";
    public static final String MYSQL = "MySqlZlomrex";

    /** Scripts applied, in this order, to the database of each JNDI name; missing ones are skipped. */
    private static final String[][] SCRIPTS = {
            {PLATFORM, "sql/platform/admin.sql", "sql/platform/workflow.sql", "sql/p0031/schema.sql",
                    "sql/p0031/data-faktury.sql", "sql/p0031/data-faktury-formularze.sql", "sql/p0031/data-delegacje.sql",
                    "sql/p0031/data-poczta.sql", "sql/p0031/data-kredyt.sql", "sql/p0031/data-wnioski.sql",
                    "sql/p0031/data-zamzakupu.sql"},
            {IFS, "sql/ifs/ifsapp.sql"},
            {MYSQL, "sql/mysql/zlomrex.sql"},
    };

    private static boolean prepared;

    private HostDatabase() {
    }

    /** Creates what is missing, once per JVM. */
    public static synchronized void prepare() {
        if (prepared) {
            return;
        }
        try {
            for (String[] target : SCRIPTS) {
                String url = HostSettings.get("jndi." + target[0]);
                createDatabase(url);
                try (Connection con = DriverManager.getConnection(url)) {
                    if (url.startsWith("jdbc:postgresql:")) {
                        // one JVM at a time applies the scripts (released when the connection closes)
                        try (Statement st = con.createStatement()) {
                            st.execute("select pg_advisory_lock(31)");
                        }
                    }
                    for (int i = 1; i < target.length; i++) {
                        String script = read(target[i]);
                        if (script != null) {
                            try (Statement st = con.createStatement()) {
                                st.execute(script);
                            } catch (SQLException e) {
                                throw new SQLException("Script " + target[i] + ": " + e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot prepare the databases: " + e.getMessage(), e);
        }
        prepared = true;
    }

    /** A connection to the data source bound as java:comp/env/&lt;name&gt;. */
    public static Connection connect(String name) throws SQLException {
        try {
            return ((DataSource) new InitialContext().lookup("java:comp/env/" + name)).getConnection();
        } catch (NamingException e) {
            throw new SQLException(e);
        }
    }

    private static void createDatabase(String url) throws SQLException {
        // jdbc:<driver>://<host>:<port>/<database>?<options>
        int slash = url.indexOf('/', url.indexOf("//") + 2);
        int query = url.indexOf('?', slash);
        String database = url.substring(slash + 1, query < 0 ? url.length() : query);
        String options = query < 0 ? "" : url.substring(query);
        boolean postgres = url.startsWith("jdbc:postgresql:");
        String serverUrl = url.substring(0, slash + 1) + (postgres ? "postgres" : "") + options;
        try (Connection con = DriverManager.getConnection(serverUrl)) {
            if (postgres) {
                try (PreparedStatement ps = con.prepareStatement("select 1 from pg_database where datname = ?")) {
                    ps.setString(1, database);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            return;
                        }
                    }
                }
                try (Statement st = con.createStatement()) {
                    st.execute("create database \"" + database + "\"");
                } catch (SQLException e) {
                    // created meanwhile by another process
                    if (!"42P04".equals(e.getSQLState())) {
                        throw e;
                    }
                }
            } else {
                try (Statement st = con.createStatement()) {
                    st.execute("create database if not exists `" + database + "` character set utf8mb4");
                }
            }
        }
    }

    private static String read(String resource) {
        try (InputStream in = HostDatabase.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }
}
