package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import static com.talrarex.util.extension.P0031.RozliczenieDelegacji.DelegacjeFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valdador.pwfl.workflow.process.ProcessStore;

import host.HostDatabase;
import host.TestHost;

/**
 * Booking a settlement in IFS as a mixed payment: by the tool agent przeslanieDanychDoIfs (IFS2003
 * through the MPM_WORKER_CASH_ADVANCE_API procedures, IFS9 through the worker-cash web service)
 * and by the scheduled task MixPayments.exportProposal.
 */
class RozliczenieDoIfsTest {

	private static final String AGENT = "com.talrarex.util.extension.P0031.RozliczenieDelegacji.przeslanieDanychDoIfs";

	/**
	 * A settlement of employee number U<n> in the company: one invoice FV/<N> of supplier S<n>
	 * (123 PLN), two other expenses (80 PLN for fuel with its accounts, 60 PLN with the account left
	 * to choose), the advance ZAL/<n> (400 PLN, voucher T 800001) next to a trip request without an
	 * advance, and the balance of 137 PLN. ifsCompany is where IFS holds the invoice and advance.
	 */
	private static String[] settlement(String n, String company, String ifsCompany, String ifs) throws Exception {
		String login = "r" + n;
		user(login, "Marek", "Wiśniewski", "U" + n);
		ifsInvoice(ifsCompany, "S" + n, "FV/" + n.toUpperCase(), "PLN", 123, 1);
		ifsAdvance(ifsCompany, "U" + n, "DZ-PR1", "ZAL-" + n, "T", 800001, "PLN", 400, 400);
		TestHost.startProcess("wniosekZalDel", "status=Gotowy do rozliczenia", "idPracownika=" + login, "spolka=" + company,
				"idWniosku=ZAL/" + n, "rodzajWniosku=Zaliczka");
		return TestHost.startProcess("zlom_rdel", "idpracd=" + login, "spolka=" + company, "ifs=" + ifs, "idroz=ROZ/" + n,
				"dataksie=2024-03-20", "t3kurs=1", "t3kwwaluty=123", "t3waluta=PLN", "t3kwpln=123", "t3iddost=S" + n,
				"t3nrfak=fv/" + n, "t4pseu=DKR_PALIWO;DKR_DIETY", "t4akonto=4010;OPCJA", "t4bmpk=MPK1;MPK1", "t4ccode=;",
				"t4dasort=;", "t4eobiekt=;", "t4fcode=;", "t4gcode=;", "t4hcode=;", "t4iproj=;", "t4jhandl=7;",
				"t4datawyd=2024-03-10;", "t4opiswyd=Paliwo;", "t4kwwal=80;60", "t4waluta=PLN;PLN", "t4kurs=1;1",
				"t4kwpln=80;60", "t1kwwaluta=400;0", "t1waluta=PLN;PLN", "t1kurs=1;1", "t1kwpobzal=400;0",
				"t1idwniosk=ZAL/" + n + ";DEL/" + n, "t1seriazal=DZ-PR1;", "t1nrpk=800001;", "t1typpk=T;", "zwrot=137");
	}

	private static String export(String[] ids) throws Exception {
		return TestHost.run("toolagent", AGENT, ids[0], ids[1], "processId", "activityId", "akcja", "transaction", "statusParam");
	}

	/** The mixed payment of the settlement in IFS: status, then its lump sums in row order. */
	private static String mixedPayment(String statementNo) throws Exception {
		List<Map<String, Object>> rows = TestHost.query(HostDatabase.IFS, "SELECT m.status || ' ' || string_agg(s.mixed_payment_trans_type"
				+ " || ' ' || coalesce(s.identity, '-') || ' ' || s.curr_amount, '; ' ORDER BY s.lump_sum_trans_no) AS p"
				+ " FROM ifsapp.mixed_payment m JOIN ifsapp.mixed_payment_lump_sum s USING (mixed_payment_id)"
				+ " WHERE m.statement_no = ? GROUP BY m.mixed_payment_id, m.status", statementNo);
		return rows.isEmpty() ? null : rows.size() + " " + rows.get(0).get("P");
	}

	private static String requestStatus(String n) throws Exception {
		return (String) TestHost.query(HostDatabase.PLATFORM, "SELECT status FROM pm_idx_wniosekzaldel WHERE idwniosku = ?",
				"ZAL/" + n).get(0).get("status");
	}

	@Test
	void ifs2003BooksTheSettlementOnceAndMarksRequestAndInvoice() throws Exception {
		String n = unique();
		String company = "P" + n;
		long invoice = invoiceDocument("Nr faktury", "FV/" + n.toUpperCase(), "Dostawca", "S" + n, "Spółka", company,
				"Faktura rozliczona", "Nie");
		String[] ids = settlement(n, company, company, "IFS2003");

		String out = export(ids);

		assertTrue(out.contains("OUT statusParam = Zaksięgowany"), out);
		assertEquals("1 IMPORTED ENTERSUPPLIERPAYMENT S" + n + " -123.00; DIRECTCASHPAYMENT - -80.00; DIRECTCASHPAYMENT - -60.00;"
				+ " ENTERSUPPLIERPAYMENT U" + n + " -400.00; ENTERSUPPLIERPAYMENT U" + n + " 137.00", mixedPayment("ROZ/" + n));
		// the expenses are posted on their accounts (OPCJA: none), the invoice and the advance are paid off
		assertEquals("[{P=2 4010 MPK1 7 80.00}, {P=3 - MPK1 - 60.00}]", TestHost.query(HostDatabase.IFS,
				"SELECT p.lump_sum_trans_no || ' ' || coalesce(p.code_a, '-') || ' ' || p.code_b || ' ' || coalesce(p.code_j, '-')"
				+ " || ' ' || p.curr_amount AS p FROM ifsapp.mixed_payment_man_posting p JOIN ifsapp.mixed_payment m"
				+ " USING (mixed_payment_id) WHERE m.statement_no = ? ORDER BY 1", "ROZ/" + n).toString());
		assertEquals("[{OPEN_CURR_AMOUNT=0.00}, {OPEN_CURR_AMOUNT=0.00}]", TestHost.query(HostDatabase.IFS,
				"SELECT open_curr_amount FROM ifsapp.ledger_item WHERE company = ? AND item_type IN ('INVOICE', 'ON_ACCOUNT')"
				+ " AND ledger_item_id IN (?, ?)", company, "FV/" + n.toUpperCase(), "ZAL-" + n).toString());
		assertEquals("Rozliczono", requestStatus(n));
		assertEquals("[{value=Tak}]", TestHost.query(HostDatabase.PLATFORM, "SELECT value FROM archive_index_values v JOIN"
				+ " archive_indexes i ON i.id = v.indexid WHERE fileid = ? AND i.name = 'Faktura rozliczona'", invoice).toString());
		assertTrue(ProcessStore.comments(ids[0]).toString().contains("Prawidlowo zaksiegowano Voucher info: Created voucher ZAL"));

		// booked once: a second run ends the process without sending anything
		out = export(ids);
		assertTrue(out.contains("OUT akcja = koniec procesu"), out);
		assertTrue(mixedPayment("ROZ/" + n).startsWith("1 IMPORTED"));
	}

	@Test
	void ifs2003RejectedByIfsEndsInErrorAndIsNotMarked() throws Exception {
		String n = unique();
		String company = "B" + n;
		String[] ids = settlement(n, company, company, "IFS2003");
		// IFS does not know the invoice the employee paid
		TestHost.sql(HostDatabase.IFS, "DELETE FROM ifsapp.ledger_item WHERE company = ? AND ledger_item_id = ?", company,
				"FV/" + n.toUpperCase());

		String out = export(ids);

		assertTrue(out.contains("OUT akcja = blad"), out);
		assertTrue(ProcessStore.comments(ids[0]).toString().contains("BŁĄD podczas przetwarzania danych"));
		assertEquals("Gotowy do rozliczenia", requestStatus(n));
		assertTrue(TestHost.query(HostDatabase.PLATFORM, "SELECT 1 FROM pm_cust_zlomrex_roz_del_stat WHERE processid = ?",
				ids[0]).isEmpty());
	}

	@Test
	void ifs9BooksTheSettlementThroughTheWorkerCashService() throws Exception {
		TestHost.baseUrl();
		String n = unique();
		String company = "Q" + n;
		ifs9Company(company, "QI" + n);
		String[] ids = settlement(n, company, "QI" + n, "IFS9");

		String out = export(ids);

		assertTrue(out.contains("OUT statusParam = Zaksięgowany"), out);
		// IFS9 sends the trip request without an advance as well (a 0.00 row)
		assertEquals("1 IMPORTED ENTERSUPPLIERPAYMENT S" + n + " -123.00; DIRECTCASHPAYMENT - -80.00; DIRECTCASHPAYMENT - -60.00;"
				+ " ENTERSUPPLIERPAYMENT U" + n + " -400.00; ENTERSUPPLIERPAYMENT U" + n + " 0.00; ENTERSUPPLIERPAYMENT U" + n
				+ " 137.00", mixedPayment("ROZ/" + n));
		assertEquals("Rozliczono", requestStatus(n));
	}

	@Test
	void mixPaymentsTaskSendsTheSettlementOfAProcess() throws Exception {
		TestHost.baseUrl();
		String n = unique();
		String company = "M" + n;
		ifs9Company(company, "MI" + n);
		String[] ids = settlement(n, company, "MI" + n, "IFS9");

		TestHost.run("task", "com.valdador.client.integration.ifs.test.plannedTask.MixPayments", "exportProposal", ids[0], ids[1]);

		assertTrue(mixedPayment("ROZ/" + n).startsWith("1 IMPORTED ENTERSUPPLIERPAYMENT S" + n + " -123.00;"),
				mixedPayment("ROZ/" + n));
		assertEquals("[{COMPANY=MI" + n + ", VOUCHER_TYPE=KP}]", TestHost.query(HostDatabase.IFS,
				"SELECT company, voucher_type FROM ifsapp.mixed_payment WHERE statement_no = ?", "ROZ/" + n).toString());
	}
}
