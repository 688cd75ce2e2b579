/*
 * Builds the list of people a query can be sent to: for every organizational unit of the employee
 * named in criterion idPracownika, it gathers that unit's users by symbol and returns each login
 * with first and last name as one row, drops duplicates, and cuts out the requested page. The size
 * method reuses the same lookup over the whole range, so both methods see the same rows.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0031DataChooserOdbiorcaZapytania implements DataChooser {
	public static Logger log = Logger
			.getLogger(P0031DataChooserOdbiorcaZapytania.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();		
		
		String sPracownik = mCriteria.get("idPracownika");
		String wartoscWpisana = mCriteria.get("odbiorcaZapytaniaDane");
				
		OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
		UserFinder userFinder = FinderFactory.getUserFinder();
		List<OrganizationalUnit> userOrganizationalUnits = organizationalUnitFinder.findByUserName(sPracownik, "higherOrganizationalUnit");
		
		for(int i=0; i < userOrganizationalUnits.size(); i ++){
			OrganizationalUnit currentOrganizationalUnit = userOrganizationalUnits.get(i);
			String currentOUSymbol = currentOrganizationalUnit.getSymbol();
			List<User> users = userFinder.findByOU(currentOUSymbol);
			for(int z =0; z< users.size(); z++ ){
				User currentUser = users.get(z);
				String userId = currentUser.getUserName();
				String fullUserName = currentUser.getFirstName() + " " + currentUser.getLastName();
			
				Map<String, String> oneResult = new HashMap<String, String>();
				oneResult.put("odbiorcaZapytania", userId);
				oneResult.put("nazwaOdbiorcy", fullUserName);
				// Maps compare by content, so a user reached through two units with the same login
				// and name is kept once, at the position of first appearance.
				if (results.indexOf(oneResult) < 0)
					results.add(oneResult);
			}
		}
		
		
		// Clamps the page. With 25 rows, start 20 and limit 10 give end 30, which is cut to 25, so
		// the view holds rows 20 to 24. Start 30 is pulled down to 25 and yields an empty view.
		// The order arguments play no part.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
			nEndItem = results.size();
		if (nStartItem > nEndItem)
			nStartItem = nEndItem;
		return results.subList(nStartItem, nEndItem);
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Start 0 keeps start plus limit at exactly Integer.MAX_VALUE, so the end is clamped to
		// the list size and every row is counted.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null,
				mCriteria, mCustomKeys).size();
	}

}
