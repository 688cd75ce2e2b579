/*
 * Tests the purchase-order workflow jobs through the test host: orders, suppliers and approval
 * routes are inserted into the IFS database, and users and positions into the platform database.
 * Each agent test starts a "zamZakupu" process with variables, runs one tool agent on it, and
 * checks lines of the printed process state with assertShows. Decisions are checked against the
 * order's objstate in IFS and the statuses stored in pm_cust_zamowienia_zakupow. A fresh base-36
 * token per test keeps order numbers and logins apart.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * The purchase-order process (zamZakupu): the order and its approval route read from IFS, the
 * decision sent to IFS (IFS2003 through WORKFLOW_ACCEPTED, IFS9 through the purchase-order web
 * service), the two choosers, and the scheduled release of an order.
 */
class ZamZakupuTest {

	private static final String PKG = "com.talrarex.util.extension.P0031.zamZakupu.";

	/**
	 * Base-36 nanosecond time used to make order numbers, logins and symbols of one test distinct.
	 */
	private static String unique() {
		return Long.toString(System.nanoTime(), 36);
	}

	/** An active platform user with one position per given symbol. */
	private static void user(String login, String first, String last, boolean active, String... positions) throws Exception {
		// The active flag is stored as given, so a user can also be made inactive. Positions get
		// the symbol as their name and no unit.
		Object id = TestHost.query(HostDatabase.PLATFORM, "INSERT INTO usertable (userid, firstname, lastname, active)"
				+ " VALUES (?, ?, ?, ?) RETURNING objectid", login, first, last, active).get(0).get("objectid");
		for (String symbol : positions) {
			TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO pm_positions (name, symbol, userid) VALUES (?, ?, ?)", symbol, symbol, id);
		}
	}

	/** A planned IFS order of supplier D<n> made by createdBy; lines {qty, price}; route {step, user}. */
	private static void order(String orderNo, String createdBy, double[][] lines, Object[][] route) throws Exception {
		// The supplier id is "D" plus the order number. A conflicting supplier row is left as it
		// is.
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.supplier_info (supplier_id, name) VALUES (?, ?) ON CONFLICT DO NOTHING",
				"D" + orderNo, "Huta " + orderNo);
		// Every order is made with company ZL, site ZL01 and currency EUR, which the acceptance
		// path test expects back.
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.purchase_order (order_no, company, contract, vendor_no, currency_code,"
				+ " created_by) VALUES (?, 'ZL', 'ZL01', ?, 'EUR', ?)", orderNo, "D" + orderNo, createdBy);
		for (int i = 0; i < lines.length; i++) {
			// Lines are numbered "1", "2" and so on as strings, in array order, and each gives
			// {quantity, unit price}.
			TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.purchase_order_line (order_no, line_no, buy_qty_due, buy_unit_price)"
					+ " VALUES (?, ?, ?, ?)", orderNo, String.valueOf(i + 1), lines[i][0], lines[i][1]);
		}
		for (Object[] step : route) {
			// Each route entry {step, login} becomes one approval row. Several rows with the same
			// step number are alternatives within that step.
			TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.purchase_order_approval (order_no, step_no, authorize_id)"
					+ " VALUES (?, ?, ?)", orderNo, step[0], step[1]);
		}
	}

	private static String objstate(String orderNo) throws Exception {
		// IFS rows are read under upper-case column keys in these tests.
		return (String) TestHost.query(HostDatabase.IFS, "SELECT objstate FROM ifsapp.purchase_order WHERE order_no = ?", orderNo)
				.get(0).get("OBJSTATE");
	}

	private static String storedStatuses(String orderNo) throws Exception {
		// The list's text form, for example "[{status=Released}]", or "[]" when nothing was
		// stored.
		return TestHost.query(HostDatabase.PLATFORM, "SELECT status FROM pm_cust_zamowienia_zakupow WHERE nr_zamowienia = ?"
				+ " ORDER BY id", orderNo).toString();
	}

	/** Runs the tool agent on a new process with the variables; answers the process as shown by the runner. */
	private static String agent(String agent, String... variables) throws Exception {
		// ids[0] is the process and ids[1] the activity the agent runs on.
		String[] ids = TestHost.startProcess(prepend("zamZakupu", variables));
		TestHost.run("toolagent", PKG + agent, ids[0], ids[1], "transaction", "processId", "activityId");
		return TestHost.run("process", "show", ids[0]);
	}

	private static String[] prepend(String first, String... rest) {
		String[] all = new String[rest.length + 1];
		all[0] = first;
		System.arraycopy(rest, 0, all, 1, rest.length);
		return all;
	}

	private static void assertShows(String shown, String... lines) {
		for (String line : lines) {
			// Each expected line must stand whole between "\n  " and "\n", so a value that merely
			// starts with the expected text does not pass.
			assertTrue(shown.contains("\n  " + line + "\n"), line + " not in\n" + shown);
		}
	}

	@Test
	void acceptancePathReadsTheOrderAndJoinsTheStepsOfKnownUsers() throws Exception {
		String n = unique().toUpperCase();
		user("A" + n, "Anna", "Nowak", true);
		// B exists on the platform only in lower case, while the route names "B" in upper case.
		// The expected result uses the platform spelling, so the route login is matched without
		// regard to case.
		user("b" + n.toLowerCase(), "Bartosz", "Kowal", true);
		user("C" + n, "Celina", "Lis", true);
		// step 1: two alternatives (B known only in lower case); step 2: C and a user unknown to the platform
		order("ZZ" + n, "a" + n.toLowerCase(), new double[][] {{10, 12.5}, {4, 100}},
				new Object[][] {{1, "A" + n}, {1, "B" + n}, {2, "C" + n}, {2, "X" + n}, {3, "Y" + n}});

		String shown = agent("P0031GetAcceptancePath", "nrZZ=ZZ" + n, "ifs=IFS9");

		// Net value is 10 × 12.5 + 4 × 100 = 525.0. Approvers of a step are joined by ";" and
		// steps by ",". The unknown X is dropped, step 3 with only Y disappears, and two steps
		// remain.
		assertShows(shown, "dostawca = DZZ" + n, "nazwaDostawcy = Huta ZZ" + n, "wartoscNetto = 525.0 (Double)", "waluta = EUR",
				"sporzadzil = A" + n, "spolka = ZL", "umiejscowienie = ZL01", "status = Zatwierdzanie",
				"osobyAkceptujace = A" + n + ";b" + n.toLowerCase() + ",C" + n, "liczbaWymaganychAkceptacji = 2 (Long)");
		// A successful path adds no comments.
		assertTrue(shown.endsWith("comments:\n"), shown);
	}

	@Test
	void acceptancePathWithoutOrderOrKnownApproverEndsInError() throws Exception {
		String n = unique().toUpperCase();
		user("A" + n, "Anna", "Nowak", true);
		// ZZ1 has only an approver unknown to the platform, ZZ2 has no route, and ZZ0 is never
		// created.
		order("ZZ1" + n, "A" + n, new double[][] {{1, 1}}, new Object[][] {{1, "X" + n}});
		order("ZZ2" + n, "A" + n, new double[][] {{1, 1}}, new Object[][] {});

		String noOrder = agent("P0031GetAcceptancePath", "nrZZ=ZZ0" + n, "ifs=IFS2003");
		String noApprover = agent("P0031GetAcceptancePath", "nrZZ=ZZ1" + n, "ifs=IFS2003");
		String noRoute = agent("P0031GetAcceptancePath", "nrZZ=ZZ2" + n, "ifs=IFS2003");

		// Each failure sets the transfer-error status and leaves a message that differs by case.
		assertShows(noOrder, "status = Błąd przesyłu danych", "osobyAkceptujace = ", "liczbaWymaganychAkceptacji = 0 (Long)");
		assertTrue(noOrder.contains("Nie znaleziono żadnego rekordu lub znaleziono ich zbyt wiele."), noOrder);
		assertShows(noApprover, "status = Błąd przesyłu danych", "liczbaWymaganychAkceptacji = 0 (Long)", "sporzadzil = A" + n);
		assertTrue(noApprover.contains("Login osoby akceptującej numer 1 jest pusty."), noApprover);
		assertShows(noRoute, "status = Błąd przesyłu danych");
		assertTrue(noRoute.contains("Nie znaleziono żadnego rekordu w bazie danych."), noRoute);
	}

	@Test
	void ifs2003AcceptanceReleasesTheOrderOnceAndLaterDecisionsFollowTheStoredStatus() throws Exception {
		String n = unique().toUpperCase();
		order("ZZ" + n, "A" + n, new double[][] {{1, 1}}, new Object[][] {});

		// Three decisions are run one after another on the same order, each on a new process.
		String accepted = agent("P0031SendDataToIfs", "nrZZ=ZZ" + n, "ifs=IFS2003", "dzialanie=AKCEPTUJ");
		String rejectedLater = agent("P0031SendDataToIfs", "nrZZ=ZZ" + n, "ifs=IFS2003", "dzialanie=ODRZUC");
		String acceptedAgain = agent("P0031SendDataToIfs", "nrZZ=ZZ" + n, "ifs=IFS2003", "dzialanie=AKCEPTUJ");

		assertShows(accepted, "status = Zatwierdzone", "dzialanie = UDANY EKSPORT");
		assertEquals("Released", objstate("ZZ" + n));
		// A rejection after an acceptance is refused, because the order was accepted before.
		assertShows(rejectedLater, "status = Błąd przesyłu danych", "dzialanie = NIEUDANY EKSPORT");
		assertTrue(rejectedLater.contains("Zamówienie zostało wcześniej zaakceptowane i nie można go anulować."), rejectedLater);
		// A repeated acceptance succeeds again, yet leaves only the one stored status.
		assertShows(acceptedAgain, "status = Zatwierdzone", "dzialanie = UDANY EKSPORT");
		// IFS was called once: one stored status
		assertEquals("[{status=Released}]", storedStatuses("ZZ" + n));
	}

	@Test
	void ifs9RejectionCancelsTheOrderThroughTheWebService() throws Exception {
		// Called first, as in the other test that goes through the IFS9 web service.
		TestHost.baseUrl();
		String n = unique().toUpperCase();
		order("ZZ" + n, "A" + n, new double[][] {{1, 1}}, new Object[][] {});

		String shown = agent("P0031SendDataToIfs", "nrZZ=ZZ" + n, "ifs=IFS9", "dzialanie=ODRZUC");

		assertShows(shown, "status = Anulowane", "dzialanie = UDANY EKSPORT");
		assertEquals("Cancelled", objstate("ZZ" + n));
		assertEquals("[{status=Cancelled}]", storedStatuses("ZZ" + n));
	}

	@Test
	void ifsRefusalLeavesTheOrderOpenWithIfsMessage() throws Exception {
		String n = unique().toUpperCase();
		order("ZZ" + n, "A" + n, new double[][] {{1, 1}}, new Object[][] {});
		// The order is moved out of the planned state before the acceptance is sent.
		TestHost.sql(HostDatabase.IFS, "UPDATE ifsapp.purchase_order SET objstate = 'Released' WHERE order_no = ?", "ZZ" + n);

		String notPlanned = agent("P0031SendDataToIfs", "nrZZ=ZZ" + n, "ifs=IFS2003", "dzialanie=AKCEPTUJ");
		String unknown = agent("P0031SendDataToIfs", "nrZZ=ZX" + n, "ifs=IFS2003", "dzialanie=AKCEPTUJ");

		assertShows(notPlanned, "status = Błąd przesyłu danych", "dzialanie = NIEUDANY EKSPORT");
		assertTrue(notPlanned.contains("jest różny od Planowane! Sprawdź status zamówienia w IFS."), notPlanned);
		assertShows(unknown, "status = Błąd przesyłu danych");
		assertTrue(unknown.contains("Zamówienie zakupu ZX" + n + " nie istnieje!"), unknown);
		// Refused decisions store no status for the order.
		assertEquals("[]", storedStatuses("ZZ" + n));
	}

	@Test
	void konsultantListsActiveUsersWithPositionOncePerUser() throws Exception {
		String n = unique();
		// k1 has two positions but is expected once. k3 is inactive and k4 has no position, and
		// neither is expected.
		user("k1" + n, "Jan" + n, "Zielinski", true, "P1" + n, "P2" + n);
		user("k2" + n, "Ewa", "Adamska", true, "P3" + n);
		user("k3" + n, "Olga", "Nieobecna", false, "P4" + n);
		user("k4" + n, "Piotr", "Bezetatu", true);

		String all = TestHost.run("datachooser", PKG + "P0031DataChooserKonsultant", "adresatZapytania=" + n);
		// Searches surname-first in upper case and still finds k1, so the match ignores case.
		String byName = TestHost.run("datachooser", PKG + "P0031DataChooserKonsultant", "adresatZapytania=ZIELINSKI JAN" + n.toUpperCase());

		// Rows are expected sorted by "surname first-name": Adamska before Zielinski.
		assertTrue(all.contains("rows: 2\n  {Login=k2" + n + ", NazwiskoImie=Adamska Ewa}\n  {Login=k1" + n
				+ ", NazwiskoImie=Zielinski Jan" + n + "}\nsize: 2"), all);
		assertTrue(byName.contains("rows: 1\n  {Login=k1" + n + ", NazwiskoImie=Zielinski Jan" + n + "}\nsize: 1"), byName);
	}

	@Test
	void przekazDoListsTheFormerApproversOnceAfterTheStar() throws Exception {
		String n = unique();
		user("A" + n, "Anna", "Nowak", true);
		user("b" + n, "Bartosz", "Kowal", true);
		// The former approvers list repeats A.
		String[] ids = TestHost.startProcess("zamZakupu", "osobaAkceptujacaOld=A" + n + ";b" + n + ";A" + n);

		String out = TestHost.run("datachooser", PKG + "P0031DataChooserPrzekazDo", "processId=" + ids[0], "activityId=" + ids[1]);

		// "*" comes first, then each former approver once with the full name. The output closes
		// with "size: 0" even though three rows are printed.
		assertTrue(out.contains("rows: 3\n  {daneOdbiorcy=*, odbiorca=*}\n  {daneOdbiorcy=Anna Nowak, odbiorca=A" + n
				+ "}\n  {daneOdbiorcy=Bartosz Kowal, odbiorca=b" + n + "}\nsize: 0\n"), out);
	}

	@Test
	void releaseOrderTaskReleasesThePlannedOrder() throws Exception {
		TestHost.baseUrl();
		String n = unique().toUpperCase();
		order("ZZ" + n, "A" + n, new double[][] {{1, 1}}, new Object[][] {{1, "A" + n}});

		// Runs the releaseOrder method of the planned-task class for this order. The order is
		// expected released and its first route step approved.
		TestHost.run("task", "com.valdador.client.integration.ifs.test.plannedTask.PurchaseOrder", "releaseOrder", "ZZ" + n);

		assertEquals("Released", objstate("ZZ" + n));
		List<Map<String, Object>> route = TestHost.query(HostDatabase.IFS, "SELECT approval_status FROM ifsapp.purchase_order_approval"
				+ " WHERE order_no = ?", "ZZ" + n);
		assertEquals("Approved", route.get(0).get("APPROVAL_STATUS"));
	}
}
