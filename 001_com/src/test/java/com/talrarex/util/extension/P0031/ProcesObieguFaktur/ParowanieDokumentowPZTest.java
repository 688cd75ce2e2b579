/*
 * Drives the ParowanieDokumentowPZ agent against PZ receipts seeded in the IFS database. It then
 * checks what the agent writes back: process variables read through Faktury.context, and rows in
 * the platform pzdata table. companyAndOpenPz seeds one supplier order once for the whole class.
 * pair starts an invoice for that supplier and runs the agent, so a test calls pair (or
 * Faktury.start and Faktury.agent) before it reads any outcome.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * Automatic pairing of invoice lines with the supplier's open PZ (IFS2003: by advice, then by
 * delivery document) and the route that follows.
 */
class ParowanieDokumentowPZTest {

	/**
	 * S is appended to every company, supplier, order and advice key created here, and the
	 * expected strings are built from it too.
	 */
	private static final String S = Faktury.uniq();
	private static final String C = "R" + S;

	/** Company C; supplier D-S with order O-S (B-MPK 100): line 1 of 10 t and 5 t at 1000, advice A1; line 2 of 2 t at 5000, advice A2. */
	@BeforeAll
	static void companyAndOpenPz() throws Exception {
		Faktury.company(C, S);
		Faktury.supplier("D-" + S);
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.purchase_order (order_no, company, vendor_no, authorize_code, created_by) values (?, ?, ?, '100', 'jan')",
				"O-" + S, C, "D-" + S);
		String line = "insert into ifsapp.purchase_order_line (order_no, line_no, part_no, description, buy_unit_meas, buy_unit_price) values (?, ?, ?, 'Złom', 't', ?)";
		TestHost.sql(HostDatabase.IFS, line, "O-" + S, "1", "ZLOM-S", 1000);
		TestHost.sql(HostDatabase.IFS, line, "O-" + S, "2", "ZLOM-A", 5000);
		// Each receipt fixes qty_arrived, its advice, a receipt_reference that later appears in
		// pzdata as nrwagonu, and approval_blocked; only the single receipt of advice A2 is
		// blocked.
		String receipt = "insert into ifsapp.purchase_receipt (order_no, line_no, release_no, receipt_no, qty_arrived, advice_id, receipt_reference, approval_blocked)"
				+ " values (?, ?, '1', ?, ?, ?, ?, ?)";
		TestHost.sql(HostDatabase.IFS, receipt, "O-" + S, "1", 1, 10, "A1-" + S, "W101", false);
		TestHost.sql(HostDatabase.IFS, receipt, "O-" + S, "1", 2, 5, "A1-" + S, "W102", false);
		TestHost.sql(HostDatabase.IFS, receipt, "O-" + S, "2", 1, 2, "A2-" + S, "W201", true);
	}

	/**
	 * Starts an IFS2003 invoice of supplier D-S in PLN and runs the agent. Quantities and values
	 * are ';'-separated per line, and t3typlinii is left empty for both lines. Callers pass
	 * kwnetto equal to the sum of wartosc, e.g. 15000.00 = 10000.00 + 5000.00.
	 */
	private static String[] pair(String kwnetto, String ilosc, String wartosc) throws Exception {
		String[] ids = Faktury.start("spolka=" + C, "ifs=IFS2003", "dostawca=D-" + S, "waluta=PLN", "kwnetto=" + kwnetto, "kodpracownika=",
				"t1kodvat=23", "status_parowania=", "t3jednomiary=t;t", "t3ilosc=" + ilosc, "t3wartoscnetto=" + wartosc, "t3typlinii=;");
		Faktury.agent("ParowanieDokumentowPZ", ids, "processId", "activityId");
		return ids;
	}

	@Test
	void linesMatchingOneAdviceArePairedWithItsPzAndGoToBooking() throws Exception {
		// 10 t and 5 t at 1000 give 10000 and 5000, the same quantities as the two receipts of
		// advice A1, so both lines pair with that advice.
		String[] ids = pair("15000.00", "10;5", "10000.00;5000.00");

		Map<String, Object> ctx = Faktury.context(ids[0]);
		assertEquals("Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'", ctx.get("status_parowania"));
		assertEquals("zakonczono_parowanie|true|7|ksieg" + S + "|prac" + S + "|kanc" + S, ctx.get("Akcja") + "|" + ctx.get("zZZ") + "|"
				+ ctx.get("kierunek") + "|" + ctx.get("assignment") + "|" + ctx.get("weryfikujacy3") + "|" + ctx.get("weryfikujacy2"));
		// the lines become the PZ, B-MPK of the order without the IFS2003 code-part letter
		assertEquals("PZ;PZ|10;5|1000;1000|10000.0;5000.0|100;100|Zgodne_z_ZZ[O-" + S + "^1^1^1];Zgodne_z_ZZ[O-" + S + "^1^1^2]",
				ctx.get("t3typlinii") + "|" + ctx.get("t3ilosc") + "|" + ctx.get("t3cenajednnetto") + "|" + ctx.get("t3wartoscnetto") + "|"
						+ ctx.get("t3bmpk") + "|" + ctx.get("t3uwagi"));
		// Each paired line leaves one pzdata row. nrzamowienia joins order, line, release and
		// receipt numbers with '^' (receipt 2 gives ^1^1^2), and nrwagonu is the
		// receipt_reference.
		assertEquals("[{nrzamowienia=O-" + S + "^1^1^1, nrwagonu=W101, idawiza=A1-" + S + ", nowailosc=10, nowacenajd=1000},"
				+ " {nrzamowienia=O-" + S + "^1^1^2, nrwagonu=W102, idawiza=A1-" + S + ", nowailosc=5, nowacenajd=1000}]",
				TestHost.query(HostDatabase.PLATFORM, "select nrzamowienia, nrwagonu, idawiza, nowailosc, nowacenajd from pzdata"
						+ " where processid = ? order by id", ids[0]).toString());
	}

	@Test
	void aBlockedPzHoldsThePairingAndLinesNotMatchingTheHeaderSkipIt() throws Exception {
		// 2 t worth 10000 matches the one receipt of A2 (2 t at 5000), but that receipt is
		// approval_blocked, so the route asks for pairing again instead of ending it.
		String[] blocked = pair("10000.00", "2", "10000.00");
		Map<String, Object> ctx = Faktury.context(blocked[0]);
		assertEquals("Nie wszystkie PZ są zatwierdzone|ponowne_parowanie|1a|kanc" + S, ctx.get("status_parowania") + "|" + ctx.get("Akcja") + "|"
				+ ctx.get("kierunek") + "|" + ctx.get("assignment"));

		// 10 t and 4 t cannot be grouped onto A1's 10 t and 5 t receipts, so pairing ends with
		// kierunek 3 and t3ilosc and t3typlinii are cleared.
		String[] mismatch = pair("15000.00", "10;4", "10000.00;4000.00");
		ctx = Faktury.context(mismatch[0]);
		assertEquals("Brak zgodności pogrupowanej ilości otwartych PZ a ilościami wynikającymi z faktury|zakonczono_parowanie|3|kanc" + S + "||",
				ctx.get("status_parowania") + "|" + ctx.get("Akcja") + "|" + ctx.get("kierunek") + "|" + ctx.get("assignment") + "|"
						+ ctx.get("t3ilosc") + "|" + ctx.get("t3typlinii"));
		// Neither the blocked nor the mismatched invoice writes pzdata rows.
		assertEquals(0, TestHost.query(HostDatabase.PLATFORM, "select 1 from pzdata where processid in (?, ?)", blocked[0], mismatch[0]).size());
	}

	@Test
	void aUnitWhoseSearchRanOutOfTimeLeavesTheWholeInvoiceUnpaired() throws Exception {
		// supplier T-S: 1 t at 1000 (advice B0), 14 small PZ of 0.01 t at 60000 (advices B1..B14), 50 kg at 10 (advice K)
		Faktury.supplier("T-" + S);
		TestHost.sql(HostDatabase.IFS, "insert into ifsapp.purchase_order (order_no, company, vendor_no, authorize_code, created_by) values (?, ?, ?, '100', 'jan')",
				"T-" + S, C, "T-" + S);
		// Order lines use units t and kg, matching the invoice's t3jednomiary=t;kg, so each unit
		// has candidates of its own.
		String line = "insert into ifsapp.purchase_order_line (order_no, line_no, part_no, description, buy_unit_meas, buy_unit_price) values (?, ?, ?, 'Złom', ?, ?)";
		TestHost.sql(HostDatabase.IFS, line, "T-" + S, "1", "ZLOM-T", "t", 1000);
		TestHost.sql(HostDatabase.IFS, line, "T-" + S, "2", "ZLOM-M", "t", 60000);
		TestHost.sql(HostDatabase.IFS, line, "T-" + S, "3", "ZLOM-K", "kg", 10);
		String receipt = "insert into ifsapp.purchase_receipt (order_no, line_no, release_no, receipt_no, qty_arrived, advice_id, receipt_reference, approval_blocked)"
				+ " values (?, ?, '1', ?, ?, ?, ?, false)";
		TestHost.sql(HostDatabase.IFS, receipt, "T-" + S, "1", 1, 1, "B0-" + S, "V0");
		for (int i = 1; i <= 14; i++) {
			TestHost.sql(HostDatabase.IFS, receipt, "T-" + S, "2", i, 0.01, "B" + i + "-" + S, "V" + i);
		}
		TestHost.sql(HostDatabase.IFS, receipt, "T-" + S, "3", 1, 50, "K-" + S, "VK");
		// Row 7 of pm_vt_procfakconfig is set to 0 only around this run. The finally puts back 5
		// even when start or the agent throws, so the shared row is restored for other tests.
		TestHost.sql(HostDatabase.PLATFORM, "update pm_vt_procfakconfig set configval = '0' where configid = 7");
		String[] ids;
		try {
			ids = Faktury.start("spolka=" + C, "ifs=IFS2003", "dostawca=T-" + S, "waluta=PLN", "kwnetto=1500.00", "kodpracownika=", "t1kodvat=23",
					"status_parowania=", "t3jednomiary=t;kg", "t3ilosc=1;50", "t3wartoscnetto=1000.00;500.00", "t3typlinii=;");
			Faktury.agent("ParowanieDokumentowPZ", ids, "processId", "activityId");
		} finally {
			TestHost.sql(HostDatabase.PLATFORM, "update pm_vt_procfakconfig set configval = '5' where configid = 7");
		}
		assertEquals("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania",
				Faktury.context(ids[0]).get("status_parowania"));
		// No pzdata row is written at all, not even for the 1 t line that alone matches receipt
		// B0.
		assertEquals(0, TestHost.query(HostDatabase.PLATFORM, "select 1 from pzdata where processid = ?", ids[0]).size());
	}
}
