/*
 * Builds the choice list for "formaPrzesylki" from the kol_forma_wysylki values of every record in
 * the virtual table tab_formy_wysylki. The values are sorted by Polish collation. If the table or
 * column does not exist, the list is empty. Paging, ordering and criteria arguments are not used.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0031DataChooserFormaPrzesylki implements DataChooser  {

	public static Logger log = Logger.getLogger(P0031DataChooserFormaPrzesylki.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
					int nLimit,
					String sOrderProperty,
					String sOrder,
					Map<String, String> mCriteria,
					Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		      
        ArrayList<String> alFormy =  new ArrayList<String>();
        //czy istnieje tablica o nazwie tab_formy_wysylki i kolumna o nazwie kol_forma_wysylki 
        if(VColumn.exists("tab_formy_wysylki","kol_forma_wysylki")){
        	//pobiera istniejace rekordy
        	ArrayList<Record> alRec = VRecord.getRecords("tab_formy_wysylki");
        	//po rekordach
        	for (int i = 0; i < alRec.size(); i++) {
 			   Record rec = alRec.get(i);
 			   String formaWysylki = (String)rec.getValue("kol_forma_wysylki");
 			   alFormy.add(formaWysylki);
        	}
        }
      
        // Arrays.sort needs an array, so the collected values are copied into one of exactly the
        // right size.
        String[] aFormy = new String[alFormy.size()];
        aFormy = alFormy.toArray(aFormy);

        // sortowanie tablicy z ustawieniem polskich ogonków
		Arrays.sort(aFormy, Collator.getInstance (new Locale("pl", "PL")));

		// Przeiterowanie wyników
		// lista mapowana jak nazwa_kolumny => wartosc_kolumny
		for(int v = 0 ; v < aFormy.length ; v++){

			Map<String, String> oneResult = new HashMap<String, String>();
			// Each value becomes its own one-key map, in sorted order.
			oneResult.put("formaPrzesylki", aFormy[v]);
			
			results.add(oneResult);
		}
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// The result is 0 regardless of input, because the whole list is returned in one call.
		int maxSize = 0;
		return maxSize;
	}


}
