/*
 * These tests drive the user-administration task and the user-created hook through TestHost.run,
 * then read the platform tables to check the outcome. Users are seeded straight into usertable,
 * and each test builds its logins from a base-36 nanoTime suffix so repeated runs against the same
 * database do not collide. Spreadsheets are written with jxl into fresh temporary directories,
 * header row first. They are passed to the task by path, together with the header texts that pick
 * the columns to read.
 */
package com.valdador.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.HostDatabase;
import host.TestHost;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * The administration jobs on users: the scheduled tasks that rename users or renumber them from an
 * XLS sheet, and the user-creation hook ChangeUserLogin.
 */
class ChangeUsersLoginTest {

	/**
	 * The runner receives the task class by its fully qualified name as plain text.
	 */
	private static final String TASK = "com.valdador.client.util.ChangeUsersLogin";

	private static String unique() {
		// Base 36 keeps the suffix short; for example, a nanoTime of 255 becomes "73" (7 × 36 +
		// 3).
		return Long.toString(System.nanoTime(), 36);
	}

	private static void user(String login) throws Exception {
		// The number column is left unset, so a user that no task has renumbered reads back as
		// "login:null".
		TestHost.sql(HostDatabase.PLATFORM, "INSERT INTO usertable (userid, firstname, lastname, active) VALUES (?, 'Jan', 'Test', true)", login);
	}

	/** The users with these logins as "login:number", in the order asked; absent users left out. */
	private static String users(String... logins) throws Exception {
		StringBuilder found = new StringBuilder();
		for (String login : logins) {
			for (Map<String, Object> row : TestHost.query(HostDatabase.PLATFORM, "SELECT userid, number FROM usertable WHERE userid = ?", login)) {
				// A login that matches no row appends nothing, so absent users simply drop out of
				// the result.
				found.append(row.get("userid")).append(':').append(row.get("number")).append(' ');
			}
		}
		// Trimming removes the space left after the last "login:number" entry.
		return found.toString().trim();
	}

	/** An .xls file in a temporary directory: the first sheet holds the rows, each "a,b,c". */
	private static String xls(String... rows) throws Exception {
		// A new temporary directory per call lets every sheet use the same file name without
		// overwriting another.
		File file = new File(Files.createTempDirectory("loginy").toFile(), "loginy.xls");
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet sheet = workbook.createSheet("loginy", 0);
		for (int r = 0; r < rows.length; r++) {
			// The limit of -1 keeps trailing empty cells, so "a,," yields three cells instead of
			// one.
			String[] cells = rows[r].split(",", -1);
			for (int c = 0; c < cells.length; c++) {
				sheet.addCell(new Label(c, r, cells[c]));
			}
		}
		// The workbook has to be written and closed before the task can read the file from this
		// path.
		workbook.write();
		workbook.close();
		return file.getPath();
	}

	@Test
	void loginChangeRenamesUsersInTheirProcessesAndSetsTheirNumbers() throws Exception {
		String n = unique();
		String o1 = "O1" + n.toUpperCase(), o2 = "o2" + n, n1 = "N1" + n.toUpperCase(), n2 = "N2" + n.toUpperCase();
		user(o1);
		user(o2);
		// The approvers list surrounds o1 with entries that only contain it ("X" + o1) or are
		// unrelated ("Z" + n).
		String[] ids = TestHost.startProcess("zamZakupu", "sporzadzil=" + o1, "osobyKtoreZaakceptowaly=Z" + n + ";" + o1 + ";" + o2 + ";X" + o1,
				"Initiator=" + o2);
		// the third row names a user that does not exist: skipped
		String file = xls("Stary login,Nowy login,Numer", o1 + "," + n1 + ",101", o2 + "," + n2 + ",102", "G" + n + ",H" + n + ",103");

		// The last three arguments are the header texts of the old-login, new-login and number
		// columns.
		TestHost.run("task", TASK, "changeUsersLoginFromXls", file, "Stary login", "Nowy login", "Numer");

		assertEquals(n1 + ":101 " + n2 + ":102", users(o1, o2, n1, n2, "G" + n, "H" + n));
		// The expected value renames only whole semicolon-separated entries: "X" + o1 stays as it
		// is even though it contains o1.
		assertEquals("[{sporzadzil=" + n1 + ", osobyktorezaakceptowaly=Z" + n + ";" + n1 + ";" + n2 + ";X" + o1 + "}]", TestHost.query(HostDatabase.PLATFORM,
				"SELECT sporzadzil, osobyktorezaakceptowaly FROM pm_idx_zamzakupu WHERE processid = ?", ids[0]).toString());
		// The process initiator must follow the rename as well as the index columns.
		assertEquals(n2, TestHost.query(HostDatabase.PLATFORM, "SELECT initiator FROM processes WHERE id = ?", ids[0]).get(0).get("initiator"));
	}

	@Test
	void loginChangeRefusesATakenLoginAndASheetWithoutItsColumns() throws Exception {
		String n = unique().toUpperCase();
		user("O" + n);
		user("T" + n);

		// The target login T + n already exists, so this rename is expected to be refused without
		// the run itself throwing.
		TestHost.run("task", TASK, "changeUsersLoginFromXls", xls("Stary,Nowy,Numer", "O" + n + ",T" + n + ",7"), "Stary", "Nowy", "Numer");
		// This sheet has no "Nowy" column, and that case is expected to make the task throw.
		Exception noColumn = assertThrows(Exception.class, () -> TestHost.run("task", TASK, "changeUsersLoginFromXls",
				xls("Stary,Numer", "O" + n + ",7"), "Stary", "Nowy", "Numer"));

		List<Map<String, Object>> both = TestHost.query(HostDatabase.PLATFORM, "SELECT userid FROM usertable WHERE userid IN (?, ?)", "O" + n, "T" + n);
		// Both rows still being there shows the refused rename neither removed nor merged a user.
		assertEquals(2, both.size());
		assertTrue(noColumn.getMessage().contains("Błędna wartości wartości w kolumnach ze starym i nowym loginem"), noColumn.getMessage());
	}

	@Test
	void numberChangeRenumbersTheUsersItFinds() throws Exception {
		String n = unique();
		user("u1" + n);
		user("U2" + n);

		// The unknown login G sits between two known ones, and the assertion expects both known
		// users to be renumbered anyway.
		TestHost.run("task", TASK, "changeUsersNumberFromXls", xls("Login,Numer", "u1" + n + ",201", "G" + n + ",202", "U2" + n + ",203"),
				"Login", "Numer");

		assertEquals("u1" + n + ":201 U2" + n + ":203", users("u1" + n, "G" + n, "U2" + n));
	}

	@Test
	void hookUpperCasesTheLoginOfTheCreatedUser() throws Exception {
		String login = "h" + unique();
		user(login);

		String out = TestHost.run("hook", "userCreated", login);

		assertTrue(out.contains("ChangeUserLogin.userCreated(" + login + ") called"), out);
		String found = "";
		// The upper-casing is awaited rather than expected on return, polling every 500 ms for at
		// most 40 tries (about 20 seconds). Success means only the upper-case login remains.
		for (int i = 0; i < 40 && !found.equals(login.toUpperCase() + ":null"); i++) {
			Thread.sleep(500);
			found = users(login, login.toUpperCase());
		}
		assertEquals(login.toUpperCase() + ":null", found);
	}
}
