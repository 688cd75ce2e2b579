/*
 * Supplies a data chooser with incoming mail ids that contain the typed text, read from the
 * pm_idx_poczta_wch table of the workflow database. The ids are collected and sorted, then turned
 * into one-entry rows under the key reference before the requested page is cut out. The size
 * method counts the whole list.
 */
package com.talrarex.util.extension.P0031.inoutMail.getDataForDataChooser;

import com.talrarex.util.extension.P0031.wnioskiZalDel.P0031DataChooserKraj;
import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class P0031GetReference implements DataChooser
{
	public static Logger log = Logger.getLogger(P0031DataChooserKraj.class);

	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		String idPoczty = mCriteria.get("GetDataChooserContentServlet_parameter_query");
				
	    Vector<String> vSortId = new Vector<String>();

	    Connection conn = null;

	    try {
	        /* Use JNDI to get the PlusWF DataSource */
	        InitialContext initialContext = new InitialContext();
	        DataSource dataSource = (DataSource) initialContext.lookup( "java:comp/env/PlusWorkflowResource" );

	        conn = dataSource.getConnection();

			// GROUP BY returns each id once even when several rows share it, and the typed text is
			// bound as a parameter wrapped in % so it may match anywhere in the id.
			String sQuery = "SELECT idpoczty FROM pm_idx_poczta_wch WHERE idpoczty LIKE ? GROUP BY idpoczty";
	        PreparedStatement stat = conn.prepareStatement(sQuery);
			stat.setString(1, "%" + idPoczty + "%");
			log.debug(sQuery);
			ResultSet rsWynik = stat.executeQuery();
			log.debug("Query executed");
			while (rsWynik.next()) {

				String pobraneId = rsWynik.getString("idpoczty");
				vSortId.add(pobraneId);
			}
			rsWynik.close();
			stat.close();
	    } catch (Exception e) {
	        log.error(e.getMessage(), e);
            // On a failure the chooser shows one row carrying a retry message instead of an empty
            // list; ids read before the failure still follow that row.
            results = new ArrayList<Map<String, String>>();
            Map<String, String> oneResult = new HashMap<String, String>();

            oneResult.put("reference", "Błąd pobierania danych, spróbuj ponownie.");
            results.add(oneResult);
	    } finally {
	        if (conn != null) {
	            try {
					conn.close();
				} catch (Exception e) {
			        log.error(e.getMessage(), e);
				}
	        }
        }
		
		// Natural String order compares character codes, so uppercase ids sort before lowercase
		// ones.
		Collections.sort(vSortId);
		
		for (int v = 0; v < vSortId.size(); v++)
		{
			String referencja = vSortId.get(v);
			Map<String, String> oneResult = new HashMap<String, String>();

			oneResult.put("reference", referencja);
			results.add(oneResult);
		}
	

		// The end index is clipped to the list size, so the last page may be shorter than nLimit.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}

		return results.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// The count reruns the query and builds the full list only to measure it.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
