/*
 * Runs UpdateOrderShippingInMySql.execute once over five invoice processes, each with a
 * pm_cust_processfakid row and one forwarding order line in MySQL held through PROCESSID.
 * Cancelled and booked both get state 1000003 and differ only by fakturaZaksiegowana=Tak, while
 * aborted gets 1000010. Running keeps its start state, and deleted is an id with no process behind
 * it. Freed lines lose PROCESSID and NR_FAKTURY and have both statuses at 0, and their
 * pm_cust_processfakid row gets data_wyczyszczenia; the other lines keep their values and their
 * rows stay uncleared.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur.plannedTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;

/**
 * The scheduled task frees the forwarding orders held by invoice processes that were cancelled,
 * aborted or deleted, once, and leaves those of running and booked invoices.
 */
class UpdateOrderShippingInMySqlTest {

	@Test
	void freesTheOrdersOfCancelledAbortedAndDeletedInvoiceProcesses() throws Exception {
		// A base-36 nanoTime suffix keeps the invoice numbers and the deleted id apart from rows
		// left by earlier runs.
		String s = Long.toString(System.nanoTime(), 36);
		String cancelled = TestHost.startProcess("zlom_fak", "nrfak=FV/A/" + s)[0];
		String aborted = TestHost.startProcess("zlom_fak", "nrfak=FV/B/" + s)[0];
		String running = TestHost.startProcess("zlom_fak", "nrfak=FV/C/" + s)[0];
		String booked = TestHost.startProcess("zlom_fak", "nrfak=FV/D/" + s, "fakturaZaksiegowana=Tak")[0];
		String deleted = "usuniety_" + s;
		for (String p : new String[] {cancelled, aborted, running, booked, deleted}) {
			TestHost.sql(HostDatabase.PLATFORM, "insert into pm_cust_processfakid (processid) values (?)", p);
			// NR_FULL_ORDERS_LINE is ZS/ plus the process id, the key the checks below use to find
			// each line.
			TestHost.sql(HostDatabase.MYSQL, "insert into zlecenia_spedycyjne (NR_ZLECENIA, NR_FULL_ORDERS_LINE, SPOLKA, DOSTAWCA,"
					+ " NR_FAKTURY, PROCESSID, STATUS, STATUS_ZLECENIA) values (?, ?, 'ZL', 'D1', 'FV', ?, 2, 1)", "ZS/" + p, "ZS/" + p, p);
		}
		// a second line of the cancelled invoice's order, held by the running invoice
		TestHost.sql(HostDatabase.MYSQL, "insert into zlecenia_spedycyjne (NR_ZLECENIA, NR_FULL_ORDERS_LINE, SPOLKA, DOSTAWCA,"
				+ " NR_FAKTURY, PROCESSID, STATUS, STATUS_ZLECENIA) values (?, ?, 'ZL', 'D1', 'FV', ?, 2, 1)", "ZS/" + cancelled,
				"ZS/" + cancelled + "/2", running);
		// The same state for cancelled and booked: only the fakturaZaksiegowana variable tells
		// them apart.
		TestHost.sql(HostDatabase.PLATFORM, "update processes set state = 1000003 where id in (?, ?)", cancelled, booked);
		TestHost.sql(HostDatabase.PLATFORM, "update processes set state = 1000010 where id = ?", aborted);

		TestHost.run("task", UpdateOrderShippingInMySql.class.getName(), "execute");

		for (String p : new String[] {cancelled, aborted, deleted, running, booked}) {
			// Comparing with != works because p is the very String object held in running or
			// booked.
			boolean freed = p != running && p != booked;
			List<Map<String, Object>> order = TestHost.query(HostDatabase.MYSQL,
					"select PROCESSID, STATUS, STATUS_ZLECENIA, NR_FAKTURY from zlecenia_spedycyjne where NR_FULL_ORDERS_LINE = ?", "ZS/" + p);
			assertEquals(freed ? "{PROCESSID=null, STATUS=0, STATUS_ZLECENIA=0, NR_FAKTURY=null}"
					: "{PROCESSID=" + p + ", STATUS=2, STATUS_ZLECENIA=1, NR_FAKTURY=FV}", order.get(0).toString(), p);
			Object cleared = TestHost.query(HostDatabase.PLATFORM, "select data_wyczyszczenia from pm_cust_processfakid where processid = ?", p)
					.get(0).get("data_wyczyszczenia");
			if (freed) {
				assertNotNull(cleared, p);
			} else {
				assertNull(cleared, p);
			}
		}
		// its order is open again, the line stays with the running invoice
		assertEquals("[{PROCESSID=" + running + ", STATUS=2, STATUS_ZLECENIA=0}]", TestHost.query(HostDatabase.MYSQL,
				"select PROCESSID, STATUS, STATUS_ZLECENIA from zlecenia_spedycyjne where NR_FULL_ORDERS_LINE = ?", "ZS/" + cancelled + "/2")
				.toString());
	}
}
