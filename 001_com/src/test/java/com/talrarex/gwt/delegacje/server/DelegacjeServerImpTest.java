/*
 * Calls the trip-settlement GWT RPC service over HTTP with version-7 requests and requires "//OK"
 * answers. Rpc encodes objects with the signatures GWT's legacy policy computes, and post() sends
 * them. Fixtures start settlement processes whose expense table is held as semicolon-separated t4
 * variables, and register posting pseudo codes. The tests then check the process variables through
 * values(), the stored trip rows, and the first-page text of each PDF attached under the
 * settlement document class. Covered are domestic and foreign settlements, the vehicle log, the
 * activity link, currency rates, context variables, and saving and loading trip data.
 */
package com.talrarex.gwt.delegacje.server;

import static com.talrarex.util.extension.P0031.RozliczenieDelegacji.DelegacjeFixtures.ifs9Company;
import static com.talrarex.util.extension.P0031.RozliczenieDelegacji.DelegacjeFixtures.unique;
import static com.talrarex.util.extension.P0031.RozliczenieDelegacji.DelegacjeFixtures.user;
import static com.talrarex.util.extension.P0031.RozliczenieDelegacji.DelegacjeFixtures.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gwt.user.server.rpc.impl.LegacySerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.gwt.delegacje.client.Service;

import host.HostDatabase;
import host.TestHost;

/**
 * The trip-settlement screen's GWT RPC service, called through its servlet mapping with GWT-RPC
 * requests (serialization stream version 7; no policy file is deployed, so the servlet uses the
 * legacy policy).
 */
class DelegacjeServerImpTest {

	/**
	 * Columns that the fixture fills with empty cells, one per expense row, so every t4 column has
	 * as many cells as t4pseu.
	 */
	private static final String[] EXPENSE_COLUMNS = {"t4akonto", "t4bmpk", "t4ccode", "t4dasort", "t4eobiekt", "t4fcode",
			"t4gcode", "t4hcode", "t4iproj", "t4datawyd"};

	/** A GWT-RPC request to the service: the string table and the tokens of the call. */
	private static final class Rpc {
		private final List<String> strings = new ArrayList<String>();
		/**
		 * Tokens are appended as soon as they are produced, so the header written by the
		 * constructor always precedes the arguments.
		 */
		private final StringBuilder body = new StringBuilder();

		Rpc(String method, String... parameterTypes) {
			// The header holds module base URL, permutation "test" (also sent as the
			// X-GWT-Permutation header), service interface and method. Then come the parameter
			// count and the parameter type names, given plainly rather than with signatures.
			string("http://127.0.0.1/gwt/delegacje/").string("test").string(Service.class.getName()).string(method);
			token(parameterTypes.length);
			for (String type : parameterTypes) {
				string(type);
			}
		}

		Rpc token(Object token) {
			body.append(token).append('|');
			return this;
		}

		/** A string: its index in the string table (0 for null). */
		Rpc string(String s) {
			if (s != null && !strings.contains(s)) {
				strings.add(s);
			}
			// null is written as 0 and never enters the table; a repeated string reuses its index.
			return token(s == null ? 0 : strings.indexOf(s) + 1);
		}

		/** An object: its type signature, then its fields (String, Double, HashMap, String[], String[][]). */
		Rpc object(Object value) {
			Class<?> type = value.getClass();
			// The signature comes from the same utility and legacy policy the servlet checks
			// against, so no signature value has to be written into the test.
			string(type.getName() + "/" + SerializabilityUtil.getSerializationSignature(type, LegacySerializationPolicy.getInstance()));
			if (value instanceof String || value instanceof Double) {
				// A String writes its table index; a Double writes its value as text, for example
				// 45.0.
				return value instanceof String ? string((String) value) : token(value);
			}
			// Maps and arrays share one path: count, then items. For example, new
			// String[][]{{"a"}} gives sig([[String), 1, sig([String), 1, idx("a"). Here each inner
			// array is a full object, while the elements of a String[] are bare indices.
			Object[] items = value instanceof Map ? ((Map<?, ?>) value).entrySet().toArray() : (Object[]) value;
			token(items.length);
			for (Object item : items) {
				if (item instanceof Map.Entry) {
					// Each map entry is written as a key object followed by a value object, each
					// with its own type signature.
					object(((Map.Entry<?, ?>) item).getKey()).object(((Map.Entry<?, ?>) item).getValue());
				} else if (value instanceof String[]) {
					string((String) item);
				} else {
					object(item);
				}
			}
			return this;
		}

		/** Posts the call to the service's mapping; answers the response ("//OK[...]"). */
		String post() throws Exception {
			// Table strings are joined without escaping.
			String payload = "7|0|" + strings.size() + "|" + String.join("|", strings) + "|" + body;
			HttpURLConnection con = (HttpURLConnection) new URL(TestHost.baseUrl() + "/gwt/delegacje/DelegacjeService").openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
			con.setRequestProperty("X-GWT-Permutation", "test");
			try (OutputStream os = con.getOutputStream()) {
				os.write(payload.getBytes(StandardCharsets.UTF_8));
			}
			// For an HTTP error status getInputStream throws, which fails the test before the OK
			// check.
			try (InputStream in = con.getInputStream()) {
				String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(answer.startsWith("//OK"), answer);
				return answer;
			}
		}
	}

	private static final String MAP = "java.util.HashMap";
	private static final String TABLE = "[[Ljava.lang.String;";

	/**
	 * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException at the
	 * last key.
	 */
	private static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static HashMap<String, Object> costs(double dieta, double nocleg) {
		// Only per-diem and the lodging lump sum vary; the other two allowances are 0.0.
		return map("Dieta", dieta, "Ryczalt_za_dojazdy", 0.0, "Ryczalt_nocleg", nocleg, "Ryczalt_sr_miejsckie", 0.0);
	}

	/** A settlement process of employee number 7<n> whose expense table holds the given rows. */
	private static String[] settlementProcess(String n, String company, String ifs, String nieusuwalny, String pseudo,
			String kwota, String waluta) throws Exception {
		String login = "u" + n;
		// The employee number is "7" followed by the length of n, not n itself.
		user(login, "Jan", "Kowalski", "7" + n.length());
		// Keeps only the separators. For example, "DKR_DIETY;PARKING" gives ";", so every other t4
		// column gets two empty cells.
		String empty = pseudo.replaceAll("[^;]", "");
		List<String> vars = new ArrayList<String>(List.of("zlom_rdel", "Initiator=" + login, "idpracd=" + login, "spolka=" + company,
				"ifs=" + ifs, "sumazalpln=-500", "t3kwpln=246;", "t4nieusuwalnywiersz=" + nieusuwalny, "t4pseu=" + pseudo,
				"t4jhandl=" + empty, "t4opiswyd=" + empty, "t4kwwal=" + kwota, "t4kwpln=" + kwota, "t4waluta=" + waluta,
				"t4kurs=" + waluta.replace("PLN", "1")));
		for (String column : EXPENSE_COLUMNS) {
			vars.add(column + "=" + empty);
		}
		return TestHost.startProcess(vars.toArray(new String[0]));
	}

	/** The text of the settlement documents attached to the process. */
	private static String documents(String processId) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map<String, Object> row : TestHost.query(HostDatabase.PLATFORM, "SELECT f.path FROM archive_files f"
				+ " JOIN archive_classes c ON c.id = f.documentclassid JOIN archive_process_files p ON p.fileid = f.id"
				+ " WHERE p.processid = ? AND c.name = 'Dokumenty rozliczenia delegacji'", processId)) {
			PdfReader pdf = new PdfReader((String) row.get("path"));
			// Only page 1 of each document is read.
			text.append(new PdfTextExtractor(pdf).getTextFromPage(1)).append('\n');
			pdf.close();
		}
		return text.toString();
	}

	private static void postingCode(String company, String pseudo, String codeA, String codeJ) throws Exception {
		// ON CONFLICT DO NOTHING lets a company's code be registered again without failing. code_b
		// is always MPK1 and the user is '*'.
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.posting_pseudo_code (company, pseudo_code, user_name, code_a, code_b,"
				+ " code_j) VALUES (?, ?, '*', ?, 'MPK1', ?) ON CONFLICT DO NOTHING", company, pseudo, codeA, codeJ);
	}

	@Test
	void domesticSettlementMakesItsDocumentAndReplacesTheGeneratedExpenseRows() throws Exception {
		String n = unique();
		String company = "K" + n;
		postingCode(company, "DKR_DIETY", "4050", "WYBIERZ");
		postingCode(company, "DKR_NOCLEG", "4051", "J1");
		// the per-diem row of an earlier round and a parking fee the employee entered
		String[] ids = settlementProcess(n, company, "IFS2003", "TAK;", "DKR_DIETY;PARKING", "30;20", "PLN;PLN");
		String[][] route = {{"Warszawa", "2024-03-11", "07:00", "Lodz", "2024-03-11", "09:30", "Pojazd prywatny", "135"},
				{"Lodz", "2024-03-12", "16:00", "Warszawa", "2024-03-12", "18:30", "Pojazd prywatny", "135"}};

		// Arguments: basic trip data, an empty extra table, the route, the costs, the ids map,
		// then the boolean as token 1.
		new Rpc("stworz_rozliczenia_del_kraj", MAP, TABLE, TABLE, MAP, MAP, "Z")
				.object(map("Numer_delegacji", "DEL/" + n, "Cel_wyjazdu", "Targi", "Data_odjazdu", "2024-03-11",
						"Data_powrotu", "2024-03-12", "Miasto_docelowe", "Lodz", "Ilosc_niezap_nocleg", "1"))
				.object(new String[0][]).object(route).object(costs(45.0, 67.5))
				.object(map("ProcessID", ids[0], "ActivityID", ids[1], "spolka", company)).token(1).post();

		// The old per-diem row is dropped. The generated lodging (67.5) and per-diem (45.0) rows
		// come first, both marked TAK, and the parking row stays last with an empty account.
		assertEquals("DKR_NOCLEG;DKR_DIETY;PARKING|TAK;TAK;|67.5;45.0;20|4051;4050;",
				values(ids[0], "t4pseu", "t4nieusuwalnywiersz", "t4kwpln", "t4akonto"));
		// WYBIERZ in code part J becomes the employee's number (IFS2003)
		assertEquals("J1;7" + n.length() + ";|378.5|-121.5", values(ids[0], "t4jhandl", "sumawydpln", "zwrot"));
		// Two days, 11th to 12th. The distance is 135 + 135 = 270.0, and the one night comes from
		// Ilosc_niezap_nocleg.
		assertEquals("Polska|Lodz|Warszawa|2|270.0|1", values(ids[0], "t2kraj", "t2miejsceprz", "t2mwyjazd", "t2iledni",
				"t2ilosckm", "t2iloscnnoc"));
		String document = documents(ids[0]);
		assertTrue(document.contains("Rozliczenie delegacji krajowej DEL/" + n) && document.contains("Targi")
				&& document.contains("Warszawa") && document.contains("67.5"), document);

		// a trip entered as a single route row
		String[] single = settlementProcess(unique(), company, "IFS2003", "", "", "", "");
		new Rpc("stworz_rozliczenia_del_kraj", MAP, TABLE, TABLE, MAP, MAP, "Z")
				.object(map("Numer_delegacji", "DEL/" + n + "/1", "Data_odjazdu", "2024-03-11", "Data_powrotu", "2024-03-11",
						"Miasto_docelowe", "Lodz", "Ilosc_niezap_nocleg", "0"))
				.object(new String[0][]).object(new String[][] {route[0]}).object(costs(0.0, 0.0))
				.object(map("ProcessID", single[0], "ActivityID", single[1], "spolka", company)).token(0).post();
		// With one leg, both departure and arrival are taken from that row.
		assertEquals("Warszawa|2024-03-11|07:00|2024-03-11|09:30", values(single[0], "t2mwyjazd", "t2dataod", "t2godzod",
				"t2datado", "t2godzdo"));
	}

	@Test
	void foreignSettlementConvertsToTheTripCurrencyAndTheVehicleLogReplacesIt() throws Exception {
		String n = unique();
		String company = "Z" + n;
		ifs9Company(company, "ZI" + n);
		// The code is registered under the second code given to ifs9Company; account 4060 in the
		// assertion below shows the settlement looked it up there.
		postingCode("ZI" + n, "DZA_DIETY", "4060", "WYBIERZ");
		String[] ids = settlementProcess(n, company, "IFS9", "", "", "", "");
		String[][] route = {{"Polska", "Warszawa", "2024-03-04", "06:00", "Niemcy", "Berlin", "2024-03-04", "08:00", "Samolot", "0"},
				{"Niemcy", "Berlin", "2024-03-06", "18:00", "Polska", "Warszawa", "2024-03-06", "20:00", "Samolot", "0"}};

		new Rpc("stworz_rozliczenia_del_zagra", MAP, TABLE, TABLE, MAP, MAP, "Z")
				.object(map("Numer_delegacji", "DEL/" + n, "Cel_wyjazdu", "Negocjacje", "Data_odjazdu", "2024-03-04",
						"Data_powrotu", "2024-03-06", "Kraj_docelowy", "Niemcy", "Miasto_docelowe", "Berlin",
						"Kurs_przed_dnia", "EUR - 4.32 PLN", "Ilosc_niezap_nocleg_kraj", "0", "Ilosc_niezap_nocleg_zagra", "2"))
				.object(new String[0][]).object(route).object(costs(423.36, 0.0))
				.object(map("ProcessID", ids[0], "ActivityID", ids[1], "spolka", company)).token(0).post();

		// 423.36 / 4.32 = 98.0 EUR. The refund is 246 + 423.36 - 500 = 169.36.
		assertEquals("DZA_DIETY|98.0|EUR|4.32|423.36|169.36",
				values(ids[0], "t4pseu", "t4kwwal", "t4waluta", "t4kurs", "t4kwpln", "zwrot"));
		// IFS9: WYBIERZ in code part J becomes the first digit of the employee's number
		assertEquals("4060|7|Niemcy - Berlin|Polska|3|2",
				values(ids[0], "t4akonto", "t4jhandl", "t2miejsceprz", "t2kraj", "t2iledni", "t2iloscnnoc"));
		assertTrue(documents(ids[0]).contains("Rozliczenie delegacji zagranicznej DEL/" + n), documents(ids[0]));

		// Each row is date, route, trip number, rate per km, km and amount, where 0.8358 × 135 ≈
		// 112.83.
		new Rpc("Stworz_karte_ewidencji_pojazdu", MAP, TABLE, MAP)
				.object(map("Marka_pojazdu", "Skoda", "Nr_rej", "WD" + n))
				.object(new String[][] {{"2024-03-11", "Warszawa - Lodz", "DEL/" + n, "0.8358", "135", "112.83"},
						{"2024-03-12", "Lodz - Warszawa", "DEL/" + n, "0.8358", "135", "112.83"}})
				.object(map("ProcessID", ids[0], "ActivityID", ids[1])).post();

		String document = documents(ids[0]);
		assertTrue(document.contains("Ewidencja przebiegu pojazdu WD" + n) && document.contains("112.83"), document);
		// After the vehicle log is made, the foreign settlement document is no longer among the
		// attached ones.
		assertTrue(!document.contains("Rozliczenie delegacji zagranicznej"), document);
	}

	@Test
	void linkRateAndActivityVariables() throws Exception {
		String n = unique();
		String company = "R" + n;
		// One EUR rate valid from 1 March with factor 1, so a request for 20 March gets 4.3. PLN
		// answers 1.0 with no row.
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.currency_rate (company, currency_code, valid_from, currency_rate,"
				+ " conv_factor) VALUES (?, 'EUR', DATE '2024-03-01', 4.3, 1)", company);
		String[] ids = TestHost.startProcess("zlom_rdel", "t2cel=Targi");

		String answer = new Rpc("get_link", MAP, "java.lang.String").object(map("ProcessID", ids[0], "ActivityID", ids[1]))
				.string("http://host/wf/gwt/Delegacje/").post();
		assertTrue(answer.contains("\"http://host/wf/ProcesActivity.do?activityId\\u003D" + ids[1] + "\\u0026processKey\\u003D"
				+ ids[0] + "\""), answer);

		// keys "currency;date"; the answer is keyed currency+date with "rate;date"
		answer = new Rpc("pobierz_kurs_waluty", MAP, "java.lang.String")
				.object(map("EUR;2024-03-20", "", "PLN;2024-03-20", "")).string(company).post();
		// HashMap order is not fixed, so key and value may appear in either order in the string
		// table.
		assertTrue(answer.contains("\"EUR2024-03-20\",\"4.3;2024-03-20\"") || answer.contains("\"4.3;2024-03-20\",\"EUR2024-03-20\""), answer);
		assertTrue(answer.contains("\"PLN2024-03-20\",\"1.0;2024-03-20\"") || answer.contains("\"1.0;2024-03-20\",\"PLN2024-03-20\""), answer);

		answer = new Rpc("setActivityContextMap", "java.lang.String", "java.lang.String", "java.util.Map").string(ids[0])
				.string(ids[1]).object(map("t2cel", "Szkolenie", "dataksie", "2024-03-20")).post();
		// The string table is empty; the answer holds a single token.
		assertEquals("//OK[1,[],0,7]", answer);
		assertEquals("Szkolenie|2024-03-20", values(ids[0], "t2cel", "dataksie"));
	}

	@Test
	void tripDataAreSavedReplacedAndLoaded() throws Exception {
		String n = unique();
		String number = "DEL/" + n;
		String[] leg = {"Warszawa", "2024-03-11", "07:00", "Lodz", "2024-03-11", "09:30", "Pojazd prywatny", "135"};
		// The same trip is saved twice, first with two legs and then with one. Only one route row
		// remains, so a save replaces the earlier rows.
		for (String[][] route : new String[][][] {{leg, leg}, {leg}}) {
			new Rpc("Zapis_do_bazy_del_kraj", MAP, TABLE, TABLE).object(map("Numer_delegacji", number, "Cel_wyjazdu", "Targi",
					"Miasto_docelowe", "Lodz", "Ilosc_obiad", "2")).object(new String[0][]).object(route).post();
		}
		String[] abroad = {"Polska", "Warszawa", "2024-03-04", "06:00", "Niemcy", "Berlin", "2024-03-04", "08:00", "Samolot",
				"0", "2024-03-04", "07:10"};
		// The foreign leg has twelve columns and is saved under the same trip number.
		new Rpc("Zapis_do_bazy_del_zagra", MAP, TABLE, TABLE).object(map("Numer_delegacji", number, "Kraj_docelowy", "Niemcy",
				"Ilosc_niezap_nocleg_zagra", "2")).object(new String[0][]).object(new String[][] {abroad}).post();

		assertEquals("[{nr_del=" + number + ", cel=Targi, ilosc_obiadow=2}]", TestHost.query(HostDatabase.PLATFORM,
				"SELECT nr_del, cel, ilosc_obiadow FROM db_del_kraj_dane_podst WHERE nr_del = ?", number).toString());
		assertEquals(1, TestHost.query(HostDatabase.PLATFORM, "SELECT 1 FROM db_del_kraj_trasa WHERE nr_del = ?", number).size());

		String answer = new Rpc("Pobierz_z_bazy_dane_del", "java.lang.String").string(number).post();
		// Loading returns data from both the domestic and the foreign save, including the key
		// "przyjazd_kraj0".
		assertTrue(answer.contains("\"Targi\"") && answer.contains("\"Lodz\"") && answer.contains("\"Niemcy\"")
				&& answer.contains("\"Berlin\"") && answer.contains("\"przyjazd_kraj0\""), answer);
	}
}
