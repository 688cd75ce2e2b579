/*
 * Lists the advance series allowed for the request kind in criterion rodzajWniosku: two series for
 * Zaliczka, one for Delegacja z zaliczką, and an empty list for any other kind, including a plain
 * Delegacja. Paging and ordering arguments are ignored.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P0031DataChooserSeriaZaliczki implements DataChooser {

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
	    List<Map<String, String>> results = new ArrayList<Map<String, String>>();     
	    
	    // The kind must be present in the criteria, because a missing key leaves null and the
	    // equals call below then throws NullPointerException.
	    String sRodzajWniosku = mCriteria.get("rodzajWniosku");
	    
	    // Matching is exact and case-sensitive against the texts offered by
	    // P0031DataChooserRodzajWniosku.
	    if (sRodzajWniosku.equals("Zaliczka")){
	        Map<String, String> oneResult = new HashMap<String, String>();
	        oneResult.put("seriaZaliczki", "DZ-PR2 - zaliczka na materiały");
	        results.add(oneResult);
	        
	        oneResult = new HashMap<String, String>();
	        oneResult.put("seriaZaliczki", "DZ-PR3 - zaliczki pozostałe");
	        results.add(oneResult);
	    }
	    else if (sRodzajWniosku.equals("Delegacja z zaliczką")){
	        Map<String, String> oneResult = new HashMap<String, String>();
	        oneResult.put("seriaZaliczki", "DZ-PR1 - zaliczka na delegację");
	        results.add(oneResult);
	    }
	    
	    return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {      
		return 0;
	}

}
