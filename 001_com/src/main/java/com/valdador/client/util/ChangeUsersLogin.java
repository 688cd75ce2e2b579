/*
 * Scheduled tasks that bulk-replace user logins in database columns and set employee numbers,
 * driven by an Excel sheet. getColumnValues reads the first sheet into one string array per
 * requested header. changeUsersLoginFromXls walks the rows: it replaces each old login with the
 * new one through ChangeUserLogin, then sets the number on the user found under the new login.
 * changeUsersNumberFromXls only sets numbers, looking users up by their current login.
 * ChangeUserLogin finds candidate columns with a database-specific query and rewrites each stored
 * value that holds the old login, either alone or as one item of a semicolon-separated list.
 */
package com.valdador.client.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class ChangeUsersLogin {
	public static Logger log = Logger.getLogger(ChangeUsersLogin.class);

	@AdvancedTask(name = "Zmiana loginu użytkownika wraz ze zmianą numeru pracowanika", description = "Zaplanowana_zmiana_nazwy_uzytkownika", category = "Integracja IFS", cancelable = false)
	public void changeUsersLoginFromXls(
			@TaskParam(name = "filePath") String sFilePath,
			@TaskParam(name = "oldLoginColumnName") String sOldLoginColumnName,
			@TaskParam(name = "newLoginColumnName") String sNewLoginColumnName,
			@TaskParam(name = "newUserNumberColumnName") String sNewUserNumberColumnName)
			throws Exception {
		log.info("changeUsersLoginFromXls(String sFilePath="+sFilePath+",String sOldLoginColumnName="+sOldLoginColumnName+", String sNewLoginColumnName="+sNewLoginColumnName+", sNewUserNumberColumnName:"+sNewUserNumberColumnName+")");

		// Values come back keyed by header text, so the order of this array does not matter; row i
		// of every array belongs to the same sheet row.
		String[] keys = { sOldLoginColumnName, sNewLoginColumnName, sNewUserNumberColumnName };
		try {
			HashMap<String, String[]> hmValues = getColumnValues(sFilePath,
					keys, 0);
			String[] asOldLogin = hmValues.get(sOldLoginColumnName);
			String[] asNewLogin = hmValues.get(sNewLoginColumnName);
			String[] asNewUserNumber = hmValues.get(sNewUserNumberColumnName);

			// getColumnValues maps a header that is not found in the first row to null, so a
			// misspelt column name stops the whole task before any user is changed.
			if ((asOldLogin == null) || (asNewLogin == null) || (asNewUserNumber == null)) {
				throw new Exception(
						"Błędna wartości wartości w kolumnach ze starym i nowym loginem użytkownika.");
			}

			if ((asOldLogin.length != asNewLogin.length) || (asOldLogin.length != asNewUserNumber.length)) {
				throw new Exception(
						"Błędna ilość wartości w kolumnach ze starym i nowym loginem użytkownika: Stary login:"
								+ asOldLogin.length
								+ ",Nowy login:"
								+ asNewLogin.length);
			}
			int iUserCnt = asOldLogin.length;
			// The scheduler's own login is passed on so that ChangeUserLogin refuses to rename
			// that account or rename another one to it. If the property is missing, the value is
			// null and every row fails its check.
			String sCurrentUserLogin = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkUsername");
			for (int i = 0; i < iUserCnt; ++i) {
				String sOldLogin = asOldLogin[i];
				String sNewLogin = asNewLogin[i];
				String sNewUserNumber = asNewUserNumber[i];
				// The index is zero-based, so with five users the first row is logged as [0/5].
				log.info("Change user [" + i + "/" + iUserCnt + "] from "
						+ sOldLogin + " to " + sNewLogin);

				// A user whose rename fails is skipped. The number is then looked up by the new login, so it is
				// set only when a user exists under that name.
				if (!ChangeUserLogin(sOldLogin, sNewLogin, sCurrentUserLogin)) {
					log.error("Change user [" + i + "/" + iUserCnt + "] failed");
					continue;
				}
				log.info("Change user [" + i + "/" + iUserCnt
						+ "] finished ok");
				
				log.info("Change user number [" + i + "/" + iUserCnt + "]");
				User user = ServiceFactory.getUserService().getUser(sNewLogin);
				if(user != null){
					user.setNumber(sNewUserNumber);
					ServiceFactory.getUserService().updateUser(user);
					log.info("Change user number [" + i + "/" + iUserCnt + "] finished ok");
				}
			}
		} catch (BiffException e) {
			// BiffException and IOException are rethrown unchanged; any other exception is wrapped
			// with the same message and kept as the cause. A single failed row never arrives here,
			// because ChangeUserLogin reports it by returning false.
			log.error(e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
		}
	}
	
	/**
	 * Sets numbers only and renames nothing. Each user is looked up by the value in the old-login
	 * column, and a user that is not found gets a warning while the loop moves on to the next row.
	 */
	@AdvancedTask(name = "Zmiana loginu użytkownika wraz ze zmianą numeru pracowanika", description = "Zaplanowana_zmiana_nazwy_uzytkownika", category = "Integracja IFS", cancelable = false)
	public void changeUsersNumberFromXls(
			@TaskParam(name = "filePath") String sFilePath,
			@TaskParam(name = "oldLoginColumnName") String sOldLoginColumnName,
			@TaskParam(name = "newUserNumberColumnName") String sNewUserNumberColumnName)
			throws Exception {
		log.info("changeUsersLoginFromXls(String sFilePath="+sFilePath+",String sOldLoginColumnName="+sOldLoginColumnName+", sNewUserNumberColumnName:"+sNewUserNumberColumnName+")");

		String[] keys = { sOldLoginColumnName, sNewUserNumberColumnName };
		try {
			HashMap<String, String[]> hmValues = getColumnValues(sFilePath,
					keys, 0);
			String[] asOldLogin = hmValues.get(sOldLoginColumnName);
			String[] asNewUserNumber = hmValues.get(sNewUserNumberColumnName);

			if ((asOldLogin == null) || (asNewUserNumber == null)) {
				throw new Exception(
						"Błędna wartości wartości w kolumnach ze starym loginem i numerem użytkownika.");
			}

			if (asOldLogin.length != asNewUserNumber.length) {
				throw new Exception(
						"Błędna ilość wartości w kolumnach ze starym loginem i numerem użytkownika: Stary login:"
								+ asOldLogin.length
								+ ",Nowy login:"
								+ asNewUserNumber.length);
			}
			int iUserCnt = asOldLogin.length;
			for (int i = 0; i < iUserCnt; ++i) {
				String sOldLogin = asOldLogin[i];
				String sNewUserNumber = asNewUserNumber[i];
				log.info("Change user [" + i + "/" + iUserCnt + "] : "
						+ sOldLogin );
				
				log.info("Change user number [" + i + "/" + iUserCnt + "]");
				User user = ServiceFactory.getUserService().getUser(sOldLogin);
				if(user != null){
					user.setNumber(sNewUserNumber);
					ServiceFactory.getUserService().updateUser(user);
					log.info("Change user number [" + i + "/" + iUserCnt + "] finished ok");
				}else{
					log.warn("Can't change user [" + i + "/" + iUserCnt
							+ "] : " + sOldLogin);
				}
			}
		} catch (BiffException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new Exception(e.getMessage(), e);
		}
	}

	/**
	 * Replaces oldLogin inside one named column of one table with a single UPDATE using SQL
	 * replace. A row matches when the column equals oldLogin or holds it as the first, a middle or
	 * the last item of a semicolon-separated list. The method returns false only when an exception
	 * is thrown, and true even when no row matched.
	 */
	public static boolean changeUserLoginInTable(String oldLogin,
			String newLogin, String sTableName, String sColumnName) {
		log.info("changeUserLoginInTable( String oldLogin" + oldLogin
				+ ", String newLogin" + newLogin + ", String sTableName"
				+ sTableName + ", String sColumnName" + sColumnName + " )");

		Connection connection = null;
		Statement statement = null;
		try {
			Shark.getInstance().getAdminInterface().getUserGroupAdministration();

			connection = DBManagement.ConnectToDB();
			statement = connection.createStatement();
			String sQuery = "";

			// Table and column names go into the SQL text in double quotes, because identifiers
			// cannot be bound as parameters; only the login values are parameters.
			sQuery = "update \"" + sTableName + "\" set \"" + sColumnName
					+ "\" = replace(\"" + sColumnName + "\", ?, ?) where \"" + sColumnName
					+ "\" like ? or \"" + sColumnName
					+ "\" like ? or \"" + sColumnName
					+ "\" like ? or \"" + sColumnName
					+ "\" = ?;";
			log.debug("zapytanie: " + sQuery);
			PreparedStatement statementTMP = null;
			try {
				statementTMP = connection.prepareStatement(sQuery);
				statementTMP.setString(1, oldLogin);
				statementTMP.setString(2, newLogin);
				// For oldLogin ab, the four conditions match x;ab;y, x;ab, ab;y and the bare value
				// ab.
				statementTMP.setString(3, "%;" + oldLogin + ";%");
				statementTMP.setString(4, "%;" + oldLogin);
				statementTMP.setString(5, oldLogin + ";%");
				statementTMP.setString(6, oldLogin);
				statementTMP.execute();
			} finally {
				if (statementTMP != null) {
					try {
						statementTMP.close();
					} catch (SQLException sqle) {
						log.error(sqle.getMessage(), sqle);
					}
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			// The statement is closed before the connection is handed back to DBManagement,
			// whatever the outcome.
			DBManagement.CloseConnection(connection);
		}
		return true;
	}

	/**
	 * Reads sheet numberSheet, zero-based, of an .xls workbook, decoding its text as ISO-8859-2.
	 * Row 0 holds the headers, and each key is searched for only in that row. The column under a
	 * found header becomes an array of rows-1 cell texts, with index 0 taken from sheet row 1. A
	 * key without a header maps to null instead of being left out. Example: a sheet of 4 rows
	 * gives arrays of length 3.
	 */
	public static HashMap<String, String[]> getColumnValues(String file,
			String[] keys, int numberSheet) throws BiffException, IOException {
		// Obtain the workbook
		File fp = new File(file);
		WorkbookSettings wbs = new WorkbookSettings();
		wbs.setEncoding("ISO-8859-2");
		Workbook wb = Workbook.getWorkbook(fp, wbs); // wb = workbook
		// Select the sheet with the given index
		Sheet sheet = wb.getSheet(numberSheet);
		// Get the range corresponding to the data
		int columns = sheet.getColumns();
		int rows = sheet.getRows();
		// Create the hash map
		HashMap<String, String[]> colVal = new HashMap<String, String[]>();
		// For each key
		for (int i = 0; i < keys.length; i++) {
			// Find the header cell for the current key in the first row
			String key = keys[i];
			// The search range is fixed to row 0, so a matching text further down the sheet is
			// never taken as a header.
			Cell foundCell = sheet.findCell(key, 0, 0, columns, 0, false);

			if (foundCell != null) {
				int col = foundCell.getColumn();
				// Create the string array
				String[] data = new String[rows - 1];
				// Append the strings
				for (int row = 1; row < rows; row++) {
					data[row - 1] = sheet.getCell(col, row).getContents();
				}
				// Appended the string array to the hash map
				colVal.put(key, data);
	
			}else{
				colVal.put(key, null);
			}
		}
		return colVal;
	}

	/**
	 * Replaces oldLogin with newLogin in every column chosen by the catalogue query and returns
	 * true when this ran without an exception. All checks run before any data is touched. It
	 * rejects a null login, an empty new login, an old login or current user unknown to Shark, a
	 * rename of the current user or to the current user's name, and a new login already held by a
	 * user. Any failed check or database error is logged and gives false.
	 */
	public boolean ChangeUserLogin(String oldLogin, String newLogin,
			String currentUserLogin) {
		log.debug("******************************UsersManagement.ChangeUserLogin********************");
		Connection connection = null;
		Statement statement = null;
		try {
			UserGroupAdministration admin = Shark.getInstance()
					.getAdminInterface().getUserGroupAdministration();
			if ((oldLogin == null)
					|| (newLogin == null)
					|| (currentUserLogin == null)
					|| (admin.doesUserExist(oldLogin) == false)
					|| (admin.doesUserExist(currentUserLogin) == false)
					|| (newLogin.length() <= 0)) {
				throw new Exception(
						"Brak nowego, starego lub aktualnego loginu lub nie ma takiego uzytkownika.");
			}

			if ((currentUserLogin.compareTo(oldLogin) == 0)
					|| (currentUserLogin.compareTo(newLogin) == 0)) {
				throw new Exception("Login taki sam jak zmieniany.");
			}

			// The new login counts as taken only when the user service returns a user whose name
			// equals it exactly.
			if (userReallyExists(newLogin)) {
				throw new Exception("Nowy login juz istnieje w systemie.");
			}

			connection = DBManagement.ConnectToDB();
			statement = connection.createStatement();
			String sQuery = "";

			// pobieranie danych o tablicach i kolmnach

			sQuery = NativeDatabase.getImplementation()
					.getTablesAndColumnsForUsernameChangeQuery();
			// Each clause keeps a listed table only for its listed columns and leaves every other
			// table untouched, and pm_idx_archdokwew is excluded entirely. The conditions combine:
			// pm_idx_arch_przyjecie is first limited to osoba_przygotowujaca_dokumenty and then to
			// two columns that include it, so only that one column remains.
			sQuery += " and ((c.table_name = 'pm_idx_arch_przyjecie' and column_name = "
					+ "'osoba_przygotowujaca_dokumenty') OR (c.table_name != 'pm_idx_arch_przyjecie' ))"
					+ "and (c.table_name != 'pm_idx_archdokwew' )"
					+ "and ((c.table_name = 'pm_idx_arch_przyjecie' and "
					+ "column_name IN ('rejestrujacy_pudlo','osoba_przygotowujaca_dokumenty'))  OR (c.table_name != 'pm_idx_arch_przyjecie' ))"
					+ "and ((c.table_name = 'pm_idx_kredyt' and "
					+ "column_name IN ('akceptujacywstepnie','akceptujacyostatecznie','akceptujacyholding','kierownikwindykacji','kierownikwindykacjizlomrex','akceptujacydzialhandlowylogin','akceptujacydzialhandlowy','idpracownika','daneprzelozonego','pracownikwindykacji'))  OR (c.table_name != 'pm_idx_kredyt' ))"
					+ "and ((c.table_name = 'pm_idx_poczta_wch' and "
					+ "column_name IN ('osobarejestrujaca','odbiorcapocztyosobaid','nadawca_poczty_osoba','idodbiorcy','nadawca','osoba_kancelaria','nadawca_poczty_osoba_login'))  OR (c.table_name != 'pm_idx_poczta_wch' ))"
					+ "and ((c.table_name = 'pm_idx_wniosekurl' and "
					+ "column_name IN ('przelozony','osobazastepujacadane','idpracownika2','odbiorcazapytania','osobazastepujaca','idskladajacego','idpracownika','odbiorcazapytaniadane'))  OR (c.table_name != 'pm_idx_wniosekurl' ))"
					+ "and ((c.table_name = 'pm_idx_poczta_wy' and "
					+ "column_name IN ('nadawca_poczty_osoba_login','osoba_kancelaria','nadawca','nadawca_poczty_osoba','pracownik_kancelarii','idodbiorcy'))  OR (c.table_name != 'pm_idx_poczta_wy' ))"
					+ "and ((c.table_name = 'pm_idx_wniosekzaldel' and "
					+ "column_name IN ('odbiorcazapytania','danepracownika','idpracownika','daneskladajacego','idskladajacego','odbiorcazapytaniadane','t1_osobazastepujacadane','idpracownika2','t1_osobazastepujaca'))  OR (c.table_name != 'pm_idx_wniosekzaldel' ))"
					+ "and ((c.table_name = 'pm_idx_zamzakupu' and "
					+ "column_name IN ('osobyktorezaakceptowaly','odbiorca','tworcazapytania','adresatzapytania','zatwierdzenie','sporzadzil'))  OR (c.table_name != 'pm_idx_zamzakupu' ))"
					+ "and ((c.table_name = 'pm_idx_zlom_fak' and "
					+ "column_name IN ('weryfikujacy3','akceptacjaautomatyczna','akceptujacy','assignment',"
					+ "'autoryzacjaautomatyczna','autoryzujacy','kierwysylki','kodpracownika','ksiegowy','"
					+ "listaodbior','oldassignment','weryfikujacy1','weryfikujacy2','zapytanienrzad','t2zautory'"
					+ "))  OR (c.table_name != 'pm_idx_zlom_fak' ))"

					+ "and ((c.table_name = 'pm_idx_zlom_rdel' and "
					+ "column_name IN ('akceptujacy','allakceptujacy','allautoryzujacy','allksiegowi','allprzelozeni'"
					+ ",'autoryzujacy','idpracd','idskladajacego','ksiegowy','listaksiegowych','listaksiegowychchooser'"
					+ ",'nadawcazapytania','nazwiskod','nazwiskos','odbiorcazap','odbiorcazapytaniabuf','przelozony','wnioskujacy'"
					+ "))  OR (c.table_name != 'pm_idx_zlom_rdel' ))";
			ResultSet resultSet = statement.executeQuery(sQuery);

			String table_name;
			String column_name;

			while (resultSet.next()) {

				table_name = resultSet.getString("table_name");
				column_name = resultSet.getString("column_name");
				// Catalogue rows with a null table or column name are skipped.
				if ((table_name != null) && (column_name != null)) {
					// Matching values are read in full first and updated afterwards. Each update
					// is keyed on the old stored value, so every distinct value is rewritten
					// through replaceLoginInList. Example: ab;cd with old ab and new xy becomes
					// xy;cd.
					sQuery = "select \"" + column_name + "\" from \"" + table_name
							+ "\" where \"" + column_name + "\" like ? or \""
							+ column_name + "\" like ? or \""
							+ column_name + "\" like ? or \""
							+ column_name + "\" = ?";
					log.debug("zapytanie: " + sQuery);
					PreparedStatement statementTMP = null;
					try {
						statementTMP = connection.prepareStatement(sQuery);
						statementTMP.setString(1, "%;" + oldLogin + ";%");
						statementTMP.setString(2, "%;" + oldLogin);
						statementTMP.setString(3, oldLogin + ";%");
						statementTMP.setString(4, oldLogin);
						List<String> values = new ArrayList<String>();
						ResultSet rsValues = statementTMP.executeQuery();
						while (rsValues.next()) {
							values.add(rsValues.getString(1));
						}
						// The select statement is closed here because the same variable is reused
						// for the update statement, which the finally block closes.
						rsValues.close();
						statementTMP.close();
						statementTMP = connection.prepareStatement("update \"" + table_name
								+ "\" set \"" + column_name + "\" = ? where \"" + column_name + "\" = ?");
						for (String sValue : values) {
							statementTMP.setString(1, replaceLoginInList(sValue, oldLogin, newLogin));
							statementTMP.setString(2, sValue);
							statementTMP.execute();
						}
					} finally {
						if (statementTMP != null) {
							try {
								statementTMP.close();
							} catch (SQLException sqle) {
								log.error(sqle.getMessage(), sqle);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Validation exceptions thrown above end here too, so their messages are logged and
			// the caller just sees false.
			log.error(e.getMessage(), e);
			return false;
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			DBManagement.CloseConnection(connection);
		}
		return true;
	}

	/**
	 * Replaces only list items that equal oldLogin as a whole, so with old ab and new xy,
	 * ab;abc;ab becomes xy;abc;xy. Splitting with limit -1 keeps empty trailing items, so ab;
	 * becomes xy; with its trailing separator intact.
	 */
	private static String replaceLoginInList(String value, String oldLogin, String newLogin) {
		String[] items = value.split(";", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(';');
			}
			sb.append(items[i].equals(oldLogin) ? newLogin : items[i]);
		}
		return sb.toString();
	}

	/**
	 * Returns true only when the service returns a user whose stored name equals username exactly,
	 * with case taken into account.
	 */
	private boolean userReallyExists(String username) {

		UserService userService = ServiceFactory.getUserService();
		User user = userService.getUser(username, false);
		if ((user != null) && (user.getUserName().equals(username))) {
			return true;
		}
		return false;
	}
}
