/*
 * Runs the pobranieDanychDoSciezkiAkceptacji tool agent on zlom_rdel settlement processes and
 * checks the approval variables it writes. Each test builds a fresh structure with
 * DelegacjeFixtures: a company unit with one department, positions chained through
 * higherpositionid, and optional limit and board rows. It then starts the process and calls run
 * once. The first test also checks the accountants found by role and the archive files kept in
 * step with t3docid. The second covers a requester with no superior, and the third an amount that
 * does not parse.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import static com.talrarex.util.extension.P0031.RozliczenieDelegacji.DelegacjeFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.valdador.pwfl.workflow.process.ProcessStore;

import host.HostDatabase;
import host.TestHost;

/**
 * The approval path of a settlement: superior, authoriser, acceptor and accountants from the
 * structure and the company's limits, and the invoices attached to the process.
 */
class PobranieDanychDoSciezkiAkceptacjiTest {

	private static final String AGENT = "com.talrarex.util.extension.P0031.RozliczenieDelegacji.pobranieDanychDoSciezkiAkceptacji";

	/**
	 * Runs the agent on the process and activity in ids and returns the runner's output, which
	 * holds the OUT lines the error test searches.
	 */
	private static String run(String[] ids) throws Exception {
		return TestHost.run("toolagent", AGENT, ids[0], ids[1], "processId", "activityId", "transaction", "akcja");
	}

	/**
	 * A zero superiorLimit writes no limit row at all; the board logins are written in the order
	 * given.
	 */
	private static void limits(String company, long superiorLimit, long boardLimit, String... board) throws Exception {
		if (superiorLimit > 0) {
			TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO pm_vt_tab_limit_wniosek (kol_spolka, kol_limit_przel, kol_limit_cz)"
					+ " VALUES (?, ?, ?)", company, superiorLimit, boardLimit);
		}
		for (String login : board) {
			TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO pm_vt_tab_czlon_zarz (kol_spolka, kol_login) VALUES (?, ?)", company, login);
		}
	}

	@Test
	void amountAboveTheLimitsNeedsTheSuperiorsSuperiorAndABoardMember() throws Exception {
		String n = unique();
		String company = "S" + n;
		long dept = unit("H" + n, unit(company, null));
		// The director tops the chain, the manager reports to the director, and the requester to
		// the manager.
		long director = position("Dyrektor", "DYR", user("d" + n, "Ewa", "Dyrektor", "2"), dept, null);
		long manager = position("Kierownik", "KIE", user("s" + n, "Adam", "Kierownik", "3"), dept, director);
		position("Handlowiec", "HAN", user("r" + n, "Jan", "Kowalski", "4"), dept, manager);
		role(position("Ksiegowa", "KS", user("k1" + n, "Ola", "A", "5"), dept, null), "rDelKsiegowosc");
		role(position("Ksiegowa", "KS", user("k2" + n, "Iza", "B", "6"), dept, null), "rDelKsiegowosc");
		// an accountant of another company is not this company's
		role(position("Ksiegowa", "KS", user("k3" + n, "Jan", "C", "7"), unit("O" + n, unit("X" + n, null)), null), "rDelKsiegowosc");
		// the requester is on the board too, listed last: the board member accepting is the other one
		limits(company, 5000, 10000, "p" + n, "r" + n);
		long keep = invoiceDocument("Nr faktury", "FV/1/" + n);
		long added = invoiceDocument("Nr faktury", "FV/2/" + n);
		long dropped = invoiceDocument("Nr faktury", "FV/3/" + n);
		// bufDocId lists keep and dropped, t3docid lists keep and added; sumawydpln 7000 is above
		// the superior limit of 5000.
		String[] ids = TestHost.startProcess("zlom_rdel", "spolka=" + company, "przelozony=", "idroz=R/" + n,
				"wnioskujacy=r" + n, "idpracd=r" + n, "sumawydpln=7000", "t1kraj=Polska;Niemcy", "t1srlok=auto;auto",
				"t1idwniosk=ZAL/1;DEL/2", "listaKsiegowych=", "DocIds=", "bufDocId=" + keep + ";" + dropped,
				"t3docid=" + keep + ";" + added);
		// Only keep and dropped are attached before the run.
		for (long file : new long[] {keep, dropped}) {
			TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO archive_process_files (fileid, processid) VALUES (?, ?)", file, ids[0]);
		}

		run(ids);

		// The manager is the superior and the director authorises; p, the board member who is not
		// the requester, accepts.
		assertEquals("s" + n + "|d" + n + "|p" + n + "|nie|nie|nie",
				values(ids[0], "przelozony", "autoryzujacy", "akceptujacy", "pomijamy4", "pomijamy6", "pomijamy8"));
		// k3 is missing from both lists, and bufDocId now equals t3docid.
		assertEquals("k1" + n + ";k2" + n + "|k1" + n + ";k2" + n + "|" + keep + ";" + added,
				values(ids[0], "ksiegowy", "listaKsiegowych", "bufDocId"));
		// dropped is detached and added is attached, so the attachments match t3docid.
		assertEquals("[{fileid=" + keep + "}, {fileid=" + added + "}]", TestHost.query(HostDatabase.PLATFORM,
				"SELECT fileid FROM archive_process_files WHERE processid = ? ORDER BY fileid", ids[0]).toString());
	}

	@Test
	void requesterWithoutSuperiorSkipsSuperiorAndAuthorisationButNotAFlight() throws Exception {
		String n = unique();
		String company = "G" + n;
		long dept = unit("H" + n, unit(company, null));
		// A GWIAZDKA position with no user is the only superior the requester has.
		long star = position("Zarzad", "GWIAZDKA", null, dept, null);
		position("Prezes", "PRE", user("r" + n, "Jan", "Prezes", "1"), dept, star);
		// no limits for the company; the requester is removed from the board members
		limits(company, 0, 0, "r" + n, "p" + n);
		String[] ids = TestHost.startProcess("zlom_rdel", "spolka=" + company, "przelozony=", "idroz=R/" + n,
				"wnioskujacy=r" + n, "idpracd=r" + n, "sumawydpln=100", "t1kraj=Polska;Polska", "t1srlok=auto;samolot",
				"t1idwniosk=ZAL/1;DEL/2", "DocIds=", "bufDocId=", "t3docid=");

		run(ids);

		// The requester becomes his own superior, pomijamy4 and pomijamy6 are tak, pomijamy8 stays
		// nie for the samolot leg, and ksiegowy is empty because no accountant was made for this
		// company.
		assertEquals("r" + n + "|tak|tak|nie|p" + n + "|",
				values(ids[0], "przelozony", "pomijamy4", "pomijamy6", "pomijamy8", "akceptujacy", "ksiegowy"));
	}

	@Test
	void anAmountThatIsNoNumberEndsInError() throws Exception {
		String n = unique();
		String company = "E" + n;
		long dept = unit("H" + n, unit(company, null));
		long manager = position("Kierownik", "KIE", user("s" + n, "Adam", "Kierownik", "3"), dept, null);
		position("Handlowiec", "HAN", user("r" + n, "Jan", "Kowalski", "4"), dept, manager);
		// sumawydpln is written with a space and a decimal comma.
		String[] ids = TestHost.startProcess("zlom_rdel", "spolka=" + company, "przelozony=", "idroz=R/" + n,
				"wnioskujacy=r" + n, "idpracd=r" + n, "sumawydpln=1 000,00", "DocIds=", "bufDocId=", "t3docid=");

		String out = run(ids);

		assertTrue(out.contains("OUT akcja = blad"), out);
		assertTrue(ProcessStore.comments(ids[0]).toString().contains("Wystąpił błąd podczas pobierania ścieżki akceptacji"),
				ProcessStore.comments(ids[0]).toString());
		// The superior stays empty after the error.
		assertEquals("", values(ids[0], "przelozony"));
	}
}
