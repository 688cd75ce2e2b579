/*
 * Books an invoice with the WeryfikacjaIKsiegowanieFakturyWIfs agent, then runs
 * PrzeslaniePlanuPlatnosciDoIFS and reads back the IFS payment plan and the route variables. The
 * t2datplat, t2kwota and t2zautory lists on the process become plan rows, one per entry. plan()
 * shows those rows for one company in pay_row_id order. A test may export several times on one
 * process, changing variables with Faktury.set in between.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/** The payment table of a booked invoice replaces its payment plan in IFS (IFS2003 procedures, IFS9 SOAP). */
class PrzeslaniePlanuPlatnosciDoIFSTest {

	/**
	 * akcja is bound besides the ids because each test reads the route decision from it.
	 */
	private static final String[] BINDINGS = {"processId", "activityId", "transaction", "akcja"};

	/**
	 * The plan is filtered by company, so each test passes the company it created for its own
	 * invoice.
	 */
	private static String plan(String company) throws Exception {
		return TestHost.query(HostDatabase.IFS, "select p.pay_row_id, p.due_date, p.curr_amount, p.dom_amount, p.auth_id, p.authorized"
				+ " from ifsapp.invoice_payment_plan p join ifsapp.man_supp_invoice i using (invoice_id) where i.company = ? order by 1", company)
				.toString();
	}

	@Test
	void ifs2003ReplacesThePlanAndEndsOnceTheWholeAmountIsAuthorised() throws Exception {
		String s = Faktury.uniq();
		String c = "P" + s;
		Faktury.supplier("DP" + s);
		String[] ids = Faktury.invoice("IFS2003", c, "DP" + s);
		Faktury.agent("WeryfikacjaIKsiegowanieFakturyWIfs", ids, WeryfikacjaIKsiegowanieFakturyWIfsTest.BINDINGS);

		Faktury.agent("PrzeslaniePlanuPlatnosciDoIFS", ids, BINDINGS);

		// 254 of 354 authorised: the process goes on to payment acceptance
		assertEquals("ok|prac1|Zaakceptowano do płatności", Faktury.var(ids[0], "akcja") + "|" + Faktury.var(ids[0], "assignment") + "|"
				+ Faktury.var(ids[0], "statzatwierdz"));
		// DOM_AMOUNT is CURR_AMOUNT × 4.30 in each row (254.00 × 4.30 = 1092.20); only the second
		// row is authorised.
		assertEquals("[{PAY_ROW_ID=1, DUE_DATE=2024-06-01, CURR_AMOUNT=100.00, DOM_AMOUNT=430.00, AUTH_ID=MPM, AUTHORIZED=FALSE},"
				+ " {PAY_ROW_ID=2, DUE_DATE=2024-05-02, CURR_AMOUNT=254.00, DOM_AMOUNT=1092.20, AUTH_ID=MPM, AUTHORIZED=TRUE}]", plan(c));

		// A single entry for the whole 354.00, marked authorised, replaces both earlier rows with
		// one.
		Faktury.set(ids[0], "t2datplat", "2024-05-20");
		Faktury.set(ids[0], "t2kwota", "354.00");
		Faktury.set(ids[0], "t2zautory", "Autoryzowane");
		Faktury.agent("PrzeslaniePlanuPlatnosciDoIFS", ids, BINDINGS);

		assertEquals("zakoncz", Faktury.var(ids[0], "akcja"));
		assertEquals("[{PAY_ROW_ID=1, DUE_DATE=2024-05-20, CURR_AMOUNT=354.00, DOM_AMOUNT=1522.20, AUTH_ID=MPM, AUTHORIZED=TRUE}]", plan(c));
		// Full authorisation is also recorded as Tak in the platform status table for this
		// process.
		assertEquals("Tak", TestHost.query(HostDatabase.PLATFORM, "select fak_zautoryzowana_do_plat from pm_cust_zlomrex_fak_stat where processid = ?",
				ids[0]).get(0).get("fak_zautoryzowana_do_plat"));

		// sent again by mistake: nothing goes to IFS
		Faktury.set(ids[0], "t2kwota", "1.00");
		Faktury.agent("PrzeslaniePlanuPlatnosciDoIFS", ids, BINDINGS);
		assertEquals("zakoncz", Faktury.var(ids[0], "akcja"));
		assertTrue(Faktury.comments(ids[0]).endsWith("Pominięto eksport tabeli płatności"), Faktury.comments(ids[0]));
		assertEquals("[{PAY_ROW_ID=1, DUE_DATE=2024-05-20, CURR_AMOUNT=354.00, DOM_AMOUNT=1522.20, AUTH_ID=MPM, AUTHORIZED=TRUE}]", plan(c));
	}

	@Test
	void ifs2003PlanOfAnUnknownLoadIsAnError() throws Exception {
		String[] ids = Faktury.invoice("IFS2003", "P" + Faktury.uniq(), "DP0", "ifs_load_id=999999999");

		Faktury.agent("PrzeslaniePlanuPlatnosciDoIFS", ids, BINDINGS);

		assertEquals("blad", Faktury.var(ids[0], "akcja"));
		assertTrue(Faktury.comments(ids[0]).endsWith("Eksport tabeli platnosci - linia 1 - ERROR, odp z IFS: FALSE"), Faktury.comments(ids[0]));
	}

	@Test
	void ifs9SendsThePlanThroughTheWebService() throws Exception {
		TestHost.baseUrl();
		String s = Faktury.uniq();
		// Maps platform company P9S to IFS company J9S, which is why the plan is read under J9S.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date) values (?, ?, '2020-01-01')",
				"P9" + s, "J9" + s);
		Faktury.supplier("DP9" + s);
		// Autoryzowane becomes AUTH_ID MPM with AUTHORIZED TRUE and Korekta becomes KOR with
		// FALSE; 54.00 × 4.30 = 232.20.
		String[] ids = Faktury.invoice("IFS9", "P9" + s, "DP9" + s, "t2datplat=2024-05-02;2024-05-20", "t2kwota=300.00;54.00",
				"t2zautory=Autoryzowane;Korekta");
		Faktury.agent("WeryfikacjaIKsiegowanieFakturyWIfs", ids, WeryfikacjaIKsiegowanieFakturyWIfsTest.BINDINGS);

		Faktury.agent("PrzeslaniePlanuPlatnosciDoIFS", ids, BINDINGS);

		assertEquals("zakoncz", Faktury.var(ids[0], "akcja"));
		assertEquals("[{PAY_ROW_ID=1, DUE_DATE=2024-05-02, CURR_AMOUNT=300.00, DOM_AMOUNT=1290.00, AUTH_ID=MPM, AUTHORIZED=TRUE},"
				+ " {PAY_ROW_ID=2, DUE_DATE=2024-05-20, CURR_AMOUNT=54.00, DOM_AMOUNT=232.20, AUTH_ID=KOR, AUTHORIZED=FALSE}]", plan("J9" + s));
	}
}
