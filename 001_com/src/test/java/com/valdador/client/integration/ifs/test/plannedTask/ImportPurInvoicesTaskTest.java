package com.valdador.client.integration.ifs.test.plannedTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.talrarex.util.extension.P0031.ProcesObieguFaktur.Faktury;

import host.HostDatabase;
import host.TestHost;

/** The scheduled task books the invoice of a process through the IFS9 web service, for the IFS company of its posting date. */
class ImportPurInvoicesTaskTest {

	@Test
	void booksTheProcessInvoiceInTheIfsCompany() throws Exception {
		TestHost.baseUrl();
		String s = Faktury.uniq();
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date) values (?, ?, '2024-04-03')",
				"T9" + s, "K9" + s);
		Faktury.supplier("DT" + s);
		String[] ids = Faktury.invoice("IFS9", "T9" + s, "DT" + s);

		TestHost.run("task", ImportPurInvoicesTask.class.getName(), "bookCostInvoice", ids[0], ids[1]);

		// the company changed after the invoice date but before the posting date (datpk) counts
		assertEquals("[{INVOICE_NO=" + Faktury.var(ids[0], "nrfak").toUpperCase() + ", NET_CURR_AMOUNT=300.00, GROSS_DOM_AMOUNT=1522.20, POSTINGS=3}]",
				TestHost.query(HostDatabase.IFS, "select invoice_no, net_curr_amount, gross_dom_amount, (select count(*) from ifsapp.ext_inv_posting p"
						+ " where p.load_id = i.load_id) AS postings from ifsapp.man_supp_invoice i where company = ?", "K9" + s).toString());
	}
}
