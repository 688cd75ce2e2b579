/*
 * Runs as an automated workflow step for outgoing mail. It signs in to the workflow engine with
 * the scheduler account and loads the process context of the given activity. It then sets the mail
 * handling status and registers the contractor in the IFS integration that the context names,
 * using a client template picked from the contractor kind. After that it writes the context back.
 * An ERROR: result or an exception becomes a message, which the finally block saves as a comment
 * on the activity.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031OutMailNewSendToIFS
{

	public static Logger log = Logger.getLogger(P0031OutMailNewSendToIFS.class);

	public static void execute(AppParameter trans, AppParameter processId,
			AppParameter activityId) throws ClassNotFoundException
	{
		log.trace("************************** inoutMail.P0031OutMailSendToIfs ************************");

		// The three tool agent parameters carry the open transaction and the ids of the process
		// and the activity this step runs for.
		SharkTransaction st = (SharkTransaction) trans.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		String sError = null;

		try
		{
			// Double quotes are stripped from the configured credentials, so a property written as
			// "name" gives name.
			String username = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkUsername")
					.replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkPassword")
					.replaceAll("[\"]", "");

			ExecutionAdministration ea = Shark.getInstance()
					.getAdminInterface().getExecutionAdministration();
			ea.connect(st, username, password, "KlientTestowy", null);

			WfActivity currentActivity = SharkFunctions.GetWfActivity(st, ea,
					sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(st);
			Map<String, Object> processContextMap = SharkFunctions
					.GetProcessContext(st, wfProcess);

			// Integracja z IFS wskazana w zmiennej procesu
			String ifs = (String) processContextMap.get("ifs");

			Integration integration = Tools.getIntegration(ifs);

			String potwierdzenie = (String) processContextMap
					.get("wymagane_potwierdzenie_odbioru");
			// Only the exact value TAK means a delivery receipt is awaited; any other value gives
			// the plain sent status.
			if (potwierdzenie.compareTo("TAK") == 0)
			{
				processContextMap.put("status_obslugi_poczty",
						"Poczta wysłana - oczekiwanie na potwierdzenie");
			}
			else
			{
				processContextMap.put("status_obslugi_poczty", "Poczta wysłana");
			}

			// 1. eksport kontrahenta do IFS section

			// Wybor klienta
			String szablon = (String) processContextMap
					.get("szablon_kontrahenta");
			String idSzablonuKlienta = null;
			// A template label other than these three leaves the id null, and registration is
			// still called with it.
			if (szablon.equals("Kontrahent krajowy"))
			{
				idSzablonuKlienta = "WZÓR FIRMY";
			}
			else if (szablon.equals("Kontrahent zagraniczny"))
			{
				idSzablonuKlienta = "WZÓR WDT";
			}
			else if (szablon.equals("Osoba fizyczna"))
			{
				idSzablonuKlienta = "WZÓR OS.F.";
			}

			String wynikEksportu = P0031ImportContractorToIfs
					.zarejestrujKontrahenta(integration, "klient", "poczta_wy",
							idSzablonuKlienta, processContextMap);
			log.debug("Wynik eksportu: " + wynikEksportu);

			// Only results that begin with ERROR: count as failures; anything else is logged and
			// treated as done. For example ERROR:no data gives the comment text no data.
			if (!wynikEksportu.equals("SUCCESS")
					&& wynikEksportu.startsWith("ERROR:"))
			{
				processContextMap.put("status_obslugi_poczty",
						"Wystąpił błąd eksportu kontrahenta do IFS.");
				processContextMap.put("dzialanie", "error");
				sError = wynikEksportu.replace("ERROR:", "");
			}
			// end 1. eksport kontrahenta do IFS section

			wfProcess.set_process_context(st, processContextMap);
		}
		catch (Exception e)
		{
			// An exception skips writing the context back, so no status change reaches the process
			// and only the comment below records it.
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"
					+ e;
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The comment is stored under the admin user with the current time in milliseconds,
			// tied to this process and activity.
			if (sError != null)
			{
				DBManagement dbm = new DBManagement();

				Date dDate = new Date();
				Long lTime = dDate.getTime();

				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId,
						"admin", sError, lTime);
				dbm.addComments(ctComment);
			}
		}

		log.trace("****************** inoutMail.P0031OutMailSendToIfs finished ******************");
	}
}
