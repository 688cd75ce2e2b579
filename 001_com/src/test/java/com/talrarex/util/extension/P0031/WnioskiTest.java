/*
 * Runs the P0031 jobs of the leave request and the advance and trip request processes through
 * TestHost, then checks what they left behind: process context, process comments, and rows in the
 * platform and IFS databases. Most tests first build their own data with keys made from the
 * per-instance suffix s. The helpers user, ou and position return generated ids so later inserts
 * can point to them, role attaches a process role to a position, and ledger adds open IFS items.
 * The acceptance tests share the fixed hierarchy built by structure(). The limit and board tables
 * are created once before any test inserts into them.
 */
package com.talrarex.util.extension.P0031;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessStore;

import host.HostDatabase;
import host.TestHost;

/**
 * The jobs of the leave requests (wniosekUrl) and the advance / trip requests (wnioskiZalDel, process
 * wniosekZalDel), run as the host's runner runs them, on data each test makes with unique keys.
 */
class WnioskiTest {

	/**
	 * Prefix of the job classes the runner loads by name; ZD adds the wnioskiZalDel package of the
	 * advance and trip request jobs.
	 */
	private static final String PKG = "com.talrarex.util.extension.P0031.";
	private static final String ZD = PKG + "wnioskiZalDel.";
	/**
	 * Database keys for TestHost.sql and query. PW holds users, units, positions and process
	 * tables; IFS holds ledger items, rates and mixed payments.
	 */
	private static final String PW = HostDatabase.PLATFORM;
	private static final String IFS = HostDatabase.IFS;
	/**
	 * The current year, not 2025. The leave balance rows, the ids numbered by the import job and
	 * the ZŁ sequence name carry it, while the dataWniosku values stay fixed.
	 */
	private static final int YEAR = LocalDate.now().getYear();

	/**
	 * Suffix for the keys this test makes. Taking the remainder modulo 2176782336 (36^6) keeps it
	 * to at most six base-36 characters. By default JUnit makes a new instance for each test
	 * method, so each test gets its own value.
	 */
	private final String s = Long.toString(System.nanoTime() % 2176782336L, 36);

	/** The virtual tables of limits and board members ship with the trip settlements (data-delegacje.sql). */
	@BeforeAll
	static void limitAndBoardTables() throws Exception {
		// IF NOT EXISTS keeps this harmless when the tables already exist; only the columns the
		// tests write are declared.
		TestHost.sql(PW, "CREATE TABLE IF NOT EXISTS pm_vt_tab_limit_wniosek (id bigserial PRIMARY KEY, kol_spolka text,"
				+ " kol_limit_przel bigint, kol_limit_cz bigint)");
		TestHost.sql(PW, "CREATE TABLE IF NOT EXISTS pm_vt_tab_czlon_zarz (id bigserial PRIMARY KEY, kol_spolka text, kol_login text)");
	}

	// ---- wniosekUrl ----

	@Test
	void leavePreprocessReadsThisYearsBalancesOfTheRequester() throws Exception {
		// The assertions pair a zl login with company ZŁ, here and in the advance test, and a wu
		// login with WU; keep these prefixes when changing the tests.
		String login = "zl" + s;
		user(login, "Marta", "Lewandowska", "U-" + s);
		// After the company and the employee number come the year and four balances, which are
		// expected in t1_wypoczynkowyZalegly, Biezacy, NaZadanie and okolicznosciowy in that
		// order.
		String leave = "INSERT INTO ifsapp.emp_leave_balance VALUES ('ZŁ', ?, ?, ?, ?, ?, ?)";
		TestHost.sql(IFS, leave, "U-" + s, YEAR, 3, 26, 4, 2);
		// Last year's row of nines must not reach the context; only the YEAR row (3, 26, 4, 2) is
		// expected.
		TestHost.sql(IFS, leave, "U-" + s, YEAR - 1, 9, 9, 9, 9);
		String[] p = TestHost.startProcess("wniosekUrl", "idSkladajacego=" + login, "ifs=IFS2003");

		TestHost.run("toolagent", PKG + "wniosekUrl.P0031PreprocessData", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> c = context(p[0]);
		assertEquals("ZŁ", c.get("spolka"));
		assertEquals(login, c.get("idPracownika"));
		assertEquals("Marta Lewandowska", c.get("danePracownika"));
		assertEquals("Marta Lewandowska", c.get("daneSkladajacego"));
		assertEquals(Arrays.asList("3", "26", "4", "2"), Arrays.asList(c.get("t1_wypoczynkowyZalegly"),
				c.get("t1_wypoczynkowyBiezacy"), c.get("t1_wypoczynkowyNaZadanie"), c.get("t1_okolicznosciowy")));
		// A successful read leaves no process comment; the failure case below writes one.
		assertTrue(ProcessStore.comments(p[0]).isEmpty());
	}

	@Test
	void leavePreprocessWithoutUserNumberGivesZerosAndAComment() throws Exception {
		String login = "wu" + s;
		// The null employee number is the case under test: the balances come back as the string
		// "0" and a comment names the login and company.
		user(login, "Adam", "Bez Numeru", null);
		String[] p = TestHost.startProcess("wniosekUrl", "idSkladajacego=" + login, "ifs=IFS9");

		TestHost.run("toolagent", PKG + "wniosekUrl.P0031PreprocessData", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> c = context(p[0]);
		assertEquals("WU", c.get("spolka"));
		assertEquals("0", c.get("t1_wypoczynkowyBiezacy"));
		assertEquals("0", c.get("t1_okolicznosciowy"));
		assertTrue(ProcessStore.comments(p[0]).get(0).contains("Pobranie ilości dostępnego urlopu dla użytkownika " + login
				+ " w spółce WU nie powiodło się"));
	}

	@Test
	void leaveKindsOnlyForALeaveRequest() throws Exception {
		// Ten leave kinds, first and last checked, and only for a leave request; any other kind
		// gives an empty list.
		List<String> rows = chooser(PKG + "wniosekUrl.P0031DataChooserRodzajUrlopu", "rodzajWniosku=Wniosek urlopowy");
		assertEquals(10, rows.size());
		assertEquals("{rodzajUrlopu=Urlop wypoczynkowy}", rows.get(0));
		assertEquals("{rodzajUrlopu=Urlop za nadgodziny}", rows.get(9));
		assertTrue(chooser(PKG + "wniosekUrl.P0031DataChooserRodzajUrlopu", "rodzajWniosku=Delegacja").isEmpty());
	}

	// ---- wnioskiZalDel: requester data and unsettled advances ----

	@Test
	void advancePreprocessListsTheOpenAdvancesOfTheRequesterInTheCompany() throws Exception {
		// advancesOf leaves five ledger rows for this user. Only -500 (DZ-PR1) and -215.78
		// (DZ-PR3) in WZ count; the 0 row, the +500 DZ-PR8 row and the -80 row in WU do not. Their
		// sum, 500 + 215.78 = 715.78, is expected as a positive double, and series, amounts and
		// dates are joined with ';' in date order.
		String login = advancesOf("wz", "WZ");
		String[] p = TestHost.startProcess("wniosekZalDel", "idSkladajacego=" + login);

		String out = TestHost.run("toolagent", ZD + "P0031PreprocessData", p[0], p[1], "idSkladajacego", "spolka",
				"transaction", "processId", "activityId");

		// The runner prints the agent's OUT parameters, so the company is checked both there and
		// in the context.
		assertTrue(out.contains("OUT spolka = WZ"), out);
		Map<String, Object> c = context(p[0]);
		assertEquals("WZ", c.get("spolka"));
		assertEquals("Jan Nowak", c.get("danePracownika"));
		assertEquals("Specjalista", c.get("stanowiskoPracownika"));
		assertEquals("DZ-PR1;DZ-PR3", c.get("t2_seriaZaliczki"));
		assertEquals("-500;-215.78", c.get("t2_kwotaOtwarta"));
		assertEquals("2025-03-02;2025-05-10", c.get("t2_data"));
		assertEquals(715.78, c.get("sumaNierozliczonychZaliczek"));
	}

	@Test
	void advancePreprocessOnIfs9ReadsTheAdvancesOfTheIfsCompany() throws Exception {
		// ON CONFLICT updates an existing W9 row, so W9 maps to W9IFS even if an earlier run left
		// another mapping.
		TestHost.sql(PW, "INSERT INTO pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date, credit_change_date)"
				+ " VALUES ('W9', 'W9IFS', '2000-01-01', '2000-01-01') ON CONFLICT (wf_company) DO UPDATE SET"
				+ " ifs_company = EXCLUDED.ifs_company, invoice_change_date = EXCLUDED.invoice_change_date");
		String login = "w9" + s;
		user(login, "Ola", "Nowak", "N-" + s);
		// The -120.5 row in the mapped IFS company counts; the -99 row booked under W9 itself must
		// not.
		ledger("W9IFS", "N-" + s, "DZ-PR2", "A", "2025-06-01", "-120.5");
		ledger("W9", "N-" + s, "DZ-PR2", "B", "2025-06-02", "-99");
		String[] p = TestHost.startProcess("wniosekZalDel", "idSkladajacego=" + login);

		TestHost.run("toolagent", ZD + "P0031PreprocessData", p[0], p[1], "idSkladajacego", "spolka", "transaction",
				"processId", "activityId");

		Map<String, Object> c = context(p[0]);
		assertEquals("W9", c.get("spolka"));
		assertEquals("-120.5", c.get("t2_kwotaOtwarta"));
		assertEquals(120.5, c.get("sumaNierozliczonychZaliczek"));
	}

	@Test
	void advancePreprocessWithoutUserNumberLeavesACommentAndNoAdvances() throws Exception {
		String login = "zl" + s;
		user(login, "Adam", "Bez Numeru", null);
		String[] p = TestHost.startProcess("wniosekZalDel", "idSkladajacego=" + login);

		String out = TestHost.run("toolagent", ZD + "P0031PreprocessData", p[0], p[1], "idSkladajacego", "spolka",
				"transaction", "processId", "activityId");

		// Without a number the company is still set while the advance list stays empty and the sum
		// is 0.0.
		assertTrue(out.contains("OUT spolka = ZŁ"), out);
		assertEquals("", context(p[0]).get("t2_seriaZaliczki"));
		assertEquals(0.0, context(p[0]).get("sumaNierozliczonychZaliczek"));
		assertTrue(ProcessStore.comments(p[0]).get(0).contains("nie może zostać powiązany z użytkownikiem systemu IFS"));
	}

	@Test
	void dynamicTableServletAnswersTheOpenAdvancesAsXml() throws Exception {
		// The servlet answers one name/value item each for seriaZaliczki, kwotaZaliczki and
		// dataZaliczki per open advance, in the same order as the preprocess job.
		String login = advancesOf("wz", "WZ");
		String xml = servlet("WZ", login);
		assertTrue(xml.contains("<item><name>seriaZaliczki</name><value>DZ-PR1</value></item><item><name>kwotaOtwarta</name>"
				+ "<value>-500</value></item><item><name>dataZaliczki</name><value>2025-03-02</value></item>"
				+ "<item><name>seriaZaliczki</name><value>DZ-PR3</value></item>"), xml);
		assertFalse(xml.contains("errorMessage"), xml);

		// A second user of the same company, without a number, gets the errorMessage item instead.
		user("wz" + s + "x", "Bez", "Numeru", null);
		assertTrue(servlet("WZ", "wz" + s + "x").contains("<name>errorMessage</name><value>Wybrany użytkownik nie może"
				+ " zostać powiązany z użytkownikiem systemu IFS.</value>"));
	}

	// ---- wnioskiZalDel: request id, rate and acceptance path ----

	@Test
	void importDataNumbersTheRequestConvertsTheAmountAndSetsTheAcceptances() throws Exception {
		String company = "T" + s.toUpperCase();
		long ou = ou(company, null);
		long dispatcher = user("d" + s, "Dawid", "Dyspozytor", null);
		// The dispatcher holds role wdDyspozytorPojazdow on a position in a sub-unit of the
		// company. With an unassigned company car as transport, the task is expected to go to this
		// dispatcher (assignment d<s>).
		role(position("DY" + s, "Dyspozytor", dispatcher, ou(company + "-D", ou), null), "wdDyspozytorPojazdow");
		// Limits for this company: 5000 in kol_limit_przel and 20000 in kol_limit_cz.
		TestHost.sql(PW, "INSERT INTO pm_vt_tab_limit_wniosek (kol_spolka, kol_limit_przel, kol_limit_cz) VALUES (?, 5000, 20000)", company);
		String rate = "INSERT INTO ifsapp.currency_rate (company, currency_type, currency_code, valid_from, currency_rate, conv_factor)"
				+ " VALUES (?, '1', 'EUR', ?::date, ?, 1)";
		// The rate expected for dataWniosku 2025-06-30 is 4.30, valid from 2025-06-01. The 4.25
		// rate is older and the 9.99 rate starts after the request date.
		TestHost.sql(IFS, rate, company, "2025-01-01", new BigDecimal("4.25"));
		TestHost.sql(IFS, rate, company, "2025-06-01", new BigDecimal("4.30"));
		TestHost.sql(IFS, rate, company, "2025-07-01", new BigDecimal("9.99"));
		// Worked limit check: 2000 EUR at 4.30 is 8600 PLN, above 5000 but below 20000, and the
		// expected path is two acceptances, by the superior and the superior's superior.
		String[] p = TestHost.startProcess("wniosekZalDel", "spolka=" + company, "t1_srodekLokomocji=samochód służbowy nieprzypisany",
				"idWniosku=", "rodzajWniosku=Zaliczka", "kwotaZaliczki:Double=2000", "walutaZaliczki=EUR",
				"dataWniosku=2025-06-30", "t1_kraj=Polska");

		TestHost.run("toolagent", ZD + "P0031ImportData", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> c = context(p[0]);
		// An empty idWniosku is numbered company/ZAL/current year/1, the first number for this new
		// company.
		assertEquals(company + "/ZAL/" + YEAR + "/1", c.get("idWniosku"));
		assertEquals(4.3, c.get("kursWaluty"));
		assertEquals("przełożony,przełożony przełożonego", c.get("osobyAkceptujace"));
		assertEquals(2L, c.get("iloscWymaganychAkceptacji"));
		assertEquals("d" + s, c.get("assignment"));
		assertTrue(ProcessStore.comments(p[0]).isEmpty());
	}

	@Test
	void importDataNeedsABoardMemberForAFlightAndNumbersZlRequestsInTheirOwnSequence() throws Exception {
		String[] p = TestHost.startProcess("wniosekZalDel", "spolka=ZŁ", "t1_srodekLokomocji=samolot", "idWniosku=",
				"rodzajWniosku=Delegacja", "kwotaZaliczki:Double=0", "walutaZaliczki=", "dataWniosku=2025-06-30", "t1_kraj=");

		TestHost.run("toolagent", ZD + "P0031ImportData", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> c = context(p[0]);
		// ZŁ requests have their own sequence, named with plain ZL and the year. It outlives the
		// test, so the expected number is derived from its last_value instead of being fixed.
		Object last = TestHost.query(PW, "SELECT last_value FROM \"seq_idWniosku_ZL_" + YEAR + "\"").get(0).get("last_value");
		assertEquals("ZŁ/DEL/" + YEAR + "/" + (((Number) last).longValue() + 1), c.get("idWniosku"));
		// An empty currency gives rate 1.0. The flight adds a board member even though the amount
		// is 0.
		assertEquals(1.0, c.get("kursWaluty"));
		assertEquals("przełożony,członek zarządu", c.get("osobyAkceptujace"));
		assertEquals(2L, c.get("iloscWymaganychAkceptacji"));
	}

	@Test
	void importDataKeepsAGivenIdAndAboveBothLimitsNeedsThreeAcceptances() throws Exception {
		String company = "T" + s.toUpperCase();
		TestHost.sql(PW, "INSERT INTO pm_vt_tab_limit_wniosek (kol_spolka, kol_limit_przel, kol_limit_cz) VALUES (?, 5000, 20000)", company);
		// A given id is kept, even with year 2020. At 25000 PLN and rate 1.0 both limits, 5000 and
		// 20000, are passed, so three acceptances are expected, ending with the board.
		String[] p = TestHost.startProcess("wniosekZalDel", "spolka=" + company, "t1_srodekLokomocji=pociąg",
				"idWniosku=" + company + "/ZAL/2020/7", "rodzajWniosku=Zaliczka", "kwotaZaliczki:Double=25000",
				"walutaZaliczki=PLN", "dataWniosku=2025-06-30", "t1_kraj=Polska");

		TestHost.run("toolagent", ZD + "P0031ImportData", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> c = context(p[0]);
		assertEquals(company + "/ZAL/2020/7", c.get("idWniosku"));
		assertEquals(1.0, c.get("kursWaluty"));
		assertEquals("przełożony,przełożony przełożonego,członek zarządu", c.get("osobyAkceptujace"));
		assertEquals(3L, c.get("iloscWymaganychAkceptacji"));
	}

	@Test
	void chooseAcceptingPersonWalksSuperiorsBoardAndAccountant() throws Exception {
		String c = structure();
		String[] p = TestHost.startProcess("wniosekZalDel", "spolka=" + c, "idPracownika=jan" + s, "iloscDokonanychAkceptacji:Long=0",
				"iloscWymaganychAkceptacji:Long=3", "osobyAkceptujace=przełożony,przełożony przełożonego,członek zarządu",
				"rodzajWniosku=Zaliczka", "dzialanie=NOWY", "osobaAkceptujaca=");
		// For requester jan the expected order is anna (superior), piotr (her superior), the board
		// without jan (prezes;wice), then accountant ewa with ZATWIERDZENIE. The number of
		// acceptances done equals the step index, 0 to 3.
		String[][] expected = {{"anna" + s, "AKCEPTACJA"}, {"piotr" + s, "AKCEPTACJA"},
				{"prezes" + s + ";wice" + s, "AKCEPTACJA"}, {"ewa" + s, "ZATWIERDZENIE"}};
		for (int i = 0; i < expected.length; i++) {
			// Every step after the first sets ZATWIERDZ, as an approval does, before the agent
			// runs again.
			if (i > 0) {
				set(p[0], "dzialanie", "ZATWIERDZ");
			}
			TestHost.run("toolagent", ZD + "P0031ChooseAcceptingPerson", p[0], p[1], "transaction", "processId", "activityId");
			Map<String, Object> ctx = context(p[0]);
			assertEquals(expected[i][0], ctx.get("assignment"), "step " + i);
			assertEquals(expected[i][1], ctx.get("dzialanie"), "step " + i);
			assertEquals((long) i, ctx.get("iloscDokonanychAkceptacji"), "step " + i);
		}
		assertEquals("Zaakceptowany", context(p[0]).get("status"));
	}

	@Test
	void chooseAcceptingPersonSkipsTheBoardWhenItsMemberAcceptedAsSecondSuperior() throws Exception {
		// The board is piotr and prezes. piotr has already accepted as second superior, so the
		// board step counts as done too: the count goes from 1 to 3, and this Delegacja goes to
		// Gotowy do rozliczenia with action EMAIL.
		String c = structure("piotr" + s, "prezes" + s);
		String[] p = TestHost.startProcess("wniosekZalDel", "spolka=" + c, "idPracownika=jan" + s, "iloscDokonanychAkceptacji:Long=1",
				"iloscWymaganychAkceptacji:Long=3", "osobyAkceptujace=przełożony,przełożony przełożonego,członek zarządu",
				"rodzajWniosku=Delegacja", "dzialanie=ZATWIERDZ", "osobaAkceptujaca=piotr" + s);

		TestHost.run("toolagent", ZD + "P0031ChooseAcceptingPerson", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> ctx = context(p[0]);
		assertEquals(3L, ctx.get("iloscDokonanychAkceptacji"));
		assertEquals("Gotowy do rozliczenia", ctx.get("status"));
		assertEquals("EMAIL", ctx.get("dzialanie"));
	}

	@Test
	void chooseAcceptingPersonWithoutSuperiorGoesToTheBoardAlone() throws Exception {
		String c = structure();
		// Requester piotr holds the top position, which has no superior. The superior step is
		// dropped, the required count falls from 2 to 1, and the whole default board gets the
		// task, jan included because he is not the requester.
		String[] p = TestHost.startProcess("wniosekZalDel", "spolka=" + c, "idPracownika=piotr" + s, "iloscDokonanychAkceptacji:Long=0",
				"iloscWymaganychAkceptacji:Long=2", "osobyAkceptujace=przełożony,członek zarządu", "rodzajWniosku=Zaliczka",
				"dzialanie=NOWY", "osobaAkceptujaca=");

		TestHost.run("toolagent", ZD + "P0031ChooseAcceptingPerson", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> ctx = context(p[0]);
		assertEquals("prezes" + s + ";jan" + s + ";wice" + s, ctx.get("assignment"));
		assertEquals(1L, ctx.get("iloscWymaganychAkceptacji"));
		assertEquals("AKCEPTACJA", ctx.get("dzialanie"));
	}

	@Test
	void chooseAcceptingPersonWithAVacantSuperiorPositionGoesToTheBoard() throws Exception {
		String c = structure();
		// A position with no user becomes the superior of anna's position, so after anna accepts,
		// the superior-of-superior step finds no one and the request is expected to go to the
		// board (prezes;wice).
		long vacant = position("VA" + s, "Wakat", null, id("SELECT id FROM pm_organizationalunits WHERE organizationalunitsymbol = ?", c + "-D"), null);
		TestHost.sql(PW, "UPDATE pm_positions SET higherpositionid = ? WHERE symbol = ?", vacant, "KI" + s);
		String[] p = TestHost.startProcess("wniosekZalDel", "spolka=" + c, "idPracownika=jan" + s, "iloscDokonanychAkceptacji:Long=0",
				"iloscWymaganychAkceptacji:Long=2", "osobyAkceptujace=przełożony,przełożony przełożonego", "rodzajWniosku=Zaliczka",
				"dzialanie=ZATWIERDZ", "osobaAkceptujaca=anna" + s);

		TestHost.run("toolagent", ZD + "P0031ChooseAcceptingPerson", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> ctx = context(p[0]);
		// Action and assignment are compared as one string so that a failure shows both.
		assertEquals("AKCEPTACJA|prezes" + s + ";wice" + s, ctx.get("dzialanie") + "|" + ctx.get("assignment"));
	}

	// ---- wnioskiZalDel: registration of the advance in IFS ----

	@Test
	void paymentRegistrationOnIfs2003PostsTheAdvanceOnce() throws Exception {
		String company = "P" + s.toUpperCase();
		String id = company + "/ZAL/2025/1";
		user("pr" + s, "Jan", "Nowak", "PR-" + s);
		// seriaZaliczki holds the chooser's full label. Only its code, DZ-PR3, is expected as the
		// IFS series; the whole label plus the employee's name forms the voucher text.
		String[] p = TestHost.startProcess("wniosekZalDel", "dataWniosku=2025-06-30", "spolka=" + company, "idWniosku=" + id,
				"kursWaluty:Double=4.3", "seriaZaliczki=DZ-PR3 - zaliczki pozostałe", "idPracownika=pr" + s,
				"walutaZaliczki=EUR", "kwotaZaliczki:Double=123.456", "celZaliczki=Targi");

		TestHost.run("toolagent", ZD + "P0031PaymentRegistration", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> c = context(p[0]);
		// On success the context, the pm_cust_wnioski_zal_del row and the comment all carry
		// voucher type ZAL and number 2025000001.
		assertEquals(Arrays.asList("ZAL", "2025000001", "UDANY EKSPORT", "Gotowy do rozliczenia"),
				Arrays.asList(c.get("typPk"), c.get("nrPk"), c.get("dzialanie"), c.get("status")));
		assertEquals("Wniosek zarejestrowany w IFS. Typ PK: ZAL; Numer PK: 2025000001", comment(ProcessStore.comments(p[0]).get(0)));
		assertEquals(1, TestHost.query(PW, "SELECT 1 FROM pm_cust_wnioski_zal_del WHERE id_wniosku = ? AND typ_pk = 'ZAL'"
				+ " AND nr_pk = '2025000001'", id).size());
		assertEquals("[{VOUCHER_TEXT=DZ-PR3 - zaliczki pozostałe dla Jan Nowak}]", TestHost.query(IFS,
				"SELECT voucher_text FROM ifsapp.mixed_payment WHERE statement_no = ? AND status = 'IMPORTED'", id).toString());
		// Worked amounts: 123.456 EUR becomes 123.46, and 123.46 × 4.3 = 530.878 rounds to 530.88.
		// The unrounded 123.456 would give 530.86, so the amount is rounded before conversion.
		// DZ-PR8 carries the positive side.
		assertEquals("[{LEDGER_ITEM_SERIES_ID=DZ-PR8, CURR_AMOUNT=123.46, DOM_AMOUNT=530.88}, "
				+ "{LEDGER_ITEM_SERIES_ID=DZ-PR3, CURR_AMOUNT=-123.46, DOM_AMOUNT=-530.88}]", TestHost.query(IFS,
				"SELECT ledger_item_series_id, curr_amount, dom_amount FROM ifsapp.ledger_item WHERE company = ?"
				+ " AND identity = ? ORDER BY ledger_item_id", company, "PR-" + s).toString());

		// A second run must not post again: IFS still has one mixed payment, and the last comment
		// says the request was exported before.
		TestHost.run("toolagent", ZD + "P0031PaymentRegistration", p[0], p[1], "transaction", "processId", "activityId");
		assertEquals(1, TestHost.query(IFS, "SELECT 1 FROM ifsapp.mixed_payment WHERE statement_no = ?", id).size());
		List<String> comments = ProcessStore.comments(p[0]);
		assertTrue(comment(comments.get(comments.size() - 1)).startsWith("Wniosek był wcześniej wyeksportowany do IFS."));
	}

	@Test
	void paymentRegistrationRefusedByIfsMarksTheRequestAndFails() throws Exception {
		String company = "P" + s.toUpperCase();
		user("pr" + s, "Jan", "Nowak", "PR-" + s);
		// An empty walutaZaliczki makes IFS refuse the payment header.
		String[] p = TestHost.startProcess("wniosekZalDel", "dataWniosku=2025-06-30", "spolka=" + company,
				"idWniosku=" + company + "/ZAL/2025/2", "kursWaluty:Double=1.0", "seriaZaliczki=DZ-PR2 - zaliczka na materiały",
				"idPracownika=pr" + s, "walutaZaliczki=", "kwotaZaliczki:Double=100", "celZaliczki=Bez waluty");

		// assertThrows accepts any Exception; the context, the comment and the missing
		// pm_cust_wnioski_zal_del row below carry this test.
		assertThrows(Exception.class, () -> TestHost.run("toolagent", ZD + "P0031PaymentRegistration", p[0], p[1],
				"transaction", "processId", "activityId"));

		Map<String, Object> c = context(p[0]);
		assertEquals("NIEUDANY EKSPORT", c.get("dzialanie"));
		assertEquals("Błąd rejestracji IFS", c.get("status"));
		assertEquals("Metoda ładująca nagłówek płatności mieszanej do IFS zwróciła błąd.", comment(ProcessStore.comments(p[0]).get(0)));
		assertTrue(TestHost.query(PW, "SELECT 1 FROM pm_cust_wnioski_zal_del WHERE id_wniosku = ?", company + "/ZAL/2025/2").isEmpty());
	}

	@Test
	void paymentRegistrationOnIfs9SendsTheAdvanceToTheWorkerCashService() throws Exception {
		TestHost.baseUrl();
		String company = "Q" + s.toUpperCase();
		// On IFS9 the IFS company, voucher type and cash account come from this mapping row: the
		// payment is expected in <company>IFS, with short name KASA and typPk KZ.
		TestHost.sql(PW, "INSERT INTO pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date, credit_change_date,"
				+ " pk_type, cash_account) VALUES (?, ?, '2000-01-01', '2000-01-01', 'KZ', 'KASA')", company, company + "IFS");
		user("pq" + s, "Ola", "Nowak", "PQ-" + s);
		String id = company + "/ZAL/2025/1";
		// 350.456 PLN rounds to 350.46. Unlike IFS2003, DZ-PR8 is negative and the series
		// positive, and the voucher text names the login rather than the person.
		String[] p = TestHost.startProcess("wniosekZalDel", "dataWniosku=2025-06-30", "spolka=" + company, "idWniosku=" + id,
				"kursWaluty:Double=1.0", "seriaZaliczki=DZ-PR2 - zaliczka na materiały", "idPracownika=pq" + s,
				"walutaZaliczki=PLN", "kwotaZaliczki:Double=350.456", "celZaliczki=Materiały");

		TestHost.run("toolagent", ZD + "P0031PaymentRegistration", p[0], p[1], "transaction", "processId", "activityId");

		Map<String, Object> c = context(p[0]);
		assertEquals(Arrays.asList("KZ", "2025000001", "UDANY EKSPORT"), Arrays.asList(c.get("typPk"), c.get("nrPk"), c.get("dzialanie")));
		assertEquals("[{COMPANY=" + company + "IFS, SHORT_NAME=KASA, VOUCHER_TEXT=DZ-PR2 - zaliczka na materiały dla pq" + s + "}]",
				TestHost.query(IFS, "SELECT company, short_name, voucher_text FROM ifsapp.mixed_payment WHERE statement_no = ?"
				+ " AND status = 'IMPORTED'", id).toString());
		assertEquals("[{LEDGER_ITEM_SERIES_ID=DZ-PR8, PAYMENT_AMOUNT=-350.46}, {LEDGER_ITEM_SERIES_ID=DZ-PR2, PAYMENT_AMOUNT=350.46}]",
				TestHost.query(IFS, "SELECT t.ledger_item_series_id, t.payment_amount FROM ifsapp.mixed_payment_ledger_trans t"
				+ " JOIN ifsapp.mixed_payment m USING (mixed_payment_id) WHERE m.statement_no = ? ORDER BY t.lump_sum_trans_no", id).toString());
	}

	// ---- wnioskiZalDel: form choosers ----

	@Test
	void requestKindsAndAdvanceSeries() throws Exception {
		// Delegacja alone has an empty currency; the kinds with an advance default to PLN.
		assertEquals(Arrays.asList("{rodzajWniosku=Delegacja, walutaZaliczki=}", "{rodzajWniosku=Delegacja z zaliczką, walutaZaliczki=PLN}",
				"{rodzajWniosku=Zaliczka, walutaZaliczki=PLN}"), chooser(ZD + "P0031DataChooserRodzajWniosku"));
	}

	@Test
	void advanceSeriesDependOnTheRequestKind() throws Exception {
		String seria = ZD + "P0031DataChooserSeriaZaliczki";
		assertEquals(Arrays.asList("{seriaZaliczki=DZ-PR2 - zaliczka na materiały}", "{seriaZaliczki=DZ-PR3 - zaliczki pozostałe}"),
				chooser(seria, "rodzajWniosku=Zaliczka"));
		assertEquals(Arrays.asList("{seriaZaliczki=DZ-PR1 - zaliczka na delegację}"), chooser(seria, "rodzajWniosku=Delegacja z zaliczką"));
		assertTrue(chooser(seria, "rodzajWniosku=Delegacja").isEmpty());
	}

	@Test
	void countriesContainingTheTypedTextInPolishOrder() throws Exception {
		// The names are inserted out of order and the query is typed in upper case. The match
		// ignores case, and Polish collation puts ł after B and before M.
		for (String country : new String[] {"Mtest" + s, "łtest" + s, "Btest" + s}) {
			TestHost.sql(PW, "INSERT INTO delzagranicznediety (panstwo) VALUES (?)", country);
		}
		assertEquals(Arrays.asList("{t1_kraj=Btest" + s + "}", "{t1_kraj=łtest" + s + "}", "{t1_kraj=Mtest" + s + "}"),
				chooser(ZD + "P0031DataChooserKraj", "GetDataChooserContentServlet_parameter_query=TEST" + s.toUpperCase()));
	}

	@Test
	void companiesOfTheRequestersPositions() throws Exception {
		long u = user("sp" + s, "Jan", "Nowak", null);
		long c1 = ou("A" + s, null);
		long c2 = ou("B" + s, null);
		position("S1" + s, "Specjalista", u, ou("A" + s + "-1", c1), null);
		position("S2" + s, "Analityk", u, ou("A" + s + "-2", c1), null);
		position("S3" + s, "Konsultant", u, ou("B" + s + "-1", c2), null);
		// Expected: the company unit above each unit holding a position, so A appears once for two
		// units, then B; G is a top-level unit with no parent and is not listed.
		position("S4" + s, "Prezes", u, ou("G" + s, null), null);
		assertEquals(Arrays.asList("{spolka=A" + s + "}", "{spolka=B" + s + "}"), chooser(ZD + "P0031DataChooserSpolka", "idSkladajacego=sp" + s));
	}

	@Test
	void queryRecipientsAreTheUsersOfTheEmployeesUnits() throws Exception {
		long c = ou("R" + s, null);
		long d1 = ou("R" + s + "-1", c);
		long d2 = ou("R" + s + "-2", c);
		position("R1" + s, "a", user("r1" + s, "Jan", "Nowak", null), d1, null);
		// r1 also sits in R-2, so recipients come from both his units: r2 from R-1, r3 from R-2,
		// and r1 himself; r4 in R-3 is left out. The rows are compared as sets, so their order
		// does not matter.
		position("R2" + s, "b", id("SELECT objectid FROM usertable WHERE userid = ?", "r1" + s), d2, null);
		position("R3" + s, "c", user("r2" + s, "Anna", "Kowalska", null), d1, null);
		position("R4" + s, "d", user("r3" + s, "Piotr", "Zieliński", null), d2, null);
		position("R5" + s, "e", user("r4" + s, "Ewa", "Obca", null), ou("R" + s + "-3", c), null);
		assertEquals(new HashSet<String>(Arrays.asList("{nazwaOdbiorcy=Jan Nowak, odbiorcaZapytania=r1" + s + "}",
				"{nazwaOdbiorcy=Anna Kowalska, odbiorcaZapytania=r2" + s + "}",
				"{nazwaOdbiorcy=Piotr Zieliński, odbiorcaZapytania=r3" + s + "}")),
				new HashSet<String>(chooser(ZD + "P0031DataChooserOdbiorcaZapytania", "idPracownika=r1" + s)));
	}

	@Test
	void employeesOfTheCompanyUnitsSortedByNameWithTheirPositions() throws Exception {
		long c = ou("E" + s, null);
		long d1 = ou("E" + s + "-1", c);
		long jan = user("e1" + s, "Jan", "Nowak", null);
		position("E1" + s, "Specjalista", jan, d1, null);
		position("E2" + s, "Analityk", jan, ou("E" + s + "-2", c), null);
		position("E3" + s, "Kierownik", user("e2" + s, "Anna", "Kowalska", null), d1, null);
		long other = ou("F" + s + "-1", ou("F" + s, null));
		position("E4" + s, "Konsultant", jan, other, null);
		position("E5" + s, "Obcy", user("e3" + s, "Adam", "Obcy", null), other, null);
		String chooser = ZD + "P0031DataChooserIdPracownika";

		// The company is given in lower case and still matches. Rows are sorted by name, and Jan's
		// positions come only from this company's units, leaving out Konsultant in F.
		List<String> rows = chooser(chooser, "spolka=e" + s, "idSkladajacego=e1" + s);
		assertEquals(2, rows.size());
		assertEquals("{danePracownika=Anna Kowalska, idPracownika=e2" + s + ", stanowiskoPracownika=Kierownik}", rows.get(0));
		// the user's positions are a set: their names come in either order
		assertTrue(rows.get(1).matches("\\{danePracownika=Jan Nowak, idPracownika=e1" + s
				+ ", stanowiskoPracownika=(Specjalista,Analityk|Analityk,Specjalista)\\}"), rows.get(1));
		// With idPracownika=e1<s> only Anna comes back; Jan is left out.
		assertEquals(Arrays.asList("{danePracownika=Anna Kowalska, idPracownika=e2" + s + ", stanowiskoPracownika=Kierownik}"),
				chooser(chooser, "spolka=E" + s, "idPracownika=e1" + s));
	}

	// ---- helpers ----

	/** The requester wz/w9... of company WZ's unit with two open advances, a settled one, a cash line and one elsewhere. */
	private String advancesOf(String prefix, String company) throws Exception {
		String login = prefix + s;
		long u = user(login, "Jan", "Nowak", "N-" + s);
		// The first position lies in a unit under the company unit; the second, under X, is
		// outside it.
		position("WZ1" + s, "Specjalista", u, ou(company + "-" + s, ou(company, null)), null);
		position("WZ2" + s, "Konsultant", u, ou("X" + s + "-1", ou("X" + s, null)), null);
		// Inserted out of date order, so the expected DZ-PR1;DZ-PR3 order comes from the job, not
		// from the inserts.
		ledger(company, "N-" + s, "DZ-PR3", "B", "2025-05-10", "-215.78");
		ledger(company, "N-" + s, "DZ-PR1", "A", "2025-03-02", "-500");
		ledger(company, "N-" + s, "DZ-PR2", "C", "2025-01-15", "0");
		ledger(company, "N-" + s, "DZ-PR8", "D", "2025-03-02", "500");
		ledger("WU", "N-" + s, "DZ-PR1", "E", "2025-04-01", "-80");
		return login;
	}

	/**
	 * Company C<s> with one unit: jan -> anna -> piotr (superiors by position), ewa the accountant
	 * (wdKsiegowy) under anna, and the board (default prezes, jan, wice). Answers the company symbol.
	 */
	private String structure(String... board) throws Exception {
		String c = "C" + s.toUpperCase();
		long d = ou(c + "-D", ou(c, null));
		// dyr has no higher position, so piotr has no superior; kier reports to dyr, and jan and
		// ewa both report to kier.
		long dyr = position("DR" + s, "Dyrektor", user("piotr" + s, "Piotr", "Zieliński", null), d, null);
		long kier = position("KI" + s, "Kierownik", user("anna" + s, "Anna", "Kowalska", null), d, dyr);
		position("JA" + s, "Specjalista", user("jan" + s, "Jan", "Nowak", null), d, kier);
		role(position("KS" + s, "Księgowa", user("ewa" + s, "Ewa", "Wiśniewska", null), d, kier), "wdKsiegowy");
		user("prezes" + s, "Zofia", "Prezes", null);
		user("wice" + s, "Karol", "Wice", null);
		// With no arguments the board is prezes, jan and wice, in that insert order. jan is also
		// the usual requester, which lets tests see him left out of board assignments.
		for (String login : board.length > 0 ? board : new String[] {"prezes" + s, "jan" + s, "wice" + s}) {
			TestHost.sql(PW, "INSERT INTO pm_vt_tab_czlon_zarz (kol_spolka, kol_login) VALUES (?, ?)", c, login);
		}
		return c;
	}

	private static void ledger(String company, String identity, String series, String item, String date, String open) throws Exception {
		BigDecimal amount = new BigDecimal(open);
		// ledger_item_id is the identity plus the item letter, so items stay unique per user.
		// Party, item type and the -1 amounts are fixed; only the open amounts, which the jobs
		// report, vary.
		TestHost.sql(IFS, "INSERT INTO ifsapp.ledger_item (company, party_type, identity, ledger_item_series_id, ledger_item_id,"
				+ " item_type, voucher_type, voucher_no, voucher_date, currency, curr_amount, dom_amount, open_curr_amount,"
				+ " open_dom_amount) VALUES (?, 'SUPPLIER', ?, ?, ?, 'ON_ACCOUNT', 'ZAL', 1, ?::date, 'PLN', -1, -1, ?, ?)",
				company, identity, series, identity + item, date, amount, amount);
	}

	/**
	 * Returns the generated objectid, which position takes as its user; number is the IFS employee
	 * number and may be null.
	 */
	private static long user(String login, String first, String last, String number) throws Exception {
		return id("INSERT INTO usertable (userid, firstname, lastname, number) VALUES (?, ?, ?, ?) RETURNING objectid",
				login, first, last, number);
	}

	private static long ou(String symbol, Long higher) throws Exception {
		// The symbol also serves as the unit name; higher is null for a top-level unit such as a
		// company.
		return id("INSERT INTO pm_organizationalunits (organizationalunitsymbol, organizationalunitname, higherorganizationalunitid)"
				+ " VALUES (?, ?, ?) RETURNING id", symbol, symbol, higher);
	}

	private static long position(String symbol, String name, Long user, long ou, Long higher) throws Exception {
		// user is null for a vacant position and higher is null for a top one. The returned id
		// serves as another position's superior or as input to role.
		return id("INSERT INTO pm_positions (name, symbol, userid, organizationalunitid, higherpositionid) VALUES (?, ?, ?, ?, ?)"
				+ " RETURNING id", name, symbol, user, ou, higher);
	}

	private static void role(long position, String role) throws Exception {
		// INSERT … SELECT adds no row when pm_roles has no such role for process wniosekZalDel, so
		// a missing role raises no error.
		TestHost.sql(PW, "INSERT INTO pm_position_roles (position_id, role_id) SELECT ?, id FROM pm_roles WHERE roleid = ?"
				+ " AND processdefinitionid = 'wniosekZalDel'", position, role);
	}

	private static long id(String sql, Object... params) throws Exception {
		// Reads the first column of the first row, as from RETURNING or a single-column lookup; an
		// empty result fails on get(0).
		return ((Number) TestHost.query(PW, sql, params).get(0).values().iterator().next()).longValue();
	}

	private static Map<String, Object> context(String processId) {
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	private static void set(String processId, String name, Object value) {
		// The whole context is read, changed and written back, so other variables keep their
		// values.
		Map<String, Object> c = context(processId);
		c.put(name, value);
		ServiceFactory.getProcessService().setProcessContext(processId, c);
	}

	/** The text of a comment line as ProcessStore prints it ("<time> <user> [<activity>]: <text>"). */
	private static String comment(String line) {
		// Text after the first "]: "; a line without it would give the text from its third
		// character.
		return line.substring(line.indexOf("]: ") + 3);
	}

	/** The rows the runner prints for a data chooser. */
	private static List<String> chooser(String type, String... criteria) throws Exception {
		// Runner arguments: the mode datachooser, the chooser class, then name=value criteria.
		String[] args = new String[criteria.length + 2];
		args[0] = "datachooser";
		args[1] = type;
		System.arraycopy(criteria, 0, args, 2, criteria.length);
		List<String> rows = new ArrayList<String>();
		for (String line : TestHost.run(args).split("\n")) {
			// Only lines indented by two spaces and starting with "{" are rows; the rest of the
			// runner's output is dropped.
			if (line.startsWith("  {")) {
				rows.add(line.trim());
			}
		}
		return rows;
	}

	private static String servlet(String company, String login) throws Exception {
		// Both values are URL-encoded as UTF-8 so that codes such as ZŁ survive in the form body.
		return TestHost.http("/P0031DynamicTableData", "param=" + URLEncoder.encode(company, StandardCharsets.UTF_8) + "&param1="
				+ URLEncoder.encode(login, StandardCharsets.UTF_8), "application/x-www-form-urlencoded");
	}
}
