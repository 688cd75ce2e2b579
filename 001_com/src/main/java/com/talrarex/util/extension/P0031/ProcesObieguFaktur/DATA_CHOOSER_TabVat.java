/*
 * Serves a paged lookup list for one column of the VAT lines table, picked by the "colName" custom
 * key ("typ_dostawy" or "kod_vat"). getDataChooserResult loads a stored query template for that
 * column and the integration's IFS version, then fills its placeholders with the search key,
 * paging bounds and company. It runs the query over the integration's connection and keeps the
 * "COUNT" value of the first row in this instance's field for the column. getDataChooserResultSize
 * runs the same search on a fresh instance and reads that field back.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_TabVat implements DataChooser {

	public static Logger log = Logger.getLogger(DATA_CHOOSER_TabVat.class);
	/**
	 * Per-instance totals, written by getDataChooserResult for the column it searched and read by
	 * getDataChooserResultSize; each stays 0 until such a search has run and returned a numeric
	 * COUNT.
	 */
	private int typ_dostawyCount = 0;
	private int kod_vatCount = 0;

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
			String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		String queryKey = "";
		String query = "";
		Connection connection = null;
		Integration integration = null;

		try {
			queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			
			String ifs = mCriteria.get("ifs");
			integration = Tools.getIntegration(ifs);
	
			// The user's "*" wildcard becomes the SQL LIKE wildcard, so "ab*" turns into "ab%"; an
			// empty key becomes "%" and matches every row.
			queryKey = queryKey.replace("*", "%");
			if (queryKey.equals("")) {
				queryKey = "%";
			}
			// apostrofy w kluczu wyszukiwania sa podwajane, bo klucz trafia wprost do zapytania SQL
			queryKey = queryKey.replace("'", "''");
			int startItem = nStartItem;
			// The end bound is start plus limit, so start 20 and limit 10 put 30 into @nEndItem@
			// and 20 into @startItem@.
			int nEndItem = nStartItem + nLimit;

			String spolka = mCriteria.get("spolka");
			if (spolka != null && spolka.equals("")) {
				spolka = "%";
			}
			String spolkaIFS9 = spolka;
			// Only IFS9 integrations map the company through Tools.getIFSCompany; other
			// integrations use the value as given.
			if (integration instanceof IntegrationIFS9) {
				spolkaIFS9 = Tools.getIFSCompany(spolka);
			}

			String colName = mCustomKeys.get("colName");
			if (colName.compareTo("typ_dostawy") == 0)
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie VAT, typ_dostawy", integration.getIfsVersion());
			if (colName.compareTo("kod_vat") == 0)
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie VAT, kod_vat", integration.getIfsVersion());

			query = query.replace("@nEndItem@", String.valueOf(nEndItem)).replace("@startItem@", String.valueOf(startItem)).replace("@klucz@", queryKey);
			if (spolkaIFS9 != null)
				query = query.replace("@spolka@", spolkaIFS9.replace("'", "''"));

			connection = integration.getConnection();
			log.debug("Query:" + query);
			results = integration.executeQuery(connection, query);
			int count = 0;
			// If the COUNT value is missing or not an integer, Integer.valueOf throws
			// NumberFormatException, which is logged, and the count stays 0.
			if (results.size() > 0) {
				try {
					count = Integer.valueOf(results.get(0).get("COUNT"));
				} catch (NumberFormatException e) {
					log.error(e.getMessage(), e);
				}
				
			}
			if (colName.compareTo("typ_dostawy") == 0)
				typ_dostawyCount = count;
			if (colName.compareTo("kod_vat") == 0)
				kod_vatCount = count;
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(), e);
		} finally {
			// The connection is handed back whenever an integration was obtained, even if
			// getConnection failed and connection is still null.
			if (integration != null)
				integration.disconnect(connection);
		}

		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResultSize() ********************");
		String colName = mCustomKeys.get("colName");
		// The counts are taken by a chooser of its own for these criteria, not from another search.
		DATA_CHOOSER_TabVat chooser = new DATA_CHOOSER_TabVat();
		// Start 0 and limit 1 keep the paging window to one row, since only the COUNT column of
		// the first row is read afterwards.
		chooser.getDataChooserResult(0, 1, null, null, mCriteria, mCustomKeys);
		int count = 0;
		if (colName.compareTo("typ_dostawy") == 0)
			count = chooser.typ_dostawyCount;
		if (colName.compareTo("kod_vat") == 0)
			count = chooser.kod_vatCount;
		return count;
	}

}
