/*
 * Decides the next routing step of a credit-approval workflow activity and stores it in the
 * process variable dzialanie. The static execute method receives a Shark transaction and the
 * process and activity ids, connects to the engine's execution administration and loads the
 * process context. It then counts the acceptance stages reached, where the final stage counts only
 * after the preliminary one. Where a limit check is needed, it asks CzyKwotaWyzszaOdLimitu whether
 * the accepted amount exceeds the insurance value plus the company limit, and writes the whole
 * context back in one call. Any exception inside execute's try is logged and stored as an "admin"
 * comment on the activity instead of being thrown.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.client.integration.Integration;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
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

/**
 * Holds only static members, so the tool agent calls execute without creating an instance.
 */
public class P0031CheckRightsAndPath
{
	/**
	 * Shared by every method here: trace lines mark the entry to and exit from execute, and debug
	 * lines show the limit-check inputs.
	 */
	public static Logger log = Logger.getLogger(P0031CheckRightsAndPath.class);
	/*
	global_variable name="akceptacjaWstepna" type="string"
	global_variable name="akceptacjaOstateczna" type="string"
	
	global_variable name="limit_spolka" type="long"
	global_variable name="akceptowanyLimit" type="double"
	global_variable name="wartoscUbezpieczenia" type="double"
	
	global_variable name="dzialanie" type="string"
	
	global_variable name="samodzielnaAkceptacja" type="string"
	
	global_variable name="akceptujacyWstepnie" type="string"
	*/
	public static void execute (AppParameter appParameter_transaction, AppParameter appParameter_processId,
					AppParameter appParameter_activityId)
	{
		// The three AppParameter arguments carry the transaction, the process id and the activity
		// id in their the_value field.
		log.trace("*************** kredyt.P0031CheckRightsAndPath *****************");

		// These casts sit outside the try, so an argument of the wrong type throws
		// ClassCastException to the caller and no comment is stored.
		SharkTransaction t = (SharkTransaction)appParameter_transaction.the_value;
		String sProcessId = (String)appParameter_processId.the_value;
		String sActivityId = (String)appParameter_activityId.the_value;

		// Stays null on success; only a non-null value makes the finally block store a comment.
		String sError = null;
		
		try
		{
			// The credentials come from the engine properties with every double quote stripped; a
			// missing property gives null, and the resulting NullPointerException is handled by
			// the catch below.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]","");
						
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// The connection must exist before the activity lookup, which uses the same
			// transaction and administration object.
			ea.connect(t, username, password, "KlientTestowy", null);

			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);
			// Changes to this map reach the process only through set_process_context at the end.
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);


			// Ranges from 0 to 2. With akceptacjaWstepna "Tak" and akceptacjaOstateczna "Nie" it
			// is 1, and with akceptacjaWstepna "Nie" it stays 0 whatever the final flag holds. A
			// null akceptacjaWstepna throws at equals, and that error is recorded through the
			// catch.
			int numerAkceptacji = 0;

			String akceptacjaWstepna = (String)processContextMap.get("akceptacjaWstepna"); 
			String akceptacjaKoncowa = (String)processContextMap.get("akceptacjaOstateczna"); 

			if (akceptacjaWstepna.equals("Tak"))
			{
				numerAkceptacji = numerAkceptacji + 1;
				if (akceptacjaKoncowa.equals("Tak"))
				{
					numerAkceptacji = numerAkceptacji + 1;
				}
			}

			// Read as a Long and unboxed only inside CzyKwotaWyzszaOdLimitu, so a null limit fails
			// only when a limit check actually runs.
			Long parametr = (Long)processContextMap.get("limit_spolka");

			if (numerAkceptacji == 1)
			{
				String idPracownika = (String)processContextMap.get("akceptujacyWstepnie");
				String samodzielnaAkceptacja = (String)processContextMap.get("samodzielnaAkceptacja");
				
				// Stays false when samodzielnaAkceptacja is null or "Nie"; any other value sets it
				// to true.
				Boolean uprawnienie = false; 
				if (samodzielnaAkceptacja != null)
					if (!samodzielnaAkceptacja.equals("Nie"))
					{
						uprawnienie = true;
					}
					else
						uprawnienie = false;
						
				
				// With independent acceptance, the amount check picks "akceptacja holding" or
				// "eksport danych"; without it, the process goes on to "akceptacja ostateczna".
				if (uprawnienie)
				{
					Double wnioskowanaKwota = (Double)processContextMap.get("akceptowanyLimit");
					Double sumaUbezpieczenia = (Double)processContextMap.get("wartoscUbezpieczenia");
					Boolean ponadLimit = CzyKwotaWyzszaOdLimitu(wnioskowanaKwota, sumaUbezpieczenia, parametr);
							
					if (ponadLimit)
						processContextMap.put("dzialanie", "akceptacja holding");
					else
						processContextMap.put("dzialanie", "eksport danych");
				}
				else
					processContextMap.put("dzialanie", "akceptacja ostateczna");
			}
			else if (numerAkceptacji == 2)
			{
				// After both acceptances, the same amount check runs with no
				// independent-acceptance condition.
				Double wnioskowanaKwota = (Double)processContextMap.get("akceptowanyLimit");
				Double sumaUbezpieczenia = (Double)processContextMap.get("wartoscUbezpieczenia");
				Boolean ponadLimit = CzyKwotaWyzszaOdLimitu(wnioskowanaKwota, sumaUbezpieczenia, parametr);
			
				if (ponadLimit)
					processContextMap.put("dzialanie", "akceptacja holding");
				else
					processContextMap.put("dzialanie", "eksport danych");
			}	
		
			// Runs even when numerAkceptacji is 0, in which case dzialanie keeps whatever value it
			// already had.
			wfProcess.set_process_context(t, processContextMap);	
		}
		catch (Exception ex)
		{
			// The stored text is this message followed by the exception's toString. The exception
			// is not rethrown, so the caller sees a normal return.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+ex;
			log.error(ex.getMessage(), ex);
		}
		finally
		{
			if (sError!=null)
			{
				// The comment is saved under user "admin" with the current time in epoch
				// milliseconds and is tied to the process and activity ids.
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
				dbm.addComments(ctComment); //dodanie do bazy danych				
			}
		}
		
		log.trace("*************** kredyt.P0031CheckRightsAndPath finished ********");
	}
	
	
	private static Boolean CzyUprawnionyDoSamodzielnejAkceptacji(Integration integration, String idPracownika, String processId, String activityId)
	{
		Boolean czyUprawniony = false;
		String sError = null;
		String sProcessDefId = "kredyt";

		Connection conn1 = null;
		try
		{
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn1 = dataSource.getConnection();
			Statement stat1 = conn1.createStatement();		
		
			String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processId='"+sProcessDefId+"' AND name='Uprawnienia samodzielnej akceptacji'";
			ResultSet rsWynik1;		
			
			log.debug("Query: "+sQuery);
			rsWynik1 = stat1.executeQuery(sQuery);
			log.debug("Query executed");

			if (rsWynik1.next())
			{
				UserFinder userFinder = FinderFactory.getUserFinder();
				User user = userFinder.findByUserName(idPracownika);
				if(user!=null)
					idPracownika = user.getNumber();
				
				sQuery = rsWynik1.getString("query");
				sQuery = sQuery.replaceAll("@login@", idPracownika);
				
				Connection conn2 = null;
				try
				{		
								
					conn2 = integration.getConnection();				
					
					log.debug("Query: "+sQuery);
					List<Map<String,String>> listWynik2 = integration.executeQuery(conn2, sQuery);
					log.debug("Query executed");

					if (listWynik2.size() == 1)
					{
						if (idPracownika.equals("PRYSIL"))
						{
							czyUprawniony = false;
						}
						else
							czyUprawniony = true;
					}
					else
					{
						sError = "Pobrane z bazy danych IFS informacje o uprawnieniach do akceptacji są niepoprawne. Nie znaleziono żadnego rekordu lub znaleziono ich zbyt wiele.";
						log.error(sError);
					}
				}
				catch (SQLException ex)
				{
					sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych IFS. Pobranie szczegółowych danych zamówienia nie było możliwe. Błąd: "+ex;
					log.error(ex.getMessage(), ex);
				}
				catch( java.lang.ClassNotFoundException ex )
				{
					sError = "Połączenie z bazą danych IFS nie było możliwe ze względu na brak odpowiednich sterowników.";
					log.error(ex.getMessage(), ex);				
				}
				finally
				{
					integration.disconnect(conn2);	
				}
				
			}
			else
			{
				sError = "Szablon zapytania do bazy danych IFS nie jest zdefiniowany w bazie danych. Pobranie danych nie było możliwe.";
				log.error(sError);
			}
			rsWynik1.close();
			stat1.close();
		}
		catch (Exception ex)
		{
			sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych MPM. Błąd: "+ex;
			log.error(ex.getMessage(), ex);		
		}
		finally
		{	
			if (sError != null)
			{
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", sError, lTime);
				dbm.addComments(ctComment); //dodanie do bazy danych	
					
			}
			
			try
			{
				if (conn1 != null)
					conn1.close();
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage(), ex);		
			}
		}

		return czyUprawniony;	
	}
	
	/**
	 * Returns true only when the amount is strictly greater than the insurance plus the limit,
	 * after longValue drops each fraction toward zero. For example, kwota 150000.9, ubezpieczenie
	 * 100000.5 and PARAMETR 50000 compare 150000 > 150000, which is false, so execute picks
	 * "eksport danych". A null argument throws NullPointerException, which execute's catch
	 * records.
	 */
	private static Boolean CzyKwotaWyzszaOdLimitu(Double kwota, Double ubezpieczenie, Long PARAMETR)
	{
		log.debug("Kwota: "+String.valueOf(kwota)+" Ubezpieczenie: "+String.valueOf(ubezpieczenie)+" Parametr: "+String.valueOf(PARAMETR));
		if (kwota.longValue() > (ubezpieczenie.longValue()+PARAMETR))
		{
			return true;
		}
		else
			return false;
	}
}
