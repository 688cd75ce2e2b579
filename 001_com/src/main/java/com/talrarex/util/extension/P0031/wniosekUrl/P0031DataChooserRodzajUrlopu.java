/*
 * Supplies the leave-type options for a form's data chooser, depending on the request type already
 * chosen in the form. Only the leave-request type yields rows. Each row is a separate map holding
 * one value under the rodzajUrlopu key, and the rows always come in the same fixed order.
 */
package com.talrarex.util.extension.P0031.wniosekUrl;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P0031DataChooserRodzajUrlopu implements DataChooser {

	/**
	 * The paging, ordering and custom-key arguments are ignored, so every call returns the same
	 * list. mCriteria must contain rodzajWniosku: equals is called on its value directly, so a
	 * missing key throws NullPointerException.
	 */
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String sRodzajWniosku = mCriteria.get("rodzajWniosku");
		
		// Any other request type, including one that differs only in letter case or spacing, falls
		// through and returns an empty list.
		if( sRodzajWniosku.equals("Wniosek urlopowy") ){
			
			Map<String, String> oneResult = new HashMap<String, String>();
			
			oneResult.put( "rodzajUrlopu", "Urlop wypoczynkowy" );
			results.add(oneResult);
			// Each row needs a fresh map, because reusing the map that was just added would
			// overwrite the value stored in the earlier row.
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop wypoczynkowy na żądanie" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop okolicznościowy - opieka nad dzieckiem" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop okolicznościowy - poszukiwanie pracy" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop okolicznościowy - inne" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop bezpłatny" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop wychowawczy" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop macierzyński" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop szkoleniowy" );
			results.add(oneResult);
			oneResult = new HashMap<String, String>();
			oneResult.put( "rodzajUrlopu", "Urlop za nadgodziny" );
			results.add(oneResult);
			
		}
		
		return results;
	}
	
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		return 0;
	}

}
