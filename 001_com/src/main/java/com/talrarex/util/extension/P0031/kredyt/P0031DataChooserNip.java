/*
 * Fills a data chooser with contractors whose NIP starts with the typed prefix, along with each
 * one's credit limit and balances. The "Dane kontrahentów" template for process "kredyt" is
 * fetched for the IFS version. wstawWarunki fills it with the filter and page bounds, and it runs
 * on one connection. For each contractor row, a "Limit kredytu" query filled with the company and
 * contractor code runs on that same connection. getDataChooserResultSize runs the contractor
 * template for a single row and reads its ILOSC count.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class P0031DataChooserNip implements DataChooser
{
	public static Logger log = Logger.getLogger(P0031DataChooserNip.class);
	/**
	 * Set from ILOSC of the first row of the last page fetched. It is static, so every instance
	 * shares it, and a page with no rows leaves it unchanged.
	 */
	public static int iloscWynikow = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		// The outer catch only logs, so rows gathered before a failure are still returned.
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		String nipWpisany = mCriteria.get("idKlienta");
        String spolka = mCriteria.get("spolka");
        String sProcessDefId = "kredyt";  
        String ifs = mCriteria.get("ifs");
		Integration integration = null;
		Connection conn1 = null;
		 try
         {
     		integration = Tools.getIntegration(ifs);
             String sQuery = P00031Util.getQueryFromDB(sProcessDefId, "Dane kontrahentów", integration.getIfsVersion());     		

             // This connection is reused for every limit query below and released once in the
             // finally block.
             conn1 = integration.getConnection();
             sQuery = wstawWarunki(sQuery, nipWpisany, nStartItem, nLimit);
             
             log.debug(sQuery);
 	        List<Map<String, String>> listWynik2 = integration.executeQuery(conn1, sQuery);
 	        log.debug("Query executed.");

 	        for (int i = 0; i < listWynik2.size(); i ++) {
 	        	Map<String, String> oneResult = new HashMap<String, String>();
	            Map<String, String> 
	            mapWynik2 = listWynik2.get(i);
	            oneResult.put("idKlienta", mapWynik2.get("NIP") );
	            oneResult.put("nazwaKontrahenta", mapWynik2.get("NAZWAKONTRAHENTA") ); 
	            
	            String kraj = mapWynik2.get("KRAJ");
	            oneResult.put("kraj", kraj );
	            
	            String koddostawcy = mapWynik2.get("KODKONTRAHENTA");
	            oneResult.put("numerKontrahenta", koddostawcy );
	            
	            String adres = mapWynik2.get("ADRES1") + " " + mapWynik2.get("ADRES2");
	            oneResult.put("adresKontrahenta", adres ); 
	            
	            oneResult.put("kodPocztowy", mapWynik2.get("KODPOCZTOWY") );
	            oneResult.put("miasto", mapWynik2.get("MIASTO") ); 
	            
	            // The limit template is fetched and filled again for each contractor, because the
	            // previous fill overwrote sQuery.
	            sQuery = P00031Util.getQueryFromDB(sProcessDefId, "Limit kredytu", integration.getIfsVersion());     		
	            // sqlLiteralValue doubles quotes and also applies quoteReplacement, so replaceAll
	            // inserts a $ or backslash in the company or code literally.
	            sQuery = sQuery.replaceAll("@spolka@", sqlLiteralValue(spolka));
	            sQuery = sQuery.replaceAll("@koddostawcy@", sqlLiteralValue(koddostawcy)); 
	            // A failing limit query is only logged, and the contractor row is still added,
	            // possibly without the limit keys.
	            try
	            {
		        	log.debug(sQuery);
			        List<Map<String, String>> listWynik3 = integration.executeQuery(conn1, sQuery);

			        log.debug("Query executed.");
			        // Exactly one limit row is required; no rows or several rows set all three
			        // amounts to "0".
			        if( listWynik3.size() == 1 ) {
			        	Map<String, String> mapWynik3 = listWynik3.get(0);
			        	
			            String aktualnyLimit = mapWynik3.get("AKTUALNYLIMIT");
			            // A missing or empty amount is sent as "0" rather than null or an empty
			            // string.
			            if (aktualnyLimit == null || aktualnyLimit.equals("")) aktualnyLimit = "0";
			            oneResult.put(("aktualnyLimit"), aktualnyLimit );
			            
			            String aktualneSaldo = mapWynik3.get("AKTUALNESALDO");
			            if (aktualneSaldo == null || aktualneSaldo.equals("")) aktualneSaldo = "0";
			            oneResult.put("aktualneSaldo", aktualneSaldo );
	
			            String saldoPrzeterminowane = mapWynik3.get("SALDOPRZETERMINOWANE");
			            if (saldoPrzeterminowane == null || saldoPrzeterminowane.equals("")) saldoPrzeterminowane = "0";
			            oneResult.put("saldoPrzeterminowane", saldoPrzeterminowane );
			        } else {
			            oneResult.put("aktualnyLimit", "0" );
			            oneResult.put("aktualneSaldo", "0" );
			            oneResult.put("saldoPrzeterminowane", "0" );
			        }
	        	}
	        	catch(Exception e)
	        	{
	        		log.error(e.getMessage(),e);
	        		log.error("Nie udało się pobrać limitu kredytu.");
	        	}
	            // Only the first row sets the count; a page of rows 21 to 30 takes iloscWynikow
	            // from row 21's ILOSC.
	            if (i == 0) {
	            	iloscWynikow = Integer.valueOf(mapWynik2.get("ILOSC"));
	            }

	            results.add(oneResult);
	            
	        }
         }
        catch (Exception e)
        {
        	log.error(e.getMessage(),e);
        }
		finally
		{
			// conn1 stays null when getIntegration or getConnection fails, so disconnect is
			// attempted only for an opened connection.
			if (conn1 != null)
			{
				try
				{
					integration.disconnect(conn1);
				}
				catch (Exception e)
				{
					log.error(e.getMessage(),e);
				}
			}
		}

		return results;
	}

	/**
	 * Reports the count computed from these criteria, taken from ILOSC of the first row of the
	 * contractor query.
	 */
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		return policzWyniki(mCriteria);
	}

	// runs the contractor query for the first row only and reads its ILOSC; no rows gives 0
	private static int policzWyniki(Map<String, String> mCriteria)
	{
		String nipWpisany = mCriteria.get("idKlienta");
		Integration integration = null;
		Connection conn = null;
		try
		{
			integration = Tools.getIntegration(mCriteria.get("ifs"));
			// Bounds 0 and 1 become rows 1 to 1, so a single row is fetched just to read ILOSC.
			String sQuery = wstawWarunki(P00031Util.getQueryFromDB("kredyt", "Dane kontrahentów", integration.getIfsVersion()), nipWpisany, 0, 1);
			conn = integration.getConnection();
			List<Map<String, String>> lista = integration.executeQuery(conn, sQuery);
			if (lista.size() > 0) {
				return Integer.valueOf(lista.get(0).get("ILOSC"));
			}
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					integration.disconnect(conn);
				}
				catch (Exception e)
				{
					log.error(e.getMessage(),e);
				}
			}
		}
		return 0;
	}

	// fills the NIP filter and the 1-based row bounds into the contractor query template
	private static String wstawWarunki(String sQuery, String nipWpisany, int nStartItem, int nLimit)
	{
		if (nipWpisany.equals("")) {
			sQuery = sQuery.replaceAll("@warunek@", "");
		} else {
			// single quotes doubled so the typed value stays inside the SQL literal
			sQuery = sQuery.replaceAll("@warunek@", Matcher.quoteReplacement("WHERE association_no LIKE '" + nipWpisany.replace("'", "''") + "%'"));
		}

		// Chooser offsets are 0-based, while the template bounds are 1-based and inclusive:
		// nStartItem 20 and nLimit 10 give @lowerLimit@ 21 and @upperLimit@ 30.
		sQuery = sQuery.replaceAll("@lowerLimit@", String.valueOf(nStartItem+1));
		sQuery = sQuery.replaceAll("@upperLimit@", String.valueOf(nStartItem+nLimit));
		return sQuery;
	}

	// single quotes doubled so the value stays inside the SQL literal of the query template
	private static String sqlLiteralValue(String value)
	{
		return Matcher.quoteReplacement(value.replace("'", "''"));
	}
	
}
