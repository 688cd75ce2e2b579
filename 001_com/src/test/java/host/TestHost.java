package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talrarex.util.form.datachooser.DataChooser;

/**
 * Test helper: runs the host's runner as its users do and reads what it printed; seeds and
 * reads the databases; serves the extension (and the IFS SOAP stand-ins) once per JVM.
 */
public final class TestHost {

	private static HostServer server;

	private TestHost() {
	}

	/** Runs one runner command and answers what it printed. */
	public static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Runner.main(args);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		out.print(text);
		return text;
	}

	/** Starts a process through the runner: {processId, activityId}. */
	public static String[] startProcess(String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = "process";
		command[1] = "start";
		System.arraycopy(args, 0, command, 2, args.length);
		String[] lines = run(command).trim().split("\n");
		return new String[] {lines[0].split("\\s+")[1], lines[1].split("\\s+")[1]};
	}

	/** Runs a statement with parameters on the database bound as java:comp/env/&lt;jndiName&gt;. */
	public static int sql(String jndiName, String statement, Object... params) throws SQLException {
		HostDatabase.prepare();
		try (Connection con = HostDatabase.connect(jndiName); PreparedStatement ps = con.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** The rows of a query with parameters, keyed by column label. */
	public static List<Map<String, Object>> query(String jndiName, String statement, Object... params) throws SQLException {
		HostDatabase.prepare();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection con = HostDatabase.connect(jndiName); PreparedStatement ps = con.prepareStatement(statement)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						row.put(md.getColumnLabel(c), rs.getObject(c));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * The host's web server, started once for all tests of this JVM (on http.port: the generated
	 * IFS web-service stubs call that address). Where another test JVM on this machine serves the
	 * same build there already, that one answers.
	 */
	public static synchronized String baseUrl() throws Exception {
		String url = "http://" + HostSettings.get("http.host") + ":" + HostSettings.get("http.port");
		if (server == null) {
			HostDatabase.prepare();
			HostServer candidate = new HostServer();
			try {
				candidate.start();
			} catch (IOException e) {
				if (!(e instanceof java.net.BindException) && !(e.getCause() instanceof java.net.BindException)) {
					throw e;
				}
				return url;
			}
			server = candidate;
			HostServer started = server;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					started.stop();
				} catch (Exception e) {
					// the JVM ends anyway
				}
			}));
		}
		return url;
	}

	/** GET (body null) or POST (form or XML body) on the host's web server; answers the body. */
	public static String http(String path, String body, String contentType) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = con.getResponseCode();
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= 400) {
				throw new IOException("HTTP " + status + " on " + path + ": " + answer);
			}
			return answer;
		}
	}

	/**
	 * The size the first user's pager gets for his search when another user searched after him;
	 * criteria and custom keys are "key=value" pairs joined by "&".
	 */
	public static int sizeAfterAnotherSearch(DataChooser first, DataChooser second, String customKeys, String mine, String other) {
		Map<String, String> keys = pairs(customKeys), criteria = pairs(mine);
		first.getDataChooserResult(0, 10, null, null, criteria, keys);
		second.getDataChooserResult(0, 10, null, null, pairs(other), keys);
		return first.getDataChooserResultSize(criteria, keys);
	}

	private static Map<String, String> pairs(String pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : pairs.split("&")) {
			if (!pair.isEmpty()) {
				map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		return map;
	}
}
