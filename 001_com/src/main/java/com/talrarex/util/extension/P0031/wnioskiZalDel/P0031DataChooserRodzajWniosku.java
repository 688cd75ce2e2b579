/*
 * Offers the three fixed request kinds, each paired with the advance currency to preset: empty for
 * a plain Delegacja and PLN for the two kinds that carry an advance. Paging, ordering and criteria
 * are not consulted, so every call returns the same three rows in the same order.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P0031DataChooserRodzajWniosku implements DataChooser {

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();		
		
		// These rodzajWniosku texts are compared verbatim by P0031DataChooserSeriaZaliczki and
		// P0031ImportData, so any change here must be matched there.
		Map<String, String> oneResult = new HashMap<String, String>();
		oneResult.put("rodzajWniosku", "Delegacja");
		oneResult.put("walutaZaliczki", "");
		results.add(oneResult);
		
		oneResult = new HashMap<String, String>();
		oneResult.put("rodzajWniosku", "Delegacja z zaliczką");
		oneResult.put("walutaZaliczki", "PLN");
		results.add(oneResult);
	
		oneResult = new HashMap<String, String>();
		oneResult.put("rodzajWniosku", "Zaliczka");
		oneResult.put("walutaZaliczki", "PLN");
		results.add(oneResult);
	
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {        
		return 0;
	}

}
