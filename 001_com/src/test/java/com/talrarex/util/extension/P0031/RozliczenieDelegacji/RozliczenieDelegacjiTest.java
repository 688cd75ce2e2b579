/*
 * Exercises the settlement's data choosers and the pobranieDanychDotRozliczenia tool agent through
 * TestHost.run, each over data made fresh by DelegacjeFixtures with a unique() key. Chooser runs
 * return the runner's printed output, and the tests check it by substring: the row count as "rows:
 * N" and single rows in map form. The currency tests put EUR rates into ifsapp.currency_rate, so
 * PLN amounts can be checked as exact products. The pseudocode test also runs two chooser
 * instances side by side through TestHost.sizeAfterAnotherSearch.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import static com.talrarex.util.extension.P0031.RozliczenieDelegacji.DelegacjeFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * The settlement's requester data and its data choosers, run from the host's runner.
 */
class RozliczenieDelegacjiTest {

	/**
	 * Package prefix with its trailing dot; a class name is appended to it.
	 */
	private static final String PKG = "com.talrarex.util.extension.P0031.RozliczenieDelegacji.";

	/**
	 * Builds the runner command: datachooser, then the full class name, then each name=value
	 * argument in order; returns the printed output.
	 */
	private static String chooser(String name, String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = "datachooser";
		command[1] = PKG + name;
		System.arraycopy(args, 0, command, 2, args.length);
		return TestHost.run(command);
	}

	@Test
	void konsultantListsActiveUsersMatchingTheKey() throws Exception {
		String n = unique();
		long unit = unit("K" + n, null);
		position("Konsultant", "K", user("k1" + n, "Jan", "Konsult" + n, "1"), unit, null);
		position("Konsultant", "K", user("k2" + n, "Ewa", "Konsultowa" + n, "2"), unit, null);
		// The third user gets a position before being deactivated, so the position alone does not
		// decide the match.
		long inactive = user("k3" + n, "Olaf", "Konsultant" + n, "3");
		position("Konsultant", "K", inactive, unit, null);
		TestHost.sql(HostDatabase.PLATFORM, "UPDATE usertable SET active = false WHERE objectid = ?", inactive);

		// The key is upper-cased while the names hold it in lower case, so the match has to ignore
		// case.
		String out = chooser("P0031DataChooserKonsultant", "GetDataChooserContentServlet_parameter_query=" + n.toUpperCase());

		// Two rows: the deactivated user is not listed.
		assertTrue(out.contains("rows: 2"), out);
		// NazwiskoImie is the last name followed by the first name.
		assertTrue(out.contains("{Login=k1" + n + ", NazwiskoImie=Konsult" + n + " Jan}"), out);
		assertTrue(out.contains("{Login=k2" + n + ", NazwiskoImie=Konsultowa" + n + " Ewa}"), out);
	}

	@Test
	void requesterDataComeFromLoginStructureAndCompany() throws Exception {
		String n = unique();
		// The D9 row is shared by runs; ON CONFLICT DO NOTHING in ifs9Company makes it only once.
		ifs9Company("D9", "D9IFS");
		String login = "d9" + n;
		long user = user(login, "Jan", "Kowalski", "7101");
		long department = unit("D9-" + n, unit("D9", null));
		position("Handlowiec", "H", user, department, null);
		position("Kierowca", "K", user, department, null);
		// a position in another company's department is no position of this company
		position("Doradca", "X", user, unit("X9-" + n, unit("X9", null)), null);
		String[] ids = TestHost.startProcess("zlom_rdel", "idSkladajacego=" + login);

		TestHost.run("toolagent", PKG + "pobranieDanychDotRozliczenia", ids[0], ids[1], "processId", "activityId", "transaction");

		// nazwiskod joins first and last name; ifs is IFS9, matching the row made by ifs9Company.
		assertEquals("D9|" + login + "|Jan Kowalski|IFS9", values(ids[0], "spolka", "idpracd", "nazwiskod", "ifs"));
		// stanowiskod is comma-separated in no set order, so it is compared as a set; Doradca from
		// X9 is absent.
		assertEquals(Set.of("Handlowiec", "Kierowca"), Set.of(values(ids[0], "stanowiskod").split(",")));

		// a login of Złomrex gives the company with its Polish letter; positions under that unit count
		String zl = "zl" + n;
		long zlUser = user(zl, "Anna", "Nowak", "7102");
		position("Spedytor", "S", zlUser, unit("ZL-" + n, unit("ZŁ", null)), null);
		ids = TestHost.startProcess("zlom_rdel", "idSkladajacego=" + zl);
		TestHost.run("toolagent", PKG + "pobranieDanychDotRozliczenia", ids[0], ids[1], "processId", "activityId", "transaction");
		assertEquals("ZŁ|Spedytor", values(ids[0], "spolka", "stanowiskod"));
	}

	@Test
	void listaKsiegowychStartsWithTheWholeListAndFiltersByName() throws Exception {
		String n = unique();
		user("a" + n, "Ola", "Ksiegowa" + n, "1");
		user("b" + n, "Iza", "Rachunkowa" + n, "2");
		// an empty entry between the logins is skipped
		String list = "a" + n + ";;b" + n;

		String out = chooser("DATA_CHOOSER_ListaKsiegowych", "listaKsiegowych=" + list);

		// Three rows: the whole-list entry plus one for each login; the empty entry adds none.
		assertTrue(out.contains("rows: 3"), out);
		// The whole-list entry, with the list as Login and * as NazwiskoImie, comes before the
		// single logins.
		assertTrue(out.indexOf("{Login=" + list + ", NazwiskoImie=*}") < out.indexOf("{Login=a" + n + ", "), out);
		assertTrue(out.contains("{Login=b" + n + ", NazwiskoImie=Rachunkowa" + n + " Iza}"), out);

		out = chooser("DATA_CHOOSER_ListaKsiegowych", "listaKsiegowych=" + list,
				"GetDataChooserContentServlet_parameter_query=rachunkowa*");
		// rachunkowa* matches only b's last name, and the whole-list entry is not offered for this
		// query.
		assertTrue(out.contains("rows: 1") && out.contains("{Login=b" + n), out);
	}

	@Test
	void fakturyPracownikaListsBookedUnsettledInvoicesInPln() throws Exception {
		String n = unique();
		String company = "F" + n;
		ifs9Company(company, "FI" + n);
		// Two EUR rates: 4.3 from 1 March and 4.32 from 15 March.
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.currency_rate (company, currency_code, valid_from, currency_rate,"
				+ " conv_factor) VALUES (?, 'EUR', DATE '2024-03-01', 4.3, 1), (?, 'EUR', DATE '2024-03-15', 4.32, 1)",
				"FI" + n, "FI" + n);
		user("f" + n, "Jan", "Kowalski", "N" + n);
		for (String[] invoice : new String[][] {{"Nie", "246", "PLN", "FV/1/"}, {"Nie", "123", "EUR", "FV/2/"},
				{"Tak", "50", "PLN", "FV/0/"}}) { // the last one is settled already: not offered again
			// Index values go as name, value pairs; Kod pracownika is the user's number, N plus
			// the key.
			invoiceDocument("Kod pracownika", "N" + n, "Faktura zaksięgowana", "Tak", "Faktura rozliczona", invoice[0], "Spółka",
					company, "Dostawca", "D1", "Nazwa dostawcy", "Stacja", "Data faktury", "2024-03-01", "Kwota brutto", invoice[1],
					"Waluta", invoice[2], "Nr faktury", invoice[3] + n);
		}

		// dataksie 2024-03-20 makes 4.32 the rate in force, although the invoices are dated
		// 2024-03-01, when 4.3 applied.
		String out = chooser("DATA_CHOOSER_fakturyPracownika", "idpracd=f" + n, "spolka=" + company, "dataksie=2024-03-20");

		assertTrue(out.contains("rows: 2"), out);
		assertTrue(out.contains("Kurs=1.0, Kwota_brutto=246, Kwota_w_PLN=246.0"), out);
		// 123 × 4.32 = 531.36, while PLN invoices get rate 1.0.
		assertTrue(out.contains("Kurs=4.32, Kwota_brutto=123, Kwota_w_PLN=531.36"), out);
		assertFalse(out.contains("FV/0/"), out);
	}

	@Test
	void idZalOffersTripsAndAdvancesOpenInIfs() throws Exception {
		String n = unique();
		String company = "Z" + n;
		ifs9Company(company, "ZI" + n);
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.currency_rate (company, currency_code, valid_from, currency_rate,"
				+ " conv_factor) VALUES (?, 'EUR', DATE '2024-03-01', 4.32, 1)", "ZI" + n);
		user("z" + n, "Jan", "Kowalski", "E" + n);
		// An open advance of 300 EUR, held in IFS as 1290 in the domestic amount.
		ifsAdvance("ZI" + n, "E" + n, "DZ-PR2", "ZAL-" + n, "KP", 900002, "EUR", 300, 1290);
		String ready = "status=Gotowy do rozliczenia";
		TestHost.startProcess("wniosekZalDel", ready, "idPracownika=z" + n, "spolka=" + company, "idWniosku=ZAL/1/" + n,
				"rodzajWniosku=Zaliczka", "nrPk=900002", "typPk=KP");
		TestHost.startProcess("wniosekZalDel", ready, "idPracownika=z" + n, "spolka=" + company, "idWniosku=DEL/2/" + n,
				"rodzajWniosku=Delegacja", "t1_kraj=Niemcy");
		// a voucher number that is no number is not looked up, so its advance is not offered
		TestHost.startProcess("wniosekZalDel", ready, "idPracownika=z" + n, "spolka=" + company, "idWniosku=ZAL/3/" + n,
				"rodzajWniosku=Zaliczka", "nrPk=brak", "typPk=KP");

		String out = chooser("DATA_CHOOSER_id_zal", "idpracd=z" + n, "spolka=" + company, "dataksie=2024-03-20", "ifs=IFS9");

		assertTrue(out.contains("rows: 2"), out);
		// kwotaZaliczkiwPln is 300 × 4.32 = 1296 at the dataksie rate, not the 1290 stored in IFS.
		assertTrue(out.contains("idWniosku=ZAL/1/" + n + ", kursWaluty=4.32, kwotaZaliczki=300, kwotaZaliczkiwPln=1296,"
				+ " nrPk=900002, rodzajWniosku=Zaliczka, seriaZaliczki=DZ-PR2, typPk=KP, walutaZaliczki=EUR}"), out);
		// The delegation row carries none of the advance fields.
		assertTrue(out.contains("idWniosku=DEL/2/" + n + ", rodzajWniosku=Delegacja, t1_kraj=Niemcy}"), out);
	}

	@Test
	void tabelaWydatkowGivesPseudocodesAndTheAccountOfACostCentre() throws Exception {
		// Upper-cased key: it becomes part of the pseudocodes and B codes searched below.
		String n = unique().toUpperCase();
		String company = "T" + n;
		ifs9Company(company, "TI" + n);
		user("t" + n, "Jan", "Kowalski", "7101");
		// PAL has WYBIERZ in all its code parts, while PAR has its own 4030, MPK1 and J1.
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.posting_pseudo_code (company, pseudo_code, user_name, description,"
				+ " code_a, code_b, code_j) VALUES (?, ?, '*', 'Paliwo', 'WYBIERZ', 'WYBIERZ', 'WYBIERZ'),"
				+ " (?, ?, '*', 'Parking', '4030', 'MPK1', 'J1')", "TI" + n, "PAL" + n, "TI" + n, "PAR" + n);
		TestHost.sql(HostDatabase.IFS, "INSERT INTO ifsapp.code_part_value (company, code_part, code_part_value, description)"
				+ " VALUES (?, 'B', ?, 'Handel'), (?, 'B', ?, 'Transport')", "TI" + n, "B1" + n, "TI" + n, "B2" + n);
		// Only B2 plus the key gets an A-account, 4020, for this company.
		TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO pm_vt_kontaa_b (id, spolka, segmentb, segmenta) VALUES (?, ?, ?, '4020')",
				System.nanoTime(), company, "B2" + n);
		// Variables shared by every chooser call of this test.
		String[] common = {"spolka=" + company, "ifs=IFS9", "idpracd=t" + n, "sTaskUserName=t" + n};

		String out = chooser("DATA_CHOOSER_TabelaWydatkowPozostalych", common[0], common[1], common[2], common[3],
				"GetDataChooserContentServlet_parameter_query=" + n, "--custom", "colName=pseudokody");
		// Both the row list and the pager size are 2.
		assertTrue(out.contains("rows: 2") && out.contains("size: 2"), out);
		// WYBIERZ in code part J becomes the first digit of the employee's number
		assertTrue(out.contains("CODE_J=7, COUNT=2, DESCRIPTION=Paliwo, PSEUDO_CODE=PAL" + n), out);
		assertTrue(out.contains("CODE_J=J1, COUNT=2, DESCRIPTION=Parking, PSEUDO_CODE=PAR" + n), out);
		// the size of a search stays its own when another user searches before the pager asks
		String mine = String.join("&", common) + "&GetDataChooserContentServlet_parameter_query=";
		// 2 is the size of the first search for the key, which matches PAL and PAR; the other
		// instance searches for PAR plus the key only.
		assertEquals(2, TestHost.sizeAfterAnotherSearch(new DATA_CHOOSER_TabelaWydatkowPozostalych(), new DATA_CHOOSER_TabelaWydatkowPozostalych(),
				"colName=pseudokody", mine + n, mine + "PAR" + n));

		// a pseudocode without its own account: the account of the cost centre (kontaA_B), else WYBIERZ
		out = chooser("DATA_CHOOSER_TabelaWydatkowPozostalych", common[0], common[1], common[2], common[3], "t4pseu=PAL" + n,
				"GetDataChooserContentServlet_parameter_query=" + n, "--custom", "colName=b_mpk");
		// B1 has no pm_vt_kontaa_b row, so it stays WYBIERZ, while B2 takes its 4020.
		assertTrue(out.contains("{CODE_A=WYBIERZ, CODE_B=B1" + n), out);
		assertTrue(out.contains("{CODE_A=4020, CODE_B=B2" + n), out);
		// a pseudocode with an account gives it to every cost centre
		out = chooser("DATA_CHOOSER_TabelaWydatkowPozostalych", common[0], common[1], common[2], common[3], "t4pseu=PAR" + n,
				"GetDataChooserContentServlet_parameter_query=" + n, "--custom", "colName=b_mpk");
		// PAR's 4030 is given to both B1 and B2, in place of the cost-centre account.
		assertTrue(out.contains("{CODE_A=4030, CODE_B=B1" + n) && out.contains("{CODE_A=4030, CODE_B=B2" + n), out);
	}
}
