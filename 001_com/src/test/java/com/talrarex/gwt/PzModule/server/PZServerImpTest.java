/*
 * Drives the PZ module's GWT RPC service end to end: raw GWT-RPC bodies are built, posted to the
 * servlet, and the "//OK" answers are decoded back into strings, TreeMaps and lists. Request
 * collects a shared string table and the tokens in the order they are added. payload() turns them
 * into the wire text and call() sends it. Answer walks the reply with a cursor and keeps a list of
 * objects already read, so back-references can be resolved. Each test seeds orders, lines and
 * receipts under this instance's company and supplier codes, starts a process and calls one
 * service method. It then checks the answer, the process variables and the pzdata rows.
 */
package com.talrarex.gwt.PzModule.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * The PZ module's GWT RPC service through its servlet mapping: requests written in the GWT-RPC
 * wire format (version 7, no serialization policy file, so the servlet takes the legacy policy for
 * the JDK types HashMap, ArrayList and String), answers read back from the same format.
 */
class PZServerImpTest {

	private static final String SERVICE = "com.talrarex.gwt.PzModule.client.Service";
	private static final String STRING = "java.lang.String/2004016611";
	private static final String MAP = "java.util.HashMap/1797211028";
	private static final String LIST = "java.util.ArrayList/4159755760";

	/**
	 * A base-36, upper-case rendering of nanoTime. JUnit creates a new instance for each test
	 * method, so c, d and the order numbers built from s are fresh in each test and don't meet
	 * rows left by earlier runs.
	 */
	private final String s = Long.toString(System.nanoTime(), 36).toUpperCase();
	private final String c = "C" + s;
	private final String d = "D" + s;

	/** A GWT-RPC request: the string table and the tokens that index it. */
	private static final class Request {
		/**
		 * Each distinct string is stored once. On the wire it is referred to by its 1-based
		 * position, and 0 means null.
		 */
		final List<String> table = new ArrayList<String>();
		final List<Object> tokens = new ArrayList<Object>();

		Request(String method, String... paramTypes) throws Exception {
			// The header follows the GWT-RPC request layout: module base URL, permutation name,
			// service interface and method name (each as a table index), then the parameter count
			// and one type index per parameter.
			add(index(TestHost.baseUrl() + "/gwt/PzModule/"), index("0123456789ABCDEF"), index(SERVICE), index(method), paramTypes.length);
			for (String type : paramTypes) {
				add(index(type));
			}
		}

		int index(String text) {
			if (!table.contains(text)) {
				table.add(text);
			}
			// The index is looked up after any insertion, so a repeated string reuses its first
			// slot. For example, every java.lang.String type token in a map yields the same
			// number.
			return table.indexOf(text) + 1;
		}

		Request add(Object... values) {
			tokens.addAll(Arrays.asList(values));
			return this;
		}

		/** A String parameter. */
		Request string(String value) {
			return add(index(value));
		}

		/** A HashMap&lt;String, String&gt; object. */
		Request map(Map<String, String> map) {
			// A HashMap is written as its type index and entry count. Each key and each value
			// follows as a String object: the String type index, then the text index. For example,
			// {"a":"b"} adds idx(MAP), 1, idx(STRING), idx("a"), idx(STRING), idx("b").
			add(index(MAP), map.size());
			for (Map.Entry<String, String> e : map.entrySet()) {
				add(index(STRING), index(e.getKey()), index(STRING), index(e.getValue()));
			}
			return this;
		}

		String payload() {
			// The prefix holds stream version 7, flags 0 and the table size. Then come the table
			// entries and the tokens, each closed by '|'.
			StringBuilder b = new StringBuilder("7|0|" + table.size() + "|");
			for (String text : table) {
				// Backslashes are doubled before '|' becomes "\!". In the other order, the
				// backslash added for each pipe would itself be doubled.
				b.append(text.replace("\\", "\\\\").replace("|", "\\!")).append('|');
			}
			for (Object token : tokens) {
				b.append(token).append('|');
			}
			return b.toString();
		}
	}

	/** Posts the request to the service's mapping; answers the body ("//OK[...]" or "//EX[...]"). */
	private static String call(Request request) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestHost.baseUrl() + "/gwt/PzModule/PzService").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
		// The same permutation value is written into the request's header strings.
		con.setRequestProperty("X-GWT-Permutation", "0123456789ABCDEF");
		try (OutputStream os = con.getOutputStream()) {
			os.write(request.payload().getBytes(StandardCharsets.UTF_8));
		}
		// For an error status getInputStream throws, so the error stream is read instead, and
		// "//EX" bodies reach the caller as text.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads an "//OK[...]" answer: its tokens come last-first, its string table is the third entry
	 * from the end. A String (or an element of a String[]) is an index into the table; an object is
	 * the index of its type, then its content (HashMap: size, key, value, ...; array: size, elements).
	 */
	private static final class Answer {
		private final List<String> tokens = new ArrayList<String>();
		private final List<String> table = new ArrayList<String>();
		/**
		 * Every object in the order it was first read. It is filled before a container's contents,
		 * so a nested back-reference can point to an enclosing map or list.
		 */
		private final List<Object> seen = new ArrayList<Object>();
		private int next;

		Answer(String body) {
			assertTrue(body.startsWith("//OK["), body);
			// This strips "//OK[" and the final ']'. What remains is the tokens, then the
			// bracketed string table, then the flags and version; the last two fall after close
			// and are ignored.
			String data = body.substring(5, body.lastIndexOf(']'));
			int open = data.indexOf('['), close = data.lastIndexOf(']');
			for (String t : data.substring(0, open).split(",")) {
				if (!t.isEmpty()) {
					// Inserting at the front reverses the tokens, because the answer lists them
					// last-first; the cursor then reads them from index 0.
					tokens.add(0, t);
				}
			}
			// The split happens only at a comma that sits between a closing and an opening quote,
			// so commas inside a string stay in it.
			for (String t : data.substring(open + 1, close).split("(?<=\"),(?=\")")) {
				if (!t.isEmpty()) {
					table.add(Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(t.substring(1, t.length() - 1))
							.replaceAll(m -> String.valueOf((char) Integer.parseInt(m.group(1), 16))));
				}
			}
		}

		private int token() {
			return Integer.parseInt(tokens.get(next++));
		}

		String readString() {
			int token = token();
			return token == 0 ? null : table.get(token - 1);
		}

		Object readObject() {
			int token = token();
			if (token <= 0) {
				// A negative token -k refers to the k-th object already read, so -1 gives
				// seen.get(0). A zero token means null.
				return token == 0 ? null : seen.get(-token - 1);
			}
			String type = table.get(token - 1);
			if (type.startsWith("java.lang.String/")) {
				String text = readString();
				seen.add(text);
				return text;
			}
			// Every type other than String carries a size next.
			int size = token();
			if (type.startsWith("java.util.HashMap/")) {
				// A TreeMap sorts the keys, so toString gives a fixed order that the assertions
				// can compare.
				Map<Object, Object> map = new TreeMap<Object, Object>();
				seen.add(map);
				for (int i = 0; i < size; i++) {
					map.put(readObject(), readObject());
				}
				return map;
			}
			List<Object> array = new ArrayList<Object>();
			seen.add(array);
			for (int i = 0; i < size; i++) {
				// Elements of a String[] are bare table indices without a type token. Elements of
				// any other array are full objects.
				array.add(type.startsWith("[Ljava.lang.String;") ? readString() : readObject());
			}
			return array;
		}
	}

	private static Object answer(Request request) throws Exception {
		// Only the top-level value is read; any tokens left over are ignored.
		return new Answer(call(request)).readObject();
	}

	private static String answerString(Request request) throws Exception {
		return new Answer(call(request)).readString();
	}

	/** A PZ row of the module's table (the columns PZServerImp and DbFunction read). */
	private static Map<String, String> pz(String nrZZ, String nazwa, String ilosc, String nowaIlosc, String cena, String nowaCena, String wartosc) {
		// A LinkedHashMap keeps the column order, so the map's entries are written in the same
		// order in every request.
		Map<String, String> pz = new LinkedHashMap<String, String>();
		String[] names = {"Nr ZZ", "Nr poz", "Nr wagonu/dok. przyjecia", "Nazwa pozycji", "J. miary", "Id awiza", "Ilość", "Nowa ilość",
				"Cena jedn.", "Nowa cena jedn.", "Wartość"};
		String[] values = {nrZZ, "1", "WAG", nazwa, "t", "AW", ilosc, nowaIlosc, cena, nowaCena, wartosc};
		for (int i = 0; i < names.length; i++) {
			pz.put(names[i], values[i]);
		}
		return pz;
	}

	/** ZamknijPodgladPZ(pz rows, {ProcessID, ActivityID, NumerDostawcy}, contextPath, zapisz, przekroczonaTolerancja). */
	@SafeVarargs
	private final Request close(String[] p, String contextPath, int zapisz, int tolerancja, Map<String, String>... rows) throws Exception {
		// TreeMap fixes the key order as ActivityID, NumerDostawcy, ProcessID. The supplier is
		// always this instance's d; p supplies process and activity ids.
		Map<String, String> ids = new TreeMap<String, String>();
		ids.put("ProcessID", p[0]);
		ids.put("ActivityID", p[1]);
		ids.put("NumerDostawcy", d);
		// "Z" is the JVM descriptor for boolean. zapisz and tolerancja are written as raw tokens,
		// 1 or 0.
		Request request = new Request("ZamknijPodgladPZ", LIST, MAP, STRING, "Z", "Z");
		// The list is written as its type index and row count, followed by each row's map.
		request.add(request.index(LIST), rows.length);
		for (Map<String, String> row : rows) {
			request.map(row);
		}
		return request.map(ids).string(contextPath).add(zapisz, tolerancja);
	}

	/** Two released orders of supplier d in company c, each with one receipt (PZ): 10 t at 2.5 and 4 t at 12. */
	private void orders() throws Exception {
		// Each entry holds: order letter, authorize code, description, quantity, unit price. The
		// order number is the letter followed by s, and each order gets receipt 1 with advice "AW"
		// and reference "WAG" plus the letter.
		String[][] orders = {{"A", "X100", "Złom stalowy", "10", "2.5"}, {"B", "Y200", "Złom miedziany", "4", "12"}};
		for (String[] o : orders) {
			TestHost.sql(HostDatabase.IFS, "insert into ifsapp.purchase_order (order_no, company, vendor_no, authorize_code, objstate)"
					+ " values (?, ?, ?, ?, 'Released')", o[0] + s, c, d, o[1]);
			TestHost.sql(HostDatabase.IFS, "insert into ifsapp.purchase_order_line (order_no, line_no, release_no, part_no, description,"
					+ " buy_qty_due, buy_unit_meas, buy_unit_price) values (?, '1', '1', ?, ?, cast(? as numeric), 't', cast(? as numeric))",
					o[0] + s, "P" + o[0], o[2], o[3], o[4]);
			TestHost.sql(HostDatabase.IFS, "insert into ifsapp.purchase_receipt (order_no, line_no, release_no, receipt_no, qty_arrived, advice_id,"
					+ " receipt_reference) values (?, '1', '1', 1, cast(? as numeric), ?, ?)", o[0] + s, o[3], "AW" + o[0], "WAG" + o[0]);
		}
	}

	@Test
	void pobierzPzGivesTheAttachedPzAndWhatIsLeftOfTheSuppliersReceipts() throws Exception {
		orders();
		String[] p = TestHost.startProcess("zlom_fak", "ifs=IFS2003", "spolka=" + c, "dostawca=" + d);
		// Attaches order A's receipt to the process, with 10 arrived and a new quantity of 4.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pzdata (processid, nrdostawcy, nrzamowienia, nrpozycji, nrwagonu, nazwapoz, jmiary, idawiza,"
				+ " ilosc, nowailosc, cenajd, nowacenajd, wartoscnowailosnowacena) values (?, ?, ?, 'PA', 'WAGA', 'Złom stalowy', 't', 'AWA',"
				+ " '10', '4', '2.5', '2.5', '')", p[0], d, "A" + s + "^1^1^1");

		Object lists = answer(new Request("PobierzPZzBazy", STRING, STRING, STRING).string(d).string(c).string(p[0]));
		// Order A has 10 - 4 = 6.0 still free, worth 6 × 2.5 = 15. Order B is untouched: 4.0 at
		// 12.0 = 48. The attached list echoes the pzdata row.
		assertEquals("{niepodlaczone=[[A" + s + "^1^1^1, PA, WAGA, Złom stalowy, t, AWA, 6.0, 2.5, 15], [B" + s + "^1^1^1, PB, WAGB, Złom miedziany,"
				+ " t, AWB, 4.0, 12.0, 48]], podlaczone=[[A" + s + "^1^1^1, PA, WAGA, Złom stalowy, t, AWA, 10.0, 4.0, 2.5, 2.5, 10, null, null]]}",
				lists.toString());
		// the reload the module offers is not implemented: no answer
		assertNull(answer(new Request("PrzeladujPz", MAP, MAP).map(new TreeMap<String, String>()).map(new TreeMap<String, String>())));
	}

	@Test
	void zamknijPodgladPzWritesThePzLinesIntoTheInvoiceAndKeepsThePairing() throws Exception {
		orders();
		// The invoice starts with an NPZ line and an old PZ line. The t3 variables are
		// semicolon-separated cells, one per line.
		String[] p = TestHost.startProcess("zlom_fak", "ifs=IFS2003", "spolka=" + c, "dostawca=" + d, "t3idliniivat=1;1", "t3jednomiary=szt;t",
				"t3ilosc=1;10", "t3cenajednnetto=50;2.5", "t3wartoscnetto=50;25", "t3typlinii=NPZ;PZ", "t3pseudo=TRANS;", "t3akonto=402-05;",
				"t3bmpk=100;", "t3ccode=;", "t3dasort=;", "t3eobiekt=;", "t3fcode=;", "t3gcode=;", "t3hcode=;", "t3iproj=;", "t3jhandl=;",
				"t3zlecrobocze=;", "t3idklienta=;", "t3uwagi=Usługa;stara PZ");
		// Row A keeps price 2.5 at quantity 6 (value 15). Row B raises the price from 12 to 12.5
		// at quantity 4 (value 50).
		Request request = close(p, TestHost.baseUrl() + "/gwt/PzModule/", 1, 1, pz("A" + s + "^1^1^1", "Złom stalowy", "10", "6", "2.5", "2.5", "15"),
				pz("B" + s + "^1^1^1", "Złom miedziany", "4", "4", "12", "12.5", "50"));
		assertEquals(TestHost.baseUrl() + "/ProcesActivity.do?activityId=" + p[1] + "&processKey=" + p[0], answerString(request));
		String shown = TestHost.run("process", "show", p[0]);
		// The old PZ line is replaced by one line per row, and t3bmpk takes the orders' authorize
		// codes. B's remark records 50 - 4 × 12 = 2.0 and the original price 12.0. A tolerance
		// flag of 1 adds the comment.
		for (String line : new String[] {"parowanie = Tak", "t3typlinii = NPZ;PZ;PZ", "t3ilosc = 1;6.0;4.0", "t3cenajednnetto = 50;2.5;12.5",
				"t3wartoscnetto = 50;15.0;50.0", "t3bmpk = 100;X100;Y200", "t3pseudo = TRANS;;", "t3idliniivat = 1;1;1",
				"t3uwagi = Usługa;Zgodne_z_ZZ[A" + s + "^1^1^1];Róż.wart.[2.0]^Org.cena[12.0]^Złom miedziany^ZZ[B" + s + "^1^1^1]",
				"admin [" + p[1] + "]: Przekroczono przyjęte tolerancje podczas parowania PZ z fakturą"}) {
			assertTrue(shown.contains(line), line + " in " + shown);
		}
		// The pzdata rows store the new quantities, and both carry the tolerance flag that was
		// passed as 1.
		assertEquals("[{nrzamowienia=A" + s + "^1^1^1, nowailosc=6, przekroczonatolerancja=true}, {nrzamowienia=B" + s
				+ "^1^1^1, nowailosc=4, przekroczonatolerancja=true}]", TestHost.query(HostDatabase.PLATFORM, "select nrzamowienia, nowailosc,"
				+ " przekroczonatolerancja from pzdata where processid = ? order by nrzamowienia", p[0]).toString());
		// with no PZ left paired the invoice keeps its NPZ line alone
		answerString(close(p, TestHost.baseUrl() + "/gwt/PzModule/", 1, 1));
		shown = TestHost.run("process", "show", p[0]);
		assertTrue(shown.contains("t3typlinii = NPZ\n") && shown.contains("t3pseudo = TRANS\n"), shown);
	}

	@Test
	void zamknijPodgladPzWithoutSavingOnlyAnswersAndWithoutInvoiceLinesFailsWithAComment() throws Exception {
		String[] p = TestHost.startProcess("zlom_fak", "ifs=IFS2003", "spolka=" + c, "dostawca=" + d);
		Map<String, String> pz = pz("A" + s + "^1^1^1", "Złom", "10", "6", "2.5", "2.5", "15");
		// With zapisz 0 the answer is the activity link built from the given context path.
		assertEquals("http://wf/ProcesActivity.do?activityId=" + p[1] + "&processKey=" + p[0], answerString(close(p, "http://wf/", 0, 0, pz)));
		// No pzdata row is written when the answer is not saved.
		assertEquals(0, TestHost.query(HostDatabase.PLATFORM, "select 1 from pzdata where processid = ?", p[0]).size());
		// saving on an invoice without its line table: no answer and a comment (the PZ are kept)
		assertNull(answerString(close(p, "http://wf/", 1, 0, pz)));
		String shown = TestHost.run("process", "show", p[0]);
		assertTrue(shown.contains("admin [" + p[1] + "]: BŁĄD podczas parowania: ") && !shown.contains("parowanie = Tak"), shown);
		assertEquals(1, TestHost.query(HostDatabase.PLATFORM, "select 1 from pzdata where processid = ?", p[0]).size());
	}
}
