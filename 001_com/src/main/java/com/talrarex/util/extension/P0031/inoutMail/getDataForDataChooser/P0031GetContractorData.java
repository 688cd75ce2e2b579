package com.talrarex.util.extension.P0031.inoutMail.getDataForDataChooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Klasa do pobierania danych do Data Chooser dotyczacej KONTRAHENTOW
 * 
 */
public class P0031GetContractorData implements DataChooser
{
	public static Logger log = Logger.getLogger(P0031GetContractorData.class);
	public int iloscWynikow = 0 ;
	/**
	 * Function used to get contents of the determinated view.
	 * 
	 * @param nStartItem
	 *            this value specifies first item number to fetch, it begins
	 *            with 0
	 * @param nLimit
	 *            this value specifies how many items to fetch
	 * @param sOrderProperty
	 *            this value points (is an ID) on which column data is sorted
	 * @param sOrder
	 *            this specifies how data is sorted, by ascending or descending
	 *            order. This might be null which is treated as ASC
	 * @param mCriteria
	 *            key-value conditions map (ctrl-name, value)
	 * @return list of fetched data. Each element on list describes fetched row,
	 *         each row is a map (column name, column value)
	 */
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		String nipWpisany = "";
		
		/*
		 * POBRANIE PARAMETROW IMPORTU KONTRAHENTOW
		 */
		
		if (mCriteria.containsKey("idNadawcy"))
		{
			nipWpisany = mCriteria.get("idNadawcy");
		}
		else if (mCriteria.containsKey("idOdbiorcy"))
		{
			nipWpisany = mCriteria.get("idOdbiorcy");
		}
		
		// The query template is always read under poczta_wy, whichever process calls the chooser.
		String sProcessDefId = "poczta_wy";
		nipWpisany += "%";

		Connection conn1 = null;
		Integration integration = null;
		try
		{
			/*
			 * POBRANIE USTAWIEN
			 */			
			// Integracja z IFS wskazana w kryteriach
			String ifs = mCriteria.get("ifs");
			
			integration = Tools.getIntegration(ifs);
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext
					.lookup("java:comp/env/PlusWorkflowResource");
			conn1 = dataSource.getConnection();

			Statement stat1 = conn1.createStatement();
			// The stored row holds the SQL text itself. Its @...@ placeholders are filled in
			// below.
			String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processid='"
					+ sProcessDefId + "' AND name='Dane kontrahentów'";
			log.debug(sQuery);
			ResultSet rsWynik1 = stat1.executeQuery(sQuery);
			log.debug("Query executed");

			if (rsWynik1.next())
			{
				sQuery = rsWynik1.getString("query");
				Connection conn2 = null;
				try
				{
					conn2 = integration.getConnection();

					String name = mCriteria.get("name");
					// A missing name matches everything. A "*" typed by the user becomes the SQL
					// wildcard, so "Stal*" becomes "Stal%".
					if (name == null) {
						name = "%";
					}
					else {
						name = name.replace("*", "%");
					}

					String idNip = mCriteria.get("id_nip");
					// When id_nip is present it replaces the sender or recipient value entirely,
					// including the appended "%".
					if (idNip != null)
					{
						nipWpisany = idNip.replace("*", "%");
					}

					String number = mCriteria.get("number");
					if (number == null) {
						number = "%";
					}
					else {
						number = number.replace("*", "%");
					}

					// Apostrofy podwajamy, aby wartosci nie wychodzily poza literaly SQL
					nipWpisany = nipWpisany.replace("'", "''");
					name = name.replace("'", "''");
					number = number.replace("'", "''");
					
				    // Przygotowane zmienne zamieniamy
					sQuery = sQuery.replaceAll("@numerNip@", Matcher.quoteReplacement(nipWpisany))
							.replaceAll("@nazwa@", Matcher.quoteReplacement(name))
							.replaceAll("@numer@", Matcher.quoteReplacement(number));
					
					// Zmienne do podstawienia przy paginacji
					sQuery = sQuery.replaceAll("@lowerLimit@", String.valueOf(nStartItem + 1));
				    // Pagination bounds are 1-based and inclusive. Start 0 with limit 10 yields 1
				    // and 10.
				    sQuery = sQuery.replaceAll("@upperLimit@", String.valueOf(nStartItem + nLimit));
				    
					// @name@ is a second placeholder and receives the same escaped name as
					// @nazwa@.
					sQuery = sQuery.replaceAll("@name@", Matcher.quoteReplacement(name));
				    
				    
					// nipWpisany is empty only when id_nip arrives as an empty string. In that
					// case a name filter is required before the query runs.
					if (!nipWpisany.equals("") || !name.equals("%"))
					{
						log.debug(sQuery);
						List<Map<String, String>> listWynik2 = integration
								.executeQuery(conn2, sQuery);
						log.debug("Query executed.");

						for (int i = 0; i < listWynik2.size(); i++)
						{
							Map<String, String> oneResult = new HashMap<String, String>();
							Map<String, String> mapWynik2 = listWynik2.get(i);

							/*
							 * Pelne dane kontrahenta
							 */

							oneResult.put("id_nip", mapWynik2.get("NIP"));

							oneResult.put("name",
									mapWynik2.get("NAZWAKONTRAHENTA"));

							String kraj = mapWynik2.get("KRAJ");
							oneResult.put("country", kraj);
							oneResult.put("countrycode",
									mapWynik2.get("KODKRAJU"));

							oneResult.put("number",
									mapWynik2.get("KODKONTRAHENTA"));

							oneResult.put("address",
									mapWynik2.get("ADRESKONTRAHENTA"));
							oneResult.put("postcode",
									mapWynik2.get("KODPOCZTOWY"));
							oneResult.put("town", mapWynik2.get("MIASTO"));

							oneResult.put("address1", mapWynik2.get("ADRES1"));
							oneResult.put("address2", mapWynik2.get("ADRES2"));

							// A row with a null KRAJ is treated as foreign.
							if ("polska".equalsIgnoreCase(kraj))
								oneResult.put("przeznaczenie", "Krajowa");
							else
								oneResult.put("przeznaczenie", "Zagraniczna");

							// The query is expected to repeat the total row count in ILOSC on
							// every row. Only the first row is read, and it feeds the pager.
							if(i == 0)
							{
								iloscWynikow = Integer.valueOf(mapWynik2.get("ILOSC"));	
							}
							// Dorzucenie pelnego kontrahenta do listy
							results.add(oneResult);
						}
					}
				}
				catch (SQLException e)
				{
					log.error(e.getMessage(), e);
				}
				catch (ClassNotFoundException e)
				{
					log.error(e.getMessage(), e);
				}

				finally
				{
					integration.disconnect(conn2);
				}
			}
			else
			{
				log.error("Błąd pobierania danych z bazy talrarex.");
			}
			rsWynik1.close();
			stat1.close();
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}

		finally
		{
			// Close failures are only logged, so results are still returned.
			if (conn1 != null)
				try
				{
					conn1.close();
				}
				catch (Exception e)
				{
					log.error(e.getMessage(), e);
				}
		}

		return results;
	}

	/**
	 * Function used to get number of results. This value might be used by pager
	 * widget to specify number of pages
	 * 
	 * @param mCriteria
	 *            key-value conditions map (ctrl-name, value)
	 * @return number of searched items
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		// The count is taken by a chooser of its own for these criteria, not from another search.
		P0031GetContractorData chooser = new P0031GetContractorData();
		chooser.getDataChooserResult(0, 1, null, null, mCriteria, mCustomKeys);
		return chooser.iloscWynikow;
	}
}
