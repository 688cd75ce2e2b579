/*
 * Builds the approval path for a travel-expense settlement from the process context map and then
 * syncs the attached invoices. `execute` decides whether the supervisor, authorization and
 * acceptance steps are skipped, writing "tak"/"nie" into the flags "pomijamy4", "pomijamy6" and
 * "pomijamy8". It fills the matching assignee lists as ";"-joined logins, falling back to the
 * "adminProc" role when none are found, and loads accountants by role. The map is changed in place
 * and saved to both the process and the activity context only at the very end.
 * `getHigherPositionSymbol` supplies the "GWIAZDKA" test that marks a person who has no
 * supervisor.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.PobranieDanychDotSciezkiAkcKsiegowej;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.UstalenieSposobuObslugiFaktury;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Ustala sciezke akceptacji rozliczenia delegacji (przelozony, autoryzujacy, akceptujacy, ksiegowy)
 * oraz aktualizuje liste faktur podpietych do procesu
 */
public class pobranieDanychDoSciezkiAkceptacji {

    public static Logger log = Logger.getLogger(pobranieDanychDoSciezkiAkceptacji.class);


    /**
     * processId, activityId and transaction are read through their the_value fields. akcja is
     * written only on failure, where it is set to "blad".
     */
    public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction, AppParameter akcja){
        String sProcessId = (String) processId.the_value;

        try{
            log.trace("************************* pobranieDanychDoSciezkiAkceptacji execute() ********************");
            SharkTransaction st = (SharkTransaction)transaction.the_value;
            // Every contextMap.get(...).toString() below throws NullPointerException if its key is
            // absent. The catch block turns that into "blad" plus an admin comment.
            Map contextMap = P00031Util.getProcessContextMap(st, processId.the_value.toString());
            if(contextMap != null){
                String spolka = contextMap.get("spolka").toString();

                // This value is replaced when the supervisor step runs. When that step is skipped
                // it is never read again, but the key must still exist.
                String przelozeni =  contextMap.get("przelozony").toString();
                String idRozliczenia = contextMap.get("idroz").toString();

                log.debug("Sciezka akceptacji dla rozliczenia: " + idRozliczenia);


                // This login is later stripped from the acceptor list. It is set to the applicant
                // when the applicant has no supervisor, or to the single supervisor when that
                // supervisor has none. Empty means no filtering.
                String loginDoUsnieciaZGrupyAkceptujacych = "";


                //PRZELOZONY SKLADAJACEGO
                String wnioskujacy = contextMap.get("wnioskujacy").toString();
                // The path is computed for idpracd, the person the settlement is for, not for the
                // submitter read just above.
                String uzytkownikDlaKtoregoSkladanoWniosek = contextMap.get("idpracd").toString();

                log.debug("Sprwadzamy czy przelozony wnioskujacego jest GWIAZDK\u0104");
                List<String> higherPositionSymbol = getHigherPositionSymbol(uzytkownikDlaKtoregoSkladanoWniosek, spolka);

                boolean pomijamyPrzelozonego = false;
                // indexOf on the list matches whole elements, so one superior position whose
                // symbol is exactly "GWIAZDKA" is enough to skip the supervisor step.
                if(higherPositionSymbol.indexOf("GWIAZDKA")>-1){
                    log.debug("Wnioskujacy nie ma przelozonego (GWIAZDKA)");

                    pomijamyPrzelozonego = true;
                }

                

                // With no supervisor, the applicants themselves are put into "przelozony" and both
                // the supervisor (4) and authorization (6) steps are marked skipped.
                if(pomijamyPrzelozonego){
                    log.debug("Pomijamy krok akceptacji przelozonego");
                    log.debug("Pomijamy krok autoryzacji");

                    contextMap.put("przelozony", uzytkownikDlaKtoregoSkladanoWniosek);

                    contextMap.put("pomijamy4", "tak");
                    contextMap.put("pomijamy6", "tak");
                    loginDoUsnieciaZGrupyAkceptujacych = uzytkownikDlaKtoregoSkladanoWniosek;
                }else{
                    // getSuperior may return several logins joined by ";" and returns "" when none
                    // is defined, which is tested right below.
                    contextMap.put("pomijamy4", "nie");
                    //jezeli jest wiecej przelozonych przesylamy ich do akceptacji
                    przelozeni = PobranieDanychDotSciezkiAkcKsiegowej.getSuperior(uzytkownikDlaKtoregoSkladanoWniosek,spolka);

                    //jezeli nie ma przelozonych przyslane zostaje do administratora
                    if(przelozeni.equals("")){
                        //admin
                        przelozeni = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc", sProcessId);
                        log.debug("Brak zdefiniowanego przelozonego. Przesylamy do administratorow. Dodanie komentarza do zadania");

                        String tresc = "Brak zdefiniowanego przelozonego dla "+uzytkownikDlaKtoregoSkladanoWniosek;
                        DBManagement dbm = new DBManagement();
                        Date dDate = new Date();
                        Long lTime = dDate.getTime();
                        // The comment is stored under the author "admin" with the current time in
                        // milliseconds, so administrators see why the task reached them.
                        CommentsTable ctComment = new CommentsTable(processId.the_value.toString(),activityId.the_value.toString(),"admin",tresc,lTime);
                        dbm.addComments(ctComment);
                    }
                    log.debug("Przelozeni: ".concat(przelozeni));
                    contextMap.put("przelozony",przelozeni);
                }

                //PRZELOZONY PRZELOZONEGO
                boolean pomijamyAutoryzacje = true;

                // pomijamyAutoryzacje starts true, so when the supervisor step is skipped the
                // authorization step stays skipped, matching the "pomijamy6" = "tak" set above.
                if(!pomijamyPrzelozonego){
                    //TODO: ZAPYTAC I POTWIERDZIC POPRAWNOSC OBSLUGI W PRZYPADKU GDY MOZE BYC WIECEJ PRZELOZONYCH RAZY Z OBJETOSCIA
                    boolean przelozonyMaPrzelozonego = true;

                    // The GWIAZDKA check only runs for a single supervisor. With several,
                    // przelozonyMaPrzelozonego stays true and the amount check always runs.
                    if(przelozeni.indexOf(";") == -1){
                        log.debug("Sprwadzamy czy przelozony przelozonego jest GWIAZDK\u0104");
                        List<String> higherPositionSymbol2 = getHigherPositionSymbol(przelozeni, spolka);

                        if(higherPositionSymbol2.indexOf("GWIAZDKA")>-1){
                            log.debug("Przelozony nie ma przelozonego (GWIAZDKA)");
                            przelozonyMaPrzelozonego = false;
                            // A supervisor with no superior of their own cannot be authorized
                            // above, so they are also kept out of the acceptor group later.
                            loginDoUsnieciaZGrupyAkceptujacych = przelozeni;
                        }
                    }else{
                        log.debug("Jest wiecej przelozonych, pomijam sprawdzenie czy sa gwiazdkami");
                    }


                    if(przelozonyMaPrzelozonego){

                        log.debug("Sprawdzamy kwotowy zawarte w parametrze \"Limity kwotowe wniosk\u00f3w\" -> \"Limit prze\u0142o\u017conego\"");

                        String wydatkiwWPln = contextMap.get("sumawydpln").toString();
                        // A non-numeric "sumawydpln" throws NumberFormatException, which is
                        // handled by the outer catch.
                        double dWydatkiWPln = Double.valueOf(wydatkiwWPln);

                        // Only the first row for the company is used. With no row, authorization
                        // stays skipped. The comparison is strict: sum 1500.5 against
                        // kol_limit_przel 1000 requires authorization, but a sum equal to the
                        // limit does not.
                        ArrayList<Record> records = VRecord.getRecordsWhere("tab_limit_wniosek", "kol_spolka", spolka);
                        if (records.size() > 0) {
                            double limitPrzelozonego = Double.valueOf(records.get(0).getValue("kol_limit_przel").toString());
                            if(dWydatkiWPln > limitPrzelozonego){
                                log.debug("Wartosc wydatkow > limitow dla prze\u0142o\u017conego. "+dWydatkiWPln+">"+limitPrzelozonego);
                                //autoryzuje przelozony przelozonego
                                pomijamyAutoryzacje = false;
                            }
                        }else{
                            log.debug("Brak wynikow dla: idTabeli = tab_limit_wniosek, Warunek = kol_spolka= "+spolka);
                        }
                    }




                    if(pomijamyAutoryzacje){
                        log.debug("Pomijamy krok autoryzacji");
                        contextMap.put("pomijamy6", "tak");
                    }else{
                        log.debug("Nie pomijamy kroku autoryzacji");
                        contextMap.put("pomijamy6", "nie");

                        // Each supervisor's superior is looked up and joined with ";". For "a;b"
                        // the result is getSuperior(a) + ";" + getSuperior(b). While the
                        // accumulator is still empty, a result replaces it instead of being
                        // appended.
                        String[] przelozeniTab = przelozeni.split(";");
                        String autoryzujacy = "";
                        for(int i = 0; i < przelozeniTab.length; i++){
                            if(autoryzujacy.equals("")){
                                autoryzujacy = PobranieDanychDotSciezkiAkcKsiegowej.getSuperior(przelozeniTab[i],spolka);
                            }else{
                                autoryzujacy += ";"+PobranieDanychDotSciezkiAkcKsiegowej.getSuperior(przelozeniTab[i],spolka);
                            }
                        }



                        // This fallback applies only if every lookup came back empty. The admin
                        // comment then names the whole ";"-joined supervisor list.
                        if(autoryzujacy.equals("")){
                            log.debug("Brak zdefiniowanego przelozonego przlozonego. Przesylamy do administratorow");
                            //admin
                            autoryzujacy = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc", sProcessId);

                            String tresc = "Brak zdefiniowanego przelozonego dla "+przelozeni;
                            DBManagement dbm = new DBManagement();
                            Date dDate = new Date();
                            Long lTime = dDate.getTime();
                            CommentsTable ctComment = new CommentsTable(processId.the_value.toString(),activityId.the_value.toString(),"admin",tresc,lTime);
                            dbm.addComments(ctComment);
                        }

                        log.debug("Autoryzujacy: ".concat(autoryzujacy));
                        contextMap.put("autoryzujacy",autoryzujacy);
                    }

                }

                //CZLONEK ZARZADU =>akceptuje
                log.debug("Sprawdzamy kwotowy zawarte w parametrze \"Limity kwotowe wniosk\u00f3w\" -> \"Limit cz\u0142onka zarz\u0105du\"");
                // The same limits table is read again, this time for the board-member limit
                // "kol_limit_cz", using the same strict greater-than rule.
                ArrayList<Record> record = VRecord.getRecordsWhere("tab_limit_wniosek", "kol_spolka", spolka);

                // Acceptance starts as skipped. It becomes required when the amount is over the
                // board limit, or when any "DEL" item goes outside "Polska" or travels by
                // "samolot".
                boolean pomijamyAkceptacje = true;
                String wydatkiwWPln = contextMap.get("sumawydpln").toString();
                double dWydatkiWPln = Double.valueOf(wydatkiwWPln);
                log.debug("dWydatkiWPln:"+dWydatkiWPln);
                if (record.size() > 0) {
                    double limitCzlonka = Double.valueOf(record.get(0).getValue("kol_limit_cz").toString());
                    log.debug("limitCzlonka:"+limitCzlonka);
                    if(dWydatkiWPln > limitCzlonka){
                        log.debug("Wartosc wydatkow > limitow dla czlonkow zarzadu. "+dWydatkiWPln+">"+limitCzlonka);
                        pomijamyAkceptacje = false;
                    }
                }else{
                    log.debug("Brak wynikow dla: idTabeli = tab_limit_wniosek, Warunek = kol_spolka= "+spolka);
                }



                //pobieranie krajow, srodkow lokomocji



                if(pomijamyAkceptacje){

                    // These three ";"-lists are parallel and indexed by the same i. The country
                    // and transport lists need at least as many entries as idWniosku, or an
                    // ArrayIndexOutOfBoundsException reaches the outer catch.
                    String[] krajDocelowy = contextMap.get("t1kraj").toString().split(";");
                    String[] srodekLokomocji = contextMap.get("t1srlok").toString().split(";");
                    String[] idWniosku = contextMap.get("t1idwniosk").toString().split(";");

                    for(int i = 0; i < idWniosku.length; i++){

                        // Only entries whose id contains "DEL" count. Both comparisons ignore
                        // case, so "polska" stays domestic, while "Niemcy" or "Samolot" makes
                        // acceptance required.
                        if(idWniosku[i].indexOf("DEL") > -1){

                            if(krajDocelowy[i].compareToIgnoreCase("Polska") != 0){
                                log.debug("Kraj docelowy = "+krajDocelowy[i]);
                                pomijamyAkceptacje = false;
                            }

                            if(pomijamyAkceptacje){
                                if(srodekLokomocji[i].compareToIgnoreCase("samolot") == 0) {
                                    log.debug("Srodek lokomocji = "+srodekLokomocji[i]);
                                    pomijamyAkceptacje = false;
                                }
                            }
                        }
                    }
                }


                if(pomijamyAkceptacje){
                    log.debug("Pomijamy krok akceptacji");
                    contextMap.put("pomijamy8", "tak");
                }else{
                    log.debug("Nie pomijamy kroku akceptacji");
                    contextMap.put("pomijamy8", "nie");

                    String akceptujacy = "";
                    log.debug("Pobranie akceptuj\u0105cego z wirtualnej tabeli. Spolka: "+spolka);

                    // Board-member logins for the company are joined with ";", dropping the
                    // applicant. Rows A, X and B, where X is idpracd, give "A;B".
                    ArrayList<Record> records = VRecord.getRecordsWhere("tab_czlon_zarz","kol_spolka",spolka);

                    if(records.size() > 0){
                        for(int i = 0; i < records.size(); i++){
                            String login = records.get(i).getValue("kol_login").toString();
                            //POMIJAMY UZYTKOWNIKA, DLA KTOREGO SKLADANO WNIOSEK
                            if(uzytkownikDlaKtoregoSkladanoWniosek.compareTo(login) != 0){
                                if(!akceptujacy.equals("")){
                                    akceptujacy += ";";
                                }
                                akceptujacy += login;
                            }else{
                                log.debug("Pomijamy osob\u0119 odczytan\u0105 z zewn\u0119trznej tabeli gdy\u017c dla niego sk\u0142adano wniosek: "+login);
                            }
                        }
                    }else{
                        log.debug("Brak wynikow dla: idTabeli = tab_czlon_zarz, Warunek = kol_spolka= "+spolka);
                        log.debug("Przesylamy do administratorow");
                        //admin
                        akceptujacy = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc", sProcessId);
                    }

                    log.debug("Akceptujacy przed przefiltrowanem: ".concat(akceptujacy));
                    // This filter removes both the stored login and the applicant, collecting the
                    // rest with a trailing ";" that is trimmed afterwards. If "A;B" loses B
                    // (stored) and A (applicant), nothing is left, so acceptance is skipped after
                    // all.
                    if(loginDoUsnieciaZGrupyAkceptujacych.compareTo("")!=0){
                        log.debug("Usuwamy uzytkownika "+loginDoUsnieciaZGrupyAkceptujacych+" z grupy akceptujacych");

                        String[] akceptujacyTab = akceptujacy.split(";");
                        akceptujacy = "";
                        for(int i = 0; i < akceptujacyTab.length; i++){

                            if(akceptujacyTab[i].compareTo(loginDoUsnieciaZGrupyAkceptujacych) != 0 && akceptujacyTab[i].compareTo(uzytkownikDlaKtoregoSkladanoWniosek) != 0){
                                akceptujacy += akceptujacyTab[i]+";";
                            }
                        }

                        if(akceptujacy.length() > 0){
                            akceptujacy = akceptujacy.substring(0, akceptujacy.length() -1);
                        }else{
                            log.debug("Pomijamy akceptacje bo lista akceptuj\u0105cych jest pusta: "+akceptujacy);
                            contextMap.put("pomijamy8", "tak");
                            // Setting this back to true also stops the authorizer/acceptor
                            // comparison below.
                            pomijamyAkceptacje = true;
                        }
                    }
                    log.debug("Akceptujacy: "+akceptujacy);
                    // "akceptujacy" is written only when acceptance is not skipped. The next block
                    // relies on it being present only in that case.
                    contextMap.put("akceptujacy", akceptujacy);
                }

                // Runs only when both authorization and acceptance are active. The match is a
                // whole-entry test on the ";"-joined acceptor string. On a match the acceptor list
                // is replaced by the authorizer and authorization is skipped.
                if(!pomijamyAkceptacje && !pomijamyAutoryzacje){
                    log.debug("Sprawdzamy czy autoryzujacy jest rowniez akceptujacym");

                    // "autoryzujacy" is present here because pomijamyAutoryzacje is false only
                    // after it was put above. For example, acceptors "A;B;C" and authorizer "B"
                    // become acceptors "B".
                    String akceptujacy = contextMap.get("akceptujacy").toString();
                    String autoryzujacy = contextMap.get("autoryzujacy").toString();

                    if((";"+akceptujacy+";").indexOf(";"+autoryzujacy+";") > -1){
                        log.debug("Pomijamy krok autoryzacji poniewaz autoryzujacy jest rowniez akcetpujacym");
                        log.debug("Akceptujacy: "+autoryzujacy);
                        contextMap.put("akceptujacy",autoryzujacy);
                        contextMap.put("pomijamy6", "tak");
                    }
                }
                //KSIEGOWY =>umieszcza w ksiegowosci
                log.debug("Pobranie Ksiegowych z danej spolki");
                // Accountants are fetched by the role "rDelKsiegowosc" for the company.
                // "listaKsiegowych" is overwritten only if the key already exists in the context.
                String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("rDelKsiegowosc", contextMap.get("spolka").toString(),sProcessId);

                contextMap.put("ksiegowy", ksiegowy);
                Object listaKsiegowych = contextMap.get("listaKsiegowych");

                if (listaKsiegowych != null) {
                    contextMap.put("listaKsiegowych", ksiegowy);
                }



                log.debug("Ksiegowi: ".concat(ksiegowy));

                //dodanie faktur wybranych dla etapu wypelniania danych
                log.debug("Uaktualnienie listy podpietych dokumentow");

                // Invoices are attached under the document class looked up by this name. Its id is
                // used for every attach below.
                String sDocName = "Faktury zakupu";
                DocumentClass docClass = ServiceFactory.getDocumentClassService().getDocumentClass(sDocName);
                // "DocIds" is read only so that it can be written back unchanged at the end.
                String docIds = contextMap.get("DocIds").toString();
                //dokumenty z poprzedniej rundy
                String bufDocIds = contextMap.get("bufDocId").toString();
                //obecnie wybrane dokumenty
                String newDocId = contextMap.get("t3docid").toString();

                log.debug("Obecne docIds = "+docIds+", nowe dokumenty faktur: "+newDocId+", stare dokumenty faktur:"+bufDocIds);

                // bufDocId holds the ids from the previous round and t3docid the current
                // selection, both ";"-separated. A blank value becomes an empty list, so neither
                // list is null afterwards.
                List<String> bufDocIdsList = null;
                if (StringUtils.isNotBlank(bufDocIds)) {
                    String[] bufDocIdsTab = bufDocIds.split(";");
                    bufDocIdsList = Arrays.asList(bufDocIdsTab);
                } else {
                    bufDocIdsList = new ArrayList<String>();
                }

                List<String> newDocIdList = null;
                if (StringUtils.isNotBlank(newDocId)) {
                    String[] newDocIdTab = newDocId.split(";");
                    newDocIdList = Arrays.asList(newDocIdTab);
                } else {
                    newDocIdList = new ArrayList<String>();
                }


                //usunięcie faktur ktore byly wybrane wczesniej.
                log.debug("Usuniecie faktur ktore byly wybrane wczesniej.");
                if (bufDocIdsList != null) {
                    // This is a two-way diff. Ids only in the previous round are detached, ids
                    // only in the current selection are attached, and shared ids are left alone.
                    // For buf "1;2" and new "2;3", 1 is detached and 3 is attached. Non-numeric
                    // ids throw from parseLong into the outer catch.
                    for (String bufDoc : bufDocIdsList) {
                        //sprawdzamy czy obecna lista ponownie ma
                        if (newDocIdList.contains(bufDoc)) {
                            continue;
                        }

                        DocumentService documentService = ServiceFactory.getDocumentService();
                        log.debug("Usuwamy dokument:."+ bufDoc);
                        documentService.detachDocumentFromProcess(documentService.getDocument(Long.parseLong(bufDoc)), processId.the_value.toString() );
                    }
                }

                //dodanie faktur ktorych nie bylo wczesniej.
                log.debug("Dodanie faktur ktorych nie bylo wczesniej.");
                if (newDocIdList != null) {
                    for (String newDoc : newDocIdList) {
                        if (bufDocIdsList != null && bufDocIdsList.contains(newDoc)) {
                            continue;
                        }
                        DocumentService documentService = ServiceFactory.getDocumentService();
                        log.debug("Dodajemy dokument:."+newDoc);
                        // The document is attached by its id with the invoice class id, as user
                        // "admin", to this process.
                        ServiceFactory.getDocumentService().attachDocumentToProcess(
                                documentService.getDocument(Long.valueOf(Long.parseLong(newDoc))).getId(), docClass.getId(),
                                "admin", processId.the_value.toString(), null);
                    }
                }


                log.debug("Ostateczna wartosc newDocIds: "+newDocId);
                // The current selection becomes the baseline for the next round, so running again
                // with the same selection attaches and detaches nothing.
                bufDocIds = newDocId;


                contextMap.put("bufDocId", bufDocIds);
                contextMap.put("DocIds", docIds);

                // The same map is saved to both the process and the activity context. An exception
                // anywhere earlier skips both saves.
                P00031Util.setProcessContextMap(st, processId.the_value.toString(), contextMap);
                P00031Util.setActivityContextMap(st, processId.the_value.toString(),activityId.the_value.toString(), contextMap);
            }else{
                log.error("ProcessContext = null");
            }
        }catch(Exception e){
            log.error(e.getMessage(),e);
            // "blad" is the failure signal returned through akcja. The admin comment carries the
            // exception message.
            akcja.the_value = "blad";
            DBManagement dbm = new DBManagement();
            Date dDate = new Date();
            Long lTime = dDate.getTime();
            CommentsTable ctComment = new CommentsTable(processId.the_value.toString(),activityId.the_value.toString(),"admin","Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania \u015bcie\u017cki akceptacji: "+e.getMessage(),lTime);
            dbm.addComments(ctComment);
        }
    }

    /**
     * Metoda zwraca listę symboli stanowisk nadrzędnych wobec stanowisk danego użytkownika<br>
     * Używana do ustalenia, czy przełożony jest gwiazdką (gwiazdka oznacza ze osoba nie ma przelozonego)
     */
    public static List<String> getHigherPositionSymbol(String userId, String spolka) {
        log.trace("************************* getHigherPositionSymbol() ********************");
        // The list stays empty when the user has no positions, when no position has a superior, or
        // when the lookup throws, since the error is only logged. The caller then treats that user
        // as having a supervisor.
        List<String> higherPositionSymbol = new ArrayList<String>();
        try {
            PositionFinder positionFinder = FinderFactory.getPositionFinder();
            // Positions are fetched with "higherPosition" loaded. Each superior's symbol is added
            // once per position, and duplicates are kept.
            List<Position> positions = positionFinder.findByUserName(userId, new String[] { "higherPosition" });
            for (int i=0;i<positions.size();i++) {
                Position currentPosition = positions.get(i);
                Position higherPosition = currentPosition.getHigherPosition();
                if (higherPosition != null) {
                    String positionSymbol = higherPosition.getSymbol();
                    log.debug("positionSymbol: ".concat(positionSymbol));
                    higherPositionSymbol.add(positionSymbol);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return higherPositionSymbol;
    }


}
