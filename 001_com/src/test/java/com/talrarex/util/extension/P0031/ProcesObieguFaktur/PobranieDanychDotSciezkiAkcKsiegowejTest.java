/*
 * Runs the PobranieDanychDotSciezkiAkcKsiegowej agent on invoice processes and checks how it fills
 * the acceptance and authorisation variables. company() prepares, once, the second superior, the
 * company limits and the company acceptor. path starts a default invoice and runs the agent; route
 * flattens six outcome variables into one string so each case is a single assertion. The
 * purchase-order test builds its order processes and pzdata rows by hand and reruns the agent on
 * the same process.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/** Who accepts and who authorises a booked invoice for payment, or whether both steps are skipped. */
class PobranieDanychDotSciezkiAkcKsiegowejTest {

	private static final String S = Faktury.uniq();
	private static final String C = "A" + S;

	/** Company C; prac also works in C-KS under ksieg, so has two superiors; limits 5 % / 1000 PLN; acceptor akc. */
	@BeforeAll
	static void company() throws Exception {
		Faktury.company(C, S);
		// A second position in C-KS gives prac the superior ksieg besides the usual one, which is
		// why the verifier test accepts two names.
		Faktury.position("prac" + S, C + "-KS", "ksieg" + S, null);
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_vt_pof_limity (id, spolka, wartosc_procentowa, wartosc_pln) values (?, ?, 5, 1000)",
				System.nanoTime(), C);
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_vt_procfakakceptujacy (id, kol_spolka, kol_login) values (?, ?, ?)",
				System.nanoTime(), C, "akc" + S);
	}

	/**
	 * The defaults describe three NPZ lines of 900, 40 and 60 out of 1000 net at rate 1. more is
	 * appended after them, and tests pass names already set, such as weryfikujacy3 and kurs, to
	 * change them. processId is added so callers can read the comments.
	 */
	private static Map<String, Object> path(String... more) throws Exception {
		String[] vars = {"spolka=" + C, "t3pseudo=;;", "t3typlinii=NPZ;NPZ;NPZ", "kodpracownika=", "kwbrutto=1230.00", "metplatnosci=PRZELEW",
				"kwnetto:Double=1000", "kurs:Double=1", "t3wartoscnetto=900;40;60", "weryfikujacy3=prac" + S, "ksiegowy=ksieg" + S};
		String[] all = Arrays.copyOf(vars, vars.length + more.length);
		System.arraycopy(more, 0, all, vars.length, more.length);
		String[] ids = Faktury.start(all);
		Faktury.agent("PobranieDanychDotSciezkiAkcKsiegowej", ids, "processId", "activityId", "transaction");
		Map<String, Object> ctx = Faktury.context(ids[0]);
		ctx.put("processId", ids[0]);
		return ctx;
	}

	/**
	 * Missing variables print as "null", so an empty field in an expected string means the agent
	 * stored an empty value.
	 */
	private static String route(Map<String, Object> ctx) {
		return ctx.get("Akcja") + "|" + ctx.get("akceptacjaAutomatyczna") + "|" + ctx.get("autoryzacjaAutomatyczna") + "|" + ctx.get("akceptujacy")
				+ "|" + ctx.get("autoryzujacy") + "|" + ctx.get("assignment");
	}

	@Test
	void withoutPzTheCompanyAcceptorAcceptsAndTheVerifiersSuperiorAuthorises() throws Exception {
		Map<String, Object> ctx = path();
		// the superiors come ";"-joined; the last of them authorises
		String superior = ctx.get("autoryzujacy").toString();
		// Which superior comes last is not fixed by the setup, so either is accepted and then
		// expected as both authoriser and assignee.
		assertTrue(Arrays.asList("szef" + S, "ksieg" + S).contains(superior), superior);
		assertEquals("do autoryzacji|nie|nie|akc" + S + "|" + superior + "|" + superior, route(ctx));

		// no superior: the process administrators authorise, with a comment
		ctx = path("weryfikujacy3=ksieg" + S);
		assertTrue(Faktury.comments(ctx.get("processId").toString()).contains("Brak zdefiniowanego przelozonego dla uzytkownika: ksieg" + S),
				Faktury.comments(ctx.get("processId").toString()));
	}

	@Test
	void withPzTheLastTwoApproversOfThePurchaseOrderAuthoriseAndAccept() throws Exception {
		// ZZ1 is approved by prac, szef and ksieg in that order, ZZ2 by szef alone. Both order
		// processes are set to state 1000003 directly instead of being run.
		for (String order : new String[] {"ZZ1-" + S, "ZZ2-" + S}) {
			String approvers = order.startsWith("ZZ1") ? "prac" + S + ",szef" + S + ",ksieg" + S : "szef" + S;
			String zz = TestHost.startProcess("zamZakupu", "status=Zatwierdzone", "nrZZ=" + order, "osobyKtoreZaakceptowaly=" + approvers)[0];
			TestHost.sql(HostDatabase.PLATFORM, "update processes set state = 1000003 where id = ?", zz);
		}
		String[] ids = Faktury.start("spolka=" + C, "t3pseudo=;TRANSP", "t3typlinii=PZ;NPZ", "kodpracownika=", "kwbrutto=100", "metplatnosci=PRZELEW",
				"ksiegowy=ksieg" + S);
		String pz = "insert into pzdata (processid, nrzamowienia, ilosc, nowailosc, cenajd, nowacenajd) values (?, ?, '10', ?, '5', '5')";
		TestHost.sql(HostDatabase.PLATFORM, pz, ids[0], "ZZ2-" + S + "^1^1^1", "10");
		// of PZ from two orders the last one with a changed value names the order
		TestHost.sql(HostDatabase.PLATFORM, pz, ids[0], "ZZ1-" + S + "^1^1^1", "8");
		Faktury.agent("PobranieDanychDotSciezkiAkcKsiegowej", ids, "processId", "activityId", "transaction");
		// With ZZ1 naming the order, its last approver ksieg accepts and the one before, szef,
		// authorises; the assignment follows the authoriser.
		assertEquals("do autoryzacji|nie|nie|ksieg" + S + "|szef" + S + "|szef" + S, route(Faktury.context(ids[0])));

		// one approver only: accepts and authorises, acceptance is skipped
		TestHost.sql(HostDatabase.PLATFORM, "delete from pzdata where processid = ? and nrzamowienia like 'ZZ1%'", ids[0]);
		// Only ZZ2's row is left, with nowailosc 10 equal to ilosc, so ZZ2 names the order when
		// the agent runs again on the same ids.
		Faktury.agent("PobranieDanychDotSciezkiAkcKsiegowej", ids, "processId", "activityId", "transaction");
		assertEquals("do autoryzacji|tak|nie|szef" + S + "|szef" + S + "|szef" + S, route(Faktury.context(ids[0])));
	}

	@Test
	void forwardingOrdersWithFewOtherLinesSkipBothStepsWithinTheCompanyLimits() throws Exception {
		// NPZ line 40 of 1000 net: 4 %, 160 PLN
		assertEquals("do platnosci|tak|tak|||ksieg" + S, route(path("t3opis=Fracht;;Stawka", "kurs:Double=4")));
		// 1200 PLN is over the limit
		assertTrue(route(path("t3opis=Fracht;;Stawka", "kurs:Double=30")).startsWith("do autoryzacji|nie|nie|akc" + S));
	}
}
