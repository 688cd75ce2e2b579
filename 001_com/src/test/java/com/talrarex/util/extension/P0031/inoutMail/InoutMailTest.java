/*
 * Tests the mail register's data choosers, contractor check servlet and tool agents by running
 * them through TestHost against the platform database and the IFS tables. Each test first seeds
 * rows with the helpers at the bottom, keyed by uniq() or System.nanoTime() so its rows can be
 * told apart from rows that other tests or runs leave behind. It then runs a chooser, servlet or
 * tool agent and parses the printed output: rows() turns a chooser's output into "{key=value,
 * ...}" strings, and toolAgent() turns it into a map of process variables. Seeding order matters,
 * because units must exist before positions and users before the positions that reference them.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.talrarex.util.extension.P0031.inoutMail.getDataForDataChooser.P0031GetContractorData;

import host.HostDatabase;
import host.TestHost;

/**
 * The mail register (processes poczta_wy / poczta_wch): its tool agents, data choosers and the
 * contractor check servlet, run as the host runs them, on data each test makes with its own keys.
 */
class InoutMailTest {

	/**
	 * Class-name prefixes for the host's datachooser and toolagent modes; CHOOSERS points at the
	 * sub-package of the getDataForDataChooser classes.
	 */
	private static final String PKG = "com.talrarex.util.extension.P0031.inoutMail.";
	private static final String CHOOSERS = PKG + "getDataForDataChooser.";
	/**
	 * PW and IFS select the database that TestHost.sql/query run on: the platform tables (pm_*,
	 * usertable) or the ifsapp.* tables.
	 */
	private static final String PW = HostDatabase.PLATFORM;
	private static final String IFS = HostDatabase.IFS;

	// ---------------------------------------------------------------- data choosers

	@Test
	void formaPrzesylkiListsTheShippingFormsInPolishOrder() throws Exception {
		// k suffixes every form, so the index lookups below find only this test's rows among any
		// already in the table; id starts at nanoTime and grows by one per insert.
		String k = uniq();
		long id = System.nanoTime();
		// Inserted out of order. In code-point order "Łódź" would sort after "Zwrot", so the
		// expected order Lotnicza, Łódź, Zwrot holds only under Polish collation, where Ł follows
		// L.
		for (String forma : new String[] {"Zwrot " + k, "Łódź " + k, "Lotnicza " + k}) {
			TestHost.sql(PW, "insert into pm_vt_tab_formy_wysylki (id, kol_forma_wysylki) values (?, ?)", id++, forma);
		}
		List<String> rows = choose(PKG + "P0031DataChooserFormaPrzesylki");
		int l = rows.indexOf("{formaPrzesylki=Lotnicza " + k + "}");
		int ll = rows.indexOf("{formaPrzesylki=Łódź " + k + "}");
		int z = rows.indexOf("{formaPrzesylki=Zwrot " + k + "}");
		// indexOf gives -1 for a missing row, so l >= 0 together with the strict chain proves that
		// all three rows are present and ordered.
		assertTrue(l >= 0 && l < ll && ll < z, rows.toString());
	}

	@Test
	void dzialListsTheDepartmentsDirectlyUnderTheCompanyAfterABlankRow() throws Exception {
		// The tree is company → Kadry, Finanse; Kadry → Płace; plus another company with its own
		// unit. Only the company's direct children may be listed.
		String c = "C" + uniq();
		long company = ou(c, "Spółka", null);
		long kadry = ou(c + "-KAD", "Kadry", company);
		ou(c + "-FIN", "Finanse", company);
		ou(c + "-KAD-P", "Płace", kadry);
		ou(c + "-X", "Obca", ou("O" + c, "Inna spółka", null));

		List<String> rows = choose(PKG + "P0031DataChooserDzial", "spolka=" + c);

		// The leading blank row carries both keys empty. The rest is compared as a set, so the
		// order of the departments is not asserted.
		assertEquals("{dzial=, dzialNazwa=}", rows.get(0));
		assertEquals(set("{dzial=" + c + "-KAD, dzialNazwa=Kadry}", "{dzial=" + c + "-FIN, dzialNazwa=Finanse}"),
				new HashSet<String>(rows.subList(1, rows.size())));
	}

	@Test
	void odbiorcaListsTheActiveUsersOfTheDepartmentOnceAndAsksForADepartmentFirst() throws Exception {
		String k = uniq();
		long dzial = ou("D" + k, "Dział", ou("C" + k, "Spółka", null));
		// Anna holds two positions in the same department, and Piotr is inactive, so the expected
		// list checks both de-duplication and the active filter.
		long anna = user("a" + k, "Anna", "Nowak", true);
		position(anna, dzial);
		position(anna, dzial);
		position(user("j" + k, "Jan", "Kowalski", true), dzial);
		position(user("p" + k, "Piotr", "Były", false), dzial);

		List<String> rows = choose(PKG + "P0031DataChooserOdbiorca", "odbiorcaPocztyDzial=D" + k);

		assertEquals(set("{daneOdbiorcy=Anna Nowak, odbiorca=a" + k + "}", "{daneOdbiorcy=Jan Kowalski, odbiorca=j" + k + "}"),
				new HashSet<String>(rows));
		// The set comparison alone would hide a duplicate Anna row, so the size check is what
		// proves each user appears once.
		assertEquals(2, rows.size());
		// An empty department criterion yields exactly one prompt row instead of users.
		assertEquals(List.of("{daneOdbiorcy=Wybierz dział, odbiorca=}"), choose(PKG + "P0031DataChooserOdbiorca", "odbiorcaPocztyDzial="));
	}

	@Test
	void spolkaListsEachCompanyOfTheSenderOnceWithItsDepartments() throws Exception {
		String k = uniq();
		long a = ou("A" + k, "Spółka A", null);
		long b = ou("B" + k, "Spółka B", null);
		// The sender holds positions in two units of company A, one of company B, and one in a
		// top-level unit T. Only two rows are expected, so T, which has no parent, produces no
		// row.
		long login = user("s" + k, "Ewa", "Nowak", true);
		position(login, ou("A" + k + "-1", "Kadry", a));
		position(login, ou("A" + k + "-2", "Finanse", a));
		position(login, ou("B" + k + "-1", "Handel", b));
		position(login, ou("T" + k, "Zarząd", null));

		List<String> rows = choose("com.talrarex.util.extension.P0031.inoutMail.P0031DataChooserSpolka",
				"nadawca_poczty_osoba_login=s" + k);

		assertEquals(2, rows.size(), rows.toString());
		assertTrue(rows.contains("{dzialy=Handel, spolka=B" + k + "}"), rows.toString());
		// Picks A's row by content because the order of the companies is not asserted. Its
		// departments are joined with ", " in either order.
		String rowA = rows.get(rows.get(0).contains("spolka=A") ? 0 : 1);
		assertTrue(rowA.equals("{dzialy=Kadry, Finanse, spolka=A" + k + "}")
				|| rowA.equals("{dzialy=Finanse, Kadry, spolka=A" + k + "}"), rowA);
	}

	@Test
	void getReferenceListsTheIncomingMailIdsContainingTheTextOnceSorted() throws Exception {
		String k = uniq();
		// W-1 is started twice to check de-duplication. The X id is a fresh key that is not
		// expected to contain k, so it must not match the query.
		for (String id : new String[] {"W" + k + "-2", "W" + k + "-1", "W" + k + "-1", "X" + uniq()}) {
			TestHost.startProcess("poczta_wch", "idPoczty=" + id);
		}
		String out = TestHost.run("datachooser", CHOOSERS + "P0031GetReference", "GetDataChooserContentServlet_parameter_query=" + k);
		assertEquals(List.of("{reference=W" + k + "-1}", "{reference=W" + k + "-2}"), rows(out));
		// Besides the rows, the chooser prints a "size: N" line, which must agree with the
		// distinct count.
		assertTrue(out.contains("size: 2"), out);
	}

	@Test
	void getCategoryListsTheCompanysAndAllCompaniesCategoriesOfTheMailTypeByPrefix() throws Exception {
		// Only the first three categories qualify: outgoing, for company c or for "Wszystkie", and
		// with a name starting with k. The incoming one, the other company's, and "Inna k" (k not
		// at the start) are excluded.
		String k = uniq();
		String c = "C" + k;
		category(c, "Wychodząca", k + " Zlecenie", "Tak", "B5", "2000", "5");
		category(c, "Wychodząca", k + " Łączenie", "Nie", "A", "0150", "50");
		category("Wszystkie", "Wychodząca", k + " Lista", "Nie", "B2", "0100", "2");
		category(c, "Przychodząca", k + " Pismo", "Tak", "B2", "0100", "2");
		category("O" + k, "Wychodząca", k + " Obca", "Tak", "B2", "0100", "2");
		category(c, "Wychodząca", "Inna " + k, "Tak", "B2", "0100", "2");

		// processId's process part after the underscore, poczta_wy here, selects outgoing
		// categories. dotyczy is lowercased to show the prefix match ignores case.
		String out = TestHost.run("datachooser", CHOOSERS + "P0031GetCategory", "processId=7_poczta_wy", "spolka=" + c,
				"dotyczy=" + k.toLowerCase());

		// Sorted by name in Polish order (Lista, Łączenie, Zlecenie). The fixed 'Tak', 'Nie',
		// 'Nie' columns from category() appear as archiwizacja, przekazanie and zniszczenie, and
		// scan comes from its scan argument.
		assertEquals(List.of(
				"{archiwizacja=Tak, brakowanie=2, category=" + k + " Lista, kategoria=B2, klasyfikacja=0100, przekazanie=Nie, scan=Nie, zniszczenie=Nie}",
				"{archiwizacja=Tak, brakowanie=50, category=" + k + " Łączenie, kategoria=A, klasyfikacja=0150, przekazanie=Nie, scan=Nie, zniszczenie=Nie}",
				"{archiwizacja=Tak, brakowanie=5, category=" + k + " Zlecenie, kategoria=B5, klasyfikacja=2000, przekazanie=Nie, scan=Tak, zniszczenie=Nie}"),
				rows(out));
		assertTrue(out.contains("size: 3"), out);
		// incoming mail shows the incoming categories
		assertEquals(1, choose(CHOOSERS + "P0031GetCategory", "processId=8_poczta_wch", "spolka=" + c, "dotyczy=" + k).size());
	}

	@Test
	void getContractorDataFindsTheIfsContractorsByNipPrefixAndNamePattern() throws Exception {
		// A nanoTime NIP, with a digit appended per contractor, so "idOdbiorcy=nip" matches all
		// three as a prefix and nothing older does. Customers and suppliers are both searched.
		String nip = String.valueOf(System.nanoTime());
		String k = uniq();
		customer("K1" + k, "Stalex Sp. z o.o.", nip + "1", "PL", "ul. Hutnicza 5", "lok. 2");
		customer("K2" + k, "Stahl GmbH", nip + "2", "DE", "Eisenstr. 1", null);
		supplier("D1" + k, "Złomhandel S.A.", nip + "3", "PL");

		String out = TestHost.run("datachooser", CHOOSERS + "P0031GetContractorData", "idOdbiorcy=" + nip, "ifs=IFS2003");

		List<String> rows = rows(out);
		assertEquals(3, rows.size(), out);
		assertTrue(out.contains("size: 3"), out);
		// Row order is by name (Stahl, Stalex, Złomhandel). address is address1 and address2
		// joined by a space; PL maps to country Polska and przeznaczenie Krajowa. Postcode and
		// town are customer()'s PL defaults.
		assertEquals("{address=ul. Hutnicza 5 lok. 2, address1=ul. Hutnicza 5, address2=lok. 2, country=Polska, countrycode=PL, id_nip="
				+ nip + "1, name=Stalex Sp. z o.o., number=K1" + k + ", postcode=40-001, przeznaczenie=Krajowa, town=Katowice}", rows.get(1));
		// A non-PL customer is marked Zagraniczna.
		assertTrue(rows.get(0).contains("number=K2" + k) && rows.get(0).contains("przeznaczenie=Zagraniczna"), rows.get(0));
		assertTrue(rows.get(2).contains("number=D1" + k), rows.get(2));
		// a "*" typed in the name is a wildcard, the case does not matter; IFS9 reads the same list
		rows = choose(CHOOSERS + "P0031GetContractorData", "idNadawcy=" + nip, "ifs=IFS9", "name=sta*");
		assertEquals(2, rows.size(), rows.toString());
		assertFalse(rows.toString().contains("Złomhandel"), rows.toString());
		// another user's search comes in before the first user's pager asks for the size
		assertEquals(3, TestHost.sizeAfterAnotherSearch(new P0031GetContractorData(), new P0031GetContractorData(), "",
				"idOdbiorcy=" + nip + "&ifs=IFS2003", "idOdbiorcy=" + nip + "&ifs=IFS2003&name=sta*"));
	}

	// ---------------------------------------------------------------- servlet

	@Test
	void checkContractorDataAnswersWhetherTheContractorExistsInIfs() throws Exception {
		// param1 is the NIP, param2 the number (lowercased here, so the match ignores case), and
		// param3 a lowercase fragment of the name.
		String nip = String.valueOf(System.nanoTime());
		String k = uniq();
		customer("K" + k, "Hutex Sp. z o.o.", nip, "PL", "ul. Stalowa 1", null);

		String found = TestHost.http("/P0031CheckContractorData?param=Istniejacy&param1=" + nip + "&param2=k" + k.toLowerCase()
				+ "&param3=hutex", null, null);
		// The servlet answers with name/value pairs; a hit returns "istnieje" and the contractor's
		// IFS number.
		assertTrue(found.contains("<name>informacja</name><value>istnieje</value>")
				&& found.contains("<name>numer</name><value>K" + k + "</value>"), found);
		// a wrong number is no match, unless the contractor is new: then the NIP alone decides
		String wrongNumber = TestHost.http("/P0031CheckContractorData?param=Istniejacy&param1=" + nip + "&param2=X" + k + "&param3=", null, null);
		assertTrue(wrongNumber.contains("<value>nie istnieje</value>") && wrongNumber.contains("<value>brak</value>"), wrongNumber);
		// The same check sent as a form-encoded POST body: with param=Nowy the NIP finds the
		// contractor despite the wrong number and name.
		String nowy = TestHost.http("/P0031CheckContractorData", "param=Nowy&param1=" + nip + "&param2=X&param3=Y",
				"application/x-www-form-urlencoded");
		assertTrue(nowy.contains("<value>K" + k + "</value>"), nowy);
	}

	// ---------------------------------------------------------------- tool agents

	@Test
	void initDataInMailFillsAnAutomaticOutgoingMailFromTheDictionariesAndIfs() throws Exception {
		String k = uniq();
		String c = "C" + k;
		long company = ou(c, "Spółka", null);
		// Looks up the pwKancelaria role of poczta_wy so positions can be linked to it through
		// pm_position_roles.
		long role = ((Number) TestHost.query(PW, "select id from pm_roles where roleid = 'pwKancelaria' and packageid = 'poczta_wy'"
				+ " and processdefinitionid = 'poczta_wy'").get(0).get("id")).longValue();
		// Users a and b hold the role in the company's Kancelaria. c is there without the role,
		// and d has the role in another company, so only a and b may be listed.
		long kancelaria = ou(c + "-K", "Kancelaria", company);
		TestHost.sql(PW, "insert into pm_position_roles values (?, ?)", position(user("a" + k, "A", "A", true), kancelaria), role);
		TestHost.sql(PW, "insert into pm_position_roles values (?, ?)", position(user("b" + k, "B", "B", true), kancelaria), role);
		position(user("c" + k, "C", "C", true), kancelaria);
		TestHost.sql(PW, "insert into pm_position_roles values (?, ?)",
				position(user("d" + k, "D", "D", true), ou("O" + k + "-K", "Obca", ou("O" + k, "Obca", null))), role);
		long id = System.nanoTime();
		// The auto-correspondence dictionary maps the symbol S+k to the subject "Umowa k" and the
		// shipping form Kurier.
		TestHost.sql(PW, "insert into pm_vt_tab_auto_korespondencja values (?, ?, ?, ?)", id, "S" + k, "Umowa " + k, "Kurier");
		// The same subject exists as an all-companies incoming category and as the company's
		// outgoing one; the expected A, 2000, 50 are the outgoing one's values.
		category("Wszystkie", "Przychodząca", "Umowa " + k, "Tak", "B5", "0200", "5");
		category(c, "Wychodząca", "Umowa " + k, "Tak", "A", "2000", "50");
		// A DE customer, so country Niemcy, destination Zagraniczna, and customer()'s Berlin
		// defaults.
		customer("K" + k, "Stahl GmbH", "DE" + k, "DE", "Eisenstr. 1", "Haus 2");
		// Passing DocIds makes this an automatic mail (typ_procesu Automatyczny).
		String[] ids = TestHost.startProcess("poczta_wy", "ifs=IFS9", "DocIds=101,102", "spolka=" + c, "dotyczy_symbol=S" + k,
				"nr_kontrahenta=K" + k, "initiator=a" + k);

		Map<String, String> v = toolAgent(PKG + "P0031InitDataInMail", ids, "transaction", "activityId", "processId", "initiator");

		assertEquals("Automatyczny", v.get("typ_procesu"));
		assertEquals("NIE", v.get("wymagane_potwierdzenie_odbioru"));
		// id_poczty is the company symbol, the current year's two digits, then a six-digit
		// counter, which is 000001 for a symbol no earlier mail used.
		assertEquals(c + new SimpleDateFormat("yy").format(new Date()) + "000001", v.get("id_poczty"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), v.get("data_rejestracji"));
		assertEquals("Przekazano do wysłania", v.get("status_obslugi_poczty"));
		assertEquals(List.of("Umowa " + k, "Nie", "A", "2000", "50", "Kurier"), values(v, "dotyczy", "podlega_skanowaniu",
				"kategoria_archiwizacyjna", "klasyfikacja_rwa", "rok_brakowania", "forma_przesylki"));
		// The clerk list is joined with ";" in no asserted order.
		assertEquals(set("a" + k, "b" + k), set(v.get("pracownik_kancelarii_lista").split(";")));
		assertEquals(List.of("DE" + k, "Stahl GmbH", "Niemcy", "Eisenstr. 1 Haus 2", "10115", "Berlin", "Eisenstr. 1", "Haus 2",
				"Zagraniczna"), values(v, "idOdbiorcy", "nazwa_kontrahenta", "kraj", "adres_kontrahenta", "kod_pocztowy", "miasto",
				"adres_uzupelnienie1", "adres_uzupelnienie2", "pochodzenie_przeznaczenie"));
		// An empty comments section means the agent recorded no warning.
		assertEquals("", v.get("#comments"));
	}

	@Test
	void initDataInMailCommentsAnUnknownDocumentSymbolAndContractor() throws Exception {
		String k = uniq();
		// Symbol and contractor number exist in no dictionary or IFS table, so the lookups fail.
		String[] ids = TestHost.startProcess("poczta_wy", "DocIds=7", "spolka=C" + k, "dotyczy_symbol=S" + k, "nr_kontrahenta=N" + k);

		Map<String, String> v = toolAgent(PKG + "P0031InitDataInMail", ids, "transaction", "activityId", "processId", "initiator");

		assertEquals("Automatyczny", v.get("typ_procesu"));
		assertTrue(v.get("id_poczty").startsWith("C" + k), v.get("id_poczty"));
		// Failed lookups leave the variables unset rather than empty, and each failure adds a
		// comment naming the missing symbol or number.
		assertFalse(v.containsKey("dotyczy") || v.containsKey("forma_przesylki") || v.containsKey("idOdbiorcy"), v.toString());
		assertTrue(v.get("#comments").contains("odpowiadającej symbolowi S" + k)
				&& v.get("#comments").contains("o przypisanym numerze N" + k), v.get("#comments"));
	}

	@Test
	void initDataInMailTakesAManualMailsCompanyAndDepartmentsFromTheInitiator() throws Exception {
		String k = uniq();
		// the company ZŁ is shared: its first unit, made once when missing
		List<Map<String, Object>> found = TestHost.query(PW, "select id from pm_organizationalunits where organizationalunitsymbol = 'ZŁ'"
				+ " and higherorganizationalunitid is null order by id limit 1");
		// ZŁ is looked up as the lowest-id top-level unit and created only if absent, so repeated
		// runs share one company.
		long zl = found.isEmpty() ? ou("ZŁ", "Spółka ZŁ", null) : id(found);
		long login = user("zl" + k, "Ewa", "Nowak", true);
		position(login, ou("ZL" + k + "-1", "Zaopatrzenie " + k, zl));
		position(login, ou("ZL" + k + "-2", "Sprzedaż " + k, zl));
		position(login, ou("O" + k + "-1", "Obcy " + k, ou("O" + k, "Obca", null)));
		// Started with only an initiator and no DocIds, so the mail is manual (Ręczny), and
		// company and departments come from the initiator's positions under ZŁ; the unit in the
		// other company is ignored.
		String[] ids = TestHost.startProcess("poczta_wy", "initiator=zl" + k);

		Map<String, String> v = toolAgent(PKG + "P0031InitDataInMail", ids, "transaction", "activityId", "processId", "initiator");

		assertEquals(List.of("Ręczny", "ZŁ", "zl" + k), values(v, "typ_procesu", "spolka", "nadawca_poczty_osoba"));
		assertEquals(set("Zaopatrzenie " + k, "Sprzedaż " + k), set(v.get("nadawca_poczty_dzial").split(", ")));
	}

	@Test
	void outMailRegistersANewCustomerInIfsOnceAndKeepsItsNumber() throws Exception {
		String nip = String.valueOf(System.nanoTime());
		// A supplier with the same NIP exists, but only customers count here, so a new customer
		// must still be created.
		supplier("D" + uniq(), "Hutex Sp. z o.o.", nip, "PL");
		// The template "Kontrahent krajowy" becomes IFS template WZÓR FIRMY, and the lowercase
		// "polska" still maps to PL; the given number 99999 is replaced by the one IFS assigns.
		String[] ids = TestHost.startProcess("poczta_wy", "ifs=IFS2003", "wymagane_potwierdzenie_odbioru=TAK",
				"szablon_kontrahenta=Kontrahent krajowy", "typ_kontrahenta=Nowy", "spolka=ZŁ", "idOdbiorcy=" + nip,
				"nr_kontrahenta=99999", "nazwa_kontrahenta=Hutex Sp. z o.o.", "adres_uzupelnienie1=ul. Stalowa 1",
				"adres_uzupelnienie2=", "kod_pocztowy=44-100", "miasto=Gliwice", "kraj=polska");

		Map<String, String> v = toolAgent(PKG + "P0031OutMailNewSendToIFS", ids, "transaction", "processId", "activityId");

		// a supplier with the NIP is no customer: the customer is created under a new number
		List<Map<String, Object>> customers = TestHost.query(IFS, "select customer_id, name, country, city, deliv_city, template_id, company"
				+ " from ifsapp.customer_info where association_no = ?", nip);
		assertEquals(1, customers.size());
		// Values are compared in the select's column order, which relies on the query returning an
		// ordered row map.
		assertEquals(List.of(v.get("nr_kontrahenta"), "Hutex Sp. z o.o.", "PL", "Gliwice", "Gliwice", "WZÓR FIRMY", "ZŁ"),
				new ArrayList<Object>(customers.get(0).values()));
		assertNotEquals("99999", v.get("nr_kontrahenta"));
		assertEquals("Poczta wysłana - oczekiwanie na potwierdzenie", v.get("status_obslugi_poczty"));
		assertEquals("", v.get("#comments"));

		// the second run finds it registered
		v = toolAgent(PKG + "P0031OutMailNewSendToIFS", ids, "transaction", "processId", "activityId");
		// A second run must not insert a second customer with the same NIP.
		assertEquals(1, TestHost.query(IFS, "select 1 from ifsapp.customer_info where association_no = ?", nip).size());
		assertEquals("Poczta wysłana - oczekiwanie na potwierdzenie", v.get("status_obslugi_poczty"));
		assertEquals("", v.get("#comments"));
	}

	@Test
	void outMailReportsTheIfsRefusalOfACustomerWithoutName() throws Exception {
		String nip = String.valueOf(System.nanoTime());
		// No nazwa_kontrahenta is given, so IFS refuses the customer.
		String[] ids = TestHost.startProcess("poczta_wy", "wymagane_potwierdzenie_odbioru=NIE", "szablon_kontrahenta=Osoba fizyczna",
				"typ_kontrahenta=Nowy", "spolka=ZŁ", "idOdbiorcy=" + nip, "nr_kontrahenta=99999", "kraj=Polska");

		Map<String, String> v = toolAgent(PKG + "P0031OutMailNewSendToIFS", ids, "transaction", "processId", "activityId");

		assertEquals("Wystąpił błąd eksportu kontrahenta do IFS.", v.get("status_obslugi_poczty"));
		assertEquals("error", v.get("dzialanie"));
		// The error comment ends with the user, the activity id ids[1] in brackets, and the IFS
		// message.
		assertTrue(v.get("#comments").endsWith("admin [" + ids[1] + "]: Nazwa kontrahenta jest wymagana."), v.get("#comments"));
		assertTrue(TestHost.query(IFS, "select 1 from ifsapp.customer_info where association_no = ?", nip).isEmpty());
	}

	@Test
	void inMailSendsToTheWholeDepartmentAndRegistersANewSupplier() throws Exception {
		String k = uniq();
		// The NIP carries a DE prefix; department D+k has active users a and b and inactive user
		// c.
		String nip = "DE" + System.nanoTime();
		long dzial = ou("D" + k, "Dział", ou("C" + k, "Spółka", null));
		position(user("a" + k, "A", "A", true), dzial);
		position(user("b" + k, "B", "B", true), dzial);
		position(user("c" + k, "C", "C", false), dzial);
		// An empty odbiorcaPocztyOsobaId sends the mail to the whole department's active users.
		// dzialanie=rejestruj registers the sender; Kontrahent zagraniczny becomes template
		// WZÓR_WNT and NIEMCY becomes DE.
		String[] ids = TestHost.startProcess("poczta_wch", "ifs=IFS2003", "odbiorcaPocztyDzial=D" + k, "odbiorcaPocztyOsobaId=",
				"dzialanie=rejestruj", "szablon_kontrahenta=Kontrahent zagraniczny", "podlegaSkanowaniu=Tak", "typ_kontrahenta=Nowy",
				"spolka=ZŁ", "idNadawcy=" + nip, "numerKontrahenta=99999", "nazwaKontrahenta=Eisen AG",
				"adresKontrahenta=Hafenstr. 7", "kodPocztowy=20095", "miasto=Hamburg", "kraj=NIEMCY");

		Map<String, String> v = toolAgent(PKG + "P0031InMailSendToIfs", ids, "transaction", "processId", "activityId");

		assertEquals(set("a" + k, "b" + k), set(v.get("osobyOdbierajace").split(";")));
		// podlegaSkanowaniu=Tak selects the status naming the hand-over to scanning.
		assertEquals(List.of("ok", "Zarejestrowane i przekazane do skanowania"), values(v, "dzialanie", "status"));
		List<Map<String, Object>> suppliers = TestHost.query(IFS, "select supplier_id, name, country, address1, zip_code, city, template_id"
				+ " from ifsapp.supplier_info where association_no = ?", nip);
		assertEquals(1, suppliers.size());
		assertEquals(List.of(v.get("numerKontrahenta"), "Eisen AG", "DE", "Hafenstr. 7", "20095", "Hamburg", "WZÓR_WNT"),
				new ArrayList<Object>(suppliers.get(0).values()));
	}

	@Test
	void inMailHandedOnGoesToTheChosenPersonWithoutRegistering() throws Exception {
		String nip = String.valueOf(System.nanoTime());
		// With dzialanie=przekaz and a chosen person, the mail goes to that login only, and the
		// sender is not registered.
		String[] ids = TestHost.startProcess("poczta_wch", "odbiorcaPocztyDzial=X", "odbiorcaPocztyOsobaId=jkowalski",
				"dzialanie=przekaz", "typ_kontrahenta=Nowy", "idNadawcy=" + nip, "numerKontrahenta=99999", "nazwaKontrahenta=Eisen AG");

		Map<String, String> v = toolAgent(PKG + "P0031InMailSendToIfs", ids, "transaction", "processId", "activityId");

		assertEquals(List.of("jkowalski", "ok", "99999"), values(v, "osobyOdbierajace", "dzialanie", "numerKontrahenta"));
		// Without registration no status variable is set, and the number stays 99999.
		assertFalse(v.containsKey("status"));
		assertTrue(TestHost.query(IFS, "select 1 from ifsapp.supplier_info where association_no = ?", nip).isEmpty());
	}

	// ---------------------------------------------------------------- helpers

	private static String uniq() {
		// Base-36 of nanoTime, uppercased, gives a short letters-and-digits key. Uppercase lets
		// tests lowercase it to check case-insensitive matching.
		return Long.toString(System.nanoTime(), 36).toUpperCase();
	}

	@SafeVarargs
	private static <T> Set<T> set(T... items) {
		// Used for order-free comparisons; duplicates collapse, so tests that care about counts
		// also assert a size.
		return new HashSet<T>(Arrays.asList(items));
	}

	private static List<String> values(Map<String, String> v, String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			// A missing variable adds null, which makes the list comparison fail.
			list.add(v.get(name));
		}
		return list;
	}

	/** The rows a data chooser printed, each as its sorted map. */
	private static List<String> rows(String out) {
		List<String> rows = new ArrayList<String>();
		for (String line : out.split("\n")) {
			// Row lines are the ones indented by two spaces and opening with "{"; lines such as
			// "size: N" are skipped.
			if (line.startsWith("  {")) {
				rows.add(line.trim());
			}
		}
		return rows;
	}

	private static List<String> choose(String chooser, String... criteria) throws Exception {
		// Argument layout: mode, chooser class, then the criteria as "key=value" strings.
		String[] args = new String[criteria.length + 2];
		args[0] = "datachooser";
		args[1] = chooser;
		System.arraycopy(criteria, 0, args, 2, criteria.length);
		return rows(TestHost.run(args));
	}

	/** Runs the tool agent on {pid, aid}, then answers the process's variables and, under "#comments", its comments. */
	private static Map<String, String> toolAgent(String agent, String[] ids, String... bindings) throws Exception {
		// Argument layout: mode, agent class, process id, activity id, then the variable bindings.
		String[] args = new String[bindings.length + 4];
		args[0] = "toolagent";
		args[1] = agent;
		args[2] = ids[0];
		args[3] = ids[1];
		System.arraycopy(bindings, 0, args, 4, bindings.length);
		// Reading the variables is meaningful only after the agent reports completion.
		assertTrue(TestHost.run(args).contains(".execute done"));
		String shown = TestHost.run("process", "show", ids[0]);
		Map<String, String> v = new LinkedHashMap<String, String>();
		// Splits at the first comments marker into variables above and comments below; parts[1] is
		// read unconditionally, so the show output must contain the marker.
		String[] parts = shown.split("\ncomments:\n", 2);
		for (String line : parts[0].split("\n")) {
			int eq = line.indexOf(" = ");
			// Variable lines look like "  name = value". eq > 0 skips lines without the separator,
			// and an empty value is kept as "".
			if (line.startsWith("  ") && eq > 0) {
				v.put(line.substring(2, eq), line.substring(eq + 3));
			}
		}
		v.put("#comments", parts[1].trim());
		return v;
	}

	private static long ou(String symbol, String name, Long parent) throws Exception {
		// A null parent makes a top-level unit, which the tests treat as a company. The generated
		// id is read back through the returning clause.
		return id(TestHost.query(PW, "insert into pm_organizationalunits (organizationalunitsymbol, organizationalunitname,"
				+ " higherorganizationalunitid) values (?, ?, ?) returning id", symbol, name, parent));
	}

	private static long user(String login, String first, String last, boolean active) throws Exception {
		// Returns objectid, the key that pm_positions.userid refers to.
		return id(TestHost.query(PW, "insert into usertable (userid, firstname, lastname, active) values (?, ?, ?, ?) returning objectid",
				login, first, last, active));
	}

	private static long position(long user, long ou) throws Exception {
		// Returns the position id, which the tool agent test links to roles.
		return id(TestHost.query(PW, "insert into pm_positions (name, userid, organizationalunitid) values ('Stanowisko', ?, ?) returning id",
				user, ou));
	}

	private static long id(List<Map<String, Object>> rows) {
		// Reads the first column of the first row; an empty result throws.
		return ((Number) rows.get(0).values().iterator().next()).longValue();
	}

	private static void category(String spolka, String typ, String rodzaj, String scan, String katArch, String rwa, String rok)
			throws Exception {
		// No column list, so the values follow the table's column order: id, company, type, name,
		// scan, three fixed flags, archive category, RWA class, disposal year.
		TestHost.sql(PW, "insert into pm_vt_tab_kategorie_dokumentow values (?, ?, ?, ?, ?, 'Tak', 'Nie', 'Nie', ?, ?, ?)",
				System.nanoTime(), spolka, typ, rodzaj, scan, katArch, rwa, rok);
	}

	private static void customer(String id, String name, String nip, String country, String address1, String address2) throws Exception {
		// Zip and city depend only on the country: PL gives 40-001 Katowice, any other country
		// 10115 Berlin. The tests assert these values.
		boolean pl = country.equals("PL");
		TestHost.sql(IFS, "insert into ifsapp.customer_info (customer_id, name, association_no, country, address1, address2, zip_code, city)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)", id, name, nip, country, address1, address2, pl ? "40-001" : "10115",
				pl ? "Katowice" : "Berlin");
	}

	private static void supplier(String id, String name, String nip, String country) throws Exception {
		// Suppliers get only id, name, NIP and country; the tool agent tests read back the rest
		// from what the agent writes.
		TestHost.sql(IFS, "insert into ifsapp.supplier_info (supplier_id, name, association_no, country) values (?, ?, ?, ?)",
				id, name, nip, country);
	}
}
