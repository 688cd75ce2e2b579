/*
 * Starts invoice processes with chosen header and line variables, runs the
 * UstalenieSposobuObslugiFaktury agent on each, and checks the variables it fills and the route it
 * picks. company() seeds, once, two companies, supplier data, EUR rates, a delivery type for FZ,
 * and an IFS9 company with its NIP and invoice series. route builds a default invoice that tests
 * change one variable at a time, and show prints chosen variables as one string for a single
 * assertion. Later routes in a test see invoices started earlier, as the duplicate case relies on.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/** Enriching and routing an incoming invoice. */
class UstalenieSposobuObslugiFakturyTest {

	private static final String S = Faktury.uniq();
	private static final String C = "U" + S;

	/** Company C with EUR rates and delivery type KRAJ for FZ; supplier D-S (NIP 525-S); C9 is C in IFS9 (NIP 634-S). */
	@BeforeAll
	static void company() throws Exception {
		Faktury.company(C, S);
		Faktury.company("C9" + S, S);
		Faktury.position("kc" + S, C + "-KS", null, "kancelariaCentralna");
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.supplier_info (supplier_id, name, association_no, country) values (?, 'Huta Test', ?, 'PL')",
				"D-" + S, "525" + S);
		// EUR rates valid from January, March and May; an invoice dated 2024-04-02 falls in the
		// March period, so kurs is 4.32.
		for (String[] r : new String[][] {{"2024-01-01", "4.30"}, {"2024-03-01", "4.32"}, {"2024-05-01", "4.50"}}) {
			TestHost.sql(HostDatabase.IFS, "insert into ifsapp.currency_rate (company, currency_code, valid_from, currency_rate) values (?, 'EUR', ?::date, ?::numeric)",
					C, r[0], r[1]);
		}
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_vt_typdostawy_idfaktury (id, idfaktury, spolka, typdostawy) values (?, 'FZ', ?, 'KRAJ')", System.nanoTime(), C);
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_cognor_companies (wf_company, ifs_company, invoice_change_date, nip) values (?, ?, '2020-01-01', ?)",
				"C9" + S, "I" + S, "634" + S);
		// Positional insert for C9S; its last value FZ is the idfak the IFS9 test expects when
		// idfak is left empty.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_cognor_invoice_series values (?, 'NIE', 'PL', 'NIE', 'NEW', 'FZ')", "C9" + S);
	}

	/** An invoice of supplier D-S dated 2024-04-02: 300 EUR net + 69 VAT, two lines (the second without type). */
	private static Map<String, Object> route(String... more) throws Exception {
		List<String> v = new ArrayList<String>(Arrays.asList("spolka=" + C, "nipodb=", "ifs=", "idfak=FZ", "nrfak=fv/" + S, "dostawca=D-" + S,
				"nipdost=525-" + S, "datfak=2024-04-02", "datsprze=2024-03-30", "datwplywu=2024-04-03", "warplat=30", "termplat=", "waluta=EUR",
				"kwbrutto:Double=369", "kwnetto:Double=300", "kwvat:Double=69", "invoiceCredit=Credit", "nrreffak=X", "kierunek=", "kodpracownika=",
				"t3jednomiary=t;t", "t3ilosc=1;2", "t3cenajednnetto=100;100", "t3wartoscnetto=100;200", "t3typlinii=NPZ;", "t3kodvat=23;23"));
		for (String m : more) {
			// Names are compared on the part before ':' or '=', so kwnetto:Double=50 replaces
			// kwnetto:Double=300. A later entry in more replaces an earlier one of the same name.
			v.removeIf(x -> x.split("[:=]")[0].equals(m.split("[:=]")[0]));
			v.add(m);
		}
		String[] ids = Faktury.start(v.toArray(new String[0]));
		Faktury.agent("UstalenieSposobuObslugiFaktury", ids, "processId", "activityId", "transaction");
		Map<String, Object> ctx = Faktury.context(ids[0]);
		// The comments are stored under "comments" so tests can search them like any variable.
		ctx.put("comments", Faktury.comments(ids[0]));
		return ctx;
	}

	/**
	 * Prints name=value pairs separated by spaces, "null" for absent names; trim drops the final
	 * space, and an empty value leaves "name=" before the next pair.
	 */
	private static String show(Map<String, Object> ctx, String... names) {
		StringBuilder b = new StringBuilder();
		for (String n : names) {
			b.append(n).append('=').append(ctx.get(n)).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	void anInvoiceWithLinesGoesToPairingAndItsDuplicateToTheCompanyOffice() throws Exception {
		Map<String, Object> ctx = route();

		// kwnettopln = 300 × 4.32 = 1296.0; termplat and t2datplat are datfak plus the 30 days of
		// warplat; t1procpodatku is 69 / 300 = 23 %; the untyped second line becomes PZ.
		assertEquals("ifs=IFS2003 nrfak=FV/" + S + " nazwadostawcy=Huta Test kurs=4.32 kwnettopln=1296.0 termplat=2024-05-02 korekta=Nie nrreffak="
				+ " zZZ=true t1procpodatku=23 t1kodvat=23 t1typdost=KRAJ t1datvat=2024-04-03 t1kwnetto=300.0 t2kwota=369.0 t2datplat=2024-05-02"
				+ " t3typlinii=NPZ;PZ datpk=2024-04-02 kierunek=1a assignment=kanc" + S, show(ctx, "ifs", "nrfak", "nazwadostawcy", "kurs", "kwnettopln",
						"termplat", "korekta", "nrreffak", "zZZ", "t1procpodatku", "t1kodvat", "t1typdost", "t1datvat", "t1kwnetto", "t2kwota", "t2datplat",
						"t3typlinii", "datpk", "kierunek", "assignment"));
		// The invoice leaves exactly one row in pm_cust_processfakid.
		assertEquals(1, TestHost.query(HostDatabase.PLATFORM, "select 1 from pm_cust_processfakid where processid = ?", ctx.get("processId")).size());

		// the same number of the supplier in the same year again (written in other case)
		ctx = route("nrfak=FV/" + S.toLowerCase(), "datfak=2024-11-30");
		// The duplicate goes to the office with kierunek 3 and its line lists cleared.
		assertEquals("kierunek=3 assignment=kanc" + S + " t3ilosc=", show(ctx, "kierunek", "assignment", "t3ilosc"));
		assertTrue(ctx.get("comments").toString().contains("Faktura o tym numerze już była w systemie"), ctx.get("comments").toString());
	}

	@Test
	void ifs9CompanyFoundByNipSeriesFromItsTableAndTheEmployeesInvoiceGoesToHim() throws Exception {
		// With no company and no invoice type, nipodb 634S matches C9S's NIP, giving IFS9 and
		// idfak from its series row. The line lists are empty, and a known kodpracownika sends the
		// invoice with kierunek 5 to that employee.
		Map<String, Object> ctx = route("spolka=", "nipodb=634" + S, "idfak=", "t3jednomiary=", "t3ilosc=", "t3cenajednnetto=", "t3wartoscnetto=",
				"t3typlinii=", "t3kodvat=", "kodpracownika=prac" + S);
		assertEquals("spolka=C9" + S + " ifs=IFS9 idfak=FZ zZZ=false kierunek=5 assignment=prac" + S + " weryfikujacy2=kanc" + S,
				show(ctx, "spolka", "ifs", "idfak", "zZZ", "kierunek", "assignment", "weryfikujacy2"));

		// an unknown employee number
		ctx = route("spolka=C9" + S, "t3jednomiary=", "t3ilosc=", "t3cenajednnetto=", "t3wartoscnetto=", "t3typlinii=", "t3kodvat=", "kodpracownika=X" + S);
		// A code matching no employee is replaced by WYBIERZ, and the invoice goes to the office
		// with kierunek 3.
		assertEquals("kodpracownika=WYBIERZ kierunek=3 assignment=kanc" + S, show(ctx, "kodpracownika", "kierunek", "assignment"));
	}

	@Test
	void aCorrectionTakesTheKorLinesOfTheBookedInvoiceOrGoesToVerification() throws Exception {
		String lines = "t3idliniivat=1;1|t3jednomiary=t;t|t3ilosc=2;1|t3akonto=402-01;402-02|t3bmpk=100;200|t3ccode=;|t3dasort=;|t3eobiekt=;|t3fcode=;"
				+ "|t3gcode=;|t3hcode=;|t3iproj=;|t3jhandl=;|t3zlecrobocze=;|t3idklienta=;|t3uwagi=Rabat;Transport|t3typlinii=NPZ;NPZ";
		List<String> original = new ArrayList<String>(Arrays.asList(lines.split("\\|")));
		original.addAll(Arrays.asList("spolka=" + C, "dostawca=D-" + S, "nrfak=FV/ORG/" + S, "fakturaZaksiegowana=Tak", "weryfikujacy3=szef" + S,
				"t3pseudo=KOR1;TRANSP", "t3wartoscnetto=-50;200", "t3cenajednnetto=-25;200"));
		Faktury.start(original.toArray(new String[0]));
		// The correction has no lines of its own; 61.5 gross = 50 net + 11.5 VAT (23 %).
		String[] correction = {"nrfak=fv/kor/" + S, "invoiceCredit=Korekta", "nrreffak=FV/ORG/" + S, "kwbrutto:Double=61.5", "kwvat:Double=11.5",
				"t3jednomiary=", "t3ilosc=", "t3cenajednnetto=", "t3wartoscnetto=", "t3typlinii=", "t3kodvat="};

		// Net 50 equals the size of the original's KOR1 line, so that line is copied with its sign
		// turned (50.0, 25.0, account 402-01). The invoice then goes with kierunek 7 to ksieg,
		// keeping the original's weryfikujacy3.
		Map<String, Object> ctx = route(plus(correction, "kwnetto:Double=50"));
		assertEquals("korekta=Tak kierunek=7 assignment=ksieg" + S + " weryfikujacy3=szef" + S + " t3pseudo=KOR1 t3wartoscnetto=50.0"
				+ " t3cenajednnetto=25.0 t3akonto=402-01", show(ctx, "korekta", "kierunek", "assignment", "weryfikujacy3", "t3pseudo", "t3wartoscnetto",
						"t3cenajednnetto", "t3akonto"));

		// Net 40 (VAT 9.2, 23 %) matches no KOR line, so no lines are taken and the correction
		// goes with kierunek 5 to the original's verifier szef.
		ctx = route(plus(correction, "kwnetto:Double=40", "kwvat:Double=9.2", "nrfak=fv/kor2/" + S));
		assertEquals("kierunek=5 assignment=szef" + S + " t3wartoscnetto=", show(ctx, "kierunek", "assignment", "t3wartoscnetto"));
	}

	@Test
	void withoutAVatCodeForTheRateTheInvoiceGoesToTheCentralOffice() throws Exception {
		// VAT 21 on 300 net is 7 %, a rate with no VAT code here, so t1kodvat stays empty and
		// kierunek is 2.
		Map<String, Object> ctx = route("kwvat:Double=21", "kwbrutto:Double=321");
		assertEquals("t1procpodatku=7 t1kodvat= kierunek=2", show(ctx, "t1procpodatku", "t1kodvat", "kierunek"));
		// Only the presence of kcS, the kancelariaCentralna position from company(), is checked in
		// the assignment.
		assertTrue(ctx.get("assignment").toString().contains("kc" + S), ctx.get("assignment").toString());
	}

	/**
	 * Keeps a's order and appends b; given to route, entries of b come later and so replace
	 * entries of a with the same name.
	 */
	private static String[] plus(String[] a, String... b) {
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
