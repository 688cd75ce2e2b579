/*
 * Sends a purchase invoice to IFS and writes the outcome back into the workflow process. execute
 * is the entry point: it skips sending when the invoice is already marked as posted, either by its
 * own parameter or by the pm_cust_zlomrex_fak_stat row for the process, and otherwise calls
 * eksportFakturyZakupu and sets its outputs, the status row and a comment from the result.
 * eksportFakturyZakupu either stages the invoice through a fixed sequence of stored procedure
 * calls followed by Import_Pur_Invoices, or sends one web service request. The staging calls share
 * the HashMap dane, each adding keys that later ones read. Every step reports success as "Ok" or
 * "ok" and failure as a message text.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub;
import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.ImportPurInvoicesMethods;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Holds no instance state: behaviour lives in static methods that share only the logger, the test
 * flag and the dane map passed from call to call.
 */
public class WeryfikacjaIKsiegowanieFakturyWIfs
{
    /**
     * Shared logger for every static method; the error lines carry the exceptions that the methods
     * catch and turn into status strings.
     */
    public static Logger log = Logger.getLogger(WeryfikacjaIKsiegowanieFakturyWIfs.class);
    /**
     * When true, eksportFakturyZakupu returns "Ok" at once without any connection, so execute goes
     * on to write the status row and mark the invoice as posted. It is public, static and mutable,
     * so one assignment affects every caller in the JVM.
     */
    public static boolean test = false;
    public WeryfikacjaIKsiegowanieFakturyWIfs()
    {
    }
    /**
     * Workflow tool entry point; every AppParameter is read and written through the_value.
     * processId, activityId and transaction are inputs, akcja, statusParam and fakturaZaksiegowana
     * are outputs, and ifsLoadID is filled by eksportFakturyZakupu. akcja ends as "do platnosci"
     * on success or after an earlier posting and as "blad" after a failed export; statusParam is
     * left as it came in on both skip paths.
     */
    public static void execute(AppParameter akcja, AppParameter statusParam, 
                               AppParameter processId, AppParameter activityId,
                               AppParameter ifsLoadID, AppParameter transaction, AppParameter fakturaZaksiegowana){
                               
        log.trace("************************* WeryfikacjaKsiegowaFakturyWIfs execute() ********************");
        // Fast path: the flag is compared with "Tak" ignoring case, so "TAK" also skips
        // everything, including the context read and the table lookup. the_value must not be null
        // here, or toString throws before any work is done.
        if(fakturaZaksiegowana.the_value.toString().compareToIgnoreCase("Tak")==0)
        {
            log.debug("Pomijamy ksiegowanie faktury. Ksiegowanie zostalo wczesniej wykonane");
            akcja.the_value = "do platnosci";
        }
        else
        {
            SharkTransaction st = (SharkTransaction) transaction.the_value;
            String sProcessId = processId.the_value.toString();
            // The context is read once; the same map is passed down, gets typpk and nrpk added and
            // is written back by eksportFakturyZakupu. The "nrfak" entry is read outside any try,
            // so a missing value throws out of execute before sending is attempted.
            Map<String, Object > conntextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
            // Upper-cased once here and written to nr_fak by both the insert and the update below.
            String nrFaktury = conntextMap.get("nrfak").toString().toUpperCase();
            
            // Set only when the status row already holds "Tak"; a failed lookup leaves it false,
            // so sending goes ahead.
            boolean pomijamyEksport = false;
            
            try{
                // Runs before the posted check, whatever its result; any exception is only logged,
                // so this call never stops the sending.
                uaktualnieniePlanuPlatnosci.updateOrdersSshippingInMySql(conntextMap, sProcessId);
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
            
            // Declared outside the try so the later insert-or-update choice can see it. If the
            // lookup throws, it stays null, which is handled like an empty result: sending goes on
            // and a new row is inserted afterwards.
            ArrayList<HashMap<String, Object>> firstResult= null;
            try
            {
                log.debug("Sprawdzenie czy w tabeli pm_cust_zlomrex_fak_stat jest informacja o zaksiegowanej fakturze");
                // Looks the status row up by process id; quoteSqlText doubles single quotes, so an
                // id like a'b is matched literally.
                String sQuery = "select fak_zaksiegowana from pm_cust_zlomrex_fak_stat where processid='".concat(quoteSqlText(sProcessId)).concat("'");
                firstResult = P00031Util.executeQuery(sQuery);
                if(firstResult.size()==0)
                {
                    log.debug("Brak wynikow w tabeli pm_cust_zlomrex_fak_stat, kontynuujemy ksiegowanie");
                }
                else
                {
                    // Only the first row is read; a null column value makes toString throw, and
                    // the catch below then lets sending continue.
                    String fakZaksiegowana = firstResult.get(0).get("fak_zaksiegowana").toString();
                    if(fakZaksiegowana.compareToIgnoreCase("Tak")==0)
                    {
                        log.debug("Faktura zostala wczesniej zaksiegowana. PRZERYWAMY ksiegowanie");
                        // Stops a second sending of the same process when an earlier run recorded
                        // "Tak" in the table but the fakturaZaksiegowana parameter did not arrive
                        // as "Tak".
                        pomijamyEksport = true;
                    }
                    else
                    {
                        log.debug("Faktura nie byla wczesniej ksiegowana, kontynuujemy ksiegowanie");
                    }

                }
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
                log.debug("Nie pomijamy dalszego ksiegowania");
            }
            
            
            // When the status row blocks sending, control goes to the else branch at the end,
            // which reports an earlier posting without contacting IFS.
            if(!pomijamyEksport){
                
                //Trzeba pobrac dane z tabeli PZ Data dla danego procesu
                List<PzData> pzList = DbFunction.getPzDataForProcess(processId.the_value.toString());
                
                
                // The returned text decides the branch below: a value equal to "Ok" ignoring case
                // counts as success, every other text is a failure message that ends up as a
                // process comment.
                String status2 = eksportFakturyZakupu(st, conntextMap, sProcessId, activityId.the_value.toString(), pzList, ifsLoadID);
                if (status2.equalsIgnoreCase("Ok")) //Jesli ksiegowanie przebieglo poprawnie
                {
                    try
                    {
                        log.debug("Uaktualniam tabele pm_cust_zlomrex_fak_stat");
                        String sQuery = "";
                        // No row found, or a failed lookup, means inserting a new row with
                        // fak_zautoryzowana_do_plat set to "Nie"; otherwise only the posting
                        // columns of the existing row change and the authorisation column keeps
                        // its value.
                        if(firstResult ==null || firstResult.size()==0)
                        {
                            //Insert
                            sQuery = "INSERT INTO pm_cust_zlomrex_fak_stat (nr_fak, fak_zaksiegowana, ifs_load_id, fak_zautoryzowana_do_plat, processid)"+
                                    "VALUES ('@nr_fak@', 'Tak', '@ifs_load_id@', 'Nie', '@processid@')";
                            
                            // Each placeholder appears once and is replaced with an escaped value.
                            // ifsLoadID.the_value holds what eksportFakturyZakupu stored; in test
                            // mode it keeps the value it came in with, and a null there makes
                            // toString throw into the catch below.
                            sQuery = sQuery.replace("@nr_fak@",quoteSqlText(nrFaktury))
                                           .replace("@ifs_load_id@", quoteSqlText(ifsLoadID.the_value.toString()))
                                           .replace("@processid@", quoteSqlText(sProcessId));
                        }
                        else
                        {
                            //Update
                            sQuery = "UPDATE pm_cust_zlomrex_fak_stat SET fak_zaksiegowana='Tak', ifs_load_id='@ifs_load_id@', nr_fak='@nr_fak@' WHERE processid='@processid@'";
                            sQuery = sQuery.replace("@nr_fak@",quoteSqlText(nrFaktury))
                                           .replace("@ifs_load_id@",quoteSqlText(ifsLoadID.the_value.toString()))
                                           .replace("@processid@",quoteSqlText(sProcessId));
                            
                        }
                        // A failure of this write is only logged: the export has already
                        // succeeded, so the outputs below still report the invoice as posted, and
                        // a later run's duplicate check then depends on the fakturaZaksiegowana
                        // parameter alone.
                        P00031Util.executeUpdateQuery(sQuery);
                    }
                    catch(Exception e)
                    {
                        log.error(e.getMessage(),e);
                        log.debug("Nie pomijamy dalszego ksiegowania");
                    }
                    // Setting fakturaZaksiegowana to "Tak" lets a repeated call of execute take
                    // the fast path at the top.
                    akcja.the_value = "do platnosci";
                    statusParam.the_value = "Zaksięgowano fakturę";
                    fakturaZaksiegowana.the_value = "Tak";
                }
                else // Jesli ksiegowanie przebieglo NIEprawidlowo
                {
                    // statusParam gets only a short fixed message, while the full status text,
                    // which may name the failing step and its line, is stored as a process comment
                    // under user "admin".
                    statusParam.the_value = "Błąd eksportowania danych";
                    akcja.the_value = "blad";
                    CommentService commentService = ServiceFactory.getCommentService();
                    Comment comment = new Comment();
                    comment.setActivityId((String)activityId.the_value);
                    comment.setProcessId((String)processId.the_value);
                    comment.setTimestamp((new Date()).getTime());
                    comment.setUserId("admin");
                    comment.setComment(status2);
                    commentService.createComment(comment);
                }
            }
            else //Jesli ksiegowanie zostalo wykonane wczesniej
            {
                // Mirrors the success outputs but sets no statusParam, touches neither the table
                // nor IFS, and writes a fixed comment instead.
                fakturaZaksiegowana.the_value = "Tak";
                akcja.the_value = "do platnosci";
                String info = "Prominięto księgowanie faktury. Ksiegowanie zostalo wczesniej wykonane";
                log.debug(info);
                CommentService commentService = ServiceFactory.getCommentService();
                Comment comment = new Comment();
                comment.setActivityId((String)activityId.the_value);
                comment.setProcessId((String)processId.the_value);
                comment.setTimestamp((new Date()).getTime());
                comment.setUserId("admin");
                comment.setComment(info);
                commentService.createComment(comment);
            }
            
        }
        
        
    }
    
    /**
    * Eksportuje fakture zakupu do IFS.
    * @param st SharkTransaction
    * @param conntextMap Map zawierajacy kontekst procesu.
    * @param processId String processId 
    * @param activityId String activityId 
    * @param pzList lista danych PZ procesu
    * @param ifsLoadID parametr, do ktorego zapisywany jest identyfikator ladowania
    * @return String "Ok" lub opis bledu.
    */
     public static String eksportFakturyZakupu(SharkTransaction st, Map<String, Object> conntextMap, String processId, String activityId, List<PzData> pzList, AppParameter ifsLoadID)
    {
        log.info("************************* eksportFakturyZakupu execute() ********************");
        // Test mode: no data is prepared, no connection is opened and ifsLoadID is left untouched.
        if(test)
        {        
            log.debug("TEST");
            return "Ok";
        }
        else
        {
        
            // Called outside the try, so its exceptions are not turned into a status text and
            // reach execute. The returned map is the state shared by every later step: the staging
            // methods read keys such as company, identity and invoice_no from it and add load_id,
            // curDate, SumaTabVat and voucher_info.
            HashMap<String, Object> dane = ImportPurInvoicesMethods.prepareDataForExport(conntextMap, activityId);
                
            Connection con = null;
            // Starts as "Ok" and is overwritten only on failure, so an integration that is neither
            // IntegrationIFS nor IntegrationIFS9 returns "Ok" without anything being sent.
            String statusEksportu = "Ok";

            String ifs = (String)conntextMap.get("ifs");
            // The context value "ifs" selects the integration; a null result makes getConnection
            // throw inside the try, which becomes a "BŁĄD podczas ładowania danych" status.
            Integration integration=Tools.getIntegration(ifs);
            try
            {   
                con = integration.getConnection();
                // Two phases on one connection: exportDataToIfs stages header, VAT, posting and
                // receipt rows, and only when it reports "ok" in any case does Import_Pur_Invoices
                // process the staged load.
                if(integration instanceof IntegrationIFS)
                    {
                        String status = exportDataToIfs(integration, dane, con, pzList);

                        
                if(status.equalsIgnoreCase("ok")) //Przetworz dane
                    {
                // status is reused for the processing result; by now dane carries load_id from
                // staging and voucher_info from this call.
                status = Import_Pur_Invoices(dane, con);
                if(!status.equalsIgnoreCase("ok"))
                    {
                statusEksportu = status;
                        // The load id is reported even when processing fails, so ifsLoadID names
                        // the staged load of that failure; execute stores it in the table only on
                        // success.
                        ifsLoadID.the_value = dane.get("load_id").toString();
                    }
                else
                    {
                        ifsLoadID.the_value = dane.get("load_id").toString();
                        
                        // voucher_info is expected as two parts around one colon: X:123 puts X
                        // into typpk and 123 into nrpk. Any other shape, such as no colon or two
                        // colons, leaves both context entries as they were, yet the full text is
                        // still quoted in the comment.
                        String nrPk = dane.get("voucher_info").toString();
                        
                        String nrPkTab[] = nrPk.split(":");
                        log.debug("Przypisanie nrPK do zmiennyh procesu. Nr pk: ".concat(nrPk));
                        if(nrPkTab.length==2)
                            {
                            
                                conntextMap.put("typpk", nrPkTab[0]);
                                conntextMap.put("nrpk", nrPkTab[1]);
                            }
                        //Wstawiam do kontekstu procesu numer PK
                        ServiceFactory.getProcessService().setProcessContext(processId, conntextMap);
                        CommentService commentService = ServiceFactory.getCommentService();
                        Comment comment = new Comment();
                        comment.setActivityId(activityId);
                        comment.setProcessId(processId);
                        comment.setTimestamp((new Date()).getTime());
                        comment.setUserId("admin");
                        // Requires a "datpk" entry in the context; without it this line throws and
                        // the catch reports a loading error, although the context has already been
                        // written back.
                        comment.setComment("Fakturę zaksięgowano poprawnie w IFS, Data PK ".concat(conntextMap.get("datpk").toString()).concat(", Nr PK ").concat(nrPk));
                        commentService.createComment(comment);
                    }
                    }
                else 
                    {
                    // Staging failed: the status carries the failing step's own message, and
                    // ifsLoadID is not set on this path.
                    statusEksportu = "BŁĄD podczas przetwarzania danych: ".concat(status);
                }
            }
                else if(integration instanceof IntegrationIFS9)
            {
                        // The IFS9 path uses no staging procedures and builds one request from
                        // dane and the PZ list; transaction_date must be a java.util.Date for the
                        // cast before it goes through Tools.DateToCalendar.
                        CMpmPurchaseOrderServiceServiceStub.Load loadParam = ImportPurInvoicesMethods.PrepareImportPurInvoices(dane, pzList);
                        
                        CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesResponseE importPurInvoicesResponseE =  ImportPurInvoicesMethods.invokeService(loadParam, Tools.DateToCalendar((Date)dane.get("transaction_date")));

        /* Uaktualnienie danych w procesie i dodanie komentarza po odpowiedzi z IFS */
                        
                if(ImportPurInvoicesMethods.SEND_STATUS.compareToIgnoreCase("TEST")==0)
                    {
                statusEksportu = "BŁĄD podczas przetwarzania danych: Wysłanie tetsowe";
                    }
                else
                    {
                // Success is decided only by whether the response specifies an error message; the
                // voucher text is then split and stored like voucher_info on the other path.
                if(!importPurInvoicesResponseE.isLoadErrMsgInfoSpecified())
                        {
                String info = importPurInvoicesResponseE.getVoucherInfo();
                            String loadId = importPurInvoicesResponseE.getLoadId();
                            log.info("Result Success, voucher:" +  info);
                            log.info("Result Success, loadid:" +   loadId);
                            log.info("Details:" + importPurInvoicesResponseE.getLoadStatusInfo());
                            
                            // On this path ifsLoadID receives the load id, and execute stores
                            // that value in ifs_load_id.
                            ifsLoadID.the_value = loadId;
                            
                            String nrPkTab[] = info.split(":");
                            log.debug("Przypisanie nrPK do zmiennyh procesu. Nr pk: ".concat(info));
                            if(nrPkTab.length==2)
                            {
                            
                                conntextMap.put("typpk", nrPkTab[0]);
                                conntextMap.put("nrpk", nrPkTab[1]);
                            }
                            //Wstawiam do kontekstu procesu numer PK
                            ServiceFactory.getProcessService().setProcessContext(processId, conntextMap);
                            CommentService commentService = ServiceFactory.getCommentService();
                    Comment comment = new Comment();
                    comment.setActivityId(activityId);
                    comment.setProcessId(processId);
                    comment.setTimestamp((new Date()).getTime());
                    comment.setUserId("admin");
                            comment.setComment("Fakturę zaksięgowano poprawnie w IFS, Data PK ".concat(conntextMap.get("datpk").toString()).concat(", Nr PK ").concat(info));
                    commentService.createComment(comment);
                }
                else
                {
                            // The two message getters are joined with a comma, and either may
                            // print as null.
                            statusEksportu = "BŁĄD podczas przetwarzania danych: "+importPurInvoicesResponseE.getLoadErrMsgInfo()+","+importPurInvoicesResponseE.getLoadOraMsgInfo();
                        }
                        // These logs run for both outcomes of a non-trial send.
                        log.info("Result Error:" + importPurInvoicesResponseE.getLoadErrMsgInfo());
                        log.info("Result Status info:" + importPurInvoicesResponseE.getLoadStatusInfo());
                        log.info("Result Voucher info:" + importPurInvoicesResponseE.getVoucherInfo());
                        log.info("Result LoadId:" + importPurInvoicesResponseE.getLoadId());
                    }
                }
            }
            catch(Exception e)
            {
                // Exceptions from the connection, the IFS9 calls or the context update end here; a
                // null message is replaced by a fixed text so the status still reads as an error.
                if(e.getMessage()==null)
                {
                    log.error("Exception Message is null");
                    statusEksportu = "BŁĄD podczas ładowania danych: Exception Message is null";
                    log.error(e.getMessage(),e);
                }
                else
                {
                    log.error(e.getMessage(),e);
                    statusEksportu = "BŁĄD podczas ładowania danych: ".concat(String.valueOf(e.getMessage()));
                }
                
            }
            finally
            {
                // Only a connection that was obtained is disconnected; if getConnection threw, con
                // is still null and nothing is closed.
                if(con != null)
                    integration.disconnect(con);
            }
            return statusEksportu;
        }
    }
    
     /**
      * Runs the staging procedures in a fixed order, stopping at the first status other than "Ok"
      * and returning it unchanged. The order carries data: INSERT_EXT_LOAD_DATA puts load_id into
      * dane for all later calls, and Insert_Ext_Inv_Item_Data puts SumaTabVat there for
      * Insert_Ext_Inv_Post_Data. Any exception, such as a missing key in dane or a malformed
      * number, becomes an error text here.
      */
     public static String exportDataToIfs(Integration integration, HashMap<String, Object> dane, Connection con, List<PzData> pzList)
    {
        try
        {
            Date date = new Date();
            java.sql.Date curDate = new java.sql.Date(date.getTime());
            // Today's date as a java.sql.Date, stored in dane because INSERT_EXT_LOAD_DATA passes
            // it on.
            dane.put("curDate", curDate);

            String odp = INSERT_EXT_LOAD_DATA(integration, dane, con);
            if(!odp.equalsIgnoreCase("Ok"))
                return odp;
            
            odp = Insert_Ext_Inv_Head_Data(integration, dane, con);
            if(!odp.equalsIgnoreCase("Ok"))
                return odp;
            
            odp = Insert_Ext_Inv_Item_Data(integration, dane, con);
            if(!odp.equalsIgnoreCase("Ok"))
                return odp;
            
            odp = Insert_Ext_Inv_Post_Data(integration, dane, con);
            if(!odp.equalsIgnoreCase("Ok"))
                return odp;
            
            // The last step's status is returned as it is, so a failure in receipt matching
            // reaches the caller like any other.
            odp = Insert_Receipt_Match_Data(integration, dane, con, pzList);
            
            return odp;
        }
        catch(Exception e)
        {
            log.error(e.getMessage(),e);
            return "Wystąpił wyjątek podczas ładowania danych do IFS. ".concat(String.valueOf(e.getMessage()));
        }
        
    }
    
/**
    * Wywoluje procedure z IFS, ktora przetwarza zapisane dane i ksieguje fakture.
    * @param dane HashMap<String, Object> dane do eksportu.
    * @param con Connection polaczenie z baza IFS.
    * @return String "ok" lub opis bledu.
    */
     public static String Import_Pur_Invoices(HashMap<String, Object> dane, Connection con)
    {
        log.trace("************************* przetworzZapisaneDane execute() ********************");
        try
        {             
                // Three IN values come first, then eight OUT entries whose names match the keys
                // read from the result map below.
                ArrayList<Object[]> parameters = new ArrayList<Object[]>();
                parameters.add(new Object[]{dane.get("company"), "IN"});
                parameters.add(new Object[]{dane.get("load_id"), "IN"});
                parameters.add(new Object[]{dane.get("transaction_date"), "IN"}); 
                parameters.add(new Object[]{"proc_result", "OUT"}); 
                parameters.add(new Object[]{"load_level_info", "OUT"});
                parameters.add(new Object[]{"load_phase_info", "OUT"});
                parameters.add(new Object[]{"load_key_info", "OUT"});
                parameters.add(new Object[]{"load_status_info", "OUT"});
                parameters.add(new Object[]{"load_err_msg_info", "OUT"});
                parameters.add(new Object[]{"load_ora_msg_info", "OUT"});
                parameters.add(new Object[]{"voucher_info", "OUT"});
                String functionName ="Import_Pur_Invoices";
                HashMap<String, String> odp = IntegrationIFS.executeProcedure(functionName,parameters, con);
                
                // A null result is reported as its own fixed status text.
                if(odp == null)
                {
                    log.error("Przetwarzania danych w IFS - ERROR ");
                    return "Import_Pur_Invoices return NULL";
                }
                // voucher_info is copied into dane before the result is checked, so
                // eksportFakturyZakupu finds it there on success.
                dane.put("voucher_info", odp.get("voucher_info"));
                // proc_result "false" in any case builds one message from the three info values,
                // writing "null" for any that is missing, e.g. "Błąd: load_status_info = null |
                // load_err_msg_info = X | load_ora_msg_info = null". Any other proc_result counts
                // as success; a missing one throws and the catch returns the exception message.
                if(odp.get("proc_result").equalsIgnoreCase("false"))
                {    
                    String error = "Błąd: load_status_info = ";
                    if(odp.get("load_status_info")==null)
                        error = error.concat("null");
                    else
                        error = error.concat(odp.get("load_status_info"));
                    
                    error = error.concat(" | load_err_msg_info = ");
                    if(odp.get("load_err_msg_info")==null)
                        error = error.concat("null");
                    else
                        error = error.concat(odp.get("load_err_msg_info"));
                    
                    error = error.concat(" | load_ora_msg_info = ");
                    if(odp.get("load_ora_msg_info")==null)
                        error = error.concat("null");
                    else
                        error = error.concat(odp.get("load_ora_msg_info"));
                    
                    log.error(error);
                    return error;
                }    
                
                log.debug("Przetwarzania danych w IFS - OK");
                // Lower-case "ok"; the caller compares it ignoring case.
                return "ok";
        }
        catch(Exception e)
        {
            log.error(e.getMessage(),e);
            return e.getMessage();
        }
    }
    
 
/**
    * Zamienia date w formacie "rrrr-MM-dd" (lub "rrrr/MM/dd") na liczbe milisekund.
    * @param date String daty w formacie "rrrr-MM-dd".
    * @return long Liczba milisekund od 1970-01-01, 0 gdy brak lub blad daty.
    */
    public static long stringToMs(String date)
    {
        if(date == null || date.equals(""))
            return 0;
        
        long odp = 0;
        // A fresh formatter on each call, because SimpleDateFormat is not thread-safe and these
        // methods are static. It is lenient by default, so an out-of-range month or day rolls over
        // instead of failing, and text after the day is ignored. The result is midnight in the
        // JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        // Slashes become dashes so both separators share one pattern.
        date = date.replace("/", "-");
        try {
            d = sdf.parse(date);
            odp = d.getTime();
        } catch (ParseException e) {
            log.error(e.getMessage(),e);
        }
        catch (Exception e) {   
            log.error(e.getMessage(),e);
            
        }
        // Zero on any failure, which callers turn into a java.sql.Date of zero milliseconds rather
        // than an error.
        return odp;
    }
    

    
/**
 * Metoda wysyłająca/zapisująca naglowek ladowania w Oracle.
 * @param dane HashMap<String, Object> dane do eksportu.
 * @param con Connection połączenie z bazą IFS.
 * @return String Komunikat o statusie działania procedury.
 * @throws java.lang.Exception
 */
    private static String INSERT_EXT_LOAD_DATA(Integration integration, HashMap<String, Object> dane, Connection con) throws Exception{
        log.trace("************************* INSERT_EXT_LOAD_DATA execute() ********************");

        // The OUT entry named load_id is where the new load identifier comes back; the fixed "NEW"
        // and the commit flag from dane go in as IN values.
        ArrayList<Object[]> parameters = new ArrayList<Object[]>();
        parameters.add(new Object[]{dane.get("company"), "IN"});   
        parameters.add(new Object[]{"load_id", "OUT"});
        parameters.add(new Object[]{dane.get("invoice_type"), "IN"});
        parameters.add(new Object[]{dane.get("curDate"), "IN"});
        parameters.add(new Object[]{"NEW", "IN"});
        parameters.add(new Object[]{"proc_result", "OUT"});
        parameters.add(new Object[]{dane.get("commit"), "IN"});
        
        String functionName ="INSERT_EXT_LOAD_DATA";
        HashMap<String, String> odp = IntegrationIFS.executeProcedure(functionName,parameters, con);
        // A null result and a proc_result of "false" each give their own text; the "false" message
        // only repeats that value.
        if(odp == null)
        {
            log.error("Eksport danych naglowka ladowania - ERROR");
            return "Eksport danych naglowka ladowania - ERROR";
        }
        else if(odp.get("proc_result").equalsIgnoreCase("false"))
        {
            log.debug("Eksport danych naglowka ladowania - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
            return "Eksport danych naglowka ladowania - ERROR, odp z IFS: ".concat(odp.get("proc_result"));
        }    
        else
        {
            log.debug("Eksport danych naglowka ladowania - OK");
            // Every later staging call and Import_Pur_Invoices read load_id from dane, so this
            // step has to run first.
            dane.put("load_id", odp.get("load_id"));
            return "Ok";
        }
        
        
 
    }

/**
 * Metoda zapisująca nagłówek faktury zakupu do OracleDb.
 * @param dane HashMap<String, Object> dane do eksportu.
 * @param con Connection połączenie z bazą IFS.
 * @return String Komunikat o statusie działania procedury.
 * @throws java.lang.Exception
 */
    private static String Insert_Ext_Inv_Head_Data(Integration integration, HashMap<String, Object> dane, Connection con) throws Exception{
        log.trace("************************* Insert_Ext_Inv_Head_Data execute() ********************");
        String seriesReference = "";
        
        // korekta must be present in dane, as toString on null throws and this method passes the
        // exception on to exportDataToIfs. For "tak" in any case a series id is looked up; a
        // failed or empty lookup is only logged and seriesReference stays the empty string.
        if(dane.get("korekta").toString().equalsIgnoreCase("tak"))
        {
            try
            {
                // The query text is a stored template chosen by the integration's IFS version; its
                // @...@ placeholders get escaped values from dane, and SERIES_ID is read from the
                // first row only.
                String query = P00031Util.getQueryFromDB("zlom_fak", "Ksiegowanie w IFS, series ID",integration.getIfsVersion());
                query = query.replace("@Nr_ref_faktury@", quoteSqlText(dane.get("number_reference").toString()));
                query = query.replace("@company@", quoteSqlText(dane.get("company").toString()));
                query = query.replace("@identity@", quoteSqlText(dane.get("identity").toString()));
                List<Map<String,String>> queryOdp = integration.executeQuery(con, query);
                    if(queryOdp.size()>0)
                    {
                        seriesReference = queryOdp.get(0).get("SERIES_ID");
                    }
                    else
                    {
                        log.error("Brak wynikow dla zapytania");
                    }
            }
            catch(Exception e)
            {
                log.error(e.getMessage(),e);
            }
        }
        
       
        ArrayList<Object[]> parameters = new ArrayList<Object[]>();
        String auth_id = "";
        // auth_id depends only on IntegrationIFS.prodSystem: "MPM" when true, "RI" otherwise.
        if(IntegrationIFS.prodSystem)
            auth_id = "MPM";
            else
            auth_id = "RI";
            
            // Values are positional: no IN entry carries a name, so each add must keep its place
            // in the sequence; due_date is passed twice and several slots hold empty strings.
            parameters.add(new Object[]{dane.get("company"), "IN"});
            parameters.add(new Object[]{dane.get("load_id"), "IN"});
            parameters.add(new Object[]{dane.get("invoice_no"), "IN"});
            parameters.add(new Object[]{dane.get("identity"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{dane.get("transaction_date"), "IN"});
            parameters.add(new Object[]{dane.get("invoice_type"), "IN"});
            parameters.add(new Object[]{dane.get("invoice_date"), "IN"});
            parameters.add(new Object[]{dane.get("arrival_date"), "IN"});
            parameters.add(new Object[]{dane.get("due_date"), "IN"});
            parameters.add(new Object[]{dane.get("due_date"), "IN"});
            parameters.add(new Object[]{dane.get("pay_term_id"), "IN"});
            parameters.add(new Object[]{dane.get("metplatnosci"), "IN"});
            parameters.add(new Object[]{dane.get("currency"), "IN"});
            // curr_rate must be a decimal string; "4.25" gives 4.25000000. An empty or missing
            // rate throws here, unlike the VAT and posting steps, which fall back to a rate of 0.
            BigDecimal kurs = new BigDecimal(dane.get("curr_rate").toString()).setScale(8, BigDecimal.ROUND_HALF_UP);
            
            parameters.add(new Object[]{kurs, "IN"});
            
            parameters.add(new Object[]{1, "IN"});
            parameters.add(new Object[]{auth_id, "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{dane.get("kodkreskowy"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});

            //Data rejestracji podatku brana z pierwszej linii tabeli VAT
            Object t1DataVat = dane.get("t1datvat");
            // Defaults to today and is replaced by the first ;-separated entry of t1datvat when
            // one exists. An empty first entry, as in ";x", or an empty t1datvat gives a date of
            // zero milliseconds because stringToMs returns 0.
            java.sql.Date taxRegisterDate = new java.sql.Date((new Date()).getTime());
            if(t1DataVat!=null)
            {
                String tax_register_date[] = t1DataVat.toString().split(";");
                
                // Only a value made solely of separators, such as ";;", splits into an empty array
                // and keeps today's date.
                if(tax_register_date.length>0)
                {
                    taxRegisterDate = new java.sql.Date(stringToMs(tax_register_date[0]));
                }
                else
                {
                    log.debug("Brak daty w pierwszej linii tabeli vat");
                }
            }
            else
            {
                log.debug("Brak daty w pierwszej linii tabeli vat");
            }
            
            parameters.add(new Object[]{taxRegisterDate, "IN"});
            parameters.add(new Object[]{seriesReference, "IN"});
            parameters.add(new Object[]{dane.get("number_reference"), "IN"});
        
            parameters.add(new Object[]{dane.get("bank_account_no"), "IN"});
            parameters.add(new Object[]{"1", "IN"});
            parameters.add(new Object[]{"NEW", "IN"});
            parameters.add(new Object[]{"proc_result", "OUT"});
            parameters.add(new Object[]{dane.get("commit"), "IN"});
            
            String functionName="Insert_Ext_Inv_Head_Data ";
            
            HashMap<String, String> odp = new HashMap<String, String>();
            
            odp = IntegrationIFS.executeProcedure(functionName,parameters, con);
            if(odp == null)
            {
                log.error("Eksport danych naglowka faktury - ERROR");
                return "Eksport danych naglowka faktury - ERROR";
            }
            else if(odp.get("proc_result").equalsIgnoreCase("false"))
            {
                log.debug("Eksport danych naglowka faktury - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
                return "Eksport danych naglowka faktury - ERROR, odp z IFS: ".concat(odp.get("proc_result"));
            }
            else
            {
                log.debug("Eksport danych naglowka ladowania - OK");
                return "Ok";
            }
    }
 
/**
 * Metoda zapisująca tabele VAT faktury zakupu do OracleDb.
 * @param dane HashMap<String, Object> dane do eksportu.
 * @param con Connection połączenie z bazą IFS.
 * @return String Komunikat o statusie działania procedury.
 * @throws java.lang.Exception
 */
    private static String Insert_Ext_Inv_Item_Data(Integration integration, HashMap<String, Object> dane, Connection con) throws Exception{
        log.trace("************************* Insert_Ext_Inv_Item_Data execute() ********************");

        // Every ;-separated list is indexed by the position in deliv_type_id_tab, so vat_code_tab,
        // net_curr_amount, vat_curr_amount and t1datvat need at least as many entries; a shorter
        // list throws ArrayIndexOutOfBoundsException, which exportDataToIfs turns into an error
        // text. split without a limit drops trailing empty entries, so "A;B;;" counts as two
        // lines.
        String deliv_type_id_tab = dane.get("deliv_type_id_tab").toString();
        String deliv_type_id[] = deliv_type_id_tab.split(";");

        String vat_code[] = dane.get("vat_code_tab").toString().split(";");

        String net_curr_amount[] = dane.get("net_curr_amount").toString().split(";");
        String vat_curr_amount[] = dane.get("vat_curr_amount").toString().split(";");
        String tax_register_date[] = dane.get("t1datvat").toString().split(";");
        String statusEksportu = "Ok";
        //suma wartosci netto z tabeli vat (w pln)
        double sumaTabVat = 0;
            
        // An empty deliv_type_id_tab would still split into one empty entry, so this check is what
        // skips the VAT lines altogether; SumaTabVat is then stored as 0.
        if(!deliv_type_id_tab.equals(""))
        {
            
            for(int i = 0; i < deliv_type_id.length; i++)
            {
                
                ArrayList<Object[]> parameters = new ArrayList<Object[]>();
                parameters.add(new Object[]{dane.get("company"), "IN"});
                parameters.add(new Object[]{dane.get("load_id"), "IN"});
                parameters.add(new Object[]{dane.get("identity"), "IN"});
                parameters.add(new Object[]{dane.get("invoice_no"), "IN"});
                
                
                // An empty date entry gives zero milliseconds, not today.
                java.sql.Date taxRegisterDate = new java.sql.Date(stringToMs(tax_register_date[i]));
                double kurs = 0;
                // An empty rate leaves kurs at 0 for the conversions below instead of throwing.
                if(!dane.get("curr_rate").toString().equals(""))
                    kurs = Double.valueOf(dane.get("curr_rate").toString());
                
                log.debug("kurs: "+kurs);
                
                double f_net_curr_amount = 0;
                if(!net_curr_amount[i].equals(""))
                    f_net_curr_amount = Double.valueOf(net_curr_amount[i]);
                
                // Amounts are rounded by P00031Util.Round and then fixed at scale 2 half-up, so
                // 10.5 is sent as 10.50.
                BigDecimal b_net_curr_amount = new BigDecimal(P00031Util.Round(f_net_curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                
                
                // The net PLN value starts from the unrounded net amount, while the VAT PLN value
                // below starts from the already rounded VAT amount.
                double nettoWPln = P00031Util.multiply(f_net_curr_amount,kurs);
                
                
                BigDecimal b_nettoWPln = new BigDecimal(P00031Util.Round(nettoWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                
                //liczenie sumy wartosci netto z t.vat
                sumaTabVat += b_nettoWPln.doubleValue();
                
                double f_vat_curr_amount = 0;
                if(!vat_curr_amount[i].equals(""))
                    f_vat_curr_amount = Double.valueOf(vat_curr_amount[i]);
                
                BigDecimal b_vat_curr_amount = new BigDecimal(P00031Util.Round(f_vat_curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                log.debug("f_vat_curr_amount: "+b_vat_curr_amount.doubleValue());
                
                double vatWPln = P00031Util.multiply(b_vat_curr_amount.doubleValue(),kurs);
                log.debug("vatWPln: "+vatWPln);
                BigDecimal b_vatWPln = new BigDecimal(P00031Util.Round(vatWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                log.debug("b_vatWPln: "+b_vatWPln);
                
                // The one-based item number; the loop index itself is zero-based.
                parameters.add(new Object[]{i+1, "IN"});
                parameters.add(new Object[]{"", "IN"});
                parameters.add(new Object[]{vat_code[i], "IN"});
                parameters.add(new Object[]{b_net_curr_amount, "IN"});

                parameters.add(new Object[]{b_nettoWPln, "IN"});
                parameters.add(new Object[]{b_vat_curr_amount, "IN"});
                
                parameters.add(new Object[]{b_vatWPln, "IN"});
                
                parameters.add(new Object[]{"", "IN"});
                parameters.add(new Object[]{taxRegisterDate, "IN"});
                parameters.add(new Object[]{deliv_type_id[i], "IN"});
                parameters.add(new Object[]{"1", "IN"});
                parameters.add(new Object[]{"NEW", "IN"});
                parameters.add(new Object[]{"proc_result", "OUT"});
                parameters.add(new Object[]{dane.get("commit"), "IN"});
                String functionName="Insert_Ext_Inv_Item_Data";

                HashMap<String, String> odp = new HashMap<String, String>();
                
                odp = IntegrationIFS.executeProcedure(functionName,parameters, con);
                if(odp == null)
                {
                    log.error("Eksport danych linii faktury (tabela VAT- linia ".concat(String.valueOf(i)).concat(") - ERROR"));
                    statusEksportu = "Eksport danych linii faktury (tabela VAT- linia ".concat(String.valueOf(i+1)).concat(") - ERROR");
                    break;
                }
                else if(odp.get("proc_result").equalsIgnoreCase("false"))
                {
                    log.debug("Eksport danych linii faktury (tabela VAT- linia ".concat(String.valueOf(i)).concat(") - ERROR, odp z IFS: ".concat(odp.get("proc_result"))));
                    statusEksportu = "Eksport danych linii faktury (tabela VAT- linia ".concat(String.valueOf(i+1)).concat(") - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
                    break;
                }
                else
                {
                    log.debug("Eksport danych linii faktury (tabela VAT- linia ".concat(String.valueOf(i)).concat(") - OK"));
                }
            }
            
        }
        else
        {
            log.debug("Eksport danych z tabeli VAT POMINIETO");
        }
        //zapisanie sumy wartosci z tabeli vat
        dane.put("SumaTabVat", sumaTabVat);
        // The SumaTabVat stored just above keeps only the lines reached before a failure;
        // exportDataToIfs stops on that failure, so Insert_Ext_Inv_Post_Data never reads a partial
        // sum.
        return statusEksportu;
    }
/**
 * Metoda zapisująca dekrety-tabela pseudokodów faktury zakupu do OracleDb.
 * @param dane HashMap<String, Object> dane do eksportu.
 * @param con Connection połączenie z bazą IFS.
 * @return String Komunikat o statusie działania procedury.
 * @throws java.lang.Exception
 */
    private static String Insert_Ext_Inv_Post_Data(Integration integration, HashMap<String, Object> dane, Connection con) throws SQLException, Exception{
        log.trace("************************* Insert_Ext_Inv_Post_Data execute() ********************");

        // Split with limit -1 keeps trailing empty entries, so "A;;" gives three. Each list here
        // is indexed by the position in code_d_tab and needs at least as many entries;
        // typ_linii_tab, split later without the limit, loses trailing empty entries.
        String pseudokody = dane.get("pseudokody").toString();
        String pseudokodyTab[] = pseudokody.split(";",-1);
        
        

        String code_a[] = dane.get("code_a_tab").toString().split(";",-1);
        String code_b[] = dane.get("code_b_tab").toString().split(";",-1);
        String code_c[] = dane.get("code_c_tab").toString().split(";",-1);
        String code_d[] = dane.get("code_d_tab").toString().split(";",-1);
        
        String code_e[] = dane.get("code_e_tab").toString().split(";",-1);
        String code_f[] = dane.get("code_f_tab").toString().split(";",-1);
        String code_g[] = dane.get("code_g_tab").toString().split(";",-1);
        String code_h[] = dane.get("code_h_tab").toString().split(";",-1);
        
        String code_i[] = dane.get("code_i_tab").toString().split(";",-1);
        String code_j[] = dane.get("code_j_tab").toString().split(";",-1);
        
        String quantity_tab = dane.get("quantity_tab").toString();
        String quantity[] = quantity_tab.split(";",-1);
        
        String curr_amountBuf = dane.get("curr_amount_tab").toString();
        String curr_amount[] = curr_amountBuf.split(";",-1);
        
        
        // Same rate rule as the VAT step: an empty curr_rate leaves kurs at 0.
        double kurs = 0;
        if(!dane.get("curr_rate").toString().equals(""))
            kurs = Double.valueOf(dane.get("curr_rate").toString());
        
        //obliczenie roznicy miedzy sumami wartosci w tabelach: vat oraz linie faktury
        double roznicaKwotWtabelach = 0;
        // Finds how far the summed, rounded PLN values of the invoice lines fall short of
        // SumaTabVat. Example: a VAT total of 425.00 and a line total of 424.99 give 0.01, later
        // added to one NPZ line. Every curr_amount entry is summed, including lines of other types
        // and lines skipped by pseudocode. If anything throws, such as a missing SumaTabVat, the
        // difference stays 0 and sending goes on.
        try
        {
            log.debug("Sprawdzenie czy suma wartosci z tabeli vat jest rowna sumie z tabeli Linie faktury");
            double sumaTabLinieFak = 0; 
            for(int i = 0; i< curr_amount.length;i++)
            {
                double f_curr_amount = 0;
                if(!curr_amount[i].equals(""))
                    f_curr_amount = Double.valueOf(curr_amount[i]);
                
                double wartoscWPln = P00031Util.multiply(f_curr_amount,kurs);
                BigDecimal b_wartoscWPln = new BigDecimal(P00031Util.Round(wartoscWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                sumaTabLinieFak += b_wartoscWPln.doubleValue();
            }
            double sumaTabVat = Double.valueOf(dane.get("SumaTabVat").toString());
            log.debug("Suma z tabeli vat: "+sumaTabVat+", Suma z tabeli Linie faktury: "+sumaTabLinieFak);
            roznicaKwotWtabelach = sumaTabVat - sumaTabLinieFak;
            roznicaKwotWtabelach = P00031Util.Round(roznicaKwotWtabelach,2);
            log.debug("Roznica: "+roznicaKwotWtabelach);
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            log.debug("Nie przerywamy ksiegowania");
        }
        
        String optional_codeBuf = dane.get("optional_code_tab").toString();
        String optional_code[] = optional_codeBuf.split(";",-1);
        
        String zlecenieRobocze = dane.get("zlecenie_robocze").toString();
        String zlecenieRoboczeTab[] = zlecenieRobocze.split(";",-1);
        
        
        String textBuf = dane.get("text_tab").toString();
        String uwagiTab[] = textBuf.split(";",-1);
        
        String statusEksportu = "Ok";
        // Nothing is sent only when both the pseudocode list and the work order list are empty
        // strings; either one alone is enough to go on.
        if(pseudokody.equals("") && zlecenieRobocze.equals(""))
        {
            log.debug("Eksport dekretów dla linii faktur POMINIETO");
        }
        else
        {
            ArrayList<Record> records = null;
            // Excluded pseudocodes are loaded only when pseudokody is non-empty; otherwise records
            // stays null and this filter skips no line.
            if(pseudokody.compareTo("") != 0){
                String spolka = dane.get("company").toString();
                log.debug("Pobieram psudokody do pominiecia dla spolki ".concat(spolka));
                 records = VRecord.getRecordsWhere("pseudokodyNieekspertowalne","kol_spolka",spolka);
                if(records.size()>0)
                {
                    log.debug("Pobrano ".concat(String.valueOf(records.size())).concat(" rekordow"));
                }
                else
                {
                    log.debug("Brak wynikow dla: idTabeli = pseudokodyNieekspertowalne, Warunek = kol_spolka= "
                            .concat(spolka));
                }
            }
            
            String typLinii[] = dane.get("typ_linii_tab").toString().split(";");
            boolean pierwszaPozycjaNPZ = true;
            for(int i = 0; i < code_d.length; i++)
            {
                // A line is skipped when its pseudocode equals, ignoring case, any kol_pseudokod
                // of the company's records; such a line is not sent and does not take the
                // difference.
                if(records != null && pseudokodyTab[i].compareTo("") != 0){
                    boolean pomin = false;
                    for(int j = 0; j< records.size();j++)
                    {
                        String pomijanyPseudokod = records.get(j).getValue("kol_pseudokod").toString();
                        if(pseudokodyTab[i].compareToIgnoreCase(pomijanyPseudokod)==0){
                            pomin = true;
                            break;
                        }
                    }
                    if(pomin){
                        log.debug("Eksport pseudokodu ".concat(pseudokodyTab[i]).concat(" zostaje pominięty"));
                        continue;
                    }
                    
                }
                
                
                // Only lines of type NPZ in any case are sent; any other type, PZ included, is
                // only logged.
                if(typLinii[i].equalsIgnoreCase("NPZ"))
                {
                    String text = zlecenieRoboczeTab[i];
                    //Zlecenie robocze zaczynajace sie od litery jest pomijane
                    if(text.compareTo("") != 0){
                        char firstChar = text.charAt(0);
                        if (Character.isLetter(firstChar))
                        {
                            text= "";
                        }
                    }
                    
                    if(text.compareTo("")==0)
                    {
                        text = uwagiTab[i];
                    }
                    else
                    {
                        text = "^WO_Update:".concat(text).concat("^");
                    }
                    
                    ArrayList<Object[]> parameters = new ArrayList<Object[]>();
                    parameters.add(new Object[]{dane.get("company"), "IN"});
                    parameters.add(new Object[]{dane.get("load_id"), "IN"});
                    parameters.add(new Object[]{dane.get("identity"), "IN"});
                    parameters.add(new Object[]{dane.get("invoice_no"), "IN"});
                    
                    parameters.add(new Object[]{1, "IN"});

                    double f_curr_amounts = 0;
                    if(!curr_amount[i].equals(""))
                    f_curr_amounts = Double.valueOf(curr_amount[i]);
                    
                    double wartoscWPln = P00031Util.multiply(f_curr_amounts,kurs);
                    
                    //wyrównanie kwoty w pierwszej pozycji NPZ faktury
                    //Dodajac roznice miedzy tabela vat a liniami faktury
                    if(pierwszaPozycjaNPZ)
                    {
                        log.debug("Dodanie do pierwszej pozycji NPZ kwoty: "+roznicaKwotWtabelach);
                        // The flag is cleared on the first NPZ line that passes the pseudocode
                        // filter, so exactly that line absorbs the difference and later lines are
                        // sent unchanged.
                        pierwszaPozycjaNPZ = false;
                        wartoscWPln += roznicaKwotWtabelach;
                        log.debug("kwota = "+wartoscWPln);
                    }
                    
                    // The currency amount goes out without the adjustment; only the PLN value
                    // carries it.
                    BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(f_curr_amounts,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    
                    BigDecimal b_wartoscWPln = new BigDecimal(P00031Util.Round(wartoscWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    //Wykrywanie pustych pol pseudokodu
                    
                    if(code_a[i].equals("OPCJA") || code_a[i].equals("BLOKADA"))
                        code_a[i] = null;
                    // The markers "OPCJA" and "BLOKADA", exact case, become null in their code
                    // slot, so the procedure receives an empty value instead of the marker text.
                    if(code_b[i].equals("OPCJA") || code_b[i].equals("BLOKADA"))
                        code_b[i] = null;
                    if(code_c[i].equals("OPCJA") || code_c[i].equals("BLOKADA"))
                        code_c[i] = null;
                    if(code_d[i].equals("OPCJA") || code_d[i].equals("BLOKADA"))
                        code_d[i] = null;
                    if(code_e[i].equals("OPCJA") || code_e[i].equals("BLOKADA"))
                        code_e[i] = null;
                    if(code_f[i].equals("OPCJA") || code_f[i].equals("BLOKADA"))
                        code_f[i] = null;
                    if(code_g[i].equals("OPCJA") || code_g[i].equals("BLOKADA"))
                        code_g[i] = null;
                    if(code_h[i].equals("OPCJA") || code_h[i].equals("BLOKADA"))
                        code_h[i] = null;
                    if(code_i[i].equals("OPCJA") || code_i[i].equals("BLOKADA"))
                        code_i[i] = null;
                    if(code_j[i].equals("OPCJA") || code_j[i].equals("BLOKADA"))
                        code_j[i] = null;

                    // The one-based line number goes here, and the zero-based index again near the
                    // end of the list.
                    parameters.add(new Object[]{i+1, "IN"});  
                    
                    parameters.add(new Object[]{code_a[i], "IN"}); 
                    parameters.add(new Object[]{code_b[i], "IN"}); 
                    parameters.add(new Object[]{code_c[i], "IN"}); 
                    parameters.add(new Object[]{code_d[i], "IN"}); 
                    parameters.add(new Object[]{code_e[i], "IN"}); 
                    parameters.add(new Object[]{code_f[i], "IN"}); 
                    parameters.add(new Object[]{code_g[i], "IN"}); 
                    parameters.add(new Object[]{code_h[i], "IN"}); 
                    parameters.add(new Object[]{code_i[i], "IN"}); 
                    parameters.add(new Object[]{code_j[i], "IN"}); 

                    // An empty quantity becomes 0; it is sent at scale 2.
                    double fQuantity = 0;
                    if(!quantity[i].equals(""))
                        fQuantity = Double.valueOf(quantity[i]);
                    
                    BigDecimal b_quantity = new BigDecimal(P00031Util.Round(fQuantity,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    parameters.add(new Object[]{b_quantity, "IN"}); 
                    
                    
                    parameters.add(new Object[]{b_curr_amount, "IN"});

                    parameters.add(new Object[]{b_wartoscWPln, "IN"});  
                    parameters.add(new Object[]{"", "IN"});
                    parameters.add(new Object[]{"", "IN"});

                    parameters.add(new Object[]{text, "IN"});

                    parameters.add(new Object[]{"1", "IN"});    
                    parameters.add(new Object[]{"NEW", "IN"});  
                    parameters.add(new Object[]{"", "IN"});   
                    parameters.add(new Object[]{dane.get("invoice_date"), "IN"});   
                    parameters.add(new Object[]{1, "IN"});   
                    parameters.add(new Object[]{"", "IN"});
                    parameters.add(new Object[]{i, "IN"});
                    
                    
                    parameters.add(new Object[]{"proc_result", "OUT"});
                    parameters.add(new Object[]{dane.get("commit"), "IN"});
                    String functionName="Insert_Ext_Inv_Post_Data";
                    HashMap<String, String> odp = new HashMap<String, String>();
                    
                    odp = IntegrationIFS.executeProcedure(functionName,parameters, con);
                    
                    // Stops at the first failing line; lines sent before it stay staged.
                    if(odp == null)
                    {
                        log.error("Eksport dekretów dla linii faktur - linia ".concat(String.valueOf(i)).concat(" - ERROR"));
                        statusEksportu = "Eksport dekretów dla linii faktur - linia ".concat(String.valueOf(i+1)).concat(" - ERROR");
                        break;
                    }
                    else if(odp.get("proc_result").equalsIgnoreCase("false"))
                    {
                        log.debug("Eksport dekretów dla linii faktur - linia ".concat(String.valueOf(i)).concat(" - ERROR, odp z IFS: ".concat(odp.get("proc_result"))));
                        statusEksportu = "Eksport dekretów dla linii faktur - linia ".concat(String.valueOf(i+1)).concat(" - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
                        break;
                    }
                    else
                    {
                        log.debug("Eksport dekretów dla linii faktur - linia ".concat(String.valueOf(i)).concat(" - OK"));
                    }
                }
                else
                {
                    // The log text quotes the whole pseudocode and work order lists, not just the
                    // entries of line i.
                    log.debug("Linia ".concat(String.valueOf(i)).concat(" jest o typie PZ - POMINIETO ")
                            .concat("Pseudokod: ").concat(pseudokody).concat(", Zlecenie Robocze: ").concat(zlecenieRobocze));
                }
            }
        }  
        
        return statusEksportu;
    }

/**
 * Metoda zapisująca linie platnosci faktury zakupu do OracleDb.
 * @param dane HashMap<String, Object> dane do eksportu.
 * @param con Connection połączenie z bazą IFS.
 * @return String Komunikat o statusie działania procedury.
 * @throws java.lang.Exception
 */
    public static String Insert_Ext_Paym_Plan_Row_Data(HashMap<String, Object> dane, Connection con) throws Exception{
        log.trace("************************* Insert_Ext_Paym_Plan_Row_Data execute() ********************");

        // kwota_plat_tab and autoryzacja_tab are indexed by the position in term_plat_tab; an
        // empty term_plat_tab is skipped as a whole by the check below, since it would still split
        // into one empty entry.
        String term_plat_tab = dane.get("term_plat_tab").toString();
        String term_plat[] = term_plat_tab.split(";");
        String kwota_plat[] = dane.get("kwota_plat_tab").toString().split(";");
        String autoryzacja[] = dane.get("autoryzacja_tab").toString().split(";");
        String statusEksportu = "Ok";
        if(!term_plat_tab.equals(""))
        {
            for(int i = 0; i < term_plat.length; i++)
            {
                ArrayList<Object[]> parameters = new ArrayList<Object[]>();
                parameters.add(new Object[]{dane.get("company"), "IN"});
                parameters.add(new Object[]{dane.get("load_id"), "IN"});
                parameters.add(new Object[]{dane.get("invoice_type"), "IN"});
                parameters.add(new Object[]{dane.get("invoice_no"), "IN"});
                parameters.add(new Object[]{dane.get("identity"), "IN"});
                parameters.add(new Object[]{"SUPPLIER", "IN"});
                
                java.sql.Date term_platnosci = new java.sql.Date(stringToMs(term_plat[i]));
                
                double kurs = 0;
                if(!dane.get("curr_rate").toString().equals(""))
                    kurs = Double.valueOf(dane.get("curr_rate").toString());
                
                // There is no empty check here: an empty or non-numeric amount throws
                // NumberFormatException out of this method.
                double f_curr_amount = Double.valueOf(kwota_plat[i]);
                
                // new BigDecimal(double) takes the binary value of the rate and rounds it half-up
                // to 8 places; 4.25 becomes 4.25000000.
                BigDecimal b_kurs = new BigDecimal(kurs).setScale(8, BigDecimal.ROUND_HALF_UP);
                BigDecimal b_curr_amountBigDecimal = new BigDecimal(P00031Util.Round(f_curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                double wartoscWPLN = P00031Util.multiply(f_curr_amount,kurs);
                BigDecimal b_wartoscWPLN = new BigDecimal(P00031Util.Round(wartoscWPLN,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
                // A line whose computed PLN value is exactly 0 is skipped, while numbering still
                // uses i+1, so the remaining lines keep their positions with gaps.
                if(wartoscWPLN == 0)
                {
                    log.debug("Pominieto eksport linii nr: "+i+". Wartosc linii = 0");
                }
                else
                {
                    parameters.add(new Object[]{i+1, "IN"});
                    parameters.add(new Object[]{term_platnosci, "IN"});
                    parameters.add(new Object[]{dane.get("currency"), "IN"});
                        
                    parameters.add(new Object[]{b_kurs, "IN"});
                    parameters.add(new Object[]{1, "IN"});
                    parameters.add(new Object[]{b_curr_amountBigDecimal, "IN"});
                    parameters.add(new Object[]{"", "IN"});
                    String auth_id = "";
                    String statusAutoryzacji = "FALSE";
                    // "Autoryzowane" gives "MPM" or "RI" by prodSystem with flag "TRUE"; "Korekta"
                    // gives "KOR" with "FALSE"; "Blokada" gives "MPM" or "RI" with "FALSE";
                    // anything else gives an empty id and "FALSE". Every comparison ignores case.
                    if(autoryzacja[i].equalsIgnoreCase("Autoryzowane"))
                    {                    
                        statusAutoryzacji = "TRUE";
                        if(IntegrationIFS.prodSystem)
                            auth_id = "MPM";
                            else
                            auth_id = "RI";
                    }
                    if(autoryzacja[i].equalsIgnoreCase("Korekta"))
                    {
                        auth_id = "KOR";
                    }
                    
                    if(autoryzacja[i].equalsIgnoreCase("Blokada"))
                    {
                        if(IntegrationIFS.prodSystem)
                            auth_id = "MPM";
                            else
                            auth_id = "RI";
                    }

                    parameters.add(new Object[]{auth_id, "IN"});
                    parameters.add(new Object[]{statusAutoryzacji, "IN"});
                    parameters.add(new Object[]{"TRUE", "IN"});
                    parameters.add(new Object[]{"NEW", "IN"});
                    parameters.add(new Object[]{"proc_result", "OUT"}); 
                    parameters.add(new Object[]{dane.get("commit"), "IN"});
                    String functionName ="Insert_Ext_Paym_Plan_Row_Data";
                    HashMap<String, String> odp = new HashMap<String, String>();

                    odp = IntegrationIFS.executeProcedure(functionName,parameters, con);
                    // Stops at the first failing payment line; earlier lines stay staged.
                    if(odp == null)
                    {
                        log.error("Eksport tabeli platnosci - linia ".concat(String.valueOf(i)).concat(" - ERROR"));
                        statusEksportu = "Eksport tabeli platnosci - linia ".concat(String.valueOf(i+1)).concat(" - ERROR");
                        break;
                    }
                    else if(odp.get("proc_result").equalsIgnoreCase("false"))
                    {
                        log.debug("Eksport tabeli platnosci - linia ".concat(String.valueOf(i)).concat(" - ERROR, odp z IFS: ".concat(odp.get("proc_result"))));
                        statusEksportu = "Eksport tabeli platnosci - linia ".concat(String.valueOf(i+1)).concat(" - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
                        break;
                    }
                    else
                    {
                        log.debug("Eksport tabeli platnosci - linia ".concat(String.valueOf(i)).concat(" - OK"));
                    }
                }
            }
        }
        else
        {
            log.debug("Eksport tabeli platnosci POMINIETO");
        }
        
        return statusEksportu;
    }
    
    
   /**
    * Stages one receipt match for each pzList entry that has an order reference and a matching row
    * in MPM_PO_MATCH_TO_PI, but only when the invoice has at least one PZ line.
    */
   private static String Insert_Receipt_Match_Data(Integration integration, HashMap<String, Object> dane, Connection con, List<PzData> pzList) throws SQLException, Exception{
        log.trace("************************* Insert_Receipt_Match_Data execute() ********************");

        ArrayList<Object[]> parameters = null;
        String statusEksportu = "Ok";
        
        //Jesli typ linii jest PZtowy to dolaczamy wygenerowane PZrki
        String typLinii[] = dane.get("typ_linii_tab").toString().split(";");
        // fakturaPz becomes true if any line type is "PZ" in any case; one such line is enough for
        // every pzList entry to be considered.
        boolean fakturaPz = false;
        for(int i = 0; i<typLinii.length;i++)
        {
            if(typLinii[i].equalsIgnoreCase("PZ"))
                fakturaPz = true;
        }
        
            // Nothing is sent for an invoice without PZ lines or with an empty pzList, and each
            // case logs its own reason; the status then stays "Ok".
            if(fakturaPz && pzList.size()>0)
        {
 
                for(int i = 0 ; i<pzList.size();i++)
            {
                    String nrZamowienia = pzList.get(i).getNrZamowienia();
                    
                    // Entries without an order reference are skipped and do not stop the loop.
                    if(nrZamowienia==null || nrZamowienia.equals(""))
                    {
                        log.debug("Pominięto eksport, brak nr zamowienia");
                    }
                    else
                    {
                    // The reference is split on ^ with limit -1 and needs at least four parts,
                    // e.g. "A^1^2^R" gives A, 1, 2 and R for order, line, release and receipt;
                    // fewer parts throw, and exportDataToIfs reports the exception.
                    String decodeList[] = nrZamowienia.split("\\^",-1);
                    //Rekord wyciagamy z bazy IFS na podstawie 4 paremetrow
                    String query = "select RECEIPT_NO, COMPANY, LINE_NO, RELEASE_NO from IFSAPP.MPM_PO_MATCH_TO_PI where ORDER_NO='".concat(quoteSqlText(decodeList[0]))
                            .concat("' AND LINE_NO='").concat(quoteSqlText(decodeList[1])).concat("' AND RELEASE_NO ='").concat(quoteSqlText(decodeList[2])).concat("' AND RECEIPT_NO='").concat(quoteSqlText(decodeList[3])).concat("'");
                    // Only the first matching row is used, and its COMPANY, not the company in
                    // dane, goes into the call; no match skips the entry without failing the step.
                    List<Map<String,String>> queryOdp = integration.executeQuery(con, query);
                    if(queryOdp.size()>0)
                    {
                        parameters = new ArrayList<Object[]>();
                        parameters.add(new Object[]{queryOdp.get(0).get("COMPANY"), "IN"});   
                        parameters.add(new Object[]{dane.get("load_id"), "IN"});   
                        parameters.add(new Object[]{dane.get("identity"), "IN"});  
                        parameters.add(new Object[]{dane.get("invoice_no"), "IN"});  
                        parameters.add(new Object[]{decodeList[0], "IN"});   
                        parameters.add(new Object[]{decodeList[1], "IN"});   
                        parameters.add(new Object[]{decodeList[2], "IN"});   
                        parameters.add(new Object[]{decodeList[3], "IN"});   
                        
                        parameters.add(new Object[]{pzList.get(i).getNrPozycji(), "IN"});  
                        
                        parameters.add(new Object[]{pzList.get(i).getNrWagonu(), "IN"});
                        parameters.add(new Object[]{pzList.get(i).getNazwaPoz(), "IN"});
                        parameters.add(new Object[]{pzList.get(i).getIdAwiza(), "IN"});
                        
                        // New quantity and unit price must be numeric strings; both are rounded to
                        // four places.
                        Double ilosc = Double.valueOf(pzList.get(i).getNowaIlosc());
                        ilosc = P00031Util.Round(ilosc,4);

                        Double cenaJd = Double.valueOf(pzList.get(i).getNowaCenaJd());
                        cenaJd = P00031Util.Round(cenaJd,4);
                        //Pobieranie wartosci z bazy (Wartosc powinna miec 4miejsca po przecinku, stosowane w obliczneiach)
                        String wartoscIloscZBazy = pzList.get(i).getWartoscNowaIlosNowaCena();
                        Double match_amount_ = 0d;
                        
                        // The stored value from getWartoscNowaIlosNowaCena is preferred; only a
                        // null or empty one falls back to P00031Util.multiply of the rounded
                        // quantity and price.
                        if(wartoscIloscZBazy == null || wartoscIloscZBazy.compareTo("")==0)
                        {
                            match_amount_ = P00031Util.multiply(ilosc,cenaJd);
                        }
                        else
                        {
                            match_amount_ = Double.valueOf(wartoscIloscZBazy);
                        }
                        
                        match_amount_ = P00031Util.Round(match_amount_,4);
                        // All three amounts go out at scale 4 with half-up rounding.
                        BigDecimal b_ilosc =new BigDecimal(ilosc).setScale(4, BigDecimal.ROUND_HALF_UP);
                        BigDecimal b_cenaJd =new BigDecimal(cenaJd).setScale(4, BigDecimal.ROUND_HALF_UP);
                        BigDecimal b_match_amount_ =new BigDecimal(match_amount_).setScale(4, BigDecimal.ROUND_HALF_UP);
                        
                        parameters.add(new Object[]{b_match_amount_, "IN"});
                        parameters.add(new Object[]{b_ilosc, "IN"});
                        parameters.add(new Object[]{b_cenaJd, "IN"});
                        
                        parameters.add(new Object[]{"NEW", "IN"}); 
                        parameters.add(new Object[]{"proc_result", "OUT"}); 
                        parameters.add(new Object[]{dane.get("commit"), "IN"});
                        String functionName ="Insert_Receipt_Match_Data ";
                        HashMap<String, String> odp = new HashMap<String, String>();
                        odp = IntegrationIFS.executeProcedure(functionName,parameters, con);
                        
                        // Stops at the first failing entry; entries sent before it stay staged.
                        if(odp == null)
                        {
                            log.error("Eksport Pz nr: ".concat(String.valueOf(i)).concat(" - ERROR"));
                            statusEksportu = "Eksport Pz nr: ".concat(String.valueOf(i+1)).concat(" - ERROR");
                            break;
                        }
                        else if(odp.get("proc_result").equalsIgnoreCase("false"))
                        {
                            log.debug("Eksport Pz nr: ".concat(String.valueOf(i)).concat(" - ERROR, odp z IFS: ".concat(odp.get("proc_result"))));
                            statusEksportu = "Eksport Pz nr: ".concat(String.valueOf(i+1)).concat(" - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
                            break;
                        }
                        else
                        {
                            log.debug("Eksport Pz nr: ".concat(String.valueOf(i)).concat(" - OK"));
                        }
                    }
                    else{
                        log.debug("Eksport pominiety, brak wynikow zapytania.");
                    }
                    }
            }
        }
        else if(!fakturaPz) 
            log.debug("Eksport PZ POMINIETO - Faktura nie PZ'towa");
        else 
            log.debug("Eksport PZ POMINIETO - brak podlaczaonych PZ");
        
        return statusEksportu;
    }

    /**
     * Doubles each single quote so the value fits inside a '...' SQL literal: a'b becomes a''b. A
     * null value throws NullPointerException.
     */
    private static String quoteSqlText(String value)
    {
        return value.replace("'", "''");
    }
}
