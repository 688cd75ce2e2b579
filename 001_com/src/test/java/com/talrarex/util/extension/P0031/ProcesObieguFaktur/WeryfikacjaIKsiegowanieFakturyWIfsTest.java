/*
 * Runs the WeryfikacjaIKsiegowanieFakturyWIfs agent on invoice processes and checks both sides of
 * the result. On the platform it reads the process variables, the comments and the
 * pm_cust_zlomrex_fak_stat row; in IFS it reads the man_supp_invoice and ext_inv_posting rows.
 * Each test takes a key from Faktury.uniq() and builds its company and supplier codes from it. It
 * then makes the process with Faktury.invoice and runs the agent once with BINDINGS before reading
 * the context. The IFS2003 test runs the agent again after setting fakturaZaksiegowana back to
 * Nie, so only the status row from the first run can stop a second booking.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/** Booking the verified invoice in IFS once: IFS2003 through the API procedures, IFS9 through SOAP. */
class WeryfikacjaIKsiegowanieFakturyWIfsTest {

	/**
	 * Variable names passed with every Faktury.agent call in this class, the repeated run
	 * included; akcja, statusParam, ifsLoadID and fakturaZaksiegowana are the ones read back
	 * afterwards.
	 */
	static final String[] BINDINGS = {"akcja", "statusParam", "processId", "activityId", "ifsLoadID", "transaction", "fakturaZaksiegowana"};

	/**
	 * Posting rows of one IFS load, ordered by row_id so the toString comparison stays stable; the
	 * load id arrives as text from the process context and is cast to bigint in SQL.
	 */
	static List<Map<String, Object>> postings(String loadId) throws Exception {
		return TestHost.query(HostDatabase.IFS, "select row_id, code_a, code_c, code_j, curr_amount, dom_amount, text from ifsapp.ext_inv_posting"
				+ " where load_id = ?::bigint order by row_id", loadId);
	}

	@Test
	void ifs2003BooksTheInvoiceOnceThroughTheApiProcedures() throws Exception {
		String s = Faktury.uniq();
		String c = "W" + s;
		Faktury.supplier("DW" + s);
		// Registers NIEEKSP for this company, with System.nanoTime() as a fresh id; it is why the
		// postings below jump from row_id 1 to 3.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_vt_pseudokodynieekspertowalne (id, kol_spolka, kol_pseudokod) values (?, ?, 'NIEEKSP')",
				System.nanoTime(), c);
		String[] ids = Faktury.invoice("IFS2003", c, "DW" + s);

		Faktury.agent("WeryfikacjaIKsiegowanieFakturyWIfs", ids, BINDINGS);

		Map<String, Object> ctx = Faktury.context(ids[0]);
		assertEquals("do platnosci|Zaksięgowano fakturę|Tak", ctx.get("akcja") + "|" + ctx.get("statusParam") + "|" + ctx.get("fakturaZaksiegowana"));
		String loadId = ctx.get("ifsLoadID").toString();
		Map<String, Object> invoice = TestHost.query(HostDatabase.IFS, "select invoice_no, net_curr_amount, net_dom_amount, vat_dom_amount,"
				+ " voucher_type, voucher_no from ifsapp.man_supp_invoice where load_id = ?::bigint", loadId).get(0);
		// The domestic amounts are the currency amounts times 4.3: net 300.00 gives 1290.00, and
		// in the postings 150.00 gives 645.00 and 100.00 gives 430.00; the invoice number is
		// stored upper-cased.
		assertEquals(ctx.get("nrfak").toString().toUpperCase() + "|300.00|1290.00|232.20", invoice.get("INVOICE_NO") + "|"
				+ invoice.get("NET_CURR_AMOUNT") + "|" + invoice.get("NET_DOM_AMOUNT") + "|" + invoice.get("VAT_DOM_AMOUNT"));
		// The IFS voucher type and number are written back to the typpk and nrpk variables.
		assertEquals(invoice.get("VOUCHER_TYPE") + ":" + invoice.get("VOUCHER_NO"), ctx.get("typpk") + ":" + ctx.get("nrpk"));
		// the NIEEKSP line is not posted; OPCJA and BLOKADA go as no code; a work order starting with a letter gives the remark
		assertEquals("[{ROW_ID=1, CODE_A=402-01, CODE_C=null, CODE_J=null, CURR_AMOUNT=150.00, DOM_AMOUNT=645.00, TEXT=Transport},"
				+ " {ROW_ID=3, CODE_A=402-02, CODE_C=null, CODE_J=null, CURR_AMOUNT=100.00, DOM_AMOUNT=430.00, TEXT=^WO_Update:12345^}]",
				postings(loadId).toString());
		assertEquals("[{fak_zaksiegowana=Tak, ifs_load_id=" + loadId + ", fak_zautoryzowana_do_plat=Nie}]", TestHost.query(HostDatabase.PLATFORM,
				"select fak_zaksiegowana, ifs_load_id, fak_zautoryzowana_do_plat from pm_cust_zlomrex_fak_stat where processid = ?", ids[0]).toString());

		// run again after the process lost its flag: the status table keeps IFS from a second booking
		TestHost.sql(HostDatabase.PLATFORM, "update processdata set variablevaluevchar = 'Nie' where variabledefinitionid = 'fakturaZaksiegowana'"
				+ " and process = (select oid from processes where id = ?)", ids[0]);
		Faktury.agent("WeryfikacjaIKsiegowanieFakturyWIfs", ids, BINDINGS);
		// The flag is Tak again, although it was set to Nie just before this run.
		assertEquals("Tak", Faktury.var(ids[0], "fakturaZaksiegowana"));
		assertTrue(Faktury.comments(ids[0]).contains("Ksiegowanie zostalo wczesniej wykonane"), Faktury.comments(ids[0]));
		// Still one invoice for the company in IFS after two runs.
		assertEquals(1, TestHost.query(HostDatabase.IFS, "select 1 from ifsapp.man_supp_invoice where company = ?", c).size());
	}

	@Test
	void ifs9BooksTheInvoiceOfTheIfsCompanyThroughTheWebService() throws Exception {
		TestHost.baseUrl();
		String s = Faktury.uniq();
		// Maps the platform company W9 plus the key to the IFS company I9 plus the key; the
		// invoice is then looked up under the IFS code.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date) values (?, ?, '2020-01-01')",
				"W9" + s, "I9" + s);
		Faktury.supplier("DW9" + s);
		String[] ids = Faktury.invoice("IFS9", "W9" + s, "DW9" + s);

		Faktury.agent("WeryfikacjaIKsiegowanieFakturyWIfs", ids, BINDINGS);

		Map<String, Object> ctx = Faktury.context(ids[0]);
		assertEquals("do platnosci|Tak", ctx.get("akcja") + "|" + ctx.get("fakturaZaksiegowana"));
		Map<String, Object> invoice = TestHost.query(HostDatabase.IFS, "select load_id, net_dom_amount, voucher_type, voucher_no"
				+ " from ifsapp.man_supp_invoice where company = ?", "I9" + s).get(0);
		// ifsLoadID holds the load id as text, so it is compared with the string form of LOAD_ID.
		assertEquals(invoice.get("LOAD_ID").toString(), ctx.get("ifsLoadID"));
		assertEquals(invoice.get("VOUCHER_TYPE") + ":" + invoice.get("VOUCHER_NO"), ctx.get("typpk") + ":" + ctx.get("nrpk"));
		assertEquals("1290.00", invoice.get("NET_DOM_AMOUNT").toString());
		// Three posting rows, because no NIEEKSP row was registered for this company.
		assertEquals(3, postings(invoice.get("LOAD_ID").toString()).size());
	}

	/**
	 * The supplier code NIEZNANY plus the key is never created by this test, so IFS rejects the
	 * invoice.
	 */
	@Test
	void anInvoiceIfsRejectsGoesToTheErrorPathWithIfsMessage() throws Exception {
		String s = Faktury.uniq();
		String[] ids = Faktury.invoice("IFS2003", "W" + s, "NIEZNANY" + s);

		Faktury.agent("WeryfikacjaIKsiegowanieFakturyWIfs", ids, BINDINGS);

		Map<String, Object> ctx = Faktury.context(ids[0]);
		assertEquals("blad|Błąd eksportowania danych|Nie", ctx.get("akcja") + "|" + ctx.get("statusParam") + "|" + ctx.get("fakturaZaksiegowana"));
		assertTrue(Faktury.comments(ids[0]).contains("Supplier NIEZNANY" + s + " does not exist"), Faktury.comments(ids[0]));
		assertEquals(0, TestHost.query(HostDatabase.PLATFORM, "select 1 from pm_cust_zlomrex_fak_stat where processid = ?", ids[0]).size());
	}
}
