/*
 * Stages and posts a purchase invoice through procedures of the IFS API package via
 * IntegrationIFS.executeProcedure, on a connection opened before each test and released after it.
 * Parameters are lists of Object[] pairs, {value, "IN"} or {name, "OUT"}, in the procedure's
 * positional order, and a shifted entry binds values to the wrong parameters. The answer maps OUT
 * names to strings, and the tests treat a null answer as a failed call. INSERT_EXT_LOAD_DATA
 * yields a load id, the head, VAT item and posting rows are stored under it, and
 * Import_Pur_Invoices is then called twice on that load.
 */
package com.talrarex.util.Integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostDatabase;

/**
 * Posting an invoice through the IFS2003 API procedures with the parameter lists of
 * WeryfikacjaIKsiegowanieFakturyWIfs: the staging calls store the invoice under a new load,
 * Import_Pur_Invoices posts that load once.
 */
class IntegrationIFSProcedureTest {

	private static final String PACKAGE = "ifsapp.MPM_PURCHASE_ORDER_API";
	private static final String COMPANY = "ZL";
	/**
	 * This fixed supplier id is shared by every run, so its row may already exist from an earlier
	 * one.
	 */
	private static final String SUPPLIER = "D-PROC-T";

	private Connection con;

	@BeforeAll
	static void prepareDatabases() {
		HostDatabase.prepare();
	}

	@BeforeEach
	void connectAndSetUpTheSupplier() throws Exception {
		// Every procedure call in the test uses this connection, and a null connection fails the
		// test here rather than in the first call.
		con = new IntegrationIFS().getConnection();
		assertNotNull(con, "no connection to IFSResource");
		try (PreparedStatement ps = con.prepareStatement("insert into ifsapp.supplier_info (supplier_id, name, association_no, country)"
				+ " values (?, ?, ?, ?) on conflict do nothing")) {
			ps.setString(1, SUPPLIER);
			ps.setString(2, "Transport Testowy Sp. z o.o.");
			ps.setString(3, "5260000001");
			ps.setString(4, "PL");
			ps.executeUpdate();
		}
	}

	@AfterEach
	void disconnect() {
		new IntegrationIFS().disconnect(con);
	}

	@Test
	void importOfTheStagedInvoiceAnswersItsVoucherOnceOnly() {
		// The clock in the invoice number gives each run a new number.
		String loadId = stageInvoice("FZ/P/" + System.currentTimeMillis());

		HashMap<String, String> odp = importPurInvoices(loadId);

		assertNotNull(odp, "Import_Pur_Invoices failed (see the log)");
		// The message lambda is only evaluated on failure and shows both error fields.
		assertEquals("TRUE", odp.get("proc_result"), () -> odp.get("load_err_msg_info") + " | " + odp.get("load_ora_msg_info"));
		assertNull(odp.get("load_err_msg_info"));
		// WeryfikacjaIKsiegowanieFakturyWIfs reads the voucher as TYPE:NUMBER into typpk and nrpk
		assertEquals(2, odp.get("voucher_info").split(":").length, odp.get("voucher_info"));

		HashMap<String, String> again = importPurInvoices(loadId);

		assertNotNull(again, "Import_Pur_Invoices failed (see the log)");
		// A second import of an already posted load must answer false with an error message and no
		// voucher.
		assertTrue("false".equalsIgnoreCase(again.get("proc_result")), again.toString());
		assertNotNull(again.get("load_err_msg_info"));
		assertNull(again.get("voucher_info"));
	}

	/** INSERT_EXT_LOAD_DATA, then head, one VAT item and one posting of the invoice; answers the load id. */
	private String stageInvoice(String invoiceNo) {
		// Invoice, posting, VAT and due dates all take today's date.
		java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());

		ArrayList<Object[]> p = new ArrayList<Object[]>();
		// Order matters: company IN, load_id OUT, then type, date and state IN, proc_result OUT,
		// and a final "TRUE" IN.
		in(p, COMPANY);
		out(p, "load_id");
		in(p, "FZ", today, "NEW");
		out(p, "proc_result");
		in(p, "TRUE");
		HashMap<String, String> odp = IntegrationIFS.executeProcedure(PACKAGE, "INSERT_EXT_LOAD_DATA", p, con);
		assertNotNull(odp, "INSERT_EXT_LOAD_DATA failed (see the log)");
		assertEquals("TRUE", odp.get("proc_result"));
		String loadId = odp.get("load_id");
		assertNotNull(loadId);

		p = new ArrayList<Object[]>();
		in(p, COMPANY, loadId, invoiceNo, SUPPLIER, "", today, "FZ", today, today, today, today, "30", "PRZELEW", "PLN",
				new BigDecimal("1.00000000"), Integer.valueOf(1), "RI", "", "KK" + invoiceNo, "", "", "", "", "", "", "",
				today, "", invoiceNo, "PL61109010140000071219812874", "1", "NEW");
		out(p, "proc_result");
		in(p, "TRUE");
		assertProcResult("Insert_Ext_Inv_Head_Data ", p);

		p = new ArrayList<Object[]>();
		// One VAT line, code 23: net 100.00 and VAT 23.00, given in both columns.
		in(p, COMPANY, loadId, SUPPLIER, invoiceNo, Integer.valueOf(1), "", "23", new BigDecimal("100.00"), new BigDecimal("100.00"),
				new BigDecimal("23.00"), new BigDecimal("23.00"), "", today, "NPZ", "1", "NEW");
		out(p, "proc_result");
		in(p, "TRUE");
		assertProcResult("Insert_Ext_Inv_Item_Data", p);

		p = new ArrayList<Object[]>();
		// code_c OPCJA is sent as null
		in(p, COMPANY, loadId, SUPPLIER, invoiceNo, Integer.valueOf(1), Integer.valueOf(1), "402-01", "100", null, "", "", "", "", "",
				"", "", new BigDecimal("1.00"), new BigDecimal("100.00"), new BigDecimal("100.00"), "", "", "Usluga transportowa", "1",
				"NEW", "", today, Integer.valueOf(1), "", Integer.valueOf(0));
		out(p, "proc_result");
		in(p, "TRUE");
		assertProcResult("Insert_Ext_Inv_Post_Data", p);
		// The same load id ties the head, item and posting rows together for the import.
		return loadId;
	}

	private HashMap<String, String> importPurInvoices(String loadId) {
		ArrayList<Object[]> p = new ArrayList<Object[]>();
		// Company, load and today's date go IN, followed by eight named OUT values read from the
		// answer.
		in(p, COMPANY, loadId, java.sql.Date.valueOf(LocalDate.now()));
		for (String name : new String[] {"proc_result", "load_level_info", "load_phase_info", "load_key_info", "load_status_info",
				"load_err_msg_info", "load_ora_msg_info", "voucher_info"}) {
			out(p, name);
		}
		return IntegrationIFS.executeProcedure(PACKAGE, "Import_Pur_Invoices", p, con);
	}

	/**
	 * Runs a staging procedure and fails unless it answers and proc_result is "TRUE"; the function
	 * name becomes the message.
	 */
	private void assertProcResult(String functionName, ArrayList<Object[]> parameters) {
		HashMap<String, String> odp = IntegrationIFS.executeProcedure(PACKAGE, functionName, parameters, con);
		assertNotNull(odp, functionName + " failed (see the log)");
		assertEquals("TRUE", odp.get("proc_result"), functionName);
	}

	/**
	 * Appends each value as IN, in argument order; a null value is kept as an IN null.
	 */
	private static void in(ArrayList<Object[]> parameters, Object... values) {
		for (Object value : values) {
			parameters.add(new Object[] {value, "IN"});
		}
	}

	private static void out(ArrayList<Object[]> parameters, String name) {
		parameters.add(new Object[] {name, "OUT"});
	}
}
