/*
 * Builds lookup lists for the pseudocode and account-segment columns of an expense-line table. It
 * fills placeholders in a stored SQL template and runs it over the connection of the integration
 * named by the "ifs" criterion. After the main query, getDataChooserResult may append a default
 * OPCJA or BLOKADA row, may fill CODE_A on cost-centre rows from a pseudocode or the kontaA_B
 * virtual table, and may fill CODE_J on pseudocode rows from the user's number. The first row's
 * COUNT goes into a per-column field of the instance, which getDataChooserResultSize reads back
 * after a one-row search. getDataChooserResult catches and logs exceptions from its body, so the
 * caller gets whatever rows were built.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data chooser for the other-expenses table. colName selects which stored "zlom_fak" query runs.
 * getDataChooserResultSize runs the query of a chooser of its own for the same criteria and reports
 * the total it stored.
 */
public class DATA_CHOOSER_TabelaWydatkowPozostalych implements DataChooser{

    /**
     * One static logger is shared by every instance of this chooser.
     */
    public static Logger log = Logger.getLogger(DATA_CHOOSER_TabelaWydatkowPozostalych.class);
    
    /**
     * Each holds the COUNT from this chooser's last getDataChooserResult call for its column, and
     * stays 0 until then.
     */
    int pseudokodyCount = 0;
    /**
     * Holds the count for colName "b_mpk"; the other fields are named after their column.
     */
    int mpkCount = 0;
    int d_asortymentCount = 0;
    int e_obiektCount = 0;
    int i_projektCount = 0;
    int a_kontoCount = 0;
    int c_codeCount = 0;
    int f_codeCount = 0;
    int g_codeCount = 0;
    int h_codeCount = 0;
    int j_handlCount = 0;
    
    public DATA_CHOOSER_TabelaWydatkowPozostalych() {
	
    }

    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
	log.trace("************************* getDataChooserResult() ********************");
	List<Map<String, String>> results = new ArrayList<Map<String, String>>();
	Connection connection = null;
	Integration integration = null;
	try {
	    String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
	    // OPCJA and BLOKADA are left unwrapped on purpose, because the default-row step further
	    // down compares the key against these exact words.
	    if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
	    else if (queryKey.compareToIgnoreCase("OPCJA") == 0 || queryKey.compareToIgnoreCase("BLOKADA") == 0) {}
	    else queryKey = '%' + queryKey + '%';
	    // Worked example: "ab*c" becomes "%ab*c%" and then "%ab%c%", "WYBIERZ" becomes "%", and
	    // "opcja" stays "opcja".
	    queryKey = queryKey.replace("*", "%");
	    if (queryKey.equals("")) queryKey = "%";
	    String spolka = mCriteria.get("spolka"); 
	    // An empty company becomes a wildcard. A null company stays null, and then the @spolka@
	    // placeholder is left unreplaced in the template.
	    if (spolka != null && spolka.equals("")) spolka = "%";
	    String sTaskUserName = mCriteria.get("sTaskUserName");
	    String sPseudokod = mCriteria.get("t4pseu");
            String idpracd=mCriteria.get("idpracd");
	    String query = "";
	    String colName = mCustomKeys.get("colName");
            
	    // Worked example: a start of 20 with a limit of 10 gives an end of 30, passed as
	    // @nEndItem@ next to @startItem@ 20.
	    int nEndItem = nStartItem + nLimit;
            int startItem = nStartItem;
            
            String defaultAkontoFromPseudokod = "WYBIERZ";
            String queryGetAkontoFromPseudokod = "";
	    
            String ifs = mCriteria.get("ifs");
            // The integration chosen here supplies the IFS version that selects the template
            // variant, the connection and the query executor used below.
            integration = Tools.getIntegration(ifs);
            
	    if (colName.compareTo("pseudokody") == 0) {
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, pseudokody", integration.getIfsVersion());
	    }
	    if (colName.compareTo("a_konto") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, a_konto", integration.getIfsVersion());
	    }
	    if (colName.compareTo("b_mpk") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, mpk", integration.getIfsVersion());
                // Cost-centre searches also need a second template that looks up the A-account
                // stored for the given pseudocode. It is filled with the raw pseudocode rather
                // than the search key and is run only after the main query.
                queryGetAkontoFromPseudokod = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, akonto na podstawie pseudokodu", integration.getIfsVersion());
                if (queryGetAkontoFromPseudokod != null && !queryGetAkontoFromPseudokod.equals("")) {
                    String spolkaIFS9 = spolka;
                    // For an IFS9 integration the company code is translated by
                    // Tools.getIFSCompany before it is substituted.
                    if (integration instanceof IntegrationIFS9) spolkaIFS9 = Tools.getIFSCompany(spolka);
                    queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod
                        .replace("@nEndItem@", String.valueOf(nEndItem))
                        .replace("@startItem@", String.valueOf(startItem));
                    if (sPseudokod != null) queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@klucz@", StringEscapeUtils.escapeSql(sPseudokod));
                    if (spolka != null) queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@spolka@", StringEscapeUtils.escapeSql(spolkaIFS9));
                    if (sTaskUserName != null) queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@userName@", StringEscapeUtils.escapeSql(sTaskUserName));
                }
            }
	    if (colName.compareTo("c_code") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, c_code", integration.getIfsVersion());
	    }
	    if (colName.compareTo("d_asortyment") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, d_asortyment", integration.getIfsVersion());
	    }
	    if (colName.compareTo("e_obiekt") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, e_obiekt", integration.getIfsVersion());
	    }
	    if (colName.compareTo("f_code") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, f_code", integration.getIfsVersion());
	    }
	    if (colName.compareTo("g_code") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, g_code", integration.getIfsVersion());
	    }
	    if (colName.compareTo("h_code") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, h_code", integration.getIfsVersion());
	    }
	    if (colName.compareTo("i_projekt") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, i_projekt", integration.getIfsVersion());
	    }
	    if (colName.compareTo("j_handl") == 0) {
		if (queryKey.compareToIgnoreCase("WYBIERZ") == 0) queryKey = "%";
		query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, j_handl", integration.getIfsVersion());
	    }	    
	    // An unknown colName or an empty template runs nothing, so the method returns an empty
	    // list and no count field changes.
	    if (query != null && !query.equals("")) {
		query = query
		    .replace("@nEndItem@", String.valueOf(nEndItem))
		    .replace("@startItem@", String.valueOf(startItem))
		    .replace("@klucz@", StringEscapeUtils.escapeSql(queryKey));
                String spolkaIFS9 = spolka;
                if (integration instanceof IntegrationIFS9) spolkaIFS9 = Tools.getIFSCompany(spolka);
		if (spolkaIFS9 != null) query = query.replace("@spolka@", StringEscapeUtils.escapeSql(spolkaIFS9));
		if (sTaskUserName != null) query = query.replace("@userName@", StringEscapeUtils.escapeSql(sTaskUserName));

		// The connection is opened only once a template exists, and the finally block hands it
		// back through the same integration.
		connection = integration.getConnection();
		log.debug("Query:"+query);
		results = integration.executeQuery(connection,query);
		//dodanie domyslnej wartosci na koncu tabeli
		// Jezeli wybrano OPCJA/BLOKADA to dodaje pozycje z domyslna wartoscia OPCJI/BLOKADY
		try{
		    // The key can still equal OPCJA or BLOKADA here only because normalisation left those
		    // two words unwrapped. The pseudokody column is not in the list and never gets a
		    // default row.
		    if (queryKey.compareToIgnoreCase("OPCJA") == 0 || queryKey.compareToIgnoreCase("BLOKADA") == 0 )
			if(colName.compareTo("a_konto")==0 || colName.compareTo("b_mpk")==0 ||
			      colName.compareTo("c_code")==0 || colName.compareTo("d_asortyment")==0 ||
			      colName.compareTo("e_obiekt")==0 || colName.compareTo("f_code")==0 ||
			      colName.compareTo("g_code")==0 || colName.compareTo("h_code")==0 ||
			      colName.compareTo("i_projekt")==0 || colName.compareTo("j_handl")==0 ){
			    log.debug("Pobranie domyslnej wartosci dla konta: "+colName);
			    String defaultValueQuery = "";
			    // With a non-empty pseudocode, the pseudocode template is run for a window of one
			    // row to read that pseudocode's own value for this segment.
			    if (sPseudokod != null && sPseudokod.compareTo("") != 0){
				defaultValueQuery = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, pseudokody", integration.getIfsVersion());
				defaultValueQuery = defaultValueQuery
				   .replace("@nEndItem@", "1")
				   .replace("@startItem@", "0")
				   .replace("@klucz@", StringEscapeUtils.escapeSql(sPseudokod));
				if (spolka != null) defaultValueQuery = defaultValueQuery.replace("@spolka@", StringEscapeUtils.escapeSql(spolkaIFS9));			
			    }else
				//jezeli sPseudokod==null oznacza to stary typ prcesu i nie warto wczytywac wartosci z magazynu. 
				//Aby wsrod obslugi kont bylo spojne rozwiazanie, dodaje po prostu wybrane wczesniej opcje do tabeli.
				if(sPseudokod == null){
				    log.debug("Obsluga starego typu procesu: sPseudokod==null");
				    // The two arrays are parallel by index: for example "e_obiekt" sits at index
				    // 4, which maps to result column "CODE_E".
				    String[] colDesc = { "a_konto", "b_mpk", "c_code", "d_asortyment", "e_obiekt", "f_code", "g_code", "h_code", "i_projekt", "j_handl" };
				    String[] colCode = { "CODE_A", "CODE_B", "CODE_C", "CODE_D", "CODE_E", "CODE_F", "CODE_G", "CODE_H", "CODE_I", "CODE_J" };
				    for(int i=0;i<colDesc.length;i++){
					if(colName.compareTo(colDesc[i])==0) {
					    String sColCode=colCode[i];
					    Map<String, String> defRow = new HashMap<String, String>();
					    // The row uses the key itself as both code and description. It is appended
					    // after the query rows, so with an empty query result it becomes the first
					    // row and the count becomes 1.
					    defRow.put(sColCode, queryKey);
					    defRow.put("DESCRIPTION", queryKey);
					    defRow.put("COUNT", "1");
					    results.add(defRow);
					    log.debug("Do listy dodano pozycje domyslna: "+sColCode+"="+queryKey);
					    break;
					}
				    }
				}
				if (defaultValueQuery.compareTo("") != 0){
				    List<Map<String,String>> defaultValueResults = integration.executeQuery(connection,defaultValueQuery);
				    Map<String, String> defRow = new HashMap<String, String>();
				    String[] colDesc = { "a_konto", "b_mpk", "c_code", "d_asortyment", "e_obiekt", "f_code", "g_code", "h_code", "i_projekt", "j_handl" };
				    String[] colCode = { "CODE_A", "CODE_B", "CODE_C", "CODE_D", "CODE_E", "CODE_F", "CODE_G", "CODE_H", "CODE_I", "CODE_J" };
				    for(int i=0;i<colDesc.length;i++){
					if(colName.compareTo(colDesc[i])==0) {
					    String sColCode=colCode[i];
					    // Only the first row of the lookup is read. An empty lookup throws here,
					    // and the catch below logs it without stopping the rest of the method.
					    String defVal=defaultValueResults.get(0).get(sColCode);
					    // The segment value from the pseudocode is appended only when it is itself
					    // OPCJA or BLOKADA; any other value adds nothing.
					    if (defVal.compareToIgnoreCase("OPCJA") == 0 || defVal.compareToIgnoreCase("BLOKADA") == 0 ){					    
						defRow = new HashMap<String, String>();
						defRow.put(sColCode, defVal);
						defRow.put("DESCRIPTION", defVal);
						defRow.put("COUNT", "1");
						results.add(defRow);
						log.debug("Do listy dodano pozycje domyslna: "+sColCode+"="+defVal);
					    }
					    break;
					}
				    }			
				}
			}
		}catch (Exception e){
		    log.error("Błąd podczas pobierania domyslnej wartości dla segmentu konta.",e);
		}

                int count = 0;
		if (results.size() > 0){             
		    try {
			// Only the first row's COUNT is read, so the template is expected to repeat the total
			// on each row. A missing or non-numeric value is logged and leaves the count at 0.
			count = Integer.valueOf(results.get(0).get("COUNT"));
		    } catch (NumberFormatException e) {
			log.error(e.getMessage(),e);
		    }	    
		}
                // The count is taken before this step, so filling CODE_A never changes it.
                if (colName.compareTo("b_mpk") == 0) {
                    try {
                        log.debug("Query: "+queryGetAkontoFromPseudokod);
                        List<Map<String, String>> alResult = integration.executeQuery(connection,queryGetAkontoFromPseudokod);
                        if (alResult.size()>0){
                            defaultAkontoFromPseudokod = alResult.get(0).get("CODE_A");
                            log.debug("defaultAkontoFromPseudokod:"+defaultAkontoFromPseudokod);
                        }
                        else log.debug("Wynik zapytania pusty, defaultAkontoFromPseudokod:"+defaultAkontoFromPseudokod);
                        // gdy brak A-konta z pseudokodu, szukanie segmentu A w wewnetrznej bazie kont (kontaA_B)
                        log.debug("Pobranie A-Konta na podstawie B-MPK");
                        // A null A-account from the pseudocode lookup is treated the same as
                        // "WYBIERZ", which means no value was found.
                        String t4akontoBuf=defaultAkontoFromPseudokod;
                        if(t4akontoBuf==null) t4akontoBuf="WYBIERZ";
                        for (int i = 0; i < results.size(); i++) {
                            // A real A-account from the pseudocode overrides every row. Otherwise
                            // each row looks up kontaA_B by its CODE_B and the company, uses the
                            // first match's segmentA, and falls back to "WYBIERZ" when nothing
                            // matches.
                            if (t4akontoBuf.compareTo("WYBIERZ") != 0) {
                                results.get(i).put("CODE_A", t4akontoBuf);
                                log.debug("use defaultAkontoFromPseudokod:"+t4akontoBuf);
                            } else {
                                String b_mpk = results.get(i).get("CODE_B");
                                // and in internal base
                                Map<String, String> conditions = new HashMap<String, String>();
                                conditions.put("segmentB", b_mpk);
                                conditions.put("spolka",spolka);
                                log.debug("read code from internal db:"+conditions.toString());
                                List<Record> records = VRecord.getRecordsWhere("kontaA_B", conditions);
                                if (records.size() > 0) {
                                    log.debug("code from internal db:"+records.get(0).getValue("segmentA").toString());
                                    results.get(i).put("CODE_A", records.get(0).getValue("segmentA").toString());
                                }
                                else{
                                   log.debug("code from internal db:"+t4akontoBuf);
                                   results.get(i).put("CODE_A", t4akontoBuf);
                                }
                            }
                                
                        }
                    } catch (Exception e) {
                        // A failure here, including running an unfilled or empty lookup template,
                        // is logged. Rows not yet reached keep no CODE_A.
                        log.error(e.getMessage(),e);
                    }
                }
                if (colName.compareTo("pseudokody") == 0) {
                    try {
			UserFinder userFinder=FinderFactory.getUserFinder();
			// idpracd names the user whose number supplies the CODE_J default.
			User user=userFinder.findByUserName(idpracd);
			String userNumber=user.getNumber();
			if (userNumber!=null){
                            String userNumberStr=userNumber;
                            for (int i = 0; i < results.size(); i++) {
                                String jhandl = results.get(i).get("CODE_J");
                                // Only rows whose CODE_J is still "WYBIERZ" are changed; rows that
                                // already carry a trade code keep it.
                                if (jhandl.compareTo("WYBIERZ") == 0) {				
				    if(StringUtils.isNotBlank(userNumberStr)) {
					// Worked example: a user number "712" gives "7". Because the buffer is
					// overwritten, later rows take the first character of "7", which is again "7".
					if(userNumberStr.length()>0) userNumberStr=userNumberStr.substring(0, 1);
					results.get(i).put("CODE_J", userNumberStr);
				    }
                            	}
			    }
                        }
			
                    } catch (Exception e) {
                        log.error(e.getMessage(),e);
                    }
                }   
                // Only the field matching colName is written; getDataChooserResultSize reads it
                // from the same instance.
                if (colName.compareTo("pseudokody") == 0) pseudokodyCount = count;
                if (colName.compareTo("a_konto") == 0) a_kontoCount = count;
                if (colName.compareTo("b_mpk") == 0) mpkCount = count;
                if (colName.compareTo("c_code") == 0) c_codeCount = count;
                if (colName.compareTo("d_asortyment") == 0) d_asortymentCount = count;
                if (colName.compareTo("e_obiekt") == 0) e_obiektCount = count;
                if (colName.compareTo("f_code") == 0) f_codeCount = count;
                if (colName.compareTo("g_code") == 0) g_codeCount = count;
                if (colName.compareTo("h_code") == 0) h_codeCount = count;
                if (colName.compareTo("i_projekt") == 0) i_projektCount = count;
                if (colName.compareTo("j_handl") == 0) j_handlCount = count;
            }
        } catch (SQLException ex) {
            log.error(ex.getMessage(),ex);
        } catch (ClassNotFoundException ex) {
            log.error(ex.getMessage(),ex);
        }
        catch (Exception ex) {
            log.error(ex.getMessage(),ex);
        }finally {
            if (integration != null) integration.disconnect(connection);
        }
        // The list is returned even after a caught exception, so it may be empty or partly
        // post-processed.
        return results;
    }

    /**
     * This returns the total that getDataChooserResult saves for these criteria and colName.
     * An unknown colName returns 0, and a null colName throws.
     */
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.trace("************************* getDataChooserResultSize() ********************");
        
        int count = 0;
        String colName = mCustomKeys.get("colName");
        // The counts are taken by a chooser of its own for these criteria, not from another search.
        DATA_CHOOSER_TabelaWydatkowPozostalych chooser = new DATA_CHOOSER_TabelaWydatkowPozostalych();
        // A window of one row, from start 0 to end 1, is enough because the count comes from the
        // COUNT column of the first row. Only the count field of the fresh chooser is used, and
        // its rows are discarded.
        chooser.getDataChooserResult(0, 1, null, null, mCriteria, mCustomKeys);
        if (colName.compareTo("pseudokody") == 0) {
            count = chooser.pseudokodyCount;
        } else if (colName.compareTo("a_konto") == 0) {
            count = chooser.a_kontoCount;
        } else if (colName.compareTo("b_mpk") == 0) {
            count = chooser.mpkCount;
        } else if (colName.compareTo("c_code") == 0) {
            count = chooser.c_codeCount;
        } else if (colName.compareTo("d_asortyment") == 0) {
            count = chooser.d_asortymentCount;
        } else if (colName.compareTo("e_obiekt") == 0) {
            count = chooser.e_obiektCount;
        } else if (colName.compareTo("f_code") == 0) {
            count = chooser.f_codeCount;
        } else if (colName.compareTo("g_code") == 0) {
            count = chooser.g_codeCount;
        } else if (colName.compareTo("h_code") == 0) {
            count = chooser.h_codeCount;
        } else if (colName.compareTo("i_projekt") == 0) {
            count = chooser.i_projektCount;
        } else if (colName.compareTo("j_handl") == 0) {
            count = chooser.j_handlCount;
        }
        return count;
    }
}
