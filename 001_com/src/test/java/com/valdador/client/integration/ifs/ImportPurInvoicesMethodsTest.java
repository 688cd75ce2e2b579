package com.valdador.client.integration.ifs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesResponseE;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.Load;

import host.HostDatabase;
import host.TestHost;

/**
 * Posting an invoice through the IFS9 web service: the load is built from the process variables
 * as WeryfikacjaIKsiegowanieFakturyWIfs builds it, and sent to the IFS SOAP stand-in at the
 * address of the generated stub.
 */
class ImportPurInvoicesMethodsTest {

	private static final String SUPPLIER = "D0001";

	@BeforeAll
	static void startIfsServices() throws Exception {
		// the host's web server serves the IFS SOAP stand-ins at the stub's address
		TestHost.baseUrl();
		// the supplier the invoice comes from
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.supplier_info (supplier_id, name) values (?, ?) on conflict do nothing",
				SUPPLIER, "Dostawca testowy");
	}

	@Test
	void invokeServiceAnswersTheVoucherOfThePreparedLoad() throws Exception {
		// a new invoice number on every run, so the invoice is new to IFS
		String invoiceNo = "FZ/T/" + System.currentTimeMillis();
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("spolka", "ZL");
		context.put("idfak", "FZ");
		context.put("nrfak", invoiceNo);
		context.put("dostawca", SUPPLIER);
		context.put("datfak", "2024-03-01");
		context.put("termplat", "2024-03-31");
		context.put("datpk", "2024-03-04");
		context.put("datwplywu", "2024-03-02");
		context.put("warplat", "30");
		context.put("waluta", "PLN");
		context.put("kurs", Double.valueOf(1.0));
		context.put("metplatnosci", "PRZELEW");
		context.put("nrrach", "PL61109010140000071219812874");
		context.put("nrreffak", invoiceNo);
		context.put("korekta", "");
		context.put("kodkreskowy", "KK" + invoiceNo);
		// one VAT line and one NPZ invoice line, no pseudocode and no work order
		context.put("t1typdost", "NPZ");
		context.put("t1kodvat", "23");
		context.put("t1kwnetto", "100.00");
		context.put("t1kwvat", "23.00");
		context.put("t1datvat", "2024-03-01");
		context.put("t3pseudo", "");
		context.put("t3akonto", "402-01");
		context.put("t3bmpk", "100");
		context.put("t3ccode", "OPCJA");
		context.put("t3dasort", "");
		context.put("t3eobiekt", "");
		context.put("t3fcode", "");
		context.put("t3gcode", "");
		context.put("t3hcode", "");
		context.put("t3iproj", "");
		context.put("t3jhandl", "");
		context.put("t3ilosc", "1");
		context.put("t3wartoscnetto", "100.00");
		context.put("t3idliniivat", "1");
		context.put("t3uwagi", "Usluga transportowa");
		context.put("t3typlinii", "NPZ");
		context.put("t3zlecrobocze", "");
		context.put("t2datplat", "");
		context.put("t2kwota", "");
		context.put("t2zautory", "");

		HashMap<String, Object> dane = ImportPurInvoicesMethods.prepareDataForExport(context, "test_activity");
		Load load = ImportPurInvoicesMethods.PrepareImportPurInvoices(dane, new ArrayList<>());
		assertNotNull(load, "PrepareImportPurInvoices built no load (see the log)");

		ImportPurInvoicesResponseE response = ImportPurInvoicesMethods.invokeService(load, Tools.DateToCalendar((Date) dane.get("transaction_date")));

		assertFalse(response.isLoadErrMsgInfoSpecified(), () -> response.getLoadErrMsgInfo() + " | " + response.getLoadOraMsgInfo());
		assertNotNull(response.getLoadId());
		// WeryfikacjaIKsiegowanieFakturyWIfs reads the voucher as TYPE:NUMBER
		assertEquals(2, response.getVoucherInfo().split(":").length, response.getVoucherInfo());
		// the load was imported in IFS under that voucher
		List<Map<String, Object>> rows = TestHost.query(HostDatabase.IFS, "select voucher_info from ifsapp.ext_load where load_id = ?::bigint",
				response.getLoadId());
		assertEquals(1, rows.size());
		assertEquals(response.getVoucherInfo(), rows.get(0).get("VOUCHER_INFO"));
	}
}
