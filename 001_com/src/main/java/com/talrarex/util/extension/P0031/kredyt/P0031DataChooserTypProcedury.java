/*
 * Offers the procedure types allowed for the request kind in rodzajWniosku, matching the kinds
 * listed by P0031DataChooserRodzajWniosku.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P0031DataChooserTypProcedury implements DataChooser {

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        Map<String, String> oneResult = new HashMap<String, String>();

        String sRodzajWniosku = mCriteria.get("rodzajWniosku");
        // A one-off limit exceedance allows both types, with the simplified one first. Any other
        // non-empty kind allows only the standard type, and an empty kind gives an empty list.
        if (sRodzajWniosku.equals("Jednorazowe przekroczenie limitu kredytowego"))  {
            oneResult.put("typProcedury", "Procedura uproszczona" );
            results.add(oneResult);
            oneResult = new HashMap<String, String>();
            oneResult.put("typProcedury", "Procedura standardowa" );
            results.add(oneResult);
        } else if( !sRodzajWniosku.equals("")) {
            oneResult.put("typProcedury", "Procedura standardowa" );
            results.add(oneResult);
        }

        return results;

    }

	/**
	 * Returns 0 whatever number of types is offered.
	 */
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)	{
		return 0;
	}

}
