/*
 * Offers static helpers with no shared state besides the logger. Helpers that run their own SQL on
 * the platform database open a connection through getConnection from a JNDI data source and
 * release it with close, except the executeQuery and executeUpdateQuery overloads taking a
 * Connection, which leave it to the caller; IFS rate lookups use an Integration's connection
 * instead. getQueryFromDB, updateProcessVariableInIdxTabale and UpdateDocumentVariable log and
 * swallow exceptions, while the execute and currency methods throw them.
 */
package com.talrarex.util.extension.P0031;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.ServiceFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Funkcje wspolne pakietu P0031: zapytania zapisane w pm_cust_zlomrex_queries, SQL na bazie
 * platformy, kursy walut z IFS, zaokraglenia, zmienne procesu i indeksy dokumentow.
 */
public class P00031Util
{
	public static Logger log = Logger.getLogger(P00031Util.class);

	/**
	 * Zwraca tresc zapytania (processid, name) z pm_cust_zlomrex_queries. Wiersz z podana wersja
	 * (IFS2003, IFS9, PWFL) ma pierwszenstwo przed wierszem bez wersji (''). Null, gdy nie ma
	 * zadnego z nich albo odczyt sie nie powiodl.
	 */
	public static String getQueryFromDB(String processDefId, String name, String version)
	{
		// Stays null when no row matches or any step fails, so callers must check for null before
		// running the query.
		String query = null;
		// A null version becomes '', so both version tests match only rows stored without a
		// version.
		String sVersion = (version == null) ? "" : version;
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stat = conn.prepareStatement("SELECT query FROM pm_cust_zlomrex_queries"
					+ " WHERE processid=? AND name=? AND (version=? OR version='')"
					+ " ORDER BY CASE WHEN version=? THEN 0 ELSE 1 END");
			stat.setString(1, processDefId);
			stat.setString(2, name);
			// The version is bound twice because the ORDER BY CASE needs its own parameter; with
			// version IFS9 and rows for IFS9 and '', the IFS9 row sorts as 0 and wins over the ''
			// row, which sorts as 1.
			stat.setString(3, sVersion);
			stat.setString(4, sVersion);
			ResultSet rsWynik = stat.executeQuery();
			// Only the first row is read; two rows with the same version have no defined order
			// between them.
			if (rsWynik.next()) {
				query = rsWynik.getString("query");
			}
			else {
				log.error("Brak zapytania w pm_cust_zlomrex_queries: " + processDefId + ", " + name + ", wersja: " + sVersion);
			}
			stat.close();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		finally {
			close(conn);
		}
		return query;
	}

	/**
	 * Wykonuje zapytanie na bazie platformy. Kluczami wierszy sa nazwy kolumn tak, jak je zwraca
	 * baza (nazwy niecytowane malymi literami).
	 */
	public static ArrayList<HashMap<String, Object>> executeQuery(String query) throws NamingException, SQLException
	{
		// Acquired outside the try: if getConnection throws, nothing is open to close and the
		// exception goes to the caller.
		Connection conn = getConnection();
		try {
			return executeQuery(conn, query);
		}
		finally {
			close(conn);
		}
	}

	/**
	 * This overload neither opens nor closes conn, letting a caller run several statements on one
	 * connection.
	 */
	public static ArrayList<HashMap<String, Object>> executeQuery(Connection conn, String query) throws SQLException
	{
		log.debug("executeQuery: " + query);
		ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
		Statement stat = conn.createStatement();
		try {
			ResultSet rsWynik = stat.executeQuery(query);
			ResultSetMetaData rsmd = rsWynik.getMetaData();
			while (rsWynik.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					// Keys come from getColumnLabel, so an alias given with AS becomes the key,
					// and two columns with the same label leave only the later value; values keep
					// the driver's getObject types.
					row.put(rsmd.getColumnLabel(i), rsWynik.getObject(i));
				}
				results.add(row);
			}
		}
		finally {
			stat.close();
		}
		return results;
	}

	public static void executeUpdateQuery(String query) throws NamingException, SQLException
	{
		Connection conn = getConnection();
		try {
			executeUpdateQuery(conn, query);
		}
		finally {
			close(conn);
		}
	}

	public static void executeUpdateQuery(Connection conn, String query) throws SQLException
	{
		log.debug("executeUpdateQuery: " + query);
		Statement stat = conn.createStatement();
		try {
			log.debug("Zmienionych wierszy: " + stat.executeUpdate(query));
		}
		finally {
			stat.close();
		}
	}

	public static double Round(double value, int places)
	{
		// BigDecimal cannot hold NaN or infinities, so they are returned unchanged instead of
		// throwing NumberFormatException.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// valueOf goes through Double.toString, so 2.675 with places 2 rounds to 2.68, not 2.67 as
		// scaling by 100 first would give; HALF_UP turns -2.5 with places 0 into -3.
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	public static float Round(float value, int places)
	{
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			return value;
		}
		// Float.toString is used so that 0.1f is taken as 0.1 rather than as its longer binary
		// expansion.
		return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * Iloczyn liczony dziesietnie, bez bledu reprezentacji binarnej (np. 1.1 * 3 = 3.3).
	 */
	public static double multiply(double a, double b)
	{
		// The plain product serves only to catch NaN and overflow, such as 1e200 * 1e200 giving
		// Infinity, which BigDecimal could not take.
		double wynik = a * b;
		if (Double.isNaN(wynik) || Double.isInfinite(wynik)) {
			return wynik;
		}
		return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
	}

	/**
	 * Kurs waluty z IFS wybranego po spolce i dacie (tabela pm_cust_cognor_companies).
	 */
	public static String getCurrencyRateFromIfs(String date, String currency, String company) throws SQLException, ClassNotFoundException
	{
		return getCurrencyRateFromIfs(Tools.getIntegration(company, date, true), null, date, currency, company);
	}

	/**
	 * Ostatni kurs waluty obowiazujacy w dniu date (yyyy-MM-dd) dla spolki, podzielony przez
	 * CONV_FACTOR. PLN daje "1.0", brak kursu "". Dla IFS9 spolka workflow jest zamieniana na
	 * spolke IFS. Bez polaczenia (con == null) funkcja otwiera i zamyka wlasne.
	 */
	public static String getCurrencyRateFromIfs(Integration integration, Connection con, String date, String currency, String company)
			throws SQLException, ClassNotFoundException
	{
		// A blank currency returns before the date is parsed, so date may then be null or
		// malformed.
		if (StringUtils.isBlank(currency)) {
			return "";
		}
		if (currency.compareToIgnoreCase("PLN") == 0) {
			return "1.0";
		}
		String ifsCompany = company;
		// Only IFS9 maps the company through Tools.getIFSCompany; other integrations query with
		// the company as given.
		if (integration instanceof IntegrationIFS9) {
			ifsCompany = Tools.getIFSCompany(company, date, true);
		}
		// Keeps the first 10 characters and turns slashes into dashes, so yyyy/MM/dd HH:mm becomes
		// yyyy-MM-dd; any other layout makes Date.valueOf throw IllegalArgumentException.
		java.sql.Date dataKursu = java.sql.Date.valueOf(StringUtils.left(date.trim(), 10).replace('/', '-'));

		// A caller's connection is used and left open; otherwise one is taken from the integration
		// and released in finally.
		Connection conn = con;
		if (conn == null) {
			conn = integration.getConnection();
		}
		if (conn == null) {
			throw new SQLException("Brak polaczenia z IFS (" + integration.getIfsVersion() + ")");
		}
		String kurs = "";
		try {
			PreparedStatement stat = conn.prepareStatement("SELECT CURRENCY_RATE, CONV_FACTOR FROM IFSAPP.MPM_CURRENCY_RATES"
					+ " WHERE COMPANY=? AND CURRENCY_CODE=? AND VALID_FROM<=? ORDER BY VALID_FROM DESC");
			// With VALID_FROM descending and one row allowed, the result is the newest rate valid
			// on or before dataKursu.
			stat.setMaxRows(1);
			stat.setString(1, ifsCompany);
			stat.setString(2, currency);
			stat.setDate(3, dataKursu);
			ResultSet rsWynik = stat.executeQuery();
			if (rsWynik.next() && rsWynik.getBigDecimal(1) != null) {
				BigDecimal rate = rsWynik.getBigDecimal(1);
				BigDecimal convFactor = rsWynik.getBigDecimal(2);
				// A null or zero factor counts as 1. Rate 432.15 with factor 100 gives 4.32150000,
				// which is stripped to 4.3215; toPlainString keeps 40 from printing as 4E+1.
				if (convFactor == null || convFactor.signum() == 0) {
					convFactor = BigDecimal.ONE;
				}
				kurs = rate.divide(convFactor, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
			}
			else {
				log.warn("Brak kursu w IFS dla waluty " + currency + ", spolki " + ifsCompany + ", dnia " + dataKursu);
			}
			stat.close();
		}
		finally {
			// Runs even when the query throws, but disconnects only a connection this method
			// opened.
			if (con == null) {
				integration.disconnect(conn);
			}
		}
		log.debug("Kurs " + currency + " z dnia " + dataKursu + ": " + kurs);
		return kurs;
	}

	public static Map<String, Object> getProcessContextMap(SharkTransaction t, String processId)
	{
		return ServiceFactory.getProcessService().getProcessContext(processId);
	}

	public static void setProcessContextMap(SharkTransaction t, String processId, Map<String, Object> contextMap)
	{
		ServiceFactory.getProcessService().setProcessContext(processId, contextMap);
	}

	public static Map<String, Object> getActivityContextMap(SharkTransaction t, String processId, String activityId)
	{
		return ServiceFactory.getActivityService().getActivityContext(processId, activityId);
	}

	public static void setActivityContextMap(SharkTransaction t, String processId, String activityId, Map<String, Object> contextMap)
	{
		ServiceFactory.getActivityService().setActivityContext(processId, activityId, contextMap);
	}

	public static boolean checkIfVTableAndVColumnsExists(String table, String[] columns)
	{
		// Returns false at the first missing table or column; an empty columns array checks only
		// the table.
		if (!VTable.exists(table)) {
			return false;
		}
		for (String column : columns) {
			if (!VColumn.exists(table, column)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Zamienia polskie litery na ich odpowiedniki bez ogonkow (np. "Łódź" na "Lodz").
	 */
	public static String plToEngLetters(String text)
	{
		if (text == null) {
			return null;
		}
		// Both strings have the same length, so a letter's index in pl picks its replacement in
		// eng; characters not in pl are copied as they are.
		String pl = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
		String eng = "acelnoszzACELNOSZZ";
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			int i = pl.indexOf(c);
			sb.append(i < 0 ? c : eng.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * UPDATE pm_idx_&lt;processDefId malymi literami&gt; SET newValues WHERE primaryKey (kolumny to
	 * klucze map malymi literami). Bledy sa tylko logowane.
	 */
	public static void updateProcessVariableInIdxTabale(String processDefId, HashMap<String, String> primaryKey, HashMap<String, String> newValues)
	{
		// Either empty map would leave SET or WHERE with nothing after it, giving invalid SQL, so
		// the call logs and returns instead.
		if (primaryKey.isEmpty() || newValues.isEmpty()) {
			log.error("Brak klucza lub nowych wartosci, tabela pm_idx_" + processDefId + " nie zostala zmieniona");
			return;
		}
		List<String> values = new ArrayList<String>();
		// The table name is lower-cased and quoted, so processDefId P0031 targets exactly
		// "pm_idx_p0031"; the quoting makes the case significant.
		StringBuilder sQuery = new StringBuilder("UPDATE ").append(quoteIdentifier("pm_idx_" + processDefId.toLowerCase())).append(" SET ");
		String separator = "";
		for (Map.Entry<String, String> e : newValues.entrySet()) {
			sQuery.append(separator).append(quoteIdentifier(e.getKey().toLowerCase())).append("=?");
			// Values are collected in the order the placeholders are written, SET values first and
			// key values after, which the binding loop below relies on.
			values.add(e.getValue());
			separator = ", ";
		}
		sQuery.append(" WHERE ");
		separator = "";
		for (Map.Entry<String, String> e : primaryKey.entrySet()) {
			sQuery.append(separator).append(quoteIdentifier(e.getKey().toLowerCase())).append("=?");
			values.add(e.getValue());
			separator = " AND ";
		}
		Connection conn = null;
		try {
			conn = getConnection();
			log.debug(sQuery.toString() + " " + values);
			PreparedStatement stat = conn.prepareStatement(sQuery.toString());
			for (int i = 0; i < values.size(); i++) {
				// Every value is bound as a string, whatever the column type; JDBC parameters
				// start at 1.
				stat.setString(i + 1, values.get(i));
			}
			log.debug("Zmienionych wierszy: " + stat.executeUpdate());
			stat.close();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		finally {
			close(conn);
		}
	}

	/**
	 * Ustawia wartosci indeksow newValues (nazwa indeksu -&gt; wartosc) wszystkim dokumentom klasy
	 * docClass, ktorych indeksy maja wartosci search. Bledy sa tylko logowane.
	 */
	public static void UpdateDocumentVariable(String docClass, HashMap<String, String> search, HashMap<String, String> newValues)
	{
		Connection conn = null;
		try {
			DBManagement dbm = new DBManagement();
			DocClassTable docClassTable = dbm.getDocClassByName(docClass);
			if (docClassTable == null) {
				log.error("Brak klasy dokumentow: " + docClass);
				return;
			}
			String docClassId = docClassTable.getId().toString();

			HashMap<IndexTable, String> indexValues = new HashMap<IndexTable, String>();
			for (Map.Entry<String, String> e : search.entrySet()) {
				IndexTable index = dbm.getIndexByNameInDocClass(docClassId, e.getKey());
				if (index == null) {
					log.error("Brak indeksu " + e.getKey() + " w klasie " + docClass);
					// Any unknown index name in search or newValues ends the call before a single
					// value is written.
					return;
				}
				indexValues.put(index, e.getValue());
			}
			HashMap<IndexTable, String> newIndexValues = new HashMap<IndexTable, String>();
			for (Map.Entry<String, String> e : newValues.entrySet()) {
				IndexTable index = dbm.getIndexByNameInDocClass(docClassId, e.getKey());
				if (index == null) {
					log.error("Brak indeksu " + e.getKey() + " w klasie " + docClass);
					return;
				}
				newIndexValues.put(index, e.getValue());
			}

			ArrayList<DocumentData> documents = DBManagement.SearchDocClass(indexValues, docClassId, "", "", "", 0, 0, 0, 0, 0L);
			log.debug("Liczba dokumentow do zmiany w klasie " + docClass + ": " + documents.size());
			if (documents.isEmpty()) {
				return;
			}
			// wartosci indeksow archiwum: archive_index_values (fileid, indexid, value)
			conn = getConnection();
			// ON CONFLICT is PostgreSQL upsert syntax and needs a unique constraint on (fileid,
			// indexid); an existing value is overwritten and a missing one inserted.
			PreparedStatement stat = conn.prepareStatement("INSERT INTO archive_index_values (fileid, indexid, value) VALUES (?, ?, ?)"
					+ " ON CONFLICT (fileid, indexid) DO UPDATE SET value = EXCLUDED.value");
			for (DocumentData document : documents) {
				for (Map.Entry<IndexTable, String> e : newIndexValues.entrySet()) {
					stat.setLong(1, document.getLFileId());
					stat.setLong(2, e.getKey().getId());
					stat.setString(3, e.getValue());
					// One statement runs per document and index; nothing here commits or rolls
					// back, so the writes made before an exception are left to the connection's
					// commit mode.
					stat.executeUpdate();
				}
				log.debug("Zmieniono indeksy dokumentu " + document.getLFileId() + ": " + newValues);
			}
			stat.close();
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		finally {
			close(conn);
		}
	}

	private static Connection getConnection() throws NamingException, SQLException
	{
		InitialContext initialContext = new InitialContext();
		DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
		return dataSource.getConnection();
	}

	private static void close(Connection conn)
	{
		try {
			if (conn != null) {
				// Close failures are logged rather than thrown, so a finally block calling this
				// cannot replace an earlier exception.
				conn.close();
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private static String quoteIdentifier(String identifier)
	{
		// Embedded double quotes are doubled, so a"b becomes "a""b".
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
