/*
 * Lists the send directions a chooser offers for the current workflow activity.
 * getDataChooserResult takes a ";"-separated list from the kierunki custom key or, when that is
 * empty, from routesMap, whose keys are looked for inside the activity id; each name becomes a row
 * keyed Kierunek and the list is cut to one page. The names are the strings
 * DATA_CHOOSER_SelectedUserList compares against kierwysylki. getDataChooserResultSize rebuilds
 * the full list to count it.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class DATA_CHOOSER_SendDirection implements DataChooser {

    public static Logger log = Logger.getLogger(DATA_CHOOSER_SendDirection.class);
    
    /**
     * Built once when the class loads; maps an activity id fragment to its ";"-separated
     * directions.
     */
    public static HashMap<String, String> routesMap = createRoutesMap();

    
    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        log.info("************************* getDataChooserResult() ********************");
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        String kierunki = mCustomKeys.get("kierunki");
        String activityId = String.valueOf(mCriteria.get("activityId")) ;

        // A non-empty kierunki custom key overrides the map. Otherwise the first key found inside
        // the activity id is used, e.g. an id containing zlom_fak_act5 yields Zapytanie,
        // Przekazanie and Autoryzacja do płatności; a missing activityId becomes the text null and
        // matches nothing.
        if (StringUtils.isEmpty(kierunki)) {
            Iterator it = routesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();

                String currentKey = String.valueOf(pairs.getKey());

                if (activityId.contains(currentKey)) {
                    kierunki = String.valueOf(pairs.getValue());
                    break;
                }
            }
        }
        // With no match, kierunki keeps the custom-key value: "" gives one empty direction, and
        // null gives no directions.
        String[] kierunkiTab = kierunki == null ? new String[0] : kierunki.split(";");

        for (int i = 0; i < kierunkiTab.length; i++) {
            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("Kierunek", kierunkiTab[i]);

            results.add(oneResult);
        }

        
        // A start past the clamped end resets to 0, so an out-of-range page returns the list from
        // its first row.
        int nEndItem = nStartItem + nLimit;

        if (nEndItem > results.size()) {
            nEndItem = results.size();
        }

        if (nStartItem > nEndItem) {
            nStartItem = 0;
        }

        return results.subList(nStartItem, nEndItem);
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        log.info("************************* getDataChooserResultSize() ********************");
        // Counts by asking for the whole list from row 0; with start 0 the sum with
        // Integer.MAX_VALUE does not overflow and the end clamps to the list size.
        return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
    }
    
    /**
     * Keys are matched by contains against the activity id; no key here occurs inside another one.
     */
    public static HashMap<String, String> createRoutesMap() {
        HashMap<String, String> routes = new HashMap();
        
        routes.put("zlom_fak_wer1", "Zapytanie;Przekazanie;Weryfikatorzy w Kancelarii Spółki;Weryfikatorzy w Spółce");
        routes.put("zlom_fak_wer2", "Zapytanie;Przekazanie;Weryfikatorzy w Spółce");
        routes.put("zlom_fak_act7", "Zapytanie;Przekazanie;Weryfikatorzy w Księgowości");
        routes.put("zlom_fak_wer3", "Zapytanie;Przekazanie;Weryfikatorzy w Księgowości");
        routes.put("zlom_fak_werks", "Zapytanie;Przekazanie");
        routes.put("zlom_fak_act3", "Zapytanie;Przekazanie;Zmiana planu płatności;Akceptacja do płatności");
        routes.put("zlom_fak_act4", "Zapytanie;Przekazanie");
        routes.put("zlom_fak_act5","Zapytanie;Przekazanie;Autoryzacja do płatności");
            
        return routes;
    }
}
