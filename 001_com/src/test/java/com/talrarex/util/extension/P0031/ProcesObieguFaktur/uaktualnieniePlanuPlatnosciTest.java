/*
 * Runs the uaktualnieniePlanuPlatnosci agent on invoice processes started by Faktury.start, whose
 * table variables are semicolon-separated columns: position i of every t3 variable is line i of
 * the invoice. The first test checks the payment table t2 rebuilt from the gross amount and the
 * A-accounts filled from pm_vt_kontaa_b. It also checks which forwarding order lines in MySQL the
 * invoice takes or gives back. The second test shows an apostrophe in the invoice number reaching
 * NR_FAKTURY, and the third starts a process lacking most variables to reach the error path.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/** The payment table rebuilt from the invoice, A-accounts from B-MPK, forwarding orders marked in MySQL. */
class uaktualnieniePlanuPlatnosciTest {

	private static final String[] BINDINGS = {"processId", "activityId", "akcja", "transaction"};

	@Test
	void rebuildsThePaymentTableFillsAccountsAndMarksTheInvoicedOrders() throws Exception {
		String s = Faktury.uniq();
		String c = "U" + s;
		// Maps B-MPK 100 to A-account 402-01 for this company only; B-MPK 999 has no row.
		TestHost.sql(HostDatabase.PLATFORM, "insert into pm_vt_kontaa_b (id, spolka, segmentb, segmenta) values (?, ?, '100', '402-01')",
				System.nanoTime(), c);
		String[] ids = Faktury.start("spolka=" + c, "nrfak=FV/UPP/" + s, "korekta=Nie", "kwbrutto=1230.00", "termplat=2024-05-10",
				"kwotaDoZablokowaniaLiczba=200,50", "t1procpodatku=23;8", "t3pseudo=KOR1;;;", "t3wartoscnetto=100.00;50.00;500.00;400.00",
				"t3akonto=;;WYBIERZ;", "t3bmpk=100;;999;100", "t3typlinii=NPZ;PZ;NPZ;PZ", "t3opis=;Fracht;Fracht;Stawka",
				"t3zlecrobocze=;ZS" + s + "/W/1;ZS" + s + "/X/1;ZS" + s + "/Y", "t3ilosc=1;1;2;1");
		String insert = "insert into zlecenia_spedycyjne (NR_ZLECENIA, NR_LINII, NR_FULL_ORDERS_LINE, SPOLKA, DOSTAWCA, PROCESSID, STATUS)"
				+ " values (?, ?, ?, ?, 'D1', ?, ?)";
		// the only line of its order, before a line of another order
		TestHost.sql(HostDatabase.MYSQL, insert, "ZS" + s + "/W", 1, "ZS" + s + "/W/1", c, null, 0);
		// X/1 is already held by this process with STATUS 1, while X/2 of the same order is free
		// and not on the invoice.
		TestHost.sql(HostDatabase.MYSQL, insert, "ZS" + s + "/X", 1, "ZS" + s + "/X/1", c, ids[0], 1);
		TestHost.sql(HostDatabase.MYSQL, insert, "ZS" + s + "/X", 2, "ZS" + s + "/X/2", c, null, 0);
		TestHost.sql(HostDatabase.MYSQL, insert, "ZS" + s + "/Y", null, "ZS" + s + "/Y", c, null, 0);
		// held by the process before, no longer on the invoice
		TestHost.sql(HostDatabase.MYSQL, insert, "ZS" + s + "/Z", null, "ZS" + s + "/Z", c, ids[0], 1);

		Faktury.agent("uaktualnieniePlanuPlatnosci", ids, BINDINGS);

		// KOR line 100 + 23 % after 180 days, the blocked 200,50 after 30 days, the rest when due
		assertEquals("ok", Faktury.var(ids[0], "akcja"));
		// 2024-05-10 plus 180 days is 2024-11-06, and plus 30 days is 2024-06-09.
		assertEquals("2024-11-06;2024-06-09;2024-05-10", Faktury.var(ids[0], "t2datplat"));
		// The rest is 1230.00 − 123.0 − 200.50 = 906.5; the blocked amount was given with a
		// decimal comma.
		assertEquals("123.0;200.50;906.5", Faktury.var(ids[0], "t2kwota"));
		assertEquals("Korekta;Blokada;Autoryzowane", Faktury.var(ids[0], "t2zautory"));
		// NPZ lines only; an unknown B-MPK leaves WYBIERZ
		assertEquals("402-01;;WYBIERZ;", Faktury.var(ids[0], "t3akonto"));
		// Each invoiced line gets STATUS 2 and its line net as CENA_FAKTURY (50.00, 500.00,
		// 400.00). STATUS_ZLECENIA is 1 for W/1 and Y, whose orders have no other line, and 0 for
		// X/1, whose order also has the uninvoiced X/2; Z is given back.
		assertEquals("[{NR_FULL_ORDERS_LINE=ZS" + s + "/W/1, PROCESSID=" + ids[0] + ", STATUS=2, STATUS_ZLECENIA=1, CENA_FAKTURY=50.00},"
				+ " {NR_FULL_ORDERS_LINE=ZS" + s + "/X/1, PROCESSID=" + ids[0] + ", STATUS=2, STATUS_ZLECENIA=0, CENA_FAKTURY=500.00},"
				+ " {NR_FULL_ORDERS_LINE=ZS" + s + "/X/2, PROCESSID=null, STATUS=0, STATUS_ZLECENIA=0, CENA_FAKTURY=null},"
				+ " {NR_FULL_ORDERS_LINE=ZS" + s + "/Y, PROCESSID=" + ids[0] + ", STATUS=2, STATUS_ZLECENIA=1, CENA_FAKTURY=400.00},"
				+ " {NR_FULL_ORDERS_LINE=ZS" + s + "/Z, PROCESSID=null, STATUS=0, STATUS_ZLECENIA=0, CENA_FAKTURY=null}]",
				TestHost.query(HostDatabase.MYSQL, "select NR_FULL_ORDERS_LINE, PROCESSID, STATUS, STATUS_ZLECENIA, CENA_FAKTURY"
						+ " from zlecenia_spedycyjne where SPOLKA = ? order by 1", c).toString());
	}

	@Test
	void anInvoiceNumberWithAnApostropheMarksItsOrder() throws Exception {
		String s = Faktury.uniq();
		String c = "U" + s;
		String[] ids = Faktury.start("spolka=" + c, "nrfak=FV/O'B/" + s, "korekta=Nie", "kwbrutto=123.00", "termplat=2024-05-10",
				"kwotaDoZablokowaniaLiczba=", "t1procpodatku=23", "t3pseudo=", "t3wartoscnetto=100.00", "t3akonto=", "t3bmpk=",
				"t3typlinii=PZ", "t3opis=Fracht", "t3zlecrobocze=ZS" + s + "/W", "t3ilosc=1");
		// The order line is inserted with no PROCESSID and STATUS 0, so only the run can set both
		// columns checked below.
		TestHost.sql(HostDatabase.MYSQL, "insert into zlecenia_spedycyjne (NR_ZLECENIA, NR_FULL_ORDERS_LINE, SPOLKA, DOSTAWCA, STATUS)"
				+ " values (?, ?, ?, 'D1', 0)", "ZS" + s + "/W", "ZS" + s + "/W", c);

		Faktury.agent("uaktualnieniePlanuPlatnosci", ids, BINDINGS);

		assertEquals("[{NR_FAKTURY=FV/O'B/" + s + ", STATUS=2}]", TestHost.query(HostDatabase.MYSQL,
				"select NR_FAKTURY, STATUS from zlecenia_spedycyjne where SPOLKA = ?", c).toString());
	}

	@Test
	void aMissingVariableGoesBackToTheVerifierWithAComment() throws Exception {
		String[] ids = Faktury.start("nrfak=FV/BLAD", "kwbrutto=100", "weryfikujacy3=prac1");

		Faktury.agent("uaktualnieniePlanuPlatnosci", ids, BINDINGS);

		assertEquals("blad", Faktury.var(ids[0], "akcja"));
		// The error sends the task back to the weryfikujacy3 user, prac1.
		assertEquals("prac1", Faktury.var(ids[0], "assignment"));
		assertTrue(Faktury.comments(ids[0]).contains("Błąd podczas uatualniania tabeli płatności"), Faktury.comments(ids[0]));
	}
}
