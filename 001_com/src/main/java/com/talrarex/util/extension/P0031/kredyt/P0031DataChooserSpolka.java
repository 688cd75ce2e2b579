/*
 * Lists the companies an employee can act for, together with the employee's departments in each.
 * Every position of the idPracownika user is loaded with its organizational unit, and that unit is
 * loaded again with its higher unit. The higher unit's symbol is taken as the company.
 * P0031InitDataInMail.getNadawcaPocztyDzial then supplies the departments for that user and
 * company. The paging and ordering arguments are not used.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.util.extension.P0031.inoutMail.P0031InitDataInMail;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0031DataChooserSpolka implements DataChooser
{
	
	public static Logger log = Logger.getLogger(P0031DataChooserSpolka.class);

	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
			String sOrderProperty, String sOrder, Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		String sPracownik = mCriteria.get("idPracownika");
		
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		List<Position> positionsList = positionFinder.findByUserName(
				sPracownik, 
				new String[]{"organizationalUnit"}
				);
		for( int i = 0; i < positionsList.size(); i++)
		{
		    Position currentPosition = positionsList.get(i);
		
		    StructureService ss = ServiceFactory.getStructureService();
		    // Passes the relation name whose value is read on the next step.
		    OrganizationalUnit currentOu = ss.getOrganizationalUnit(
		    		currentPosition.getOrganizationalUnit().getId(), 
		    		new String[]{"higherOrganizationalUnit"}
		    		);
		    
		    OrganizationalUnit higherCurrentOu = currentOu.getHigherOrganizationalUnit();
		    // A unit with no higher unit yields no company, so its position is skipped.
		    if( higherCurrentOu == null)
		        continue;
		    
		    String sHigherOrganizationalUnitSymbol = higherCurrentOu.getSymbol();
		    
	        Map<String, String> oneResult = new HashMap<String, String>();
	              
	        oneResult.put("spolka", sHigherOrganizationalUnitSymbol);

	        String dzialy = P0031InitDataInMail.getNadawcaPocztyDzial(sPracownik, sHigherOrganizationalUnitSymbol);
	        oneResult.put("dzialy", dzialy);
	        
	        // A row equal in company and departments to one already listed is not added again; two
	        // positions under one company with the same departments give one row.
	        if( results.indexOf(oneResult) < 0)
                results.add(oneResult);
		}
		
		return results;
	}

	/**
	 * Returns 0 regardless of how many companies are found.
	 */
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		return 0;
	}

}
