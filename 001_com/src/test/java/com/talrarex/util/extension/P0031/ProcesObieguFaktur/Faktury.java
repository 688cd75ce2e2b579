package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessStore;

import host.HostDatabase;
import host.TestHost;

/**
 * Test data of the invoice flow: a company with its structure and role holders, processes of
 * zlom_fak, the runner's tool agents on them. Every key carries the suffix of one test class.
 */
public final class Faktury {

	public static final String PKG = "com.talrarex.util.extension.P0031.ProcesObieguFaktur.";

	/** A new key suffix: digits of the clock, unique per test run. */
	public static String uniq() {
		return Long.toString(System.nanoTime() % 1000000000000L, 36).toUpperCase();
	}

	/**
	 * Company c (OU c above departments c-ZAK and c-KS) with the users prac|kanc|ksieg|szef + s:
	 * prac (pracownikSpolki, c-ZAK, under szef), kanc (kancelariaSpolki), ksieg (ksiegowoscCentralna).
	 */
	public static void company(String c, String s) throws Exception {
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_organizationalunits (organizationalunitsymbol, organizationalunitname) values (?, ?)", c, c);
		for (String d : new String[] {c + "-ZAK", c + "-KS"}) {
			TestHost.sql(HostDatabase.PLATFORM, "insert into pm_organizationalunits (organizationalunitsymbol, organizationalunitname, higherorganizationalunitid)"
					+ " select ?, ?, id from pm_organizationalunits where organizationalunitsymbol = ?", d, d, c);
		}
		position("szef" + s, c + "-ZAK", null, null);
		position("prac" + s, c + "-ZAK", "szef" + s, "pracownikSpolki");
		position("kanc" + s, c + "-KS", null, "kancelariaSpolki");
		position("ksieg" + s, c + "-KS", null, "ksiegowoscCentralna");
	}

	/** A position P-login in unit ou held by login (created when missing), under P-higher, with a role of zlom_fak. */
	public static void position(String login, String ou, String higher, String role) throws Exception {
		TestHost.sql(HostDatabase.PLATFORM, "insert into usertable (userid, firstname, lastname, number) values (?, ?, 'Test', ?)"
				+ " on conflict (userid) do nothing", login, login, login);
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_positions (name, symbol, userid, organizationalunitid, higherpositionid)"
				+ " select ?, ?, (select objectid from usertable where userid = ?), (select id from pm_organizationalunits where organizationalunitsymbol = ?),"
				+ " (select max(id) from pm_positions where symbol = ?)", "P-" + login, "P-" + login, login, ou, "P-" + higher);
		if (role != null) {
			TestHost.sql(HostDatabase.PLATFORM, "insert into pm_position_roles (position_id, role_id) select (select max(id) from pm_positions where symbol = ?),"
					+ " (select min(id) from pm_roles where roleid = ? and processdefinitionid = 'zlom_fak')", "P-" + login, role);
		}
	}

	/** Starts a zlom_fak process with the variables (name=value, name:Double=1.5): {processId, activityId}. */
	public static String[] start(String... variables) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("zlom_fak"));
		args.addAll(Arrays.asList(variables));
		return TestHost.startProcess(args.toArray(new String[0]));
	}

	/**
	 * Starts an invoice of supplier for 300 EUR net (VAT lines 200 + 23 % and 100 + 8 %, rate 4.3)
	 * verified for booking: three NPZ lines 150 (pseudo code TRANSP, work order starting with a
	 * letter), 50 (pseudo code NIEEKSP) and 100 (work order 12345); payment table: 100 blocked, 254
	 * authorised. More variables (name=value) are added or replace these.
	 */
	public static String[] invoice(String ifs, String company, String supplier, String... more) throws Exception {
		List<String> v = new ArrayList<String>(Arrays.asList("spolka=" + company, "ifs=" + ifs, "idfak=FZ",
				"nrfak=fv/" + uniq(), "dostawca=" + supplier, "datfak=2024-04-02", "termplat=2024-05-02", "datpk=2024-04-05",
				"datwplywu=2024-04-03", "warplat=30", "waluta=EUR", "kurs:Double=4.3", "metplatnosci=PRZELEW", "nrrach=PL6110901014",
				"nrreffak=", "korekta=Nie", "kodkreskowy=KK1", "fakturaZaksiegowana=Nie", "kwbrutto=354.00", "weryfikujacy3=prac1",
				"t1typdost=KRAJ;KRAJ", "t1kodvat=23;8", "t1kwnetto=200.00;100.00", "t1kwvat=46.00;8.00", "t1datvat=2024-04-03;2024-04-03",
				"t3typlinii=NPZ;NPZ;NPZ", "t3pseudo=TRANSP;NIEEKSP;", "t3akonto=402-01;409-01;402-02", "t3bmpk=100;300;200",
				"t3ccode=OPCJA;;", "t3dasort=;;", "t3eobiekt=;;", "t3fcode=;;", "t3gcode=;;", "t3hcode=;;", "t3iproj=;;", "t3jhandl=;;BLOKADA",
				"t3ilosc=1;1;2", "t3wartoscnetto=150.00;50.00;100.00", "t3idliniivat=1;1;2", "t3uwagi=Transport;Roznice;Uslugi",
				"t3zlecrobocze=ZS/1;;12345", "t2datplat=2024-06-01;2024-05-02", "t2kwota=100;254.00", "t2zautory=Blokada;Autoryzowane"));
		for (String m : more) {
			v.removeIf(x -> x.split("[:=]")[0].equals(m.split("[:=]")[0]));
			v.add(m);
		}
		return start(v.toArray(new String[0]));
	}

	/** A supplier in IFS. */
	public static void supplier(String id) throws Exception {
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.supplier_info (supplier_id, name, association_no, country) values (?, ?, ?, 'PL')",
				id, "Dostawca " + id, "NIP" + id);
	}

	/** Runs the tool agent of this package on the process with the parameter bindings; answers what it printed. */
	public static String agent(String agent, String[] ids, String... bindings) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("toolagent", PKG + agent, ids[0], ids[1]));
		args.addAll(Arrays.asList(bindings));
		return TestHost.run(args.toArray(new String[0]));
	}

	/** Sets a String variable of the process, as a form would. */
	public static void set(String processId, String name, String value) {
		Map<String, Object> context = context(processId);
		context.put(name, value);
		ServiceFactory.getProcessService().setProcessContext(processId, context);
	}

	public static Map<String, Object> context(String processId) {
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	public static String var(String processId, String name) {
		Object value = context(processId).get(name);
		return value == null ? null : value.toString();
	}

	public static String comments(String processId) {
		return String.join("\n", ProcessStore.comments(processId));
	}
}
