/*
 * Backs a form data chooser that offers country names from the "delzagranicznediety" table whose
 * "panstwo" column contains the typed text, with case ignored. Names are sorted with Polish
 * collation, wrapped as single-entry maps under "t1_kraj" and cut to the requested page. A query
 * failure yields an error-message row instead.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class P0031DataChooserKraj implements DataChooser 
{
	public static Logger log = Logger.getLogger(P0031DataChooserKraj.class);

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, 
				String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String panstwo = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		
		ArrayList<String>	alKraje	=	new ArrayList<String>(); 
		Connection          conn    =   null;
		PreparedStatement   stat    =   null;
		ResultSet   rsWynik	=   null;
		
		try 
		{
			// Pobranie connection z bazy
			InitialContext initialContext = new InitialContext();
			// Connections come from the container's JNDI data source, and each call opens and
			// closes its own.
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			
			// Wykonanie query
			String sQuery = "SELECT panstwo FROM delzagranicznediety WHERE LOWER(panstwo) LIKE LOWER(?)";
			stat    =   conn.prepareStatement(sQuery);
			// The text is bound as a parameter and wrapped in wildcards for a substring match,
			// e.g. "nie" matches "Niemcy". A null criterion becomes the pattern "%null%" through
			// string concatenation.
			stat.setString(1, "%" + panstwo + "%");
			log.debug(sQuery);
			rsWynik	=   stat.executeQuery();
			log.debug("Query executed");
			
			while(rsWynik.next()) {
				String kraj	=	rsWynik.getString("panstwo");
				alKraje.add(kraj);
			}
		}
		catch(Exception e) {
			log.error(e.getMessage(), e);
			// The error row comes first; any names read before the failure are still appended
			// after it.
			results = new ArrayList<Map<String,String>>();
			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("t1_kraj", "Błąd pobierania danych, spróbuj ponownie.");
			results.add(oneResult);
		}
		finally
		{
			// Resources are closed in reverse order of opening, each in its own try, so one
			// failing close does not stop the others.
			try
            {
                if (rsWynik != null)
                    rsWynik.close();
            } 
            catch (Exception e)
            {
            	log.error(e.getMessage(), e);
            }
			try
            {
                if (stat != null)
                    stat.close();
            } 
            catch (Exception e)
            {
            	log.error(e.getMessage(), e);
            }
			// Zamkniecie connection z bazy
			try
            {
                if (conn != null)
                    conn.close();
            } 
            catch (Exception e)
            {
            	log.error(e.getMessage(), e);
            }
		}
		
		// Konwersja do map
		String[] aKraje	=	new String[alKraje.size()];
		aKraje	=	alKraje.toArray(aKraje);
		
		// sortowanie , by wielkie litery nie rządziły
		Arrays.sort(aKraje, Collator.getInstance(new Locale("pl","PL")));
		
		for(int v = 0; v < aKraje.length; v++) {
			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("t1_kraj", aKraje[v]);
			results.add(oneResult);
		}	
				
		
		// Same paging as the employee chooser: the end is clamped to the list size.
		int nEndItem = nStartItem + nLimit;
		
		if (nEndItem >= results.size())
		{
			nEndItem = results.size();
		}

		return results.subList(nStartItem, nEndItem);
	}
	
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		// Runs the database query again to get the count.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();	
	}
}
