/*
 * Lists purchase orders for a company and a supplier, using the stored "Tab zam, zamowienie" query
 * paged by limit and offset. For each order row it runs a second stored query keyed by the row's
 * "processid" and adds the first "id" found to that row as "activityid". Both queries go through
 * P00031Util.executeQuery, and the integration is used only for its IFS version. Any failure is
 * logged and rethrown as a RuntimeException. The size method returns a static field.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;

public class DATA_CHOOSER_TabZam_zamowienie { 
	public static Logger log = Logger.getLogger(DATA_CHOOSER_TabZam_zamowienie.class);

	/**
	 * Static, so one value is shared by every instance and is what getDataChooserResultSize
	 * returns regardless of the criteria passed.
	 */
	private static int size = 0;
	
	public ArrayList<HashMap<String , Object>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, 
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		log.trace("************************* DATA_CHOOSER_TabZam_zamowienie() ********************");
		ArrayList<HashMap<String , Object>> results = new ArrayList<HashMap<String , Object>>();
		String queryKey = "";
		String query = "";
		try
		{
			queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			String ifs = mCriteria.get("ifs");
			Integration integration = Tools.getIntegration(ifs);
	
			String spolka = mCriteria.get("spolka");
			String dostawca = mCriteria.get("dostawca");		

			// w Tab zam mamy kolumne spolka to znaczy company
			String ifsSpolka = Tools.getIFSCompany(spolka);
			if ((StringUtils.isEmpty(ifsSpolka))){
				ifsSpolka = spolka;
			}
			
			// wartosci z formularza trafiaja wprost do zapytania SQL, wiec apostrofy sa podwajane
			query =  P00031Util.getQueryFromDB("zlom_fak", "Tab zam, zamowienie", integration.getIfsVersion() );						
			query = query.replace("@spolka@", ifsSpolka.replace("'", "''"));
			// A missing "dostawca" or search key makes replace throw a NullPointerException, which
			// the catch below turns into a RuntimeException.
			query = query.replace("@dostawca@", dostawca.replace("'", "''"));
			query = query.replace("@key@", queryKey.replace("'", "''"));
			// Paging goes straight into the template, so nStartItem 40 with nLimit 20 puts 20 into
			// @limit@ and 40 into @offset@.
			query = query.replace("@limit@",String.valueOf(nLimit));
			query = query.replace("@offset@",String.valueOf(nStartItem));
			results = P00031Util.executeQuery(query);
			log.debug("Pobrano " + results.size() + " zamwien, dla spolki:" + ifsSpolka + ", dla dostawcy: " + dostawca);
			
			// Each order row costs one more query. Rows whose process has no match get no
			// "activityid" key at all, and when several rows match only the first is used.
			for (int i = 0; i < results.size(); i++)
			{
				String processId = (String)results.get(i).get("processid");
				String activityIdQuery =  P00031Util.getQueryFromDB("zlom_fak", "Tab zam, activityId", integration.getIfsVersion() );
				activityIdQuery = activityIdQuery.replace("@processid@", processId.replace("'", "''"));
				ArrayList<HashMap<String , Object>> results2 = P00031Util.executeQuery(activityIdQuery);
				if (results2.size() > 0)
				{
					String activityid = (String)results2.get(0).get("id");
					results.get(i).put("activityid", activityid);
				}
			}
		}
		catch (Exception e)
		{
			log.error("Wystapil blad podczas pobierania zamowien: " + e.getMessage());
			throw new RuntimeException("Wystapil blad podczas pobierania zamowien: " + e.getMessage(), e);
		}
		return results;
	}	

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) 
	{
		return DATA_CHOOSER_TabZam_zamowienie.size;
	}
}
