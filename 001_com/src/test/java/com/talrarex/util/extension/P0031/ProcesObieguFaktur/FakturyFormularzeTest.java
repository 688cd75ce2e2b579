/*
 * Tests the invoice form's data choosers by running the host's "datachooser" command. Each call
 * passes the chooser class, name=value criteria, the query parameter Q followed by the search key,
 * and after "--custom" the chooser's own switch (pole, colName or kierunki). choose keeps only the
 * printed row lines, each a sorted map, and the closing "size: n". Every test first inserts its
 * own IFS, platform or MySQL rows keyed by the instance suffix s. sizeAfterAnotherSearch runs two
 * chooser instances with two "&"-joined criteria strings, and each test expects the count of the
 * first search.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * The invoice form's data choosers through the host's runner, on IFS, platform and shipping data
 * made by each test for a company of its own (code C + suffix).
 */
class FakturyFormularzeTest {

	private static final String PKG = "com.talrarex.util.extension.P0031.ProcesObieguFaktur.";
	/**
	 * The search key is whatever follows "="; Q alone sends an empty key.
	 */
	private static final String Q = "GetDataChooserContentServlet_parameter_query=";

	/**
	 * Suffix for this test instance's keys; JUnit creates one instance per test method.
	 */
	private final String s = Long.toString(System.nanoTime(), 36).toUpperCase();
	private final String c = "C" + s;

	/** The rows a chooser printed (each a sorted map), then "size: n". */
	private static List<String> choose(String chooser, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("datachooser", PKG + chooser));
		command.addAll(Arrays.asList(args));
		List<String> rows = new ArrayList<String>();
		for (String line : TestHost.run(command.toArray(new String[0])).split("\n")) {
			// Rows are the lines that start with two spaces and "{", and they are trimmed. The
			// size line always closes the list, and all other output is dropped.
			if (line.startsWith("  {") || line.startsWith("size: ")) {
				rows.add(line.trim());
			}
		}
		return rows;
	}

	private static List<String> rows(List<String> printed) {
		// Drops the last element, taken to be the size line; an empty list makes subList throw.
		return printed.subList(0, printed.size() - 1);
	}

	private static void ifs(String sql, Object... params) throws Exception {
		TestHost.sql(HostDatabase.IFS, sql, params);
	}

	private static void pw(String sql, Object... params) throws Exception {
		TestHost.sql(HostDatabase.PLATFORM, sql, params);
	}

	@Test
	void formularzAnswersEachFieldAndNoSupplierForAnEmptySearch() throws Exception {
		ifs("insert into ifsapp.supplier_info (supplier_id, name, association_no) values (?, ?, ?), (?, ?, ?)",
				"A" + s, "Alfa " + s, "11" + s, "B" + s, "Beta " + s, "22" + s);
		ifs("insert into ifsapp.company_emp values (?, 'E1', ?, 'Jan', 'Kowal'), (?, 'E2', ?, 'Anna', 'Nowak')", c, "P1" + s, c, "P2" + s);
		ifs("insert into ifsapp.currency_code values (?, 'USD', 'Dolar'), (?, 'EUR', 'Euro')", c, c);
		ifs("insert into ifsapp.payment_way values (?, 'PRZELEW', 'Przelew'), (?, 'GOTOWKA', 'Gotówka')", c, c);
		ifs("insert into ifsapp.invoice_type values (?, 'FZ', 'Faktura zakupu'), (?, 'FK', 'Faktura korygująca')", c, c);
		ifs("insert into ifsapp.payment_term values (?, '30', '30 dni', 30), (?, '7', 'tydzień', 7)", c, c);
		for (String[] f : new String[][] {{"A", "FV/1", "2025-01-10"}, {"A", "FV/2", "2025-02-10"}, {"B", "FV/3", "2025-03-10"}}) {
			ifs("insert into ifsapp.man_supp_invoice (company, identity, invoice_no, invoice_date, currency, curr_rate, div_factor,"
					+ " net_curr_amount, vat_curr_amount, gross_curr_amount, net_dom_amount, vat_dom_amount, gross_dom_amount, voucher_type,"
					+ " voucher_no) values (?, ?, ?, cast(? as date), 'PLN', 1, 1, 100, 23, 123, 100, 23, 123, 'I', 1)", c, f[0] + s, f[1], f[2]);
		}
		pw("insert into pm_cust_cognor_companies (wf_company, nip) values (?, ?)", c, "PL" + s);
		// W is a workflow company whose IFS company is c, while c has only a NIP; the IFS9 case
		// below relies on this row.
		pw("insert into pm_cust_cognor_companies (wf_company, ifs_company) values (?, ?)", "W" + s, c);

		// NAME=*s selects both suppliers. COUNT repeats the row total, and keys print
		// alphabetically because each row is a sorted map.
		assertEquals(Arrays.asList("{COUNT=2, NAME=Alfa " + s + ", SUPPLIER_ID=A" + s + ", VAT_NO=11" + s + "}",
				"{COUNT=2, NAME=Beta " + s + ", SUPPLIER_ID=B" + s + ", VAT_NO=22" + s + "}", "size: 2"),
				choose("DATA_CHOOSER_Formularz", "spolka=" + c, "NAME=*" + s, Q, "--custom", "pole=dostawca"));
		// Without a name criterion and with an empty key, no supplier is offered.
		assertEquals(Arrays.asList("size: 0"), choose("DATA_CHOOSER_Formularz", "spolka=" + c, Q, "--custom", "pole=dostawca"));
		assertEquals(2, TestHost.sizeAfterAnotherSearch(new DATA_CHOOSER_Formularz(), new DATA_CHOOSER_Formularz(), "pole=dostawca",
				"spolka=" + c + "&NAME=*" + s + "&" + Q, "spolka=" + c + "&NAME=Alfa " + s + "&" + Q));
		// A placeholder row with an empty PERSON_ID and no COUNT comes first, and the two
		// employees follow it.
		assertEquals(Arrays.asList("{FNAME=PUSTA , LNAME=WARTOŚĆ, PERSON_ID=}", "{COUNT=2, FNAME=Jan, LNAME=Kowal, PERSON_ID=P1" + s + "}",
				"{COUNT=2, FNAME=Anna, LNAME=Nowak, PERSON_ID=P2" + s + "}", "size: 3"),
				choose("DATA_CHOOSER_Formularz", "spolka=" + c, Q, "--custom", "pole=pracownicy"));
		assertEquals(Arrays.asList("{COUNT=2, CURRENCY_CODE=EUR, DESCRIPTION=Euro}", "{COUNT=2, CURRENCY_CODE=USD, DESCRIPTION=Dolar}", "size: 2"),
				choose("DATA_CHOOSER_Formularz", "spolka=" + c, Q, "--custom", "pole=waluta"));
		// IFS9: the workflow company W is read as its IFS company
		assertEquals(Arrays.asList("{COUNT=1, CURRENCY_CODE=EUR, DESCRIPTION=Euro}", "size: 1"),
				choose("DATA_CHOOSER_Formularz", "spolka=W" + s, "ifs=IFS9", Q + "e*", "--custom", "pole=waluta"));
		// The key c finds c's own row: its NIP, and c as SPOLKA_IFS.
		assertEquals(Arrays.asList("{COUNT=1, NIP=PL" + s + ", SPOLKA=" + c + ", SPOLKA_IFS=" + c + "}", "size: 1"),
				choose("DATA_CHOOSER_Formularz", Q + c, "--custom", "pole=spolka"));
		assertEquals(Arrays.asList("{COUNT=2, DESCRIPTION=Gotówka, WAY_ID=GOTOWKA}", "{COUNT=2, DESCRIPTION=Przelew, WAY_ID=PRZELEW}", "size: 2"),
				choose("DATA_CHOOSER_Formularz", "spolka=" + c, Q, "--custom", "pole=metoda_platnosci"));
		// A leading wildcard matches the end of the description, so only FZ is returned.
		assertEquals(Arrays.asList("{COUNT=1, DESCRIPTION=Faktura zakupu, TYPE_ID=FZ}", "size: 1"),
				choose("DATA_CHOOSER_Formularz", "spolka=" + c, Q + "*zakupu", "--custom", "pole=id_faktury"));
		// The 7-day term is listed before the 30-day one.
		assertEquals(Arrays.asList("{COUNT=2, DAYS_TO_DUE=7, DESCRIPTION=tydzień, PAY_TERM_ID=7}",
				"{COUNT=2, DAYS_TO_DUE=30, DESCRIPTION=30 dni, PAY_TERM_ID=30}", "size: 2"),
				choose("DATA_CHOOSER_Formularz", "spolka=" + c, Q, "--custom", "pole=warunek_platnosci"));
		// Only supplier A's invoices are listed, newest date first; B's FV/3 is left out.
		assertEquals(Arrays.asList("{COUNT=2, CURRENCY=PLN, GROSS_CURR_AMOUNT=123, INVOICE_DATE=2025-02-10, INVOICE_NO=FV/2}",
				"{COUNT=2, CURRENCY=PLN, GROSS_CURR_AMOUNT=123, INVOICE_DATE=2025-01-10, INVOICE_NO=FV/1}", "size: 2"),
				choose("DATA_CHOOSER_Formularz", "spolka=" + c, "dostawca=A" + s, Q, "--custom", "pole=nr_ref_fak"));
	}

	@Test
	void tabVatListsDeliveryTypesAndVatCodesAndTakesAnApostropheInTheKey() throws Exception {
		ifs("insert into ifsapp.delivery_type values (?, 'KRAJ', 'Dostawa krajowa'), (?, 'WDT', 'Wewnątrzwspólnotowa')", c, c);
		// The doubled quote stores the description IVA d'Italia in SQL.
		ifs("insert into ifsapp.statutory_fee values (?, '23', 'VAT 23%', 23), (?, '8', 'VAT 8%', 8), (?, 'IT', 'IVA d''Italia', 22)", c, c, c);
		assertEquals(Arrays.asList("{COUNT=2, DELIV_TYPE_ID=KRAJ, DESCRIPTION=Dostawa krajowa}",
				"{COUNT=2, DELIV_TYPE_ID=WDT, DESCRIPTION=Wewnątrzwspólnotowa}", "size: 2"),
				choose("DATA_CHOOSER_TabVat", "spolka=" + c, Q, "--custom", "colName=typ_dostawy"));
		// "vat*" matches the two VAT descriptions but not the IVA row.
		assertEquals(Arrays.asList("{COUNT=2, DESCRIPTION=VAT 23%, FEE_CODE=23, FEE_RATE=23}", "{COUNT=2, DESCRIPTION=VAT 8%, FEE_CODE=8, FEE_RATE=8}",
				"size: 2"), choose("DATA_CHOOSER_TabVat", "spolka=" + c, Q + "vat*", "--custom", "colName=kod_vat"));
		// A key that contains an apostrophe still runs and finds the IVA row.
		assertEquals(Arrays.asList("{COUNT=1, DESCRIPTION=IVA d'Italia, FEE_CODE=IT, FEE_RATE=22}", "size: 1"),
				choose("DATA_CHOOSER_TabVat", "spolka=" + c, Q + "*d'Ital*", "--custom", "colName=kod_vat"));
		assertEquals(2, TestHost.sizeAfterAnotherSearch(new DATA_CHOOSER_TabVat(), new DATA_CHOOSER_TabVat(), "colName=kod_vat",
				"spolka=" + c + "&" + Q + "vat*", "spolka=" + c + "&" + Q + "*d'Ital*"));
	}

	@Test
	void tabLinieFakListsEachColumnFromIfs() throws Exception {
		ifs("insert into ifsapp.iso_unit values (?, 'Tona'), (?, 'Kilogram')", "T" + s, "KG" + s);
		ifs("insert into ifsapp.customer_info (customer_id, name) values (?, 'Odbiorca'), (?, 'Inny')", "K1" + s, "K2" + s);
		ifs("insert into ifsapp.posting_pseudo_code (company, pseudo_code, user_name, description, code_a, code_b) values"
				+ " (?, 'TRANS', '*', 'Transport', '402-05', '100'), (?, 'PRYW', 'jan', 'Prywatny', '409', '300'),"
				+ " (?, 'OBCY', 'ewa', 'Cudzy', '409', '300')", c, c, c);
		ifs("insert into ifsapp.work_order (company, wo_no, description, objstate, code_a) values"
				+ " (?, 'WO1', 'Remont', 'Released', '403'), (?, 'WO2', 'Plan', 'Planned', '403')", c, c);
		// The ten column names map in order onto code parts A to J; each gets one value, V0 to V9.
		String[] parts = {"a_konto", "b_mpk", "c_code", "d_asortyment", "e_obiekt", "f_code", "g_code", "h_code", "i_projekt", "j_handl"};
		for (int i = 0; i < parts.length; i++) {
			ifs("insert into ifsapp.code_part_value values (?, ?, ?, ?)", c, String.valueOf((char) ('A' + i)), "V" + i, "Wartość " + i);
		}
		assertEquals(Arrays.asList("{COUNT=2, DESCRIPTION=Kilogram, UNIT_CODE=KG" + s + "}", "{COUNT=2, DESCRIPTION=Tona, UNIT_CODE=T" + s + "}",
				"size: 2"), choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, Q + s, "--custom", "colName=jednostka_miary"));
		assertEquals(2, TestHost.sizeAfterAnotherSearch(new DATA_CHOOSER_TabLinieFak(), new DATA_CHOOSER_TabLinieFak(), "colName=jednostka_miary",
				"spolka=" + c + "&" + Q + s, "spolka=" + c + "&" + Q + "KG" + s));
		// With user jan, the '*' and 'jan' pseudo codes are listed and ewa's is not; key WYBIERZ
		// lists both.
		assertEquals(Arrays.asList("{CODE_A=409, CODE_B=300, CODE_C=, CODE_D=, CODE_E=, CODE_F=, CODE_G=, CODE_H=, CODE_I=, CODE_J=, COUNT=2,"
				+ " DESCRIPTION=Prywatny, PSEUDO_CODE=PRYW}", "{CODE_A=402-05, CODE_B=100, CODE_C=, CODE_D=, CODE_E=, CODE_F=, CODE_G=, CODE_H=,"
				+ " CODE_I=, CODE_J=, COUNT=2, DESCRIPTION=Transport, PSEUDO_CODE=TRANS}", "size: 2"),
				choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, "sTaskUserName=jan", Q + "WYBIERZ", "--custom", "colName=pseudokody"));
		// Only the Released work order is offered, not the Planned one. rows() drops the size
		// line, which is not compared here.
		assertEquals(Arrays.asList("{CODE_A=403, CODE_B=, CODE_C=, CODE_D=, CODE_E=, CODE_F=, CODE_G=, CODE_H=, CODE_I=, CODE_J=, COUNT=1,"
				+ " DESCRIPTION=Remont, WO_NO=WO1}"),
				rows(choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, "processId=x" + s, Q + "WO", "--custom", "colName=zlecenieRobocze")));
		assertEquals(Arrays.asList("{ASSOCIATION_NO=, COUNT=1, CUSTOMER_ID=K1" + s + ", NAME=Odbiorca}", "size: 1"),
				choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, Q + "K1" + s, "--custom", "colName=klienci"));
		for (int i = 0; i < parts.length; i++) {
			String code = "CODE_" + (char) ('A' + i);
			// The b_mpk column (i == 1) also prints an empty CODE_A.
			String extra = i == 1 ? "CODE_A=, " : "";
			assertEquals(Arrays.asList("{" + extra + code + "=V" + i + ", COUNT=1, DESCRIPTION=Wartość " + i + "}", "size: 1"),
					choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, Q + "WYBIERZ", "--custom", "colName=" + parts[i]), parts[i]);
		}
	}

	@Test
	void tabLinieFakMpkTakesTheAccountOfThePseudoCodeOrOfKontaAB() throws Exception {
		ifs("insert into ifsapp.code_part_value values (?, 'B', '100', 'Sprzedaż'), (?, 'B', '999', 'Bez konta')", c, c);
		// TRANS carries its own account 402-05, while OTWARTY has WYBIERZ as its code_a.
		ifs("insert into ifsapp.posting_pseudo_code (company, pseudo_code, user_name, description, code_a, code_j) values"
				+ " (?, 'TRANS', '*', 'Transport', '402-05', 'OPCJA'), (?, 'OTWARTY', '*', 'Bez konta', 'WYBIERZ', ''),"
				+ " (?, 'WLASNY', 'jan', 'Własny', '409', 'OPCJA')", c, c, c);
		// Company c maps segment B 100 to account 402-01; the nanoTime id keeps the key distinct.
		pw("insert into pm_vt_kontaa_b (id, spolka, segmentb, segmenta) values (?, ?, '100', '402-01')", System.nanoTime(), c);
		// With TRANS, both MPK rows take the pseudo code's account 402-05.
		assertEquals(Arrays.asList("{CODE_A=402-05, CODE_B=100, COUNT=2, DESCRIPTION=Sprzedaż}", "{CODE_A=402-05, CODE_B=999, COUNT=2, DESCRIPTION=Bez konta}",
				"size: 2"), choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, "t3pseudo=TRANS", Q + "WYBIERZ", "--custom", "colName=b_mpk"));
		// With OTWARTY, the account comes from pm_vt_kontaa_b: 402-01 for 100, and empty for 999,
		// which has no mapping.
		assertEquals(Arrays.asList("{CODE_A=402-01, CODE_B=100, COUNT=2, DESCRIPTION=Sprzedaż}", "{CODE_A=, CODE_B=999, COUNT=2, DESCRIPTION=Bez konta}",
				"size: 2"), choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, "t3pseudo=OTWARTY", Q + "WYBIERZ", "--custom", "colName=b_mpk"));
		// OPCJA: the pseudo code's own OPCJA is offered; a pseudo code without it offers nothing
		assertEquals(Arrays.asList("{CODE_J=OPCJA, COUNT=1, DESCRIPTION=OPCJA}", "size: 1"),
				choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, "t3pseudo=TRANS", Q + "OPCJA", "--custom", "colName=j_handl"));
		assertEquals(Arrays.asList("size: 0"),
				choose("DATA_CHOOSER_TabLinieFak", "spolka=" + c, "t3pseudo=OTWARTY", Q + "OPCJA", "--custom", "colName=j_handl"));
		// the task user's own pseudo code offers its default too
		assertEquals(Arrays.asList("{CODE_J=OPCJA, COUNT=1, DESCRIPTION=OPCJA}", "size: 1"), choose("DATA_CHOOSER_TabLinieFak",
				"spolka=" + c, "sTaskUserName=jan", "t3pseudo=WLASNY", Q + "OPCJA", "--custom", "colName=j_handl"));
	}

	@Test
	void tabLinieFakAddsTheForwardingOrdersOfTheCarrierWithTheirAccounts() throws Exception {
		String d = "D" + s;
		// FRACHT has an empty code_a, while TRANS has 402-05.
		ifs("insert into ifsapp.posting_pseudo_code (company, pseudo_code, description, code_a, code_b) values"
				+ " (?, 'FRACHT', 'Fracht', '', '200'), (?, 'TRANS', 'Transport', '402-05', '100')", c, c);
		pw("insert into pm_vt_kontaa_b (id, spolka, segmentb, segmenta) values (?, ?, '200', '402-02')", System.nanoTime(), c);
		String order = "insert into zlecenia_spedycyjne (NR_ZLECENIA, NR_FULL_ORDERS_LINE, SPOLKA, DOSTAWCA, DESCRIPTION, PSEUDOKOD, CENA, ILOSC,"
				+ " STATUS, PROCESSID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Line /1 is free, /2 is taken by this process p+s, /3 by another process; order Y uses a
		// pseudo code with no IFS row.
		TestHost.sql(HostDatabase.MYSQL, order, "Z" + s, "Z" + s + "/1", c, d, "Katowice - Gdańsk", "FRACHT", 1500, 1, 0, null);
		TestHost.sql(HostDatabase.MYSQL, order, "Z" + s, "Z" + s + "/2", c, d, "Gdańsk - Katowice", "TRANS", 1200.5, 2, 1, "p" + s);
		TestHost.sql(HostDatabase.MYSQL, order, "Z" + s, "Z" + s + "/3", c, d, "Zajęte", "TRANS", 10, 1, 1, "inny" + s);
		TestHost.sql(HostDatabase.MYSQL, order, "Y" + s, "Y" + s, c, d, "Bez segmentów", "NIEMA", 800, 1, 0, null);
		// Index 3 holds the key, which is replaced by the later searches.
		String[] criteria = {"spolka=" + c, "dostawca=" + d, "processId=p" + s, Q + "Z" + s + "/*", "--custom", "colName=zlecenieRobocze"};
		// Line /1 takes account 402-02 through segment 200 because FRACHT has none. /2 is listed
		// because this process holds it, with WARTOSC 1200.5 × 2 = 2401.00. /3 is left out, and LP
		// numbers the rows 1 and 2.
		assertEquals(Arrays.asList("{CENAJD=1500.00, CODE_A=402-02, CODE_B=200, CODE_C=, CODE_D=, CODE_E=, CODE_F=, CODE_G=, CODE_H=, CODE_I=, CODE_J=,"
				+ " DESCRIPTION=Katowice - Gdańsk, ILOSC=1.000, JEDNOSTKA=, LP=1, PSEUDOKOD=FRACHT, PSEUDO_CODE=FRACHT, UWAGI=Katowice - Gdańsk,"
				+ " WALUTA=PLN, WARTOSC=1500.00, WO_NO=Z" + s + "/1}",
				"{CENAJD=1200.50, CODE_A=402-05, CODE_B=100, CODE_C=, CODE_D=, CODE_E=, CODE_F=, CODE_G=, CODE_H=, CODE_I=, CODE_J=,"
				+ " DESCRIPTION=Gdańsk - Katowice, ILOSC=2.000, JEDNOSTKA=, LP=2, PSEUDOKOD=TRANS, PSEUDO_CODE=TRANS, UWAGI=Gdańsk - Katowice,"
				+ " WALUTA=PLN, WARTOSC=2401.00, WO_NO=Z" + s + "/2}", "size: 2"), choose("DATA_CHOOSER_TabLinieFak", criteria));
		criteria[3] = Q + "Y" + s;
		// An unknown pseudo code gives empty CODE_A and CODE_B and no other code columns or
		// PSEUDO_CODE.
		assertEquals(Arrays.asList("{CENAJD=800.00, CODE_A=, CODE_B=, DESCRIPTION=Bez segmentów, ILOSC=1.000, JEDNOSTKA=, LP=1, PSEUDOKOD=NIEMA,"
				+ " UWAGI=Bez segmentów, WALUTA=PLN, WARTOSC=800.00, WO_NO=Y" + s + "}", "size: 1"), choose("DATA_CHOOSER_TabLinieFak", criteria));
		// a key of 4 characters or less does not search the shipping database (the size stays the last search's)
		criteria[3] = Q + "Z" + s.substring(0, 3);
		// "Z" plus three characters is a 4-character key, so no rows are printed.
		assertEquals(Arrays.asList(), rows(choose("DATA_CHOOSER_TabLinieFak", criteria)));
	}

	@Test
	void sendDirectionOffersTheDirectionsOfTheStepOrOfTheCustomKey() throws Exception {
		// With no custom list, step act3 offers four directions.
		assertEquals(Arrays.asList("{Kierunek=Zapytanie}", "{Kierunek=Przekazanie}", "{Kierunek=Zmiana planu płatności}",
				"{Kierunek=Akceptacja do płatności}", "size: 4"), choose("DATA_CHOOSER_SendDirection", "activityId=12_zlom_fak_act3"));
		// kierunki restricts the offer to the listed directions, in the given order.
		assertEquals(Arrays.asList("{Kierunek=Zapytanie}", "{Kierunek=Przekazanie}", "size: 2"),
				choose("DATA_CHOOSER_SendDirection", "activityId=12_zlom_fak_act3", "--custom", "kierunki=Zapytanie;Przekazanie"));
	}

	@Test
	void selectedUserListOffersTheRecipientsOfTheDirection() throws Exception {
		String jan = s + "jan", anna = s + "anna", ewa = s + "ewa";
		pw("insert into pm_organizationalunits (organizationalunitsymbol) values (?), (?)", c, "X" + s);
		for (String ou : new String[] {c, "X" + s}) {
			pw("insert into pm_organizationalunits (organizationalunitsymbol, higherorganizationalunitid) select ?, id from pm_organizationalunits"
					+ " where organizationalunitsymbol = ?", ou + "-D", ou);
		}
		// Jan and Anna sit in c's department and Ewa in X's; all three hold pracownikSpolki of
		// zlom_fak.
		String[][] users = {{jan, "Jan", "Kowal", c + "-D"}, {anna, "Anna", "Nowak", c + "-D"}, {ewa, "Ewa", "Zięba", "X" + s + "-D"}};
		for (String[] u : users) {
			pw("insert into usertable (userid, firstname, lastname) values (?, ?, ?)", u[0], u[1], u[2]);
			pw("insert into pm_positions (symbol, userid, organizationalunitid) select ?, (select objectid from usertable where userid = ?),"
					+ " (select id from pm_organizationalunits where organizationalunitsymbol = ?)", "P" + u[0], u[0], u[3]);
			pw("insert into pm_position_roles (position_id, role_id) select (select id from pm_positions where symbol = ?),"
					+ " (select min(id) from pm_roles where roleid = 'pracownikSpolki' and processdefinitionid = 'zlom_fak')", "P" + u[0]);
		}
		// Anna is listed twice for c and Ewa once.
		for (String login : new String[] {anna, ewa, anna}) {
			pw("insert into pm_vt_procfakprzekazdolista (spolka, login) values (?, ?)", c, login);
		}
		String[] p = TestHost.startProcess("zlom_fak", "spolka=" + c);
		pw("update activities set name = '10. Akceptacja do płatności' where id = ?", p[1]);
		String[] ids = {"processId=" + p[0], "activityId=" + p[1], "spolka=" + c};

		// the logins listed for the company, each labelled with that company (not with the company of its position)
		assertEquals(Arrays.asList("{Login=" + anna + ";" + ewa + ", NazwiskoImie=*}", "{Login=" + anna + ", NazwiskoImie=" + c + "-Nowak Anna}",
				"{Login=" + ewa + ", NazwiskoImie=" + c + "-Zięba Ewa}", "size: 3"),
				choose("DATA_CHOOSER_SelectedUserList", ids[0], ids[1], ids[2], "kierwysylki=Przekazanie", Q));
		// "*zięba*" matches the surname.
		assertEquals(Arrays.asList("{Login=" + ewa + ", NazwiskoImie=" + c + "-Zięba Ewa}", "size: 1"),
				choose("DATA_CHOOSER_SelectedUserList", ids[0], ids[1], ids[2], "kierwysylki=Przekazanie", Q + "*zięba*"));
		// the role's holders in the company only
		assertEquals(Arrays.asList("{Login=" + jan + ";" + anna + ", NazwiskoImie=*}", "{Login=" + jan + ", NazwiskoImie=" + c + "-Kowal Jan}",
				"{Login=" + anna + ", NazwiskoImie=" + c + "-Nowak Anna}", "size: 3"),
				choose("DATA_CHOOSER_SelectedUserList", ids[0], ids[1], ids[2], "kierwysylki=Weryfikatorzy w Spółce", Q));
		// Zmiana planu płatności offers the weryfikujacy3 user, labelled without a company.
		assertEquals(Arrays.asList("{Login=" + jan + ", NazwiskoImie=Kowal Jan}", "size: 1"),
				choose("DATA_CHOOSER_SelectedUserList", ids[0], ids[1], ids[2], "kierwysylki=Zmiana planu płatności", "weryfikujacy3=" + jan));
		// Zapytanie is searched by login and labelled "login - surname name".
		assertEquals(Arrays.asList("{Login=" + ewa + ", NazwiskoImie=" + ewa + " - Zięba Ewa}", "size: 1"),
				choose("DATA_CHOOSER_SelectedUserList", ids[0], ids[1], ids[2], "kierwysylki=Zapytanie", Q + ewa + "*"));
		// no direction chosen: nothing
		assertEquals(Arrays.asList("size: 0"), choose("DATA_CHOOSER_SelectedUserList", ids[0], ids[1], ids[2], Q));
	}

	@Test
	void fakturyZaksiegowaneListsTheBookedInvoicesOfTheSupplierNewestFirst() throws Exception {
		String d = "D" + s;
		// FV/4 is not booked, and kwbrutto becomes 120.50, 121.50, 122.50 and 123.50 by index.
		String[][] invoices = {{"FV/1", "2025-01-10", "Tak"}, {"FV/2", "2025-03-10", "Tak"}, {"KOR/3", "2025-02-10", "Tak"}, {"FV/4", "2025-04-10", "Nie"}};
		String[] pids = new String[invoices.length];
		for (int i = 0; i < invoices.length; i++) {
			pids[i] = TestHost.startProcess("zlom_fak", "spolka=" + c, "dostawca=" + d, "nrfak=" + invoices[i][0], "datfak=" + invoices[i][1],
					"fakturaZaksiegowana=" + invoices[i][2], "kwbrutto=12" + i + ".50", "waluta=EUR")[0];
		}
		String[] who = {"spolka=" + c, "dostawca=" + d};
		// Only the three booked invoices are listed, by datfak descending.
		assertEquals(Arrays.asList(row(pids[1], "2025-03-10", "121.50", "FV/2"), row(pids[2], "2025-02-10", "122.50", "KOR/3"),
				row(pids[0], "2025-01-10", "120.50", "FV/1"), "size: 3"), choose("DATA_CHOOSER_FakturyZaksiegowane", who));
		// "fv*" and "eur" match regardless of case and leave KOR/3 out; "12*.50" matches both
		// amounts.
		assertEquals(Arrays.asList(row(pids[1], "2025-03-10", "121.50", "FV/2"), row(pids[0], "2025-01-10", "120.50", "FV/1"), "size: 2"),
				choose("DATA_CHOOSER_FakturyZaksiegowane", who[0], who[1], "nrfak=fv*", "waluta=eur", "kwbrutto=12*.50"));
		// The bracketed key matches no invoice, even though dates 2025-01-10 and 2025-02-10 exist.
		assertEquals(Arrays.asList("size: 0"), choose("DATA_CHOOSER_FakturyZaksiegowane", who[0], who[1], "datfak=2025-0[12]*"));
	}

	private static String row(String pid, String datfak, String kwbrutto, String nrfak) {
		// Keys are in sorted order; both id and nrProcesu carry the process id.
		return "{datfak=" + datfak + ", id=" + pid + ", kwbrutto=" + kwbrutto + ", nrProcesu=" + pid + ", nrfak=" + nrfak + ", waluta=EUR}";
	}
}
