/*
 * Sends an invoice's payment plan from a workflow process to IFS and moves the process on
 * according to the result. execute reads the process context and checks a status table, keyed by
 * process id, to see whether the invoice was already fully authorized for payment. If it was not,
 * execute exports the plan, either through a web service (IFS9 integration) or through stored
 * procedures on a database connection (IFS integration). The outcome goes into the akcja parameter
 * as "blad", "ok" or "zakoncz". When the export succeeds or is skipped, the context gets the next
 * assignee, and once the context is found a process comment records the final status text.
 * Update_Payment_Plan and Update_Payments each wrap one IFS procedure call and turn its
 * proc_result into a status string.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.ImportPurInvoicesMethods;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PrzeslaniePlanuPlatnosciDoIFS {
	
	public static Logger	    log				= Logger.getLogger(PrzeslaniePlanuPlatnosciDoIFS.class);
	/**
	 * Each AppParameter is read through the_value, and akcja is also the output naming the next
	 * workflow step. The method returns early without any comment when the process context is
	 * missing. After that point every path, including an exception, ends in the finally block,
	 * which closes the connection and records status as a comment.
	 */
	public static void execute(
			AppParameter processId,
			AppParameter activityId,
			AppParameter transaction,
			AppParameter akcja) {
	    
		log.trace("************************* PrzeslaniePlanuPlatnosciDoIFS execute() ********************");
		
		Map<String, Object> conntextMap = ServiceFactory.getProcessService().getProcessContext(processId.the_value.toString());
		
        if(conntextMap == null) {
        	
        	log.error("Blad podczas pobierania conntextMap");
        	return;
        }
        
        String sProcessId = processId.the_value.toString();
		String sActivityId = activityId.the_value.toString();
		
		// This upper-cased invoice number is the value written into a new status-table row.
		String 	nrFaktury = conntextMap.get("nrfak").toString().toUpperCase();
		String  ifs = (String) conntextMap.get("ifs");
		// The ifs context value selects the integration, and its concrete class decides below
		// which export path runs.
		Integration integration = Tools.getIntegration(ifs);
		
		ArrayList <HashMap <String, Object>> firstResult = null;
        
		Connection con = null;
		String status = "";
		
		// Set only when the status table shows the invoice already fully authorized, which sends
		// execution to the skip branch at the end.
		boolean pomijamyEksport = false;
		try{
			String ifsLoadID = null;
			try{
				log.debug("Sprawdzenie czy w tabeli pm_cust_zlomrex_fak_stat jest informacja o pełnym zautoryzowaniu do platnosci");
				
				// The process id is escaped because it is concatenated into the SQL text, and only
				// the first returned row is read.
				String sQuery = "select fak_zautoryzowana_do_plat, ifs_load_id from pm_cust_zlomrex_fak_stat where processid='".concat(escapeSqlLiteral(sProcessId)).concat("'");
				
				firstResult = P00031Util.executeQuery(sQuery);

				if(firstResult.size() == 0){
					
					log.debug("Brak wynikow w tabeli pm_cust_zlomrex_fak_stat, kontynuujemy ksiegowanie");
					
				}else{
					String fakZautoryzowana = firstResult.get(0).get("fak_zautoryzowana_do_plat").toString();
					if(fakZautoryzowana.compareToIgnoreCase("Tak") == 0){
						
						log.debug("Faktura zostala wczesniej w pelni zautoryzowana do platnosci. PRZERYWAMY przesylanie planu platnosci");
						pomijamyEksport = true;
					}else{
						
						// A load id stored by an earlier run is reused for the IFS path; otherwise
						// the export below takes it from the context.
						ifsLoadID = firstResult.get(0).get("ifs_load_id").toString();
						log.debug("Faktura nie byla wczesniej w pelni autoryzowana do platnosci, kontynuujemy przesylanie planu platnosci. ifsLoadID = ".concat(ifsLoadID));
					}
				}
			}catch(Exception e){
				
				// A failing lookup does not stop the export: pomijamyEksport stays false and
				// ifsLoadID stays null.
				log.error(e.getMessage() , e);
				log.debug("Nie pomijamy dalszego przesylania planu platnosci");
			}
			
			if(!pomijamyEksport){
				
				// Stays "blad" unless a branch below ends with status "ok".
				akcja.the_value="blad"; // domyślnie
				
				log.debug("Analiza procesu o nr: "+conntextMap.get("nrfak").toString().toUpperCase());

				// Opened for both integration branches and closed in the finally block.
				con = integration.getConnection();
				
				if(integration instanceof IntegrationIFS9){
					
					HashMap <String, Object> dane = ImportPurInvoicesMethods.prepareDataForExport(conntextMap, sActivityId);
					CMpmPurchaseOrderServiceServiceStub.Load loadParam =
							ImportPurInvoicesMethods.PrepareImportPurInvoicesForPaymentUpdate(dane);
					// A null load means there is nothing to send, and that counts as success.
					if (loadParam != null){
						
						CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesResponseE importPurInvoicesResponseE =
								ImportPurInvoicesMethods.invokeService(loadParam, Tools.DateToCalendar((Date) dane.get("transaction_date")));
						// When the send mode is TEST the response is not checked and the run ends
						// as an error, so the process does not advance on a test send.
						if(ImportPurInvoicesMethods.SEND_STATUS.compareToIgnoreCase("TEST")==0)
							status = "BŁĄD podczas przetwarzania danych: Wysłanie tetsowe";
						else {
							// Success depends only on whether the response carries an error
							// message; the loadId returned here is logged but not kept.
							if(!importPurInvoicesResponseE.isLoadErrMsgInfoSpecified()){
								String info = importPurInvoicesResponseE.getVoucherInfo();
								String loadId = importPurInvoicesResponseE.getLoadId();
								
								status = "ok";
								log.info("Result Success, voucher:" + info);
								log.info("Result Success, loadid:" + loadId);
								log.info("Details:" + importPurInvoicesResponseE.getLoadStatusInfo());
							} else {
								status = "BŁĄD podczas przetwarzania danych: ".concat(importPurInvoicesResponseE.getLoadErrMsgInfo());
							}
							// These four log lines run for both outcomes.
							log.info("Result Error:" + importPurInvoicesResponseE.getLoadErrMsgInfo());
							log.info("Result Status info:" + importPurInvoicesResponseE.getLoadStatusInfo());
							log.info("Result Voucher info:" + importPurInvoicesResponseE.getVoucherInfo());
							log.info("Result LoadId:" + importPurInvoicesResponseE.getLoadId());
						}
					} else {
						
						log.debug("Eksport tabeli platnosci POMINIETO");
						status = "ok";
					}
					
				}else if(integration instanceof IntegrationIFS){
					
					HashMap <String, Object> dane = new HashMap <String, Object>();
					dane.put("company", conntextMap.get("spolka"));
					
					// Load id precedence: the test flag forces "test", then a value stored in the
					// status table, then the one in the process context.
					if (WeryfikacjaIKsiegowanieFakturyWIfs.test) {
						
						ifsLoadID = "test";
					} else if(ifsLoadID == null){
						
						ifsLoadID  = conntextMap.get("ifs_load_id").toString();
					} 
					
					dane.put("load_id", ifsLoadID);
					dane.put("commit", "TRUE");
					dane.put("term_plat_tab", conntextMap.get("t2datplat"));
					dane.put("kwota_plat_tab", conntextMap.get("t2kwota"));
					dane.put("autoryzacja_tab", conntextMap.get("t2zautory"));
					dane.put("invoice_no", conntextMap.get("nrfak").toString().toUpperCase());
					dane.put("identity", conntextMap.get("dostawca"));
					dane.put("currency", conntextMap.get("waluta"));
					dane.put("curr_rate", conntextMap.get("kurs"));
					dane.put("invoice_type", conntextMap.get("idfak"));
					// Plan rows are inserted first; if that reports anything but "ok" (in any
					// case), its text stays as the final status and the plan update is not called.
					status = WeryfikacjaIKsiegowanieFakturyWIfs.Insert_Ext_Paym_Plan_Row_Data(dane, con);
						
					if (status.equalsIgnoreCase("ok") && !pomijamyEksport){
						
						// On success this returns "Ok", which the case-insensitive check below
						// accepts.
						status = Update_Payment_Plan(dane, con);
					}
				}
				
				// Any other integration type leaves status empty, so akcja stays "blad" and the
				// context is not saved.
				if(status.equalsIgnoreCase("ok")){
					
					status = "Poprawnie zaaktualizowano plan płatności";
					akcja.the_value="ok";
						
					try{
						
						double lacznaKwDoPlat = 0;
						
						// Both columns are ";"-separated and read by the same index.
						// "Autoryzowane;Nie;Korekta" with "100.00;50.00;-20.00" gives 80.00. A
						// shorter amount list or a bad number lands in the catch below, and
						// akcja stays "ok".
						String [] auryzacjaTab = conntextMap.get("t2zautory").toString().split(";");
						String [] kwotaDoPlatTab = conntextMap.get("t2kwota").toString().split(";");
						
						for(int i = 0;i< auryzacjaTab.length ;i++){
							
							if(auryzacjaTab[i].compareToIgnoreCase("Autoryzowane") == 0|| 
									auryzacjaTab[i].compareToIgnoreCase("Korekta") == 0){
								
								lacznaKwDoPlat += Double.valueOf(kwotaDoPlatTab[i].toString());
							}
						}
						
						// Both values pass through P00031Util.Round with 2 before the exact ==
						// comparison, so only the rounded results have to match.
						double wartoscBrutto = Double.valueOf(conntextMap.get("kwbrutto").toString());
						
						wartoscBrutto = P00031Util.Round(wartoscBrutto, 2);
						lacznaKwDoPlat = P00031Util.Round(lacznaKwDoPlat, 2);
						
						if(lacznaKwDoPlat == wartoscBrutto){
							
							log.debug("Laczna kwota z tabeli platnosci jest rowna kwocie brutto");
							// A fully authorized plan ends the process. The 'Tak' flag written
							// below makes later runs skip the export at the status check above.
							akcja.the_value="zakoncz";
							
							try{
								
								log.debug("Uaktualniam tabele pm_cust_zlomrex_fak_stat");

								String sQuery = "";
								// A row found by the earlier lookup is updated. With no row, or a
								// failed lookup where firstResult may still be null, a row is
								// inserted that also sets fak_zaksiegowana to 'Tak'.
								if(firstResult != null && firstResult.size() != 0){
									
									sQuery = "UPDATE pm_cust_zlomrex_fak_stat SET fak_zautoryzowana_do_plat='Tak' WHERE processid='@processid@'";
									sQuery = sQuery.replace("@processid@", escapeSqlLiteral(sProcessId));
								}else{
									
									log.debug("Brak informacji o wczesniejszym ksiegowaniu w tabeli: pm_cust_zlomrex_fak_stat. Dodajemy wpis");
									
									sQuery = "INSERT INTO pm_cust_zlomrex_fak_stat (nr_fak, fak_zaksiegowana, ifs_load_id, fak_zautoryzowana_do_plat, processid)"
											.concat("VALUES ('@nr_fak@', 'Tak', '@ifs_load_id@', 'Tak', '@processid@')");
									sQuery = sQuery.replace("@nr_fak@", escapeSqlLiteral(nrFaktury))
												   .replace("@ifs_load_id@", escapeSqlLiteral(ifsLoadID))
												   .replace("@processid@", escapeSqlLiteral(sProcessId));
								}
								
								P00031Util.executeUpdateQuery(sQuery);
								
							}catch(Exception e){
								
								// A failed status-table write is only logged, and akcja keeps
								// "zakoncz".
								log.error(e.getMessage() , e);
								log.debug("Nie pomijamy dalszego ksiegowania");
							}
						} else {
							
							log.debug("Laczna kwota do platnosci nie jest rowna kwocie brutto. Laczna kwota z tabeli: ".
									concat(String.valueOf(lacznaKwDoPlat)).
									concat(" Kwota brutto: ".concat(String.valueOf(wartoscBrutto))));
						}
						
					} catch(Exception e) {
						
						log.error("Blad podczas porownywania kw. brutto z laczna kw. do platnosci: "+e.getMessage(), e);
					}


					// Runs for every "ok" status, whether or not the plan is fully authorized: the
					// next assignee becomes weryfikujacy3 and the whole context map is written
					// back.
					conntextMap.put("assignment", conntextMap.get("weryfikujacy3"));
					conntextMap.put("statzatwierdz","Zaakceptowano do płatności");
					
					ServiceFactory.getProcessService().setProcessContext(processId.the_value.toString(), conntextMap);	
				}
				
			} else {
				
				// The skip path makes the same context update as a successful export and ends the
				// process.
				conntextMap.put("assignment", conntextMap.get("weryfikujacy3"));
				conntextMap.put("statzatwierdz","Zaakceptowano do płatności");
					
				ServiceFactory.getProcessService().setProcessContext(processId.the_value.toString(), conntextMap);	
				
				status = "Pominięto eksport tabeli płatności";
				akcja.the_value = "zakoncz";
			}
			
		} catch (Exception e) {
			
			// String.valueOf guards a null message. The return still runs the finally block, so
			// this error text becomes the process comment.
			status = "BŁĄD podczas ładowania danych: ".concat(String.valueOf(e.getMessage()));
			log.error(e.getMessage(), e);
			akcja.the_value="blad";
			return;
		} finally {
			
			// con is null when the export was skipped or failed before a connection was obtained.
			if(con != null){
				integration.disconnect(con);
			}
		    CommentService commentService = ServiceFactory.getCommentService();
		    
		    Comment comment = new Comment();
		    comment.setActivityId(activityId.the_value.toString());
		    comment.setProcessId(processId.the_value.toString());
		    comment.setTimestamp(new Date().getTime());
		    // Every comment from this step is recorded under the fixed user "admin".
		    comment.setUserId("admin");
		    comment.setComment(status);
		    
		    commentService.createComment(comment);
		}
	}
	
	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal; O'Brien becomes
	 * O''Brien. Null passes through as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Calls the IFS procedure Update_Payment_Plan with company, load id, invoice type, invoice
	 * number and identity, in that order, plus an OUT slot named proc_result whose value is read
	 * back from the returned map. A null map, or a result of "false" or "err" in any case, gives
	 * an error text; any other result gives "Ok". Exceptions from the call propagate to the
	 * caller.
	 */
	public static String Update_Payment_Plan(HashMap <String, Object> dane, Connection con) throws Exception{

		String status = "ok";
		ArrayList <Object []> parameters = new ArrayList <Object []> ();
		
		parameters.add(new Object[]{dane.get("company"), "IN"});
		parameters.add(new Object[]{dane.get("load_id"), "IN"});
		parameters.add(new Object[]{dane.get("invoice_type"), "IN"});
		parameters.add(new Object[]{dane.get("invoice_no"), "IN"});
		parameters.add(new Object[]{dane.get("identity"), "IN"});
		parameters.add(new Object[]{"proc_result", "OUT"});
		
		String functionName = "Update_Payment_Plan";
		HashMap <String, String> odp = IntegrationIFS.executeProcedure(functionName, parameters, con);
		
		if (odp == null) {
			
			log.error("Aktualizacja planu płatności - ERROR");
			status = "Aktualizacja planu płatności - ERROR";
		} else if (odp.get("proc_result").equalsIgnoreCase("false")
				|| odp.get("proc_result").equalsIgnoreCase("err")) {
			
			log.error("Aktualizacja planu płatności - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
			status = "Aktualizacja planu płatności - ERROR, odp z IFS: ".concat(odp.get("proc_result"));
		} else {
			
			log.debug("Aktualizacja planu płatności - OK");
			status = "Ok";
		}
		
		return status;
	}
	
	/**
	 * Same pattern for the procedure Update_Payments, whose parameters are company, load id, the
	 * proc_result OUT slot and the commit flag, in that order. Its status texts match those of
	 * Update_Payment_Plan.
	 */
	public static String Update_Payments(HashMap <String, Object> dane, Connection con) throws Exception{

		String status = "ok";
		ArrayList <Object []> parameters = new ArrayList <Object []> ();
		
		parameters.add(new Object[]{dane.get("company"), "IN"});
		parameters.add(new Object[]{dane.get("load_id"), "IN"});
		parameters.add(new Object[]{"proc_result", "OUT"});
		parameters.add(new Object[]{dane.get("commit"), "IN"});
		
		String functionName = "Update_Payments";
		HashMap <String, String> odp = IntegrationIFS.executeProcedure(functionName, parameters, con);
		
		if (odp == null) {
			
			log.error("Aktualizacja planu płatności - ERROR");
			status = "Aktualizacja planu płatności - ERROR";
		} else if (odp.get("proc_result").equalsIgnoreCase("false")
				|| odp.get("proc_result").equalsIgnoreCase("err")) {
			
			log.error("Aktualizacja planu płatności - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
			status = "Aktualizacja planu płatności - ERROR, odp z IFS: ".concat(odp.get("proc_result"));
		} else {
			
			log.debug("Aktualizacja planu płatności - OK");
			status = "Ok";
		}
		
		return status;
	}
}
