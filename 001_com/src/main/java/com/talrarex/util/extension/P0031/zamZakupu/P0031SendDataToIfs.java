/*
 * Settles the accept-or-reject decision on a purchase order held in a workflow process with a
 * remote system, then writes the outcome back into the process context. `execute` reads the order
 * number and chosen action from the context and first checks a local table for a status recorded
 * by an earlier run. If one is found, the outcome comes from that status alone. Otherwise the
 * decision goes out through a stored-procedure call or a web-service call, depending on the
 * integration type, and successful results are stored locally. Any error text is attached to the
 * activity as a comment.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.SharkFunctions;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.PurchaseOrderMethods;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031SendDataToIfs {

	public static Logger log = Logger.getLogger(P0031SendDataToIfs.class);

	/**
	 * Tool-agent entry point: each `AppParameter` carries its real value in `the_value`, which is
	 * cast to the transaction and to the process and activity ids.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) {
		SharkTransaction t = (SharkTransaction) trans.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		String sError = null;

		log.info("*************** P0031SendDataToIfs execute *****************");
		try {
			// The scheduler credentials are read from the engine properties with any double quotes
			// removed, then used to open an administrative session in the caller's transaction.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);

			// The process that owns the activity is fetched here so the updated context can be
			// written back to it at the end.
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);

			// Pobieranie wartosci atrybutow
			Map<String, Object> processContextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);

			// The `ifs` context value chooses the integration, and its runtime type later picks
			// which of the two call branches runs.
			String ifs = (String) processContextMap.get("ifs");
			Integration integration = Tools.getIntegration(ifs);

			log.debug("Uruchamiam gc");
			Runtime r = Runtime.getRuntime();
			r.gc();
			log.debug("gc wykonano");

			String sDzialanie = (String) processContextMap.get("dzialanie");

			// Only the exact value `AKCEPTUJ` counts as acceptance (1); every other value is sent
			// as a rejection (0).
			int czyZaakceptowano = 0;
			if (sDzialanie.equals("AKCEPTUJ"))
				czyZaakceptowano = 1;
			else
				czyZaakceptowano = 0;

			String numerZZ = (String) processContextMap.get("nrZZ");

			String statusWyslanyWczesniej = SprawdzCzyWyslanoWczesniej(numerZZ);

			log.debug("statusWyslanyWczesniej:" + statusWyslanyWczesniej);

			// A non-empty stored status skips the remote call entirely. For example, stored
			// `Released` with acceptance gives `Zatwierdzone`, and stored `Cancelled` with
			// rejection gives `Anulowane`. Stored `Released` with rejection is an error. Any other
			// combination, such as stored `Cancelled` with acceptance, falls to the last error
			// branch.
			if (statusWyslanyWczesniej != null && statusWyslanyWczesniej.compareTo("") != 0) {

				if ((statusWyslanyWczesniej.compareTo("Released.") == 0 || statusWyslanyWczesniej.compareTo("Released") == 0) && czyZaakceptowano == 1) {
					processContextMap.put("status", "Zatwierdzone");
					processContextMap.put("dzialanie", "UDANY EKSPORT");
				} else if ((statusWyslanyWczesniej.compareTo("Released.") == 0 || statusWyslanyWczesniej.compareTo("Released") == 0) && czyZaakceptowano == 0) {
					processContextMap.put("status", "Błąd przesyłu danych");
					processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					sError = "Zamówienie zostało wcześniej zaakceptowane i nie można go anulować. Należy jeszcze raz zakaceptować to zamówienie.";
				} else if ((statusWyslanyWczesniej.compareTo("Cancelled.") == 0 || statusWyslanyWczesniej.compareTo("Cancelled") == 0) && czyZaakceptowano == 0) {
					processContextMap.put("status", "Anulowane");
					processContextMap.put("dzialanie", "UDANY EKSPORT");
				} else {
					processContextMap.put("status", "Błąd przesyłu danych");
					processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					sError = "Zamówienie zostało wcześniej anulowane i nie można go zaakceptować. Należy jeszcze raz anulować to zamówienie.";
				}
			} else {
				String functionName = "WORKFLOW_ACCEPTED";
				String packageName = "ifsapp.MPM_PURCHASE_ORDER_API";

				HashMap<String, String> hmResult = null;

				Connection con = null;

				try {
					// The connection is opened for both branches but is only passed to the
					// stored-procedure call; the `finally` block below releases it.
					con = integration.getConnection();

					// Wywolywanie metody PL/SQL do zatwierdzania/odrzucania ZZ w IFS
					if (integration instanceof IntegrationIFS) {
						ArrayList<Object[]> parameters = new ArrayList<Object[]>();

						// The parameters are positional: order number, the 0/1 flag, and an OUT
						// placeholder whose value is read back from the result map under the key
						// `MSG_`.
						parameters.add(new Object[]{numerZZ, "IN"});
						parameters.add(new Object[]{czyZaakceptowano, "IN"});
						parameters.add(new Object[]{"MSG_", "OUT"}); // string z komunikatem o przebiegu procedury

						hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
					} else if (integration instanceof IntegrationIFS9) {
						// The web-service branch builds its own result map so that the shared
						// handling below can read `MSG_` in the same way.
						hmResult = new HashMap<String, String>();

						PurchaseOrderMethods purchaseOrderMethods = new PurchaseOrderMethods();

						CMpmPurchaseOrderServiceServiceStub.WorkflowAcceptedResponse workflowAcceptedResponse = purchaseOrderMethods.releaseOrder(numerZZ, czyZaakceptowano);

						// The web-service reply is mapped onto the same "MSG_" convention. Both
						// "Processed" and an unspecified return become "Released" for an acceptance
						// and "Cancelled" for a rejection.
						String processed = czyZaakceptowano == 1 ? "Released" : "Cancelled";
						if (workflowAcceptedResponse.is_returnSpecified()) {

							String result = workflowAcceptedResponse.get_return();
							log.debug("workflowAcceptedResponse result:" + result);
							// A case-insensitive `Processed` becomes `Released` or `Cancelled`.
							// Any other returned text, for example an error message, is passed
							// through unchanged and ends in the generic error branch below.
							if (StringUtils.isNotBlank(result) && result.compareToIgnoreCase("Processed") == 0) {
								hmResult.put("MSG_", processed);
							} else {
								hmResult.put("MSG_", workflowAcceptedResponse.get_return());
							}
						} else {
							hmResult.put("MSG_", processed);
						}
					}

					// `hmResult` stays null when the integration is neither of the two handled
					// types.
					if (hmResult != null) {
						String result = hmResult.get("MSG_");
						log.debug("Wynik operacji IFS: " + result);

						// Ustawianie w atrybutach
						if (result.equals("Released.") || result.equals("Released")) {
							processContextMap.put("status", "Zatwierdzone");
							processContextMap.put("dzialanie", "UDANY EKSPORT");

							ZapiszWyslanyStatusWBazie(numerZZ, result);
						} else if (result.equals("Cancelled.") || result.equals("Cancelled")) {
							processContextMap.put("status", "Anulowane");
							processContextMap.put("dzialanie", "UDANY EKSPORT");

							ZapiszWyslanyStatusWBazie(numerZZ, result);
						} else if (result.equals("Failed. :ORA-20110: MpmPurchaseOrder.RELORD: Status zamówienia zakupu jest różny od Planowane!")) {
							String zz = (String) processContextMap.get("nrZZ");

							// wyjatkowo zezwol na zakonczenie procesu pomimo bledu
							if ((czyZaakceptowano == 1) && ((zz.compareTo("90515054") == 0) || (zz.compareTo("9128307") == 0) || (zz.compareTo("91824538") == 0)
								|| (zz.compareTo("9039746") == 0) || (zz.compareTo("90410292") == 0) || (zz.compareTo("9143130") == 0)
								|| (zz.compareTo("90515107") == 0) || (zz.compareTo("9128341") == 0) || (zz.compareTo("90515147") == 0)
								|| (zz.compareTo("90410340") == 0) || (zz.compareTo("9143166") == 0))) {
								processContextMap.put("status", "Zatwierdzone");
								processContextMap.put("dzialanie", "UDANY EKSPORT");
								sError = "Proces wyjątkowo zakończony pomimo zwrotu błędu w IFS. Zamówienie było już wcześniej zaakceptowane, ale w wyniku błędu, system PlusWorkflow nie odnotował tej informacji.";
							} else if ((czyZaakceptowano == 0) && (zz.compareTo("91824533") == 0)) {
								processContextMap.put("status", "Anulowane");
								processContextMap.put("dzialanie", "UDANY EKSPORT");
								sError = "Proces wyjątkowo zakończony pomimo zwrotu błędu w IFS. Zamówienie było już wcześniej odrzucone, ale w wyniku błędu, system PlusWorkflow nie odnotował tej informacji.";
							} else {
								processContextMap.put("status", "Błąd przesyłu danych");
								processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
								sError = result + " Sprawdź status zamówienia w IFS.";
							}
						} else {
							processContextMap.put("status", "Błąd przesyłu danych");
							processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
							sError = result;
						}
					} else {
						processContextMap.put("status", "Błąd przesyłu danych");
						processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
						sError = "Wystąpił błąd podczas wykonywania procedury w systemie IFS";
					}
				} catch (Exception e) {
					processContextMap.put("status", "Błąd przesyłu danych");
					processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					log.error(e.getMessage(), e);
					sError = "Wystąpił błąd połączenia z bazą danych IFS.";
				} finally {
					// The connection is released only if it was actually obtained.
					if (con != null)
						integration.disconnect(con);

				}
			}

			// If an exception is thrown before this point, the outer catch skips this write and
			// the process context is left as it was.
			wfProcess.set_process_context(t, processContextMap);
		} catch (Exception e) {
			sError = "Wystąpił błąd podczas wykonywania zadania automatycznego. Błąd: " + e;
			log.error(e.getMessage(), e);
		} finally {
			// `sError` is also set on the two forced-success paths, so a comment does not always
			// mean failure. Comments are created under the user id `admin`.
			if (sError != null) {

				CommentService commentService = ServiceFactory.getCommentService();
				Comment comment = new Comment();

				comment.setActivityId(sActivityId);
				comment.setProcessId(sProcessId);
				comment.setTimestamp(new Date().getTime());
				comment.setUserId("admin");
				comment.setComment(sError);

				commentService.createComment(comment);
			}
		}
		log.trace("*************** P0031SendDataToIfs execute finished ********");
	}

	/**
	 * Inserts a new row on every call, with the id left to the column default. Errors are only
	 * logged, so the already set success status stands even if nothing was stored.
	 */
	private static void ZapiszWyslanyStatusWBazie(String numerZZ, String result) {
		Connection conn = null;
		PreparedStatement stat = null;

		try {
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			
            String sQuery = "INSERT INTO pm_cust_zamowienia_zakupow(id,nr_zamowienia,status) VALUES(DEFAULT,?,?)";
            log.debug(sQuery);
            stat = conn.prepareStatement(sQuery);
            stat.setString(1, numerZZ);
            stat.setString(2, result);
            stat.executeUpdate();
            log.debug("Query executed");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (stat != null)
					stat.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the stored status for the order, or an empty string when no row exists or the query
	 * fails. In either of those cases `execute` goes on to the remote call.
	 */
	private static String SprawdzCzyWyslanoWczesniej(String numerZZ) {
		String status = "";
		Connection conn = null;
		PreparedStatement stat = null;

		try {
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			
			ResultSet rsWynik = null;
			
            String sQuery = "SELECT status FROM pm_cust_zamowienia_zakupow WHERE nr_zamowienia=?";
            log.debug(sQuery);
            stat = conn.prepareStatement(sQuery);
            stat.setString(1, numerZZ);
            rsWynik = stat.executeQuery();
            log.debug("Query executed");

            // The query has no ordering, so with several rows the value kept is whichever row the
            // database returns last.
            while (rsWynik.next()) {
            	status = rsWynik.getString("status");
            }
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (stat != null)
					stat.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return status;
	}

}
