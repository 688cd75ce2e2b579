/*
 * Fills a data chooser with the people a workflow item can be sent to. getDataChooserResult maps
 * the current activity's name to a role and then, by the direction in the kierwysylki criterion,
 * gets rows from another chooser or from getDataToDataChooser, which finds users by role (through
 * getAllUserIdRealNamePairsForRole and getUsersWithRole) or by an explicit login list and labels
 * them with unit symbols from getWszystkieSpolkiPracownka. Each row is a map with Login and
 * NazwiskoImie; when more than one person is found, a leading row with NazwiskoImie "*" carries
 * every login joined by ";". The rows are then narrowed by the query key and cut to one page. The
 * count is kept in a static field that getDataChooserResultSize returns, so the size call reports
 * the latest result call made by any instance.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.comparators.MapValueComparator;
import com.talrarex.util.extension.P0031.RozliczenieDelegacji.P0031DataChooserKonsultant;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

/**
 * Pobieranie listy wybranych użytkowników
 */
public class DATA_CHOOSER_SelectedUserList implements DataChooser {

    public static Logger log = Logger.getLogger(DATA_CHOOSER_SelectedUserList.class);

    /**
     * Row count after query filtering and before paging, written by each getDataChooserResult call
     * and read back by getDataChooserResultSize; being static, it is shared by every instance and
     * reflects whichever call ran last.
     */
    private static int size = 0;

    /**
     * Returns one page of chooser rows for the direction in kierwysylki. Any exception in the
     * lookup part is logged and leaves results as built so far, so a missing activity or a null
     * kierwysylki gives an empty list rather than an error.
     */
    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem,
        int nLimit, String sOrderProperty, String sOrder,
        Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

        log.trace("************************* getDataChooserResult() ********************");

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        String queryKey = "";

        try {
            // Raw search text typed by the user; it is rewritten below into a pattern and applied
            // only after all rows are gathered.
            queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");

            ActivityService activityService = ServiceFactory.getActivityService();
            String activityId = mCriteria.get("activityId");
            String processId = mCriteria.get("processId");
            Activity activity = activityService.getActivity(processId, activityId);
            activity.getActivityDefinitionId();
            String name = activity.getName();
            String rola = "";
            // The activity's display name picks the role whose holders are offered when passing
            // the item on; a name not listed leaves rola empty, and the generic Przekazanie branch
            // below then asks for an empty role and gets no rows.
            if (name.equals("2. Weryfikacja w Kancelarii Centralnej")) {
                rola = "kancelariaCentralna";
            } else if (name.equals("3. Weryfikacja w kancelarii spółki")) {
                rola = "kancelariaSpolki";
            } else if (name.equals("4. Weryfikacja w spółce (z ZZ)")) {
                rola = "pracownikSpolki";
            } else if (name.equals("5. Weryfikacja w spółce (bez ZZ)")) {
                rola = "pracownikSpolki";
            } else if (name.equals("6. Weryfikacja księgowa")) {
                rola = "ksiegowoscCentalna";
            } else if (name.equals("11. Zmiana planu płatności")) {
                rola = "pracownikSpolki";
            } else if (name.equals("10. Akceptacja do płatności")) {
                rola = "akceptujacyPlatnosc";
            } else if (name.equals("9. Autoryzacja do płatności")) {
                rola = "autoryzacjaPlatnosci";
            }

            String sProcessId = mCriteria.get("processId");

            if (queryKey != null && queryKey.compareTo("") != 0) {
                // Turns the user's wildcard into a regex and drops percent signs: kow* becomes
                // kow(.*) and k%ow becomes kow. Because the result still contains a star, the
                // regex branch of the filter below is taken exactly when the input had one.
                queryKey = queryKey.replace("*", "(.*)").replace("%", "");
            }

            String kierunek = mCriteria.get("kierwysylki");
            String spolka = mCriteria.get("spolka");

            // Activity 6 sets the role as ksiegowoscCentalna; this rewrites it to
            // ksiegowoscCentralna, the form the direction branches below use, before any lookup.
            if (rola.compareToIgnoreCase("ksiegowoscCentalna") == 0) {
                rola = "ksiegowoscCentralna";
            }

            String allUser = "";

            // Zapytanie reuses the consultant chooser. Its query is blanked in mCriteria, the
            // caller's own map, so that chooser returns its unfiltered first 5000 rows and the
            // query is applied here later. Each label becomes login - name, e.g. u1 - Surname
            // Given.
            if (kierunek.compareTo("Zapytanie") == 0) {
                P0031DataChooserKonsultant dcKonsultant = new P0031DataChooserKonsultant();
                mCriteria.put("GetDataChooserContentServlet_parameter_query", "");

                results = dcKonsultant.getDataChooserResult(0, 5000, sOrderProperty, sOrder, mCriteria, mCustomKeys);
                for (int i = 0; i < results.size(); i++) {
                    String nazwiskoImie = results.get(i).get("NazwiskoImie");
                    String login = results.get(i).get("Login");

                    results.get(i).put("NazwiskoImie", login + " - " + nazwiskoImie);
                }
            }

            if (kierunek.compareTo("Przekazanie") == 0) {
                if (rola.compareTo("autoryzacjaPlatnosci") == 0) {
                    // The authorisers come as a ";"-separated login list in the autoryzujacy field
                    // rather than by role.
                    allUser = mCriteria.get("autoryzujacy");
                    results = getDataToDataChooser("", allUser, true, sProcessId);
                    // Every getDataToDataChooser result starts with a header row holding the
                    // joined logins; it is read into allUser for the group row and removed so only
                    // people remain.
                    allUser = results.get(0).get("all");
                    results.remove(0);
                } else if (rola.compareTo("akceptujacyPlatnosc") == 0) {
                    // Logins for the acceptance step come from procFakPrzekazDoLista rows whose
                    // spolka matches; nulls and repeats are dropped while building the joined
                    // list, e.g. rows a, b, a give a;b.
                    ArrayList<Record> records = VRecord.getRecordsWhere("procFakPrzekazDoLista", "spolka", spolka);
                    ArrayList<String> logins = new ArrayList<String>();
                    for (int i = 0; i < records.size(); i++) {

                        String login = (String) records.get(i).getValue("login");
                        if (login != null && (logins.indexOf(login) > -1) == false) {
                            logins.add(login);
                            if (allUser.compareTo("") != 0) {
                                allUser = allUser.concat(";").concat(login);
                            } else {
                                allUser = login;
                            }
                        }
                    }

                    // Passing spolka labels every row with that company prefix instead of the
                    // user's own unit symbols.
                    results = getDataToDataChooser("", allUser, true, spolka, sProcessId);
                    allUser = results.get(0).get("all");
                    results.remove(0);

                } else {
                    // Any other activity role is resolved to all its holders, each labelled with
                    // the symbols of the units above their positions.
                    results = getDataToDataChooser(rola, "", true, sProcessId);
                    allUser = results.get(0).get("all");
                    results.remove(0);
                }
            }

            if (kierunek.compareTo("Weryfikatorzy w Kancelarii Spółki") == 0) {
                results = getDataToDataChooser("kancelariaSpolki", "", true, sProcessId);
                allUser = results.get(0).get("all");
                results.remove(0);
            }
            if (kierunek.compareTo("Weryfikatorzy w Spółce") == 0) {
                // Unlike the Kancelarii Spółki branch, this one limits pracownikSpolki holders to
                // the given company.
                results = getDataToDataChooser("pracownikSpolki", "", true, spolka, sProcessId);
                allUser = results.get(0).get("all");
                results.remove(0);
            }
            if (kierunek.compareTo("Zmiana planu płatności") == 0) {
                String weryfikujacy = mCriteria.get("weryfikujacy3");
                // With no verifier in weryfikujacy3 every pracownikSpolki holder is offered;
                // otherwise only that login is returned, named through the Shark user
                // administration as Surname Given. That single row leaves allUser empty, and the
                // group row is skipped since it needs more than one row.
                if (weryfikujacy == null || weryfikujacy.equals("")) {
                    results = getDataToDataChooser("pracownikSpolki", "", true, sProcessId);
                    allUser = results.get(0).get("all");
                    results.remove(0);
                } else {
                    UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                    
                    String sUserFirstName = userGroupAdministration.getUserFirstName(weryfikujacy);
                    String sUserLastName = userGroupAdministration.getUserLastName(weryfikujacy);
                    String sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
                    Map<String, String> oneResult = new HashMap<String, String>();
                    oneResult.put("Login", weryfikujacy);
                    oneResult.put("NazwiskoImie", sRealUserName);
                    results.add(oneResult);
                }
            }
            if (kierunek.compareTo("Weryfikatorzy w Księgowości") == 0) {
                results = getDataToDataChooser("ksiegowoscCentralna", "", true, spolka, sProcessId);
                allUser = results.get(0).get("all");
                results.remove(0);
            }
            if (kierunek.compareTo("Akceptacja do płatności") == 0) {
                allUser = mCriteria.get("akceptujacy");
                results = getDataToDataChooser("", allUser, true, spolka, sProcessId);
                allUser = results.get(0).get("all");
                results.remove(0);
            }
            if (kierunek.compareTo("Autoryzacja do płatności") == 0) {
                allUser = mCriteria.get("autoryzujacy");
                results = getDataToDataChooser("", allUser, true, sProcessId);
                allUser = results.get(0).get("all");
                results.remove(0);
            }

            // Wstawiamy na poczatku całą grupę
            if (results.size() > 1 && kierunek.compareTo("Zapytanie") != 0 && kierunek.compareTo("") != 0) {
                Map<String, String> oneResult = new HashMap<String, String>();

                oneResult.put("Login", allUser);
                oneResult.put("NazwiskoImie", "*");

                results.add(0, oneResult);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        List<Map<String, String>> filteredResults = new ArrayList<Map<String, String>>();
        // Filtering runs even after a failed lookup; with no rows or no query the list passes
        // through unchanged. Matching is against the whole upper-cased NazwiskoImie label, so
        // without a star a query never matches part of a name.
        if (results.size() > 0 && queryKey != null && queryKey.compareTo("") != 0) {
            log.debug("Wyeliminowanie nazwiska i imienia nie pasujących do klucza ('" + queryKey + "')");
            
            queryKey = queryKey.toUpperCase();
            if (queryKey.contains("*")) {
                for (int i = 0; i < results.size(); i++) {
                    String imieNazwisko = results.get(i).get("NazwiskoImie");
                    imieNazwisko = imieNazwisko.toUpperCase();
                    try {
                        // A query that is not a valid regex throws here; each row is then skipped,
                        // so such a query returns nothing.
                        if (imieNazwisko.matches(queryKey)) {
                            filteredResults.add(results.get(i));
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                // Without a star the label must equal the query ignoring case, e.g. query kowal
                // keeps only a row labelled exactly KOWAL.
                for (int i = 0; i < results.size(); i++) {
                    queryKey = queryKey.toLowerCase();
                    String imieNazwisko = results.get(i).get("NazwiskoImie");
                    imieNazwisko = imieNazwisko.toUpperCase();
                    if (imieNazwisko.compareToIgnoreCase(queryKey) == 0) {
                        filteredResults.add(results.get(i));
                    }
                }
            }
        } else {
            log.debug("Nie ograniczami listy, klucz jest pusty");
            filteredResults = results;
        }


        // Stores the total before paging so getDataChooserResultSize can report it.
        size = filteredResults.size();

        // Clamps the page to the list: with 12 rows, start 10 and limit 10 give rows 10 to 11;
        // start 20 exceeds the clamped end 12, so start resets to 0 and rows 0 to 11 are returned.
        // The result is a subList view of the filtered list.
        int nEndItem = nStartItem + nLimit;
        if (nEndItem > filteredResults.size()) {
            nEndItem = filteredResults.size();
        }
        if (nStartItem > nEndItem) {
            nStartItem = 0;
        }

        return filteredResults.subList(nStartItem, nEndItem);
    }

    /**
     * Gives the count stored by the most recent getDataChooserResult call, ignoring both maps; it
     * runs no query itself, so before any such call it is 0.
     */
    @Override
    public int getDataChooserResultSize(
            Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {

        return size;
    }

    /**
     * Maps each distinct login holding sRole to Surname Given. Any failure is logged and null is
     * returned, which makes the calling getDataToDataChooser fail into its own catch and return
     * only the header row.
     */
    private SortedMap<String, String> getAllUserIdRealNamePairsForRole(String sRole) {
        log.trace("************************* getAllUserIdRealNamePairsForRole() ********************");

        SortedMap<String, String> mSortedResult = null;
        try {
            // Otrzymujemy liste uzytkowikow o danej roli
            List<String> roles = new ArrayList<String>();
            roles.add(sRole);

            List<User> usersWithRole = getUsersWithRole(roles);

            // Otrzymujemy id uzytkownikow z organizacje
            ArrayList<String> allUserId = new ArrayList<String>();

            for (int i = 0; i < usersWithRole.size(); i++) {
                String sCurrentUserId = usersWithRole.get(i).getUserName();
                // Logins are deduplicated so each one is looked up in Shark once.
                if (allUserId.contains(sCurrentUserId) == false) {
                    allUserId.add(sCurrentUserId);
                }
            }

            log.debug("Znaleziono " + allUserId.size() + " uzytkowniko o roli: ".concat(sRole));

            UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
            HashMap<String, String> mUnsortedResult = new HashMap<String, String>();

            for (int i = 0; i < allUserId.size(); i++) {
                String userId = allUserId.get(i);

                // Przy okazji otrzymujemy nazwe i nazwisko
                String sUserFirstName = userGroupAdministration.getUserFirstName(userId);
                String sUserLastName = userGroupAdministration.getUserLastName(userId);
                String sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
                mUnsortedResult.put(userId, sRealUserName);
            }

            // The TreeMap's order comes from MapValueComparator built over the unsorted map;
            // putAll then copies every pair into it.
            mSortedResult = new TreeMap(new MapValueComparator(mUnsortedResult));
            mSortedResult.putAll(mUnsortedResult);
        } catch (BaseException e) {
            log.error(e.getMessage(), e);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return mSortedResult;
    }

    /**
     * Shorthand for the five-argument form with no company, so with getOrgUnit true users are
     * labelled with their own unit symbols.
     */
    private List<Map<String, String>> getDataToDataChooser(String rola, String usersId, boolean getOrgUnit, String sProcessId) {
        return getDataToDataChooser(rola, usersId, getOrgUnit, "", sProcessId);
    }

    /**
     * Builds chooser rows either from an explicit ";"-separated login list (usersId) or, when that
     * is empty, from the holders of rola. Row 0 is always a header {"all": joined
     * logins} that callers strip. An exception still adds the header before the rows built so
     * far.
     */
    private List<Map<String, String>> getDataToDataChooser(String rola, String usersId, boolean getOrgUnit, String spolka, String sProcessId) {
        log.trace("************************* getDataToDataChooser() ********************");

        String allUser = "";
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        try {
            // An explicit login list wins over the role; the role is used only when usersId is
            // null or empty.
            if (usersId == null || usersId.compareTo("") == 0) {
                // nie ma id uzytkownikow, pobieramy ich wg roli
                if (rola != null && rola.compareTo("") != 0) {

                    String uzytkownicyPoSpolce = "";
                    // With a company given, the string from PobierzOsobyPoRoli decides which role
                    // holders are kept: a login passes when it occurs anywhere in that string.
                    if (spolka != null && spolka.compareTo("") != 0) {
                        log.debug("Ograniczamy liste uzytkownikow tylko do uzytkowników z danej spolki: ".concat(spolka));
                        uzytkownicyPoSpolce = P0031GetWindykator.PobierzOsobyPoRoli(rola, spolka, sProcessId);
                    }

                    SortedMap<String, String> allUsers = getAllUserIdRealNamePairsForRole(rola);
                    Iterator<String> iterator = allUsers.keySet().iterator();

                    Vector<String> vAddedUser = new Vector();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Empty logins are skipped. allUser gets each kept login once, even when
                        // that login yields several rows below.
                        if (key.compareTo("") != 0) {
                            if (spolka == null || spolka.compareTo("") == 0 || uzytkownicyPoSpolce.indexOf(key) > -1) {

                                Map<String, String> oneResult = new HashMap<String, String>();

                                String sRealUserName = allUsers.get(key);
                                oneResult.put("Login", key);
                                oneResult.put("NazwiskoImie", sRealUserName);
                                if (allUser.compareTo("") == 0) {
                                    allUser = key;
                                } else {
                                    allUser = allUser.concat(";").concat(key);
                                }

                                if (getOrgUnit == true) {
                                    if (spolka == null || spolka.compareTo("") == 0) {
                                        // Without a company each row is prefixed by one unit
                                        // symbol: a user under units A and B gives rows A-Surname
                                        // Given and B-Surname Given, or one unprefixed row when no
                                        // unit is found.
                                        List<String> spolki = getWszystkieSpolkiPracownka(key);
                                        if (spolki.size() == 0) {
                                            log.debug("Nie znaleziono jednostki ORG dla: ".concat(key));
                                            results.add(oneResult);
                                        } else {
                                            for (int i = 0; i < spolki.size(); i++) {
                                                // ujednolicenie wielkosci liter loginu
                                                if (key.compareToIgnoreCase("ZLUSER01") == 0) {
                                                    key = "ZLUSER01";
                                                }
                                                String orgRealUserName = spolki.get(i).concat("-").concat(sRealUserName);
                                                // sprawdzamy ewentualne duplikaty
                                                if ((vAddedUser.contains(key + "_" + orgRealUserName) == false)) {
                                                    Map<String, String> oneResultLoop = new HashMap<String, String>();
                                                    oneResultLoop.put("Login", key);
                                                    oneResultLoop.put("NazwiskoImie", orgRealUserName);
                                                    results.add(oneResultLoop);
                                                    vAddedUser.add(key + "_" + orgRealUserName);
                                                }
                                            }
                                        }
                                    } else {
                                        // With a company given, the single row is labelled
                                        // company-Surname Given.
                                        String orgRealUserName = spolka.concat("-").concat(sRealUserName);

                                        oneResult.put("NazwiskoImie", orgRealUserName);
                                        results.add(oneResult);
                                    }
                                } else {
                                    results.add(oneResult);
                                }
                            }
                        }
                    }
                }
            } else {
                // mamy juz gotowa liste uzytkownikow
                allUser = usersId;

                // Empty entries from the split are skipped, e.g. a;;b gives rows for a and b,
                // while allUser keeps the list exactly as passed.
                String[] allUserId = allUser.split(";");
                
                UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                for (int i = 0; i < allUserId.length; i++) {
                    // Each login has its own try, so a failed name lookup drops only that user.
                    // Unlike the role branch, rows here are not checked for repeated unit symbols.
                    try {
                        String userId = allUserId[i];
                        if (userId.compareTo("") != 0) {
                            String sUserFirstName = userGroupAdministration.getUserFirstName(userId);
                            String sUserLastName = userGroupAdministration.getUserLastName(userId);
                            String sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);

                            // Zapisujemy rezultat
                            Map<String, String> oneResult = new HashMap<String, String>();

                            oneResult.put("Login", userId);
                            oneResult.put("NazwiskoImie", sRealUserName);

                            if (getOrgUnit) {
                                if (spolka != null && spolka.compareTo("") != 0) {
                                    String orgRealUserName = spolka.concat("-").concat(sRealUserName);
                                    oneResult.put("NazwiskoImie", orgRealUserName);
                                    results.add(oneResult);
                                } else {
                                    // pobieramy jednostke do której należy użytkownik
                                    List<String> spolki = getWszystkieSpolkiPracownka(userId);
                                    if (spolki.size() == 0) {
                                        log.debug("Nie znaleziono jednostki ORG dla: ".concat(userId));
                                        results.add(oneResult);
                                    } else {
                                        for (int j = 0; j < spolki.size(); j++) {
                                            String orgRealUserName = spolki.get(j).concat("-").concat(sRealUserName);
                                            Map<String, String> oneResultLoop = new HashMap<String, String>();
                                            oneResultLoop.put("Login", userId);
                                            oneResultLoop.put("NazwiskoImie", orgRealUserName);
                                            results.add(oneResultLoop);
                                        }
                                    }
                                }
                            } else {
                                results.add(oneResult);
                            }
                        }

                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }

            if (spolka != null && spolka.compareTo("") != 0) {
                log.debug("Ograniczona lista po spolce zawiera ".concat(String.valueOf(results.size())).concat(" elementow"));
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // The header is added even after an exception, so callers' get(0) finds it; its value is
        // whatever was gathered before the failure.
        Map<String, String> all = new HashMap<String, String>();
        all.put("all", allUser);
        results.add(0, all);

        return results;
    }

    /**
     * For each position of the user, fetched together with its unit and that unit's parent, adds
     * the parent unit's symbol; positions without a unit or parent add nothing, and a symbol can
     * appear more than once. An empty list means the caller uses no label prefix.
     */
    public List<String> getWszystkieSpolkiPracownka(String sPracownik) {
        List<String> results = new ArrayList<String>();

        PositionFinder positionFinder = FinderFactory.getPositionFinder();
        List<Position> positions = positionFinder.findByUserName(sPracownik,
                "organizationalUnit",
                "organizationalUnit.higherOrganizationalUnit");

        for (Position position : positions) {
            OrganizationalUnit ou = position.getOrganizationalUnit();
            if (ou != null) {
                OrganizationalUnit higherOu = ou.getHigherOrganizationalUnit();
                if (higherOu != null) {
                    results.add(higherOu.getSymbol());
                }
            }
        }
        return results;
    }

    /**
     * Builds a Hibernate criteria query for users whose positions carry any of the given role ids.
     * Groups and positions are fetched by join, and the left outer join on positions.roles repeats
     * a user per matching row, so DISTINCT_ROOT_ENTITY collapses the result to one entry per user.
     */
    private List<User> getUsersWithRole(List<String> rolesId) throws Exception {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.setFetchMode("groups", FetchMode.JOIN);
        dc.setFetchMode("positions", FetchMode.JOIN);
        dc.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);

        dc.add(Restrictions.in("roles.roleId", rolesId));

        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        UserFinder uf = FinderFactory.getUserFinder();
        return uf.findByCriteria(dc, null, null, true);
    }
}
