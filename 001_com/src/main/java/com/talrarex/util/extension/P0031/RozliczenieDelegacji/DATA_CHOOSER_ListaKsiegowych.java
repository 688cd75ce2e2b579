/*
 * Supplies the rows of a selection list built from the users named in the listaKsiegowych
 * criterion. Each row holds a login and a last-then-first name from the workflow engine's user
 * administration, and a leading row stands for the whole list. An optional search key from the
 * servlet criteria narrows the rows by name, and getDataChooserResultSize builds the same list and
 * counts it.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class DATA_CHOOSER_ListaKsiegowych implements DataChooser
{
  public static Logger log = Logger.getLogger(DATA_CHOOSER_ListaKsiegowych.class);

  public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit,
      String sOrderProperty, String sOrder, Map<String, String> mCriteria,
      Map<String, String> mCustomKeys)
  {
    log.trace("************************* getDataChooserResult() ********************");
    List<Map<String, String>> results = new ArrayList<Map<String, String>>();
    String queryKey = "";
    try {
      // A star in the key becomes the regex group (.*) and percent signs are dropped, so kow*
      // becomes kow(.*).
      queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
      if (queryKey != null && queryKey.compareTo("") != 0) {
        queryKey = queryKey.replace("*", "(.*)").replace("%", "");
      }

      String listaKsiegowych = mCriteria.get("listaKsiegowych");

      if (listaKsiegowych != null && listaKsiegowych.compareTo("") != 0) {
        // Logins are separated by semicolons; empty pieces, such as the one after a trailing
        // semicolon, are skipped.
        String[] allUserId = listaKsiegowych.split(";");
        UserGroupAdministration userGroupAdministration =
            Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        for (int i = 0; i < allUserId.length; i++) {
          String userId = allUserId[i];
          if (userId.compareTo("") != 0) {
            String sUserFirstName = userGroupAdministration.getUserFirstName(userId);
            String sUserLastName = userGroupAdministration.getUserLastName(userId);
            String sRealUserName =
                sUserLastName.concat(" ").concat(sUserFirstName);

            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("Login", userId);
            oneResult.put("NazwiskoImie", sRealUserName);
            results.add(oneResult);
          }
        }
        // Generyczna wartosc
        Map<String, String> all = new HashMap<String, String>();
        all.put("Login", listaKsiegowych);
        all.put("NazwiskoImie", "*");
        // The generic row keeps the full semicolon list as its Login and * as its name, and is
        // inserted at index 0 ahead of the individual users.
        results.add(0, all);
      }

      List<Map<String, String>> filteredResults = new ArrayList<Map<String, String>>();

      // Jezeli podano klucz wyszukiwania, to wyfiltruj liste po nazwisku i imieniu.
      if (results.size() > 0 && (queryKey != null && queryKey.compareTo("") != 0)) {
        log.debug(
            "Wyeliminowanie nazwiska i imienia nie pasujących do klucza ('" + queryKey
                + "')");
        queryKey = queryKey.toUpperCase();
        // After the earlier rewrite, a key typed with * still contains it inside (.*), so it is
        // matched as an uppercase regex against the whole name: KOW(.*) matches KOWALSKI JAN. A
        // key that is not a valid pattern throws, and that row is left out.
        if (queryKey.contains("*")) {
          for (int i = 0; i < results.size(); i++) {
            String imieNazwisko = results.get(i).get("NazwiskoImie");
            imieNazwisko = imieNazwisko.toUpperCase();
            try {
              if (imieNazwisko.matches(queryKey)) {
                filteredResults.add(results.get(i));
              }
            }
            catch (Exception e) {
            }
          }
        }
        else {
          // Without a wildcard, the key must equal the whole last-then-first name, ignoring case.
          for (int i = 0; i < results.size(); i++) {
            queryKey = queryKey.toLowerCase();
            String imieNazwisko = results.get(i).get("NazwiskoImie");
            imieNazwisko = imieNazwisko.toUpperCase();
            if (imieNazwisko.compareToIgnoreCase(queryKey) == 0) {
              filteredResults.add(results.get(i));
            }
          }
        }

      }
      else {
        log.debug("Nie ograniczami listy, klucz jest pusty");
        filteredResults = results;
      }
      results = filteredResults;
    }
    catch (Exception e) {
      // On failure, the list built up to that point is returned; it is unfiltered, because results
      // is replaced by the filtered list only at the end of the try.
      log.error(e.getMessage(), e);
    }
    return results;
  }

  public int getDataChooserResultSize(Map<String, String> mCriteria,
      Map<String, String> mCustomKeys)
  {
    // The count comes from building the full list, so it includes the generic row and requires the
    // same user lookups.
    return getDataChooserResult(0, 0, null, null, mCriteria, mCustomKeys).size();
  }

}
