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
final class Faktury {

	static final String PKG = "com.talrarex.util.extension.P0031.ProcesObieguFaktur.";

	/** A new key suffix: digits of the clock, unique per test run. */
	static String uniq() {
		return Long.toString(System.nanoTime() % 1000000000000L, 36).toUpperCase();
	}

	/**
	 * Company c (OU c above departments c-ZAK and c-KS) with the users prac|kanc|ksieg|szef + s:
	 * prac (pracownikSpolki, c-ZAK, under szef), kanc (kancelariaSpolki), ksieg (ksiegowoscCentralna).
	 */
	static void company(String c, String s) throws Exception {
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
	static void position(String login, String ou, String higher, String role) throws Exception {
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
	static String[] start(String... variables) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("zlom_fak"));
		args.addAll(Arrays.asList(variables));
		return TestHost.startProcess(args.toArray(new String[0]));
	}

	/** Runs the tool agent of this package on the process with the parameter bindings; answers what it printed. */
	static String agent(String agent, String[] ids, String... bindings) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("toolagent", PKG + agent, ids[0], ids[1]));
		args.addAll(Arrays.asList(bindings));
		return TestHost.run(args.toArray(new String[0]));
	}

	static Map<String, Object> context(String processId) {
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	static String var(String processId, String name) {
		Object value = context(processId).get(name);
		return value == null ? null : value.toString();
	}

	static String comments(String processId) {
		return String.join("\n", ProcessStore.comments(processId));
	}
}
