/*
 * Rebuilds an invoice workflow process's payment table from its form data, then records the
 * invoice's order lines in MySQL. execute reads the process context map and builds three parallel
 * semicolon-joined columns: payment date, amount and authorization label. They hold up to three
 * lines: a correction line, a blocked amount and the remaining difference. It then lets
 * updateAkontoInTabFak fill missing A-accounts in the invoice lines, saves the map and only then
 * calls updateOrdersSshippingInMySql. Every context column is a semicolon-joined string whose
 * entries are matched by index across keys.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class uaktualnieniePlanuPlatnosci {
    public static Logger log = Logger.getLogger(uaktualnieniePlanuPlatnosci.class);
    
    /**
     * Tool-agent entry point: it takes the process id and transaction from the AppParameter values
     * and reports its outcome only through akcja.the_value, which is set to "ok" or "blad".
     */
    public static void execute(AppParameter processId, AppParameter activityId, AppParameter akcja, AppParameter transaction) {
        log.trace("************************* uaktualnieniePlanuPlatnosci execute() ********************");
        
        SharkTransaction st = (SharkTransaction) transaction.the_value;
        // The map is fetched outside the try block, so a failure here is not handled by the catch
        // below, and that catch relies on this map.
        Map contextMap = P00031Util.getProcessContextMap(st, processId.the_value.toString());
        
        try {
            // The three payment columns start empty on every call, so the payment table is rebuilt
            // from scratch rather than extended.
            String t2datplat = "";
            String t2kwota = "";
            String t2zautory = "";
            
            // Each get(...).toString() throws if its key is missing, and the catch turns that into
            // the "blad" result.
            String fakturaKorekta = contextMap.get("korekta").toString();
            String sKwotaBruttoWWalucie = contextMap.get("kwbrutto").toString();
            double dKwotaBruttoWWalucie = 0.0;
            // An empty gross amount leaves 0.0 here and also skips the difference line in step 3.
            // This value is parsed without the comma-to-dot replacement used for the blocked
            // amount.
            if(sKwotaBruttoWWalucie.compareTo("") != 0){
                dKwotaBruttoWWalucie = Double.valueOf(sKwotaBruttoWWalucie);
            }
            String sTerminPlatnosci = contextMap.get("termplat").toString();
            
            double wartoscNowejLiniiKor = 0.0;
            double kwotaDoZablokowania = 0.0;
            
            String sFakPseudokod = contextMap.get("t3pseudo").toString();
            String sFakWartosc = contextMap.get("t3wartoscnetto").toString();
            // split with limit -1 keeps trailing empty entries, so every invoice line keeps its
            // index. t3wartoscnetto must have at least as many entries as t3pseudo, or the loop
            // below throws into the catch.
            String [] tabFakPseudokod = sFakPseudokod.split(";",-1);
            String [] tabFakWartosc = sFakWartosc.split(";",-1);
            
            log.debug("1. Stworzenie linii w tabeli platnosci na podstawie KOR*");
            log.debug("Pobranie sumy rekordow z tabeli Linie faktury, gdzie pseudokod = KOR*");
            
            double wartoscKor = 0.0;
            boolean wystepujaLinieKor = false;
            for(int i=0; i<tabFakPseudokod.length; i++){
               // Matches KOR anywhere in the pseudocode, not only as a prefix. A KOR line with an
               // empty value adds nothing to the sum but still counts as present.
               if(tabFakPseudokod[i].indexOf("KOR")>-1){
                   wystepujaLinieKor = true;
                   if(tabFakWartosc[i].compareTo("") != 0){
                        wartoscKor+=Double.valueOf(tabFakWartosc[i]);
                   }else{
                    log.debug("Wartosc dla pseudokodu: ".concat(tabFakPseudokod[i]).concat(" jest pusta"));
                   }
               }
            }
            
            //Sprawdzenie czy faktura jest korekta i czy wartosc linii kor* > 0 
            
            if(wystepujaLinieKor == true){
                log.debug("W tabeli wystepuja linie kor*, ich suma="+String.valueOf(wartoscKor));
                // A correction line is added only when the sign of the KOR sum differs from the
                // invoice type: positive on a non-correction invoice (Nie) or negative on a
                // correction (Tak). A zero sum never qualifies.
                if((wartoscKor > 0 && fakturaKorekta.compareTo("Nie") == 0) || (wartoscKor < 0 && fakturaKorekta.compareTo("Tak") == 0)){
                    log.debug("Pobieramy najwyzsza wartosc podatku z tabeli Vat");
                    String sVatProcent = contextMap.get("t1procpodatku").toString();
                    String [] tabVatProcent = sVatProcent.split(";",-1);
                    double najwyzszyProcentPodatku = 0.0;
                    
                    // Keeps the largest non-empty VAT rate. With no rates, or only non-positive
                    // ones, it stays 0 and the line amount equals the KOR sum.
                    for(int i=0; i<tabVatProcent.length; i++){
                       if(tabVatProcent[i].compareTo("") != 0){  
                           double wartoscVat = Double.valueOf(tabVatProcent[i]);
                           if(najwyzszyProcentPodatku < wartoscVat){
                               najwyzszyProcentPodatku = wartoscVat;
                           }
                       }
                    }
                    log.debug("Najwyzsza procent podatku: ".concat(String.valueOf(najwyzszyProcentPodatku)));
                    
                    //Dodajemy 180dni do daty(terminu) platnosci pobranego z formularza
                    log.debug("Okreslenie terminu platnosci");
                    String sNowyTerminPlatnosci = "";
                    if(!sTerminPlatnosci.equals("")){
                        // Slashes become dashes so a date entered with either separator parses as
                        // yyyy-MM-dd, and a date that still fails to parse throws ParseException
                        // into the catch. This reassignment also changes the date text written by
                        // step 3.
                        sTerminPlatnosci = sTerminPlatnosci.replace("/", "-");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(df.parse(sTerminPlatnosci));
                        // Calendar.add carries over month and year boundaries, so the shifted date
                        // is always a valid calendar day.
                        c1.add(Calendar.DATE, 180); //dodaj 180dni do terminu platnosci

                        sNowyTerminPlatnosci = df.format(c1.getTime());
                    }
                    
                    
                    log.debug("Terminu platnosci z formularza ".concat(sTerminPlatnosci).concat(" +180dni = ").concat(sNowyTerminPlatnosci));
                    
                    // Gross value of the correction is the KOR net sum plus VAT at the highest
                    // rate. For example, sum 100 with top rate 23 gives 100*0.23+100 = 123.0
                    // before rounding.
                    wartoscNowejLiniiKor = wartoscKor*(najwyzszyProcentPodatku/100.0) + wartoscKor;
                    wartoscNowejLiniiKor = P00031Util.Round(wartoscNowejLiniiKor, 2);
                    
                    log.debug("Dodanie nowej linii do tabeli platnosci: Data platnosci= ".concat(sNowyTerminPlatnosci).concat(", kwota= ").concat(String.valueOf(wartoscNowejLiniiKor)).concat(", Zautoryzowane= ").concat("Korekta"));

                    // A separator is added only when the column already holds text, so the first
                    // entry gets no leading semicolon.
                    if(t2datplat.compareTo("") != 0){
                        t2datplat = t2datplat.concat(";");
                    }
                    if(t2kwota.compareTo("") != 0){
                        t2kwota = t2kwota.concat(";");
                    }
                    if(t2zautory.compareTo("") != 0){
                        t2zautory = t2zautory.concat(";");
                    }
                    t2datplat = t2datplat.concat(sNowyTerminPlatnosci);
                    t2kwota = t2kwota.concat(String.valueOf(wartoscNowejLiniiKor));
                    t2zautory = t2zautory.concat("Korekta");
                    
                }else{
                    log.debug("Wartosc linii KOR* <= 0. Pomijamy dalsza analize ");
                }
            }else{
                log.debug("Brak linii KOR* w tabeli");
            } 
            
            log.debug("2. Stworzenie linii w tabeli platnosci na podstawie Kwota do zablokowania");
            
            String sKwotaDoZablokowania = contextMap.get("kwotaDoZablokowaniaLiczba").toString();
            if(sKwotaDoZablokowania.compareTo("") != 0){
                // Accepts a decimal comma, so "1,50" becomes "1.50" before parsing.
                sKwotaDoZablokowania = sKwotaDoZablokowania.replace(",", ".");
                log.debug("Kwota do zablokowania:".concat(sKwotaDoZablokowania));
                kwotaDoZablokowania = Double.valueOf(sKwotaDoZablokowania);
                kwotaDoZablokowania = P00031Util.Round(kwotaDoZablokowania, 2);
                
                // A value that rounds to 0 adds no blocking line and leaves kwotaDoZablokowania at
                // 0 for the difference in step 3.
                if(kwotaDoZablokowania != 0){
                    //Dodajemy 30dni do daty(terminu) platnosci pobranego z formularza
                    log.debug("Okreslenie terminu platnosci");
                    String sNowyTerminPlatnosci = "";
                    if(!sTerminPlatnosci.equals("")){
                        sTerminPlatnosci = sTerminPlatnosci.replace("/", "-");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar c1 = Calendar.getInstance();
                        c1.setTime(df.parse(sTerminPlatnosci));
                        c1.add(Calendar.DATE, 30); //dodaj 30dni do terminu platnosci

                        sNowyTerminPlatnosci = df.format(c1.getTime());
                    }
                    
                    log.debug("Terminu platnosci z formularza ".concat(sTerminPlatnosci).concat(" +30dni = ").concat(sNowyTerminPlatnosci));
                    
                   
                    log.debug("Dodanie nowej linii do tabeli platnosci: Data platnosci= ".concat(sNowyTerminPlatnosci).concat(", kwota= ").concat(String.valueOf(kwotaDoZablokowania)).concat(", Zautoryzowane= ").concat("Blokada"));

                    if(t2datplat.compareTo("") != 0){
                        t2datplat = t2datplat.concat(";");
                    }
                    if(t2kwota.compareTo("") != 0){
                        t2kwota = t2kwota.concat(";");
                    }
                    if(t2zautory.compareTo("") != 0){
                        t2zautory = t2zautory.concat(";");
                    }
                    t2datplat = t2datplat.concat(sNowyTerminPlatnosci);
                    // Keeps the user's own text when rounding did not change the value, so "1.50"
                    // is stored as "1.50" rather than "1.5". Otherwise the rounded double's text
                    // is stored.
                    t2kwota = t2kwota.concat(kwotaDoZablokowania == Double.valueOf(sKwotaDoZablokowania) ? sKwotaDoZablokowania : String.valueOf(kwotaDoZablokowania));
                    t2zautory = t2zautory.concat("Blokada");
                }else{
                    log.debug("Nie podano kwoty do zablokowania");
                }
            }else{
                log.debug("Nie podano kwoty do zablokowania");
            }
            
            log.debug("3. Tworzymy linie roznicy");
            
            if(sKwotaBruttoWWalucie.compareTo("") != 0){
                // The difference line takes what the correction and blocking lines do not cover.
                // For example, gross 1230 minus (123 + 100) gives 1007, and either term is 0 when
                // its step added nothing. The result can be negative.
                double wartoscLinii = dKwotaBruttoWWalucie - (wartoscNowejLiniiKor+kwotaDoZablokowania);
                wartoscLinii = P00031Util.Round(wartoscLinii, 2);
                
                if(wartoscLinii != 0){
                    log.debug("Dodanie nowej linii do tabeli platnosci: Data platnosci= ".concat(sTerminPlatnosci).concat(", kwota= ").concat(String.valueOf(wartoscLinii)).concat(", Zautoryzowane= ").concat("Autoryzowane"));

                    if(t2datplat.compareTo("") != 0){
                        t2datplat = t2datplat.concat(";");
                    }
                    if(t2kwota.compareTo("") != 0){
                        t2kwota = t2kwota.concat(";");
                    }
                    if(t2zautory.compareTo("") != 0){
                        t2zautory = t2zautory.concat(";");
                    }
                    // Uses the form's due date without any shift. It contains dashes only if step
                    // 1 or 2 replaced its slashes; otherwise it is the form's text as read.
                    t2datplat = t2datplat.concat(sTerminPlatnosci);
                    t2kwota = t2kwota.concat(String.valueOf(wartoscLinii));
                    t2zautory = t2zautory.concat("Autoryzowane");
                }else{
                    log.debug("Kwota brutto w walucie = 0. Pominieto tworzenie linii roznicy");
                }
            }else{
                log.debug("Kwota brutto w walucie = 0. Pominieto tworzenie linii roznicy");
            }
            
            // Runs before the map is saved, so the refreshed t3akonto is persisted together with
            // the payment table.
            updateAkontoInTabFak(contextMap);
            
            //zapisanie zmian w tabeli 2
            contextMap.put("t2datplat", t2datplat);
            // These three keys replace the previous payment table columns entirely; an empty
            // string means no lines.
            contextMap.put("t2kwota", t2kwota);
            contextMap.put("t2zautory", t2zautory);
            
            //zapisanie zmian w formularzu
            P00031Util.setProcessContextMap(st, processId.the_value.toString(), contextMap);
            
            log.debug("Prawidlowe uaktualnienie Tabeli platnosci");
            
            // Called after the context is saved, so an exception here leaves the new payment table
            // in the process while the result still becomes "blad".
            updateOrdersSshippingInMySql(contextMap, processId.the_value.toString());
            
            akcja.the_value = "ok";
        } catch (Exception e) {
            akcja.the_value = "blad";
            log.error(e.getMessage(), e);
            // On failure the process is reassigned to the value stored under weryfikujacy3. The
            // map is saved with whatever changes were made before the failure.
            contextMap.put("assignment", contextMap.get("weryfikujacy3"));
            P00031Util.setProcessContextMap(st, processId.the_value.toString(), contextMap);
            
            DBManagement dbm = new DBManagement();
            Date dDate = new Date();
            Long lTime = dDate.getTime();
            // Records the error text as an admin comment on this activity, stamped with the
            // current time in milliseconds. String.valueOf turns a null message into the text
            // "null" instead of throwing.
            CommentsTable ctComment = new CommentsTable(processId.the_value.toString(),activityId.the_value.toString(),"admin","B\u0142\u0105d podczas uatualniania tabeli p\u0142atno\u015bci: ".concat(String.valueOf(e.getMessage())),lTime);
            dbm.addComments(ctComment);
        }
    }
    
    /** Aktualizacja a-konta w liniach faktury na podstawie B-MPK
    *   (zmiana zapisywana w mapie kontekstu procesu)
    */ 
    static void updateAkontoInTabFak (Map contextMap){
        log.trace("************************* updateAkontoInTabFak execute() ********************");
        
        try {
            // All three t3 columns and spolka must be present. Any exception is only logged, so
            // t3akonto keeps its previous value in the map and execute carries on.
            String t3akonto = contextMap.get("t3akonto").toString();
            String t3bmpk = contextMap.get("t3bmpk").toString();
            String t3typLini = contextMap.get("t3typlinii").toString();
            String spolka = contextMap.get("spolka").toString();
            String [] akontoTab = t3akonto.split(";",-1);
            String [] bmpkTab = t3bmpk.split(";",-1);
            String [] t3typLiniTab = t3typLini.split(";",-1);
            // The loop runs over the B-MPK column, so t3akonto and t3typlinii need at least as
            // many entries.
            for(int i=0; i<bmpkTab.length; i++){
                String akonto = akontoTab[i];
                String bmpk = bmpkTab[i];
                String typLini = t3typLiniTab[i];
                // Only NPZ lines with a known B-MPK and no chosen A-account are looked up; no
                // chosen account means empty or the WYBIERZ placeholder. Accounts already chosen
                // are never overwritten.
                if(typLini.compareTo("NPZ") == 0 && (akonto.compareTo("") == 0 || akonto.compareTo("WYBIERZ") == 0) && 
                        bmpk.compareTo("")!= 0){
                    log.debug("Pobranie A-Konta na podstawie B-MPK");
                    Map<String, String> conditions = new HashMap<String, String>();
                    conditions.put("segmentB",bmpk);
                    conditions.put("spolka",spolka);
                    // Looks up the kontaA_B virtual table by segmentB and company, and only the
                    // first matching record's segmentA is used.
                    List<Record> records = VRecord.getRecordsWhere("kontaA_B", conditions);
                    String newAkonto = "";
                    if(records.size() > 0){
                        newAkonto = records.get(0).getValue("segmentA").toString();
                    }
                    // No match, or an empty segmentA, sets the line to the WYBIERZ placeholder, so
                    // it stays eligible for lookup on a later run.
                    if(newAkonto.compareTo("") == 0){
                        newAkonto = "WYBIERZ";
                    }
                    akontoTab[i] = newAkonto;
                    log.debug("Dla B-MPK = "+ bmpk +": A-Konta= "+newAkonto);
                }
            }
            String newAkontoStr = "";
            // Rejoins the entries with semicolons. Because the split kept trailing empty entries,
            // the entry count matches the original column.
            for(int i=0; i<akontoTab.length; i++){
                if(i == 0){
                    newAkontoStr = akontoTab[i];
                }else{
                    newAkontoStr = newAkontoStr+";"+akontoTab[i];
                }
            }
            contextMap.put("t3akonto", newAkontoStr);
            log.debug("Poprawnie uaktualniono t3akonto. t3akonto= "+newAkontoStr+", t3bmpk= "+t3bmpk);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    /**
     * Metoda 
     * -wykonuje w bazie danych MySql zapytania aktualizujace informacje o zamowieniach wykorzystanych w liniach faktury
     * @param contextMap
     * @param processId
     * @throws java.lang.Exception
     */
    public static void updateOrdersSshippingInMySql(Map contextMap, String processId) throws Exception{
        log.trace("************************* updateOrdersSshippingInMySql() ********************");
        // nrfak is cast rather than converted, so a non-String value throws ClassCastException
        // before any query runs.
        String nrFak = (String) contextMap.get("nrfak");
        
        // Query templates are loaded by name, and @nrfak@ is filled in once here. The per-line
        // placeholders are then replaced on a fresh copy for each line. These loads happen before
        // the connection opens, so a failure here needs no cleanup.
        String queryTmp = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql UPDATE1", "");
        queryTmp = queryTmp.replace("@nrfak@", DATA_CHOOSER_TabLinieFak.mySqlText(nrFak));
        
        String query5Tmp = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql UPDATE5", "");
        query5Tmp = query5Tmp.replace("@nrfak@", DATA_CHOOSER_TabLinieFak.mySqlText(nrFak));
        
        Connection mySqlCon = null;
        IntegrationIFS integrationMySQL = null;
        try {

            mySqlCon = IntegrationIFS.getConnectionMySql();
            //Wyczyszczenie informacji o zrealizowanych zamówieniach
            log.debug("Wyczyszczenie zamowien w MySql dla procesu: "+processId);
            // The per-process clear runs first, before any line is written in the loop below.
            String clearProcessOrders = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql UPDATE2", "");
            clearProcessOrders = clearProcessOrders.replace("@processId@",DATA_CHOOSER_TabLinieFak.mySqlText(processId));
            integrationMySQL = new IntegrationIFS();
            integrationMySQL.executeQuery(mySqlCon, clearProcessOrders);

            log.debug("Wprowadzenie do MySql, informacji o wykrzystanych zamowieniach.");
            // Without a t3opis key, no lines are written and only the clear for this process takes
            // effect.
            if (contextMap.containsKey("t3opis")) {
                String t3opis = contextMap.get("t3opis").toString();
                String[] t3opisTab = t3opis.split(";", -1);
                String t3wartoscnetto = contextMap.get("t3wartoscnetto").toString();
                String[] t3wartoscnettoTab = t3wartoscnetto.split(";", -1);
                String t3zlecrobocze = contextMap.get("t3zlecrobocze").toString();
                String[] t3zlecroboczeTab = t3zlecrobocze.split(";", -1);
                String t3ilosc = contextMap.get("t3ilosc").toString();
                String[] t3iloscTab = t3ilosc.split(";", -1);

                String sHeaderZlecRob = "";
                for (int i = 0; i < t3opisTab.length; i++) {
                    // Only lines described as Stawka or Fracht are sent. Their t3wartoscnetto,
                    // t3zlecrobocze and t3ilosc entries are read at the same index and must exist
                    // there.
                    if (t3opisTab[i].equals("Stawka") || t3opisTab[i].equals("Fracht")) {
                        //sprawdzenie czy linia zlecenia roboczego zawiera 3 czesci oddzielone "/"
                        int count = StringUtils.countMatches(t3zlecroboczeTab[i], "/");
                        // An order reference with exactly two slashes, such as "X/Y/Z", is updated
                        // through UPDATE5, and then its header "X/Y" is updated through UPDATE4.
                        // Any other shape goes through UPDATE1 instead.
                        if (count == 2) {
                            sHeaderZlecRob = t3zlecroboczeTab[i].split("/")[0] + "/" + t3zlecroboczeTab[i].split("/")[1];
                            integrationMySQL.executeQuery(mySqlCon, query5Tmp.replace("@price@", DATA_CHOOSER_TabLinieFak.mySqlText(t3wartoscnettoTab[i])).replace("@nrFullOrdersLine@", DATA_CHOOSER_TabLinieFak.mySqlText(t3zlecroboczeTab[i])).replace("@ilosc@", DATA_CHOOSER_TabLinieFak.mySqlText(t3iloscTab[i])).replace("@processId@", DATA_CHOOSER_TabLinieFak.mySqlText(processId)));
                            String headerQuery = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql UPDATE4", "");
                            headerQuery = headerQuery.replace("@nrFullOrdersLine@", DATA_CHOOSER_TabLinieFak.mySqlText(sHeaderZlecRob));
                            log.info("headerQuery:" + headerQuery);
                            integrationMySQL.executeQuery(mySqlCon, headerQuery);
                        } else {
                            integrationMySQL.executeQuery(mySqlCon, queryTmp.replace("@price@", DATA_CHOOSER_TabLinieFak.mySqlText(t3wartoscnettoTab[i])).replace("@nrFullOrdersLine@", DATA_CHOOSER_TabLinieFak.mySqlText(t3zlecroboczeTab[i])).replace("@ilosc@", DATA_CHOOSER_TabLinieFak.mySqlText(t3iloscTab[i])).replace("@processId@", DATA_CHOOSER_TabLinieFak.mySqlText(processId)));
                        }
                    }
                }
            }
        }//koniec try
        catch (Exception e) {
            // Rethrows the exception unchanged so execute reports "blad", while the finally block
            // still closes the connection.
            throw e;
        } finally {
            // Disconnects only a connection that was opened and is still open, so an exception
            // raised before the connection opens skips this.
            if (mySqlCon != null && !mySqlCon.isClosed()) {
                IntegrationIFS.disconnectMySQL(mySqlCon);
            }
        }
    }
}
