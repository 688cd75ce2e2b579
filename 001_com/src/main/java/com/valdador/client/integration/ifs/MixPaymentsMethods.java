/*
 * Turns workflow data into MixPayment documents for the CMpmWorkerCash web service and submits
 * them. prepareProcessData flattens a process context into a map whose keys
 * ustawienieParametrowDlaRozliczenIFS reads. That method splits the map's ';'-joined columns into
 * numbered lump sums for invoices, other expenses and advances, then adds a closing balance.
 * ustawienieParametrowDlaWnioskowIFS instead builds a fixed pair of mirrored lump sums from its
 * own map. Either result goes to invokeService, which authorizes a fresh stub through
 * authorizeService before sending. getLedger and getInvoiceSeriesId fill ledger references from
 * templated SQL run against IFS, escaping each value with sqlLiteral.
 */
package com.valdador.client.integration.ifs;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.WebServiceExceptionException;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.ImportMixPayment;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.ImportMixPaymentE;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.ImportMixPaymentRequest;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.ImportMixPaymentResponse0;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.ImportMixPaymentResponseE;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.MixPayment;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.MixPaymentLedgerTrans;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.MixPaymentLumpSum;
import com.draterio.webservices.cmpmworkercash.CMpmWorkerCashServiceStub.MixPaymentManualPosting;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.RozliczenieDelegacji.przeslanieDanychDoIfs;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.log4j.Logger;

/**
 * Holds only static members, so no instance is needed. The only shared state is the logger and
 * SEND_STATUS; every other value lives in the maps passed between the methods.
 */
public class MixPaymentsMethods {

	public static Logger log = Logger.getLogger(MixPaymentsMethods.class);
	
	/**
	 * Header status for MixPayments from both builders. The field is a mutable static, so
	 * assigning it changes the header status of every document built afterwards. Lump sums and
	 * ledger transactions are unaffected because they set the literal "NEW" themselves.
	 */
	public static String SEND_STATUS = "NEW";
	
	/**
	 * Reads the process context once and copies selected entries under new keys into a fresh map.
	 * Most entries are copied as they are, so a missing context key becomes a null value. The
	 * entries converted with toString (dataksie, t3nrfak, idpracd) throw NullPointerException when
	 * absent. The returned map is the input expected by ustawienieParametrowDlaRozliczenIFS, and
	 * sActivityId is not read.
	 */
	public static Map<String, Object> prepareProcessData(String sProcessId, String sActivityId) {
		
		// Every key read below comes from this context map; nothing else is consulted except the
		// user lookup further down.
		Map<String, Object> conntextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
	
		HashMap<String, Object> dane = new HashMap<String, Object>();
		
		Date date = new Date();
		// Today's date as a java.sql.Date, taken from the current clock at the moment of the call.
		java.sql.Date curDate = new java.sql.Date(date.getTime());		
		
		dane.put("curDate", curDate);
		dane.put("commit", "TRUE");
		dane.put("company", conntextMap.get("spolka"));
		dane.put("statement_no", conntextMap.get("idroz"));
		// Fixed rate and currency values. The settlement builder sets its own header rate of 1.0
		// and currency "PLN" directly and does not read these keys.
		dane.put("curr_rate", "1");
		dane.put("voucher_type_ref", "");
		dane.put("currency", "PLN");

		// stringToMs turns the context text into epoch milliseconds. The resulting date becomes
		// the header date, voucher date and the transaction date of every settlement lump sum.
		java.sql.Date dataKsiegowania = new java.sql.Date(przeslanieDanychDoIfs.stringToMs(conntextMap.get("dataksie").toString()));
		dane.put("dataKsiegowania", dataKsiegowania);
		
		// The t3 columns arrive as ';'-joined strings, one entry per invoice row, and are stored
		// without being split here. Splitting and row matching by index happen in the settlement
		// builder.
		dane.put("tabFak_kurs", conntextMap.get("t3kurs"));
		dane.put("tabFak_kwotaWWalucie", conntextMap.get("t3kwwaluty"));
		dane.put("tabFak_waluta", conntextMap.get("t3waluta"));
		dane.put("tabFak_kwotaWPLN", conntextMap.get("t3kwpln"));
		dane.put("tabFak_t3iddost", conntextMap.get("t3iddost"));  
		// Invoice numbers are upper-cased before storage. The settlement builder sends them
		// unchanged as the ledger item id and as the key for the invoice-series lookup, so both
		// see upper-case numbers.
		dane.put("tabFak_nrFaktury", conntextMap.get("t3nrfak").toString().toUpperCase());  
		
		// The t4 expense columns follow the same ';'-joined layout. The a through j columns later
		// become codes A to J of each expense's manual posting.
		dane.put("tabwydatki_pseudokod", conntextMap.get("t4pseu"));		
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
		
		// The t1 advance columns; the settlement builder pairs these with the id, series and
		// voucher columns below by row index.
		dane.put("zaliczki_kwWaluta", conntextMap.get("t1kwwaluta"));
		dane.put("zaliczki_waluta", conntextMap.get("t1waluta"));	
		dane.put("zaliczki_kurs", conntextMap.get("t1kurs"));	
		dane.put("zaliczki_kwPLN", conntextMap.get("t1kwpobzal"));

		// The number of ';'-separated entries in this id column decides how many advance rows the
		// settlement builder visits.
		dane.put("zaliczki_id", conntextMap.get("t1idwniosk"));
		
		dane.put("zaliczka_seria", conntextMap.get("t1seriazal"));
		dane.put("zaliczka_nrPk", conntextMap.get("t1nrpk"));
		dane.put("zaliczka_typPk", conntextMap.get("t1typpk"));

		// The amount to balance, read from the "zwrot" entry. The settlement builder parses its
		// text with Double.valueOf, so it must be plain numeric text.
		dane.put("bilans", conntextMap.get("zwrot"));		
	
		String identity = "";
		// idpracd is used as a user name for the lookup, and its toString fails when the key is
		// missing.
		String userId = conntextMap.get("idpracd").toString();
	    UserFinder userFinder = FinderFactory.getUserFinder();
	    User user = userFinder.findByUserName(userId, new String[0]);
		// When no user matches, identity stays empty. That empty string is then used as the party
		// identity on advance and balance rows.
		if(user != null)
			identity = user.getNumber();
		dane.put("userNumber", identity);
		
		// WYCIAGA DANE NA TEMAT UZYTKOWNIKA Z JAVY --- START
		String sRealUserName = "";
		if(user != null) {
			String sUserFirstName = user.getFirstName();
	    	String sUserLastName = user.getLastName();
			// Builds the display name as last name, a space, then first name. String.concat throws
			// on a null argument and calling it on a null last name fails too, so both names must
			// be set on a found user.
			sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
		}
		// This name is appended to the voucher text, the lump-sum text and the transaction notes
		// of the settlement document.
		dane.put("imieNazwisko", sRealUserName);
		// WYCIAGA DANE NA TEMAT UZYTKOWNIKA Z JAVY --- END
		
		return dane;
	}
	
	/**
	 * Sends one prepared MixPayment and returns the service's unwrapped reply. Nothing is caught
	 * here, so any failure reaching or inside the service goes to the caller. The stub is built
	 * per call and is not kept afterwards.
	 */
	public static ImportMixPaymentResponseE invokeService(MixPayment mixPayment) throws AxisFault, RemoteException, WebServiceExceptionException, Exception {

		CMpmWorkerCashServiceStub client = new CMpmWorkerCashServiceStub();
		// Authorization must be applied to the stub's options before the import call; reversing
		// the order would send the request without it.
		authorizeService(client);
		
		ImportMixPaymentE importMixPayment0 = new ImportMixPaymentE();
		ImportMixPayment importMixPaymentParam = new ImportMixPayment();
		ImportMixPaymentRequest requestParam = new ImportMixPaymentRequest();
		// Requests that the service approve the payment as part of the import, as the literal flag
		// "TRUE".
		requestParam.setDoApprove("TRUE");
		requestParam.setPayment(mixPayment);
		importMixPaymentParam.setRequest(requestParam);
		// The request sits three levels deep: payment in request, request in ImportMixPayment,
		// that in the ImportMixPaymentE wrapper the stub method takes.
		importMixPayment0.setImportMixPayment(importMixPaymentParam);

		ImportMixPaymentResponse0 importMixPaymentResponse0 = client.importMixPayment(importMixPayment0);
		
		// Unwraps the response in the reverse order of the request nesting to reach the returned
		// element.
		return importMixPaymentResponse0.getImportMixPaymentResponse().get_return();
	}

	/**
	 * Reads the stub's current options, lets Tools.setAuthorizationOptions adjust them, and sets
	 * the same Options object back on the service client. Callers must run it before the first
	 * request on that stub.
	 */
	public static void authorizeService(CMpmWorkerCashServiceStub client) {
		Options options = client._getServiceClient().getOptions();
		Tools.setAuthorizationOptions(options);
		client._getServiceClient().setOptions(options);
	}
	
	/**
	 * Builds a two-sum MixPayment from a map keyed spolka, idWniosku, dataWniosku, kursWaluty,
	 * idPracownika, seriaZaliczki, walutaZaliczki, kwotaZaliczki and celZaliczki. The first sum
	 * carries +amount with a −amount transaction on series "DZ-PR8". The second sum carries
	 * −amount with a +amount transaction on the series prefix taken from seriaZaliczki. All
	 * amounts come from one rounded currency amount and the map's rate.
	 */
	public static MixPayment ustawienieParametrowDlaWnioskowIFS(Map<String, Object> pMapa) {

		MixPayment mixPayment = new MixPayment();

		// Fixed authorizer for both ledger transactions. The settlement builder instead switches
		// its authorizer between "MPM" and "IFS".
		String sAuthorizerId = "MPM";
		String spolka = (String) pMapa.get("spolka");
		// Both casts need String values; any other type throws ClassCastException.
		String statementNumber = (String) pMapa.get("idWniosku");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dataWniosku = new Date();
		try {
		// Expects yyyy-MM-dd. On a parse failure or a missing value the error is logged and
		// dataWniosku keeps the current date, so the document is still built, dated today.
		dataWniosku = sdf.parse((String) pMapa.get("dataWniosku"));
		}catch(java.lang.Exception e) {
			log.error("Nie udało się pobrać i przetworzyć daty wniosku!");
			log.error(e.getMessage(), e);
		}
		
		// Maps the company through Tools.getIFSCompany using the request date, formatted back to
		// yyyy-MM-dd. Only the header company gets the mapped value; the voucher type and cash
		// account below are looked up with the raw spolka from the map.
		spolka = Tools.getIFSCompany(spolka, sdf.format(dataWniosku), true);
		java.sql.Date mixedPaymentDate = new java.sql.Date(dataWniosku.getTime());
		float openingBalance = (float) 0.00;
		float closingBalance = (float) 0.00;
		float openBalAccCurr = (float) 0.00;
		float closeBalAccCurr = (float) 0.00;
		// Unboxing cast from Object: the value must be a Double. A null throws
		// NullPointerException, and an Integer or a String throws ClassCastException.
		double currencyRate = (double) pMapa.get("kursWaluty");
		// Divisor applied when converting the currency amount to the domestic amount below; at 1
		// the conversion is just amount times rate.
		double divFactor = 1;
		Long voucherNoRef = 0L;
		String userGroupRef = "";
		java.sql.Date voucherDateRef = new java.sql.Date(dataWniosku.getTime());
		String voucherTypeRef = Tools.getPKType((String) pMapa.get("spolka"));
	    // A null result from getUser makes the getUserName call on the next line throw
	    // NullPointerException, which aborts the build.
	    User userIdPracownika = ServiceFactory.getUserService().getUser((String) pMapa.get("idPracownika"), new String[0]);
	    // Voucher text is the advance series followed by " dla " and the employee's user name.
	    String voucherText = (String) pMapa.get("seriaZaliczki") + " dla " + userIdPracownika.getUserName();
		int balanceMethod = 1;
		String currency = (String) pMapa.get("walutaZaliczki");
		String currencyType = "1";
		String shortName = Tools.getCashAccount((String) pMapa.get("spolka"));
		String status = SEND_STATUS;

		mixPayment.setCompany(spolka);
		mixPayment.setStatementNo(statementNumber);
		mixPayment.setMixedPaymentDate(DateToCalendar(mixedPaymentDate));
		mixPayment.setOpeningBalance(openingBalance);
		mixPayment.setClosingBalance(closingBalance);
		mixPayment.setOpenBalAccCurr(openBalAccCurr);
		mixPayment.setCloseBalAccCurr(closeBalAccCurr);
		mixPayment.setCurrencyRate(currencyRate);
		mixPayment.setDivFactor(divFactor);
		mixPayment.setVoucherNoRef(voucherNoRef);
		mixPayment.setUserGroupRef(userGroupRef);
		mixPayment.setVoucherDateRef(DateToCalendar(voucherDateRef));
		mixPayment.setVoucherTypeRef(voucherTypeRef);
		mixPayment.setVoucherText(voucherText);
		mixPayment.setBalanceMethod(String.valueOf(balanceMethod));
		mixPayment.setCurrency(currency);
		mixPayment.setCurrencyType(currencyType);
		mixPayment.setShortName(shortName);
		mixPayment.setStatus(status);

		// LumpSum[]
		MixPaymentLumpSum[] paramSum = new MixPaymentLumpSum[2];

		// #########MixPaymentLumpSumBasicRecord
		int lumpSumTransNo = 1;
		// Series for the first sum's ledger transaction. The variable is reassigned for the second
		// sum, so the first transaction must be fully set before that reassignment.
		String onAccountSeriesId = "DZ-PR8";
		java.sql.Date lumpSumTransDate = new java.sql.Date(dataWniosku.getTime());
		// Rounds the advance to two decimals, half up for positive values: kwotaZaliczki 123.456
		// gives 12345.6, which rounds to 12346, giving 123.46.
		double currencyAmount = new Double(Math.round((double) pMapa.get("kwotaZaliczki") * 100.0)) / 100.0;
		log.debug("CURR.AMOUNT: " + currencyAmount);
		// Domestic amount, rounded the same way: 123.46 at rate 4.2 with divFactor 1 gives
		// 518.532, then 51853.2, which rounds to 51853, giving 518.53.
		double domAmount = new Double(Math.round(currencyAmount * currencyRate / divFactor * 100.0)) / 100.0;
		log.debug("DOM.AMOUNT: " + domAmount);
		// The cash account amount stays positive on both sums, even on the second one whose
		// currency and domestic amounts are negated.
		double cashAccAmount = domAmount;
		String text = (String) pMapa.get("celZaliczki");
		String completelyMatched = "TRUE";
		Double unmatchedAmount = 0.00;
		String mixedPaymentTransType = "ENTERSUPPLIERPAYMENT";
		String wayId = "";
			String identity = "";
			// WYCIAGA DANE NA TEMAT UZYTKOWNIKA Z JAVY --- START
		    UserFinder userFinder = FinderFactory.getUserFinder();
		    // Looks up the same idPracownika as above, this time through the finder. A miss leaves
		    // identity empty instead of failing, and that empty identity is then set on all four
		    // sums and transactions.
		    User user = userFinder.findByUserName((String) pMapa.get("idPracownika"), new String[0]);
					if(user != null)
						identity = user.getNumber();
			// WYCIAGA DANE NA TEMAT UZYTKOWNIKA Z JAVY --- END
		String partyType = "SUPPLIER";
		Long prelProjectActivityId = 0L;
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
		Long proposalId = 0L;
		String paymentInAdvance = "";
		String orderReference = "";
		String vatCode = "";
		Integer vatCurrAmount = 0;
		Integer vatDomAmount = 0;
		Integer pwiId = 0;
		String orderItemId = "";
		String cashDocPrinted = "FALSE";
		String cashDocIdentity = "";
		String cashDocCancel = "FALSE";
		Integer cancelCurrAmount = 0;
		Integer cancelAmount = 0;
		String cashDocSeriesId = "";
		String cashDocNo = "";
		String isNew = "";
		String onAccountSeriesNo = "";
		String onAccountSeriesNo2 = "";
		Integer onAccountVersion = 1;
		// Due date, like every other date in this document, is the request date.
		java.sql.Date planDueDate = new java.sql.Date(dataWniosku.getTime());
		String status2 = "NEW";

		// Ustawianie parametrów do wniosków zaliczkowych --- START

		paramSum[0] = new MixPaymentLumpSum();
		// First sum: number 1, positive currency and domestic amounts, order id "0".
		paramSum[0].setLumpSumTransNo(lumpSumTransNo);
		paramSum[0].setLumpSumTransDate(DateToCalendar(lumpSumTransDate));
		paramSum[0].setCurrencyRate(currencyRate);
		paramSum[0].setDivFactor(divFactor);
		paramSum[0].setCurrAmount(currencyAmount);
		paramSum[0].setDomAmount(domAmount);
		paramSum[0].setCashAccAmount(cashAccAmount);
		paramSum[0].setText(text);
		paramSum[0].setCompletelyMatched(completelyMatched);
		paramSum[0].setUnmatchedAmount(unmatchedAmount);
		paramSum[0].setOrderId("0");
		paramSum[0].setMixedPaymentTransType(mixedPaymentTransType);
		paramSum[0].setWayId(wayId);
		paramSum[0].setIdentity(identity);
		paramSum[0].setPartyType(partyType);
		paramSum[0].setCurrency(currency);
		paramSum[0].setCurrencyType(currencyType);
		paramSum[0].setPrelProjectActivityId(prelProjectActivityId);
		paramSum[0].setPrelCodeA(prelCodeA);
		paramSum[0].setPrelCodeB(prelCodeB);
		paramSum[0].setPrelCodeC(prelCodeC);
		paramSum[0].setPrelCodeD(prelCodeD);
		paramSum[0].setPrelCodeE(prelCodeE);
		paramSum[0].setPrelCodeF(prelCodeF);
		paramSum[0].setPrelCodeG(prelCodeG);
		paramSum[0].setPrelCodeH(prelCodeH);
		paramSum[0].setPrelCodeI(prelCodeI);
		paramSum[0].setPrelCodeJ(prelCodeJ);
		paramSum[0].setLedgerItemSeriesId("");
		paramSum[0].setLedgerItemId(ledgerItemId);
		paramSum[0].setLedgerItemVersion(ledgerItemVersion);
		paramSum[0].setProposalId(proposalId);
		paramSum[0].setPaymentInAdvance(paymentInAdvance);
		paramSum[0].setOrderReference(orderReference);
		paramSum[0].setVatCode(vatCode);
		paramSum[0].setVatCurrAmount(vatCurrAmount);
		paramSum[0].setVatDomAmount(vatDomAmount);
		paramSum[0].setPwiId(pwiId);
		paramSum[0].setCashDocPrinted(cashDocPrinted);
		paramSum[0].setCashDocIdentity(cashDocIdentity);
		paramSum[0].setCashDocCancel(cashDocCancel);
		paramSum[0].setCancelCurrAmount(cancelCurrAmount);
		paramSum[0].setCancelAmount(cancelAmount);
		paramSum[0].setCashDocSeriesId(cashDocSeriesId);
		paramSum[0].setCashDocNo(cashDocNo);
		paramSum[0].setIsNew(isNew);
		// The sum itself gets an empty on-account series; the series value reaches the server only
		// through the ledger transaction below.
		paramSum[0].setOnAccountSeriesId("");
		paramSum[0].setOnAccountSeriesNo(onAccountSeriesNo);
		paramSum[0].setOnAccountSeriesNo2(onAccountSeriesNo2);
		paramSum[0].setOnAccountVersion(onAccountVersion);
		paramSum[0].setPlanDueDate(DateToCalendar(planDueDate));
		paramSum[0].setStatus(status2);

		MixPaymentLedgerTrans[] mixPaymentLedgerTrans = new MixPaymentLedgerTrans[1];
		mixPaymentLedgerTrans[0] = new MixPaymentLedgerTrans();
		mixPaymentLedgerTrans[0].setOrderId("");
		// The transaction mirrors its sum: −123.46 in currency and −518.53 domestic in the example
		// above, with the payment amount likewise negated.
		mixPaymentLedgerTrans[0].setCurrAmount(-1.00 * currencyAmount);
		mixPaymentLedgerTrans[0].setDomAmount(-1.00 * domAmount);
		mixPaymentLedgerTrans[0].setCurrRate(currencyRate);
		mixPaymentLedgerTrans[0].setDivFactor(1);
		mixPaymentLedgerTrans[0].setPrintWriteOffNotice("");
		mixPaymentLedgerTrans[0].setParkedPayType("");
		mixPaymentLedgerTrans[0].setIdentity(identity);
		mixPaymentLedgerTrans[0].setPartyType("SUPPLIER");
		// The same series string is used as ledger item series, payment term and difference-item
		// invoice type.
		mixPaymentLedgerTrans[0].setLedgerItemSeriesId(onAccountSeriesId);
		mixPaymentLedgerTrans[0].setLedgerItemId("");
		mixPaymentLedgerTrans[0].setLedgerItemVersion(1);
		mixPaymentLedgerTrans[0].setWriteOffCode("");
		mixPaymentLedgerTrans[0].setCurrency(currency);
		mixPaymentLedgerTrans[0].setAutomaticPaymentType("");
		mixPaymentLedgerTrans[0].setOrderItemId("");
		mixPaymentLedgerTrans[0].setPaymentAmount(-1.00 * currencyAmount);
		mixPaymentLedgerTrans[0].setNote("");
		mixPaymentLedgerTrans[0].setNewDiffItem("TRUE");
		mixPaymentLedgerTrans[0].setVatCode("NGT");
		mixPaymentLedgerTrans[0].setPayTermId(onAccountSeriesId);
		mixPaymentLedgerTrans[0].setPayTermBasicDate(null);
		mixPaymentLedgerTrans[0].setDifferenceCode("");
		mixPaymentLedgerTrans[0].setGenerateDiffNotice("");
		mixPaymentLedgerTrans[0].setPayerIdentity("");
		mixPaymentLedgerTrans[0].setPaymentInAdvance("");
		mixPaymentLedgerTrans[0].setRecurentId("");
		mixPaymentLedgerTrans[0].setRecurentItemId("");
		mixPaymentLedgerTrans[0].setOnAccountSeriesId("");
		mixPaymentLedgerTrans[0].setOnAccountSeriesNo("");
		mixPaymentLedgerTrans[0].setDiffItemInvoiceType(onAccountSeriesId);
		mixPaymentLedgerTrans[0].setAuthorizerId(sAuthorizerId);
		mixPaymentLedgerTrans[0].setStatus("NEW");
		// Each sum gets its own one-element transaction array; a new array is allocated for the
		// second sum rather than reused.
		paramSum[0].setTransactions(mixPaymentLedgerTrans);
		
		// addSums appends, so the order of these calls decides the order of sums in the document.
		mixPayment.addSums(paramSum[0]);

		// #########MixPaymentLumpSumBasicRecord
		lumpSumTransNo = 2;
		String temp = (String) pMapa.get("seriaZaliczki");
		// Keeps the text before the first " - ": a series "S1 - desc" gives "S1". Without " - "
		// indexOf returns −1 and substring throws StringIndexOutOfBoundsException, so
		// seriaZaliczki must contain that separator.
		onAccountSeriesId = temp.substring(0, temp.indexOf(" - "));

		paramSum[1] = new MixPaymentLumpSum();
		paramSum[1].setLumpSumTransNo(lumpSumTransNo);
		paramSum[1].setLumpSumTransDate(DateToCalendar(lumpSumTransDate));
		paramSum[1].setCurrencyRate(currencyRate);
		paramSum[1].setDivFactor(divFactor);
		// Second sum: number 2 and order id "1", with negated amounts opposite to the first sum.
		paramSum[1].setCurrAmount(-1.00 * currencyAmount);
		paramSum[1].setDomAmount(-1.00 * domAmount);
		paramSum[1].setCashAccAmount(cashAccAmount);
		paramSum[1].setText(text);
		paramSum[1].setCompletelyMatched(completelyMatched);
		paramSum[1].setUnmatchedAmount(unmatchedAmount);
		paramSum[1].setOrderId("1");
		paramSum[1].setMixedPaymentTransType(mixedPaymentTransType);
		paramSum[1].setWayId(wayId);
		paramSum[1].setIdentity(identity);
		paramSum[1].setPartyType(partyType);
		paramSum[1].setCurrency(currency);
		paramSum[1].setCurrencyType(currencyType);
		paramSum[1].setPrelProjectActivityId(prelProjectActivityId);
		paramSum[1].setPrelCodeA(prelCodeA);
		paramSum[1].setPrelCodeB(prelCodeB);
		paramSum[1].setPrelCodeC(prelCodeC);
		paramSum[1].setPrelCodeD(prelCodeD);
		paramSum[1].setPrelCodeE(prelCodeE);
		paramSum[1].setPrelCodeF(prelCodeF);
		paramSum[1].setPrelCodeG(prelCodeG);
		paramSum[1].setPrelCodeH(prelCodeH);
		paramSum[1].setPrelCodeI(prelCodeI);
		paramSum[1].setPrelCodeJ(prelCodeJ);
		paramSum[1].setLedgerItemSeriesId("");
		paramSum[1].setLedgerItemId(ledgerItemId);
		paramSum[1].setLedgerItemVersion(ledgerItemVersion);
		paramSum[1].setProposalId(proposalId);
		paramSum[1].setPaymentInAdvance(paymentInAdvance);
		paramSum[1].setOrderReference(orderReference);
		paramSum[1].setVatCode(vatCode);
		paramSum[1].setVatCurrAmount(vatCurrAmount);
		paramSum[1].setVatDomAmount(vatDomAmount);
		paramSum[1].setPwiId(pwiId);
		paramSum[1].setCashDocPrinted(cashDocPrinted);
		paramSum[1].setCashDocIdentity(cashDocIdentity);
		paramSum[1].setCashDocCancel(cashDocCancel);
		paramSum[1].setCancelCurrAmount(cancelCurrAmount);
		paramSum[1].setCancelAmount(cancelAmount);
		paramSum[1].setCashDocSeriesId(cashDocSeriesId);
		paramSum[1].setCashDocNo(cashDocNo);
		paramSum[1].setIsNew(isNew);
		paramSum[1].setOnAccountSeriesId("");
		paramSum[1].setOnAccountSeriesNo(onAccountSeriesNo);
		paramSum[1].setOnAccountSeriesNo2(onAccountSeriesNo2);
		paramSum[1].setOnAccountVersion(onAccountVersion);
		paramSum[1].setPlanDueDate(DateToCalendar(planDueDate));
		paramSum[1].setStatus(status2);

		mixPaymentLedgerTrans = new MixPaymentLedgerTrans[1];
		mixPaymentLedgerTrans[0] = new MixPaymentLedgerTrans();
		mixPaymentLedgerTrans[0].setOrderId("");
		// The second transaction carries the positive amounts, so each sum is again balanced by
		// its own transaction.
		mixPaymentLedgerTrans[0].setCurrAmount(currencyAmount);
		mixPaymentLedgerTrans[0].setDomAmount(domAmount);
		mixPaymentLedgerTrans[0].setCurrRate(currencyRate);
		mixPaymentLedgerTrans[0].setDivFactor(1);
		mixPaymentLedgerTrans[0].setPrintWriteOffNotice("");
		mixPaymentLedgerTrans[0].setParkedPayType("");
		mixPaymentLedgerTrans[0].setIdentity(identity);
		mixPaymentLedgerTrans[0].setPartyType("SUPPLIER");
		mixPaymentLedgerTrans[0].setLedgerItemSeriesId(onAccountSeriesId);
		mixPaymentLedgerTrans[0].setLedgerItemId("");
		mixPaymentLedgerTrans[0].setLedgerItemVersion(1);
		mixPaymentLedgerTrans[0].setWriteOffCode("");
		mixPaymentLedgerTrans[0].setCurrency(currency);
		mixPaymentLedgerTrans[0].setAutomaticPaymentType("");
		mixPaymentLedgerTrans[0].setOrderItemId("");
		mixPaymentLedgerTrans[0].setPaymentAmount(currencyAmount);
		mixPaymentLedgerTrans[0].setNote("");
		mixPaymentLedgerTrans[0].setNewDiffItem("TRUE");
		mixPaymentLedgerTrans[0].setVatCode("NGT");
		mixPaymentLedgerTrans[0].setPayTermId(onAccountSeriesId);
		mixPaymentLedgerTrans[0].setPayTermBasicDate(null);
		mixPaymentLedgerTrans[0].setDifferenceCode("");
		mixPaymentLedgerTrans[0].setGenerateDiffNotice("");
		mixPaymentLedgerTrans[0].setPayerIdentity("");
		mixPaymentLedgerTrans[0].setPaymentInAdvance("");
		mixPaymentLedgerTrans[0].setRecurentId("");
		mixPaymentLedgerTrans[0].setRecurentItemId("");
		mixPaymentLedgerTrans[0].setOnAccountSeriesId("");
		mixPaymentLedgerTrans[0].setOnAccountSeriesNo("");
		mixPaymentLedgerTrans[0].setDiffItemInvoiceType(onAccountSeriesId);
		mixPaymentLedgerTrans[0].setAuthorizerId(sAuthorizerId);
		mixPaymentLedgerTrans[0].setStatus("NEW");
		paramSum[1].setTransactions(mixPaymentLedgerTrans);
		
		mixPayment.addSums(paramSum[1]);

		return mixPayment;
	}
	
	/**
	 * Builds the settlement document from the map made by prepareProcessData. Each invoice,
	 * expense and advance row with usable amounts becomes one lump sum, numbered in the order
	 * added, and a non-zero balance adds a final sum. The method also writes working keys
	 * (curr_amount_wydatki, dom_amount_wydatki, code_a to code_j, startLicznikZaliczek) into the
	 * caller's map, and these remain there after return. Parse errors and lookup failures
	 * propagate to the caller.
	 */
	public static MixPayment ustawienieParametrowDlaRozliczenIFS(Map<String, Object> dane) throws Exception{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String user_group_ref = "";
		// The production flag picks the header user group, and the same value later becomes the
		// authorizer of the balance transaction.
		if(IntegrationIFS.prodSystem) {
			user_group_ref = "MPM";
		}else {
			user_group_ref = "IFS";
		}
		
		// Wypełnianie parametrów
		MixPayment mixPayment = new MixPayment();
		
		// Ustalenie parametrów nadrzędnych
		String spolkaIFS = Tools.getIFSCompany((String) dane.get("company")); 
		
		mixPayment.setCompany(spolkaIFS);
		mixPayment.setStatementNo((String) dane.get("statement_no"));
		mixPayment.setMixedPaymentDate(DateToCalendar((Date)dane.get("dataKsiegowania")));
		// The header is in PLN at rate 1 with zero balances; per-row currencies and rates live on
		// the lump sums.
		mixPayment.setOpeningBalance( 0.0);
		mixPayment.setClosingBalance( 0.0);
		mixPayment.setOpenBalAccCurr( 0.0);
		mixPayment.setCloseBalAccCurr(0.0);
		mixPayment.setCurrencyRate(1.0);
		mixPayment.setDivFactor(1.0);
		mixPayment.setVoucherNoRef(0L);
		mixPayment.setUserGroupRef(user_group_ref);
		mixPayment.setVoucherDateRef(DateToCalendar((Date)dane.get("dataKsiegowania")));
		mixPayment.setVoucherTypeRef(Tools.getPKType((String) dane.get("company")));
		mixPayment.setVoucherText("Rozliczenie zaliczki/delegacji "+ dane.get("imieNazwisko"));
		mixPayment.setBalanceMethod("1");
		mixPayment.setCurrency("PLN");
		mixPayment.setCurrencyType("1");
		mixPayment.setShortName(Tools.getCashAccount((String) dane.get("company")));
		mixPayment.setStatus(SEND_STATUS);
		
		
		// LumpSum[]
		int licznik = 1;
		// Running total of the negated currency amounts of all invoice, expense and advance rows,
		// added together regardless of each row's currency.
		double CURR_AMOUNT_TOTAL = 0.00;
		String text = "Rozliczenie zaliczki/delegacji "+ dane.get("imieNazwisko");
		
		//Faktury
		log.debug("Ladowanie danych dot. Faktur");
		// Each column arrives as one ';'-joined string, one entry per row, and rows are matched by
		// index i. The amount columns keep trailing empty entries through the -1 limit; the other
		// columns drop them, so they must still hold at least as many entries as fak_kurs.
		String[] fak_kurs = dane.get("tabFak_kurs").toString().split(";");
		String[] fak_kwWWalucie = dane.get("tabFak_kwotaWWalucie").toString().split(";", -1);
		String[] fak_waluta = dane.get("tabFak_waluta").toString().split(";");
		String[] fak_kwWPln = dane.get("tabFak_kwotaWPLN").toString().split(";", -1);
		String[] fak_idDostawcy = dane.get("tabFak_t3iddost").toString().split(";");
		String[] fak_nrFaktury = dane.get("tabFak_nrFaktury").toString().split(";"); 
		// The row count follows the rate column, whose trailing empty entries are dropped.
		for(int i=0;i<fak_kurs.length;i++) {
			// A row is exported only when both its currency and PLN amounts are non-empty;
			// otherwise it is logged by zero-based index and skipped.
			if(fak_kwWWalucie[i]!=null && !fak_kwWWalucie[i].toString().equals("")) {
				Double curr_amount = Double.valueOf(fak_kwWWalucie[i].toString());
				// Sums carry the negated invoice amount: an entry of 100.00 becomes −100.0 on the
				// sum.
				curr_amount = curr_amount * -1;
				if(fak_kwWPln[i]!=null && !fak_kwWPln[i].toString().equals("")) {
					Double dom_amount = Double.valueOf(fak_kwWPln[i].toString());
					dom_amount = dom_amount * -1;
					
					CURR_AMOUNT_TOTAL = CURR_AMOUNT_TOTAL + curr_amount;
					MixPaymentLumpSum mixPaymentLumpSum = new MixPaymentLumpSum();
					mixPaymentLumpSum.setLumpSumTransNo(licznik);
					mixPaymentLumpSum.setLumpSumTransDate(DateToCalendar((Date)dane.get("dataKsiegowania")));
					// The rate text is parsed per row, so an empty or non-numeric rate on an
					// exported row throws NumberFormatException and stops the whole build.
					mixPaymentLumpSum.setCurrencyRate(Double.valueOf(fak_kurs[i]));
					mixPaymentLumpSum.setCurrencyType("1");
					mixPaymentLumpSum.setDivFactor(1.0);
					mixPaymentLumpSum.setCurrAmount(Double.valueOf(curr_amount.toString()));
					mixPaymentLumpSum.setDomAmount(Double.valueOf(dom_amount.toString()));
					mixPaymentLumpSum.setText(text);
					mixPaymentLumpSum.setCompletelyMatched(null);
					mixPaymentLumpSum.setUnmatchedAmount(0.0);
					mixPaymentLumpSum.setOrderId(null);
					mixPaymentLumpSum.setMixedPaymentTransType("ENTERSUPPLIERPAYMENT");
					mixPaymentLumpSum.setWayId(null);
					// The supplier id of the row becomes the sum's party identity, the transaction
					// identity and the payer identity.
					mixPaymentLumpSum.setIdentity(fak_idDostawcy[i]);
					mixPaymentLumpSum.setPartyType("SUPPLIER");
					mixPaymentLumpSum.setCurrency(fak_waluta[i]);
					mixPaymentLumpSum.setPrelProjectActivityId(0L);
					mixPaymentLumpSum.setPrelCodeA(null);
					mixPaymentLumpSum.setPrelCodeB(null);
					mixPaymentLumpSum.setPrelCodeC(null);
					mixPaymentLumpSum.setPrelCodeD(null);
					mixPaymentLumpSum.setPrelCodeE(null);
					mixPaymentLumpSum.setPrelCodeF(null);
					mixPaymentLumpSum.setPrelCodeG(null);
					mixPaymentLumpSum.setPrelCodeH(null);
					mixPaymentLumpSum.setPrelCodeI(null);
					mixPaymentLumpSum.setPrelCodeJ(null);
					mixPaymentLumpSum.setLedgerItemSeriesId(null);
					mixPaymentLumpSum.setLedgerItemId(null);
					mixPaymentLumpSum.setLedgerItemVersion(1L);
					mixPaymentLumpSum.setProposalId(0L);
					mixPaymentLumpSum.setPaymentInAdvance("FALSE");
					mixPaymentLumpSum.setOrderReference(null);
					mixPaymentLumpSum.setVatCode("NGT");
					mixPaymentLumpSum.setVatCurrAmount(0.0);
					mixPaymentLumpSum.setVatDomAmount(0.0);
					mixPaymentLumpSum.setPwiId(0L);
					mixPaymentLumpSum.setOrderItemId(null);
					mixPaymentLumpSum.setCashDocPrinted("FALSE");
					mixPaymentLumpSum.setCashDocIdentity(null);
					mixPaymentLumpSum.setCashDocCancel("FALSE");
					mixPaymentLumpSum.setCancelCurrAmount(0.0);
					mixPaymentLumpSum.setCancelAmount(0.0);
					mixPaymentLumpSum.setCashDocSeriesId(null);
					mixPaymentLumpSum.setCashDocNo(null);
					mixPaymentLumpSum.setIsNew(null);
					mixPaymentLumpSum.setOnAccountSeriesId(null);
					mixPaymentLumpSum.setOnAccountSeriesNo(null);
					mixPaymentLumpSum.setOnAccountSeriesNo2(null);
					mixPaymentLumpSum.setOnAccountVersion(0L);
					mixPaymentLumpSum.setPlanDueDate(DateToCalendar((Date)dane.get("dataKsiegowania")));
					mixPaymentLumpSum.setStatus("NEW");


					MixPaymentLedgerTrans mixPaymentLedgerTrans = new MixPaymentLedgerTrans();
					String note = "Rozliczenie zaliczki/delegacji "+ dane.get("imieNazwisko");
					String series_id = "";
					//Pobranie z IFSa serii faktury dostawcy
					series_id = getInvoiceSeriesId(fak_idDostawcy[i], fak_nrFaktury[i], spolkaIFS);
					
					mixPaymentLedgerTrans.setOrderId(null);
					// Negating the already negated amount restores the positive value, so the
					// transaction carries +100.0 against the sum's −100.0.
					mixPaymentLedgerTrans.setCurrAmount(-1*curr_amount);
					mixPaymentLedgerTrans.setDomAmount(-1*dom_amount);
					mixPaymentLedgerTrans.setCurrRate(Double.valueOf(fak_kurs[i]));
					mixPaymentLedgerTrans.setDivFactor(1.0);
					mixPaymentLedgerTrans.setDiscCurrAmount(0.0);
					mixPaymentLedgerTrans.setWriteOffCurrAmount(0.0);
					mixPaymentLedgerTrans.setWriteOffDomAmount(0.0);
					mixPaymentLedgerTrans.setPrintWriteOffNotice("FALSE");
					mixPaymentLedgerTrans.setParkedPayType(null);
					mixPaymentLedgerTrans.setIdentity(fak_idDostawcy[i]);
					mixPaymentLedgerTrans.setPartyType("SUPPLIER");
					mixPaymentLedgerTrans.setLedgerItemSeriesId(series_id);
					// The upper-cased invoice number from prepareProcessData becomes the ledger
					// item id.
					mixPaymentLedgerTrans.setLedgerItemId(fak_nrFaktury[i]);
					mixPaymentLedgerTrans.setLedgerItemVersion(1L);
					mixPaymentLedgerTrans.setWriteOffCode(null);
					mixPaymentLedgerTrans.setCurrency(fak_waluta[i]);
					mixPaymentLedgerTrans.setAutomaticPaymentType(null);
					mixPaymentLedgerTrans.setOrderItemId(null);
					mixPaymentLedgerTrans.setPaymentAmount(-1*curr_amount);
					mixPaymentLedgerTrans.setNote(note);
					mixPaymentLedgerTrans.setNewDiffItem("FALSE");
					mixPaymentLedgerTrans.setVatCode(null);
					mixPaymentLedgerTrans.setPayTermId(null);
					mixPaymentLedgerTrans.setPayTermBasicDate(null);
					mixPaymentLedgerTrans.setDifferenceCode(null);
					mixPaymentLedgerTrans.setGenerateDiffNotice(null);
					mixPaymentLedgerTrans.setPayerIdentity(fak_idDostawcy[i]);
					mixPaymentLedgerTrans.setPaymentInAdvance(null);
					mixPaymentLedgerTrans.setRecurentId(null);
					mixPaymentLedgerTrans.setRecurentItemId(null);
					mixPaymentLedgerTrans.setOnAccountSeriesId(null);
					mixPaymentLedgerTrans.setOnAccountSeriesNo(null);
					mixPaymentLedgerTrans.setInstallmentId(1.0);
					mixPaymentLedgerTrans.setStatus("NEW");
					// The transaction is attached to its sum before the sum is appended, and the
					// counter moves on only after the append.
					mixPaymentLumpSum.addTransactions(mixPaymentLedgerTrans);
					mixPayment.addSums(mixPaymentLumpSum);
					licznik = licznik +1;
				}
				else {
					// Index i is zero-based, so the first invoice row appears as number 0 in this
					// log.
					log.debug("Pominieto eksport faktury nr "+String.valueOf(i)+" brak kwoty w PLN");
				}
			}
			else {
				log.debug("Pominieto eksport faktury nr "+String.valueOf(i)+" brak kwoty w walucie");
			}
		}
		log.debug("Ladowanie danych dot. Faktur - OK");
		//Tabela Wydatków pozostałych
		log.debug("Eksport tabeli wydatkow pozostalych");
		
		// Every expense column keeps trailing empties, so all columns must hold at least as many
		// entries as the pseudocode column or indexing throws ArrayIndexOutOfBoundsException.
		String[] tabwydatki_pseudokod = dane.get("tabwydatki_pseudokod").toString().split(";", -1);
		String[] tabwydatki_a = dane.get("tabwydatki_a").toString().split(";", -1);
		String[] tabwydatki_b = dane.get("tabwydatki_b").toString().split(";", -1);
		String[] tabwydatki_c = dane.get("tabwydatki_c").toString().split(";", -1);	
		String[] tabwydatki_d = dane.get("tabwydatki_d").toString().split(";", -1);	
		String[] tabwydatki_e = dane.get("tabwydatki_e").toString().split(";", -1);
		String[] tabwydatki_f = dane.get("tabwydatki_f").toString().split(";", -1);	
		String[] tabwydatki_g = dane.get("tabwydatki_g").toString().split(";", -1);	
		String[] tabwydatki_h = dane.get("tabwydatki_h").toString().split(";", -1);	
		String[] tabwydatki_i = dane.get("tabwydatki_i").toString().split(";", -1);	
		String[] tabwydatki_j = dane.get("tabwydatki_j").toString().split(";", -1);	
		String[] tabwydatki_opisWydatku = dane.get("tabwydatki_opisWydatku").toString().split(";", -1);
		String[] tabwydatki_kwWaluta = dane.get("tabwydatki_kwWaluta").toString().split(";", -1);
		String[] tabwydatki_waluta = dane.get("tabwydatki_waluta").toString().split(";", -1);	
		String[] tabwydatki_kurs = dane.get("tabwydatki_kurs").toString().split(";", -1);	
		String[] tabwydatki_kwPLN = dane.get("tabwydatki_kwPLN").toString().split(";", -1);
		
		
		for(int i=0;i<tabwydatki_pseudokod.length;i++) {
			// Skips empty entries and the literal text "0" before parsing.
			if(tabwydatki_kwWaluta[i]!=null && !tabwydatki_kwWaluta[i].toString().equals("")  && !tabwydatki_kwWaluta[i].toString().equals("0")  ) {
				Double curr_amount = Double.valueOf(tabwydatki_kwWaluta[i].toString());
				curr_amount = curr_amount * -1;
				// Catches zero written in other ways, such as "0.00": negating 0.0 gives −0.0,
				// which still compares equal to 0.
				if(curr_amount == 0 ) {
					log.debug("Pominieto eksport wydatku nr "+String.valueOf(i)+" brak kwoty w walucie");
				}
				else {
					// Same two-stage zero test for the PLN amount. Text like "0,00" is not caught
					// here and makes Double.valueOf throw instead.
					if(tabwydatki_kwPLN[i]!=null && !tabwydatki_kwPLN[i].toString().equals("") && !tabwydatki_kwPLN[i].toString().equals("0")) {
						Double dom_amount = Double.valueOf(tabwydatki_kwPLN[i].toString());
						dom_amount = dom_amount * -1;
						if(dom_amount == 0 ) {
							log.debug("Pominieto eksport wydatku nr "+String.valueOf(i)+" brak kwoty w PLN");
						}
						else {
							MixPaymentLumpSum mixPaymentLumpSum = new MixPaymentLumpSum();
							CURR_AMOUNT_TOTAL = CURR_AMOUNT_TOTAL + curr_amount;
							// Stores the positive amounts in the caller's map; they are read back
							// for the manual posting below and stay in the map after return.
							dane.put("curr_amount_wydatki", curr_amount*-1);
							dane.put("dom_amount_wydatki", dom_amount*-1);
							mixPaymentLumpSum.setLumpSumTransNo(licznik);
							mixPaymentLumpSum.setLumpSumTransDate(DateToCalendar((Date)dane.get("dataKsiegowania")));
							mixPaymentLumpSum.setCurrencyRate(Double.valueOf(tabwydatki_kurs[i])); 
							mixPaymentLumpSum.setCurrencyType("1");
							mixPaymentLumpSum.setDivFactor(1.0);
							mixPaymentLumpSum.setCurrAmount(curr_amount);
							mixPaymentLumpSum.setDomAmount(dom_amount);
							// For expenses the cash account amount is the negated PLN amount, the
							// same as the domestic amount.
							mixPaymentLumpSum.setCashAccAmount(dom_amount);
							String textOpisWydatku = text;
							// A non-empty row description replaces the general settlement text for
							// this sum only.
							if (tabwydatki_opisWydatku[i].compareTo("") != 0){
								textOpisWydatku = tabwydatki_opisWydatku[i];
							}
							mixPaymentLumpSum.setText(textOpisWydatku);
							mixPaymentLumpSum.setCompletelyMatched("TRUE");
							mixPaymentLumpSum.setUnmatchedAmount(0.0);
							mixPaymentLumpSum.setOrderId(null);
							// Expense sums are direct cash payments with no party, and carry a
							// manual posting with account codes instead of a ledger transaction.
							mixPaymentLumpSum.setMixedPaymentTransType("DIRECTCASHPAYMENT");
							mixPaymentLumpSum.setWayId(null);
							mixPaymentLumpSum.setIdentity(null);
							mixPaymentLumpSum.setPartyType(null);
							mixPaymentLumpSum.setCurrency(tabwydatki_waluta[i]);
							mixPaymentLumpSum.setPrelProjectActivityId(0L);
							mixPaymentLumpSum.setPrelCodeA(null);
							mixPaymentLumpSum.setPrelCodeB(null);
							mixPaymentLumpSum.setPrelCodeC(null);
							mixPaymentLumpSum.setPrelCodeD(null);
							mixPaymentLumpSum.setPrelCodeE(null);
							mixPaymentLumpSum.setPrelCodeF(null);
							mixPaymentLumpSum.setPrelCodeG(null);
							mixPaymentLumpSum.setPrelCodeH(null);
							mixPaymentLumpSum.setPrelCodeI(null);
							mixPaymentLumpSum.setPrelCodeJ(null);
							mixPaymentLumpSum.setLedgerItemSeriesId(null);
							mixPaymentLumpSum.setLedgerItemId(null);
							mixPaymentLumpSum.setLedgerItemVersion(1L);
							mixPaymentLumpSum.setProposalId(0L);
							mixPaymentLumpSum.setPaymentInAdvance("");
							mixPaymentLumpSum.setOrderReference(null);
							mixPaymentLumpSum.setVatCode("");
							mixPaymentLumpSum.setVatCurrAmount(0.0);
							mixPaymentLumpSum.setVatDomAmount(0.0);
							mixPaymentLumpSum.setPwiId(0L);
							mixPaymentLumpSum.setOrderItemId(null);
							mixPaymentLumpSum.setCashDocPrinted("");
							mixPaymentLumpSum.setCashDocIdentity(null);
							mixPaymentLumpSum.setCashDocCancel("");
							mixPaymentLumpSum.setCancelCurrAmount(0.0);
							mixPaymentLumpSum.setCancelAmount(0.0);
							mixPaymentLumpSum.setCashDocSeriesId(null);
							mixPaymentLumpSum.setCashDocNo(null);
							mixPaymentLumpSum.setIsNew(null);
							mixPaymentLumpSum.setOnAccountSeriesId(null);
							mixPaymentLumpSum.setOnAccountSeriesNo(null);
							mixPaymentLumpSum.setOnAccountSeriesNo2(null);
							mixPaymentLumpSum.setOnAccountVersion(0L);
							mixPaymentLumpSum.setPlanDueDate(null);
							mixPaymentLumpSum.setStatus("NEW");
					
							MixPaymentManualPosting mixPaymentManualPosting = new MixPaymentManualPosting();
							// The markers "OPCJA" and "BLOKADA" are replaced by null, so that code
							// is sent empty. The array entry itself is overwritten, but each row
							// is visited once, so no later row is affected.
							if(tabwydatki_a[i].equals("OPCJA") || tabwydatki_a[i].equals("BLOKADA")) {
								tabwydatki_a[i] = null;
							}
							if(tabwydatki_b[i].equals("OPCJA") || tabwydatki_b[i].equals("BLOKADA")) {
								tabwydatki_b[i] = null;
							}
							if(tabwydatki_c[i].equals("OPCJA") || tabwydatki_c[i].equals("BLOKADA")) {
								tabwydatki_c[i] = null;
							}
							if(tabwydatki_d[i].equals("OPCJA") || tabwydatki_d[i].equals("BLOKADA")) {
								tabwydatki_d[i] = null;
							}
							if(tabwydatki_e[i].equals("OPCJA") || tabwydatki_e[i].equals("BLOKADA")) {
								tabwydatki_e[i] = null;
							}
							if(tabwydatki_f[i].equals("OPCJA") || tabwydatki_f[i].equals("BLOKADA")) {
								tabwydatki_f[i] = null;
							}
							if(tabwydatki_g[i].equals("OPCJA") || tabwydatki_g[i].equals("BLOKADA")) {
								tabwydatki_g[i] = null;
							}
							if(tabwydatki_h[i].equals("OPCJA") || tabwydatki_h[i].equals("BLOKADA")) {
								tabwydatki_h[i] = null;
							}
							if(tabwydatki_i[i].equals("OPCJA") || tabwydatki_i[i].equals("BLOKADA")) {
								tabwydatki_i[i] = null;
							}
							if(tabwydatki_j[i].equals("OPCJA") || tabwydatki_j[i].equals("BLOKADA")) {
								tabwydatki_j[i] = null;
							}
							
							// The codes pass through the caller's map before reaching the posting,
							// so code_a to code_j hold the last exported expense's values after
							// return.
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
							
							
							curr_amount = (Double) dane.get("curr_amount_wydatki");
							dom_amount =(Double) dane.get("dom_amount_wydatki");
							// The posting carries the positive amounts against the sum's negated
							// ones: an expense of 50.00 gives −50.0 on the sum and +50.0 on the
							// posting.
							mixPaymentManualPosting.setCurrAmount(curr_amount);
							mixPaymentManualPosting.setDomAmount(dom_amount);
							mixPaymentManualPosting.setCodeA((String) dane.get("code_a"));
							mixPaymentManualPosting.setCodeB((String) dane.get("code_b"));
							mixPaymentManualPosting.setCodeC((String) dane.get("code_c"));
							mixPaymentManualPosting.setCodeD((String) dane.get("code_d"));
							mixPaymentManualPosting.setCodeE((String) dane.get("code_e"));
							mixPaymentManualPosting.setCodeF((String) dane.get("code_f"));
							mixPaymentManualPosting.setCodeG((String) dane.get("code_g"));
							mixPaymentManualPosting.setCodeH((String) dane.get("code_h"));
							mixPaymentManualPosting.setCodeI((String) dane.get("code_i"));
							mixPaymentManualPosting.setCodeJ((String) dane.get("code_j"));
							
							mixPaymentManualPosting.setStatus("NEW");
							mixPaymentLumpSum.addPostings(mixPaymentManualPosting);
							
							mixPayment.addSums(mixPaymentLumpSum);
							licznik=licznik+1;
						}
					}
					else {
						log.debug("Pominieto eksport wydatku nr "+String.valueOf(i)+" brak kwoty w PLN");
					}
				}
			}
			else {
				log.debug("Pominieto eksport wydatku nr "+String.valueOf(i)+" brak kwoty w walucie");
			}
			
				
		}
		log.debug("Eksport tabeli wydatkow pozostalych - OK");
		//Tabela Zaliczek
		log.debug("Eksport Zaliczek");
		// Records the number the first advance sum would receive, which is one past the invoice
		// and expense sums added so far.
		dane.put("startLicznikZaliczek", licznik);
		
		String[] zaliczki_kwWaluta = dane.get("zaliczki_kwWaluta").toString().split(";", -1);
		String[] zaliczki_waluta = dane.get("zaliczki_waluta").toString().split(";", -1);	
		String[] zaliczki_kurs = dane.get("zaliczki_kurs").toString().split(";", -1);	
		String[] zaliczki_kwPLN = dane.get("zaliczki_kwPLN").toString().split(";", -1);
		
		
		String[] zaliczki_id = dane.get("zaliczki_id").toString().split(";", -1);	
		String[] zaliczki_t1seriazal = dane.get("zaliczka_seria").toString().split(";", -1);	
		String[] zaliczka_nrPk = dane.get("zaliczka_nrPk").toString().split(";", -1);	
		String[] zaliczka_typPk = dane.get("zaliczka_typPk").toString().split(";", -1);	
		
		
		String note = "Rozliczenie zaliczki/delegacji "+ dane.get("imieNazwisko");
		
		
		// Advance rows are counted by the id column; the amount, rate, currency, series and
		// voucher columns must have at least that many entries.
		for(int i=0;i<zaliczki_id.length;i++) {
			if(zaliczki_kwWaluta[i]!=null && !zaliczki_kwWaluta[i].toString().equals("")) {
				Double curr_amount = Double.valueOf(zaliczki_kwWaluta[i].toString());
				// As with invoices, the sum carries the negated advance amount.
				curr_amount = curr_amount * -1;
				
				if(zaliczki_kwPLN[i]!=null && !zaliczki_kwPLN[i].toString().equals("")) {
					Double dom_amount = Double.valueOf(zaliczki_kwPLN[i].toString());
					dom_amount = dom_amount * -1;
					CURR_AMOUNT_TOTAL = CURR_AMOUNT_TOTAL + curr_amount;
					
					MixPaymentLumpSum mixPaymentLumpSum = new MixPaymentLumpSum();
					mixPaymentLumpSum.setLumpSumTransNo(licznik);
					mixPaymentLumpSum.setLumpSumTransDate(DateToCalendar((Date)dane.get("dataKsiegowania")));
					mixPaymentLumpSum.setCurrencyRate(Double.valueOf(zaliczki_kurs[i]));
					mixPaymentLumpSum.setCurrencyType("1");
					mixPaymentLumpSum.setDivFactor(1.0);
					mixPaymentLumpSum.setCurrAmount(curr_amount);
					mixPaymentLumpSum.setDomAmount(dom_amount);
					mixPaymentLumpSum.setCashAccAmount(dom_amount);
					mixPaymentLumpSum.setText(text);
					mixPaymentLumpSum.setCompletelyMatched("TRUE");
					mixPaymentLumpSum.setUnmatchedAmount(0.0);
					mixPaymentLumpSum.setOrderId(null);
					mixPaymentLumpSum.setMixedPaymentTransType("ENTERSUPPLIERPAYMENT");
					mixPaymentLumpSum.setWayId(null);
					// Advance sums, transactions and payers all use the employee number from
					// prepareProcessData, which is empty when no user was found.
					mixPaymentLumpSum.setIdentity((String) dane.get("userNumber"));
					mixPaymentLumpSum.setPartyType("SUPPLIER");
					mixPaymentLumpSum.setCurrency(zaliczki_waluta[i]);
					mixPaymentLumpSum.setPrelProjectActivityId(0L);
					mixPaymentLumpSum.setPrelCodeA(null);
					mixPaymentLumpSum.setPrelCodeB(null);
					mixPaymentLumpSum.setPrelCodeC(null);
					mixPaymentLumpSum.setPrelCodeD(null);
					mixPaymentLumpSum.setPrelCodeE(null);
					mixPaymentLumpSum.setPrelCodeF(null);
					mixPaymentLumpSum.setPrelCodeG(null);
					mixPaymentLumpSum.setPrelCodeH(null);
					mixPaymentLumpSum.setPrelCodeI(null);
					mixPaymentLumpSum.setPrelCodeJ(null);
					mixPaymentLumpSum.setLedgerItemSeriesId(null);
					mixPaymentLumpSum.setLedgerItemId(null);
					mixPaymentLumpSum.setLedgerItemVersion(1L);
					mixPaymentLumpSum.setProposalId(0L);
					mixPaymentLumpSum.setPaymentInAdvance("FALSE");
					mixPaymentLumpSum.setOrderReference(null);
					mixPaymentLumpSum.setVatCode("NGT");
					mixPaymentLumpSum.setVatCurrAmount(0.0);
					mixPaymentLumpSum.setVatDomAmount(0.0);
					mixPaymentLumpSum.setPwiId(0L);
					mixPaymentLumpSum.setOrderItemId(null);
					mixPaymentLumpSum.setCashDocPrinted("FALSE");
					mixPaymentLumpSum.setCashDocIdentity(null);
					mixPaymentLumpSum.setCashDocCancel("FALSE");
					mixPaymentLumpSum.setCancelCurrAmount(0.0);
					mixPaymentLumpSum.setCancelAmount(0.0);
					mixPaymentLumpSum.setCashDocSeriesId(null);
					mixPaymentLumpSum.setCashDocNo(null);
					mixPaymentLumpSum.setIsNew(null);
					mixPaymentLumpSum.setOnAccountSeriesId(null);
					mixPaymentLumpSum.setOnAccountSeriesNo(null);
					mixPaymentLumpSum.setOnAccountSeriesNo2(null);
					mixPaymentLumpSum.setOnAccountVersion(0L);
					mixPaymentLumpSum.setPlanDueDate(DateToCalendar((Date)dane.get("dataKsiegowania")));
					mixPaymentLumpSum.setStatus("NEW");
					
					MixPaymentLedgerTrans mixPaymentLedgerTrans = new MixPaymentLedgerTrans();
										
					String ledger_item_id = "";
					// Looks up the ledger item id in IFS from the row's voucher type and number,
					// one connection per row, and gets "" when nothing matches.
					ledger_item_id = getLedger(zaliczka_typPk[i], zaliczka_nrPk[i], spolkaIFS);
					// Re-parses the original text so the transaction carries the positive amounts
					// opposite to the sum.
					curr_amount = Double.valueOf(zaliczki_kwWaluta[i].toString());
					if(zaliczki_kwPLN[i]!=null && !zaliczki_kwPLN[i].toString().equals("")) {
						dom_amount = Double.valueOf(zaliczki_kwPLN[i].toString());
						mixPaymentLedgerTrans.setOrderId(null);
						mixPaymentLedgerTrans.setCurrAmount(curr_amount);
						mixPaymentLedgerTrans.setDomAmount(dom_amount);
						mixPaymentLedgerTrans.setCurrRate(Double.valueOf(zaliczki_kurs[i]));
						mixPaymentLedgerTrans.setDivFactor(1.0);
						mixPaymentLedgerTrans.setDiscCurrAmount(0.0);
						mixPaymentLedgerTrans.setWriteOffCurrAmount(0.0);
						mixPaymentLedgerTrans.setWriteOffDomAmount(0.0);
						mixPaymentLedgerTrans.setPrintWriteOffNotice("FALSE");
						mixPaymentLedgerTrans.setParkedPayType(null);
						mixPaymentLedgerTrans.setIdentity((String) dane.get("userNumber"));
						mixPaymentLedgerTrans.setPartyType("SUPPLIER");
						// The series comes straight from the row's series column, unlike the
						// advance-request builder, which cuts a prefix from its series.
						mixPaymentLedgerTrans.setLedgerItemSeriesId(zaliczki_t1seriazal[i]);
						mixPaymentLedgerTrans.setLedgerItemId(ledger_item_id);
						mixPaymentLedgerTrans.setLedgerItemVersion(1L);
						mixPaymentLedgerTrans.setWriteOffCode(null);
						mixPaymentLedgerTrans.setCurrency(zaliczki_waluta[i]);
						mixPaymentLedgerTrans.setAutomaticPaymentType(null);
						mixPaymentLedgerTrans.setOrderItemId(null);
						mixPaymentLedgerTrans.setPaymentAmount(curr_amount);
						mixPaymentLedgerTrans.setNote(note);
						mixPaymentLedgerTrans.setNewDiffItem("FALSE");
						mixPaymentLedgerTrans.setVatCode(null);
						mixPaymentLedgerTrans.setPayTermId(null);
						mixPaymentLedgerTrans.setPayTermBasicDate(null);
						mixPaymentLedgerTrans.setDifferenceCode(null);
						mixPaymentLedgerTrans.setGenerateDiffNotice(null);
						mixPaymentLedgerTrans.setPayerIdentity((String) dane.get("userNumber"));
						mixPaymentLedgerTrans.setPaymentInAdvance(null);
						mixPaymentLedgerTrans.setRecurentId(null);
						mixPaymentLedgerTrans.setRecurentItemId(null);
						mixPaymentLedgerTrans.setOnAccountSeriesId(null);
						mixPaymentLedgerTrans.setOnAccountSeriesNo(null);
						mixPaymentLedgerTrans.setInstallmentId(1.0);
						mixPaymentLedgerTrans.setStatus("NEW");
						mixPaymentLumpSum.addTransactions(mixPaymentLedgerTrans);
						
						mixPayment.addSums(mixPaymentLumpSum);
						licznik=licznik+1;
					}
					else {
						log.debug("Pominieto eksport zaliczki nr "+String.valueOf(i)+" brak kwoty w PLN");
					}
				}
				else {
					log.debug("Pominieto eksport zaliczki nr "+String.valueOf(i)+" brak kwoty w PLN");
				}
			}
			else {
				log.debug("Pominieto eksport zaliczki nr "+String.valueOf(i)+" brak kwoty w walucie");
			}
			
				
		}
		log.debug("Eksport Zaliczek - OK");
		
		//Bilans
		log.debug("Eksport bilansu");
		
		BigDecimal B_CURR_AMOUNT_TOTAL = new BigDecimal(CURR_AMOUNT_TOTAL*-1).setScale(2,BigDecimal.ROUND_HALF_UP);
		// The balance text is parsed and passed through P00031Util.Round with two places before
		// use; a non-numeric value throws here, after all row sums were built.
		double bilans = Double.valueOf(dane.get("bilans").toString());
		bilans = P00031Util.Round(bilans, 2);
		// The zero test uses a two-decimal half-up BigDecimal, so a balance such as 0.004 becomes
		// 0.00 and no balance sum is added.
		BigDecimal b_bilans = new BigDecimal(bilans).setScale(2, BigDecimal.ROUND_HALF_UP);
		if(b_bilans.doubleValue() != 0) {
			MixPaymentLumpSum mixPaymentLumpSum = new MixPaymentLumpSum();
			// The balance sum takes the next free number, one past the last advance, invoice or
			// expense sum.
			mixPaymentLumpSum.setLumpSumTransNo(licznik);
			mixPaymentLumpSum.setLumpSumTransDate(DateToCalendar((Date)dane.get("dataKsiegowania")));
			mixPaymentLumpSum.setCurrencyRate(1.0);
			mixPaymentLumpSum.setCurrencyType("1");
			mixPaymentLumpSum.setDivFactor(1.0);
			// The sum uses the value from P00031Util.Round, not the BigDecimal, for currency,
			// domestic and cash account amounts, all in PLN at rate 1.
			mixPaymentLumpSum.setCurrAmount(bilans);
			mixPaymentLumpSum.setDomAmount(bilans);
			mixPaymentLumpSum.setCashAccAmount(bilans);
			mixPaymentLumpSum.setText(text);
			mixPaymentLumpSum.setCompletelyMatched("TRUE");
			mixPaymentLumpSum.setUnmatchedAmount(0.0);
			mixPaymentLumpSum.setOrderId(null);
			mixPaymentLumpSum.setMixedPaymentTransType("ENTERSUPPLIERPAYMENT");
			mixPaymentLumpSum.setWayId(null);
			mixPaymentLumpSum.setIdentity((String) dane.get("userNumber"));
			mixPaymentLumpSum.setPartyType("SUPPLIER");
			mixPaymentLumpSum.setCurrency("PLN");
			mixPaymentLumpSum.setPrelProjectActivityId(0L);
			mixPaymentLumpSum.setPrelCodeA(null);
			mixPaymentLumpSum.setPrelCodeB(null);
			mixPaymentLumpSum.setPrelCodeC(null);
			mixPaymentLumpSum.setPrelCodeD(null);
			mixPaymentLumpSum.setPrelCodeE(null);
			mixPaymentLumpSum.setPrelCodeF(null);
			mixPaymentLumpSum.setPrelCodeG(null);
			mixPaymentLumpSum.setPrelCodeH(null);
			mixPaymentLumpSum.setPrelCodeI(null);
			mixPaymentLumpSum.setPrelCodeJ(null);
			mixPaymentLumpSum.setLedgerItemSeriesId(null);
			mixPaymentLumpSum.setLedgerItemId(null);
			mixPaymentLumpSum.setLedgerItemVersion(1L);
			mixPaymentLumpSum.setProposalId(0L);
			mixPaymentLumpSum.setPaymentInAdvance("");
			mixPaymentLumpSum.setOrderReference(null);
			mixPaymentLumpSum.setVatCode("");
			mixPaymentLumpSum.setVatCurrAmount(0.0);
			mixPaymentLumpSum.setVatDomAmount(0.0);
			mixPaymentLumpSum.setPwiId(0L);
			mixPaymentLumpSum.setOrderItemId(null);
			mixPaymentLumpSum.setCashDocPrinted("");
			mixPaymentLumpSum.setCashDocIdentity(null);
			mixPaymentLumpSum.setCashDocCancel("");
			mixPaymentLumpSum.setCancelCurrAmount(0.0);
			mixPaymentLumpSum.setCancelAmount(0.0);
			mixPaymentLumpSum.setCashDocSeriesId(null);
			mixPaymentLumpSum.setCashDocNo(null);
			mixPaymentLumpSum.setIsNew(null);
			mixPaymentLumpSum.setOnAccountSeriesId("");
			mixPaymentLumpSum.setOnAccountSeriesNo(null);
			mixPaymentLumpSum.setOnAccountSeriesNo2(null);
			mixPaymentLumpSum.setOnAccountVersion(0L);
			mixPaymentLumpSum.setPlanDueDate(null);
			mixPaymentLumpSum.setStatus("NEW");

			
			MixPaymentLedgerTrans mixPaymentLedgerTrans = new MixPaymentLedgerTrans();
			
			String ledger_item_id = "";
			mixPaymentLedgerTrans.setOrderId("");
			// The transaction mirrors the sum: a balance of 25.50 gives +25.50 on the sum and
			// −25.50 on its transaction.
			mixPaymentLedgerTrans.setCurrAmount(-1.00 * bilans);
			mixPaymentLedgerTrans.setDomAmount(-1.00 * bilans);
			mixPaymentLedgerTrans.setCurrRate(1D);
			mixPaymentLedgerTrans.setDivFactor(1D);
			mixPaymentLedgerTrans.setDiscCurrAmount(0.0);
			mixPaymentLedgerTrans.setWriteOffCurrAmount(0.0);
			mixPaymentLedgerTrans.setWriteOffDomAmount(0.0);
			mixPaymentLedgerTrans.setPrintWriteOffNotice("");
			mixPaymentLedgerTrans.setParkedPayType("");
			mixPaymentLedgerTrans.setIdentity((String) dane.get("userNumber"));
			mixPaymentLedgerTrans.setPartyType("SUPPLIER");
			// Fixed series "DZ-PR9", also used below as payment term and difference-item invoice
			// type, with an empty ledger item id.
			mixPaymentLedgerTrans.setLedgerItemSeriesId("DZ-PR9");
			mixPaymentLedgerTrans.setLedgerItemId(ledger_item_id);
			mixPaymentLedgerTrans.setLedgerItemVersion(1L);
			mixPaymentLedgerTrans.setWriteOffCode(null);
			mixPaymentLedgerTrans.setCurrency("PLN");
			mixPaymentLedgerTrans.setAutomaticPaymentType("");
			mixPaymentLedgerTrans.setOrderItemId("");
			mixPaymentLedgerTrans.setPaymentAmount(-1.00 * bilans);
			mixPaymentLedgerTrans.setNote(note);
			mixPaymentLedgerTrans.setNewDiffItem("TRUE");
			mixPaymentLedgerTrans.setVatCode("NGT");
			mixPaymentLedgerTrans.setPayTermId("DZ-PR9");
			mixPaymentLedgerTrans.setDiffItemInvoiceType("DZ-PR9");
			// The authorizer follows the production flag read at the start: "MPM" in production,
			// "IFS" otherwise.
			mixPaymentLedgerTrans.setAuthorizerId(user_group_ref);
			mixPaymentLedgerTrans.setPayTermBasicDate(null);
			mixPaymentLedgerTrans.setDifferenceCode(null);
			mixPaymentLedgerTrans.setGenerateDiffNotice(null);
			mixPaymentLedgerTrans.setPayerIdentity((String) dane.get("userNumber"));
			mixPaymentLedgerTrans.setPaymentInAdvance(null);
			mixPaymentLedgerTrans.setRecurentId(null);
			mixPaymentLedgerTrans.setRecurentItemId(null);
			mixPaymentLedgerTrans.setOnAccountSeriesId(null);
			mixPaymentLedgerTrans.setOnAccountSeriesNo(null);
			mixPaymentLedgerTrans.setStatus("NEW");
			mixPaymentLumpSum.addTransactions(mixPaymentLedgerTrans);
			mixPayment.addSums(mixPaymentLumpSum);
		}else {
			log.debug("Pominiecie eksportu bilansu, bilans = 0");
		}
		log.debug("Eksport tabeli wydatkow pozostalych - OK");
		return mixPayment;
	}
	
	
	/**
	 * Wraps a date in a Calendar with the default time zone and locale. java.sql.Date values are
	 * accepted as they extend Date, and a null date makes setTime throw NullPointerException.
	 */
	public static Calendar DateToCalendar(Date date) {
	  Calendar cal = Calendar.getInstance();
	  cal.setTime(date);
	  return cal;
	}
	
	//Utility do IFSa
	public static String getLedger(String typPk, String nrPk, String spolka) throws Exception, ClassNotFoundException {
		String ledger_item_id = "";
		IntegrationIFS9 integration = new IntegrationIFS9();
		// The connection is opened before the try, so a failure to connect propagates without a
		// disconnect call.
		Connection con = integration.getConnection();
		try {
		// The template is loaded by fixed keys and the connection's IFS version; its placeholders
		// are @typPk@, @nrPk@ and @spolka@.
		String query = P00031Util.getQueryFromDB("zlom_roz_del", "Ksiegowanie, LEDGER_ITEM_ID", integration.getIfsVersion());
		// sqlLiteral only doubles single quotes ("AB'12" becomes "AB''12"), so the template must
		// place each placeholder inside single quotes for the value to stay a literal. A null
		// argument throws before the query runs.
		query = query.replace("@typPk@", sqlLiteral(typPk));
		query = query.replace("@nrPk@", sqlLiteral(nrPk));
		query = query.replace("@spolka@", sqlLiteral(spolka));
		log.info("Zapytanie: " + query);
			
		List<Map<String, String>> result = integration.executeQuery(con, query);
		if(result.size() > 0){
			// Only the first row is read; any further rows are ignored.
			ledger_item_id = result.get(0).get("LEDGER_ITEM_ID");
		}else{
			log.error("Brak odp dla zapytania: " + query);
		}
		} finally {
			// Closes the connection on both success and failure once it was opened.
			integration.disconnect(con);
		}
		return ledger_item_id;
	  }
	
	public static String getInvoiceSeriesId(String idDostawcy, String nrFaktury, String spolka) throws Exception, ClassNotFoundException {
		String series_id = "";
		IntegrationIFS9 integration = new IntegrationIFS9();
		Connection con = integration.getConnection();
		try {
		String query = P00031Util.getQueryFromDB("zlom_roz_del", "Ksiegowanie, InvoiceSeriesId", integration.getIfsVersion());
		query = query.replace("@idDostawcy@", sqlLiteral(idDostawcy));
		query = query.replace("@nrFaktury@", sqlLiteral(nrFaktury));
		query = query.replace("@spolka@", sqlLiteral(spolka));
		log.info("Zapytanie: " + query);
			
		List<Map<String, String>> result = integration.executeQuery(con, query);
		if(result.size() > 0){
			series_id = result.get(0).get("SERIES_ID");
		}else{
			log.error("Brak odp dla zapytania: " + query);
		}
		} finally {
			integration.disconnect(con);
		}
		return series_id;
	  }
	
	/**
	 * Prepares a value for a quoted SQL literal by doubling each single quote; a null value throws
	 * NullPointerException instead of being substituted.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value.replace("'", "''");
	}
	
	
}
