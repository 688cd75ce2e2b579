/*
 * Turns invoice data taken from a workflow process into a purchase-invoice load for the
 * CMpmPurchaseOrderService SOAP service, and sends it. First, prepareProcessData or
 * prepareDataForExport copies process context values into a string-keyed map. Then
 * PrepareImportPurInvoices or PrepareImportPurInvoicesForPaymentUpdate builds a Load holding one
 * Invoice from that map, and invokeService posts the Load with a voucher date. Most table-like
 * inputs arrive as semicolon-separated strings that are split and read by the same index, so the
 * parallel lists must line up. prepareInvoiceItemParam writes the VAT-table total back into the
 * map before getAmountDifference reads it, and the rounding gap between the two tables is added to
 * the first NPZ posting.
 */
package com.valdador.client.integration.ifs;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.ImportPurInvoices;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesE;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesRequest;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesResponse0;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesResponseE;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.Invoice;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.InvoiceItem;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.Load;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.MatchItem;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.PaymentPlanItem;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub.Posting;
import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.WebServiceExceptionException;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.WeryfikacjaIKsiegowanieFakturyWIfs;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.client.integration.Integration;
import com.valdador.pwfl.util.ServiceFactory;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.log4j.Logger;

public class ImportPurInvoicesMethods {
	
	public static Logger log = Logger.getLogger(ImportPurInvoicesMethods.class);
	/**
	 * Status written on the Load and on each payment plan item. It is public and not final, so any
	 * code that reassigns it changes what every later load sends.
	 */
	public static String SEND_STATUS = "NEW";
	
	/**
	 * Wraps the load and voucher date in the request and envelope objects the stub expects, calls
	 * importPurInvoices on a new stub, and unwraps the result. Axis, remote and service faults
	 * propagate to the caller, and nothing is retried.
	 */
	public static ImportPurInvoicesResponseE invokeService(Load loadParam, Calendar paramCalendar) throws AxisFault, RemoteException, WebServiceExceptionException {
		ImportPurInvoicesRequest importPurInvoicesRequestParam = new ImportPurInvoicesRequest();
		ImportPurInvoicesE importPurInvoices0 = new ImportPurInvoicesE();

		CMpmPurchaseOrderServiceServiceStub client = new CMpmPurchaseOrderServiceServiceStub();
		 
		// The stub is created anew for each call, so authorization options must be applied every
		// time, and before the remote call is made.
		authorizeService(client);

		ImportPurInvoices importPurInvoicesParam = new ImportPurInvoices();
		importPurInvoicesRequestParam.setVoucherDate(paramCalendar);
		importPurInvoicesRequestParam.setTransfer(loadParam);

		importPurInvoicesParam.setRequest(importPurInvoicesRequestParam);

		importPurInvoices0.setImportPurInvoices(importPurInvoicesParam);

		ImportPurInvoicesResponse0 importPurInvoicesResponse = client.importPurInvoices(importPurInvoices0);
		// The response is nested twice; get_return yields the ImportPurInvoicesResponseE the
		// caller reads.
		return importPurInvoicesResponse.getImportPurInvoicesResponse().get_return();
	}
	
	/**
	 * Builds a Load with exactly one invoice from the map made by prepareProcessData or
	 * prepareDataForExport. The invoice includes VAT lines, postings and, for PZ invoices, receipt
	 * match items. Any exception is logged and turns into a null return, for example a missing map
	 * key, a value of the wrong type for a cast, or a failed receipt query. Callers must therefore
	 * check for null.
	 */
	public static Load PrepareImportPurInvoices(HashMap<String, Object> dane, List<PzData> pzList){
	log.info("************************* PrepareImportPurInvoices ********************");
		try {
			Load loadParam = new Load();
			
			// The service takes an array of invoices, but a load built here carries a single
			// invoice at index 0.
			Invoice invoiceParam[] = new Invoice[1];
			Calendar curDate = Calendar.getInstance();

			//Load
			loadParam.setCompany((String)dane.get("company"));
			loadParam.setInvoiceType((String)dane.get("invoice_type"));
			loadParam.setLoadType((String)dane.get("invoice_type"));
			loadParam.setLoadDate(curDate);
			loadParam.setStatus(SEND_STATUS);
			
			String auth_id = Tools.getAuthId();
			String seriesReference = Tools.getInvoiceSeriesReference(dane, true);
			
			//Invoice
			
			invoiceParam[0] = new Invoice();
			invoiceParam[0].setInvoiceNo((String)dane.get("invoice_no"));
			invoiceParam[0].setIdentity((String)dane.get("identity"));
			invoiceParam[0].setLoadError("");
			invoiceParam[0].setTransactionDate(Tools.DateToCalendar((Date)dane.get("transaction_date")));
			invoiceParam[0].setInvoiceType((String)dane.get("invoice_type"));
			invoiceParam[0].setInvoiceDate(Tools.DateToCalendar((Date)dane.get("invoice_date")));
			invoiceParam[0].setArrivalDate(Tools.DateToCalendar((Date)dane.get("arrival_date")));
			invoiceParam[0].setDueDate(Tools.DateToCalendar((Date)dane.get("due_date")));
			// The planned payment date, and further down the pay-term base date, both reuse
			// due_date rather than a separate value.
			invoiceParam[0].setPlanPaymentDate(Tools.DateToCalendar((Date)dane.get("due_date")));
			invoiceParam[0].setPayTermId((String)dane.get("pay_term_id"));
			invoiceParam[0].setWayPayId((String)dane.get("metplatnosci"));
			invoiceParam[0].setCurrency((String)dane.get("currency"));
			// The cast needs curr_rate to be held as a Double in the map. Any other type raises
			// ClassCastException, which lands in the catch below and yields null.
			invoiceParam[0].setCurrRate((Double) dane.get("curr_rate"));
			invoiceParam[0].setDivFactor(1);
		    invoiceParam[0].setAuthId(auth_id);
		    invoiceParam[0].setCreatorsReference("");
		    invoiceParam[0].setText((String)dane.get("kodkreskowy"));

		    invoiceParam[0].setPoReference("");
		    invoiceParam[0].setSupplierOrderNo("");
		    invoiceParam[0].setOurReference("");
		    invoiceParam[0].setYourReference("");
			
			invoiceParam[0].setDeliveryTermsDesc("");
			invoiceParam[0].setShipViaDesc("");
			
			/*data pierwszej linii VAT na fakturze*/
			Date taxRegisterDate = getTaxRegisterDate(dane);
			
			// The invoice-level tax register date is the date of the first VAT-table line. A
			// missing or unparsable date leaves taxRegisterDate null instead of stopping the
			// build.
			invoiceParam[0].setTaxRegisterDate(Tools.DateToCalendar(taxRegisterDate));
			
			invoiceParam[0].setSeriesReference(seriesReference);
			invoiceParam[0].setNumberReference((String)dane.get("number_reference"));
			invoiceParam[0].setBankAccountNo((String)dane.get("bank_account_no"));
			invoiceParam[0].setVoucherType("I");
			
			invoiceParam[0].setRowstate("1");
			invoiceParam[0].setStatus("NEW");
			
			//InvoiceItem
			InvoiceItem[] invoiceItemParam = prepareInvoiceItemParam(dane);
			// prepareInvoiceItemParam, called just above, also stores "SumaTabVat" in dane and
			// attaches every NPZ posting to the first item. Anything that reads that total must
			// run after it.
			invoiceParam[0].setItems(invoiceItemParam);
			
			MatchItem[] matchItemsParam = prepareMatchItemParam(dane, pzList);
			
			// A null or empty result, meaning a non-PZ invoice or no receipts, leaves the invoice
			// without match items instead of sending an empty array.
			if(matchItemsParam != null && matchItemsParam.length > 0){
				invoiceParam[0].setMatchItems(matchItemsParam);
	        }
			
			invoiceParam[0].setPayTermBaseDate(Tools.DateToCalendar((Date)dane.get("due_date")));
			invoiceParam[0].setApproveSuppOnInvoice("1");
			invoiceParam[0].setDisregardNetAmounts("0");
			
			loadParam.setInvoices(invoiceParam);
			
			log.info("************************* PrepareImportPurInvoices finished********************");
			return loadParam;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Builds the same invoice header as PrepareImportPurInvoices, but carries a payment plan in
	 * place of VAT lines, postings and match items. It returns null both when building fails and
	 * when the payment table is empty, so a null does not on its own mean an error.
	 */
	public static Load PrepareImportPurInvoicesForPaymentUpdate(HashMap<String, Object> dane){
		log.info("************************* PrepareImportPurInvoices ********************");
			try {
				Load loadParam = new Load();
				
				Invoice invoiceParam[] = new Invoice[1];
				Calendar curDate = Calendar.getInstance();

				//Load
				loadParam.setCompany((String)dane.get("company"));
				loadParam.setInvoiceType((String)dane.get("invoice_type"));
				loadParam.setLoadType((String)dane.get("invoice_type"));
				loadParam.setLoadDate(curDate);
				loadParam.setStatus(SEND_STATUS);
				
				String auth_id = Tools.getAuthId();
				String seriesReference = Tools.getInvoiceSeriesReference(dane, true);
				
				//Invoice
				
				invoiceParam[0] = new Invoice();
				invoiceParam[0].setInvoiceNo((String)dane.get("invoice_no"));
				invoiceParam[0].setIdentity((String)dane.get("identity"));
				invoiceParam[0].setLoadError("");
				invoiceParam[0].setTransactionDate(Tools.DateToCalendar((Date)dane.get("transaction_date")));
				invoiceParam[0].setInvoiceType((String)dane.get("invoice_type"));
				invoiceParam[0].setInvoiceDate(Tools.DateToCalendar((Date)dane.get("invoice_date")));
				invoiceParam[0].setArrivalDate(Tools.DateToCalendar((Date)dane.get("arrival_date")));
				invoiceParam[0].setDueDate(Tools.DateToCalendar((Date)dane.get("due_date")));
				invoiceParam[0].setPlanPaymentDate(Tools.DateToCalendar((Date)dane.get("due_date")));
				invoiceParam[0].setPayTermId((String)dane.get("pay_term_id"));
				invoiceParam[0].setWayPayId((String)dane.get("metplatnosci"));
				invoiceParam[0].setCurrency((String)dane.get("currency"));
				invoiceParam[0].setCurrRate((Double) dane.get("curr_rate"));
				invoiceParam[0].setDivFactor(1);
			    invoiceParam[0].setAuthId(auth_id);
			    invoiceParam[0].setCreatorsReference("");
			    invoiceParam[0].setText((String)dane.get("kodkreskowy"));

			    invoiceParam[0].setPoReference("");
			    invoiceParam[0].setSupplierOrderNo("");
			    invoiceParam[0].setOurReference("");
			    invoiceParam[0].setYourReference("");
				
				invoiceParam[0].setDeliveryTermsDesc("");
				invoiceParam[0].setShipViaDesc("");
				
				/*data pierwszej linii VAT na fakturze*/
				Date taxRegisterDate = getTaxRegisterDate(dane);
				
				invoiceParam[0].setTaxRegisterDate(Tools.DateToCalendar(taxRegisterDate));
				invoiceParam[0].setSeriesReference(seriesReference);
				invoiceParam[0].setNumberReference((String)dane.get("number_reference"));
				invoiceParam[0].setBankAccountNo((String)dane.get("bank_account_no"));
				invoiceParam[0].setVoucherType("I");
				invoiceParam[0].setRowstate("1");
				invoiceParam[0].setStatus("NEW");
			
				//PaymentPlanItem
				PaymentPlanItem[] paymentPlanItem = preparePaymentPlanParam(dane);
				
				// preparePaymentPlanParam returns null only when the payment date list is an empty
				// string. In that case no load is produced at all.
				if(paymentPlanItem == null){
					log.debug("PrepareImportPurInvoices finished: Tabela platnosci pusta.");
					return null;
				}
				invoiceParam[0].setPaymPlanItems(paymentPlanItem);
				invoiceParam[0].setPayTermBaseDate(Tools.DateToCalendar((Date)dane.get("due_date")));
				invoiceParam[0].setApproveSuppOnInvoice("1");
				invoiceParam[0].setDisregardNetAmounts("0");
				
				loadParam.setInvoices(invoiceParam);
				
				log.info("************************* PrepareImportPurInvoices finished********************");
				return loadParam;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
	}
	
	/**
	 * Builds one match item per received-goods entry, but only when some line type in
	 * typ_linii_tab equals PZ (case ignored) and pzList is not empty; otherwise it returns null.
	 * Each entry's order number is a caret-separated key of order, line, release and receipt
	 * number, and it is checked against the database before use. Entries without an order number,
	 * or without a query result, keep a MatchItem with no fields set in their slot.
	 */
	public static MatchItem[] prepareMatchItemParam(HashMap<String, Object> dane, List<PzData> pzList) throws Exception, ClassNotFoundException{
		String[] typLinii = dane.get("typ_linii_tab").toString().split(";");
		
		boolean fakturaPz = false;
		MatchItem[] matchItemParm = null;

		// A single PZ line anywhere in the list marks the whole invoice as PZ.
		for(int i = 0; i < typLinii.length; i++)
        {    
			if(typLinii[i].equalsIgnoreCase("PZ")){
				fakturaPz = true;
            }
        }
		
		// pzList is read only when a PZ line was found, because && stops at a false first operand.
		if(fakturaPz && pzList.size() > 0){
			matchItemParm = new MatchItem[pzList.size()];
			
			for(int i = 0; i < pzList.size(); i++){
				matchItemParm[i] = new MatchItem();
				String nrZamowienia = pzList.get(i).getNrZamowienia();
				if(nrZamowienia != null && !nrZamowienia.equals("")){
					// Limit -1 keeps empty parts, so "A^^R1^7" gives four parts with an empty line
					// number. At least four parts are needed; otherwise index 3 throws and the
					// exception reaches the caller.
					String[] decodeList = nrZamowienia.split("\\^", -1);
					
					// Each entry gets its own integration object and connection. The finally block
					// disconnects even when loading or running the query throws.
					Integration integration = new IntegrationIFS9();
					Connection con = integration.getConnection();
					List<Map<String, String>> queryOdp;
					try {
					// The SQL template is looked up by module, description and IFS version, and
					// its @...@ placeholders are then replaced textually.
					String query = P00031Util.getQueryFromDB("zlom_fak", "Ksiegowanie w IFS, Parowanie PZ, RECEIPT_NO", integration.getIfsVersion());
			        // quoteSqlValue doubles single quotes inside the value. It also stops
			        // replaceAll from reading $ or backslash in the value as group references.
			        query = query.replaceAll("@ORDER_NO@", quoteSqlValue(decodeList[0]));
			        query = query.replaceAll("@LINE_NO@", quoteSqlValue(decodeList[1]));
			        query = query.replaceAll("@RELEASE_NO@", quoteSqlValue(decodeList[2]));
			        // The receipt number goes through Integer.valueOf, so only a whole number
			        // reaches the query: "7" becomes 7, while "7a" throws NumberFormatException.
			        query = query.replaceAll("@RECEIPT_NO@", String.valueOf(Integer.valueOf(decodeList[3])));
			        queryOdp = integration.executeQuery(con, query);
					} finally {
			        integration.disconnect(con);
					}
			        if(queryOdp.size() > 0){
				        matchItemParm[i].setOrderNo(decodeList[0]);
						matchItemParm[i].setLineNo(decodeList[1]);
						matchItemParm[i].setReleaseNo(decodeList[2]);
						matchItemParm[i].setReceiptNo(Integer.valueOf(decodeList[3]));
						matchItemParm[i].setPartNo(pzList.get(i).getNrPozycji());
						matchItemParm[i].setReceiptReference(pzList.get(i).getNrWagonu());
						matchItemParm[i].setDescription(pzList.get(i).getNazwaPoz());
						matchItemParm[i].setAdviceId(pzList.get(i).getIdAwiza());
						
						Double ilosc = Double.valueOf(pzList.get(i).getNowaIlosc());
						ilosc = P00031Util.Round(ilosc, 4);
										
						Double cenaJd = Double.valueOf(pzList.get(i).getNowaCenaJd());
						
						cenaJd = P00031Util.Round(cenaJd, 4);
						
						String wartoscIloscZBazy = pzList.get(i).getWartoscNowaIlosNowaCena();
						
						// A stored amount for new quantity times new price takes precedence. Only
						// when it is empty is the amount computed, e.g. quantity 2.5 at price
						// 10.1234 gives 25.3085.
						Double match_amount_ = 0.0;
						if(wartoscIloscZBazy != null && wartoscIloscZBazy.compareTo("") != 0){
							match_amount_ = Double.valueOf(wartoscIloscZBazy);
						} else {
							match_amount_ = P00031Util.multiply(ilosc, cenaJd);
						}
						match_amount_ = P00031Util.Round(match_amount_, 4);
						
						// Each value is rebuilt as a BigDecimal from the double and scaled to four
						// places half-up. It is then handed back to the stub as a double.
						BigDecimal b_ilosc = (new BigDecimal(ilosc)).setScale(4, BigDecimal.ROUND_HALF_UP);
						BigDecimal b_cenaJd = (new BigDecimal(cenaJd)).setScale(4, BigDecimal.ROUND_HALF_UP);
						BigDecimal b_match_amount_ = (new BigDecimal(match_amount_)).setScale(4, BigDecimal.ROUND_HALF_UP);
						
						matchItemParm[i].setMatchAmount(b_match_amount_.doubleValue());
						matchItemParm[i].setMatchQty(b_ilosc.doubleValue());
						matchItemParm[i].setMatchPrice(b_cenaJd.doubleValue());
						matchItemParm[i].setStatus("NEW");
						}else{
				        	log.debug("Eksport pominiety, brak wynikow zapytania.");
				        }
				}
				else{
					log.debug("Pominięto eksport, brak nr zamowienia");
				}
			}
		}else if(!fakturaPz){
			log.debug("Eksport PZ POMINIETO - Faktura nie PZ'towa");
		}else{
			log.debug("Eksport PZ POMINIETO - brak podlaczaonych PZ");
		}
		
		return matchItemParm;
	}
	
	/**
	 * Prepares a value for use as a replaceAll replacement inside a SQL literal. Single quotes are
	 * doubled (O'Neil becomes O''Neil), then Matcher.quoteReplacement escapes backslashes and
	 * dollar signs. A null value throws NullPointerException.
	 */
	private static String quoteSqlValue(String value){
		return Matcher.quoteReplacement(value.replace("'", "''"));
	}
	
	/**
	 * Builds one invoice item per VAT-table line and attaches all NPZ postings to the first item.
	 * VAT lists are split without a limit, so trailing empty entries drop; the delivery type count
	 * sets the item count, and the VAT code, net and VAT lists need at least that many entries.
	 * Posting lists are split with -1 and walked by code_d's length. Every dane value is read with
	 * toString, so each key must be present and non-null.
	 */
	public static InvoiceItem[] prepareInvoiceItemParam(HashMap<String, Object> dane) throws Exception{
		String deliv_type_id_tab = dane.get("deliv_type_id_tab").toString();
		String[] deliv_type_id = deliv_type_id_tab.split(";");
		String[] vat_code = dane.get("vat_code_tab").toString().split(";");
		String[] net_curr_amount = dane.get("net_curr_amount").toString().split(";");
		String[] vat_curr_amount = dane.get("vat_curr_amount").toString().split(";");
		
		String pseudokody = dane.get("pseudokody").toString();
		// Limit -1 keeps trailing empties, so "X;;" yields three entries and stays aligned with
		// posting rows that have blank pseudocodes.
		String[] pseudokodyTab = pseudokody.split(";", -1);
		
		String[] code_a = dane.get("code_a_tab").toString().split(";", -1);
		String[] code_b = dane.get("code_b_tab").toString().split(";", -1);
		String[] code_c = dane.get("code_c_tab").toString().split(";", -1);
		String[] code_d = dane.get("code_d_tab").toString().split(";", -1);
		String[] code_e = dane.get("code_e_tab").toString().split(";", -1);
		String[] code_f = dane.get("code_f_tab").toString().split(";", -1);
		String[] code_g = dane.get("code_g_tab").toString().split(";", -1);
		String[] code_h = dane.get("code_h_tab").toString().split(";", -1);
		String[] code_i = dane.get("code_i_tab").toString().split(";", -1);
		String[] code_j = dane.get("code_j_tab").toString().split(";", -1);
		
		String quantity_tab = dane.get("quantity_tab").toString();
		String[] quantity = quantity_tab.split(";", -1);
		
		String curr_amountBuf = dane.get("curr_amount_tab").toString();
		String[] curr_amount = curr_amountBuf.split(";", -1);
		
		// An empty rate leaves kurs at 0, which makes every domestic amount below 0.
		double kurs = 0.0D;	
		if(!dane.get("curr_rate").toString().equals("")){
			kurs = Double.valueOf(dane.get("curr_rate").toString());
		}
		
		String zlecenieRobocze = dane.get("zlecenie_robocze").toString();
		
		String textBuf = dane.get("text_tab").toString();
		String[] uwagiTab = textBuf.split(";", -1);
		
		ArrayList<Record> records = null;
		
		// The exclusion list is loaded when pseudocodes or work orders are present. If only work
		// orders are present, getPseudocodesForNotExport returns the null passed in and no rows
		// are skipped.
		if(!pseudokody.equals("") || !zlecenieRobocze.equals("")){
			records = getPseudocodesForNotExport(dane, pseudokody, records);
		}
		
		String[] typLinii = dane.get("typ_linii_tab").toString().split(";");
		
		// True until the first NPZ posting is built. preparePostingParam returns the updated flag,
		// and it is fed back on each iteration.
		boolean pierwszaPozycjaNPZ = true;
		double sumaTabVat = 0.0D;
			//InvoiceItem			
		InvoiceItem[] invoiceItemParam = new InvoiceItem[deliv_type_id.length];	
			
		for(int i = 0; i < deliv_type_id.length; i++){
			double f_net_curr_amount = 0.0D;
			if(!net_curr_amount[i].equals("")){
				f_net_curr_amount = Double.valueOf(net_curr_amount[i]);
			}
			
			// The currency net is rounded by P00031Util.Round and then scaled, so the stub
			// receives a value with two decimals.
			BigDecimal b_net_curr_amount = (new BigDecimal(P00031Util.Round(f_net_curr_amount, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			// The domestic net is computed from the unrounded currency net and then rounded. For
			// example, 100.00 at rate 4.2567 gives 425.67, which is also added to sumaTabVat.
			double nettoWPln = P00031Util.multiply(f_net_curr_amount, kurs);
			BigDecimal b_nettoWPln = (new BigDecimal(P00031Util.Round(nettoWPln, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			sumaTabVat += b_nettoWPln.doubleValue();
			
			double f_vat_curr_amount = 0.0D;
			if(!vat_curr_amount[i].equals("")){
				f_vat_curr_amount = Double.valueOf(vat_curr_amount[i]);
			}
			BigDecimal b_vat_curr_amount = (new BigDecimal(P00031Util.Round(f_vat_curr_amount, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			log.debug("f_vat_curr_amount: " + b_vat_curr_amount.doubleValue() );
			
			// Unlike the net, domestic VAT is computed from the VAT amount after it has been
			// rounded to two places.
			double vatWPln = P00031Util.multiply(b_vat_curr_amount.doubleValue(), kurs);
			
			log.debug("vatWPln: " + vatWPln );
			
			BigDecimal b_vatWPln = (new BigDecimal(P00031Util.Round(vatWPln, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			log.debug("b_vatWPln: " + b_vatWPln );
			
			invoiceItemParam[i] = new InvoiceItem();
			// Item ids are 1-based, matching the VAT line order.
			invoiceItemParam[i].setItemid(i + 1);
			invoiceItemParam[i].setReference("");
			invoiceItemParam[i].setVatCode(vat_code[i]);
			invoiceItemParam[i].setNetCurrAmount(b_net_curr_amount.doubleValue());
			invoiceItemParam[i].setNetDomAmount(b_nettoWPln.doubleValue());
			invoiceItemParam[i].setVatCurrAmount(b_vat_curr_amount.doubleValue());
			invoiceItemParam[i].setVatDomAmount(b_vatWPln.doubleValue());
			invoiceItemParam[i].setPoReference("");
			
			/*dla kazdej linii z tabeli VAT pobieramy jej date*/
			Date taxRegisterDate = getTaxRegisterDate(dane, i);
			
			// Each item takes the date at its own index. If t1datvat has fewer entries than there
			// are VAT lines, getTaxRegisterDate catches the index error and that item's date stays
			// null.
			invoiceItemParam[i].setTaxRegisterDate(Tools.DateToCalendar(taxRegisterDate));
			
			invoiceItemParam[i].setDelivTypeId(deliv_type_id[i]);
			invoiceItemParam[i].setCostCurrAmount(b_net_curr_amount.doubleValue());
			invoiceItemParam[i].setRowstate("1");
			invoiceItemParam[i].setStatus("NEW");
		}
		
		// Must be stored before getAmountDifference runs, because that method reads the total back
		// from dane.
		dane.put("SumaTabVat", Double.valueOf(sumaTabVat));
	
		Posting[] postingParam = null;
		Posting[] aTempPostingParam;
		
		log.debug("deliv_type_id.length:"+deliv_type_id.length+", code_d.length:"+code_d.length);
		
		// The gap between the VAT-table domestic total and the posting-line domestic total. It is
		// later added to the first NPZ posting so the two tables agree.
		double roznicaKwotWtabelach = getAmountDifference(dane, curr_amount, kurs);
		
		// Sized for every posting row but filled compactly from index 0 through iNPZCnt. Skipped
		// and PZ rows leave null slots at the end.
		aTempPostingParam = new Posting[code_d.length];
		
		int iNPZCnt = 0;
		
		for(int i = 0; i < code_d.length; i++){
			
			// Pseudocode skipping applies only when the list was loaded and the row's pseudocode
			// is non-empty. The comparison ignores case.
			if(records != null && pseudokodyTab[i].compareTo("") != 0){
				boolean pomin = false;
				for(int j=0; j<records.size(); j++ ){
					String pomijanyPseudokod = records.get(j).getValue("kol_pseudokod").toString();
					if(pseudokodyTab[i].compareToIgnoreCase(pomijanyPseudokod) == 0){
						pomin = true;
						break;
					}
				}
						
				if(pomin){
					log.debug("Eksport pseudokodu ".concat(pseudokodyTab[i]).concat(" zostaje pominięty"));
					continue;
				}
			}
			
			// The code arrays are passed in by reference, and preparePostingParam may overwrite
			// entries of the current row.
			HashMap<String, Object> hmResult = preparePostingParam(dane, pseudokody, code_a, code_b, code_c, code_d, code_e, code_f, code_g,
																   code_h, code_i, code_j, quantity, curr_amount, kurs, roznicaKwotWtabelach,
																   zlecenieRobocze, uwagiTab, typLinii, pierwszaPozycjaNPZ, i, iNPZCnt);
			
			pierwszaPozycjaNPZ = ((Boolean)hmResult.get("pierwszaPozycjaNPZ")).booleanValue();
			Posting tmpPostingParam = (Posting)hmResult.get("postingParam");
			// Only NPZ rows return a posting. PZ rows return none and leave the count unchanged.
			if(tmpPostingParam != null){
				aTempPostingParam[iNPZCnt] = tmpPostingParam;
				iNPZCnt++;
			}
		}
	
		// Slot 0 is filled only when at least one posting was created. The array is then trimmed
		// to iNPZCnt and set on the first item only; for example, rows NPZ, PZ, NPZ give two
		// postings with row ids 1 and 2.
		if(aTempPostingParam != null && aTempPostingParam[0] != null){	
			postingParam = new Posting[iNPZCnt];
			for(int j=0; j<iNPZCnt; j++){
				postingParam[j] = aTempPostingParam[j];
			}
			invoiceItemParam[0].setPostings(postingParam);
		}
		
		return invoiceItemParam;
	}
	
	/**
	 * Builds payment plan lines from parallel date, amount and authorization lists. It returns
	 * null when the date list is an empty string; otherwise it returns one slot per date. A line
	 * whose domestic value is exactly 0 keeps a PaymentPlanItem with no fields set. The amount and
	 * authorization lists need at least as many entries as there are dates.
	 */
	public static PaymentPlanItem[] preparePaymentPlanParam(HashMap<String, Object> dane) throws Exception{
		
		String term_plat_tab = dane.get("term_plat_tab").toString();
		
		String[] term_plat = term_plat_tab.split(";");
		String[] kwota_plat = dane.get("kwota_plat_tab").toString().split(";");
		String[] autoryzacja = dane.get("autoryzacja_tab").toString().split(";");
		
		//PaymentPlanItem
			PaymentPlanItem[] paymentPlanItem = null;
			
			if(!term_plat_tab.equals("")){
				paymentPlanItem = new PaymentPlanItem[term_plat.length];
				
				for(int i = 0; i < term_plat.length; i++){
			        paymentPlanItem[i] = new PaymentPlanItem();
		        	// Dates go through the local stringToMs, so an empty or unparsable date
		        	// becomes the epoch (0 ms) rather than an error.
		        	java.sql.Date term_platnosci = new java.sql.Date(stringToMs(term_plat[i]));    
		        	
		        	// The rate is re-read for each line. An empty rate gives 0, so every line's
		        	// domestic value is 0 and no line is filled.
		        	double kurs = 0.0D;	
		        	if(!dane.get("curr_rate").toString().equals("")){
		        		kurs = Double.valueOf(dane.get("curr_rate").toString());
		        	}
	
		        	// Each amount must be numeric. An empty entry throws NumberFormatException,
		        	// which the payment update builder catches and turns into null.
		        	double f_curr_amount = Double.valueOf(kwota_plat[i]);
		        	
		        	// The rate is kept to eight decimals, while amounts are kept to two.
		        	BigDecimal b_kurs = (new BigDecimal(kurs)).setScale(8,BigDecimal.ROUND_HALF_UP);
		        	BigDecimal b_curr_amountBigDecimal = (new BigDecimal(P00031Util.Round(f_curr_amount, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
	
		        	double wartoscWPLN = P00031Util.multiply(f_curr_amount, kurs);
		        	BigDecimal wartoscWPLNBigDecimal = (new BigDecimal(P00031Util.Round(wartoscWPLN, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
		
		        	// The test uses the unrounded product, so a tiny non-zero product that rounds
		        	// to 0.00 is still exported.
		        	if(wartoscWPLN == 0.0){
		        		log.debug("Pominieto eksport linii nr: " + i + ". Wartosc linii = 0");
		        	}
		        	else{
			        	paymentPlanItem[i].setPayRowId(i + 1);
			        	paymentPlanItem[i].setPartyType(null);
			        	paymentPlanItem[i].setDueDate(Tools.DateToCalendar(term_platnosci));
			        	paymentPlanItem[i].setCurrencyCode((String)dane.get("currency"));
			        	paymentPlanItem[i].setCurrRate(b_kurs.doubleValue());
			        	paymentPlanItem[i].setDivFactor(1);
			        	paymentPlanItem[i].setCurrAmount(b_curr_amountBigDecimal.doubleValue());
			        	paymentPlanItem[i].setDomAmount(wartoscWPLNBigDecimal.doubleValue());
			        	String auth_id = "";
			        	String statusAutoryzacji = "FALSE";
	
			        	// Comparisons below ignore case. "Autoryzowane" marks the line authorized,
			        	// with an id that depends on IntegrationIFS.prodSystem. "Blokada" gets the
			        	// same id but stays FALSE. "Korekta" gets KOR and stays FALSE, and any
			        	// other value leaves an empty id and FALSE.
			        	if(autoryzacja[i].equalsIgnoreCase("Autoryzowane")){
			        		statusAutoryzacji = "TRUE";
			        		if(IntegrationIFS.prodSystem)
			        			auth_id = "MPM";
			        		else
			        			auth_id = "RI";
			        	}
			        	if(autoryzacja[i].equalsIgnoreCase("Korekta")){
			        		auth_id = "KOR";
			        	}
			        	if(autoryzacja[i].equalsIgnoreCase("Blokada")){
			        		if(IntegrationIFS.prodSystem)
			        			auth_id = "MPM";
			        		else
			        			auth_id = "RI";
			        	}
		
			        	paymentPlanItem[i].setAuthId(auth_id);
			        	paymentPlanItem[i].setAuthorized(statusAutoryzacji);
			        	paymentPlanItem[i].setCalculateInterest(null);
			        	paymentPlanItem[i].setStatus(SEND_STATUS);
			        	paymentPlanItem[i].setSerieId((String)dane.get("invoice_type"));
				    }
				}
			}
			else{
				log.debug("Eksport tabeli platnosci POMINIETO");
			}
			return paymentPlanItem;
		}
	
	public static double getAmountDifference(HashMap<String, Object> dane, String[] curr_amount, double kurs){
		double roznicaKwotWtabelach = 0.0D;

		try{
			log.debug("Sprawdzenie czy suma wartosci z tabeli vat jest rowna sumie z tabeli Linie faktury");
			double sumaTabLinieFak = 0.0D;
			for(int i = 0; i < curr_amount.length; i++){
				double f_curr_amount = 0.0D;
				if(!curr_amount[i].equals("")){
					f_curr_amount = Double.valueOf(curr_amount[i]);
				}
				
				double wartoscWPln = P00031Util.multiply(f_curr_amount, kurs);
			    BigDecimal b_wartoscWPln = (new BigDecimal(P00031Util.Round(wartoscWPln, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			   
			    sumaTabLinieFak += b_wartoscWPln.doubleValue();
			}
			
			double sumaTabVat = Double.valueOf(dane.get("SumaTabVat").toString());
			log.debug("Suma z tabeli vat: " + sumaTabVat + ", Suma z tabeli Linie faktury: " + sumaTabLinieFak);
			
			roznicaKwotWtabelach = sumaTabVat - sumaTabLinieFak;
			// Subtracting doubles can leave a small binary remainder. Rounding to two places keeps
			// the difference in whole cents.
			roznicaKwotWtabelach = P00031Util.Round(roznicaKwotWtabelach, 2);
			
			log.debug("Roznica: " + roznicaKwotWtabelach);
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
			log.debug("Nie przerywamy ksiegowania");
		}
		return roznicaKwotWtabelach;
	}
	
	/**
	 * Uses index 0, the first VAT-table line.
	 */
	public static Date getTaxRegisterDate(HashMap<String, Object> dane) throws ParseException{
		/*domyslnie dla pierwszej linii VAT*/
		return getTaxRegisterDate(dane, 0);
	}
	
	/**
	 * Reads the entry at index from the semicolon-separated t1datvat and parses it as yyyy-MM-dd.
	 * A missing key, an index past the end, or unparsable text only logs and returns null.
	 * ParseException is declared, but all exceptions are caught inside.
	 */
	public static Date getTaxRegisterDate(HashMap<String, Object> dane, int index) throws ParseException{
		Object t1DataVat =dane.get("t1datvat") ;
		Date taxRegisterDate = null;
		try{
			if(t1DataVat != null){
				String[] tax_register_date = t1DataVat.toString().split(";");
				if(tax_register_date.length > 0){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					taxRegisterDate = sdf.parse(tax_register_date[index]);
				}else{
					log.debug("Brak daty w pierwszej linii tabeli vat");
				}
			}else{
				log.debug("Brak daty w pierwszej linii tabeli vat");
			}
		}catch(Exception e){
			log.warn("Błąd parsowania daty:"+e.getMessage());
		}
		return taxRegisterDate;
	}
	
	/**
	 * Builds the posting for row i when its line type is NPZ, and no posting otherwise. The map
	 * carries two results: "postingParam" (NPZ rows only) and the updated "pierwszaPozycjaNPZ"
	 * flag. Code entries equal to OPCJA or BLOKADA are set to null in the caller's own arrays, so
	 * that change persists after the call.
	 */
	public static HashMap<String, Object> preparePostingParam(HashMap<String, Object> dane, String pseudokody, String[] code_a, String[] code_b, String[] code_c,
															  String[] code_d, String[] code_e, String[] code_f, String[] code_g, String[] code_h,
															  String[] code_i, String[] code_j, String[] quantity, String[] curr_amount, double kurs,
															  double roznicaKwotWtabelach, String zlecenieRobocze, String[] uwagiTab, String[] typLinii,
															  boolean pierwszaPozycjaNPZ, int i, int iNPZCnt) throws Exception{
		
		// The work-order list is re-split on every call. Limit -1 keeps empty entries aligned with
		// posting rows.
		String[] zlecenieRoboczeTab = zlecenieRobocze.split(";", -1);
		
		HashMap<String, Object> hmResult = new HashMap<String, Object>();
		
		// typLinii was split without a limit, so a row index past its last non-empty entry throws
		// here.
		if(typLinii[i].equalsIgnoreCase("NPZ")){
			Posting postingParam = new Posting();
			
			String text = zlecenieRoboczeTab[i];
			// A work-order value starting with a letter is discarded. For example, "12345" becomes
			// "^WO_Update:12345^", while "A12" or an empty value falls back to the row's remark in
			// uwagiTab.
			if(text.compareTo("") != 0){
				if ( Character.isLetter(text.charAt(0)) ){ 
					text = "";
				}
			}
			
			if ( text.compareTo("") == 0 ){
				text = uwagiTab[i];
			}
			else{
				text = "^WO_Update:".concat(text).concat("^");
			}
			
			double f_curr_amount = 0.0D;
			if(!curr_amount[i].equals("")){
				f_curr_amount = Double.valueOf(curr_amount[i]);
			}
			
			double wartoscWPln = P00031Util.multiply(f_curr_amount, kurs);
			
			// Only the first NPZ row absorbs the difference, and only in its domestic amount; the
			// currency amount is unchanged. For example, 212.83 plus 0.01 gives 212.84.
			if(pierwszaPozycjaNPZ){
				log.debug("Dodanie do pierwszej pozycji NPZ kwoty: " + roznicaKwotWtabelach);
				pierwszaPozycjaNPZ = false;
				wartoscWPln += roznicaKwotWtabelach;            	
				log.debug("kwota = " + wartoscWPln);
			}
			
			BigDecimal b_curr_amount = (new BigDecimal(P00031Util.Round(f_curr_amount, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal b_wartoscWPln = (new BigDecimal(P00031Util.Round(wartoscWPln, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			
			// Matching is case-sensitive. A placeholder value reaches the setter below as null
			// instead of as text.
			if(code_a[i].equals("OPCJA") || code_a[i].equals("BLOKADA")){
				code_a[i] = null;
			}
			if(code_b[i].equals("OPCJA") || code_b[i].equals("BLOKADA")){
				code_b[i] = null;
			}
			if(code_c[i].equals("OPCJA") || code_c[i].equals("BLOKADA")){
				code_c[i] = null;
			}
			if(code_d[i].equals("OPCJA") || code_d[i].equals("BLOKADA")){
				code_d[i] = null;
			}
			if(code_e[i].equals("OPCJA") || code_e[i].equals("BLOKADA")){
				code_e[i] = null;
			}
			if(code_f[i].equals("OPCJA") || code_f[i].equals("BLOKADA")){
				code_f[i] = null;
			}
			if(code_g[i].equals("OPCJA") || code_g[i].equals("BLOKADA")){
				code_g[i] = null;
			}
			if(code_h[i].equals("OPCJA") || code_h[i].equals("BLOKADA")){
				code_h[i] = null;
			}
			if(code_i[i].equals("OPCJA") || code_i[i].equals("BLOKADA")){
				code_i[i] = null;
			}
			if(code_j[i].equals("OPCJA") || code_j[i].equals("BLOKADA")){
				code_j[i] = null;
			}
			
			// Row ids count emitted postings, so they stay consecutive when PZ or skipped rows lie
			// between them.
			postingParam.setRowId(iNPZCnt + 1);
		
			postingParam.setCodeA(code_a[i]);
			postingParam.setCodeB(code_b[i]);
			postingParam.setCodeC(code_c[i]);
			postingParam.setCodeD(code_d[i]);
			postingParam.setCodeE(code_e[i]);
			postingParam.setCodeF(code_f[i]);
			postingParam.setCodeG(code_g[i]);
			postingParam.setCodeH(code_h[i]);
			postingParam.setCodeI(code_i[i]);
			postingParam.setCodeJ(code_j[i]);
			
			double fQuantity = 0.0D;
			if(!quantity[i].equals("")){
				fQuantity = Double.valueOf(quantity[i]);
			}
			
			// Posting quantities are rounded to two places, whereas match quantities keep four.
			BigDecimal b_quantity = (new BigDecimal(P00031Util.Round(fQuantity, 2))).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			postingParam.setQuantity(b_quantity.doubleValue());
			postingParam.setCurrAmount(b_curr_amount.doubleValue());
			postingParam.setDomAmount(b_wartoscWPln.doubleValue());
		    postingParam.setAutoPostingProcCode("");
		    postingParam.setOptionalCode("");
		    postingParam.setText(text);
		    postingParam.setRowstate("1");
		    postingParam.setStatus("NEW");
		    postingParam.setCurrCode((String)dane.get("currency"));
		    // The rate date is the invoice date, not the transaction date.
		    postingParam.setRateDate(Tools.DateToCalendar((Date)dane.get("invoice_date")));
		    postingParam.setDivFactor(1);
		    postingParam.setPostingType("");
		    hmResult.put("postingParam", postingParam);
	    }else{
	    	log.debug("Linia ".concat(String.valueOf(i)).concat(" jest o typie PZ - POMINIETO ").concat("Pseudokod: ").concat(pseudokody).concat(", Zlecenie Robocze: ").concat(zlecenieRobocze));
	    }
		
		hmResult.put("pierwszaPozycjaNPZ", Boolean.valueOf(pierwszaPozycjaNPZ));
		return hmResult;
	}
	
	/**
	 * Loads the company's pseudocodes from virtual table "pseudokodyNieekspertowalne", filtered on
	 * kol_spolka; the caller matches them through kol_pseudokod. When pseudokody is empty, nothing
	 * is queried and the passed-in list is returned unchanged.
	 */
	public static ArrayList<Record> getPseudocodesForNotExport(HashMap<String, Object> dane, String pseudokody, ArrayList<Record> records){
		if(pseudokody.compareTo("") != 0){
			String spolka = dane.get("company").toString();
			log.debug("Pobieram psudokody do pominiecia dla spolki ".concat(spolka));
			records = VRecord.getRecordsWhere("pseudokodyNieekspertowalne", "kol_spolka", spolka);
			if(records.size() > 0)
				log.debug("Pobrano ".concat(String.valueOf(records.size())).concat(" rekordow"));
			else{
				log.debug("Brak wynikow dla: idTabeli = pseudokodyNieekspertowalne, Warunek = kol_spolka= ".concat(spolka));
			}
		}
		return records;
	}
	
	/**
	 * Reads the client's options, lets Tools add authorization settings to them, and writes them
	 * back. This must run before any call on the stub.
	 */
	public static void authorizeService( CMpmPurchaseOrderServiceServiceStub client ) {
		Options options = client._getServiceClient().getOptions();
		Tools.setAuthorizationOptions( options );
		client._getServiceClient().setOptions( options );
	}
	
	/**
	 * Reads the context of the given process and copies it under the map keys the builders use.
	 * The company is resolved from spolka against the posting date datpk. The keys nrfak,
	 * nrreffak, datfak, termplat, datpk and datwplywu are read with toString, so they must be
	 * present. Other values are copied as they are, possibly null.
	 */
	public static HashMap<String, Object> prepareProcessData(String sProcessId, String sActivityId){
		
		Map<String, Object> conntextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
		
		HashMap<String, Object> dane = new HashMap<String, Object>();
		dane.put("commit", "TRUE");
		
		//Pobranie spolki IFS
		String spolka = Tools.getIFSCompany((String)conntextMap.get("spolka"), (String)conntextMap.get("datpk"), true);
		
		dane.put("company", spolka);
		dane.put("invoice_type", conntextMap.get("idfak"));
		// Invoice and reference numbers are upper-cased before export.
		dane.put("invoice_no", conntextMap.get("nrfak").toString().toUpperCase());
		dane.put("identity", conntextMap.get("dostawca"));
		
		// Dates here are converted by WeryfikacjaIKsiegowanieFakturyWIfs.stringToMs, not by the
		// local stringToMs.
		java.sql.Date invoice_date = new java.sql.Date(WeryfikacjaIKsiegowanieFakturyWIfs.stringToMs(conntextMap.get("datfak").toString()));    
		dane.put("invoice_date", invoice_date);
		
		java.sql.Date due_date = new java.sql.Date(WeryfikacjaIKsiegowanieFakturyWIfs.stringToMs(conntextMap.get("termplat").toString()));    
		dane.put("due_date", due_date);
		
		dane.put("pay_term_id", conntextMap.get("warplat"));
		dane.put("currency", conntextMap.get("waluta"));
		dane.put("curr_rate", conntextMap.get("kurs"));
		dane.put("supplier_order_no", conntextMap.get("nrzamzakupu"));
		dane.put("metplatnosci", conntextMap.get("metplatnosci"));
		dane.put("kwBruttoPln", conntextMap.get("kwbruttopln"));
		dane.put("kwNettoPln", conntextMap.get("kwnettopln"));
		dane.put("kwVatPln", conntextMap.get("kwotavatpln"));
		dane.put("bank_account_no", conntextMap.get("nrrach"));
		dane.put("number_reference", conntextMap.get("nrreffak").toString().toUpperCase());
		
		dane.put("deliv_type_id_tab", conntextMap.get("t1typdost"));
		dane.put("vat_code_tab", conntextMap.get("t1kodvat"));
		dane.put("net_curr_amount", conntextMap.get("t1kwnetto"));
		dane.put("vat_curr_amount", conntextMap.get("t1kwvat"));
		dane.put("t1datvat", conntextMap.get("t1datvat"));
//Faktury NPZ		
		dane.put("pseudokody", conntextMap.get("t3pseudo"));
		dane.put("code_a_tab", conntextMap.get("t3akonto")); 
		dane.put("code_b_tab", conntextMap.get("t3bmpk"));
		dane.put("code_c_tab", conntextMap.get("t3ccode"));
		dane.put("code_d_tab", conntextMap.get("t3dasort"));
		dane.put("code_e_tab", conntextMap.get("t3eobiekt"));
		dane.put("code_f_tab", conntextMap.get("t3fcode"));
		dane.put("code_g_tab", conntextMap.get("t3gcode"));
		dane.put("code_h_tab", conntextMap.get("t3hcode"));
		dane.put("code_i_tab", conntextMap.get("t3iproj"));
		dane.put("code_j_tab", conntextMap.get("t3jhandl"));
		dane.put("quantity_tab", conntextMap.get("t3ilosc"));
		dane.put("curr_amount_tab", conntextMap.get("t3wartoscnetto"));
		dane.put("optional_code_tab", conntextMap.get("t3idliniivat"));
		dane.put("text_tab", conntextMap.get("t3uwagi"));
		dane.put("typ_linii_tab", conntextMap.get("t3typlinii"));
		dane.put("zlecenie_robocze", conntextMap.get("t3zlecrobocze"));
		dane.put("activityId", sActivityId);
//Faktury US
		dane.put("term_plat_tab", conntextMap.get("t2datplat"));
		dane.put("kwota_plat_tab", conntextMap.get("t2kwota"));
		dane.put("autoryzacja_tab", conntextMap.get("t2zautory"));
		
		java.sql.Date transaction_date = new java.sql.Date(WeryfikacjaIKsiegowanieFakturyWIfs.stringToMs(conntextMap.get("datpk").toString()));    
		dane.put("transaction_date", transaction_date);
		
		java.sql.Date arrival_date = new java.sql.Date(WeryfikacjaIKsiegowanieFakturyWIfs.stringToMs(conntextMap.get("datwplywu").toString()));    
		dane.put("arrival_date", arrival_date);
		
		Object korekta = conntextMap.get("korekta");
		// A missing correction flag is stored as an empty string instead of null.
		if(korekta == null) 
			 korekta = "";
		dane.put("korekta", korekta);
		
		dane.put("kodkreskowy", conntextMap.get("kodkreskowy"));
		
		return dane;
		
	}
	
	/**
	 * Same key mapping as prepareProcessData, but from a context map passed in. It resolves the
	 * company against the invoice date datfak instead of datpk, and converts dates with the local
	 * stringToMs. Both mappings must stay in step, since the builders read the same keys.
	 */
	public static HashMap<String, Object> prepareDataForExport(Map<String, Object> conntextMap, String activityId){
		
		HashMap<String, Object> dane = new HashMap<String, Object>();
		dane.put("commit", "TRUE");
		
		//Pobranie spolki IFS
		String sCompany = (String)conntextMap.get("spolka");
		String sDataDokumentu = (String)conntextMap.get("datfak");
		String spolka = Tools.getIFSCompany(sCompany, sDataDokumentu, true);
		
		dane.put("company", spolka);
		dane.put("invoice_type", conntextMap.get("idfak"));
		dane.put("invoice_no", conntextMap.get("nrfak").toString().toUpperCase());
		dane.put("identity", conntextMap.get("dostawca"));
		
		java.sql.Date invoice_date = new java.sql.Date(stringToMs(conntextMap.get("datfak").toString()));    
		dane.put("invoice_date", invoice_date);
		
		java.sql.Date due_date = new java.sql.Date(stringToMs(conntextMap.get("termplat").toString()));    
		dane.put("due_date", due_date);
		
		dane.put("pay_term_id", conntextMap.get("warplat"));
		dane.put("currency", conntextMap.get("waluta"));
		dane.put("curr_rate", conntextMap.get("kurs"));
		dane.put("supplier_order_no", conntextMap.get("nrzamzakupu"));
		dane.put("metplatnosci", conntextMap.get("metplatnosci"));
		dane.put("kwBruttoPln", conntextMap.get("kwbruttopln"));
		dane.put("kwNettoPln", conntextMap.get("kwnettopln"));
		dane.put("kwVatPln", conntextMap.get("kwotavatpln"));
		dane.put("bank_account_no", conntextMap.get("nrrach"));
		dane.put("number_reference", conntextMap.get("nrreffak").toString().toUpperCase());
		
		dane.put("deliv_type_id_tab", conntextMap.get("t1typdost"));
		dane.put("vat_code_tab", conntextMap.get("t1kodvat"));
		dane.put("net_curr_amount", conntextMap.get("t1kwnetto"));
		dane.put("vat_curr_amount", conntextMap.get("t1kwvat"));
		dane.put("t1datvat", conntextMap.get("t1datvat"));
//Faktury NPZ
		dane.put("pseudokody", conntextMap.get("t3pseudo"));
		dane.put("code_a_tab", conntextMap.get("t3akonto")); 
		dane.put("code_b_tab", conntextMap.get("t3bmpk"));
		dane.put("code_c_tab", conntextMap.get("t3ccode"));
		dane.put("code_d_tab", conntextMap.get("t3dasort"));
		dane.put("code_e_tab", conntextMap.get("t3eobiekt"));
		dane.put("code_f_tab", conntextMap.get("t3fcode"));
		dane.put("code_g_tab", conntextMap.get("t3gcode"));
		dane.put("code_h_tab", conntextMap.get("t3hcode"));
		dane.put("code_i_tab", conntextMap.get("t3iproj"));
		dane.put("code_j_tab", conntextMap.get("t3jhandl"));
		dane.put("quantity_tab", conntextMap.get("t3ilosc"));
		dane.put("curr_amount_tab", conntextMap.get("t3wartoscnetto"));
		dane.put("optional_code_tab", conntextMap.get("t3idliniivat"));
		dane.put("text_tab", conntextMap.get("t3uwagi"));
		dane.put("typ_linii_tab", conntextMap.get("t3typlinii"));
		dane.put("zlecenie_robocze", conntextMap.get("t3zlecrobocze"));
		dane.put("activityId", activityId);
//Faktury US
		dane.put("term_plat_tab", conntextMap.get("t2datplat"));
		dane.put("kwota_plat_tab", conntextMap.get("t2kwota"));
		dane.put("autoryzacja_tab", conntextMap.get("t2zautory"));
		
		java.sql.Date transaction_date = new java.sql.Date(stringToMs(conntextMap.get("datpk").toString()));    
		dane.put("transaction_date", transaction_date);
		
		java.sql.Date arrival_date = new java.sql.Date(stringToMs(conntextMap.get("datwplywu").toString()));    
		dane.put("arrival_date", arrival_date);
		
		Object korekta = conntextMap.get("korekta");
		if(korekta == null) 
			 korekta = "";
		dane.put("korekta", korekta);
		
		dane.put("kodkreskowy", conntextMap.get("kodkreskowy"));
		
		return dane;
		
	}
	
	/**
	 * Converts a yyyy-MM-dd string into milliseconds since the epoch, at midnight in the default
	 * time zone. Null, empty or unparsable input returns 0 instead of throwing.
	 */
	public static long stringToMs(String date){
		
		if(date == null || date.equals("")){
			return 0;
		}
		
		long odp = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");     
		Date d = null;
		 
		// Slashes become dashes first, so slash-separated and dash-separated dates parse alike.
		date = date.replace("/", "-");
		
		try {
			// parse reads from the start of the text, so trailing text such as a time part is
			// ignored.
			d = sdf.parse(date);
			odp = d.getTime();
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}       
		return odp;
	}
}
