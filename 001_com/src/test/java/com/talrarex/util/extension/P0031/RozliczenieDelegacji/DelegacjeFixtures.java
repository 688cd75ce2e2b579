package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import java.util.List;
import java.util.Map;

import com.valdador.pwfl.util.ServiceFactory;

import host.HostDatabase;
import host.TestHost;

/**
 * Test data of the business-trip settlement tests: users, organisational structure, companies
 * and IFS items, each made with the keys the test gives (unique per run).
 */
public final class DelegacjeFixtures {

	private DelegacjeFixtures() {
	}

	/** A key unique to this run (lower case letters and digits). */
	public static String unique() {
		return Long.toString(System.nanoTime(), 36);
	}

	public static long user(String login, String first, String last, String number) throws Exception {
		return id(TestHost.query(HostDatabase.PLATFORM, "INSERT INTO usertable (userid, firstname, lastname, active, number)"
				+ " VALUES (?, ?, ?, true, ?) RETURNING objectid", login, first, last, number));
	}

	/** An organisational unit (a company when parent is null, else a department of it). */
	public static long unit(String symbol, Long parent) throws Exception {
		return id(TestHost.query(HostDatabase.PLATFORM, "INSERT INTO pm_organizationalunits (organizationalunitsymbol,"
				+ " organizationalunitname, higherorganizationalunitid) VALUES (?, ?, ?) RETURNING id", symbol, symbol, parent));
	}

	public static long position(String name, String symbol, Long user, long unit, Long higher) throws Exception {
		return id(TestHost.query(HostDatabase.PLATFORM, "INSERT INTO pm_positions (name, symbol, userid, organizationalunitid,"
				+ " higherpositionid) VALUES (?, ?, ?, ?, ?) RETURNING id", name, symbol, user, unit, higher));
	}

	/** A role of the settlement process (shipped by data-delegacje.sql) given to a position. */
	public static void role(long position, String roleId) throws Exception {
		TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO pm_position_roles (position_id, role_id) SELECT ?, id FROM pm_roles"
				+ " WHERE roleid = ? AND packageid = 'zlom_rdel' AND processdefinitionid = 'zlom_rdel' ORDER BY id LIMIT 1",
				position, roleId);
	}

	/** A company booked in IFS9 (since 2000) under the IFS company ifsCompany. */
	public static void ifs9Company(String company, String ifsCompany) throws Exception {
		TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO pm_cust_cognor_companies (wf_company, ifs_company,"
				+ " invoice_change_date, credit_change_date, pk_type, cash_account) VALUES (?, ?, '2000-01-01', '2000-01-01',"
				+ " 'KP', 'KASA') ON CONFLICT (wf_company) DO NOTHING", company, ifsCompany);
	}

	/** A supplier invoice booked in IFS with its open ledger item (series FZ). */
	public static void ifsInvoice(String company, String supplier, String invoiceNo, String currency, double amount,
			double rate) throws Exception {
		double dom = Math.round(amount * rate * 100) / 100.0;
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.man_supp_invoice (company, identity, invoice_no, series_id,"
				+ " invoice_date, currency, curr_rate, div_factor, net_curr_amount, vat_curr_amount, gross_curr_amount,"
				+ " net_dom_amount, vat_dom_amount, gross_dom_amount, voucher_type, voucher_no) VALUES (?, ?, ?, 'FZ',"
				+ " DATE '2024-03-01', ?, ?, 1, ?, 0, ?, ?, 0, ?, 'I', 1)", company, supplier, invoiceNo, currency, rate,
				amount, amount, dom, dom);
		ledgerItem(company, supplier, "FZ", invoiceNo, "INVOICE", "I", 1, currency, amount, dom);
	}

	/** An employee's advance in IFS: an open on-account item of the given voucher. */
	public static void ifsAdvance(String company, String number, String series, String id, String voucherType,
			long voucherNo, String currency, double amount, double dom) throws Exception {
		ledgerItem(company, number, series, id, "ON_ACCOUNT", voucherType, voucherNo, currency, amount, dom);
	}

	private static void ledgerItem(String company, String identity, String series, String id, String type,
			String voucherType, long voucherNo, String currency, double amount, double dom) throws Exception {
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.ledger_item (company, party_type, identity, ledger_item_series_id,"
				+ " ledger_item_id, item_type, voucher_type, voucher_no, currency, curr_amount, dom_amount, open_curr_amount,"
				+ " open_dom_amount) VALUES (?, 'SUPPLIER', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", company, identity, series, id,
				type, voucherType, voucherNo, currency, amount, dom, amount, dom);
	}

	/** A document of the class "Faktury zakupu" with the given index values (name, value, ...). */
	public static long invoiceDocument(String... indexValues) throws Exception {
		long file = id(TestHost.query(HostDatabase.PLATFORM, "INSERT INTO archive_files (documentclassid, filename, path, uploader)"
				+ " SELECT id, 'fv.pdf', '/archive/fv.pdf', 'admin' FROM archive_classes WHERE name = 'Faktury zakupu' RETURNING id"));
		for (int i = 0; i < indexValues.length; i += 2) {
			TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO archive_index_values (fileid, indexid, value) SELECT ?, i.id, ?"
					+ " FROM archive_indexes i JOIN archive_classes c ON c.id = i.documentclassid"
					+ " WHERE c.name = 'Faktury zakupu' AND i.name = ?", file, indexValues[i + 1], indexValues[i]);
		}
		return file;
	}

	/** The process variables. */
	public static Map<String, Object> context(String processId) {
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	/** The values of the process variables, joined with "|". */
	public static String values(String processId, String... names) {
		Map<String, Object> context = context(processId);
		StringBuilder values = new StringBuilder();
		for (String name : names) {
			values.append(values.length() == 0 ? "" : "|").append(context.get(name));
		}
		return values.toString();
	}

	private static long id(List<Map<String, Object>> rows) {
		return ((Number) rows.get(0).values().iterator().next()).longValue();
	}
}
