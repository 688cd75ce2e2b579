/*
 * For the login in nadawca_poczty_osoba_login, collects the higher organizational unit of each
 * unit where that user holds a position. It reads the workflow structure through its API rather
 * than through SQL. Each entry holds the higher unit's symbol as "spolka" and, as "dzialy", the
 * string that P0031InitDataInMail.getNadawcaPocztyDzial returns for that user and symbol.
 * Duplicate entries are kept only once.
 */
package com.talrarex.util.extension.P0031.inoutMail;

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

public class P0031DataChooserSpolka implements DataChooser {

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem,
            int nLimit,
            String sOrderProperty,
            String sOrder,
            Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        // Wczytaj parametry
        String sPracownik = mCriteria.get("nadawca_poczty_osoba_login");

        PositionFinder positionFinder = FinderFactory.getPositionFinder();

        List<Position> positionsList = positionFinder.findByUserName(sPracownik, new String[]{"organizationalUnit"});
        for (int i = 0; i < positionsList.size(); i++) {
            Position currentPosition = positionsList.get(i);

            StructureService ss = ServiceFactory.getStructureService();
            // The position's unit is fetched again by id with "higherOrganizationalUnit" named in
            // the second argument. The higher unit is then read from that copy.
            OrganizationalUnit currentOu = ss.getOrganizationalUnit(currentPosition.getOrganizationalUnit().getId(), new String[]{"higherOrganizationalUnit"});
            OrganizationalUnit higherCurrentOu = currentOu.getHigherOrganizationalUnit();

            // A unit with no higher unit adds nothing for that position.
            if (higherCurrentOu == null) {
                continue;
            }
            
            String sHigherOrganizationalUnitSymbol = higherCurrentOu.getSymbol();
            // Przeiterowanie wyników
            // lista mapowana jak nazwa_kolumny => wartosc_kolumny
            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("spolka", sHigherOrganizationalUnitSymbol);

            // This runs once for each position that has a higher unit, including positions whose
            // higher unit is already in the list.
            String dzialy = P0031InitDataInMail.getNadawcaPocztyDzial(sPracownik, sHigherOrganizationalUnitSymbol);

            oneResult.put("dzialy", dzialy);

            // indexOf uses HashMap equality, which compares every key and value. Positions in
            // units A1 and A2 that are both under A give equal maps, so only one entry for A is
            // added.
            if (results.indexOf(oneResult) < 0) {
                results.add(oneResult);
            }
        }
        return results;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
        // The result is 0 regardless of input, because the full list is returned directly.
        int maxSize = 0;
        return maxSize;
    }
}
