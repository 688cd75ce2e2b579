/*
 * Helper routines for invoice and company data. Some take SQL text templates from P00031Util,
 * replace placeholders with apostrophe-doubled values, and run the result on a connection from an
 * Integration implementation that they open and release themselves. Others run parameterised
 * queries against the mapping tables pm_cust_cognor_companies and pm_cust_cognor_invoice_series
 * through an SQLFinder. The choice between IntegrationIFS9 and IntegrationIFS depends either on a
 * version string or on whether a company mapping row exists before a date. setAuthorizationOptions
 * supplies web-service credentials read from Shark properties.
 */
package com.valdador.client.integration.ifs;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.type.StandardBasicTypes;

public class Tools
{

	public static Logger log = Logger.getLogger(Tools.class);
	


	/**
	 * Sprawdz Series Reference dla faktury
	
	params:
	 * dane:String  number_reference  
	 * dane:Boolean  korekta  
	 * dane:String  company  
	 * dane:String  identity
	
	 */
	public static String getInvoiceSeriesReference(HashMap<String, Object> dane, boolean isIFS9) throws SQLException, ClassNotFoundException
	{
		log.info("getInvoiceSeriesReference");
		Integration integration = null;
		
		if (isIFS9)
			integration = new IntegrationIFS9();
		else
			integration = new IntegrationIFS();
		
		// The connection is opened before the correction check, so it is opened and released even
		// when no query runs; an exception from getConnection propagates to the caller.
		Connection con = integration.getConnection();
		String seriesReference = "";
		
		// dane must hold korekta. Only when its text equals "tak", ignoring case, is the series
		// looked up; otherwise the empty string is returned.
		if (dane.get("korekta").toString().equalsIgnoreCase("tak"))
		{
			try {
				
				String query = P00031Util.getQueryFromDB("zlom_fak", "Ksiegowanie w IFS, series ID", integration.getIfsVersion());
				
				// Placeholders are filled by plain text substitution after doubling apostrophes. A
				// missing key throws inside the try, is logged, and leaves the result empty.
				query = query.replace("@Nr_ref_faktury@", escapeSqlLiteral(dane.get("number_reference").toString()));
				query = query.replace("@company@", escapeSqlLiteral(dane.get("company").toString()));	
				query = query.replace("@identity@", escapeSqlLiteral(dane.get("identity").toString()));

					
				List<Map<String, String>> queryOdp = integration.executeQuery(con,query);
				
				if (queryOdp.size() > 0)
				{
					// Only the first row is used, and its key must match the column name SERIES_ID
					// exactly as the query returns it.
					seriesReference = queryOdp.get(0).get("SERIES_ID");
				}
				else
					log.error("Brak wynikow dla zapytania");
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}	

		// Reached after the inner catch, so the connection is released whether or not the lookup
		// failed.
		integration.disconnect(con);
		
		log.info("getInvoiceSeriesReference finished");
		return seriesReference;
	}

	
	/**
	 * Podwaja apostrofy, aby wartosc pozostala literalem tekstowym w zapytaniu
	 * @param value
	 * @return
	 */
	private static String escapeSqlLiteral(String value)
	{
		// Doubling keeps a quote inside a quoted SQL literal; for example, it's becomes it''s. A
		// null value is returned unchanged.
		if (value == null)
			return null;
		return value.replace("'", "''");
	}

	/**
	 * Jesli produkcyjny?
	 * @return
	 */
	public static String getAuthId()
	{
		String auth_id;
		
		// Reads the flag of IntegrationIFS, not IntegrationIFS9, so the IntegrationIFS9 flag has
		// no effect here; true gives MPM, false gives RI.
		if (IntegrationIFS.prodSystem == true)
		{
			auth_id = "MPM";
		}
		else
		{
			auth_id = "RI";
		}
		return auth_id;
	}
	
	/**
	 * Date to Calendar
	 * @param date
	 * @return
	 */
	public static Calendar DateToCalendar(Date date)
	{
		// A null date gives null; otherwise the result is a Calendar in the default time zone and
		// locale holding the same instant.
		if(date!=null)
		{
			Calendar cal= Calendar.getInstance();
			cal.setTime(date);
			return cal;
		}
		
		return null;
	}
	
	public static void setAuthorizationOptions(Options options)
	{
	    	HttpTransportProperties.Authenticator auth;
	    	auth = new HttpTransportProperties.Authenticator();
	    	
	    	// The user name and password come from Shark's properties, with fallbacks when the
	    	// keys are absent.
	    	String userName =  Shark.getInstance().getProperties().getProperty("IFS9.Username", "IFSAPP");
	    	String password = Shark.getInstance().getProperties().getProperty("IFS9.Password", "<password>");
	    	
	    	auth.setUsername(userName);
	    	auth.setPassword(password);
	    	// Preemptive mode sends the credentials with the first request instead of waiting for
	    	// a challenge.
	    	auth.setPreemptiveAuthentication(true);
	    
	    	// The authenticator is stored under Axis2's HTTP authentication property key, and
	    	// session management keeps the session across calls on the same client.
	    	options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
	    	options.setManageSession(true);	    	
	    	
	}
	/**
	 * Pobiera firme IFS dla danej firmy z pm_cust_cognor_companies, jesli data zmiany
	 * (dla faktur lub dla korekt) w tabeli jest mniejsza niz podana data.
	 * W przeciwnym razie zwraca podana firme.
	 * @param wfCompany
	 * @param sDate
	 * @param bInvoiceProcess
	 * @return
	 */
	public static String getIFSCompany(String wfCompany,String sDate, boolean bInvoiceProcess)
	{
		// Starts from wfCompany, so the input comes back unchanged when no row matches or the
		// finder returns null.
		String ifsCompany = wfCompany;
		
		String query = "SELECT ifs_company from pm_cust_cognor_companies where wf_company=:wf_company AND ";
		
		// Only the date column differs: invoice_change_date for invoice processes,
		// credit_change_date otherwise. The mapping applies only when that date is earlier than
		// sDate, which is bound as a String.
		if (bInvoiceProcess)
			query += "invoice_change_date<:date";
		else
			query += "credit_change_date<:date";
		
		SQLBuilder sqlBuilder = new SQLBuilder(query);		
	    sqlBuilder.addScalar("ifs_company",  StandardBasicTypes.STRING);		
		sqlBuilder.setParameter("wf_company",wfCompany);
		sqlBuilder.setParameter("date",sDate);	

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> data = finder.find(sqlBuilder);
		
		if (data != null && data.size() > 0)
		{
			// When several rows match, the first one returned wins; the query sets no order.
			ifsCompany = (String)data.get(0).get("ifs_company");
		}
		
		return ifsCompany;
	}
	
	/**
	 * Sprawdza czy dana firma zostala juz wpisana do tabeli pm_cust_cognor_companies
	 * z poprawna data obowiazywania dla danego typu fakturowania faktur
	 * @param wfCompany
	 * @param sDate
	 * @param bInvoiceProcess
	 * @return
	 */
	public static String checkIFSCompany(String wfCompany,String sDate, boolean bInvoiceProcess)
	{
		// Same query as the dated getIFSCompany, but the result stays null when no row matches,
		// which lets getIntegration tell a mapped company from an unmapped one.
		String ifsCompany = null;
		
		String query = "SELECT ifs_company from pm_cust_cognor_companies where wf_company=:wf_company AND ";
		
		if (bInvoiceProcess)
			query += "invoice_change_date<:date";
		else
			query += "credit_change_date<:date";
		
		SQLBuilder sqlBuilder = new SQLBuilder(query);		
	    sqlBuilder.addScalar("ifs_company",  StandardBasicTypes.STRING);		
		sqlBuilder.setParameter("wf_company",wfCompany);
		sqlBuilder.setParameter("date",sDate);	

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> data = finder.find(sqlBuilder);
		
		if (data != null && data.size() > 0)
		{
			ifsCompany = (String)data.get(0).get("ifs_company");
		}
		
		return ifsCompany;
	}	
	
	public static String getIFSCompany(String wfCompany)
	{
		// Ignores change dates and returns the first mapping's ifs_company, or null when the
		// company is unmapped.
		String ifsCompany = null;
		
		String query = "SELECT ifs_company from pm_cust_cognor_companies where wf_company=:wf_company";
		
		SQLBuilder sqlBuilder = new SQLBuilder(query);		
	    sqlBuilder.addScalar("ifs_company",  StandardBasicTypes.STRING);		
		sqlBuilder.setParameter("wf_company",wfCompany);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> data = finder.find(sqlBuilder);
		
		if (data != null && data.size() > 0)
		{
			ifsCompany = (String)data.get(0).get("ifs_company");
		}
		
		return ifsCompany;
	}
	
	public static String getCompanyByNIP(String nip)
	{
		// Reverse lookup from tax number to wf_company; null when no row matches.
		String wfCompany = null;
		
		String query = "SELECT wf_company from pm_cust_cognor_companies where nip=:nip";
		
		SQLBuilder sqlBuilder = new SQLBuilder(query);		
	    sqlBuilder.addScalar("wf_company",  StandardBasicTypes.STRING);		
		sqlBuilder.setParameter("nip",nip);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> data = finder.find(sqlBuilder);
		
		if (data != null && data.size() > 0)
		{
			wfCompany = (String)data.get(0).get("wf_company");
		}
		
		return wfCompany;
	}
	
	
	public static Integration getIntegration(String ifs)
	{
		Integration integration = null;
		// Only "ifs9", in any case, selects IntegrationIFS9. Null, blank or any other text, such
		// as "IFS10", yields IntegrationIFS.
		if (StringUtils.isNotBlank(ifs) && ifs.compareToIgnoreCase("ifs9") == 0 )
		{
			integration = new IntegrationIFS9();
		}
		else
			integration = new IntegrationIFS();
		return integration;
	}
	
	public static Integration getIntegration(String wfCompany,String sDate, boolean bInvoiceProcess)
	{
		Integration integration = null;
		
		// A mapping row whose change date for this process type is earlier than sDate selects
		// IntegrationIFS9; otherwise IntegrationIFS is used.
		if (checkIFSCompany(wfCompany,sDate,bInvoiceProcess) != null)
			integration = new IntegrationIFS9();
		else
			integration = new IntegrationIFS();
		
		return integration;
	}
	
	/**
	 * Pobierz invoice series
	 **/
	public static String getInvoiceSeries(String wfCompany, String isLine, String sNip, String isCorrect, String sDate, String ifs)
	{
		String invoiceSeries = null;

		String country = "PL";
		String ifsValue = "OLD";
		
		// ifs must not be null. This match is exact and case-sensitive, while getIntegration
		// ignores case, so "ifs9" picks IntegrationIFS9 but keeps ifsValue OLD.
		if (ifs.compareTo(IntegrationIFS9.IFS_VERSION) == 0)
			ifsValue = "NEW";
		
		Integration integration = getIntegration(ifs);
		Connection connection = null;
		try {
			// Any exception in this block, including one from getConnection, is logged and makes
			// the method return null. The finally block still calls disconnect, with null if no
			// connection was obtained.
			connection = integration.getConnection();
			
			String query = P00031Util.getQueryFromDB("zlom_fak", "Kraj po NIPie", integration.getIfsVersion());
			
			// The supplier's country is looked up under the mapped company, falling back to
			// wfCompany when there is no mapping or it is empty.
			String ifsCompany = getIFSCompany(wfCompany);
			if (StringUtils.isEmpty(ifsCompany))
				ifsCompany = wfCompany;
			
			query = query.replace("@nipDostawcy@", escapeSqlLiteral(sNip));
			query = query.replace("@spolka@", escapeSqlLiteral(ifsCompany));	
			List<Map<String, String>> queryResult = integration.executeQuery(connection,query);
				
			if (queryResult.size() > 0) 
			{
				// Only the first row's COUNTRY is taken, and it may be null.
				country = queryResult.get(0).get("COUNTRY");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}finally{
			integration.disconnect(connection);
		}
		
		// Jesli nie puste i polskie
		if (StringUtils.isNotEmpty(country) && (country.compareToIgnoreCase("POLAND") == 0 || country.compareToIgnoreCase("PL") == 0))
		{
			country = "PL";
		}
		else
		{
			// If the lookup returned no rows, country keeps its default "PL". A null
			// country or any other country maps to "INNY".
			country = "INNY";
		}
		
		// The series table is keyed by company, line flag, country class (PL or INNY), correction
		// flag and OLD/NEW. For example, a Polish supplier with ifs "IFS9" queries country PL and
		// ifs NEW. The raw wfCompany is used here, not the mapped company.
		String query = "SELECT invoice_series from pm_cust_cognor_invoice_series where wf_company=:wf_company AND invoice_lines=:invoice_lines AND country=:country and is_correct=:is_correct and ifs=:ifs";
		
		SQLBuilder sqlBuilder = new SQLBuilder(query);		
	    sqlBuilder.addScalar("invoice_series",  StandardBasicTypes.STRING);		
		sqlBuilder.setParameter("wf_company",wfCompany);
		sqlBuilder.setParameter("invoice_lines",isLine);
		sqlBuilder.setParameter("country",country);
		sqlBuilder.setParameter("is_correct",isCorrect);
		sqlBuilder.setParameter("ifs",ifsValue);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> data = finder.find(sqlBuilder);
		
		if (data != null && data.size() > 0)
		{
			// The first matching row gives the series; the result is null when none matches.
			invoiceSeries = (String)data.get(0).get("invoice_series");
		}
		
		return invoiceSeries;
	}
	
	public static String getPKType(String wfCompany)
	{
		// pk_type of the first mapping row for the company, or null when there is none.
		String sPKType = null;
		
		String query = "SELECT pk_type from pm_cust_cognor_companies where wf_company=:wf_company";
		
		SQLBuilder sqlBuilder = new SQLBuilder(query);		
	    sqlBuilder.addScalar("pk_type",  StandardBasicTypes.STRING);		
		sqlBuilder.setParameter("wf_company",wfCompany);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> data = finder.find(sqlBuilder);
		
		if (data != null && data.size() > 0)
		{
			sPKType = (String)data.get(0).get("pk_type");
		}
		
		return sPKType;
	}
	
	public static String getCashAccount(String wfCompany)
	{
		// cash_account of the first mapping row for the company, or null when the company has no
		// row.
		String sCashAccount = null;
		
		String query = "SELECT cash_account from pm_cust_cognor_companies where wf_company=:wf_company";
		
		SQLBuilder sqlBuilder = new SQLBuilder(query);		
	    sqlBuilder.addScalar("cash_account",  StandardBasicTypes.STRING);		
		sqlBuilder.setParameter("wf_company",wfCompany);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String, Object>> data = finder.find(sqlBuilder);
		
		if (data != null && data.size() > 0)
		{
			sCashAccount = (String)data.get(0).get("cash_account");
		}
		
		return sCashAccount;
	}
	
}
