/*
 * Tests drive the credit-limit workflow jobs through the test host's runner. Each test inserts its
 * own users, organizational units, positions and role grants into the platform database, starts a
 * "kredyt" process with the given variables, runs a tool agent or a data chooser by class name,
 * and then reads the printed process or chooser text back. Process variables are read with var,
 * which parses the "process show" output line by line. Expected chooser rows are rebuilt with
 * rows. The per-instance suffix keeps logins, symbols and role packages of one test apart from
 * those of another.
 */
package com.talrarex.util.extension.P0031.kredyt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * The jobs of the credit-limit process (kredyt) through the host's runner: the tool agents on
 * processes of definition "kredyt" (roles in a package of their own per test), the data choosers
 * on users, positions and units made by each test (names with a suffix of their own).
 */
class KredytJobsTest {

	/**
	 * Prefix that the tests join to a simple class name to get the fully qualified name the runner
	 * is given.
	 */
	private static final String PKG = "com.talrarex.util.extension.P0031.kredyt.";

	/**
	 * Base-36 nanosecond time. JUnit 5 makes a new instance for each test method by default, so
	 * each test gets its own suffix.
	 */
	private final String sfx = Long.toString(System.nanoTime(), 36);

	// ---- tool agents -------------------------------------------------------------------------

	@Test
	void preprocessDataFindsCompanyIfsAndSuperiorsInTheEmployeesCompanyOnly() throws Exception {
		// ZŁ is the employee's expected company and holds two departments. OBC is a second company
		// with one department of its own, so the employee ends up with positions in two companies.
		long zl = ou("ZŁ", null), dzial1 = ou("S" + sfx, zl), dzial2 = ou("W" + sfx, zl);
		long obca = ou("OBC" + sfx, null), dzial3 = ou("F" + sfx, obca);
		String emp = "zl" + sfx;
		long boss1 = pos("KS", user("zlb1" + sfx), dzial1, null), boss2 = pos("KW", user("zlb2" + sfx), dzial2, null);
		long boss3 = pos("DF", user("krb3" + sfx), dzial3, null);
		long u = user(emp);
		// The employee holds one position in each of the three departments, each under that
		// department's boss position. The test expects only the bosses in ZŁ, joined by ";" in
		// this order, and not boss3 of the other company.
		pos("H", u, dzial1, boss1);
		pos("R", u, dzial2, boss2);
		pos("A", u, dzial3, boss3);
		// The returned p[0] is used as the process id and p[1] as the activity id: both the runner
		// arguments and the expected comment prefix "admin [activity]" use them this way.
		String[] p = TestHost.startProcess("kredyt", "idPracownika=" + emp, "status=");
		// After the class and the two ids come the names of the variables the agent is given.
		TestHost.run("toolagent", PKG + "P0031PreprocessData", p[0], p[1], "idPracownika", "spolka", "przelozony",
				"processId", "activityId", "status", "ifs");
		String vars = show(p[0]);
		assertEquals("ZŁ", var(vars, "spolka"));
		assertEquals("zlb1" + sfx + ";zlb2" + sfx, var(vars, "przelozony"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The expected version is derived from whatever the shared companies table holds for ZŁ.
		// It is IFS9 only when ZŁ has an IFS company and a credit change date before today, else
		// IFS2003, so the test holds either way.
		boolean ifs9 = !TestHost.query(HostDatabase.PLATFORM, "select 1 from pm_cust_cognor_companies where wf_company = ?"
				+ " and ifs_company is not null and credit_change_date < ?", "ZŁ", today).isEmpty();
		assertEquals(ifs9 ? "IFS9" : "IFS2003", var(vars, "ifs"));
		// On success status keeps the empty value the process was started with.
		assertEquals("", var(vars, "status"));
	}

	@Test
	void preprocessDataWithoutSuperiorBlocksAndComments() throws Exception {
		// Q7 gets an IFS company and a change date in 2000, which is why IFS9 is expected below.
		// If the insert conflicts, the existing row is kept and used.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_cognor_companies (wf_company, ifs_company, credit_change_date)"
				+ " values ('Q7', 'Q7IFS', '2000-01-01') on conflict do nothing");
		String emp = "q7" + sfx;
		long dzial = ou("D" + sfx, ou("Q7", null));
		// The only position has no higher position, so no superior can be found.
		pos("X", user(emp), dzial, null);
		String[] p = TestHost.startProcess("kredyt", "idPracownika=" + emp, "status=");
		TestHost.run("toolagent", PKG + "P0031PreprocessData", p[0], p[1], "idPracownika", "spolka", "przelozony",
				"processId", "activityId", "status", "ifs");
		String vars = show(p[0]);
		assertEquals("Q7", var(vars, "spolka"));
		assertEquals("IFS9", var(vars, "ifs"));
		assertEquals("", var(vars, "przelozony"));
		// A missing superior sets this blocking status and also adds a comment by admin that names
		// the employee and the company.
		assertEquals("Błąd uniemożliwiający kontynuowanie", var(vars, "status"));
		assertTrue(vars.contains("admin [" + p[1] + "]: Brak zdefiniowanego przełożonego dla użytkownika " + emp + " w spółce Q7."));
	}

	@Test
	void preprocessDataWithAVacantSuperiorPositionBlocks() throws Exception {
		long dzial = ou("V" + sfx, ou("ZŁ", null));
		long boss = pos("KV", user("zlv" + sfx), dzial, null);
		// The boss position exists but has its user cleared, so the superior position is vacant.
		// The same blocking status as for a missing superior is expected.
		TestHost.sql(HostDatabase.PLATFORM, "update pm_positions set userid = null where id = ?", boss);
		String emp = "zl" + sfx;
		pos("P", user(emp), dzial, boss);
		String[] p = TestHost.startProcess("kredyt", "idPracownika=" + emp, "status=");
		TestHost.run("toolagent", PKG + "P0031PreprocessData", p[0], p[1], "idPracownika", "spolka", "przelozony",
				"processId", "activityId", "status", "ifs");
		assertEquals("Błąd uniemożliwiający kontynuowanie", var(show(p[0]), "status"));
	}

	@Test
	void getWindykatorAssignsRoleHoldersOfTheCompanyAndItsLimits() throws Exception {
		// A role package of this test, so its grants don't mix with those of other tests or of the
		// deployed package.
		String pkg = "kk" + sfx, firma = "K" + sfx;
		long c = ou(firma, null), zl = ou("ZŁ", null);
		long dc = ou("DC" + sfx, c), dz = ou("DZ" + sfx, zl);
		// uw1 holds two positions in company K, and both get kkWindykacja. wz holds the same role
		// in ZŁ but is expected nowhere in windykator.
		long uw1 = user("w1" + sfx), w1 = pos("W1", uw1, dc, null), w1bis = pos("W1B", uw1, dc, null);
		long w2 = pos("W2", user("w2" + sfx), dc, null), wz = pos("WZ", user("wz" + sfx), dz, null);
		long kc = pos("KC", user("kc" + sfx), dc, null), kz = pos("KZ", user("kz" + sfx), dz, null);
		grant(pkg, "kkWindykacja", w1, w2, w1bis, wz);
		grant(pkg, "kkKierownikWindyk", kc, kz);
		grant(pkg, "kkAkceptWstepnie", kc);
		// kz holds kkAkceptOstatecznie in ZŁ, yet oldAssignmentKonc expects only w2 of company K.
		// For kkZarzadHoldingu, holders from both companies (kz and w1) are expected.
		grant(pkg, "kkAkceptOstatecznie", w2, kz);
		grant(pkg, "kkZarzadHoldingu", kz, w1);
		grant(pkg, "kkOpinFin", w2);
		// Two limit rows are inserted for the company. The expected Long limits 30000 and 80000
		// are those of the second row.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_vt_tab_limit_kredyt (kol_spolka, kol_parametr, kol_parametr2)"
				+ " values (?, 1, 2), (?, 30000, 80000)", firma, firma);
		// An empty pracownikWindykacji leaves windykator to be filled from the holders of
		// kkWindykacja.
		String[] p = TestHost.startProcess("kredyt", "--package=" + pkg, "spolka=" + firma, "pracownikWindykacji=");
		TestHost.run("toolagent", PKG + "P0031GetWindykator", p[0], p[1], "transaction", "processId", "activityId");
		String vars = show(p[0]);
		// Compared as sets, so the order of the ";"-joined logins doesn't matter, and a repeated
		// login would not show.
		assertEquals(set("w1" + sfx, "w2" + sfx), set(var(vars, "windykator").split(";")));
		assertEquals(var(vars, "windykator"), var(vars, "oldAssignmentWind"));
		assertEquals("kc" + sfx, var(vars, "osobaKierownikWindykacji"));
		assertEquals("kz" + sfx, var(vars, "kierWindZlomrex"));
		assertEquals("kc" + sfx, var(vars, "osobaAkceptujacaWstepnie"));
		assertEquals("w2" + sfx, var(vars, "oldAssignmentKonc"));
		assertEquals(set("kz" + sfx, "w1" + sfx), set(var(vars, "osobaHolding").split(";")));
		assertEquals("w2" + sfx, var(vars, "osobaOpiniujacyFinansowo"));
		// "process show" prints a typed value followed by its type in parentheses.
		assertEquals("30000 (Long)", var(vars, "limit_windykacja"));
		assertEquals("80000 (Long)", var(vars, "limit_spolka"));
	}

	@Test
	void getWindykatorKeepsTheAssignedCollectorAndFailsOnAMissingRole() throws Exception {
		String pkg = "kk" + sfx;
		long dz = ou("DZ" + sfx, ou("ZŁ", null));
		// One position in ZŁ gets every role but kkOpinFin, which is granted only before the
		// second run.
		long w = pos("W", user("w" + sfx), dz, null);
		for (String role : new String[] {"kkWindykacja", "kkKierownikWindyk", "kkAkceptWstepnie", "kkAkceptOstatecznie", "kkZarzadHoldingu"})
			grant(pkg, role, w);
		// assigned by hand, company ZŁ itself: no kierWindZlomrex
		String[] p = TestHost.startProcess("kredyt", "--package=" + pkg, "spolka=ZŁ", "pracownikWindykacji=reczny" + sfx);
		TestHost.run("toolagent", PKG + "P0031GetWindykator", p[0], p[1], "transaction", "processId", "activityId");
		// kkOpinFin is no role of the package: nothing is written, the error is commented
		String vars = show(p[0]);
		// Although pracownikWindykacji was given, windykator is absent after the failed run, so
		// the missing role stops the agent before it writes any variable.
		assertEquals(null, var(vars, "windykator"));
		assertTrue(vars.contains("admin [" + p[1] + "]: Podczas wykonywania zadania automatycznego wystąpił błąd."));
		// Once the missing role exists, the same process and activity are run again, and this time
		// the agent succeeds.
		grant(pkg, "kkOpinFin", w);
		TestHost.run("toolagent", PKG + "P0031GetWindykator", p[0], p[1], "transaction", "processId", "activityId");
		vars = show(p[0]);
		// The collector assigned by hand stays in windykator, while oldAssignmentWind holds the
		// role holder w.
		assertEquals("reczny" + sfx, var(vars, "windykator"));
		assertEquals("w" + sfx, var(vars, "oldAssignmentWind"));
		assertEquals(null, var(vars, "kierWindZlomrex"));
	}

	@Test
	void checkRightsAndPathChoosesTheNextStep() throws Exception {
		// self-acceptance after the preliminary one; amounts truncated: 1500 > 1000 + 500 is false
		assertEquals("eksport danych", dzialanie("akceptacjaWstepna=Tak", "akceptacjaOstateczna=Nie", "samodzielnaAkceptacja=Tak",
				"limit_spolka:Long=500", "akceptowanyLimit:Double=1500.9", "wartoscUbezpieczenia:Double=1000.7", "dzialanie="));
		// With both acceptances "Tak" and 1501 > 1000 + 500, the holding acceptance is chosen.
		assertEquals("akceptacja holding", dzialanie("akceptacjaWstepna=Tak", "akceptacjaOstateczna=Tak",
				"limit_spolka:Long=500", "akceptowanyLimit:Double=1501", "wartoscUbezpieczenia:Double=1000", "dzialanie="));
		// Preliminary "Tak", final "Nie" and no self-acceptance lead to the final acceptance. No
		// amounts are needed here.
		assertEquals("akceptacja ostateczna", dzialanie("akceptacjaWstepna=Tak", "akceptacjaOstateczna=Nie",
				"samodzielnaAkceptacja=Nie", "limit_spolka:Long=500", "dzialanie="));
		// a final "Tak" without the preliminary one changes nothing
		assertEquals("poprzednie", dzialanie("akceptacjaWstepna=Nie", "akceptacjaOstateczna=Tak", "dzialanie=poprzednie"));
	}

	@Test
	void checkRightsAndPathCommentsAMissingFlag() throws Exception {
		// akceptacjaWstepna is never set, so the agent fails, leaves dzialanie as started and
		// comments the generic error.
		String[] p = TestHost.startProcess("kredyt", "akceptacjaOstateczna=Tak", "dzialanie=poprzednie");
		TestHost.run("toolagent", PKG + "P0031CheckRightsAndPath", p[0], p[1], "transaction", "processId", "activityId");
		String vars = show(p[0]);
		assertEquals("poprzednie", var(vars, "dzialanie"));
		assertTrue(vars.contains("admin [" + p[1] + "]: Podczas wykonywania zadania automatycznego wystąpił błąd."));
	}

	// ---- data choosers -----------------------------------------------------------------------

	@Test
	void typProceduryDependsOnTheRequestType() throws Exception {
		// The output starts with "rows: N", then each row indented by two spaces. A one-off
		// overrun offers both procedures, a new limit only the standard one, and an empty type
		// none.
		String out = chooser("P0031DataChooserTypProcedury", "rodzajWniosku=Jednorazowe przekroczenie limitu kredytowego");
		assertTrue(out.startsWith("rows: 2\n  {typProcedury=Procedura uproszczona}\n  {typProcedury=Procedura standardowa}\n"), out);
		assertTrue(chooser("P0031DataChooserTypProcedury", "rodzajWniosku=Nowy limit kredytowy")
				.startsWith("rows: 1\n  {typProcedury=Procedura standardowa}\n"));
		assertTrue(chooser("P0031DataChooserTypProcedury", "rodzajWniosku=").startsWith("rows: 0\n"));
	}

	@Test
	void rodzajWnioskuListsTheFourTypes() throws Exception {
		// Four request types. The one-off overrun is listed with an empty typProcedury, since its
		// procedure is picked later from the two options above.
		String out = chooser("P0031DataChooserRodzajWniosku");
		assertTrue(out.startsWith("rows: 4\n"), out);
		assertTrue(out.contains("{rodzajWniosku=Jednorazowe przekroczenie limitu kredytowego, typProcedury=}"));
		assertTrue(out.contains("{rodzajWniosku=Odnowienie limitu kredytowego, typProcedury=Procedura standardowa}"));
	}

	@Test
	void spolkaListsTheCompaniesOfTheEmployeeWithDepartments() throws Exception {
		// Two companies: the employee has two departments in A and one in B. One row is expected
		// per company, with its department names joined by ", ".
		long a = ou("A" + sfx, null), b = ou("B" + sfx, null);
		long u = user("e" + sfx);
		pos("1", u, ou("S" + sfx, a), null);
		pos("2", u, ou("W" + sfx, a), null);
		pos("3", u, ou("F" + sfx, b), null);
		String out = chooser("P0031DataChooserSpolka", "idPracownika=e" + sfx);
		assertTrue(out.startsWith("rows: 2\n"), out);
		assertTrue(out.contains("{dzialy=Dzial S" + sfx + ", Dzial W" + sfx + ", spolka=A" + sfx + "}"), out);
		assertTrue(out.contains("{dzialy=Dzial F" + sfx + ", spolka=B" + sfx + "}"), out);
	}

	@Test
	void akceptujacyChoosersListTheStoredAssignmentOnce() throws Exception {
		user("a" + sfx);
		user("b" + sfx);
		// The stored list repeats a. Each chooser is expected to list a and b once, in first-seen
		// order.
		String list = "a" + sfx + ";b" + sfx + ";a" + sfx;
		String[] p = TestHost.startProcess("kredyt", "oldAssignmentWste=" + list, "oldAssignmentKonc=" + list,
				"oldAssignmentHold=" + list, "oldAssignmentWind=" + list);
		// each sibling reads its own criteria keys
		assertTrue(chooser("P0031DataChooserAkceptujacyWstepnie", "clientProcessId=" + p[0], "clientActivityId=", "activityId=" + p[1])
				.startsWith(rows("akceptujacyWstepnie", "daneAkceptujacyWstepnie", "a" + sfx, "b" + sfx)));
		// The final-acceptance chooser returns its login under odbiorca rather than under a key
		// named after the chooser.
		assertTrue(chooser("P0031DataChooserAkceptujacyOstatecznie", "processId=" + p[0], "activityId=" + p[1])
				.startsWith(rows("odbiorca", "daneAkceptujacyOstatecznie", "a" + sfx, "b" + sfx)));
		// The holding chooser gets an empty processId and the ids only under the client keys, and
		// is still expected to find the stored list.
		assertTrue(chooser("P0031DataChooserAkceptujacyHolding", "processId=", "clientProcessId=" + p[0], "clientActivityId=" + p[1])
				.startsWith(rows("akceptujacyHolding", "daneAkceptujacyHolding", "a" + sfx, "b" + sfx)));
		assertTrue(chooser("P0031DataChooserPracownikWindykacji", "processId=" + p[0], "activityId=" + p[1])
				.startsWith(rows("pracownikWindykacji", "danePracownikWindykacji", "a" + sfx, "b" + sfx)));
	}

	@Test
	void pracownikWindykacjiFallsBackToTheRoleAndAMissingAssignmentGivesNoRows() throws Exception {
		String pkg = "kk" + sfx, firma = "K" + sfx;
		long d = ou("D" + sfx, ou(firma, null));
		// The only kkWindykacja holder of the company. The process stores no oldAssignmentWind, so
		// the collector chooser falls back to this role holder.
		grant(pkg, "kkWindykacja", pos("W", user("w" + sfx), d, null));
		String[] p = TestHost.startProcess("kredyt", "--package=" + pkg, "spolka=" + firma);
		assertTrue(chooser("P0031DataChooserPracownikWindykacji", "processId=" + p[0], "activityId=" + p[1])
				.startsWith(rows("pracownikWindykacji", "danePracownikWindykacji", "w" + sfx)));
		// Without a stored oldAssignmentHold, the holding chooser gives no rows.
		assertTrue(chooser("P0031DataChooserAkceptujacyHolding", "processId=" + p[0], "activityId=" + p[1]).startsWith("rows: 0\n"));
	}

	@Test
	void nipListsCustomersWithTheirCreditInTheCompany() throws Exception {
		// A NIP of "77" plus eight digits taken from the clock. The two customers get it with "1"
		// and "2" appended, and the chooser is queried with the bare NIP, which returns both.
		String nip = String.format("77%08d", System.nanoTime() % 100000000), c1 = "K1" + sfx, c2 = "K2" + sfx, firma = "F" + sfx;
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.customer_info (customer_id, name, association_no, country, address1,"
				+ " address2, zip_code, city) values (?, 'Huta', ?, 'PL', 'ul. A 1', 'lok. 2', '40-001', 'Katowice'),"
				+ " (?, 'Schrott', ?, 'DE', 'Str. 3', null, '20095', 'Hamburg')", c1, nip + "1", c2, nip + "2");
		// Only c1 has a credit limit in firma. c2's limit belongs to another company, so c2 is
		// expected with zeros.
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.customer_credit_info (company, identity, credit_limit)"
				+ " values (?, ?, 100000), ('inna', ?, 5)", firma, c1, c2);
		// Two open c1 invoices in firma: one due 30 days ago with 12000 open, and one due in 14
		// days with 3000.5 open. The balance is 12000 + 3000.5 = 15000.5, and only the first
		// counts as overdue, giving 12000.
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.ledger_item (company, party_type, identity, ledger_item_series_id,"
				+ " ledger_item_id, item_type, due_date, currency, curr_amount, dom_amount, open_curr_amount, open_dom_amount)"
				+ " values (?, 'CUSTOMER', ?, 'FS', ?, 'INVOICE', current_date - 30, 'PLN', 12000, 12000, 12000, 12000),"
				+ " (?, 'CUSTOMER', ?, 'FS', ?, 'INVOICE', current_date + 14, 'PLN', 8000, 8000, 3000.5, 3000.5)",
				firma, c1, "1" + sfx, firma, c1, "2" + sfx);
		String out = chooser("P0031DataChooserNip", "idKlienta=" + nip, "spolka=" + firma, "ifs=IFS9");
		// Row keys print in alphabetical order. The address lines are joined by one space, and the
		// country code is shown as a Polish country name (PL as Polska).
		assertTrue(out.startsWith("rows: 2\n  {adresKontrahenta=ul. A 1 lok. 2, aktualneSaldo=15000.5, aktualnyLimit=100000, idKlienta="
				+ nip + "1, kodPocztowy=40-001, kraj=Polska, miasto=Katowice, nazwaKontrahenta=Huta, numerKontrahenta=" + c1
				+ ", saldoPrzeterminowane=12000}\n"), out);
		// no credit in this company: zeros
		assertTrue(out.contains("{adresKontrahenta=Str. 3 , aktualneSaldo=0, aktualnyLimit=0, idKlienta=" + nip + "2, kodPocztowy=20095,"
				+ " kraj=Niemcy, miasto=Hamburg, nazwaKontrahenta=Schrott, numerKontrahenta=" + c2 + ", saldoPrzeterminowane=0}"), out);
		// After the rows the output ends with a "size: N" line.
		assertTrue(out.endsWith("size: 2\n"), out);
		// a quote typed into the NIP stays inside the literal
		assertTrue(chooser("P0031DataChooserNip", "idKlienta=" + nip + "'", "spolka=" + firma, "ifs=IFS2003").startsWith("rows: 0\n"));
	}

	// ---- helpers -----------------------------------------------------------------------------

	private String dzialanie(String... vars) throws Exception {
		// The definition name goes first, then the variables exactly as the tests write them,
		// either "name=value" or "name:Type=value".
		String[] args = new String[vars.length + 1];
		args[0] = "kredyt";
		System.arraycopy(vars, 0, args, 1, vars.length);
		String[] p = TestHost.startProcess(args);
		TestHost.run("toolagent", PKG + "P0031CheckRightsAndPath", p[0], p[1], "transaction", "processId", "activityId");
		// Returns the printed dzialanie after the check agent ran, or null if the variable is
		// absent.
		return var(show(p[0]), "dzialanie");
	}

	/**
	 * The runner is called as "datachooser", the fully qualified class, then the "key=value"
	 * criteria.
	 */
	private static String chooser(String cls, String... criteria) throws Exception {
		String[] args = new String[criteria.length + 2];
		args[0] = "datachooser";
		args[1] = PKG + cls;
		System.arraycopy(criteria, 0, args, 2, criteria.length);
		// Carriage returns are dropped so the expected texts, built with "\n" only, match on any
		// line ending.
		return TestHost.run(args).replace("\r", "");
	}

	/** The printed rows of logins with their users' names (users made by user()). */
	private static String rows(String loginKey, String nameKey, String... logins) {
		// Builds the same text the chooser prints. Each row is a TreeMap, so keys come out sorted
		// in Map's "{k=v, k=v}" form, for example "  {akceptujacyWstepnie=a1,
		// daneAkceptujacyWstepnie=Imie Nazwisko a1}". The name matches what user() stores.
		StringBuilder rows = new StringBuilder("rows: " + logins.length + "\n");
		for (String login : logins)
			rows.append("  ").append(new TreeMap<String, String>(Map.of(loginKey, login, nameKey, "Imie Nazwisko " + login))).append("\n");
		return rows.toString();
	}

	private static String show(String pid) throws Exception {
		// The printed state of the process, including its variables and comments, with carriage
		// returns removed.
		return TestHost.run("process", "show", pid).replace("\r", "");
	}

	/** The value a "process show" prints for the variable, or null when it has none. */
	private static String var(String shown, String name) {
		// A variable prints as two spaces, the name and " = ", so the value starts at name length
		// + 5. For "  status = X", the name has 6 characters, so the value starts at index 11. The
		// first matching line wins.
		for (String line : shown.split("\n"))
			if (line.startsWith("  " + name + " = "))
				return line.substring(name.length() + 5);
			else if (line.equals("  " + name + " ="))
				return "";
		return null;
	}

	private static Set<String> set(String... values) {
		// Lets ";"-joined results be compared regardless of order. Duplicates collapse into one
		// element.
		return new HashSet<String>(Arrays.asList(values));
	}

	private long user(String login) throws Exception {
		// First name "Imie" and last name "Nazwisko <login>" give the display names that rows()
		// expects. Returns the new objectid.
		return id("insert into usertable (userid, firstname, lastname, number) values (?, 'Imie', ?, ?) returning objectid",
				login, "Nazwisko " + login, login);
	}

	/** A unit named "Dzial <symbol>" (departments) or "Firma <symbol>" (companies, no parent) of this test. */
	private long ou(String symbol, Long parent) throws Exception {
		return id("insert into pm_organizationalunits (organizationalunitsymbol, organizationalunitname, higherorganizationalunitid)"
				+ " values (?, ?, ?) returning id", symbol, (parent == null ? "Firma " + symbol + " " + sfx : "Dzial " + symbol), parent);
	}

	private long pos(String name, long user, long ou, Long higher) throws Exception {
		// The name and symbol carry the suffix. A null higher position leaves the position without
		// a superior.
		return id("insert into pm_positions (name, symbol, userid, organizationalunitid, higherpositionid) values (?, ?, ?, ?, ?)"
				+ " returning id", name + " " + sfx, name + sfx, user, ou, higher);
	}

	/** Gives the role of definition kredyt in the package to the positions. */
	private static void grant(String pkg, String role, long... positions) throws Exception {
		// The role row is created only when the package lacks it, so granting one role several
		// times in a test reuses one role id.
		if (TestHost.query(HostDatabase.PLATFORM, "select 1 from pm_roles where roleid = ? and packageid = ?", role, pkg).isEmpty())
			TestHost.sql(HostDatabase.PLATFORM, "insert into pm_roles (roleid, packageid, processdefinitionid, name) values (?, ?, 'kredyt', ?)",
					role, pkg, role);
		for (long position : positions)
			TestHost.sql(HostDatabase.PLATFORM, "insert into pm_position_roles (position_id, role_id) select ?, id from pm_roles"
					+ " where roleid = ? and packageid = ?", position, role, pkg);
	}

	private static long id(String sql, Object... params) throws Exception {
		// Takes the first column of the first returned row as a long. An empty result makes get(0)
		// throw, so a failed insert stops the test.
		return ((Number) TestHost.query(HostDatabase.PLATFORM, sql, params).get(0).values().iterator().next()).longValue();
	}
}
