/*
 * Handles one automated step of an incoming-mail workflow process. It connects to the Shark
 * execution administration, finds the current activity and its process, and works on a copy of the
 * process context as a map. It builds the recipient list. Then it either accepts a "przekaz"
 * action directly or registers the contractor through P0031ImportContractorToIfs and sets
 * "dzialanie" and "status" from that result. The map is written back to the process. Any error
 * text, from the export result or from an exception, is saved in the finally block as an "admin"
 * comment on the activity.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031InMailSendToIfs {
	public static Logger log = Logger.getLogger(P0031InMailSendToIfs.class);
	/**
	 * Each AppParameter carries its value in the_value: the transaction as a SharkTransaction, and
	 * the process and activity ids as strings.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) {
		log.trace("******************** inoutMail.P0031InMailSendToIfs ********************");
		
		SharkTransaction t = (SharkTransaction)trans.the_value;
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		
		// Stays null unless the export reports an error or an exception occurs, and only a
		// non-null value produces a comment row.
		String sError = null;
		
		try {
			// Double quotes are stripped from the configured value, so a property written as
			// "\"name\"" yields name. A missing property makes getProperty return null, and the
			// call then throws into the catch below.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// The connection has to be open before GetWfActivity, which looks the activity up
			// through this same administration object.
			ea.connect(t, username, password, "KlientTestowy", null);
			
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			
			// The container of the activity is its process, whose context is read here and
			// replaced later through set_process_context.
			WfProcess wfProcess = currentActivity.container(t);
			
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
	    	
	    	String ifs = (String)processContextMap.get("ifs");
	    	// The context value "ifs" selects the integration; it is used only by the contractor
	    	// registration below.
	    	Integration integration  = Tools.getIntegration(ifs);
	    	
	    	
	    	/* *** Pobranie osoby odbioru z grupy osób *** */
	    	
	    	String dzial = (String) processContextMap.get("odbiorcaPocztyDzial");
	    	String odbiorca = (String) processContextMap.get("odbiorcaPocztyOsobaId");
			
			String listaOdbiorcow = "";
			StringBuilder listaOdbiorcowBuilder = new StringBuilder();
			
			// An empty person id means the whole unit receives the mail. The user names found for
			// unit dzial are joined with ";", so users a and b give "a;b", and a unit with no
			// users gives "".
			if(odbiorca.equals("")){
		        UserFinder userFinder = FinderFactory.getUserFinder();

		        List<User> users = userFinder.findByOU(dzial);
		        
		        for (User user : users) {
		        	if(listaOdbiorcowBuilder.length()>0)listaOdbiorcowBuilder.append(";");
		        	listaOdbiorcowBuilder.append(user.getUserName());
				}
		        
		        listaOdbiorcow = listaOdbiorcowBuilder.toString();
			}
			else{
				listaOdbiorcow = odbiorca;
			}
			
			// Set in both branches, either to the single chosen person or to the joined list.
			processContextMap.put("osobyOdbierajace", listaOdbiorcow);
			
			// Sprawdzamy wybrane działanie - "przekaz" pomija rejestrację kontrahenta w IFS
			String dzialanie = (String) processContextMap.get("dzialanie");
			
			if(dzialanie.equals("przekaz"))
			{
				processContextMap.put("dzialanie", "ok");
		    	
	    	}
			else {
				 
			
			
					String szablon = (String) processContextMap.get("szablon_kontrahenta");
					String idSzablonuDostawcy = null;
					
					// Each of the three template labels maps to one template id. Any other label
					// leaves the id null, and null is passed on as is.
					if( szablon.equals("Kontrahent krajowy")) {
						idSzablonuDostawcy = "WZÓR FIRMA" ;
						
					}
					else if( szablon.equals("Kontrahent zagraniczny")){
						idSzablonuDostawcy = "WZÓR_WNT" ;
					}
					else if(szablon.equals("Osoba fizyczna")){
						idSzablonuDostawcy = "WZÓR OS.F.";
					}
					
					
					
					/* Rejestracja kontrahenta w IFS */
			
				
						String wynikEksportu = P0031ImportContractorToIfs.zarejestrujKontrahenta(integration, "dostawca", "poczta_wch", idSzablonuDostawcy,processContextMap);
					
					
					// Only "SUCCESS" and results starting with "ERROR:" are handled. Any other
					// result leaves "dzialanie" and "status" as they were and records no error.
					if(wynikEksportu.equals("SUCCESS")){
				    	processContextMap.put("dzialanie", "ok");
						
						String czySkanowany = (String)processContextMap.get("podlegaSkanowaniu");
						
						// The comparison ignores case, so "TAK" or "Tak" also selects the scanning
						// status.
						if(!czySkanowany.equalsIgnoreCase("tak")){
							processContextMap.put("status", "Zarejestrowane bez skanowania");
				    	}
						else {
							processContextMap.put("status", "Zarejestrowane i przekazane do skanowania");
				    	}			
						
					}			
					
					else if (wynikEksportu.startsWith("ERROR:")){
						
						processContextMap.put("status", "Wystąpił błąd eksportu kontrahenta do IFS.");
				    	processContextMap.put("dzialanie", "error");
				    	
				    	// Removes the prefix so only the message is stored, e.g. "ERROR:timeout"
				    	// becomes "timeout".
				    	sError = wynikEksportu.replace("ERROR:", "");
				    	
					}
						
		        	
				}
			

	    	// Reached only when nothing above threw, so an exception leaves the stored process
	    	// context unchanged.
	    	wfProcess.set_process_context(t, processContextMap);	
	    	
		} catch (Exception e) {
			// The stored text is the fixed message followed by the exception's toString, class
			// name included.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+ e;
			log.error(e.getMessage(), e);
		} 
		finally
		{
			//Obsługa błędów
			if(sError != null)
			{
				DBManagement dbm = new DBManagement();
				
				Date dDate = new Date();
				Long lTime = dDate.getTime();

				// The comment is tied to this process and activity, authored as "admin", and
				// stamped with the current time in epoch milliseconds.
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
				
				dbm.addComments(ctComment);												
			}			
		}
		
		log.trace("******************** inoutMail.P0031InMailSendToIfs finished********************");
	}
	
}
