/*
 * Tests the SetIFSVersion variables setter: each case starts a process, runs the setter with the
 * variable names ifs, spolka and datfak, and reads the ifs variable straight from the process
 * context. A company row made for each test has separate invoice and credit change dates, so the
 * cases show which date decides, and how a given version, an empty date or a missing variable are
 * handled.
 */
package com.valdador.client.integration.ifs.setters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.valdador.pwfl.util.ServiceFactory;

import host.HostDatabase;
import host.TestHost;

/**
 * The variables setter SetIFSVersion: fills an empty IFS version variable from the company's
 * change date to IFS9 (pm_cust_cognor_companies) and the document date.
 */
class SetIFSVersionTest {

	/** Runs the setter on a new process with the variables; answers the variable ifs afterwards ("-" when absent). */
	private static String ifsAfterSetter(String... variables) throws Exception {
		// The first argument is the process definition, and the rest are "name=value" variables.
		String[] ids = TestHost.startProcess(variables);
		TestHost.run("setter", SetIFSVersion.class.getName(), ids[0], "ifs", "spolka", "datfak");
		Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(ids[0]);
		// "-" marks a variable that the process does not have at all, so it can be told apart from
		// an empty value.
		return context.containsKey("ifs") ? (String) context.get("ifs") : "-";
	}

	private static String company() throws Exception {
		String company = "S" + Long.toString(System.nanoTime(), 36);
		// Invoice change 2024-01-01 and credit change 2025-01-01 differ, so the expected results
		// show which of the two dates is used.
		TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date,"
				+ " credit_change_date) VALUES (?, 'ZA9', '2024-01-01', '2025-01-01')", company);
		return company;
	}

	@Test
	void versionFollowsTheCompanysInvoiceChangeDate() throws Exception {
		String company = company();

		// 2024-05-06 is after the invoice change date but before the credit change date, and IFS9
		// is expected, so the invoice change date decides.
		assertEquals("IFS9", ifsAfterSetter("zamZakupu", "ifs=", "spolka=" + company, "datfak=2024-05-06"));
		assertEquals("IFS2003", ifsAfterSetter("zamZakupu", "ifs=", "spolka=" + company, "datfak=2023-12-31"));
		// A company missing from the table gives IFS2003.
		assertEquals("IFS2003", ifsAfterSetter("zamZakupu", "ifs=", "spolka=X" + company, "datfak=2024-05-06"));
	}

	@Test
	void aGivenVersionStaysAndNothingIsSetWithoutDateOrVariable() throws Exception {
		String company = company();

		// A version already set is kept even when the date would give IFS9.
		assertEquals("IFS2003", ifsAfterSetter("zamZakupu", "ifs=IFS2003", "spolka=" + company, "datfak=2024-05-06"));
		// An empty date leaves the empty ifs unchanged.
		assertEquals("", ifsAfterSetter("zamZakupu", "ifs=", "spolka=" + company, "datfak="));
		assertEquals("-", ifsAfterSetter("zamZakupu", "spolka=" + company, "datfak=2024-05-06"));
	}
}
