/*
 * Serves lookup lists for the columns of an invoice-line table. For the column name given in the
 * custom keys, it loads a stored SQL template, fills its placeholders from the search criteria and
 * runs it through the integration chosen by the "ifs" criterion. getDataChooserResult builds the
 * page of rows, adds default OPCJA/BLOKADA rows for the account segment columns, appends shipping
 * orders read from MySQL for the work-order column, and fills CODE_A for the b_mpk column through
 * setDefaultCodeA. Each search stores the total from the first row's COUNT column in a per-column
 * counter on the instance, and getDataChooserResultSize reads that counter back after running a
 * one-row search on a new instance. getDataChooserResult logs its errors and returns the rows
 * gathered so far instead of throwing.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DATA_CHOOSER_TabLinieFak implements DataChooser {

	static public Logger log = Logger.getLogger(DATA_CHOOSER_TabLinieFak.class);
	
	/**
	 * Totals per column. getDataChooserResult sets each one from the COUNT of the first result row
	 * when that column is searched, so a counter describes only the last search of its column on
	 * this instance.
	 */
	int jednostka_miaryCount = 0;
	int pseudokodyCount = 0;
	int klienciCount = 0;
	int mpkCount = 0;
	int d_asortymentCount = 0;
	int e_obiektCount = 0;
	int i_projektCount = 0;
	int j_handlCount = 0;
	
	int a_kontoCount = 0;
	int c_codeCount = 0;
	int f_codeCount = 0;
	int g_codeCount = 0;
	int h_codeCount = 0;
	int zlecenieRoboczeCount = 0;
	/**
	 * Set by getOrdersSshippingFromMySql from the MySQL count query and reset to 0 before each
	 * work-order search, so it stays 0 when the MySQL step is skipped or finds no count row.
	 */
	int zlecenieSpedycyjneCount = 0; 
	
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("************************* getDataChooserResult() ********************");
		List<Map<String, String>> results= new ArrayList<Map<String,String>>();
		Connection connection=null;
		Integration integration=null;
		
		
		try {
			String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			// The search text becomes a LIKE pattern: WYBIERZ matches everything, OPCJA and
			// BLOKADA stay unchanged so the default-row step below can recognise them, and other
			// text is wrapped in % with * turned into %, e.g. ab*c becomes %ab%c%.
			if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
				queryKey="%";
			else
			if(queryKey.compareToIgnoreCase("OPCJA")!=0 && queryKey.compareToIgnoreCase("BLOKADA")!=0)
				queryKey ='%'+queryKey+'%';			
			queryKey = queryKey.replace("*", "%");
			if(queryKey.equals(""))
				queryKey = "%";
			String dostawca =  mCriteria.get("dostawca");
			String spolka =  mCriteria.get("spolka");
			// A missing or empty company becomes % so that the @spolka@ placeholder matches any
			// company.
			if(spolka!= null)
				if(spolka.equals(""))
					spolka = "%";
			if(spolka == null)
				spolka = "%";
			String ifs =  mCriteria.get("ifs");
			
			// The ifs criterion selects the integration that supplies the connection, the IFS
			// version used to pick templates, and query execution; for IFS9 the company is
			// replaced by its mapped IFS company when that mapping is not blank.
			integration = Tools.getIntegration(ifs);
			if(integration instanceof IntegrationIFS9){
				String ifsCompany = Tools.getIFSCompany(spolka);
				if(StringUtils.isNotBlank(ifsCompany))
					spolka = ifsCompany;
			}
			
			String sTaskUserName =  mCriteria.get("sTaskUserName");
			
			String sPseudokod = mCriteria.get("t3pseudo");
			String sZlecenieRobocze = mCriteria.get("t3zlecrobocze");
			String query="";
			
			String colName = mCustomKeys.get("colName");
			String t3akontoBuf = mCriteria.get("t3akonto");
			
			// End of the requested page, inserted as @nEndItem@ next to @startItem@ in every paged
			// template below.
			int nEndItem = nStartItem + nLimit;
			int startItem = nStartItem;
			
			String defaultAkontoFromPseudokod = "WYBIERZ";
			String queryGetAkontoFromPseudokod = "";
			
			// Each column name selects one stored template from the zlom_fak group for the current
			// IFS version; names are compared case-sensitively.
			if(colName.compareTo("jednostka_miary")==0)
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, jednostka miary", integration.getIfsVersion());
			if(colName.compareTo("pseudokody")==0)
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, pseudokody", integration.getIfsVersion());
			if(colName.compareTo("zlecenieRobocze")==0)
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, zlecenie robocze", integration.getIfsVersion());
			if(colName.compareTo("klienci")==0)
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, klienci", integration.getIfsVersion());
			if(colName.compareTo("a_konto")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, a_konto", integration.getIfsVersion());
			}
			if(colName.compareTo("b_mpk")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, mpk", integration.getIfsVersion());
				
				queryGetAkontoFromPseudokod = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, akonto na podstawie pseudokodu", integration.getIfsVersion());
				if(queryGetAkontoFromPseudokod!=null && queryGetAkontoFromPseudokod.equals("")==false)
				{
					queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@nEndItem@", String.valueOf(nEndItem));
					queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@startItem@", String.valueOf(startItem));
					// This lookup is prepared here but run only after the main query, and its
					// CODE_A feeds setDefaultCodeA. A missing t3pseudo is inserted as the text
					// null, because String.valueOf turns null into that word.
					queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@klucz@", sqlText(String.valueOf(mCriteria.get("t3pseudo"))));
					if(spolka!=null)
						queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@spolka@", sqlText(spolka));
					if(sTaskUserName!=null)
						queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@userName@", sqlText(sTaskUserName));
				}
			}
			if(colName.compareTo("c_code")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, c_code", integration.getIfsVersion());
			}
			if(colName.compareTo("d_asortyment")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, d_asortyment", integration.getIfsVersion());
			}
			if(colName.compareTo("e_obiekt")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, e_obiekt", integration.getIfsVersion());
			}
			if(colName.compareTo("f_code")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, f_code", integration.getIfsVersion());
			}
			if(colName.compareTo("g_code")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, g_code", integration.getIfsVersion());
			}
			if(colName.compareTo("h_code")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, h_code", integration.getIfsVersion());
			}
			if(colName.compareTo("i_projekt")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, i_projekt", integration.getIfsVersion());
			}
			if(colName.compareTo("j_handl")==0)
			{
				if(queryKey.compareToIgnoreCase("WYBIERZ")==0)
					queryKey= "%";
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, j_handl", integration.getIfsVersion());
			}
			
			
				
			if(query!=null && query.equals("")==false)
			{
				// Text values go through sqlText, which doubles apostrophes, while the page bounds
				// are inserted as plain numbers; @userName@ stays in the text when no task user is
				// given.
				query = query.replace("@nEndItem@", String.valueOf(nEndItem));
				query = query.replace("@startItem@", String.valueOf(startItem));
				query = query.replace("@klucz@", sqlText(queryKey));
				if(spolka!=null)
					query = query.replace("@spolka@", sqlText(spolka));
				
				if(sTaskUserName!=null)
					query = query.replace("@userName@", sqlText(sTaskUserName));
				connection = integration.getConnection();
				log.debug("Query:" + query);
				// The connection stays open for the default-value, shipping-order and A-account
				// queries below, and is released in the finally block through
				// integration.disconnect.
				results = integration.executeQuery(connection, query);
				try
				{
					// Default rows are added only when the search text was exactly OPCJA or
					// BLOKADA and the column is one of the ten account segments a_konto to
					// j_handl.
					if((queryKey.compareToIgnoreCase("OPCJA")==0 || queryKey.compareToIgnoreCase("BLOKADA")==0) && (colName.compareTo("a_konto")==0 || 
							colName.compareTo("b_mpk")==0 ||
							colName.compareTo("c_code")==0 || 
							colName.compareTo("d_asortyment")==0 ||
							colName.compareTo("e_obiekt")==0 ||
							colName.compareTo("f_code")==0 ||
							colName.compareTo("g_code")==0 ||
							colName.compareTo("h_code")==0 ||
							colName.compareTo("i_projekt")==0 ||
							colName.compareTo("j_handl")==0))
					{
						// pobranie domyślnej wartości (OPCJA/BLOKADA)
						log.debug("Pobranie domyslnej wartosci dla konta: "+colName);
						String defaultValueQuery="";
						// The default comes from the pseudocode when one is given, else from the
						// work order, each queried for a single row (start 0, end 1); the
						// work-order branch does not fill @userName@. When one of the two is an
						// empty string and the other is null, no branch runs and no default row is
						// added.
						if(sPseudokod!=null && sPseudokod.compareTo("")!=0)
						{
							//pobierz domyślną wartość dla pseudokodu
							defaultValueQuery=P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, pseudokody", integration.getIfsVersion());
							defaultValueQuery = defaultValueQuery.replace("@nEndItem@", "1");
							defaultValueQuery = defaultValueQuery.replace("@startItem@", "0");
							defaultValueQuery = defaultValueQuery.replace("@klucz@", sqlText(sPseudokod));
							if(spolka!=null)
								defaultValueQuery = defaultValueQuery.replace("@spolka@", sqlText(spolka));
							if(sTaskUserName!=null)
								defaultValueQuery = defaultValueQuery.replace("@userName@", sqlText(sTaskUserName));
						}else
						if(sZlecenieRobocze!=null && sZlecenieRobocze.compareTo("")!=0)
						{
							//pobierz domyślna wartość dla zlecenia roboczego
							defaultValueQuery=P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie robocze", integration.getIfsVersion());
							defaultValueQuery = defaultValueQuery.replace("@nEndItem@", "1");
							defaultValueQuery = defaultValueQuery.replace("@startItem@", "0");
							defaultValueQuery = defaultValueQuery.replace("@klucz@", sqlText(sZlecenieRobocze));
							if(spolka!=null)
								defaultValueQuery = defaultValueQuery.replace("@spolka@", sqlText(spolka));
						} else 
						if(sPseudokod==null && sZlecenieRobocze==null)// w przypadku starego typu procesu kiedy nie mamy pseudokodu ani zlecenia roboczego to bierzemy z formatki slowo OPCJA
						{
							log.debug("Obsluga starego typu procesu: sPseudokod==null && sZlecenieRobocze==null");
							// colDesc and colCode are matched by position, so a_konto maps to
							// CODE_A and j_handl to CODE_J. The added row holds the search word
							// itself (OPCJA or BLOKADA) as both code and description, with COUNT
							// 1.
							String[] colDesc = new String[]{"a_konto","b_mpk","c_code","d_asortyment","e_obiekt","f_code","g_code","h_code","i_projekt","j_handl"};
							String[] colCode = new String[]{"CODE_A","CODE_B","CODE_C","CODE_D","CODE_E","CODE_F","CODE_G","CODE_H","CODE_I","CODE_J"};
							String sColCode;
							for(int i=0;i<colDesc.length;i++)
							{
								if(colName.compareTo(colDesc[i])==0)
								{
									sColCode=colCode[i];
									Map<String,String> defRow = new HashMap<String, String>();
									
									defRow.put(sColCode,queryKey);defRow.put("DESCRIPTION",queryKey);defRow.put("COUNT", "1");
									results.add(defRow);
									log.debug("Do listy dodano pozycje domyslna: "+sColCode+"="+queryKey);
									break;
								}
								
							}
						}
						// The default row is appended only when the first row of the default query
						// holds OPCJA or BLOKADA in the column's code. Any failure here, such as a
						// default query with no rows, is caught below and leaves the main rows as
						// they were.
						if(defaultValueQuery.compareTo("")!=0)
						{
							List<Map<String,String>> defaultValueResults = integration.executeQuery(connection, defaultValueQuery);
							String[] colDesc = new String[]{"a_konto","b_mpk","c_code","d_asortyment","e_obiekt","f_code","g_code","h_code","i_projekt","j_handl"};
							String[] colCode = new String[]{"CODE_A","CODE_B","CODE_C","CODE_D","CODE_E","CODE_F","CODE_G","CODE_H","CODE_I","CODE_J"};
							String sColCode;
							for(int i=0;i<colDesc.length;i++)
							{
								if(colName.compareTo(colDesc[i])==0)
								{
									sColCode=colCode[i];
									String defVal = defaultValueResults.get(0).get(sColCode);
									if(defVal.compareToIgnoreCase("OPCJA")==0 || defVal.compareToIgnoreCase("BLOKADA")==0){
									
										Map<String,String> defRow = new HashMap<String, String>();
									
										defRow.put(sColCode, defVal);defRow.put("DESCRIPTION", defVal);defRow.put("COUNT", "1");
										results.add(defRow);
										log.debug("Do listy dodano pozycje domyslna: "+sColCode+"="+defVal);
									}
									break;
								}
								
							}
						}
					}
				}catch(Exception e)
				{
					log.error("Błąd podczas pobierania domyślnej wartości dla segmentu konta.",e);
				}
				
				// The total comes from the first row only; with no rows, no COUNT or a non-numeric
				// value it stays 0. Default rows are appended at the end, so a main query with no
				// rows followed by an added default row gives a total of 1.
				int count =0;
				if(results.size()>0){
				try {
						if(results.get(0).get("COUNT")!=null)
							count = Integer.valueOf(results.get(0).get("COUNT"));									
				} catch (NumberFormatException e) {				
					log.error(e.getMessage(),e);
				}
				}
				
				if(colName.compareTo("zlecenieRobocze")==0) //w przypadku zlecen spedycyjnych ustawiamy cene netto ilosc i wartosc
				{
					//pobranie parametrow do wstawienia jako wartosci domyslne
					String t3cenajednnetto=mCriteria.get("t3cenajednnetto");
					String t3ilosc=mCriteria.get("t3ilosc");
					String t3wartoscnetto=mCriteria.get("t3wartoscnetto");
					String t3uwagi=mCriteria.get("t3uwagi");

					// Only when a net unit price is passed are price, quantity, value and remarks
					// copied into every row found so far and PSEUDOKOD cleared. MySQL rows are
					// appended afterwards and keep their own values.
					if(t3cenajednnetto!=null)//ustawienia tych wartości tylko w przypadku zlecenia spedycyjnego
					{
						for(Map<String,String> result : results)
						{
							result.put("CENAJD", t3cenajednnetto);
							result.put("ILOSC", t3ilosc);
							result.put("WARTOSC",t3wartoscnetto);
							result.put("UWAGI", t3uwagi);
							result.put("PSEUDOKOD", "");							
						}
					}
					
					//-----------------ZAMOWIENIA SPEDYCYJNE--------------------
					String processId=  mCriteria.get("sProcessID");
					log.debug("sProcessID: "+processId);
					if(StringUtils.isBlank(processId))
					{
						//Proba pobrania innym kluczem
						processId= mCriteria.get("processId");
						log.debug("processId: "+processId+ "mCriteria:"+mCriteria.toString());
					}
					zlecenieSpedycyjneCount = 0;
					List<Map<String,String>> resultsMySql = null;
					// MySQL is queried only when the pattern is longer than six characters: typed
					// ABCDE becomes %ABCDE% (7) and is searched, while ABCD becomes %ABCD% (6) and
					// is skipped. The leading % is then dropped, so the pattern passed on is
					// ABCDE%.
					if(StringUtils.isNotBlank(queryKey) && queryKey.length()>6)
					{
						if(queryKey.startsWith("%"))
							queryKey = queryKey.substring(1);	
						
						resultsMySql = getOrdersSshippingFromMySql(integration,processId,queryKey,spolka,dostawca,t3akontoBuf,startItem,nEndItem,connection);
					}else
					{
						log.debug("Skipping mysql query: "+queryKey);
						resultsMySql = new ArrayList<Map<String,String>>();
					}
					
					if(resultsMySql.size()>0)
					{
						results.addAll(resultsMySql);
					}
				}
				if(colName.compareTo("b_mpk")==0)
				{
					log.debug("Query: "+queryGetAkontoFromPseudokod);
					// When this returns a row, its CODE_A replaces the WYBIERZ default; a row
					// without CODE_A gives null, which makes setDefaultCodeA keep the old value
					// when the mapping table has no match.
					List<Map<String,String>> queryResult = integration.executeQuery(connection, queryGetAkontoFromPseudokod);
					if(queryResult!=null && queryResult.size()>0)
						defaultAkontoFromPseudokod = queryResult.get(0).get("CODE_A");
				
					setDefaultCodeA(results,spolka,defaultAkontoFromPseudokod);
				}
				// Stored per column so that getDataChooserResultSize can read the total from this
				// instance after the search.
				if(colName.compareTo("jednostka_miary")==0){ jednostka_miaryCount = count;}
				if(colName.compareTo("pseudokody")==0){pseudokodyCount = count;}
				if(colName.compareTo("zlecenieRobocze")==0){zlecenieRoboczeCount = count;}
				if(colName.compareTo("klienci")==0){klienciCount = count;}
				if(colName.compareTo("a_konto")==0){a_kontoCount = count;}
				if(colName.compareTo("b_mpk")==0){mpkCount = count;}
				if(colName.compareTo("c_code")==0){c_codeCount = count;}
				if(colName.compareTo("d_asortyment")==0){d_asortymentCount = count;}
				if(colName.compareTo("e_obiekt")==0){e_obiektCount = count;}
				if(colName.compareTo("f_code")==0){f_codeCount = count;}
				if(colName.compareTo("g_code")==0){g_codeCount = count;}
				if(colName.compareTo("h_code")==0){h_codeCount = count;}
				if(colName.compareTo("i_projekt")==0){i_projektCount = count;}
				if(colName.compareTo("j_handl")==0){j_handlCount = count;}

			}
			
		}catch(Exception e)
		{
			log.error(e.getMessage(),e);
			
		}finally
		{
			// integration is null only when the failure happened before Tools.getIntegration
			// returned; connection is still null when no query ran.
			if(integration!=null)
				integration.disconnect(connection);
		}
		
		
		return results;
	}



	/**
	 * Fills CODE_A of every row. A default account other than WYBIERZ overwrites it; otherwise the
	 * account is looked up in the kontaA_B virtual table by the row's CODE_B and the company,
	 * taking segmentA of the first match. Without a match the previous CODE_A is put back, except
	 * that with a WYBIERZ default a row that had no CODE_A gets an empty string, while with a null
	 * default it gets null. An exception is logged and ends the loop, leaving earlier rows already
	 * changed.
	 */
	public static void setDefaultCodeA(List<Map<String, String>> results,String spolka,String defaultAkonto) 
	{
		try
		{
			log.debug("Pobranie A-Konta na podstawie B-MPK");
			boolean internalAKonto=false;
			if(defaultAkonto==null)
				internalAKonto=true;
			for(int i=0;i<results.size();i++)
			{
				String oldAKonto="";
				if(internalAKonto || results.get(i).get("CODE_A")!=null)
				{
					oldAKonto=results.get(i).get("CODE_A");
					log.debug("setDefaultCodeA. OldAKonto = "+oldAKonto);
				}
				if(defaultAkonto!=null && defaultAkonto.compareTo("WYBIERZ")!=0) //w przypadku zlecen spedycyjnych ustawiamy A-konto
				{
					results.get(i).put("CODE_A", defaultAkonto);
				}else						
				{
					String b_mpk=results.get(i).get("CODE_B");
					Map<String,String> conditions = new HashMap<String, String>();
					conditions.put("segmentB", b_mpk);
					conditions.put("spolka", spolka);
					
					List<Record> records1 = VRecord.getRecordsWhere("kontaA_B",conditions);
					if(records1.size()>0)
						results.get(i).put("CODE_A", records1.get(0).getValue("segmentA").toString());
					else
						results.get(i).put("CODE_A", oldAKonto);
				}
			}
		}catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
	}



	/**
	 * Runs a one-row search (start 0, limit 1) to set the counters and returns the one for
	 * colName. For zlecenieRobocze it returns the larger of the IFS and MySQL totals, e.g. 12 and
	 * 40 give 40; an unknown column gives 0.
	 */
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {


		log.trace("************************* getDataChooserResultSize() ********************");
		int count = 0;
		String colName = mCustomKeys.get("colName");
		// The counts are taken by a chooser of its own for these criteria, not from another search.
		DATA_CHOOSER_TabLinieFak chooser = new DATA_CHOOSER_TabLinieFak();
		chooser.getDataChooserResult(0, 1, null, null, mCriteria, mCustomKeys);
		if(colName.compareTo("jednostka_miary")==0)
			count = chooser.jednostka_miaryCount;
		else
		if(colName.compareTo("pseudokody")==0)
			count = chooser.pseudokodyCount;
		else
		if(colName.compareTo("zlecenieRobocze")==0){
			//TODO zliczanie ilosci z dwoch tabel
			if(chooser.zlecenieRoboczeCount>chooser.zlecenieSpedycyjneCount)
				count = chooser.zlecenieRoboczeCount;
			else
				count = chooser.zlecenieSpedycyjneCount;
		}
		else
		if(colName.compareTo("klienci")==0)
			count = chooser.klienciCount;	
		else
		if(colName.compareTo("a_konto")==0)
			count = chooser.a_kontoCount;	
		else
		if(colName.compareTo("b_mpk")==0)
			count = chooser.mpkCount;
		else
		if(colName.compareTo("c_code")==0)
			count = chooser.c_codeCount;
		else
		if(colName.compareTo("d_asortyment")==0)
			count = chooser.d_asortymentCount;
		else
		if(colName.compareTo("e_obiekt")==0)
			count = chooser.e_obiektCount;
		else
		if(colName.compareTo("f_code")==0)
			count = chooser.f_codeCount;
		else
		if(colName.compareTo("g_code")==0)
			count = chooser.g_codeCount;
		else
		if(colName.compareTo("h_code")==0)
			count = chooser.h_codeCount;
		else
		if(colName.compareTo("i_projekt")==0)
			count = chooser.i_projektCount;
		else
		if(colName.compareTo("j_handl")==0)
			count = chooser.j_handlCount;
		
		
		return count;
	}

	
	/**
	 * Doubles apostrophes so that a value can sit inside a quoted SQL literal, e.g. it's becomes
	 * it''s; null stays null.
	 */
	private static String sqlText(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Like sqlText, but also doubles backslashes, which MySQL treats as escape characters in
	 * string literals, e.g. a\b'c becomes a\\b''c.
	 */
	static String mySqlText(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Runs a count query and then a data query for shipping orders on a separate MySQL connection,
	 * using templates loaded without an IFS version, and stores the count in
	 * zlecenieSpedycyjneCount. The pseudocodes of the rows found are then used to read their
	 * account segments from IFS through the caller's integration and connection, which this method
	 * leaves open. Any exception is logged and yields an empty list; only closing the MySQL
	 * connection can throw.
	 */
	public List<Map<String, String>> getOrdersSshippingFromMySql(Integration integration,String processId,
			String queryKey, String company, String dostawca,String akontoBuf,int startItem,int endItem,
			Connection connection) throws SQLException 
	{
		Connection mySqlCon = null;
		List<Map<String, String>> results= new ArrayList<Map<String,String>>();
		try
		{
			log.debug("Pobieram zamowiania spedycyjne z MySql");
			mySqlCon = IntegrationIFS.getConnectionMySql();
			String query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, zlecenie spedycyjne- mysql COUNT", "");
			query = query.replace("@nEndItem@", String.valueOf(endItem));
			query = query.replace("@startItem@", String.valueOf(startItem));
			query = query.replace("@klucz@", mySqlText(queryKey));
			
			query = query.replace("@dostawca@", mySqlText(dostawca));
			query = query.replace("@processid@", mySqlText(processId));
			if(company!=null)//Check null parameter
				query = query.replace("@spolka@", mySqlText(company));
			IntegrationIFS integrationIFS=new IntegrationIFS();
			results = integrationIFS.executeQuery(mySqlCon, query); //zliczenie ilosci
			
			
				
			// Without a count row, the empty count result is returned and the data query never
			// runs.
			if(results.size()>0)
			{
				
				zlecenieSpedycyjneCount = Integer.valueOf(results.get(0).get("COUNT"));			
					
				query = P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, zlecenie spedycyjne- mysql", "");
				query = query.replace("@nEndItem@", String.valueOf(endItem));
				query = query.replace("@startItem@", String.valueOf(startItem));
				query = query.replace("@klucz@", mySqlText(queryKey));
				
				query = query.replace("@dostawca@", mySqlText(dostawca));
				query = query.replace("@processid@", mySqlText(processId));
				if(company!=null)//Check null parameter
					query = query.replace("@spolka@", mySqlText(company));
				
				results = integrationIFS.executeQuery(mySqlCon, query); //pobranie danych
				String pseudokodyIn="";
				List<String> pseudokodList=new ArrayList<String>();
				// DESCRIPTION is copied into UWAGI, and the pseudocodes are joined into a quoted,
				// comma-separated list for @PSEUDO_CODE_IN@, e.g. P1 and P2 give 'P1','P2'.
				for(int i=0;i<results.size();i++)
				{
					results.get(i).put("UWAGI",results.get(i).get("DESCRIPTION"));
					if(!pseudokodyIn.equals(""))
					{
						pseudokodyIn+=",";
					}
					String pseudokod=results.get(i).get("PSEUDOKOD");
					pseudokodyIn+="'"+sqlText(pseudokod)+"'";
					pseudokodList.add(i,pseudokod);
				}
				if(pseudokodyIn.equals("")) 
					return results; //koniec bo nie ma pseudokodów
				
				query=P00031Util.getQueryFromDB("zlom_fak","Tab linie faktur, zlecenie spedycyjne- segmenty", integration.getIfsVersion());
				query = query.replace("@PSEUDO_CODE_IN@", pseudokodyIn);
				query = query.replace("@spolka@", sqlText(company));
				query = query.replace("@processid@", sqlText(processId));
				
					List<Map<String, String>> resultsPseudokod = integration.executeQuery(connection, query); //Pobranie tabeli konta
					
					
					
					// Each segment row is merged into every shipping row whose PSEUDOKOD matches
					// it case-insensitively. putAll overwrites existing keys, so when several
					// segment rows share a pseudocode, the last one wins.
					for(int i=0;i<resultsPseudokod.size();i++)
					{
						
						String pseudokod=resultsPseudokod.get(i).get("PSEUDO_CODE");
						for(int j=0;j<results.size();j++)
						{
							if(results.get(j).get("PSEUDOKOD").compareToIgnoreCase(pseudokod)==0)
							{
								results.get(j).putAll(resultsPseudokod.get(i));
							}
						}
						
					}
				log.debug("results.size():"+results.size());
				
				//jesli nie wybrano konta A, ale wybrano B to automatycznie uzupelniamy konto na podstawie MPK
				for(int i=0;i<results.size();i++)
				{
					String kontoA=results.get(i).get("CODE_A");
					String b_mpk = results.get(i).get("CODE_B");
					log.debug("kontoA:"+kontoA);
					log.debug("b_mpk:"+b_mpk);
					// The account is filled from the kontaA_B table only when CODE_A is empty or
					// WYBIERZ and CODE_B holds a real value; with no match, the original CODE_A is
					// kept.
					if((kontoA.equalsIgnoreCase("")||kontoA.equalsIgnoreCase("WYBIERZ")) && (!b_mpk.equalsIgnoreCase("") && !b_mpk.equalsIgnoreCase("WYBIERZ")))
					{
						Map<String,String> conditions = new HashMap<String, String>();
						conditions.put("segmentB", b_mpk);
						conditions.put("spolka", company);						
						List<Record> records1 = VRecord.getRecordsWhere("kontaA_B",conditions);
						if(records1.size()>0)
							results.get(i).put("CODE_A", records1.get(0).getValue("segmentA").toString());
						else
							results.get(i).put("CODE_A", kontoA);
					}
				}
				
			}//size
				
		}catch(Exception ex)
		{
			log.error(ex.getMessage(),ex);
			results = new ArrayList<Map<String,String>>();
		}
		finally{
			
			// The MySQL connection is opened and closed within this method, unlike the IFS
			// connection, which the caller releases.
			if(mySqlCon!=null && mySqlCon.isClosed()==false)
				mySqlCon.close();
		}
		
		return results;
	}
	

}
