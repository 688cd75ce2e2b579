/*
 * Registers an advance request as a mixed payment in the finance system and records the outcome on
 * a workflow process. execute reads the process context and first looks up a table row that
 * earlier runs store after a successful export. Only when no row exists does it send the document,
 * either through four stored-procedure calls on a database connection or through one web-service
 * call, depending on the integration type returned for the company and request date. Each send
 * path returns a map whose result key is success or error and whose comment key holds the text
 * written as a process comment. Successful sends store the PK type and number in the table and in
 * the context, so a rerun skips the export, while an error result makes execute write the comment
 * and throw.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.MixPaymentsMethods;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.client.util.Utils;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * All members are static. The only shared state is the logger, and each call works on the context
 * map it is given.
 */
public class P0031PaymentRegistration {
     
	public static Logger log = Logger.getLogger(P0031PaymentRegistration.class);
	
	/**
	 * The process and activity ids are read from the_value of their parameters. They are used to
	 * load and save the process context and to tag every comment written here.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) throws Exception
	{
		log.debug("*************** P0031PaymentRegistration *****************");
		
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		
		// Stays null until a branch fills it. The catch creates it when an exception comes first,
		// so the finally block always has a map to read.
		HashMap<String, String> hmIntegrationResult = null;
		
		try {
			
			Map<String, Object> processContextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
			
			// The request date stays a string here; the parameter builder later parses it as
			// yyyy-MM-dd.
			String sDocumentDate = (String) processContextMap.get("dataWniosku");
			String sCompany = (String) processContextMap.get("spolka");
			
			// Chosen from the company and the raw request date string. Its runtime type decides
			// below which send path runs.
			Integration integration = Tools.getIntegration(sCompany, sDocumentDate, true);
			
			// Najpierw sprawdzimy czy dokument nie był wczesniej wysłany do IFS
			String idWniosku = (String) processContextMap.get("idWniosku");
			// A non-null map means a row for this request already exists, so the export is not
			// repeated. A failed lookup throws and ends in the error path.
			Map<String, String> mapOfData = SprawdzCzyWyslanoWczesniej(idWniosku);
			if (mapOfData != null)
			{
				String typPk = mapOfData.get("typ_pk");
				String numerPk = mapOfData.get("nr_pk");
				// Restores the PK values from the stored row so the context matches an export done
				// by an earlier run.
				processContextMap.put("typPk", typPk);
				processContextMap.put("nrPk", numerPk);
				// Zapis udanego eksportu dokumentu
				processContextMap.put("dzialanie", "UDANY EKSPORT");
				processContextMap.put("status", "Gotowy do rozliczenia");
				hmIntegrationResult = new HashMap<String, String>();
				// The earlier-export branch reports "success". It fills typPk, nrPk and the
				// status fields, saves the context and adds the registration comment. The success
				// block below then adds a second comment.
				hmIntegrationResult.put("result", "success");
				hmIntegrationResult.put("comment", "Wniosek był wcześniej wyeksportowany do IFS. Proces pomija ponowną próbę eksportu.");
				
				String komentarzPoEksporcie = "Wniosek zarejestrowany w IFS. Typ PK: ".concat(typPk).concat("; Numer PK: ").concat(numerPk);
				CommentService commentService = ServiceFactory.getCommentService();
				Comment comment = new Comment();
				comment.setActivityId(sActivityId);
				comment.setProcessId(sProcessId);
				comment.setTimestamp(new Date().getTime());
				// Comments are recorded under the fixed user id admin, stamped with the current
				// time in milliseconds.
				comment.setUserId("admin");
				comment.setComment(komentarzPoEksporcie);
				commentService.createComment(comment);
			}
			else
			{	
				if (integration instanceof IntegrationIFS)
				{
					// Wysłanie numeru statementu w IFS, stworzenie na jego bazie wniosku o płatność mieszaną, akceptacja wniosku i pobranie nomeru PK
					hmIntegrationResult = sendDocumentToIFS(processContextMap, integration);
				}
				if (integration instanceof IntegrationIFS9)
				{
					// Web-service path. It receives the ids so it can reload the process context
					// itself.
					hmIntegrationResult = sendDocumentToIFS9(sProcessId, sActivityId, processContextMap);
				}
			}
			
			// The match ignores case. An error result skips this block and is handled in finally
			// instead, after the context is saved below.
			if (hmIntegrationResult.containsKey("result") && hmIntegrationResult.get("result").compareToIgnoreCase("success") == 0)
			{
				CommentService commentService = ServiceFactory.getCommentService();
				Comment comment = new Comment();
				comment.setActivityId(sActivityId);
				comment.setProcessId(sProcessId);
				comment.setTimestamp(new Date().getTime());
				comment.setUserId("admin");
				comment.setComment(hmIntegrationResult.get("comment"));
				commentService.createComment(comment);
			}
			
			// Runs for a success and for an error result returned by a send. This persists failure
			// fields such as NIEUDANY EKSPORT before finally throws; an exception above skips this
			// save.
			ServiceFactory.getProcessService().setProcessContext(sProcessId, processContextMap);
			
		} catch (Exception e) {
			// Keeps any map a send already returned and overwrites its result and comment with the
			// exception text.
			if (hmIntegrationResult == null)
				hmIntegrationResult = new HashMap<String, String>();
			hmIntegrationResult.put("result", "error");
			hmIntegrationResult.put("comment", "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e.getLocalizedMessage());
			log.error(e.getMessage(), e);
		} finally {
			// Any result marked "error", whether from a send or from the catch, ends here: an
			// "admin" comment is written and an exception is thrown
			// so the process takes its error path. An exception thrown from this finally replaces
			// any exception caught above.
			if (hmIntegrationResult.containsKey("result") && hmIntegrationResult.get("result").compareToIgnoreCase("error") == 0)
			{
				CommentService commentService = ServiceFactory.getCommentService();
				Comment comment = new Comment();
				comment.setActivityId(sActivityId);
				comment.setProcessId(sProcessId);
				comment.setTimestamp(new Date().getTime());
				comment.setUserId("admin");
				comment.setComment(hmIntegrationResult.get("comment"));
				commentService.createComment(comment);

				// Zarzucenie błędem powodujące przejście proces na ścieżkę błędną.
				throw new Exception("Error in P0031PaymentRegistration: "+hmIntegrationResult.get("comment"));
			}
		}
		
		log.debug("*************** P0031PaymentRegistration finished ********");
	}
	
	/**
	 * Runs the import as four calls to procedures of one package over a single connection: header,
	 * first line, second line, then the import that returns the voucher info. Each call must
	 * return a non-null map whose proc_result_ is exactly TRUE before the next one is made. The
	 * first failure sets the failure status fields in the context and returns an error whose
	 * message names the failed step.
	 */
	public static HashMap<String, String> sendDocumentToIFS(Map<String, Object> processContextMap, Integration integration)
	{
		HashMap<String, String> hmSendingResult = new HashMap<>();
		
		String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
		String functionName = "Insert_Mix_Paym_Data";
		Connection con = null;
		try {
			// The connection is released in finally on every exit, including the early return from
			// the catch.
			con = integration.getConnection();

			// NACZELNY HEADER
			ArrayList<Object[]> parameters = ustawienieParametrowDlaIFS(processContextMap, functionName, null);
			HashMap<String, String> hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			if (hmResult != null)
			{
				// The header call returns the new mixed payment id. Both line calls and the final
				// import receive it through the extra parameter map.
				String mixedPaymentId = hmResult.get("mixed_payment_id_");
				String result = hmResult.get("proc_result_");

				// equals is case-sensitive. A missing proc_result_ makes this throw, which the
				// catch reports with the connection-error message.
				if(result.equals("TRUE"))
				{
					// PIERWSZA LINIA TRANSAKCJI
					functionName = "Insert_Mix_Paym_Lump_Sum_Data";
					HashMap<String, String> dodatkoweParametry = new HashMap<>();
					dodatkoweParametry.put("mixedPaymentId", mixedPaymentId);
					
					// The suffix 1 or 2 only selects which parameter list the builder makes. The
					// procedure called is still Insert_Mix_Paym_Lump_Sum_Data.
					parameters = ustawienieParametrowDlaIFS(processContextMap, functionName + "1", dodatkoweParametry);
					hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
					if (hmResult != null)
					{
						String result2 = hmResult.get("proc_result_");
						if(result2.equals("TRUE"))
						{
							// DRUGA LINIA TRANSAKCJI
							functionName = "Insert_Mix_Paym_Lump_Sum_Data";
							// The second line carries the same amounts negated, so the two lines
							// balance each other.
							parameters = ustawienieParametrowDlaIFS(processContextMap, functionName + "2", dodatkoweParametry);
							hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
							if (hmResult != null)
							{
								String result3 = hmResult.get("proc_result_");
								if(result3.equals("TRUE"))
								{
									// COMMIT PŁATNOSCI MIESZANEJ
									functionName = "Import_Mix_Payments";
									// The commit step reuses the same extra map, since it also
									// needs only the mixed payment id.
									parameters = ustawienieParametrowDlaIFS(processContextMap, functionName, dodatkoweParametry);
									hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
									if (hmResult != null)
									{
										String result4 = hmResult.get("proc_result_");
										if(result4.equals("TRUE"))
										{
											String info = hmResult.get("voucher_info_");
											// Typ i numer PK to trzecie i czwarte słowo informacji o dokumencie
											String[] temp = info.split(" ");
											String typPk = temp[2];
											String numerPk = temp[3];
											
											// Zapis komunikatu serwisu o udanym eksporcie w bazie
											String idWniosku = (String) processContextMap.get("idWniosku");
											processContextMap.put("typPk", typPk);
											processContextMap.put("nrPk", numerPk);
											
											// Written before the success status is set. If this
											// insert throws, the catch below reports an error even
											// though typPk and nrPk are already in the context.
											ZapiszOdebraneDaneWBazie(idWniosku, typPk, numerPk);
											
											// Zapis udanego eksportu dokumentu
											processContextMap.put("dzialanie", "UDANY EKSPORT");
											processContextMap.put("status", "Gotowy do rozliczenia");
											
											String komentarzPoEksporcie = "Wniosek zarejestrowany w IFS. Typ PK: ".concat(typPk).concat("; Numer PK: ").concat(numerPk);
											
											hmSendingResult.put("result", "success");
											hmSendingResult.put("comment", komentarzPoEksporcie);
										}
										else
										{
											// Only the commit step's failure reports the load
											// status, error and database message values, which
											// that call requests as OUT parameters.
											String sError = "Metoda commitująca płatność mieszaną w IFS zwróciła błąd. LOAD_STATUS_INFO= "+hmResult.get("load_status_info_")+". LOAD_ERR_MSG_INFO= "+hmResult.get("load_err_msg_info_")+". LOAD_ORA_MSG_INFO="+hmResult.get("load_ora_msg_info_");

											processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
											processContextMap.put("status", "Błąd rejestracji IFS");
											
											hmSendingResult.put("result", "error");
											hmSendingResult.put("comment", sError);
											
											log.error(sError);
										}
									}
									else
									{
										String sError = "Wykonanie metody commitującej płatność mieszaną w IFS nie powiodło się.";

										processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
										processContextMap.put("status", "Błąd rejestracji IFS");
										
										hmSendingResult.put("result", "error");
										hmSendingResult.put("comment", sError);
										
										log.error(sError);
									}
								}
								else
								{
									String sError = "Metoda ładująca drugą linię transakcji płatności mieszanej do IFS zwróciła błąd.";
									
									processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
									processContextMap.put("status", "Błąd rejestracji IFS");
									
									hmSendingResult.put("result", "error");
									hmSendingResult.put("comment", sError);
									
									log.error(sError);
								}
							}
							else
							{
								String sError = "Wykonanie metody dodającej drugą linię transakcji płatności mieszanej do IFS nie powiodło się.";

								processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
								processContextMap.put("status", "Błąd rejestracji IFS");
								
								hmSendingResult.put("result", "error");
								hmSendingResult.put("comment", sError);
								
								log.error(sError);
							}
						}
						else
						{
							String sError = "Metoda ładująca pierwszą linię transakcji płatności mieszanej do IFS zwróciła błąd.";
							
							processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
							processContextMap.put("status", "Błąd rejestracji IFS");
							
							hmSendingResult.put("result", "error");
							hmSendingResult.put("comment", sError);
							
							log.error(sError);
						}
					}
					else
					{
						String sError = "Wykonanie metody dodającej pierwszą linię transakcji płatności mieszanej do IFS nie powiodło się.";

						processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
						processContextMap.put("status", "Błąd rejestracji IFS");
						
						hmSendingResult.put("result", "error");
						hmSendingResult.put("comment", sError);
							
						log.error(sError);
					}
				}
				else
				{
					String sError = "Metoda ładująca nagłówek płatności mieszanej do IFS zwróciła błąd.";
					
					processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
					processContextMap.put("status", "Błąd rejestracji IFS");
					
					hmSendingResult.put("result", "error");
					hmSendingResult.put("comment", sError);
					
					log.error(sError);
				}
			}
			else
			{
				// A null map means the call returned nothing at all, as opposed to a proc_result_
				// other than TRUE. Each step gives the two cases different messages.
				String sError = "Wykonanie metody ładującej nagłówek płatności mieszanej do IFS nie powiodło się.";
				
				processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
				processContextMap.put("status", "Błąd rejestracji IFS");
				
				hmSendingResult.put("result", "error");
				hmSendingResult.put("comment", sError);
				
				log.error(sError);
			}
		}
		catch (Exception e)
		{
			// Any exception in the chain, including a failed insert or a malformed result, ends
			// here with this one message and the failure status fields.
			String sError = "Wystąpił błąd połączenia z IFS. Nie udało się zarejestrować płatności.";
			
			processContextMap.put("dzialanie", "NIEUDANY EKSPORT");
			processContextMap.put("status", "Błąd rejestracji IFS");
			
			hmSendingResult.put("result", "error");
			hmSendingResult.put("comment", sError);
			
			log.error(sError);
			
			return hmSendingResult;
		}
		finally	{
			// Zamknij połączenie IFS.
			if(con != null)
				integration.disconnect(con);
		}
		
		return hmSendingResult;
	}
	
    /**
     * Builds the argument list for one procedure call as pairs of a value and a direction. IN
     * entries carry the value; OUT entries carry the name under which the caller later reads the
     * returned value, such as proc_result_. Every local below is computed on every call, even
     * though each branch uses only some of them. As a result, a missing context value can fail a
     * call whose list does not need it.
     */
    private static ArrayList<Object[]> ustawienieParametrowDlaIFS(Map<String, Object> pMapa, String nazwaFunkcji, HashMap<String, String> additional) {

        String spolka = (String) pMapa.get("spolka");
        String statementNumber = (String) pMapa.get("idWniosku");
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dataWniosku = new Date();
        
        // A missing or unparseable dataWniosku is logged and the current date is kept, which then
        // feeds every date parameter below.
        try {
			dataWniosku = sdf.parse((String)pMapa.get("dataWniosku"));
        } catch (Exception e) {
			log.error("Nie udało się pobrać i przetworzyć daty wniosku!");
			log.error(e.getMessage(), e);
		}
        
        // The same instant is used for the header, voucher, transaction and plan due dates.
        java.sql.Date mixedPaymentDate = new java.sql.Date(dataWniosku.getTime());

        float openingBalance = 0;
        float closingBalance = 0;
        float openBalAccCurr = 0;
        float closeBalAccCurr = 0;
        // Unboxed from the context, so kursWaluty must be present as a Double. A null throws and
        // aborts the whole send.
        double currencyRate = (double) pMapa.get("kursWaluty");
        // With divFactor 1 the division in domAmount leaves the product unchanged.
        double divFactor = 1D;
        Integer voucherNoRef = null;
        String userGroupRef = "MPM";
        java.sql.Date voucherDateRef = new java.sql.Date(dataWniosku.getTime());
        String voucherTypeRef = "ZAL";
        // Example: series S and a real name N give the text S dla N.
        String voucherText = (String) pMapa.get("seriaZaliczki")+" dla "+Utils.GetRealUserName((String) pMapa.get("idPracownika"));
        int balanceMethod = 1;
        String currency = (String) pMapa.get("walutaZaliczki");
        String currencyType = "1";
        String shortName = "ROZL.ZAL.";
        String status = "NEW";
        String commit = "TRUE";

        // ******* DRUGI TYPY PARAMETROW ********
        java.sql.Date lumpSumTransDate = new java.sql.Date(dataWniosku.getTime());
        // Rounds the advance amount to two decimals: 123.456 becomes 12345.6, rounds to 12346 and
        // gives 123.46.
        double currencyAmount = new Double(Math.round(((double)pMapa.get("kwotaZaliczki") * 100))) / 100;
        log.debug("CURR.AMOUNT: "+currencyAmount);
        // The domestic amount is the rounded currency amount times the rate, rounded again.
        // Example: 123.46 at rate 4.2 gives 518.532, which rounds to 518.53.
        double domAmount = new Double(Math.round(((currencyAmount * currencyRate)/divFactor) * 100)) / 100;
        log.debug("DOM.AMOUNT: "+domAmount);
        // The cash account amount always equals the domestic amount.
        double cashAccAmount = domAmount;
        String text = (String) pMapa.get("celZaliczki");
        String completelyMatched = "FALSE";
        Double unmatchedAmount = null;
        String orderId = "";
        String mixedPaymentTransType = "ENTERSUPPLIERPAYMENT";
        String wayId = "";
        String identity = "";

        // IDENTITY
        UserFinder userFinder = FinderFactory.getUserFinder();
        // The employee's user number becomes the party identity. When no user is found, the empty
        // string is sent.
        User user = userFinder.findByUserName((String) pMapa.get("idPracownika"));
        if (user != null)
        {
        	identity = user.getNumber();
        }
        String partyType = "SUPPLIER";
        Integer prelProjectActivityId = null;
        String prelCodeA = "";
        String prelCodeB = "";
        String prelCodeC = "";
        String prelCodeD = "";
        String prelCodeE = "";
        String prelCodeF = "";
        String prelCodeG = "";
        String prelCodeH = "";
        String prelCodeI = "";
        String prelCodeJ = "";
        String ledgerItemSeriesId = "";
        String ledgerItemId = "";
        int ledgerItemVersion = 1;
        Integer proposalId = null;
        String paymentInAdvance = "";
        String orderReference = "";
        String vatCode = "";
        Integer vatCurrAmount = null;
        Integer vatDomAmount = null;
        Integer pwiId = null;
        String orderItemId = "";
        String cashDocPrinted = "FALSE";
        String cashDocIdentity = "";

        String cashDocCancel = "FALSE";

        Integer cancelCurrAmount = null;
        Integer cancelAmount = null;
        String cashDocSeriesId = "";
        String cashDocNo = "";
        String isNew = "";
        String onAccountSeriesNo = "";
        String onAccountSeriesNo2 = "";
        Integer onAccountVersion = null;
        java.sql.Date planDueDate = new java.sql.Date(dataWniosku.getTime());

        String status2 = "NEW";

        ArrayList<Object[]> parameters = new ArrayList<Object[]>();

        // Header list. Its mixed_payment_id_ OUT entry yields the id that sendDocumentToIFS passes
        // to the later calls.
        if (nazwaFunkcji.equals("Insert_Mix_Paym_Data")) {
            parameters.add(new Object[]{spolka, "IN"});
            parameters.add(new Object[]{"mixed_payment_id_", "OUT"});
            parameters.add(new Object[]{statementNumber, "IN"});
            parameters.add(new Object[]{mixedPaymentDate, "IN"});
            parameters.add(new Object[]{openingBalance, "IN"});
            parameters.add(new Object[]{closingBalance, "IN"});
            parameters.add(new Object[]{openBalAccCurr, "IN"});
            parameters.add(new Object[]{closeBalAccCurr, "IN"});
            parameters.add(new Object[]{currencyRate, "IN"});
            parameters.add(new Object[]{divFactor, "IN"});
            parameters.add(new Object[]{voucherNoRef, "IN"});
            parameters.add(new Object[]{userGroupRef, "IN"});
            parameters.add(new Object[]{voucherDateRef, "IN"});
            parameters.add(new Object[]{voucherTypeRef, "IN"});
            parameters.add(new Object[]{voucherText, "IN"});
            parameters.add(new Object[]{balanceMethod, "IN"});
            parameters.add(new Object[]{currency, "IN"});
            parameters.add(new Object[]{currencyType, "IN"});
            parameters.add(new Object[]{shortName, "IN"});
            parameters.add(new Object[]{status, "IN"});
            parameters.add(new Object[]{"proc_result_", "OUT"});
            parameters.add(new Object[]{commit, "IN"});
        }
        // **********************************************************
        else if (nazwaFunkcji.equals("Insert_Mix_Paym_Lump_Sum_Data1")) {
            // The first line is transaction 1, with positive amounts and the fixed on-account
            // series DZ-PR8.
            int lumpSumTransNo = 1;
            String onAccountSeriesId = "DZ-PR8";
            parameters.add(new Object[]{spolka, "IN"});
            parameters.add(new Object[]{additional.get("mixedPaymentId"), "IN"});
            parameters.add(new Object[]{"lump_sum_trans_id_", "OUT"});
            parameters.add(new Object[]{lumpSumTransNo, "IN"});
            parameters.add(new Object[]{lumpSumTransDate, "IN"});
            parameters.add(new Object[]{currencyRate, "IN"});
            parameters.add(new Object[]{divFactor, "IN"});
            parameters.add(new Object[]{currencyAmount, "IN"});
            parameters.add(new Object[]{domAmount, "IN"});
            parameters.add(new Object[]{cashAccAmount, "IN"});
            parameters.add(new Object[]{text, "IN"});
            parameters.add(new Object[]{completelyMatched, "IN"});
            parameters.add(new Object[]{unmatchedAmount, "IN"});
            parameters.add(new Object[]{orderId, "IN"});
            parameters.add(new Object[]{mixedPaymentTransType, "IN"});
            parameters.add(new Object[]{wayId, "IN"});
            parameters.add(new Object[]{identity, "IN"});
            parameters.add(new Object[]{partyType, "IN"});
            parameters.add(new Object[]{currency, "IN"});
            parameters.add(new Object[]{prelProjectActivityId, "IN"});
            parameters.add(new Object[]{prelCodeA, "IN"});
            parameters.add(new Object[]{prelCodeB, "IN"});
            parameters.add(new Object[]{prelCodeC, "IN"});
            parameters.add(new Object[]{prelCodeD, "IN"});
            parameters.add(new Object[]{prelCodeE, "IN"});
            parameters.add(new Object[]{prelCodeF, "IN"});
            parameters.add(new Object[]{prelCodeG, "IN"});
            parameters.add(new Object[]{prelCodeH, "IN"});
            parameters.add(new Object[]{prelCodeI, "IN"});
            parameters.add(new Object[]{prelCodeJ, "IN"});
            parameters.add(new Object[]{ledgerItemSeriesId, "IN"});
            parameters.add(new Object[]{ledgerItemId, "IN"});
            parameters.add(new Object[]{ledgerItemVersion, "IN"});
            parameters.add(new Object[]{proposalId, "IN"});
            parameters.add(new Object[]{paymentInAdvance, "IN"});
            parameters.add(new Object[]{orderReference, "IN"});
            parameters.add(new Object[]{vatCode, "IN"});
            parameters.add(new Object[]{vatCurrAmount, "IN"});
            parameters.add(new Object[]{vatDomAmount, "IN"});
            parameters.add(new Object[]{pwiId, "IN"});
            parameters.add(new Object[]{orderItemId, "IN"});
            parameters.add(new Object[]{cashDocPrinted, "IN"});
            parameters.add(new Object[]{cashDocIdentity, "IN"});
            parameters.add(new Object[]{cashDocCancel, "IN"});
            parameters.add(new Object[]{cancelCurrAmount, "IN"});
            parameters.add(new Object[]{cancelAmount, "IN"});
            parameters.add(new Object[]{cashDocSeriesId, "IN"});
            parameters.add(new Object[]{cashDocNo, "IN"});
            parameters.add(new Object[]{isNew, "IN"});
            parameters.add(new Object[]{onAccountSeriesId, "IN"});
            parameters.add(new Object[]{onAccountSeriesNo, "IN"});
            parameters.add(new Object[]{onAccountSeriesNo2, "IN"});
            parameters.add(new Object[]{onAccountVersion, "IN"});
            parameters.add(new Object[]{planDueDate, "IN"});
            parameters.add(new Object[]{status2, "IN"});
            parameters.add(new Object[]{"proc_result_", "OUT"});
            parameters.add(new Object[]{commit, "IN"});
        }
        // **********************************************************
        else if (nazwaFunkcji.equals("Insert_Mix_Paym_Lump_Sum_Data2")) {
            int lumpSumTransNo = 2;
            String temp = (String) pMapa.get("seriaZaliczki");
            // The series id is the text before the first " - ", so a seriaZaliczki of AB - text
            // gives AB. Without that separator indexOf returns -1, substring throws, and the send
            // fails.
            String onAccountSeriesId = temp.substring(0, temp.indexOf(" - "));
            parameters.add(new Object[]{spolka, "IN"});
            parameters.add(new Object[]{additional.get("mixedPaymentId"), "IN"});
            parameters.add(new Object[]{"lump_sum_trans_id_", "OUT"});
            parameters.add(new Object[]{lumpSumTransNo, "IN"});
            parameters.add(new Object[]{lumpSumTransDate, "IN"});
            parameters.add(new Object[]{currencyRate, "IN"});
            parameters.add(new Object[]{divFactor, "IN"});
            // Negated amounts: with 123.46 and 518.53 on line one, line two carries -123.46 and
            // -518.53.
            parameters.add(new Object[]{-1D * currencyAmount, "IN"});
            parameters.add(new Object[]{-1D * domAmount, "IN"});
            parameters.add(new Object[]{-1D * cashAccAmount, "IN"});
            parameters.add(new Object[]{text, "IN"});
            parameters.add(new Object[]{completelyMatched, "IN"});
            parameters.add(new Object[]{unmatchedAmount, "IN"});
            parameters.add(new Object[]{orderId, "IN"});
            parameters.add(new Object[]{mixedPaymentTransType, "IN"});
            parameters.add(new Object[]{wayId, "IN"});
            parameters.add(new Object[]{identity, "IN"});
            parameters.add(new Object[]{partyType, "IN"});
            parameters.add(new Object[]{currency, "IN"});
            parameters.add(new Object[]{prelProjectActivityId, "IN"});
            parameters.add(new Object[]{prelCodeA, "IN"});
            parameters.add(new Object[]{prelCodeB, "IN"});
            parameters.add(new Object[]{prelCodeC, "IN"});
            parameters.add(new Object[]{prelCodeD, "IN"});
            parameters.add(new Object[]{prelCodeE, "IN"});
            parameters.add(new Object[]{prelCodeF, "IN"});
            parameters.add(new Object[]{prelCodeG, "IN"});
            parameters.add(new Object[]{prelCodeH, "IN"});
            parameters.add(new Object[]{prelCodeI, "IN"});
            parameters.add(new Object[]{prelCodeJ, "IN"});
            parameters.add(new Object[]{ledgerItemSeriesId, "IN"});
            parameters.add(new Object[]{ledgerItemId, "IN"});
            parameters.add(new Object[]{ledgerItemVersion, "IN"});
            parameters.add(new Object[]{proposalId, "IN"});
            parameters.add(new Object[]{paymentInAdvance, "IN"});
            parameters.add(new Object[]{orderReference, "IN"});
            parameters.add(new Object[]{vatCode, "IN"});
            parameters.add(new Object[]{vatCurrAmount, "IN"});
            parameters.add(new Object[]{vatDomAmount, "IN"});
            parameters.add(new Object[]{pwiId, "IN"});
            parameters.add(new Object[]{orderItemId, "IN"});
            parameters.add(new Object[]{cashDocPrinted, "IN"});
            parameters.add(new Object[]{cashDocIdentity, "IN"});
            parameters.add(new Object[]{cashDocCancel, "IN"});
            parameters.add(new Object[]{cancelCurrAmount, "IN"});
            parameters.add(new Object[]{cancelAmount, "IN"});
            parameters.add(new Object[]{cashDocSeriesId, "IN"});
            parameters.add(new Object[]{cashDocNo, "IN"});
            parameters.add(new Object[]{isNew, "IN"});
            parameters.add(new Object[]{onAccountSeriesId, "IN"});
            parameters.add(new Object[]{onAccountSeriesNo, "IN"});
            parameters.add(new Object[]{onAccountSeriesNo2, "IN"});
            parameters.add(new Object[]{onAccountVersion, "IN"});
            parameters.add(new Object[]{planDueDate, "IN"});
            parameters.add(new Object[]{status2, "IN"});
            parameters.add(new Object[]{"proc_result_", "OUT"});
            parameters.add(new Object[]{commit, "IN"});
        }
        // **********************************************************
        else if (nazwaFunkcji.equals("Import_Mix_Payments")) {
            parameters.add(new Object[]{spolka, "IN"});
            parameters.add(new Object[]{additional.get("mixedPaymentId"), "IN"});
            // The import call requests voucher_info_ and the load_ values that sendDocumentToIFS
            // reads, either for success or for its error message.
            parameters.add(new Object[]{"new_mixed_payment_id_", "OUT"});
            parameters.add(new Object[]{"proc_result_", "OUT"});
            parameters.add(new Object[]{commit, "IN"});
            parameters.add(new Object[]{"load_level_info_", "OUT"});
            parameters.add(new Object[]{"load_phase_info_", "OUT"});
            parameters.add(new Object[]{"load_key_info_", "OUT"});
            parameters.add(new Object[]{"load_status_info_", "OUT"});
            parameters.add(new Object[]{"load_err_msg_info_", "OUT"});
            parameters.add(new Object[]{"load_ora_msg_info_", "OUT"});
            parameters.add(new Object[]{"voucher_info_", "OUT"});
            // The last argument is a literal TRUE rather than the commit variable, though both
            // hold TRUE.
            parameters.add(new Object[]{"TRUE", "IN"});
        } 
        else
        {
            // Any other name yields null instead of a list.
            return null;
        }

        return parameters;
    }
    
	/**
	 * Returns null when no row exists. A failed lookup is logged and rethrown, so it is not
	 * treated as "not sent yet".
	 */
	private static Map<String, String> SprawdzCzyWyslanoWczesniej(String idWniosku)
	{
		// Stays null unless the query returns a row.
		Map<String, String> mapa = null;
		
		Connection conn = null;

		try {
			InitialContext initialContext = new InitialContext();
			// The workflow datasource is looked up through JNDI on each call. Both table helpers
			// use the same resource.
			DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();

			String sQuery = "SELECT id_wniosku, typ_pk, nr_pk FROM pm_cust_wnioski_zal_del WHERE id_wniosku=?";
			log.debug(sQuery);
			
			PreparedStatement stat = conn.prepareStatement(sQuery);
			stat.setString(1, idWniosku);
			ResultSet rsWynik = stat.executeQuery();

			log.debug("Query executed");

			// If several rows match, each iteration replaces the map, so the last row read wins.
			while(rsWynik.next())
			{
				mapa = new HashMap<>();
				mapa.put("typ_pk", rsWynik.getString("typ_pk"));
				mapa.put("nr_pk", rsWynik.getString("nr_pk"));
			}
			rsWynik.close();
			stat.close();
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			try {
				if(conn != null)
					conn.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return mapa;
	}
	
	/**
	 * Stores the PK type and number that later runs check before sending. A failed write is
	 * logged and rethrown, so the export is not reported as a success.
	 */
	private static void ZapiszOdebraneDaneWBazie(String idWniosku, String typPk, String nrPk)
	{
		Connection conn = null;

		try {
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			
			// The id column takes its DEFAULT value. One row is added per successful export, and
			// the lookup above keys on id_wniosku.
			String sQuery = "INSERT INTO pm_cust_wnioski_zal_del(id,id_wniosku, typ_pk, nr_pk) VALUES(DEFAULT,?,?,?)";
			log.debug(sQuery);
			
			PreparedStatement stat = conn.prepareStatement(sQuery);
			stat.setString(1, idWniosku);
			stat.setString(2, typPk);
			stat.setString(3, nrPk);
			stat.executeUpdate();
			stat.close();

			log.debug("Query executed");

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			try {
				if(conn != null)
					conn.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Web-service path: builds a MixPayment from a freshly loaded copy of the process context,
	 * sends it and interprets the response. The success fields go into processContextMap, the map
	 * the caller saves; the reloaded copy is only read. Unlike the procedure path, an error here
	 * leaves dzialanie and status unchanged.
	 */
	public static HashMap<String, String> sendDocumentToIFS9(String sProcessId, String sActivityId, Map<String, Object> processContextMap)
	{
		HashMap<String, String> hmSendingResult = new HashMap<String, String>();
		
		try
		{
			// Mapa procesu niezależna od kontekstu
			Map<String, Object> pMapa = ServiceFactory.getProcessService().getProcessContext(sProcessId);
			
			// Stworzenie obiektu definiującego dokument do utworzenia
			CMpmWorkerCashServiceStub.MixPayment mixPayment = MixPaymentsMethods.ustawienieParametrowDlaWnioskowIFS(pMapa);
			
			// Przesłanie płatności mieszanej do IFS
			CMpmWorkerCashServiceStub.ImportMixPaymentResponseE importMixPaymentResponseE = MixPaymentsMethods.invokeService(mixPayment);

			// In TEST mode the service has already been invoked above. The result is still forced
			// to error, so the process takes its error path and nothing is stored in the table.
			if (MixPaymentsMethods.SEND_STATUS.compareToIgnoreCase("TEST") == 0)
			{
				hmSendingResult.put("result", "error");
				hmSendingResult.put("comment", "Wysłanie testowe.");
			}
			else
			{
				// Sprawdzenie czy odpowiedź wskazuje na błąd
			    if (!importMixPaymentResponseE.isLoadErrMsgInfoSpecified())
			    {
			    	// Success is decided by the response carrying no load error message. The
			    	// voucher info is then split the same way as in the procedure path, so it
			    	// needs at least four space-separated words.
			    	String info = importMixPaymentResponseE.getVoucherInfo();
			    	// Typ i numer PK to trzecie i czwarte słowo informacji o dokumencie
			    	String[] temp = info.split(" ");
			    	String typPk = temp[2];
					String numerPk = temp[3];
					
					// Zapis komunikatu serwisu o udanym eksportcie w bazie
					String idWniosku = (String) processContextMap.get("idWniosku");
					processContextMap.put("typPk", typPk);
					processContextMap.put("nrPk", numerPk);
					
			    	// A failed insert throws. The generic catch below turns it into an error after
			    	// typPk and nrPk are already in the context.
			    	ZapiszOdebraneDaneWBazie(idWniosku, typPk, numerPk);
			    	
			    	// Zapis udanego eksportu dokumentu
					processContextMap.put("dzialanie", "UDANY EKSPORT");
					processContextMap.put("status", "Gotowy do rozliczenia");
					
					String komentarzPoEksporcie = "Wniosek zarejestrowany w IFS. Typ PK: ".concat(typPk).concat("; Numer PK: ").concat(numerPk);
					
					hmSendingResult.put("result", "success");
					hmSendingResult.put("comment", komentarzPoEksporcie);
			    }
			    else
			    {
			    	// Obsługa odebranego błędu
			    	hmSendingResult.put("result", "error");
					// The message combines the load error field and the database message field
					// from the response.
					hmSendingResult.put("comment", "Wystłąpił błąd przy eksporcie dokumentu: "+importMixPaymentResponseE.getLoadErrMsgInfo()+", Przyczyna:"+importMixPaymentResponseE.getLoadOraMsgInfo());
			    }
				
				
				// These logs run for both outcomes outside TEST mode.
				log.info("Result Error:"+ importMixPaymentResponseE.getLoadErrMsgInfo());
				log.info("Result Status info:"+importMixPaymentResponseE.getLoadStatusInfo());
				log.info("Result Voucher info:"+importMixPaymentResponseE.getVoucherInfo());
				log.info("Result LoadId:"+ importMixPaymentResponseE.getProcResult());
			}
			
			log.info("******************* exportProposal test finished ok********************");
		}
		catch (AxisFault e)
		{
			// AxisFault and other exceptions produce the same result and message; the first catch
			// only keeps the web-service fault separate in the code.
			log.error(e.getMessage(), e);
			hmSendingResult.put("result", "error");
			hmSendingResult.put("comment", "Wystłąpił błąd przy eksporcie dokumentu: "+e.getMessage());
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
			hmSendingResult.put("result", "error");
			hmSendingResult.put("comment", "Wystłąpił błąd przy eksporcie dokumentu: "+e.getMessage());
		}
		
		return hmSendingResult;
	}

}
