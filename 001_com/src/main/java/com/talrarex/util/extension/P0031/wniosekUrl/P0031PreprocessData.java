/*
 * Prepares the process context of a leave-request workflow. It fills the applicant and employee
 * fields from the submitter id, derives a company code from that id and loads the employee's
 * remaining leave-day counts from an external integration database. execute runs as a Shark
 * tool-agent step: it connects an administration session, reads the process context, edits it and
 * writes it back in one piece. PobierzIlosciDniUrlopu reads a stored SQL template from the
 * workflow database, fills in the user number, company and year, and runs the query over the
 * Integration connection. Failures are recorded as a process comment rather than rethrown.
 */
package com.talrarex.util.extension.P0031.wniosekUrl;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.client.util.Utils;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031PreprocessData {
	public static Logger log = Logger.getLogger(P0031PreprocessData.class);
	/**
	 * The three parameters carry the Shark transaction and the ids of the running process and
	 * activity. Every later Shark call reuses the same transaction t.
	 */
	public static void execute(AppParameter p_trans, AppParameter p_processId, AppParameter p_activityId) {
		log.trace("*************** P0031PreprocessData *****************");		
		SharkTransaction t = (SharkTransaction) p_trans.the_value;
		String sProcessId = (String) p_processId.the_value;
		String sActivityId = (String) p_activityId.the_value;
		
		String sError = null;
		
		// Credentials come from the scheduler tool-agent properties, with every double quote
		// removed. If a property is missing, the call throws here, and the catch below turns the
		// exception into a process comment.
		try		{
			//pobierania danych potrzebnych do otworzenia sesji
			String username = Shark.getInstance().getProperties().
					getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().
					getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			
			//Pobranie obiektu ExecutionAdministration
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// The session must be connected before GetWfActivity is called, because that call uses
			// ea to resolve the activity within this transaction.
			ea.connect(t, username, password, "KlientTestowy", null);
			
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);
			
			// The map is edited in place and is only persisted by set_process_context at the end.
			// An exception before that point leaves the stored context unchanged.
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);

			// Pobranie domyślnych danych
			String ifs = (String) processContextMap.get("ifs");
			Integration integration = Tools.getIntegration(ifs);
			
			// Jeśli zewnętrzne źródło pozwala, ustawia dane o składającym
			String skladajacy = (String) processContextMap.get("idSkladajacego");

			processContextMap.put("daneSkladajacego", Utils.GetRealUserName(skladajacy) );
			
			// Daję je również do odpowiednich pól idPracownik - daneSkladającego i spółka
			processContextMap.put("idPracownika", skladajacy);
			processContextMap.put("danePracownika", Utils.GetRealUserName(skladajacy) );
			
			// Wydobywam spółkę ze skladającego.
			String spolka = skladajacy.substring(0, 2).toUpperCase();
			
			// The company code is the first two characters of the submitter id, upper-cased. For
			// example, zl0042 gives ZL, which is then mapped to ZŁ. An id shorter than two
			// characters throws StringIndexOutOfBoundsException, which the outer catch handles.
			if( spolka.equals("ZL") )
				spolka = "ZŁ";
			else if( spolka.equals("WL") )
				spolka = "WŁ";
			
			processContextMap.put("spolka", spolka);
			
			// Pobieram ilości urlopu
			String idPracownika = (String) processContextMap.get("idPracownika");
			// idPracownika was set to the submitter just above, so the balances are read for the
			// submitter.
			String[] ilosciDni = PobierzIlosciDniUrlopu( integration, spolka, idPracownika );
			
			// On a lookup failure the four balances are set to "0" so the form still has values,
			// and the context is still saved. The user sees the problem only through the process
			// comment.
			if( ilosciDni == null )
			{
				sError = "Pobranie ilości dostępnego urlopu dla użytkownika " +
						idPracownika+" w spółce "+spolka+" nie powiodło się, " +
								"ponieważ w tabeli IFS nie ma takich danych, " +
								"lub brakuje numeru użytkownika do powiązania z IFS.";
				
				processContextMap.put("t1_wypoczynkowyZalegly", "0");
				processContextMap.put("t1_wypoczynkowyBiezacy", "0");
				processContextMap.put("t1_wypoczynkowyNaZadanie", "0");
				processContextMap.put("t1_okolicznosciowy", "0");
			}
			else
			{
				processContextMap.put("t1_wypoczynkowyZalegly", ilosciDni[0]);
				processContextMap.put("t1_wypoczynkowyBiezacy", ilosciDni[1]);
				processContextMap.put("t1_wypoczynkowyNaZadanie", ilosciDni[2]);
				processContextMap.put("t1_okolicznosciowy", ilosciDni[3]);
			}
			
			// Zapisuje dane procesowe do bazy.
			wfProcess.set_process_context(t, processContextMap);
		}
		catch(Exception e)
		{
			// The exception's toString is appended, so the comment shows both its class and its
			// message.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
			log.error(e.getMessage(), e);
		}
		finally{
			//sprawdzenie czy nie należy dodać błędu do komentarza procesu.
			if(sError!=null)
			{
				// This runs after a lookup failure and after any caught exception. The comment is
				// attached to this process and activity, authored as admin and timestamped with
				// the current time in milliseconds.
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				
				CommentsTable ctComment = new CommentsTable(
											sProcessId, sActivityId,
											"admin", sError, lTime);
				dbm.addComments(ctComment);
			}
		}
		log.trace("*************** P0031PreprocessData finished ********");
	}
	
	/**
	 * Returns four strings in the order backlog, current, on-demand and occasional leave, or null
	 * on any failure. A returned array can still hold null entries if the single result row has no
	 * value under one of the column keys.
	 */
	public static String[] PobierzIlosciDniUrlopu(Integration integration, 
			String spolka, String idPracownika)
	{
		String sProcessDefId = "wniosekUrl";
		Connection conn1 = null;
		Boolean error = false;
		
		Date data = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		// rok is the four-digit year of the current date, substituted for @rokWniosku@ in the
		// template.
		String rok = sdf.format(data);
		
		// Dni będą zwrócone w jednej tablicy Stringów
		// Kolejność: [zaległy][bieżący][na żądanie][okolicznościowy]
		String[] pobraneDane = new String[4];
		
		try{
			// Pobranie połączenia do bazy Workflow TalraRex (nie IFS)
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn1 = dataSource.getConnection();
			Statement stat1 = conn1.createStatement();
	
			// Pobiera zapytanie
			String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE " +
								"processid='"+sProcessDefId+"' AND name='Dostępne urlopy'";
			log.debug(sQuery);
			ResultSet rsWynik1 = stat1.executeQuery(sQuery);
			log.debug("Query executed");
				
			// Only the first matching template row is used. If there is none, the method fails
			// without opening the integration connection.
			if( rsWynik1.next() ){
				sQuery = rsWynik1.getString("query");
					
				// Formuje nowe połaczenie do bazy IFS  (conn1 powinno się zamknąć)
				Connection conn2 = null;
				try{					
					conn2 = integration.getConnection();
					
					/* Sprawdzenie powiązania użytkownika
					 * jeśli występuje, pobierz o nim informacje z bazy.
					 * Zamień w zapytaniu wszystkie parametry(na sztywno), 
					 * nastepnie wykonaj
					 */
					DBManagement dbm = new DBManagement();
					UserFinder userFinder = FinderFactory.getUserFinder();
					User user = userFinder.findByUserName(idPracownika);
					
					String sNumber = null;
					
					if( user!=null ){
						sNumber = user.getNumber();
					}
					
					// A missing or empty user number means the employee cannot be matched in the
					// external system, so no query is sent.
					if( sNumber!=null && !sNumber.equals("") ){
						
						// Every occurrence of each placeholder is replaced as text. replaceAll
						// treats the first argument as a regex, and these placeholders contain no
						// special characters.
						sQuery = sQuery.replaceAll("@userNumber@", sNumber);
						sQuery = sQuery.replaceAll("@company@", spolka);
						sQuery = sQuery.replaceAll("@rokWniosku@", rok);
						
						log.debug(sQuery);
						
						List<Map<String,String>> listWynik2 = integration.executeQuery(conn2, sQuery);
						
						log.debug("Query executed.");
						
						// Exactly one row is required; both zero rows and several rows count as
						// failure.
						if( listWynik2.size()==1 ){
							Map<String, String> mapWynik2 = listWynik2.get(0);
							
							pobraneDane[0] = mapWynik2.get("URLOPZALEGLY");
							pobraneDane[1] = mapWynik2.get("URLOPBIEZACY");
							pobraneDane[2] = mapWynik2.get("URLOPNAZADANIE");
							pobraneDane[3] = mapWynik2.get("URLOPOKOLICZNOSCIOWY");
						}
						else{
							log.error("Pobrane z IFS dane są nie poprawne. Brak lub zdyt wiele rekordów.");
							error = true;
						}
					}
					else{
						log.error("Wybrany użytkownik nie może zostać powiązany z użytkownikiem systemu IFS.");
						error = true;
					}
				}
				catch(SQLException e){
					log.error(e.getMessage(), e);
					error = true;
				} catch (ClassNotFoundException e) {
					log.error(e.getMessage(), e);
					error = true;
				} finally{
					// This runs even when getConnection threw, in which case disconnect receives
					// null.
					integration.disconnect(conn2);
				}
			}
			else{
				log.error("Błąd pobierania danych z bazy talrarex.");
				error = true;
			}
			rsWynik1.close();
			stat1.close();
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
			error = true;
		}
		finally{
			// conn1 is closed on every path. A failure while closing is only logged and does not
			// change the result.
			if( conn1!=null ){
				try{
					conn1.close();
				}
				catch(Exception e){
					log.error(e.getMessage(), e);
				}
			}
		}
		
		if( error )
			return null;
		
		return pobraneDane;
	}
}
