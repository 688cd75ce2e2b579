/*
 * Derives the companies a submitter may file under. For each position of the user in criterion
 * idSkladajacego, it takes that position's organizational unit, then the unit's parent, and
 * returns the parent's symbol under key spolka. Each symbol appears once, in order of first
 * occurrence. Positions with no unit, or whose unit has no parent, add nothing, and the paging
 * arguments are ignored.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class P0031DataChooserSpolka implements DataChooser {
    
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
	    List<Map<String, String>> results = new ArrayList<Map<String, String>>();     
	    
	    String sPracownik = mCriteria.get("idSkladajacego");
	    
	    PositionFinder positionFinder = FinderFactory.getPositionFinder();
	    List<Position> positions = positionFinder.findByUserName(sPracownik, "organizationalUnit", "organizationalUnit.higherOrganizationalUnit");
	    
	    for (Position position : positions){
	        OrganizationalUnit ou = position.getOrganizationalUnit();
	        if (ou != null){
	            OrganizationalUnit higherOu = ou.getHigherOrganizationalUnit();
	            if (higherOu != null){
	                Map<String, String> oneResult = new HashMap<String, String>();
	                oneResult.put("spolka", higherOu.getSymbol());        
	                // A user holding positions in two units under the same parent yields a single
	                // row, since the maps compare equal by content.
	                if (results.indexOf(oneResult) < 0)
	                    results.add(oneResult);
	            }
	        }
	    }
	    
	    return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
        
		return 0;
	}

}
