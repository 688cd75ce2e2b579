/*
 * Posts a settled advance or trip statement from a workflow process into the ERP, then records the
 * outcome back in the workflow. execute checks a status table to avoid a second export and copies
 * process variables into a shared HashMap (dane). For an IntegrationIFS connection it runs staged
 * stored-procedure calls: header, lump-sum rows, ledger transactions, then the final import. For
 * IntegrationIFS9 it hands off to MixPaymentsMethods instead. The staged calls must keep their
 * order, because later ones read keys such as load_id and startLicznikZaliczek that earlier ones
 * put into dane.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.MixPaymentsMethods;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Ladowanie rozliczenia delegacji do bazy IFS
 *
 */
public class przeslanieDanychDoIfs {

    /**
     * Shared by every static method in the class. Progress goes to debug or trace level, and
     * failures go to error level with the stack trace, so most outcomes can only be traced through
     * this logger.
     */
    public static Logger log = Logger.getLogger(przeslanieDanychDoIfs.class);
    
    /**
     * Do testowania z poziomu interfejsu web
     * @param sProcessId
     * @param sActivityId 
     */
    public static void execute_test(String sProcessId, String sActivityId) {
        // Wraps the two ids in fresh AppParameter objects and passes three empty ones, so execute
        // can run without the workflow engine. The akcja and statusParam objects built here are
        // local and dropped afterwards, so the outcome shows only in the log and in the process
        // comments execute creates.
        log.debug("************************* przeslanieDanychDoIfs execute_test(): sProcessId="+sProcessId+",sActivityId:"+sActivityId);
        
        AppParameter processId = new AppParameter();
        processId.the_value = sProcessId;
        
        AppParameter activityId = new AppParameter();
        activityId.the_value = sActivityId;
        
        AppParameter akcja = new AppParameter();
        AppParameter transaction = new AppParameter();
        AppParameter statusParam = new AppParameter();
        
        execute(processId, activityId, akcja, transaction, statusParam);
    }
    
	
	/**
	 * Wlasciwy kod automatycznej funkcji.
	 */
	public static void execute(AppParameter processId, AppParameter activityId, AppParameter akcja, AppParameter transaction, AppParameter statusParam)
	{
		log.debug("************************* przeslanieDanychDoIfs execute() ********************");
        
        // Both ids are read with toString before any try block. A null the_value on processId or
        // activityId therefore throws out of execute to the caller instead of becoming an error
        // status.
        String sProcessId = processId.the_value.toString();
        String sActivityId = activityId.the_value.toString();

        boolean pomijamyEksport = false;
        ArrayList<HashMap<String, Object>> firstResult = null;
        try {
            log.debug("Sprawdzenie czy w tabeli pm_cust_zlomrex_roz_del_stat jest informacja o eksporcie do IFS");
            // Single quotes in the process id are doubled before concatenation, so the id stays
            // one SQL string literal. For example, ab'c becomes ab''c in the where clause.
            String sQuery = "select przeslanoDaneDoIfs from pm_cust_zlomrex_roz_del_stat where processid='".concat(sProcessId.replace("'", "''")).concat("'");
            firstResult = P00031Util.executeQuery(sQuery);
            
            // No row means this process has never been recorded as exported, so the export
            // proceeds. firstResult is kept because the status write after a successful export
            // uses it to choose between INSERT and UPDATE.
            if(firstResult.size() == 0) {
                log.debug("Brak wynikow w tabeli pm_cust_zlomrex_roz_del_stat, kontynuujemy ksiegowanie");
            }
            else {
                // Only the first row is consulted, and the value is read under the lower-case key
                // przeslanodanedoifs even though the query names the column in mixed case.
                String przeslanoDane = (String) firstResult.get(0).get("przeslanodanedoifs");
                // A row that exists but holds null is treated the same as a finished export: the
                // export is skipped, not attempted.
                if (przeslanoDane == null) {
                    log.debug("przeslanoDane = null. PRZERYWAMY ksiegowanie");
                    pomijamyEksport = true;
                }
                else {   
                    // The comparison ignores case, so Tak and TAK both stop the export. Any other
                    // non-null value, including an empty string, lets it continue.
                    if (przeslanoDane.compareToIgnoreCase("Tak") == 0) {
                        log.debug("Rozliczenie zostalo wczesniej przeslane. PRZERYWAMY ksiegowanie");
                        pomijamyEksport = true;
                    }
                    else {
                        log.debug("Rozliczenie NIE zostalo wczesniej przeslane, kontynuujemy ksiegowanie");
                    }
                }
            }
        }
        catch(Exception e) {
            // A failed status lookup does not block the export. pomijamyEksport stays false, and
            // if the query itself threw, firstResult stays null, which later sends the status
            // write down the INSERT branch.
            log.error(e.getMessage(), e);
            log.debug("Nie pomijamy eksportu do IFS");
        }

        // On the skip path nothing is sent and statusParam is left untouched. akcja is set to
        // koniec procesu, and a comment under user id admin, timestamped with the current time in
        // milliseconds, records why the export was skipped.
        if (pomijamyEksport) {
            akcja.the_value = "koniec procesu";

            String info = "Prominięto eksport danych do IFS. Eksport został wcześniej wykonany";
            log.debug(info);
            java.util.Date dDate = new java.util.Date();
            Long lTime = dDate.getTime();
            Comment ctComment = new Comment();
            ctComment.setProcessId(processId.the_value.toString());
            ctComment.setActivityId(activityId.the_value.toString());
            ctComment.setComment(info);
            ctComment.setUserId("admin");
            ctComment.setTimestamp(lTime);
            ServiceFactory.getCommentService().createComment(ctComment);
            
            return;
        }
        
    
        // Declared outside the try so the finally block can disconnect whatever connection was
        // opened, even when a later step throws.
        Connection con = null;
        // Starts as Ok and is replaced by an error text on any failure. At the end only a value
        // equal to ok, ignoring case, leads to the Zaksięgowany status.
        String statusEksportu = "Ok";
        Integration integration = null;
		try
		{
			//pobranie zmiennych procesowych
			Map<String, Object> conntextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
                        
                        // The process variable ifs selects the integration. Its runtime type is
                        // tested with instanceof below to choose the export path. An object of
                        // neither type leaves status empty, and the empty status is then reported
                        // as a processing error.
                        String ifs = (String)conntextMap.get("ifs");
                        integration = Tools.getIntegration(ifs);
			
			//konfiguracja połączenia
			HashMap<String, Object> dane = new HashMap<String, Object>();
			
			// dane is the parameter bag for the IntegrationIFS path. Every Insert_ and Import_
			// call reads it, and some of them write back into it (load_id, startLicznikZaliczek,
			// the expense amounts and posting codes). The commit value TRUE put here is passed on
			// as an IN argument of each procedure call.
			Date date = new Date();
			java.sql.Date curDate = new java.sql.Date(date.getTime());
			dane.put("curDate", curDate);
			dane.put("commit", "TRUE");
			dane.put("company", conntextMap.get("spolka"));
			dane.put("statement_no", conntextMap.get("idroz"));
			dane.put("curr_rate", "1");
			dane.put("voucher_type_ref", "");
			dane.put("currency", "PLN");
			
			// dataksie must be text of the form yyyy-MM-dd or yyyy/MM/dd. stringToMs returns 0 for
			// text it cannot parse, and this check turns that 0 into an exception, so the export
			// fails before any connection is opened. A null dataksie throws already at toString,
			// with the same result.
			long msKsiegowania = stringToMs(conntextMap.get("dataksie").toString());
			if (msKsiegowania == 0) {
				throw new Exception("Nieprawidlowy format daty ksiegowania: " + conntextMap.get("dataksie"));
			}
			// Stored as java.sql.Date. The same value fills the date slots of the header call and
			// of every lump-sum row.
			java.sql.Date dataKsiegowania = new java.sql.Date(msKsiegowania);
			dane.put("dataKsiegowania", dataKsiegowania);
			
			//Tabela faktur
			dane.put("tabFak_kurs", conntextMap.get("t3kurs"));
			dane.put("tabFak_kwotaWWalucie", conntextMap.get("t3kwwaluty"));
			dane.put("tabFak_waluta", conntextMap.get("t3waluta"));
			dane.put("tabFak_kwotaWPLN", conntextMap.get("t3kwpln"));
			dane.put("tabFak_t3iddost", conntextMap.get("t3iddost"));
			// Invoice numbers are upper-cased once here, so both the archive update and the
			// SERIES_ID lookup in Insert_Mix_Pay_Ledg_Trans_Data use the upper-case form. A null
			// t3nrfak throws at toString, and the outer catch reports it as a load error.
			dane.put("tabFak_nrFaktury", conntextMap.get("t3nrfak").toString().toUpperCase());
			
			//tabela wydatkow
			dane.put("tabwydatki_pseudokod", conntextMap.get("t4pseu"));
			// The t4 strings form the expense table and are split later with limit -1, so empty
			// fields keep their positions. The a to j values become code_a to code_j for
			// Insert_Mix_Pay_Man_Post_Data.
			dane.put("tabwydatki_a", conntextMap.get("t4akonto"));
			dane.put("tabwydatki_b", conntextMap.get("t4bmpk"));
			dane.put("tabwydatki_c", conntextMap.get("t4ccode"));
			dane.put("tabwydatki_d", conntextMap.get("t4dasort"));
			dane.put("tabwydatki_e", conntextMap.get("t4eobiekt"));
			dane.put("tabwydatki_f", conntextMap.get("t4fcode"));
			dane.put("tabwydatki_g", conntextMap.get("t4gcode"));
			dane.put("tabwydatki_h", conntextMap.get("t4hcode"));
			dane.put("tabwydatki_i", conntextMap.get("t4iproj"));
			dane.put("tabwydatki_j", conntextMap.get("t4jhandl"));
			
			dane.put("tabwydatki_dataWydatku", conntextMap.get("t4datawyd"));
			dane.put("tabwydatki_opisWydatku", conntextMap.get("t4opiswyd"));
			dane.put("tabwydatki_kwWaluta", conntextMap.get("t4kwwal"));
			dane.put("tabwydatki_waluta", conntextMap.get("t4waluta"));
			dane.put("tabwydatki_kurs", conntextMap.get("t4kurs"));
			dane.put("tabwydatki_kwPLN", conntextMap.get("t4kwpln"));
				
			//Tabela zaliczki
			dane.put("zaliczki_kwWaluta", conntextMap.get("t1kwwaluta"));
			dane.put("zaliczki_waluta", conntextMap.get("t1waluta"));
			dane.put("zaliczki_kurs", conntextMap.get("t1kurs"));
			dane.put("zaliczki_kwPLN", conntextMap.get("t1kwpobzal"));
			dane.put("zaliczki_id", conntextMap.get("t1idwniosk"));
			dane.put("zaliczka_seria", conntextMap.get("t1seriazal"));
			dane.put("zaliczka_nrPk", conntextMap.get("t1nrpk"));
			dane.put("zaliczka_typPk", conntextMap.get("t1typpk"));
			
			// zwrot becomes the balance row of the lump-sum data. It must parse as a double, and a
			// value that is zero at two decimals sends no balance row.
			dane.put("bilans", conntextMap.get("zwrot"));
            
            //pobranie numeru pracwonika
            String identity = "";
            // idpracd names the employee. It is used both for the UserFinder lookup of the
            // employee number and for the first and last name read from the Shark user-group
            // administration.
            String userId = conntextMap.get("idpracd").toString();
            UserFinder userFinder = FinderFactory.getUserFinder();
            User user = userFinder.findByUserName(userId, new String[0]);
            // If no user matches, userNumber stays an empty string. It is still sent as
            // DirectPersonID for advance and balance rows and as direct_person_id for advance
            // ledger rows.
            if(user != null) {
                identity = user.getNumber();
            }
            dane.put("userNumber", identity);
            
            //pobranie imienia i naziwsko z shark basic
            UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
            String sUserFirstName = userGroupAdministration.getUserFirstName(userId);
            String sUserLastName = userGroupAdministration.getUserLastName(userId);

            // The name is built as last name, one space, first name, and is placed into every
            // voucher and row text. A null name from Shark makes concat throw a
            // NullPointerException, which the outer catch reports as a load error.
            String sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
            dane.put("imieNazwisko", sRealUserName);
            
			//autentykacja do systemu IFS i nawiazanie polaczenia
			con = integration.getConnection();
			
			//rozne dzialania w zaleznosci od rodzaju integracji
			String status = "";
			
                        //jezeli IFS8
                        if (integration instanceof IntegrationIFS) {
                            // On the IntegrationIFS path the three staged inserts run through the
                            // open connection. Only when they return ok does przetworzZapisaneDane
                            // call Import_Mix_Payments, whose success text begins with the voucher
                            // marker checked below.
                            status = exportDataToIfs(integration, dane, con);

                            if (status.equalsIgnoreCase("ok")) {
                                status = przetworzZapisaneDane(dane, con);
                            }
                            else {//blad podczas ladowanie do IFS
                                statusEksportu = "BŁĄD podczas ładowania danych: ".concat(status);
                            }
                        }
                        
                        //jezeli IFS9
                        if (integration instanceof IntegrationIFS9) {
                            // The IntegrationIFS9 path ignores dane and con. MixPaymentsMethods
                            // rebuilds its data from the process and activity ids and calls the
                            // web service through the generated stub.
                            status = exportDataToIfs9(sProcessId, sActivityId);
                        }
                    
                        // Success is decided only by the marker Voucher info: inside status, which
                        // przetworzZapisaneDane and exportDataToIfs9 put in front of the voucher.
                        // Any other text, an empty status included, becomes the error kept in
                        // statusEksportu.
                        if(status.indexOf("Voucher info: ") == -1) {
                            statusEksportu = "BŁĄD podczas przetwarzania danych: ".concat(status);
                        }
                        else {//status ok
                            log.debug("Prawidlowy eksport rozliczenia do IFS");
                            
                            /*
                            * Zmiana statusu wniosku o delegacje w procesie
                            */
                            try {
                                log.debug("Zmiana statusu wniosku o delegacje zaliczke");
                                // Split without a limit, so A;;B gives A, an empty entry and B,
                                // and trailing empties are dropped. Each non-empty id is looked up
                                // among wniosekZalDel processes whose indexed status is Gotowy do
                                // rozliczenia.
                                String[] idWnioskow = dane.get("zaliczki_id").toString().split(";");
                                for(int i=0;i<idWnioskow.length;i++) {
                                    String idWnioskuRozliczenia = "";
                                    idWnioskuRozliczenia = idWnioskow[i];

                                    if(!idWnioskuRozliczenia.equals("")) {
                                        log.debug("Id wniosku rozliczenia: " + idWnioskuRozliczenia);

                                        //Szukamy tego samego wniosku na liscie wnioskow delegacji
                                        HashMap<String, Object> hmAdSearchVar = new HashMap<String, Object>();
                                        hmAdSearchVar.put("status", "Gotowy do rozliczenia");
                                        hmAdSearchVar.put("idWniosku", idWnioskuRozliczenia);

                                        ProcessFinder processFinder = FinderFactory.getProcessFinder();
                                        // Only requests still in Gotowy do rozliczenia match. A
                                        // request already set to Rozliczono is not found and is
                                        // logged as missing instead.
                                        List<String> psResult = processFinder.findProcessIdsByIndexes("wniosekZalDel", hmAdSearchVar);
                                            if(psResult.size() > 0 ) {
                                            // With duplicates, only the first process id returned
                                            // is updated, after an error log. The others keep
                                            // their status.
                                            if(psResult.size() > 1) {
                                                log.error("Znaleziono wiecej niz 1 wniosek o delegacje o id : " + idWnioskuRozliczenia);
                                            }
                                            //zmieniamy status wniosku
                                            String sProcessIdWniosekZal = psResult.get(0);
                                            
                                            // The new status is written twice: into the request's
                                            // process context, and into the wniosekZalDel index
                                            // table through P00031Util, keyed by processid.
                                            Map<String, Object> mapCtx = ServiceFactory.getProcessService().getProcessContext(sProcessIdWniosekZal);              
                                            mapCtx.put("status", "Rozliczono");
                                            ServiceFactory.getProcessService().setProcessContext(sProcessIdWniosekZal, mapCtx);
                                            
                                            HashMap<String, String> primaryKey = new HashMap<String, String>();
                                            HashMap<String, String> newValues = new HashMap<String, String>();
                                            primaryKey.put("processid", sProcessIdWniosekZal);
                                            newValues.put("status", "Rozliczono");
                                            P00031Util.updateProcessVariableInIdxTabale("wniosekZalDel", primaryKey, newValues);
                                        }
                                        else {
                                            log.error("Brak wnioskow o delegacje o id : " + idWnioskuRozliczenia);
                                        }
                                    }
                                    else {
                                        log.error("Brak wniosku o delegację, nie zmieniono statusu");
                                    }
                                }


                                /*
                                * Zmiana statusu faktur w DMS
                                */
                                log.debug("Zmiana statusu dokumentow faktur w archiwum");
                                // Invoice numbers and supplier ids are split without a limit.
                                // Invoice i is paired with supplier i, so a supplier list shorter
                                // than the invoice list throws ArrayIndexOutOfBoundsException into
                                // the catch below.
                                String[] tabFak = dane.get("tabFak_nrFaktury").toString().split(";");
                                String[] tabDostawcy = dane.get("tabFak_t3iddost").toString().split(";");

                                for(int i=0;i<tabFak.length;i++) {
                                    // Blank invoice numbers, such as those produced by ;; in the
                                    // text, are skipped without touching the archive.
                                    if(tabFak[i] == null || tabFak[i].compareTo("") == 0) {
                                        continue;
                                    }

                                    HashMap<String, String> searchVar = new HashMap<String, String>();
                                    searchVar.put("Nr faktury", tabFak[i]);
                                    log.debug("Nr faktury: " + tabFak[i]);

                                    searchVar.put("Dostawca", tabDostawcy[i]);
                                    log.debug("Dostawcy: " + tabDostawcy[i]);

                                    searchVar.put("Spółka", dane.get("company").toString());
                                    log.debug("Spółka: " + dane.get("company").toString());

                                    HashMap<String, String> newValues = new HashMap<String, String>();
                                    newValues.put("Faktura rozliczona", "Tak");

                                    // Documents of class Faktury zakupu matching invoice number,
                                    // supplier and company get the attribute Faktura rozliczona
                                    // set to Tak.
                                    P00031Util.UpdateDocumentVariable("Faktury zakupu", searchVar, newValues);
                                }

                                /*
                                * Zapisanie statusu przeslania danych do IFS
                                */
                                try {
                                    log.debug("Uaktualniam tabele pm_cust_zlomrex_roz_del_stat");
                                    String sQuery = "";
                                    // statement_no comes from the process variable idroz. If it is
                                    // null, toString throws, the inner catch only logs it, and the
                                    // status row is not written.
                                    String idRozliczenia = dane.get("statement_no").toString();
                                    
                                    // INSERT when the opening lookup found no row or threw;
                                    // otherwise UPDATE of the row for this processid. Both set the
                                    // flag to Tak, which makes the next execute for this process
                                    // skip the export.
                                    if(firstResult == null || firstResult.size() == 0) {
                                        sQuery = "INSERT INTO pm_cust_zlomrex_roz_del_stat (id_roz, przeslanoDaneDoIfs, processid) VALUES ('@id_roz@', 'Tak', '@processid@')";
                                        sQuery = sQuery.replace("@id_roz@", idRozliczenia.replace("'", "''")).replace("@processid@", sProcessId.replace("'", "''"));
                                    }
                                    else {
                                        sQuery = "UPDATE pm_cust_zlomrex_roz_del_stat SET przeslanoDaneDoIfs='Tak', id_roz='@id_roz@' WHERE processid='@processid@'";
                                        sQuery = sQuery.replace("@id_roz@", idRozliczenia.replace("'", "''")).replace("@processid@", sProcessId.replace("'", "''"));
                                    }
                                    P00031Util.executeUpdateQuery(sQuery);
                                }
                                catch(Exception e) {
                                    log.error(e.getMessage(), e);
                                    log.debug("Nie pomijamy dalszego eksportowania");
                                }

                            }            
                            catch(Exception ex) {
                                // Failures in the request, invoice or status-table steps are
                                // logged only and leave statusEksportu at Ok. The steps run in
                                // sequence, so an exception in the request or invoice loop skips
                                // every later step, including the status-table write.
                                log.error(ex.getMessage(), ex);
                            }

                            java.util.Date dDate = new java.util.Date();
                            Long lTime = dDate.getTime();
                            Comment ctComment = new Comment();
                            ctComment.setProcessId(processId.the_value.toString());
                            ctComment.setActivityId(activityId.the_value.toString());
                            
                            // The success comment carries the whole status text, that is, the
                            // Voucher info: marker followed by the voucher returned by the ERP or
                            // the web service.
                            ctComment.setComment("Prawidlowo zaksiegowano ".concat(status));
                            ctComment.setUserId("admin");
                            ctComment.setTimestamp(lTime);
                            ServiceFactory.getCommentService().createComment(ctComment);
                        }
		}
                catch (Exception e) {
                    // String.valueOf stops a null exception message from throwing, so such a
                    // failure reads as the prefix followed by null.
                    statusEksportu = "BŁĄD podczas ładowania danych: ".concat(String.valueOf(e.getMessage()));
                    log.error(e.getMessage(), e);
                }
                finally {
                    // integration is non-null whenever con is, because con is only ever assigned
                    // from integration.getConnection().
                    if (con != null) {
                        integration.disconnect(con);
                    }
                }
		
        // Ok, in any case, means both the export and the voucher check passed, and statusParam
        // receives Zaksięgowany. Any other value sets akcja to blad and stores the error text as
        // an admin comment on the activity.
        if(statusEksportu.equalsIgnoreCase("ok")) {
            statusParam.the_value = "Zaksięgowany";
        }
        else {//jezeli wystapil blad to idziemy ponowic eksport
            akcja.the_value = "blad";
						
            java.util.Date dDate = new java.util.Date();
            Long lTime = dDate.getTime();
            Comment ctComment = new Comment();
            ctComment.setProcessId(processId.the_value.toString());
            ctComment.setActivityId(activityId.the_value.toString());
            
            ctComment.setComment(statusEksportu);
            ctComment.setUserId("admin");
            ctComment.setTimestamp(lTime);
            ServiceFactory.getCommentService().createComment(ctComment);
        }
        

	}
	
    /**
     * Builds the process data map, turns it into a MixPayment request and invokes the service. It
     * returns Voucher info: plus the voucher on success, and the load error with its database
     * message on a reported failure. It returns Wysłanie testowe when SEND_STATUS is TEST, and
     * error when any exception, AxisFault included, is thrown.
     */
    private static String exportDataToIfs9(String sProcessId, String sActivityId) {
        try {
            //Wywolanie procedury przez MixPaymentsMethods
            Map<String, Object> pMapa = MixPaymentsMethods.prepareProcessData(sProcessId, sActivityId);
            CMpmWorkerCashServiceStub.MixPayment mixPayment = MixPaymentsMethods.ustawienieParametrowDlaRozliczenIFS(pMapa);
            CMpmWorkerCashServiceStub.ImportMixPaymentResponseE importMixPaymentResponseE = MixPaymentsMethods.invokeService(mixPayment);

            //Sprawdzenie wyniku 
            if (MixPaymentsMethods.SEND_STATUS.compareToIgnoreCase("TEST") == 0) {
                return "Wysłanie testowe";  
            }
            else {//wywolanie do produkcyjnego ifs
                // The response signals failure by having LoadErrMsgInfo set. When it is absent,
                // the voucher info is taken as the result and logged together with the status
                // info.
                if (!importMixPaymentResponseE.isLoadErrMsgInfoSpecified()) {
                    String info = importMixPaymentResponseE.getVoucherInfo();
                    log.info("Result Success:" + info);
                    log.info("Details:" + importMixPaymentResponseE.getLoadStatusInfo());
                    return "Voucher info: " + info;
                } else {
                    log.warn("Result Error:" + importMixPaymentResponseE.getLoadErrMsgInfo());
                    log.warn("Result Status info:" + importMixPaymentResponseE.getLoadStatusInfo());
                    log.warn("Result Voucher info:" + importMixPaymentResponseE.getVoucherInfo());
                    log.warn("Result LoadId:" + importMixPaymentResponseE.getProcResult());
                    return "Wystłąpił błąd przy eksporcie dokumentu: " + importMixPaymentResponseE.getLoadErrMsgInfo() + ", Przyczyna:" + importMixPaymentResponseE.getLoadOraMsgInfo();
                }
            }
        } 
        catch (AxisFault e) {
            log.error(e.getMessage(), e);
        } 
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return "error";
    }
    
	/**
	 * Runs the three insert procedures in the order they depend on each other.
	 * Insert_Mix_Paym_Data puts load_id into dane; the lump-sum rows need load_id and set
	 * startLicznikZaliczek; the ledger transactions need both. The first answer other than ok is
	 * returned at once, and an exception becomes a text starting with the fixed prefix.
	 */
	private static String exportDataToIfs(Integration integration, HashMap<String, Object> dane, Connection con)
	{
		log.trace("************************* exportDataToIfs execute() ********************");
		try
		{
			//pobranie danych z procesu i ladowanie ich do IFS za pomoca procedury
			String odp = Insert_Mix_Paym_Data(integration, dane, con);
			if(!odp.equalsIgnoreCase("Ok")) {
				return odp;
			}
			
			odp = Insert_Mix_Paym_Lump_Sum_Data(integration, dane, con);
			if(!odp.equalsIgnoreCase("Ok")) {
				return odp;
			}
			
			odp = Insert_Mix_Pay_Ledg_Trans_Data(integration, dane, con);
			if(odp.equalsIgnoreCase("Ok")) {
				return odp;
			}
			
			return odp;
		}
		catch (Exception e) {
            log.error(e.getMessage(), e);
            return "Wystąpił wyjątek podczas ładowania danych do IFS. ".concat(String.valueOf(e.getMessage()));
        }
	}
	
	//procedura insert mix pay data
	private static String Insert_Mix_Paym_Data(Integration integration, HashMap<String, Object> dane, Connection con) {
		// Creates the header of the load. On success the procedure's load_id output is stored in
		// dane, and every later call for this statement passes it back to identify the load.
		log.trace("************************* Insert_Mix_Paym_Data ********************");
		try 
		{
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
			String user_group_ref = "";
                        // IntegrationIFS.prodSystem is a static switch that chooses the user group
                        // reference: MPM when it is true, IFS otherwise.
                        if(IntegrationIFS.prodSystem) {
                            user_group_ref = "MPM";
                        }
                        else {
                            user_group_ref = "IFS";
                        }
			
			// Each entry pairs a value with IN, or an output name with OUT. IN entries carry no
			// name, so only their position tells which procedure parameter they fill. Outputs are
			// read from the returned map by the names given here, such as load_id and proc_result.
			parameters.add(new Object[] {dane.get("company"), "IN"});
			parameters.add(new Object[] {"load_id", "OUT"});
			parameters.add(new Object[] {dane.get("statement_no"), "IN"});
			parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
			parameters.add(new Object[] {0, "IN"});
			parameters.add(new Object[] {0, "IN"});
			parameters.add(new Object[] {0, "IN"});
			parameters.add(new Object[] {0, "IN"});
			parameters.add(new Object[] {1, "IN"});
			parameters.add(new Object[] {1, "IN"});
			parameters.add(new Object[] {"", "IN"});
			parameters.add(new Object[] {user_group_ref, "IN"});
			parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
			parameters.add(new Object[] {"ZAL", "IN"});
			String voucher_text = "Rozliczenie zaliczki/delegacji " + dane.get("imieNazwisko");
			parameters.add(new Object[] {voucher_text, "IN"});
			parameters.add(new Object[] {"1", "IN"});
			parameters.add(new Object[] {"PLN", "IN"});
			parameters.add(new Object[] {"1", "IN"});
			parameters.add(new Object[] {"ROZL.ZAL.", "IN"});
			parameters.add(new Object[] {"NEW", "IN"});
			parameters.add(new Object[] {"proc_result", "OUT"});
			// The commit value from dane is the last argument of this call, as it is in every
			// Insert_ call of this class.
			parameters.add(new Object[] {dane.get("commit"), "IN"});
	
			String functionName = "Insert_Mix_Paym_Data";
			HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			if(odp == null) {
				log.error("Przetwarzania danych w IFS - ERROR ");
				return "Import_Pur_Invoices return NULL"; 
			}
			else {
				// proc_result false means the procedure refused the data, and its
				// load_ora_msg_info output is returned as the error text. If proc_result is
				// missing, equalsIgnoreCase throws, and the catch returns that exception's
				// message.
				if(odp.get("proc_result").equalsIgnoreCase("false")) {
					log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
					return odp.get("load_ora_msg_info");
				}
				else {
					log.debug("Przetwarzania danych w IFS - OK");
					// load_id is kept as the text returned by the procedure. The lump-sum and
					// ledger calls convert it with new BigDecimal, so it must be numeric text.
					dane.put("load_id", odp.get("load_id"));
					return "ok";
				}
			}
		}
		catch(Exception e) 
		{
			log.error(e.getMessage(), e);
			return e.getMessage();
		}
	}
	
	/**
	 * Writes every lump-sum row of the load in one ROW_NO sequence: invoices, then expenses, then
	 * advances, then a balance row. licznik grows only for rows actually sent, so skipped rows
	 * leave no gaps. For example, two invoices sent, then one expense skipped and one sent, gives
	 * rows 1, 2 and 3; advances start at 4, and with one advance the balance row is 5.
	 */
	private static String Insert_Mix_Paym_Lump_Sum_Data(Integration integration, HashMap<String, Object> dane, Connection con) {
		log.trace("************************* Insert_Mix_Paym_Lump_Sum_Data ********************");
		try 
		{
			int licznik = 1;
			
			// The totals add up the negated amounts of every row sent. The balance row's amount,
			// however, is taken from the zwrot variable rather than from these totals.
			double CURR_AMOUNT_TOTAL = 0.0; //CURR_AMOUNT
			double DOM_AMOUNT_TOTAL = 0.0; //DOM_AMOUNT
			
			String text = "Rozliczenie zaliczki/delegacji " + dane.get("imieNazwisko"); //TEXT 
			/******************** FAKTURY ***********************************/
			log.debug("Ladowanie danych dot. Faktur");
			// Invoice columns are split without a limit, unlike the expense and advance columns,
			// so a trailing empty invoice entry disappears. The rate list sets the loop length,
			// and any other invoice list shorter than it throws; the exception's message is
			// returned by the final catch.
			String[] fak_kurs = dane.get("tabFak_kurs").toString().split(";");
			String[] fak_kwWWalucie = dane.get("tabFak_kwotaWWalucie").toString().split(";");
			String[] fak_waluta = dane.get("tabFak_waluta").toString().split(";");
			String[] fak_kwWPln = dane.get("tabFak_kwotaWPLN").toString().split(";");
			String[] fak_idDostawcy = dane.get("tabFak_t3iddost").toString().split(";"); //CODE_ID 
			
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";	

			for(int i=0;i<fak_kurs.length;i++) 
			{
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();  
				
				//kwota waluty (-1)
				if(fak_kwWWalucie[i] == null || fak_kwWWalucie[i].toString().equals(""))
				{
					// A missing amount skips the invoice before any row number is used, so the
					// next invoice takes this licznik value.
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				
				// Amounts are sent with the opposite sign: text 12.5 becomes -12.5, and after
				// two-decimal scaling -12.50. Text that is not a number throws
				// NumberFormatException and ends the whole method, returning that message.
				Double curr_amount = (Double.valueOf(fak_kwWWalucie[i].toString()) * -1.0); 
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				//kwota PLN (-1)
				if(fak_kwWPln[i] == null || fak_kwWPln[i].toString().equals(""))
				{
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				
				Double dom_amount = (Double.valueOf(fak_kwWPln[i].toString()) * -1.0); 
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                                
				// Totals are updated only after both the currency and the PLN amount have passed
				// their checks.
				CURR_AMOUNT_TOTAL += curr_amount;
				DOM_AMOUNT_TOTAL += dom_amount;
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				// load_id from Insert_Mix_Paym_Data must already be in dane; without it toString
				// throws a NullPointerException, which the final catch returns.
				parameters.add(new Object[] {(new BigDecimal(dane.get("load_id").toString())), "IN"}); //VARCHAR 
				parameters.add(new Object[] {"lump_sum_trans_id_", "OUT"});
				parameters.add(new Object[] {(new BigDecimal(licznik)), "IN"}); //ROW_NO
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"}); //TRANSACTION_DATE
				// The row's rate text is sent as the conversion factor, while CURRENCY_RATE is
				// fixed at 1. A blank or non-numeric rate makes new BigDecimal throw.
				parameters.add(new Object[] {(new BigDecimal(fak_kurs[i].toString())), "IN"}); //CONVERSION_FACTOR
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"}); //CURRENCY_RATE
				parameters.add(new Object[] {(new BigDecimal(b_curr_amount.toString())), "IN"}); //CURR_AMOUNT
				parameters.add(new Object[] {(new BigDecimal(b_dom_amount.toString())), "IN"}); //AMOUNT
				parameters.add(new Object[] {(new BigDecimal(b_dom_amount.toString())), "IN"}); //DOM_AMOUNT
				parameters.add(new Object[] {text, "IN"}); //TEXT
				parameters.add(new Object[] {null, "IN"}); //paying_company_id
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); //payment_row_no
				parameters.add(new Object[] {null, "IN"}); //payment_address
				// Invoice rows are sent as supplier payments to the supplier id at the same
				// position, in the invoice's own currency.
				parameters.add(new Object[] {"ENTERSUPPLIERPAYMENT", "IN"}); //direct_pay_method
				parameters.add(new Object[] {null, "IN"}); //employee_id
				parameters.add(new Object[] {fak_idDostawcy[i], "IN"}); //DirectPersonID
				parameters.add(new Object[] {"SUPPLIER", "IN"}); //direct_pay_type_id
				parameters.add(new Object[] {fak_waluta[i], "IN"}); //payment_currency 
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); //payment_amount 
				parameters.add(new Object[] {null, "IN"}); //collective_payment_id
				parameters.add(new Object[] {null, "IN"}); //report_text_id
				parameters.add(new Object[] {null, "IN"}); //optional_fields
				parameters.add(new Object[] {null, "IN"}); //optional_header_id
				parameters.add(new Object[] {null, "IN"}); //code_b
				parameters.add(new Object[] {null, "IN"}); //code_c
				parameters.add(new Object[] {null, "IN"}); //code_d
				parameters.add(new Object[] {null, "IN"}); //code_e
				parameters.add(new Object[] {null, "IN"}); //code_f
				parameters.add(new Object[] {null, "IN"}); //code_g
				parameters.add(new Object[] {null, "IN"}); //code_h
				parameters.add(new Object[] {null, "IN"}); //code_i
				parameters.add(new Object[] {new BigDecimal(1), "IN"}); //line_no
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); //sub_line_no
				parameters.add(new Object[] {"FALSE", "IN"}); //apply_credit_memo_level_db
				parameters.add(new Object[] {null, "IN"}); // cred_memo_payment_ref_
				parameters.add(new Object[] {"NGT", "IN"}); // CODE_PART_VALUE
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); // quantity
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); // PRICE
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); // payments_made
				parameters.add(new Object[] {null, "IN"}); // REFERENCEVALUE
				parameters.add(new Object[] {"FALSE", "IN"}); // PURCH_CREDIT_TYPE_DB
				parameters.add(new Object[] {null, "IN"}); // PURCHASE_CREDIT_NO
				parameters.add(new Object[] {"FALSE", "IN"}); // INTERSITE_DELIVERY_DB
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); // sequence_no // updaterequired
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); // backwardcharged // updaterequired
				parameters.add(new Object[] {null, "IN"}); // printcontrolcode // updaterequired
				parameters.add(new Object[] {null, "IN"}); // paymentblockref // updaterequired
				parameters.add(new Object[] {null, "IN"}); // paymentPriority // updaterequired
				parameters.add(new Object[] {null, "IN"}); // messagetext // updaterequired
				parameters.add(new Object[] {null, "IN"}); // paybywithholding // updaterequired
				parameters.add(new Object[] {null, "IN"}); // cancelpriss // updaterequired
				parameters.add(new Object[] {new BigDecimal(0), "IN"}); // paymentpriority // updaterequired
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
				parameters.add(new Object[] {"NEW", "IN"});
				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});
				
				String functionName = "Insert_Mix_Paym_Lump_Sum_Data";
				// Each row is a separate procedure call. The first failure returns its text and
				// stops the method, and rows already sent are not undone here.
				HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
				if(odp == null) {
					log.error("Przeslanie danych dot faktury " + i + " - ERROR ");
					return "Import_Pur_Invoices return NULL"; 
				}
				else {
					if(odp.get("proc_result").equalsIgnoreCase("false")) {
						log.error("Przeslanie danych dot faktury " + i +  " - ERROR ".concat(odp.get("load_ora_msg_info")));
						return odp.get("load_ora_msg_info");
					}
					else {
						log.debug("Przeslanie danych dot faktury "+i+" - OK");
					}
				}
				
				// Reached only after a successful call, because skipped invoices hit continue
				// earlier and failures return.
				licznik++;
			}
			log.debug("Ladowanie danych dot. Faktur - OK");
			
			/******************** TABELA WYDATKOW POZOSTALYCH ***********************************/
			//Eksport wydatkow
			log.debug("Eksport tabeli wydatkow pozostalych");
			// Limit -1 keeps trailing empty fields, so a table ending in ; still has one entry per
			// row: a;b; splits into a, b and an empty string. The expense text and code lists
			// depend on this to stay aligned with the amounts.
			String[] tabwydatki_pseudokod = dane.get("tabwydatki_pseudokod").toString().split(";",-1); //LINE_NO
			String[] tabwydatki_a = dane.get("tabwydatki_a").toString().split(";",-1); //CODE_A_
			String[] tabwydatki_b = dane.get("tabwydatki_b").toString().split(";",-1);  //CODE_B
			String[] tabwydatki_c = dane.get("tabwydatki_c").toString().split(";",-1); //CODE_C
			String[] tabwydatki_d = dane.get("tabwydatki_d").toString().split(";",-1);  //CODE_D
			String[] tabwydatki_e = dane.get("tabwydatki_e").toString().split(";",-1); //CODE_E
			String[] tabwydatki_f = dane.get("tabwydatki_f").toString().split(";",-1);  //CODE_F
			String[] tabwydatki_g = dane.get("tabwydatki_g").toString().split(";",-1);  //CODE_G
			String[] tabwydatki_h = dane.get("tabwydatki_h").toString().split(";",-1);  //CODE_H
			String[] tabwydatki_i = dane.get("tabwydatki_i").toString().split(";",-1);  //CODE_I
			String[] tabwydatki_j = dane.get("tabwydatki_j").toString().split(";",-1);  //CODE_J
			String[] tabwydatki_dataWydatku = dane.get("tabwydatki_dataWydatku").toString().split(";",-1); //OPTIONAL_FIELDS
			String[] tabwydatki_opisWydatku = dane.get("tabwydatki_opisWydatku").toString().split(";",-1); //OPTIONAL_HEADER_ID
			String[] tabwydatki_kwWaluta = dane.get("tabwydatki_kwWaluta").toString().split(";",-1); //CURR_AMOUNT, DOM_AMOUNT  PAYMENT_AMOUNT
			String[] tabwydatki_waluta = dane.get("tabwydatki_waluta").toString().split(";",-1); //direct_pay_cur_id 
			String[] tabwydatki_kurs = dane.get("tabwydatki_kurs").toString().split(";",-1); //CONVERSION_FACTOR  CURRENCY_RATE
			String[] tabwydatki_kwPLN = dane.get("tabwydatki_kwPLN").toString().split(";",-1); //curr_amount

			// The pseudo-code list sets the number of expense rows. Every other expense list must
			// have at least as many entries, or the indexing throws.
			for(int i=0;i<tabwydatki_pseudokod.length;i++)
			{
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();  
				
				//kwota waluty (-1)
				if(tabwydatki_kwWaluta[i] == null || tabwydatki_kwWaluta[i].toString().equals("") || tabwydatki_kwWaluta[i].toString().equals("0"))
				{
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				
				Double curr_amount = (Double.valueOf(tabwydatki_kwWaluta[i].toString()) * -1.0); 
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				// The text check only catches the literal 0. Text such as 0.00 passes it, parses
				// to zero, and is skipped here after negation without using a row number.
				if(curr_amount == 0) {
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				
				//kwota PLN (-1)
				if(tabwydatki_kwPLN[i] == null || tabwydatki_kwPLN[i].toString().equals("") || tabwydatki_kwPLN[i].toString().equals("0"))
				{
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				
				Double dom_amount = (Double.valueOf(tabwydatki_kwPLN[i].toString()) * -1.0); 
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                                
                // Same guard for the PLN amount. Both amounts must be non-zero for the expense to
                // be sent.
                if(dom_amount == 0) {
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
                }
                                
				CURR_AMOUNT_TOTAL += curr_amount;
				DOM_AMOUNT_TOTAL += dom_amount;
				//dodatkowe dane potrzebne do Insert_Mix_Pay_Man_Post_Data
				dane.put("curr_amount_wydatki", (curr_amount*-1.0));
				dane.put("dom_amount_wydatki", (dom_amount*-1.0));
								
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[] {(new BigDecimal(dane.get("load_id").toString())), "IN"}); //VARCHAR
				parameters.add(new Object[] {"lump_sum_trans_id_", "OUT"});
				parameters.add(new Object[] {(new BigDecimal(licznik)), "IN"}); //ROW_NO
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"}); //TRANSACTION_DATE
				parameters.add(new Object[] {(new BigDecimal(tabwydatki_kurs[i])), "IN"}); //CONVERSION_FACTOR
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"}); //CURRENCY_RATE
				parameters.add(new Object[] {(b_curr_amount), "IN"}); //CURR_AMOUNT
				parameters.add(new Object[] {(b_dom_amount), "IN"}); //AMOUNT
				parameters.add(new Object[] {(b_dom_amount), "IN"}); //DOM_AMOUNT
				//text ustawiamy tresc opisu wydatku jezeli opis wydatku jest wypelniony
				String textOpisWydatku = text;
				// A non-empty expense description replaces the standard text built from the
				// employee name. An empty one keeps the standard text.
				if(tabwydatki_opisWydatku[i].compareTo("") != 0) {
					textOpisWydatku = tabwydatki_opisWydatku[i];
				}
				parameters.add(new Object[] {textOpisWydatku, "IN"}); //TEXT
				parameters.add(new Object[] {null, "IN"}); //paying_company_id
				parameters.add(new Object[] {null, "IN"}); //payment_row_no
				parameters.add(new Object[] {null, "IN"}); /* payment_address **/
				// Expense rows are sent as direct cash payments with no supplier and no person id,
				// in the expense's own currency.
				parameters.add(new Object[] {"DIRECTCASHPAYMENT", "IN"}); /* direct_pay_method */
				parameters.add(new Object[] {null, "IN"}); //employee_id 
				parameters.add(new Object[] {null, "IN"}); // DirectPersonID 
				parameters.add(new Object[] {null, "IN"}); // direct_pay_type_id 
				parameters.add(new Object[] {tabwydatki_waluta[i], "IN"}); // payment_currency 
				parameters.add(new Object[] {null, "IN"}); // payment_amount 
				parameters.add(new Object[] {null, "IN"}); // collective_payment_id 
				parameters.add(new Object[] {null, "IN"}); // report_text_id 
				parameters.add(new Object[] {null, "IN"}); // optional_fields 
				parameters.add(new Object[] {null, "IN"}); // optional_header_id 
				parameters.add(new Object[] {null, "IN"}); // code_b 
				parameters.add(new Object[] {null, "IN"}); // code_c 
				parameters.add(new Object[] {null, "IN"}); // code_d 
				parameters.add(new Object[] {null, "IN"}); // code_e 
				parameters.add(new Object[] {null, "IN"}); // code_f 
				parameters.add(new Object[] {null, "IN"}); // code_g 
				parameters.add(new Object[] {null, "IN"}); // code_h 
				parameters.add(new Object[] {null, "IN"}); // code_i 
				parameters.add(new Object[] {new BigDecimal(1), "IN"}); // line_no 
				parameters.add(new Object[] {null, "IN"}); // sub_line_no 
				parameters.add(new Object[] {"FALSE", "IN"}); // apply_credit_memo_level_db 
				parameters.add(new Object[] {null, "IN"}); // cred_memo_payment_ref_ 
				parameters.add(new Object[] {"NGT", "IN"}); // CODE_PART_VALUE 
				parameters.add(new Object[] {(new BigDecimal(0)), "IN"}); // quantity 
				parameters.add(new Object[] {(new BigDecimal(0)), "IN"}); // PRICE 
				parameters.add(new Object[] {null, "IN"}); // payments_made 
				parameters.add(new Object[] {null, "IN"}); // REFERENCEVALUE 
				parameters.add(new Object[] {"FALSE", "IN"}); // PURCH_CREDIT_TYPE_DB 
				parameters.add(new Object[] {null, "IN"}); // PURCHASE_CREDIT_NO 
				parameters.add(new Object[] {"FALSE", "IN"}); // INTERSITE_DELIVERY_DB 
				parameters.add(new Object[] {null, "IN"}); // sequence_no // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // backwardcharged // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // printcontrolcode // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentblockref // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentPriority // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // messagetext // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paybywithholding // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // cancelpriss // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentpriority // updaterequired 
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"}); // header_pay_date // updaterequired 
				parameters.add(new Object[] {"NEW", "IN"});
				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});
				
				String functionName = "Insert_Mix_Paym_Lump_Sum_Data";
				HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
				if(odp == null) {
					log.error("Eksport wydatku " + i + " - ERROR ");
					return "Import_Pur_Invoices return NULL"; 
				}
				else {
					if(odp.get("proc_result").equalsIgnoreCase("false")) {
						log.error("Eksport wydatku " + i + " - ERROR ".concat(odp.get("load_ora_msg_info")));
						return odp.get("load_ora_msg_info");
					}
					else {
						log.debug("Eksport wydatku " + i + " - OK");

						//Insert_Mix_Pay_Man_Post_Data
						/*CODE_A null dla opcji i blokady*/
						if((tabwydatki_a[i].equals("OPCJA")) || (tabwydatki_a[i].equals("BLOKADA")))
							tabwydatki_a[i] = null;
						
						// Like code a above, a posting code equal to OPCJA or BLOKADA is replaced
						// by null before being handed on. Other values, empty strings included,
						// are sent as they are. Only index i is changed, and it is used only in
						// this iteration.
						if((tabwydatki_b[i].equals("OPCJA")) || (tabwydatki_b[i].equals("BLOKADA")))
							tabwydatki_b[i] = null;
						
						if((tabwydatki_c[i].equals("OPCJA")) || (tabwydatki_c[i].equals("BLOKADA")))
							tabwydatki_c[i] = null;
						
						if((tabwydatki_d[i].equals("OPCJA")) || (tabwydatki_d[i].equals("BLOKADA")))
							tabwydatki_d[i] = null;
						
						if((tabwydatki_e[i].equals("OPCJA")) || (tabwydatki_e[i].equals("BLOKADA")))
							tabwydatki_e[i] = null;
						
						if((tabwydatki_f[i].equals("OPCJA")) || (tabwydatki_f[i].equals("BLOKADA")))
							tabwydatki_f[i] = null;
						
						if((tabwydatki_g[i].equals("OPCJA")) || (tabwydatki_g[i].equals("BLOKADA")))
							tabwydatki_g[i] = null;
						
						if((tabwydatki_h[i].equals("OPCJA")) || (tabwydatki_h[i].equals("BLOKADA")))
							tabwydatki_h[i] = null;
						
						if((tabwydatki_i[i].equals("OPCJA")) || (tabwydatki_i[i].equals("BLOKADA")))
							tabwydatki_i[i] = null;
						
						if((tabwydatki_j[i].equals("OPCJA")) || (tabwydatki_j[i].equals("BLOKADA")))
							tabwydatki_j[i] = null;
							
						// The codes are passed through dane under code_a to code_j. They are
						// overwritten for each expense, so they describe only the row just sent.
						dane.put("code_a", tabwydatki_a[i]);
						dane.put("code_b", tabwydatki_b[i]);
						dane.put("code_c", tabwydatki_c[i]);
						dane.put("code_d", tabwydatki_d[i]);
						dane.put("code_e", tabwydatki_e[i]);
						dane.put("code_f", tabwydatki_f[i]);
						dane.put("code_g", tabwydatki_g[i]);
						dane.put("code_h", tabwydatki_h[i]);
						dane.put("code_i", tabwydatki_i[i]);
						dane.put("code_j", tabwydatki_j[i]);
						// The posting call gets the current licznik, so its row matches the ROW_NO
						// of the lump-sum row just sent. Its answer is only logged: a failed
						// posting does not stop the loop or change this method's result.
						String odp1 = Insert_Mix_Pay_Man_Post_Data(dane, con, licznik);
						log.debug("Responsse from Insert_Mix_Pay_Man_Post_Data:"+odp1);
					}
				}				
				licznik++;
			}
			log.debug("Eksport tabeli wydatkow pozostalych - OK");
			
			
			/****************** ZALICZKI *********************************/
			log.debug("Eksport Zaliczek");
			// Saved before any advance is sent, so Insert_Mix_Pay_Ledg_Trans_Data can number its
			// advance rows from the same ROW_NO the first advance receives here.
			dane.put("startLicznikZaliczek", licznik); //ten numer zostanie uzyty przez procedure Insert_Mix_Pay_Ledg_Trans_Data 
			
			String[] zaliczki_kwWaluta = dane.get("zaliczki_kwWaluta").toString().split(";",-1); //CURR_AMOUNT
			String[] zaliczki_waluta = dane.get("zaliczki_waluta").toString().split(";",-1);  //direct_pay_cur_id
			String[] zaliczki_kurs = dane.get("zaliczki_kurs").toString().split(";",-1); //CONVERSION_FACTOR //CURRENCY_RATE
			String[] zaliczki_kwPLN = dane.get("zaliczki_kwPLN").toString().split(";",-1); //AMOUNT
			String[] zaliczki_id= dane.get("zaliczki_id").toString().split(";",-1);
			
			for(int i=0;i<zaliczki_id.length;i++) 
			{
				// Only ids containing ZAL are exported, so x;abcZAL1 processes index 1 only.
				// Insert_Mix_Pay_Ledg_Trans_Data applies the same filter and the same amount
				// checks, which keeps both row numberings in step.
				int indeks = zaliczki_id[i].indexOf("ZAL");
				if(indeks == -1) {
					//ta zaliczka nie zostala dodana, pomijamy ja
					continue;
				}
				
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();  

				//kwota waluty (-1)
				if(zaliczki_kwWaluta[i] == null || zaliczki_kwWaluta[i].toString().equals(""))
				{
					log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				
				// As with invoices and expenses, both advance amounts are negated before scaling,
				// so an advance of 200 is sent as -200.00.
				Double curr_amount = (Double.valueOf(zaliczki_kwWaluta[i].toString()) * -1.0); 
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				//kwota PLN (-1)
				if(zaliczki_kwPLN[i] == null || zaliczki_kwPLN[i].toString().equals(""))
				{
					log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				
				Double dom_amount = (Double.valueOf(zaliczki_kwPLN[i].toString()) * -1.0); 
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				CURR_AMOUNT_TOTAL += curr_amount;
				DOM_AMOUNT_TOTAL += dom_amount;
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[] {(new BigDecimal(dane.get("load_id").toString())), "IN"}); //VARCHAR 
				parameters.add(new Object[] {"lump_sum_trans_id_", "OUT"});
				parameters.add(new Object[] {(new BigDecimal(licznik)), "IN"}); //ROW_NO
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"}); //TRANSACTION_DATE
				parameters.add(new Object[] {(new BigDecimal(zaliczki_kurs[i])), "IN"}); //CONVERSION_FACTOR 
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"}); //CURRENCY_RATE
				parameters.add(new Object[] {(b_curr_amount), "IN"}); //CURR_AMOUNT
				parameters.add(new Object[] {(b_dom_amount), "IN"}); //AMOUNT
				parameters.add(new Object[] {(b_dom_amount), "IN"}); //DOM_AMOUNT
				parameters.add(new Object[] {text, "IN"}); //TEXT
				// Advance rows send TRUE in the paying_company_id slot, and use the employee
				// number as DirectPersonID, in the advance's own currency.
				parameters.add(new Object[] {"TRUE", "IN"}); //paying_company_id
				parameters.add(new Object[] {null, "IN"}); //payment_row_no
				parameters.add(new Object[] {null, "IN"}); //payment_address
				parameters.add(new Object[] {"ENTERSUPPLIERPAYMENT", "IN"}); //direct_pay_method
				parameters.add(new Object[] {null, "IN"}); //employee_id
				parameters.add(new Object[] {dane.get("userNumber"), "IN"}); //DirectPersonID 
				parameters.add(new Object[] {"SUPPLIER", "IN"}); //direct_pay_type_id 
				parameters.add(new Object[] {zaliczki_waluta[i], "IN"}); // payment_currency
				parameters.add(new Object[] {null, "IN"}); // payment_amount 
				parameters.add(new Object[] {null, "IN"}); // collective_payment_id 
				parameters.add(new Object[] {null, "IN"}); // report_text_id 
				parameters.add(new Object[] {null, "IN"}); // optional_fields 
				parameters.add(new Object[] {null, "IN"}); // optional_header_id 
				parameters.add(new Object[] {null, "IN"}); // code_b 
				parameters.add(new Object[] {null, "IN"}); // code_c 
				parameters.add(new Object[] {null, "IN"}); // code_d 
				parameters.add(new Object[] {null, "IN"}); // code_e 
				parameters.add(new Object[] {null, "IN"}); // code_f 
				parameters.add(new Object[] {null, "IN"}); // code_g 
				parameters.add(new Object[] {null, "IN"}); // code_h 
				parameters.add(new Object[] {null, "IN"}); // code_i 
				parameters.add(new Object[] {new BigDecimal(1), "IN"}); // line_no 
				parameters.add(new Object[] {null, "IN"}); // sub_line_no 
				parameters.add(new Object[] {"FALSE", "IN"}); // apply_credit_memo_level_db 
				parameters.add(new Object[] {null, "IN"}); // cred_memo_payment_ref_ 
				parameters.add(new Object[] {"NGT", "IN"}); // CODE_PART_VALUE 
				parameters.add(new Object[] {(new BigDecimal(0)), "IN"}); // quantity 
				parameters.add(new Object[] {(new BigDecimal(0)), "IN"}); // PRICE 
				parameters.add(new Object[] {null, "IN"}); // payments_made 
				parameters.add(new Object[] {null, "IN"}); // REFERENCEVALUE 
				parameters.add(new Object[] {"FALSE", "IN"}); // PURCH_CREDIT_TYPE_DB 
				parameters.add(new Object[] {null, "IN"}); // PURCHASE_CREDIT_NO 
				parameters.add(new Object[] {"FALSE", "IN"}); // INTERSITE_DELIVERY_DB 
				parameters.add(new Object[] {null, "IN"}); // sequence_no // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // backwardcharged // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // printcontrolcode // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentblockref // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentPriority // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // messagetext // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paybywithholding // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // cancelpriss // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentpriority // updaterequired 
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"}); // voucher_date // updaterequired 
				parameters.add(new Object[] {"NEW", "IN"});
				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});
				
				String functionName = "Insert_Mix_Paym_Lump_Sum_Data";
				HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con); 
				if(odp == null) {
					log.error("Eksport zaliczki " + i + " - ERROR ");
					return "Import_Pur_Invoices return NULL"; 
				}
				else {
					if(odp.get("proc_result").equalsIgnoreCase("false")) {
						log.error("Eksport zaliczki " + i + " - ERROR ".concat(odp.get("load_ora_msg_info")));
						return odp.get("load_ora_msg_info");
					}
					else {
						log.debug("Eksport zaliczki " + i + " - OK");
					}
				}
				
				licznik++;
			}
			log.debug("Eksport Zaliczek - OK");
			
			/****************** BILANS *********************************/
			//ostatni wpis, bilans
			log.debug("Eksport bilansu");
			ArrayList<Object[]> parameters = new ArrayList<Object[]>(); 
			BigDecimal b_CURR_AMOUNT_TOTAL = new BigDecimal(CURR_AMOUNT_TOTAL * -1.0).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			// zwrot must be present and numeric. The balance is sent in PLN with factor and rate 1
			// and keeps its own sign, unlike the negated invoice, expense and advance rows.
			double bilans = Double.valueOf(dane.get("bilans").toString());
			bilans = P00031Util.Round(bilans, 2);
			BigDecimal b_bilans = new BigDecimal(bilans).setScale(2, BigDecimal.ROUND_HALF_UP);
						
			// A balance that is 0.00 after two-decimal scaling sends no row. Nothing later reads
			// licznik or depends on the balance row existing.
			if(b_bilans.doubleValue() == 0) {
				log.debug("Pominiecie eksportu bilansu, bilans = 0");
			}
			else {
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[] {(new BigDecimal(dane.get("load_id").toString())), "IN"}); //VARCHAR 
				parameters.add(new Object[] {"lump_sum_trans_id_", "OUT"});
				parameters.add(new Object[] {(new BigDecimal(licznik)), "IN"}); //ROW_NO
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"}); //TRANSACTION_DATE
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"}); //CONVERSION_FACTOR 
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"}); //CURRENCY_RATE
				parameters.add(new Object[] {(b_bilans), "IN"}); //CURR_AMOUNT
				parameters.add(new Object[] {(b_bilans), "IN"}); //AMOUNT
				parameters.add(new Object[] {(b_bilans), "IN"}); //DOM_AMOUNT
				parameters.add(new Object[] {text, "IN"}); //TEXT
				parameters.add(new Object[] {"FALSE", "IN"}); //paying_company_id
				parameters.add(new Object[] {null, "IN"}); //payment_row_no
				parameters.add(new Object[] {null, "IN"}); //payment_address
				parameters.add(new Object[] {"ENTERSUPPLIERPAYMENT", "IN"}); //direct_pay_method
				parameters.add(new Object[] {null, "IN"}); //employee_id
				parameters.add(new Object[] {dane.get("userNumber"), "IN"}); //DirectPersonID 
				parameters.add(new Object[] {"SUPPLIER", "IN"}); //direct_pay_type_id 
				parameters.add(new Object[] {"PLN", "IN"}); // payment_currency 
				parameters.add(new Object[] {null, "IN"}); // payment_amount 
				parameters.add(new Object[] {null, "IN"}); // collective_payment_id 
				parameters.add(new Object[] {null, "IN"}); // report_text_id 
				parameters.add(new Object[] {null, "IN"}); // optional_fields 
				parameters.add(new Object[] {null, "IN"}); // optional_header_id 
				parameters.add(new Object[] {null, "IN"}); // code_b 
				parameters.add(new Object[] {null, "IN"}); // code_c 
				parameters.add(new Object[] {null, "IN"}); // code_d 
				parameters.add(new Object[] {null, "IN"}); // code_e 
				parameters.add(new Object[] {null, "IN"}); // code_f 
				parameters.add(new Object[] {null, "IN"}); // code_g 
				parameters.add(new Object[] {null, "IN"}); // code_h 
				parameters.add(new Object[] {null, "IN"}); // code_i 
				parameters.add(new Object[] {new BigDecimal(1), "IN"}); // line_no 
				parameters.add(new Object[] {null, "IN"}); // sub_line_no 
				parameters.add(new Object[] {"FALSE", "IN"}); // apply_credit_memo_level_db 
				parameters.add(new Object[] {null, "IN"}); // cred_memo_payment_ref_ 
				parameters.add(new Object[] {"NGT", "IN"}); // CODE_PART_VALUE 
				parameters.add(new Object[] {(new BigDecimal(0)), "IN"}); // quantity 
				parameters.add(new Object[] {(new BigDecimal(0)), "IN"}); // PRICE 
				parameters.add(new Object[] {null, "IN"}); // payments_made 
				parameters.add(new Object[] {null, "IN"}); // REFERENCEVALUE 
				parameters.add(new Object[] {"FALSE", "IN"});  // PURCH_CREDIT_TYPE_DB 
				parameters.add(new Object[] {null, "IN"}); // PURCHASE_CREDIT_NO 
				parameters.add(new Object[] {"FALSE", "IN"}); // INTERSITE_DELIVERY_DB 
				parameters.add(new Object[] {null, "IN"}); // sequence_no // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // backwardcharged // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // printcontrolcode // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentblockref // updaterequired 
				parameters.add(new Object[] {null, "IN"}); // paymentPriority // updaterequired 
				// Only the balance row passes the fixed value DZ-PR9, in the slot the inline
				// comment names OPTIONAL_FIELDS.
				parameters.add(new Object[] {"DZ-PR9", "IN"}); //OPTIONAL_FIELDS
				parameters.add(new Object[] {null, "IN"}); //OPTIONAL_HEADER_ID
				parameters.add(new Object[] {null, "IN"}); //macierz2
				parameters.add(new Object[] {null, "IN"}); //macierz3
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"}); //header_pay_date
				parameters.add(new Object[] {"NEW", "IN"});
				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});
				
				String functionName = "Insert_Mix_Paym_Lump_Sum_Data";
				HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
				if(odp == null) {
					log.error("Eksport bilansu - ERROR ");
					return "Import_Pur_Invoices return NULL"; 
				}
				else {
					if(odp.get("proc_result").equalsIgnoreCase("false")) {
						log.error("Eksport bilansu - ERROR ".concat(odp.get("load_ora_msg_info")));
						return odp.get("load_ora_msg_info");
					}
					else {
						log.debug("Eksport bilansu - OK");
					}
				}
			}
			
			log.debug("Eksport tabeli wydatkow pozostalych - OK");
			// ok means every row that was attempted returned a proc_result other than false. Rows
			// skipped for missing amounts do not count as failures.
			return "ok";
		}
		catch (Exception e) {
            log.error(e.getMessage(), e);
            return e.getMessage();
        }
	}
	
	/**
	 * Sends the ledger transactions of the load. First comes one row per exported advance,
	 * numbered on from startLicznikZaliczek, then one row per invoice, numbered again from 1.
	 * Amounts keep their original sign here, the opposite of the lump-sum rows. Before each row is
	 * sent, a query on the same connection looks up its ERP reference.
	 */
	private static String Insert_Mix_Pay_Ledg_Trans_Data(Integration integration, HashMap<String, Object> dane, Connection con) {
		log.trace("************************* Insert_Mix_Pay_Ledg_Trans_Data ********************");
		try 
		{
			int licznik = 0;
			
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";	
			
			/******************** ZALICZKI ***********************************/
			log.debug("Wywolanie procedury Insert_Mix_Pay_Ledg_Trans_Data dla ZALICZEK");
			
			String[] zaliczki_kwWaluta = dane.get("zaliczki_kwWaluta").toString().split(";",-1);//AMOUNT
			String[] zaliczki_waluta = dane.get("zaliczki_waluta").toString().split(";",-1);// direct_pay_cur_id
			String[] zaliczki_kurs = dane.get("zaliczki_kurs").toString().split(";",-1);//CONVERSION_FACTOR
			String[] zaliczki_kwPLN = dane.get("zaliczki_kwPLN").toString().split(";",-1);//CURR_AMOUNT 
			String[] zaliczki_id= dane.get("zaliczki_id").toString().split(";",-1);
			String[] zaliczki_t1seriazal = dane.get("zaliczka_seria").toString().split(";",-1);//ledger_item_series_id
			String[] zaliczka_nrPk= dane.get("zaliczka_nrPk").toString().split(";",-1);//VOUCHER_NO
			String[] zaliczka_typPk = dane.get("zaliczka_typPk").toString().split(";",-1);//voucher_type
			
			//text - dopisanie infomracji o zaliczce/delegacjii
			String note = "Rozliczenie zaliczki/delegacji " + dane.get("imieNazwisko"); //TEXT
			
			// startLicznikZaliczek is set by Insert_Mix_Paym_Lump_Sum_Data, so that method must
			// run first. For example, with three lump-sum rows before the advances, the first
			// advance here gets row 4.
			licznik = Integer.valueOf(dane.get("startLicznikZaliczek").toString());
			
			for(int i=0;i<zaliczki_id.length;i++) 
			{
				int indeks = zaliczki_id[i].indexOf("ZAL");
				if(indeks == -1) {
					//ta zaliczka nie zostala dodana, pomijamy ja
					continue;
				}
				
				//pobranie ledger_item_id dla zaliczki
				String ledger_item_id = "";
				
				// The ledger item is found by the advance's voucher type (compared
				// case-insensitively), voucher number and company, limited to three fixed series.
				// Quotes in each value are doubled before concatenation.
				String query = "select LEDGER_ITEM_ID from IFSAPP.MPM_UNRECONC_EMPLOYEE_ADVANCES " +
								"where  lower(voucher_type) = lower('"+zaliczka_typPk[i].replace("'", "''")+"')" + 
								" and VOUCHER_NO = '"+zaliczka_nrPk[i].replace("'", "''")+"'" +
								" and COMPANY='"+String.valueOf(dane.get("company")).replace("'", "''")+"'" +
								" and  Ledger_Item_series_id in ('DZ-PR1', 'DZ-PR2', 'DZ-PR3')";

				List<Map<String, String>> results = integration.executeQuery(con, query);
				// With no match, ledger_item_id stays empty and the row is still sent. With
				// several matches, the first row returned is used.
				if(results.size() > 0) {
					ledger_item_id = results.get(0).get("LEDGER_ITEM_ID");
				}
				else {//brak odpowiedzi
					log.error("Brak odp dla zapytania: "+query);
				}
				
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();  

				//kwota waluty
				if(zaliczki_kwWaluta[i] == null || zaliczki_kwWaluta[i].toString().equals(""))
				{
					log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				
				// The amount keeps its sign here, so text 12.5 gives 12.50, the mirror of the
				// -12.50 sent in the lump-sum advance row.
				Double curr_amount = (Double.valueOf(zaliczki_kwWaluta[i].toString())); 
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				//kwota PLN
				if(zaliczki_kwPLN[i] == null || zaliczki_kwPLN[i].toString().equals(""))
				{
					log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				
				Double dom_amount = (Double.valueOf(zaliczki_kwPLN[i].toString())); 
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[] {(new BigDecimal(dane.get("load_id").toString())), "IN"}); /* load_id */
				parameters.add(new Object[] {(new BigDecimal(licznik)), "IN"}); /* row_no */
				parameters.add(new Object[] {"mixed_payment_ledger_trans_id", "OUT"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {b_curr_amount, "IN"});//curr_amount
				parameters.add(new Object[] {b_dom_amount, "IN"});
				parameters.add(new Object[] {(new BigDecimal(zaliczki_kurs[i])), "IN"});//currency_rate 
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"}); /*advance_settled_db */
				parameters.add(new Object[] {null, "IN"});//[VARCHAR2 - IN]	paying_company_id - null
				// The employee number fills direct_person_id, and again a slot near the end of the
				// list.
				parameters.add(new Object[] {dane.get("userNumber"), "IN"}); //[VARCHAR2 - IN]	direct_person_id
				parameters.add(new Object[] {"SUPPLIER", "IN"}); //[VARCHAR2 - IN]	direct_person_type_id - SUPPLIER
				// The series sent for row i comes from t1seriazal. The series filter in the lookup
				// query above is fixed separately and does not use it.
				parameters.add(new Object[] {zaliczki_t1seriazal[i], "IN"});//[VARCHAR2 - IN]	ledger_item_series_id  - zaliczka_seria[i] 
				parameters.add(new Object[] {ledger_item_id, "IN"}); //[VARCHAR2 - IN]	ledger_item_id
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"}); //line_no 
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {zaliczki_waluta[i], "IN"}); /*direct_person_cur_id */
				parameters.add(new Object[] {null, "IN"}); //[NUMBER(22,8) - IN]	factor
				parameters.add(new Object[] {null, "IN"}); //[NUMBER(22,8) - IN]	divisor 
				parameters.add(new Object[] {(b_curr_amount), "IN"}); //[NUMBER(20,2) - IN]	curr_amount
				parameters.add(new Object[] {note, "IN"}); //text
				parameters.add(new Object[] {"FALSE", "IN"}); //[BOOLEAN - IN]	accounting_db
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {dane.get("userNumber"), "IN"}); 
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"NEW", "IN"});
				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});
			
				String functionName = "Insert_Mix_Pay_Ledg_Trans_Data";
				HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
				if(odp == null) {
					log.error("Przetwarzania danych w IFS - ERROR ");
					return "Import_Pur_Invoices return NULL"; 
				}
				else {
					if(odp.get("proc_result").equalsIgnoreCase("false")) {
						log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
						return odp.get("load_ora_msg_info");
					}
					else {
						log.debug("Przetwarzania danych w IFS - OK");
					}
				}
				
				licznik++;
			}
			
			// Invoice rows restart at 1. This matches the lump-sum invoice rows, which also
			// started at 1 and skipped invoices under the same two amount checks.
			licznik = 1;
			
			/******************** FAKTURY ***********************************/
			log.debug("Wywolanie procedury Insert_Mix_Pay_Ledg_Trans_Data dla FAKTUR");
			// Split without a limit, exactly as in the lump-sum method, so the same indexes are
			// visited and the same ones are skipped.
			String[] fak_kurs = dane.get("tabFak_kurs").toString().split(";");
			String[] fak_kwWWalucie = dane.get("tabFak_kwotaWWalucie").toString().split(";");
			String[] fak_waluta = dane.get("tabFak_waluta").toString().split(";");
			String[] fak_kwWPln = dane.get("tabFak_kwotaWPLN").toString().split(";");
			String[] fak_idDostawcy = dane.get("tabFak_t3iddost").toString().split(";"); //CODE_ID 
			String[] fak_nrFaktury = dane.get("tabFak_nrFaktury").toString().split(";"); //NAZWA
			
			for(int i=0;i<fak_kurs.length;i++) 
			{	
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();  
				
				//kwota waluty
				if(fak_kwWWalucie[i] == null || fak_kwWWalucie[i].toString().equals(""))
				{
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				
				Double curr_amount = (Double.valueOf(fak_kwWWalucie[i].toString())); 
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				//kwota PLN
				if(fak_kwWPln[i] == null || fak_kwWPln[i].toString().equals(""))
				{
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				
				Double dom_amount = (Double.valueOf(fak_kwWPln[i].toString())); 
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				//pobranie SERIES_ID dla fak
				String series_id = "";
				// SERIES_ID is looked up by company, supplier id and the upper-cased invoice
				// number. When nothing matches, an empty series id is sent.
				String query = "select SERIES_ID from MPM_SUPPLIER_INVOICES_LIST " +
								"where company = '"+String.valueOf(dane.get("company")).replace("'", "''")+"'" +
								" and identity = '"+fak_idDostawcy[i].replace("'", "''")+"'" +
								" and invoice_no='"+fak_nrFaktury[i].replace("'", "''")+"'";

				List<Map<String, String>> results = integration.executeQuery(con, query);
				if(results.size() > 0) {
					series_id = results.get(0).get("SERIES_ID");
				}
				else {//brak odpowiedzi
					log.error("Brak odp dla zapytania: "+query);
				}
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[] {(new BigDecimal(dane.get("load_id").toString())), "IN"}); /* load_id */
				parameters.add(new Object[] {(new BigDecimal(licznik)), "IN"}); /* row_no */
				parameters.add(new Object[] {"mixed_payment_ledger_trans_id", "OUT"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {(b_curr_amount), "IN"});
				parameters.add(new Object[] {(b_dom_amount), "IN"});
				parameters.add(new Object[] {(new BigDecimal(fak_kurs[i])), "IN"}); //CONVERSION_FACTOR CURRENCY_RATE
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"}); 
				parameters.add(new Object[] {"FALSE", "IN"}); //advance_settled_db
				parameters.add(new Object[] {null, "IN"}); // paying_company_id null
				parameters.add(new Object[] {fak_idDostawcy[i], "IN"}); // id dostawcy
				parameters.add(new Object[] {"SUPPLIER", "IN"}); //stale SUPPLIER
				parameters.add(new Object[] {series_id, "IN"}); //SERIES_ID
				// The invoice number is passed as the ledger reference, next to the supplier id
				// and the series found above. The supplier id appears again in a later slot.
				parameters.add(new Object[] {fak_nrFaktury[i], "IN"}); // ref1
				parameters.add(new Object[] {(new BigDecimal(1)), "IN"}); //line_no 
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {fak_waluta[i], "IN"});
				parameters.add(new Object[] {null, "IN"}); //[NUMBER(22,8) - IN]	factor
				parameters.add(new Object[] {null, "IN"}); //[NUMBER(22,8) - IN]	divisor
				parameters.add(new Object[] {b_curr_amount, "IN"}); //[NUMBER(20,2) - IN]	curr_amount
				parameters.add(new Object[] {note, "IN"}); //text
				parameters.add(new Object[] {"FALSE", "IN"}); //[BOOLEAN - IN]	accounting_db
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {fak_idDostawcy[i], "IN"}); 
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"NEW", "IN"});
					
				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});
				
				String functionName = "Insert_Mix_Pay_Ledg_Trans_Data";
				HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
				if(odp == null) {
					log.error("Przetwarzania danych w IFS - ERROR ");
					return "Import_Pur_Invoices return NULL"; 
				}
				else {
					if(odp.get("proc_result").equalsIgnoreCase("false")) {
						log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
						return odp.get("load_ora_msg_info");
					}
					else {
						log.debug("Przetwarzania danych w IFS - OK");
					}
				}
				
				licznik++;
			}
			
			// Reached only when every attempted advance and invoice row returned a proc_result
			// other than false.
			return "ok";
		}
		catch (Exception e) {
		    log.error(e.getMessage(), e);
		    return e.getMessage();
		}
	}
		
	/**
	 * Przeslanie dekretacji wydatku (kody a-j) do IFS dla podanego numeru wiersza.
	 */
	private static String Insert_Mix_Pay_Man_Post_Data(HashMap<String, Object> dane, Connection con, int licznik) {
		// Reads the positive expense amounts and the codes code_a to code_j that the expense loop
		// put into dane just before the call, so it reflects only the current expense. It returns
		// ok, the database message, or the text of a caught exception.
		log.trace("************************* Insert_Mix_Pay_Man_Post_Data ********************");
		try 
		{
			//kwota waluty
			Double curr_amount = (Double) dane.get("curr_amount_wydatki");
			BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			//kwota PLN
			Double dom_amount = (Double) dane.get("dom_amount_wydatki");
			BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount, 2)).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
			
			parameters.add(new Object[] {dane.get("company"), "IN"}); /* company */
			// load_id is passed as stored in dane, the text returned by Insert_Mix_Paym_Data.
			// licznik fills both row_no and sub_row_no, tying the posting to its lump-sum row.
			parameters.add(new Object[] {dane.get("load_id"), "IN"}); //[NUMBER- IN] load_id
			parameters.add(new Object[] {licznik, "IN"}); //NUMBER [NUMBER- IN]	row_no
			parameters.add(new Object[] {licznik, "IN"}); //NUMBER [NUMBER- IN]	sub_row_no
			parameters.add(new Object[] {"NGT", "IN"});
			parameters.add(new Object[] {b_curr_amount, "IN"}); //NUMBER [NUMBER - IN]	curr_amount
			parameters.add(new Object[] {b_dom_amount, "IN"}); //NUMBER [NUMBER - IN]	amount
			parameters.add(new Object[] {null, "IN"}); //VARCHAR2 - IN] text
			// The tax adjustment slots get fixed values: the id TAXRECEIVED with zero taxable and
			// proposed amounts.
			parameters.add(new Object[] {"TAXRECEIVED", "IN"}); //VARCHAR2 - IN]	taxmanadjust_id
			parameters.add(new Object[] {null, "IN"}); //VARCHAR2 - IN] tax_code
			parameters.add(new Object[] {null, "IN"}); //VARCHAR2 - IN]	taxmanadjustrowid
			parameters.add(new Object[] {0, "IN"}); //NUMBER - IN]	taxable_amount
			parameters.add(new Object[] {0, "IN"}); //NUMBER - IN]	proposed_amount
			parameters.add(new Object[] {null, "IN"}); //VARCHAR2 - IN]	corrected_amount
			// Codes set to null in the expense loop, because they held OPCJA or BLOKADA, are
			// passed as null here.
			parameters.add(new Object[] {dane.get("code_a"), "IN"});//VARCHAR2 - IN]	code_a 
			parameters.add(new Object[] {dane.get("code_b"), "IN"});//VARCHAR2 - IN]	code_b
			parameters.add(new Object[] {dane.get("code_c"), "IN"});//VARCHAR2 - IN]	code_c
			parameters.add(new Object[] {dane.get("code_d"), "IN"});//VARCHAR2 - IN]	code_d
			parameters.add(new Object[] {dane.get("code_e"), "IN"});//VARCHAR2 - IN]	code_e
			parameters.add(new Object[] {dane.get("code_f"), "IN"});//VARCHAR2 - IN]	code_f
			parameters.add(new Object[] {dane.get("code_g"), "IN"});//VARCHAR2 - IN]	code_g
			parameters.add(new Object[] {dane.get("code_h"), "IN"});//VARCHAR2 - IN]	code_h
			parameters.add(new Object[] {dane.get("code_i"), "IN"});//VARCHAR2 - IN]	code_i
			parameters.add(new Object[] {dane.get("code_j"), "IN"});//VARCHAR2 - IN]	code_j 
			parameters.add(new Object[]{null, "IN"});//VARCHAR2 - INOUT]	context_
			parameters.add(new Object[] {"FALSE", "IN"}); //BOOLEAN - IN]	copy_corrected 
			parameters.add(new Object[]{null, "IN"});//VARCHAR2 - INOUT]	taxmanrefundid_
			parameters.add(new Object[] {"NEW", "IN"});//VARCHAR2 - IN]	header_state
			parameters.add(new Object[] {"proc_result", "OUT"});
			parameters.add(new Object[] {dane.get("commit"), "IN"});
			
			String functionName = "Insert_Mix_Pay_Man_Post_Data";
			HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			if(odp == null) {
				log.error("Przetwarzania danych w IFS - ERROR ");
				return "Import_Pur_Invoices return NULL"; 
			}
			else {
				if(odp.get("proc_result").equalsIgnoreCase("false")) {
					log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
					return odp.get("load_ora_msg_info");
				}
				else {
					log.debug("Przetwarzania danych w IFS - OK");
					return "ok";
				}
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			return e.getMessage();
		}
	}
	
	/**
	 * Final step of the IntegrationIFS path: Import_Mix_Payments processes the rows stored under
	 * load_id. Its voucher_info output, prefixed with Voucher info:, is what execute recognises as
	 * success. On proc_result false, the two error outputs are joined into one text.
	 */
	private static String przetworzZapisaneDane(HashMap<String, Object> dane, Connection con) {
		log.trace("************************* przetworzZapisaneDane ********************");
		try
		{
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
			
			parameters.add(new Object[] {dane.get("company"), "IN"});
			parameters.add(new Object[] {dane.get("load_id"), "IN"});
			parameters.add(new Object[] {"new_mixed_payment_id", "OUT"});
			parameters.add(new Object[] {"proc_result", "OUT"});
			parameters.add(new Object[] {dane.get("commit"), "IN"});
			parameters.add(new Object[] {"load_level_info", "OUT"});
			parameters.add(new Object[] {"load_phase_info", "OUT"});
			parameters.add(new Object[] {"load_key_info", "OUT"});
			parameters.add(new Object[] {"load_status_info", "OUT"});
			parameters.add(new Object[] {"load_err_msg_info", "OUT"});
			parameters.add(new Object[] {"load_ora_msg_info", "OUT"});
			parameters.add(new Object[] {"voucher_info", "OUT"});
			// The last IN argument is a fixed TRUE, separate from the commit value passed fifth.
			parameters.add(new Object[] {"TRUE", "IN"});
	
			String functionName = "Import_Mix_Payments";
			HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			if(odp == null) {
				log.error("Przetwarzania danych w IFS - ERROR ");
				return "Import_Pur_Invoices return NULL"; 
			}
			else {
				if(odp.get("proc_result").equalsIgnoreCase("false")) {
					// A null load_err_msg_info or load_ora_msg_info makes concat throw, and the
					// catch then returns that exception's message instead of the joined text.
					String status = "load_err_msg_info = ".concat(odp.get("load_err_msg_info")).
							concat("; load_ora_msg_info = ").concat(odp.get("load_ora_msg_info"));
					log.debug("Przetwarzania danych w IFS - ERROR ".concat(status));
					return status;
				}
				else {
					log.debug("Przetwarzania danych w IFS - OK");
					return "Voucher info: ".concat(odp.get("voucher_info"));
				}
			}
		}
		catch (Exception e) {
         log.error(e.getMessage(), e);
         return e.getMessage();
      }
	}
	
	/**
	 * Converts yyyy-MM-dd text, with slashes accepted in place of dashes, into milliseconds since
	 * the epoch for midnight in the JVM's default time zone. Unparseable text returns 0, which
	 * execute rejects. A null argument throws at replace, because only ParseException is caught.
	 */
	public static long stringToMs(String date) 
	{
		long odp = 0;
		       
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		GregorianCalendar temp = new GregorianCalendar();
		Date d = null;
		// Only slashes are normalised, so yyyy/MM/dd parses like yyyy-MM-dd, while dots or other
		// separators still fail and yield 0.
		date = date.replace("/", "-");
		try 
		{
			// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
			// into the following month or year instead of failing. parse reads only the leading
			// date, so trailing time text is ignored.
			d = sdf.parse(date);
			odp = d.getTime();
		} 
		catch (ParseException e) 
		{
			log.error(e.getMessage(), e);
		}
		return odp;
	}
}
