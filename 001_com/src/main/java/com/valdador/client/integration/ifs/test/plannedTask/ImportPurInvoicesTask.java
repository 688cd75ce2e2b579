/*
 * Books the cost invoice of one process into IFS through the purchase order web service, and also
 * holds a helper that fills a service Load with one invoice from a process data map.
 * bookCostInvoice gathers the process data and its Pz data, lets ImportPurInvoicesMethods build
 * the Load and call the service, then logs the service's reply. The private helper reads per-line
 * columns stored as semicolon-separated strings in the map. It converts the amounts to the
 * domestic currency with the map's rate and builds one invoice item, with one posting, per line.
 */
package com.valdador.client.integration.ifs.test.plannedTask;

import com.draterio.webservices.cmpmpurchaseorder.cmpmpurchaseorderservice.CMpmPurchaseOrderServiceServiceStub;
import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.client.integration.ifs.ImportPurInvoicesMethods;
import com.valdador.client.integration.ifs.Tools;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

public class ImportPurInvoicesTask extends AbstractAdvancedTask{

	  private volatile double progress=0;
	  
	  public static Logger log = Logger.getLogger(ImportPurInvoicesTask.class);
	  
	  @AdvancedTask(
				    name = "Zaksięgowanie w IFS faktury z procesu o podanym processId i activityId.",
				    description = "Zaksięgowanie w IFS faktury z procesu o podanym processId.",
				    cancelable = false
				  )
	  public void bookCostInvoice(
              @TaskParam(name = "processId", description = "Id procesu.") String sProcessId,
              @TaskParam(name = "activityId", description = "Id zadania.") String sActivityId) {
		  
		  	// Messages go both to the inherited taskLog of the task run and to the class logger.
		  	taskLog.info("******************* bookCostInvoice test ********************");
		  	log.info("******************* bookCostInvoice test ********************");
		  	
		  	try {
		  		HashMap<String, Object> dane = ImportPurInvoicesMethods.prepareProcessData(sProcessId, sActivityId);
		  		
		  		List<PzData> pzList = DbFunction.getPzDataForProcess(sProcessId);
		  		CMpmPurchaseOrderServiceServiceStub.Load loadParam = ImportPurInvoicesMethods.PrepareImportPurInvoices(dane, pzList);
		  	    // The service gets the built Load plus the transaction date from the same data
		  	    // map, converted to a Calendar.
		  	    CMpmPurchaseOrderServiceServiceStub.ImportPurInvoicesResponseE importPurInvoicesResponseE = ImportPurInvoicesMethods.invokeService(loadParam, Tools.DateToCalendar((Date)dane.get("transaction_date")));
				
		  	  taskLog.info("Result Error:" + importPurInvoicesResponseE.getLoadErrMsgInfo());
		  	  taskLog.info("Result Status info:"+importPurInvoicesResponseE.getLoadStatusInfo());
		  	  taskLog.info("Result Voucher info:" + importPurInvoicesResponseE.getVoucherInfo());
		  	  taskLog.info("Result LoadId:" + importPurInvoicesResponseE.getLoadId());
		  	  
		  	log.info("Result Error:" + importPurInvoicesResponseE.getLoadErrMsgInfo());
	  	  	log.info("Result Status info:"+importPurInvoicesResponseE.getLoadStatusInfo());
	  	  	log.info("Result Voucher info:" + importPurInvoicesResponseE.getVoucherInfo());
	  	  	log.info("Result LoadId:" + importPurInvoicesResponseE.getLoadId());
		  	  	
		  	  taskLog.info("******************* releaseOrder test finished ok********************");
		  	  log.info("******************* releaseOrder test finished ok********************");
		  	  
		  	} catch (AxisFault e) {
		  		// Any failure, service fault or otherwise, is logged with its stack trace and
		  		// rethrown unchecked, so it propagates out of the task method instead of being
		  		// swallowed.
		  		log.error(e.getMessage(), e);
		  		throw new RuntimeException(e);
		  	} catch (Exception e) {
		  		log.error(e.getMessage(), e);
		  		throw new RuntimeException(e);
			}
  }
	  
	
	
	/**
	 * Copies invoice header fields from dane into loadParam, then builds one InvoiceItem per
	 * delivery type entry. Returns "ok" when filling completes; otherwise it returns the message
	 * of the exception that stopped it, and loadParam may then be only partly filled.
	 */
	private static String PrepareImportPurInvoices(HashMap<String, Object> dane, CMpmPurchaseOrderServiceServiceStub.Load loadParam) {
		
		log.trace("************************* przetworzZapisaneDane execute() ********************");
		
		try {
			Calendar curDate = Calendar.getInstance();
			
			loadParam.setCompany( (String) dane.get("company"));	
			loadParam.setInvoiceType((String) dane.get("invoice_type"));
			loadParam.setLoadType(null);
			loadParam.setLoadDate(curDate);
			loadParam.setStatus("NEW");
	
			// The auth id and series reference are fetched once and applied to the single invoice.
			String auth_id=Tools.getAuthId();
			String seriesReference = Tools.getInvoiceSeriesReference(dane, true);
			
			// The Load always carries exactly one invoice.
			CMpmPurchaseOrderServiceServiceStub.Invoice[] invoiceParam = new CMpmPurchaseOrderServiceServiceStub.Invoice[1];
			invoiceParam[0] = new CMpmPurchaseOrderServiceServiceStub.Invoice();
			invoiceParam[0].setInvoiceNo((String) dane.get("invoice_no"));
			invoiceParam[0].setIdentity((String) dane.get("identity"));
			invoiceParam[0].setLoadError("");
			invoiceParam[0].setTransactionDate(Tools.DateToCalendar((Date) dane.get("transaction_date")));
			invoiceParam[0].setInvoiceType((String) dane.get("invoice_type"));
			invoiceParam[0].setInvoiceDate(Tools.DateToCalendar((Date) dane.get("invoice_date")));
			invoiceParam[0].setArrivalDate(Tools.DateToCalendar((Date) dane.get("arrival_date")));
			invoiceParam[0].setDueDate(Tools.DateToCalendar((Date) dane.get("due_date")));		
			invoiceParam[0].setPlanPaymentDate(Tools.DateToCalendar((Date) dane.get("due_date")));
			invoiceParam[0].setPayTermId((String) dane.get("pay_term_id"));
			invoiceParam[0].setWayPayId((String) dane.get("metplatnosci"));
			invoiceParam[0].setCurrency((String) dane.get("currency"));
			// curr_rate is read here as a Double object, while the rate used for conversions below
			// is parsed from its text form.
			invoiceParam[0].setCurrRate((Double) dane.get("curr_rate"));
			invoiceParam[0].setDivFactor(1);
			invoiceParam[0].setAuthId(auth_id);
			invoiceParam[0].setCreatorsReference("");
			invoiceParam[0].setText((String) dane.get("kodkreskowy"));
			invoiceParam[0].setPoReference("");
			invoiceParam[0].setSupplierOrderNo("");
			invoiceParam[0].setOurReference("");
			invoiceParam[0].setYourReference("");
			invoiceParam[0].setDeliveryTermsDesc("");
			invoiceParam[0].setShipViaDesc("");
			Object t1DataVat = dane.get("t1datvat");
			// Falls back to the current time when no VAT table date is available.
			Date taxRegisterDate = new Date(new Date().getTime());//obecna data
			
			if(t1DataVat != null)
			{
				// Only the first entry of the VAT table date column is used. A string made only of
				// separators, such as ";;", splits to an empty array and keeps the current time.
				String[] tax_register_date = t1DataVat.toString().split(";");
				if(tax_register_date.length > 0)
				{
				    // The entry must be in yyyy-MM-dd form; a parse failure ends the method
				    // through the outer catch.
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					taxRegisterDate = sdf.parse(tax_register_date[0]);
				}
				else
					log.debug("Brak daty w pierwszej linii tabeli vat");
			}
			else
				log.debug("Brak daty w pierwszej linii tabeli vat");
			
			// The same tax register date is later set on every invoice item.
			invoiceParam[0].setTaxRegisterDate(Tools.DateToCalendar(taxRegisterDate));
			invoiceParam[0].setSeriesReference(seriesReference);
			invoiceParam[0].setNumberReference((String) dane.get("number_reference"));
			invoiceParam[0].setBankAccountNo((String) dane.get("bank_account_no"));
			
			invoiceParam[0].setRowstate("1");
			
			invoiceParam[0].setStatus("NEW");
			
			
			String deliv_type_id_tab = dane.get("deliv_type_id_tab").toString();
			// Plain split drops trailing empty fields: "A;B;;" gives 2 elements, while split(";",
			// -1) gives 4. The delivery type array can therefore be shorter than the -1 ones, and
			// all are indexed up to deliv_type_id.length.
			String[] deliv_type_id = deliv_type_id_tab.split(";");
			
			// The -1 limit keeps trailing empty fields, so each of these arrays has one element
			// per separator plus one, and empty fields count as zero below.
			String[] vat_code = dane.get("vat_code_tab").toString().split(";",-1);	
			String[] net_curr_amount = dane.get("net_curr_amount").toString().split(";",-1);
			String[] vat_curr_amount = dane.get("vat_curr_amount").toString().split(";",-1);
			//Tabelka z pseudokodami
			String pseudokody = dane.get("pseudokody").toString();
			String[] pseudokodyTab = pseudokody.split(";",-1);
			//poniższe parametry są potrzebne w przypadku dekretu rozliczenia kosztow
			String[] code_a = dane.get("code_a_tab").toString().split(";",-1);
			String[] code_b = dane.get("code_b_tab").toString().split(";",-1);
			String[] code_c = dane.get("code_c_tab").toString().split(";",-1);
			String[] code_d = dane.get("code_d_tab").toString().split(";",-1);
			String[] code_e = dane.get("code_e_tab").toString().split(";",-1);
			String[] code_f = dane.get("code_f_tab").toString().split(";",-1);
			String[] code_g = dane.get("code_g_tab").toString().split(";",-1);
			String[] code_h = dane.get("code_h_tab").toString().split(";",-1);
			String[] code_i = dane.get("code_i_tab").toString().split(";",-1);
			String[] code_j = dane.get("code_j_tab").toString().split(";",-1);
			String quantity_tab = dane.get("quantity_tab").toString();
			String[] quantity = quantity_tab.split(";",-1);
			String curr_amountBuf = dane.get("curr_amount_tab").toString();
			String[] curr_amount = curr_amountBuf.split(";",-1);
			
			// kurs stays 0 when the rate text is empty, which makes every domestic amount computed
			// below zero.
			double kurs = 0;
			if(!dane.get("curr_rate").toString().equals(""))
				kurs = Double.valueOf(dane.get("curr_rate").toString());
			
			// This is the difference between the net total given for the VAT table and the
			// converted sum of the line amounts. It is added later to the first NPZ line, so that
			// the posted domestic amounts add up to the VAT total.
			double roznicaKwotWtabelach = 0; //Roznica miedzy suma z tabeli vat i tabeli linie faktury
			
			// A failure here, such as a missing SumaTabVat or a non-numeric amount, only leaves
			// the difference at 0, and booking continues.
			try{
				log.debug("Sprawdzenie czy suma wartosci z tabeli vat jest rowna sumie z tabeli Linie faktury");
				//Sumowanie wartosci z tabeli linie faktury
				double sumaTabLinieFak = 0;
				for(int i=0; i<curr_amount.length; i++)
				{
					double f_curr_amount = 0;
					
					if(!curr_amount[i].equals(""))
						f_curr_amount = Double.valueOf(curr_amount[i]);
					
					// Each line is converted and rounded to 2 decimals before summing, the same
					// way NPZ posting amounts are rounded later.
					double wartoscWPln = P00031Util.multiply(f_curr_amount, kurs);
					BigDecimal b_wartoscWPln = new BigDecimal(P00031Util.Round(wartoscWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
					
					sumaTabLinieFak = sumaTabLinieFak + b_wartoscWPln.doubleValue();
				}
				//pobranie podanej sumy netto z tabeli vat
				double sumaTabVat = Double.valueOf(dane.get("SumaTabVat").toString());
				log.debug("Suma z tabeli vat: "+sumaTabVat+", Suma z tabeli Linie faktury: "+sumaTabLinieFak);
				// Example: amounts "100;50.5" at rate 4 give 400.00 + 202.00 = 602.00; a VAT total
				// of 602.05 leaves a difference of 0.05.
				roznicaKwotWtabelach = sumaTabVat - sumaTabLinieFak;
				// Rounding to 2 decimals removes floating point noise from the subtraction.
				roznicaKwotWtabelach = P00031Util.Round(roznicaKwotWtabelach, 2);
				log.debug("Roznica: "+roznicaKwotWtabelach);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
				log.debug("Nie przerywamy ksiegowania");
			}
			
			String optional_codeBuf = dane.get("optional_code_tab").toString();
			String[] optional_code = optional_codeBuf.split(";",-1);
			
			//zlecenie robocze
			String zlecenieRobocze = dane.get("zlecenie_robocze").toString();
			String[] zlecenieRoboczeTab = zlecenieRobocze.split(";",-1);
			//uwagi
			String textBuf = dane.get("text_tab").toString();
			String[] uwagiTab = textBuf.split(";",-1);
			
			ArrayList<Record> records = null;
			
			// The skip list is only loaded when the pseudocode column is non-empty; otherwise
			// records stays null and no line is skipped.
			if((!pseudokody.equals("")) || (!zlecenieRobocze.equals("")))
			{
				if(pseudokody.compareTo("") != 0)
				{
					String spolka = dane.get("company").toString();
					log.debug("Pobieram psudokody do pominiecia dla spolki ".concat(spolka));
					// Records of the virtual table pseudokodyNieekspertowalne whose kol_spolka
					// equals the company list the pseudocodes not to export.
					records = VRecord.getRecordsWhere("pseudokodyNieekspertowalne", "kol_spolka", spolka);
					
					if(records.size() > 0)
						log.debug("Pobrano ".concat(String.valueOf(records.size())).concat(" rekordow"));
					else
						log.debug("Brak wynikow dla: idTabeli = pseudokodyNieekspertowalne, Warunek = kol_spolka= ".concat(spolka));
				}
			}
			
			// Line types are split without -1, so trailing empty types are dropped and this array
			// can be shorter than deliv_type_id.
			String[] typLinii = dane.get("typ_linii_tab").toString().split(";");
			// Makes sure the table difference goes to one NPZ line only: the first one reached
			// that is not skipped.
			boolean pierwszaPozycjaNPZ = true;		
			String statusEksportu = "Ok";
			
			double sumaTabVat = 0;
			// There is one item slot per delivery type entry. Every other column is indexed by the
			// same i, so each must have at least that many entries.
			CMpmPurchaseOrderServiceServiceStub.InvoiceItem[] invoiceItemParam = new CMpmPurchaseOrderServiceServiceStub.InvoiceItem[deliv_type_id.length];
				
			for(int i=0; i<deliv_type_id.length; i++) {	
				
				double f_net_curr_amount = 0;
				
				if(!net_curr_amount[i].equals(""))
					f_net_curr_amount = Double.valueOf(net_curr_amount[i]);
				
				// Amounts are rounded with P00031Util.Round and then fixed to scale 2 with
				// HALF_UP.
				BigDecimal b_net_curr_amount = new BigDecimal(P00031Util.Round(f_net_curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				//Przeliczenie wartosci netto na PLN wedlug kursu
				double nettoWPln = P00031Util.multiply(f_net_curr_amount, kurs);
				// The domestic net amount is converted from the unrounded currency amount, unlike
				// the VAT amount below, which is converted from its rounded value.
				BigDecimal b_nettoWPln = new BigDecimal(P00031Util.Round(nettoWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				sumaTabVat = sumaTabVat + b_nettoWPln.doubleValue();
				
				double f_vat_curr_amount = 0;
				
				if(!vat_curr_amount[i].equals(""))
					f_vat_curr_amount = Double.valueOf(vat_curr_amount[i]);
				
				BigDecimal b_vat_curr_amount = new BigDecimal(P00031Util.Round(f_vat_curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				log.debug("f_vat_curr_amount: "+b_vat_curr_amount.doubleValue());
				
				//Przeliczenie wartosci podatku na PLN
				double vatWPln = P00031Util.multiply(b_vat_curr_amount.doubleValue(), kurs);
				log.debug("vatWPln: "+vatWPln);
				BigDecimal b_vatWPln = new BigDecimal(P00031Util.Round(vatWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				log.debug("b_vatWPln: "+b_vatWPln);
				
				invoiceItemParam[i] = new CMpmPurchaseOrderServiceServiceStub.InvoiceItem();
				// Item ids are 1-based positions in the input columns; a skipped line still keeps
				// its slot and id.
				invoiceItemParam[i].setItemid(i+1);
				invoiceItemParam[i].setReference("");
				invoiceItemParam[i].setVatCode(vat_code[i]);
				invoiceItemParam[i].setNetCurrAmount(b_net_curr_amount.doubleValue());
				invoiceItemParam[i].setNetDomAmount(b_nettoWPln.doubleValue());
				invoiceItemParam[i].setVatCurrAmount(b_vat_curr_amount.doubleValue());
				invoiceItemParam[i].setVatDomAmount(b_vatWPln.doubleValue());
				invoiceItemParam[i].setPoReference("");
				invoiceItemParam[i].setTaxRegisterDate(Tools.DateToCalendar(taxRegisterDate));
				invoiceItemParam[i].setDelivTypeId(deliv_type_id[i]);
				invoiceItemParam[i].setRowstate("1");
				invoiceItemParam[i].setStatus("NEW");
				
				// Each item gets one posting. It is only filled for NPZ lines, so other line types
				// carry an empty Posting.
				CMpmPurchaseOrderServiceServiceStub.Posting[] postingParam = new CMpmPurchaseOrderServiceServiceStub.Posting[1];
				postingParam[0] = new CMpmPurchaseOrderServiceServiceStub.Posting();
				
				//Sprawdzenie czy psudokod do pominiecia				
				if((records != null)
				&& (pseudokodyTab[i].compareTo("") != 0))
				{
					boolean pomin2 = false;
					for(int j = 0; j < records.size(); j++)
					{
						String pomijanyPseudokod = records.get(j).getValue("kol_pseudokod").toString();
						
						// Pseudocodes are matched against the skip list ignoring case.
						if(pseudokodyTab[i].compareToIgnoreCase(pomijanyPseudokod) == 0)
						{
							pomin2 = true;
							break;
						}
					}
					if(pomin2)
					{
						log.debug("Eksport pseudokodu ".concat(pseudokodyTab[i]).concat(" zostaje pominięty"));
						// continue bypasses setPostings. A skipped line's item therefore keeps its
						// header values but gets no posting array, and it does not take the table
						// difference.
						continue;
					}
				}
				
				// Only NPZ lines get posting values; any other type, such as PZ, is just logged.
				if(typLinii[i].equalsIgnoreCase("NPZ"))
				{
				
					//zlecenie Robocze
					String text = zlecenieRoboczeTab[i];
					
					//Zlecenie zaczynajace sie od litery jest pomijane
					if(text.compareTo("") != 0)
					{
						// A work order starting with a letter is treated as absent. Example:
						// "12345" becomes the text "^WO_Update:12345^", while "A12" or an empty
						// order falls back to the remark of the same line.
						char firstChar = text.charAt(0);
						if(Character.isLetter(firstChar))
							text = "";
					}
					
					if(text.compareTo("") == 0)
						text = uwagiTab[i];
					else
						text = "^WO_Update:".concat(text).concat("^");
					
					double f_curr_amount = 0;			
					if(!curr_amount[i].equals(""))
						f_curr_amount = Double.valueOf(curr_amount[i]);
					
					// As with the net amount, the domestic amount is converted from the unrounded
					// currency amount.
					double wartoscWPln = P00031Util.multiply(f_curr_amount, kurs);
					//jezeli to pierwsza pozycja NPZ to dodanie do kwoty różnicy miedzy kwotami z tab vat i Linii 
					if(pierwszaPozycjaNPZ == true)
					{
						log.debug("Dodanie do pierwszej pozycji NPZ kwoty: " + roznicaKwotWtabelach);
						pierwszaPozycjaNPZ = false;
						// Only the domestic amount receives the difference; the currency amount
						// stays as given.
						wartoscWPln = wartoscWPln + roznicaKwotWtabelach;
						log.debug("kwota = " + wartoscWPln);
					}
					
					
					BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(f_curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
					BigDecimal b_wartoscWPln = new BigDecimal(P00031Util.Round(wartoscWPln,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
						
					//Pominiecie opcji i blokad
					if(code_a[i].equals("OPCJA") || code_a[i].equals("BLOKADA"))
						code_a[i] = null;
						
					// Codes are cleared in the arrays themselves; each index is visited once, so
					// no other line sees the change.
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
	
						
					// The row id is 1-based like the item id, while the project activity id set
					// below is the 0-based index.
					postingParam[0].setRowId(i + 1);
					postingParam[0].setCodeA(code_a[i]);
					postingParam[0].setCodeB(code_b[i]);
					postingParam[0].setCodeC(code_c[i]);
					postingParam[0].setCodeD(code_d[i]);
					postingParam[0].setCodeE(code_e[i]);
					postingParam[0].setCodeF(code_f[i]);
					postingParam[0].setCodeG(code_g[i]);
					postingParam[0].setCodeH(code_h[i]);
					postingParam[0].setCodeI(code_i[i]);
					postingParam[0].setCodeJ(code_j[i]);
					
					
					double fQuantity = 0;
					
					if(!quantity[i].equals(""))
						fQuantity = Double.valueOf(quantity[i]);
					
					// Quantity is rounded to 2 decimals like the amounts; an empty field gives 0.
					BigDecimal b_quantity = new BigDecimal(P00031Util.Round(fQuantity,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
					
					postingParam[0].setQuantity(b_quantity.doubleValue());
					postingParam[0].setCurrAmount(b_curr_amount.doubleValue());
					postingParam[0].setDomAmount(b_wartoscWPln.doubleValue());
					postingParam[0].setAutoPostingProcCode("");	
					postingParam[0].setOptionalCode("");
					postingParam[0].setText(text);
					postingParam[0].setRowstate("1");
					postingParam[0].setStatus("NEW");
					postingParam[0].setCurrCode("");
					// The rate date is the invoice date, not the transaction date that
					// bookCostInvoice passes to the service.
					postingParam[0].setRateDate(Tools.DateToCalendar((Date) dane.get("invoice_date")));
					postingParam[0].setDivFactor(1);
					postingParam[0].setPostingType("");	
					postingParam[0].setProjectActivityId(i);
					
				}
				else
					log.debug("Linia ".concat(String.valueOf(i)).concat(" jest o typie PZ - POMINIETO ")
							.concat("Pseudokod: ").concat(pseudokody).concat(", Zlecenie Robocze: ").concat(zlecenieRobocze));
				
				// This runs for every line not skipped by pseudocode, including non-NPZ lines with
				// their empty posting.
				invoiceItemParam[i].setPostings(postingParam);
			}
			
			// Slots of skipped lines still hold items, so the item array always has
			// deliv_type_id.length entries.
			invoiceParam[0].setItems(invoiceItemParam);

			
			// The payment term base date also reuses the due date.
			invoiceParam[0].setPayTermBaseDate(Tools.DateToCalendar((Date) dane.get("due_date")));
			
			invoiceParam[0].setApproveSuppOnInvoice("1");
			invoiceParam[0].setDisregardNetAmounts("0");
			
			
			// Invoices are attached last, so an exception before this point leaves the Load with
			// its header fields but no invoice.
			loadParam.setInvoices(invoiceParam);
			
			return "ok";
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The error is returned rather than thrown; the returned message can be null for
			// exceptions without one.
			return e.getMessage();
		}
	}

}
