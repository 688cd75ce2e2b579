/*
 * Returns a fixed list of four credit request kinds, each paired with its default procedure type.
 * The criteria, paging and ordering arguments are not used.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P0031DataChooserRodzajWniosku implements DataChooser {

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        Map<String, String> oneResult = new HashMap<String, String>();

        oneResult.put("rodzajWniosku", "Nowy limit kredytowy" );
        oneResult.put("typProcedury", "Procedura standardowa" );
        results.add(oneResult);

        // Each row needs a fresh map; reusing one would make every list entry the same object
        // holding only the last values.
        oneResult = new HashMap<String, String>();
        oneResult.put("rodzajWniosku", "Zmiana limitu kredytowego" );
        oneResult.put("typProcedury", "Procedura standardowa" );
        results.add(oneResult);

        oneResult = new HashMap<String, String>();
        oneResult.put("rodzajWniosku", "Jednorazowe przekroczenie limitu kredytowego" );
        // The one-off limit exceedance has no default type, and P0031DataChooserTypProcedury
        // offers two types for it.
        oneResult.put("typProcedury", "" );
        results.add(oneResult);

        oneResult = new HashMap<String, String>();
        oneResult.put("rodzajWniosku", "Odnowienie limitu kredytowego" );
        oneResult.put("typProcedury", "Procedura standardowa" );
        results.add(oneResult);
        return results;

    }

	/**
	 * Returns 0 rather than the four rows listed.
	 */
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)	{
		return 0;
	}

}
