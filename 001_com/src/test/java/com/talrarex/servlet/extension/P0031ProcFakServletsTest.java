/*
 * Tests the invoice form's servlets by posting URL-encoded form fields through TestHost.http and
 * reading the replies. AJAX XML answers are parsed into ordered name-to-value maps, JSON answers
 * are checked by substring, and the HTML page is split into its table cells by id. Each test first
 * inserts its own rows straight into the IFS, platform or MySQL database and then compares what
 * the servlet answers. Every key carries the per-instance suffix s, which keeps one test's rows
 * apart from another's.
 */
package com.talrarex.servlet.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * The invoice form's servlets over HTTP on the host's web server, on data made by each test for a
 * company of its own (code C + suffix).
 */
class P0031ProcFakServletsTest {

	/**
	 * JUnit 5 makes a new instance for each test method by default, so each test gets its own
	 * base-36 clock suffix, and c is built from it.
	 */
	private final String s = Long.toString(System.nanoTime(), 36).toUpperCase();
	private final String c = "C" + s;

	/** POSTs the form fields (name, value, name, value, ...) to the servlet; answers the body. */
	private static String post(String servlet, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fields come in name/value pairs, and an odd count throws on fields[i + 1]. Only values
		// are encoded: ("a", "1 2", "b", "ą") becomes a=1+2&b=%C4%85.
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return TestHost.http("/" + servlet, body.toString(), "application/x-www-form-urlencoded");
	}

	/** The items name -> value of an AJAX XML answer. */
	private static Map<String, String> items(String xml) {
		Map<String, String> items = new LinkedHashMap<String, String>();
		// Reluctant groups match each item on its own. Values are kept as raw text without XML
		// unescaping, and '.' does not cross line breaks. The LinkedHashMap keeps the answer's
		// order, so the tests' toString comparisons depend on that order.
		Matcher m = Pattern.compile("<item><name>(.*?)</name><value>(.*?)</value></item>").matcher(xml);
		while (m.find()) {
			items.put(m.group(1), m.group(2));
		}
		return items;
	}

	private Map<String, String> exchange(String servlet, String company, String date, String currency) throws Exception {
		// Gross and VAT are sent with decimal commas and net with a dot, so the servlet must
		// accept both forms.
		return items(post(servlet, "param", date, "param1", currency, "param2", company, "param3", "1230,50", "param4", "1000.40",
				"param5", "230,10"));
	}

	private static void rate(String company, String currency, String from, double rate, int factor) throws Exception {
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.currency_rate (company, currency_code, valid_from, currency_rate, conv_factor)"
				+ " values (?, ?, cast(? as date), ?, ?)", company, currency, from, rate, factor);
	}

	@Test
	void updateExchangeGivesTheRateOfTheDayAndThePlnAmounts() throws Exception {
		rate(c, "EUR", "2025-01-01", 4.30, 1);
		rate(c, "EUR", "2025-02-01", 4.2512, 1);
		// The rate is divided by conv_factor: 395 / 100 gives kurs 3.95, and 1230.50 × 3.95 =
		// 4860.475, which is expected rounded to 4860.48.
		rate(c, "USD", "2025-01-01", 395, 100);
		// 2025-02-15 takes the newest valid_from not after it, 2025-02-01 (4.2512): 1230.50 ×
		// 4.2512 = 5231.10, 1000.40 × 4.2512 = 4252.90, 230.10 × 4.2512 = 978.20.
		assertEquals("{kurs=4.2512, kwbruttopln=5231.1, kwnettopln=4252.9, kwotavatpln=978.2}",
				exchange("P0031ProcFak_UpdateExchange", c, "2025-02-15", "EUR").toString());
		// 2025-01-31 falls before the February row, so 4.30 applies: 1230.50 × 4.3 = 5291.15.
		assertEquals("{kurs=4.3, kwbruttopln=5291.15, kwnettopln=4301.72, kwotavatpln=989.43}",
				exchange("P0031ProcFak_UpdateExchange", c, "2025-01-31", "EUR").toString());
		assertEquals("{kurs=3.95, kwbruttopln=4860.48, kwnettopln=3951.58, kwotavatpln=908.9}",
				exchange("P0031ProcFak_UpdateExchange", c, "2025-01-31", "USD").toString());
		// PLN needs no rate row: kurs is 1.0 and the amounts come back unchanged.
		assertEquals("{kurs=1.0, kwbruttopln=1230.5, kwnettopln=1000.4, kwotavatpln=230.1}",
				exchange("P0031ProcFak_UpdateExchange", c, "2025-01-31", "PLN").toString());
		// no rate before the first one: the rate is empty and no amount is given
		assertEquals("{kurs=}", exchange("P0031ProcFak_UpdateExchange", c, "2024-12-31", "EUR").toString());
	}

	@Test
	void updateExchangeReadsTheIfs9CompanyFromItsChangeDateAndGivesTheCompanyNip() throws Exception {
		// W is a workflow company mapped to IFS company c from 2025-01-01 on, and the mapping row
		// also carries the NIP.
		String w = "W" + s;
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date, nip)"
				+ " values (?, ?, '2025-01-01', ?)", w, c, "PL" + s);
		rate(w, "EUR", "2020-01-01", 5, 1);
		rate(c, "EUR", "2020-01-01", 4, 1);
		// Before the change date the rate is read under W itself (5): 1230.50 × 5 = 6152.5.
		assertEquals("{kurs=5, kwbruttopln=6152.5, kwnettopln=5002.0, kwotavatpln=1150.5, nipodb=PL" + s + "}",
				exchange("P0031ProcFak_UpdateExchangeAndVatCode", w, "2024-12-31", "EUR").toString());
		// From the change date on the rate comes from c (4): 1230.50 × 4 = 4922.0.
		assertEquals("{kurs=4, kwbruttopln=4922.0, kwnettopln=4001.6, kwotavatpln=920.4, nipodb=PL" + s + "}",
				exchange("P0031ProcFak_UpdateExchangeAndVatCode", w, "2025-01-02", "EUR").toString());
		// Company c has no mapping row of its own as a workflow company, so the rate is still
		// found but nipodb is empty.
		assertEquals("{kurs=4, kwbruttopln=4922.0, kwnettopln=4001.6, kwotavatpln=920.4, nipodb=}",
				exchange("P0031ProcFak_UpdateExchangeAndVatCode", c, "2025-01-02", "EUR").toString());
	}

	@Test
	void forwardingOrdersAreListedAndTakenByOneInvoiceProcessOnly() throws Exception {
		String d = "D" + s, z = "Z" + s;
		// The TRANS pseudo code supplies CODE_A 402-05 to the listed orders.
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.posting_pseudo_code (company, pseudo_code, code_a, code_b) values (?, 'TRANS', '402-05', '100')", c);
		String order = "insert into zlecenia_spedycyjne (NR_ZLECENIA, NR_FULL_ORDERS_LINE, SPOLKA, DOSTAWCA, DESCRIPTION, PSEUDOKOD, CENA, ILOSC)"
				+ " values (?, ?, ?, ?, ?, 'TRANS', ?, 2)";
		TestHost.sql(HostDatabase.MYSQL, order, z, z + "/1", c, d, "Katowice - Gdańsk", 100);
		TestHost.sql(HostDatabase.MYSQL, order, z, z + "/2", c, d, "Gdańsk - Katowice", 200);
		// Index 1 holds the processId value, which is replaced at the end to query as a second
		// process.
		String[] query = {"processId", "p1" + s, "queryKey", z, "company", c, "dostawca", d};
		String all = post("P0031ProcFak_getOrdersSshippingFromMySql", query);
		assertTrue(all.startsWith("{\"totalCount\":2,"), all);
		assertTrue(all.contains("\"WO_NO\":\"" + z + "/1\"") && all.contains("\"WO_NO\":\"" + z + "/2\""), all);
		// WARTOSC of line /2 is CENA × ILOSC = 200 × 2 = 400.00.
		assertTrue(all.contains("\"UWAGI\":\"Gdańsk - Katowice\"") && all.contains("\"WARTOSC\":\"400.00\"") && all.contains("\"CODE_A\":\"402-05\""), all);

		assertEquals("OK", post("P0031ProcFak_ChangeOrdersSshippingStatusInMySql", "ProcessId", "p1" + s, "nrFullOrdersLine", z + "/2"));
		// taken already: a second process cannot take it and no longer sees it
		assertEquals("OK", post("P0031ProcFak_ChangeOrdersSshippingStatusInMySql", "ProcessId", "p2" + s, "nrFullOrdersLine", z + "/2"));
		List<Map<String, Object>> lines = TestHost.query(HostDatabase.MYSQL, "select STATUS, PROCESSID from zlecenia_spedycyjne"
				+ " where NR_ZLECENIA = ? order by NR_FULL_ORDERS_LINE", z);
		// Line /1 is untouched (status 0, no process). Line /2 keeps its first taker even though
		// the second call also answered OK.
		assertEquals("[{STATUS=0, PROCESSID=null}, {STATUS=1, PROCESSID=p1" + s + "}]", lines.toString());
		// The owning process still sees the line it took.
		assertTrue(post("P0031ProcFak_getOrdersSshippingFromMySql", query).contains("\"WO_NO\":\"" + z + "/2\""));
		query[1] = "p2" + s;
		String other = post("P0031ProcFak_getOrdersSshippingFromMySql", query);
		// The other process sees only the free line /1, so totalCount drops to 1.
		assertTrue(other.startsWith("{\"totalCount\":1,") && !other.contains(z + "/2"), other);
	}

	@Test
	void showPzModuleOpensThePzPageWithTheInvoiceScanAndTolerances() throws Exception {
		// The process is started for company c and supplier D+s; p[0] is used as the process id
		// and p[1] as the activity id.
		String[] p = TestHost.startProcess("zlom_fak", "spolka=" + c, "dostawca=D" + s);
		TestHost.sql(HostDatabase.PLATFORM, "insert into archive_classes (name) values (?)", "Umowy " + s);
		// Two scans are attached to the process, one in a new class "Umowy s" and one in "Faktury
		// zakupu". The select finds nothing, and get(0) throws, if the "Faktury zakupu" class does
		// not exist.
		long[] files = new long[2];
		String[] classes = {"Umowy " + s, "Faktury zakupu"};
		for (int i = 0; i < 2; i++) {
			files[i] = ((Number) TestHost.query(HostDatabase.PLATFORM, "insert into archive_files (documentclassid, filename, path)"
					+ " select id, 'skan.pdf', '/tmp/skan.pdf' from archive_classes where name = ? returning id", classes[i]).get(0).get("id")).longValue();
			TestHost.sql(HostDatabase.PLATFORM, "insert into archive_process_files (fileid, processid) values (?, ?)", files[i], p[0]);
		}
		// Tolerance and limit are read from configuration so that the expectation follows whatever
		// values are set there.
		Map<String, Object> tolerance = TestHost.query(HostDatabase.PLATFORM, "select (select configval from pm_vt_procfakconfig where configid = 2) t,"
				+ " (select configval from pm_vt_procfakconfig where configid = 3) l").get(0);
		// The parameter is spelt "ProccessId" as the servlet reads it. spolka and dostawca are
		// sent as "code,name", and only the code part is expected back.
		String page = post("P0031ProcFak_ShowPzModule", "ActivityId", p[1], "ProccessId", p[0], "wartoscZFaktury", "125.50",
				"sumarycznaWartoscNetto", "100.00", "spolka", c + "," + c, "dostawca", "D" + s + ",Dostawca");
		Map<String, String> cells = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<td id=\"(\\w+)\">(.*?)</td>").matcher(page);
		while (m.find()) {
			cells.put(m.group(1), m.group(2));
		}
		// The link targets only the "Faktury zakupu" scan: its id as decimal text, Base64 encoded,
		// with & written as &amp; inside HTML.
		String scan = TestHost.baseUrl() + "/ShowFile.do?fileName=" + Base64.getEncoder().encodeToString(String.valueOf(files[1]).getBytes())
				+ "&amp;applet=true";
		assertEquals("{ProcessID=" + p[0] + ", ActivityID=" + p[1] + ", Spolka=" + c + ", NumerDostawcy=D" + s + ", DocIds=" + files[0] + ","
				+ files[1] + ", contextPath=" + scan + ", wartoscZFaktury=125.50, sumarycznaWartoscNetto=100.00, tolerancja=" + tolerance.get("t")
				+ ", limitDlaTolerancji=" + tolerance.get("l") + "}", cells.toString());
	}
}
