/*
 * Serves lookup lists for the fields of an invoice form. The "pole" custom key picks the field,
 * and each field has its own stored SQL template. The template's placeholders are filled from the
 * search criteria and run through the integration named by the "ifs" criterion.
 * getDataChooserResult returns one page of rows and keeps the total, read from the COUNT column of
 * the first row, in a counter for that field. getDataChooserResultSize runs the same search on a
 * new instance and returns that instance's counter.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_Formularz implements DataChooser {
  public static Logger log = Logger.getLogger(DATA_CHOOSER_Formularz.class);
  
  /**
   * Totals from the last search, one per field; setCount writes the one named by pole, and
   * getDataChooserResultSize reads it from its own fresh instance.
   */
  int dostawcaCount = 0;
  int pracownicyCount = 0;
  int walutaCount = 0;
  int spolkaCount = 0;
  int metoda_platnosciCount = 0;
  int id_fakturyCount = 0;
  int warunek_platnosciCount = 0;
  int nr_ref_fakCount = 0;
  
  /**
   * Precondition: mCustomKeys holds "pole" and the "ifs" criterion yields an integration, since
   * both are used without a null check.
   */
  @Override
  public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
      String sOrderProperty, String sOrder, Map<String, String> mCriteria,
      Map<String, String> mCustomKeys) {
    log.trace("************************* getDataChooserResult() ********************");
    List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        
    String query = "";
    String queryKey = "";
    Connection connection = null;
    Integration integration = null;
    
    try {
      queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
      String ifs = mCriteria.get("ifs");
      integration = Tools.getIntegration(ifs);
      // User wildcards become SQL ones, so "ab*" becomes "ab%"; a missing or empty key becomes
      // "%", which matches everything.
      if(queryKey != null) {
        queryKey = queryKey.replace("*", "%");
      } else {
        queryKey = "%";
      }
      
      if(queryKey.equals("")) {
        queryKey = "%";
      }
      
      String spolka = mCriteria.get("spolka");
      
      // For IFS9 integrations the company code is translated by Tools before use; a null company
      // skips the @spolka@ substitution below.
      if (integration instanceof IntegrationIFS9){
        spolka = Tools.getIFSCompany(spolka);
      }
      
      
      if(spolka != null) {
        if(spolka.equals("")) {
          spolka = "%";
        }
      }
      
      int startItem = nStartItem;
      // Paging bounds for the template: start 20 with limit 10 gives @startItem@ 20 and @nEndItem@
      // 30.
      int nEndItem = nStartItem + nLimit;
      
      String pole = mCustomKeys.get("pole");
      // Each field name picks its own template from the zlom_fak set, also keyed by the
      // integration's IFS version.
      if(pole.compareTo("dostawca") == 0) {
        // Supplier criteria get the same treatment as the key: null becomes "%" and "*" becomes
        // "%".
        String name = mCriteria.get("NAME");
        if (name == null)
        	name = "%";
        else
        	name = name.replace("*", "%");
        String supplier_id = mCriteria.get("SUPPLIER_ID");
        if (supplier_id == null)
        	supplier_id = "%";
        else
        	supplier_id = supplier_id.replace("*", "%");
        String vat_no = mCriteria.get("VAT_NO");
        if (vat_no == null)
        	vat_no = "%";
        else
        	vat_no = vat_no.replace("*", "%");
        
        // no supplier criteria given: return nothing instead of the whole supplier list
        if ((name.equals("") || name.equals("%")) && (supplier_id.equals("")||supplier_id.equals("%")) && (vat_no.equals("")||vat_no.equals("%")))
        {
        	// The counter is zeroed as well, so the size call reports 0 when no supplier criteria
        	// are given.
        	dostawcaCount = 0;
        	return results;
        }
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, dostawca",integration.getIfsVersion());
        // Each criterion is quoted before it is spliced into the SQL text, so a value such as a'b
        // goes in as a''b.
        query = query.replace("@name@", quoteLiteral(name)).replace("@supplier_id@", quoteLiteral(supplier_id)).replace("@vat_no@", quoteLiteral(vat_no));
      }
      
      if(pole.compareTo("pracownicy") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, pracownicy",integration.getIfsVersion());
      }
      
      if(pole.compareTo("waluta") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, waluta",integration.getIfsVersion());
      }
      
      if(pole.compareTo("spolka") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, spolka",integration.getIfsVersion());
      }
      if(pole.compareTo("metoda_platnosci") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, metoda_platnosci",integration.getIfsVersion());
      }
      if(pole.compareTo("id_faktury") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, id_faktury",integration.getIfsVersion());
      }
      if(pole.compareTo("warunek_platnosci") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, warunek_platnosci",integration.getIfsVersion());
      }
      if(pole.compareTo("warunek_platnosci") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, warunek_platnosci",integration.getIfsVersion());
      }
      if(pole.compareTo("nr_ref_fak") == 0) {
        query = P00031Util.getQueryFromDB("zlom_fak", "Formularz, nr referencyjny faktury",integration.getIfsVersion());
        String dostawca = mCriteria.get("dostawca");
        // Without a dostawca criterion, @dostawca@ stays in the query text as it is.
        if (dostawca!= null)
        	query = query.replace("@dostawca@", quoteLiteral(dostawca));
      }
      
      // The paging and key placeholders are applied to every template; a template that lacks one
      // is left unchanged by that replace.
      query = query.replace("@nEndItem@", String.valueOf(nEndItem)).replace("@startItem@",
          String.valueOf(startItem)).replace("@klucz@", quoteLiteral(queryKey));
      
      if(spolka != null) {
        query = query.replace("@spolka@", quoteLiteral(spolka));
      }
      
      // The connection is opened only once the query text is complete, and the finally block
      // releases it.
      connection = integration.getConnection();
      log.debug("Query:" + query);
     
      // The company list runs through P00031Util rather than the integration connection. Its
      // Object values are turned into strings so the result has the same shape as the other
      // fields.
      if(pole.compareTo("spolka") == 0) {
        ArrayList<HashMap<String, Object>> tmpResults = P00031Util.executeQuery(query);
        results = new ArrayList<Map<String, String>>();
        Iterator<HashMap<String, Object>> it = tmpResults.iterator();
        String key;
        while(it.hasNext()) {
          HashMap<String, Object> hashMap = it.next();
          HashMap<String, String> tmpHashMap = new HashMap<String, String>();
          Iterator<String> key_it = hashMap.keySet().iterator();
          while(key_it.hasNext()) {
            key = key_it.next();
            tmpHashMap.put(key, hashMap.get(key).toString());
          }
          results.add(tmpHashMap);
        }
      } else {
        results = integration.executeQuery(connection, query);
      }
      
      log.debug("OdpCount:" + results.size());
      int count = 0;
      
      // The total comes from the COUNT column of the first row, not from the number of rows in the
      // page. If the column is missing or not a number, the error is logged and count stays 0.
      if(results.size() > 0) {
        try {
          count = Integer.valueOf(results.get(0).get("COUNT"));
        } catch(NumberFormatException e) {
          log.error(e.getMessage(), e);
        }
      }
      
      // A blank entry with an empty PERSON_ID is put at the top of each employee page and counted
      // in the total, so a COUNT of 5 becomes 6.
      if(pole.compareTo("pracownicy") == 0) {
        Map<String, String> blankRec = new HashMap<String, String>();
        blankRec.put("PERSON_ID", "");
        blankRec.put("FNAME", "PUSTA ");
        blankRec.put("LNAME", "WARTOŚĆ");
        results.add(0, blankRec);
        count++;
      }
      
      setCount(pole, count);
    } catch(SQLException e) {
      log.error(e.getMessage(), e);
      // On failure the field's counter is reset to 0, and whatever results holds at that point,
      // normally the empty list, is returned.
      setCount(mCustomKeys.get("pole"), 0);
    } catch(ClassNotFoundException e) {
      log.error(e.getMessage(), e);
      setCount(mCustomKeys.get("pole"), 0);
    } catch(NamingException e) {
      log.error(e.getMessage(), e);
      setCount(mCustomKeys.get("pole"), 0);
    } finally {
      // Runs on every exit, including the early supplier return, where connection is still null.
      integration.disconnect(connection);
    }
    
    return results;
  }
  
  /**
   * Doubles single quotes so a value stays inside an SQL string literal. It throws on null, so
   * each caller here passes a value it has already checked or replaced.
   */
  private static String quoteLiteral(String value) {
    return value.replace("'", "''");
  }
  
  /**
   * A null or unknown field name matches no branch and leaves every counter unchanged.
   */
  private void setCount(String pole, int count) {
    if ("dostawca".equals(pole)) dostawcaCount = count;
    if ("pracownicy".equals(pole)) pracownicyCount = count;
    if ("waluta".equals(pole)) walutaCount = count;
    if ("spolka".equals(pole)) spolkaCount = count;
    if ("metoda_platnosci".equals(pole)) metoda_platnosciCount = count;
    if ("id_faktury".equals(pole)) id_fakturyCount = count;
    if ("warunek_platnosci".equals(pole)) warunek_platnosciCount = count;
    if ("nr_ref_fak".equals(pole)) nr_ref_fakCount = count;
  }
  
  @Override
  public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
    log.trace("************************* getDataChooserResultSize() ********************");
    String pole = mCustomKeys.get("pole");
    // The counts are taken by a chooser of its own for these criteria, not from another search.
    DATA_CHOOSER_Formularz chooser = new DATA_CHOOSER_Formularz();
    // Start 0 with limit 1 fetches a single row, which is enough because the total is read from
    // that row's COUNT column.
    chooser.getDataChooserResult(0, 1, null, null, mCriteria, mCustomKeys);
    int count = 0;
    
    // The result is 0 for an unknown field name, for a failed search and for a supplier search
    // with no criteria.
    if(pole.compareTo("dostawca") == 0) {
      count = chooser.dostawcaCount;
    }
    
    if(pole.compareTo("pracownicy") == 0) {
      count = chooser.pracownicyCount;
    }
    
    if(pole.compareTo("waluta") == 0) {
      count = chooser.walutaCount;
    }
    
    if(pole.compareTo("spolka") == 0) {
      count = chooser.spolkaCount;
    }
    if(pole.compareTo("pracownicy") == 0) {
      count = chooser.pracownicyCount;
    }
    if(pole.compareTo("metoda_platnosci") == 0) {
      count = chooser.metoda_platnosciCount;
    }
    if(pole.compareTo("id_faktury") == 0) {
      count = chooser.id_fakturyCount;
    }
    if(pole.compareTo("warunek_platnosci") == 0) {
      count = chooser.warunek_platnosciCount;
    }
    if(pole.compareTo("nr_ref_fak") == 0) {
      count = chooser.nr_ref_fakCount;
    }

    return count;
  }
}
