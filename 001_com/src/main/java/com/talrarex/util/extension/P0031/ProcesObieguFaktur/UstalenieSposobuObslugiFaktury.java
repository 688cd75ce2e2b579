/*
 * Prepares a newly started invoice process. It reads the process context, fills in derived data
 * (company from the buyer NIP, IFS version, supplier name, rate and PLN amounts, due date,
 * correction data, invoice series, first payment and VAT rows), checks for a duplicate invoice
 * number, and chooses the next route (kierunek) with its assignees (assignment) before writing the
 * context back. Most steps have their own try block, so a failing step adds a process comment and
 * later steps still run; fixed fallback routes apply when routing itself fails. The second part
 * pairs invoice lines with open PZ documents: autoMergerPz and autoMergerPzInIFS9 total the lines
 * per unit, load PZ totals grouped by ADVICE_ID or INV_DOC_NO, and let paruj search for the single
 * fitting group or combination, then save the matched positions and report the outcome through
 * statusParowania. Role and organisational-unit lookups through the workflow finders supply the
 * people for each route.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.util.extension.DynamicTableFunctions;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

/**
 * Apart from the logger and statusParowania the class keeps no fields; each call works only on its
 * arguments and on the context map it is given.
 */
public class UstalenieSposobuObslugiFaktury {

	public static Logger log = Logger.getLogger(UstalenieSposobuObslugiFaktury.class);
	/**
	 * The pairing result of the call running in this thread. The pairing routines and paruj write
	 * to it, and execute and ParowanieDokumentowPZ reset it.
	 */
	public static final ThreadLocal<String> statusParowania = ThreadLocal.withInitial(() -> "");
	/**
	 * Runs the preparation steps in a fixed order over one shared context map. Order matters: the
	 * correction handling may set kierunek before the direction step, which then keeps it, and the
	 * VAT step writes t1kodvat, which getProcessDirection reads.
	 */
	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction) {
		log.debug("Processid: " + processId.the_value);
				
		// The process id is read as a String from the_value; activityId is used only to attach
		// process comments, and transaction is not read.
		String sProcessId = (String) processId.the_value;
		// The map is fetched once and mutated in place by every later step; nothing reaches the
		// process until setProcessContext at the end, so an early return leaves the stored context
		// unchanged.
		Map<String,Object> conntextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
		
		// invoiceExistYet is consulted after the main try block to reroute a duplicate invoice;
		// brakLiniiWTabeli records an empty line table and later becomes the TAK/NIE line flag for
		// the invoice series.
		boolean invoiceExistYet = false;
		boolean brakLiniiWTabeli = false;
		
		// Without a context there is nothing to update, so the method returns before the insert,
		// any comment or the write-back.
		if(conntextMap == null){
			log.error("Blad podczas pobierania conntextMap");
			return;
		}
		try {	
			
			// Registers the process id in pm_cust_processfakid; any failure here is only logged,
			// so the remaining steps still run.
			try{
				log.debug("Dodanie processId do tabeli pm_cust_processfakid");
				String queryInserProcessId = "INSERT INTO pm_cust_processfakid (processid) VALUES ('@processId@')";
				queryInserProcessId = queryInserProcessId.replace("@processId@", processId.the_value.toString());
				P00031Util.executeUpdateQuery(queryInserProcessId);
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			
			log.trace("************************* UstalenieSposobuObslugiFaktur() ********************");
		
			// kwbrutto must be present: a missing key throws a NullPointerException here, which
			// skips every later step of the main block and lands in the outer catch with direction
			// 2.
			log.debug("Kwota brutto faktury: " + conntextMap.get("kwbrutto").toString());
									
			// The invoice number is upper-cased and written back before the duplicate check, so
			// the check and the saved context use the same form, e.g. fv/12/a becomes FV/12/A.
			String nrfak = conntextMap.get("nrfak").toString();
			nrfak = nrfak.toUpperCase();	
			conntextMap.put("nrfak", nrfak);
							
			log.debug("Analiza faktury o nr: " + nrfak);
					
			log.debug("POBRANIE SPOLKI PO NIPIE ODBIORCY");	
			// The company symbol is derived from the buyer NIP only when the context has none; an
			// empty NIP leaves spolka unset. Errors are logged and added as a process comment, and
			// processing continues.
			try {
				String spolkaStr = (String) conntextMap.get("spolka");
				log.debug("Pbrana spolka z mapy: " + spolkaStr);
				if(StringUtils.isEmpty(spolkaStr)) {
					String nipOdbiorcy = conntextMap.get("nipodb").toString();
					if (!nipOdbiorcy.equals(""))
					{					
						// Tools.getCompanyByNIP maps the buyer tax number to a company symbol, and
						// whatever it returns is stored in the context.
						spolkaStr =  com.valdador.client.integration.ifs.Tools.getCompanyByNIP(nipOdbiorcy);
						conntextMap.put("spolka", spolkaStr);
						log.debug("Spolka: " + spolkaStr);					
					}
					else
					{
						log.debug("Brak spolki dla NIPu:" + nipOdbiorcy);	
					}
				}
				else {
					log.debug("Symbol spolki znajdowal sie juz w danych z Readsoft. Nie odczytujemy po NIPie:" + spolkaStr);
				}
				
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas pobierania danych odbiorcy: " + ex.getMessage());
			}
	
			// The IFS version is worked out only when the context already holds an ifs key.
			// Tools.getIntegration with company and invoice date decides between IFS9 and IFS2003;
			// a blank date or company keeps the existing value, and errors are only logged.
			try {
				if(conntextMap.containsKey("ifs")) {
					String dataFaktury = conntextMap.get("datfak").toString();
					String spolka = conntextMap.get("spolka").toString();
					if(StringUtils.isNotBlank(dataFaktury) && StringUtils.isNotBlank(spolka)) {						
						if(com.valdador.client.integration.ifs.Tools.getIntegration(spolka, dataFaktury, true) instanceof IntegrationIFS9) {
							log.debug("Dokument dla nowego IFS9");
							conntextMap.put("ifs", "IFS9");
						}
						else {
							log.debug("Dokument dla starego IFS2003");
							conntextMap.put("ifs", "IFS2003");
						}
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			
			// ifs selects the integration used by every later query; its getIfsVersion value is
			// passed with each template name to P00031Util.getQueryFromDB.
			String ifs = (String) conntextMap.get("ifs");
			Integration integration = Tools.getIntegration(ifs);
			
			// String.valueOf turns a missing value into the text null instead of throwing. A true
			// result only adds a comment here; the route changes after the main block, once
			// kierunek is known. An exception from validateInvoiceNumber goes to the outer catch.
			String invoiceDate = String.valueOf(conntextMap.get("datfak"));
			String supplierId = String.valueOf(conntextMap.get("dostawca"));
			String sCompany = String.valueOf(conntextMap.get("spolka"));
			invoiceExistYet = validateInvoiceNumber("pm_idx_zlom_fak",sProcessId,nrfak,supplierId,invoiceDate,sCompany);
			if (invoiceExistYet) {
				String sActivityId = activityId.the_value.toString();
				String message = "Faktura o tym numerze już była w systemie. Proszę o weryfikację";
				addComment(sProcessId, sActivityId, message);
			}
			
			// getProcessTyp classifies from the raw semicolon lists of the line table and the
			// employee code; zZZ is true only for the order-linked kind. If this step throws,
			// rodzajFaktury stays empty and none of the direction rules tied to a kind apply.
			log.debug("USTALENIE RODZAJU FAKTURY");
			String rodzajFaktury = "";
			try {
				String t3jednomiary = conntextMap.get("t3jednomiary").toString(); 
				String t3ilosc = conntextMap.get("t3ilosc").toString(); 
				String t3cenajednnetto = conntextMap.get("t3cenajednnetto").toString(); 
				String t3wartoscnetto = conntextMap.get("t3wartoscnetto").toString(); 
				String t3typlinii = conntextMap.get("t3typlinii").toString(); 
				String t3kodvat = conntextMap.get("t3kodvat").toString(); 
				String kodpracownika = conntextMap.get("kodpracownika").toString(); 
				
				rodzajFaktury = getProcessTyp(t3jednomiary, t3ilosc, t3cenajednnetto, t3wartoscnetto, t3typlinii, t3kodvat, kodpracownika,sProcessId);
				log.debug("Rodzaj faktury: " + rodzajFaktury);		
				if(rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu") == 0){
					conntextMap.put("zZZ", "true");
				}else{
					conntextMap.put("zZZ", "false");
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas ustalania rodzaju faktury: " + ex.getMessage());
			}
			
			// Looks up the supplier name by supplier NIP. For IFS9 the company symbol is first
			// converted with getIFSCompany, and an empty symbol becomes %. Only NAME from the
			// first row is used, and only a non-empty name replaces nazwadostawcy.
			log.debug("POBRANIE DANYCH O DOSTAWCACH PO NIPIE DOSTAWCY");	
			try {
				String nipDostawcy = conntextMap.get("nipdost").toString();
				if (!nipDostawcy.equals(""))
				{
					String spolkaStr = conntextMap.get("spolka").toString();
					if(integration instanceof IntegrationIFS9) {
						spolkaStr = com.valdador.client.integration.ifs.Tools.getIFSCompany(spolkaStr);
					}
					if (spolkaStr==null || spolkaStr.equals(""))
					{
						spolkaStr = "%";
					}
					
					String dostawca = conntextMap.get("dostawca").toString();				
					String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, DOSTAWCA PO NIPIE", integration.getIfsVersion());				
					// Apostrophes in each substituted value are doubled, so a value such as AB'C
					// becomes AB''C and stays one SQL string literal.
					query = query.replace("@nipDostawcy@", StringUtils.replace(nipDostawcy, "'", "''")).replace("@spolka@", StringUtils.replace(spolkaStr, "'", "''")).replace("@dostawca@", StringUtils.replace(dostawca, "'", "''"));
					List<Map<String, String>> result = integration.executeQuery(query);
					
					if (result.size() > 0)
					{
						log.debug("result.size():" + result.size());
						Map<String, String> rec = result.get(0);
						if (rec!=null)
						{
							String nazwaDostStr = rec.get("NAME");
							if (nazwaDostStr!=null && !nazwaDostStr.equals(""))
							{
								conntextMap.put("nazwadostawcy", nazwaDostStr);
							}							
						}						
					}	
					else
					{
						log.debug("brak dostawcy o podanym nipie:" + nipDostawcy);
					}
				}
				else			
				{
					log.debug("brak nipu dostawcy");
				}
				
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);		
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas pobierania danych o dostawcach: " + ex.getMessage()); 	
			}
						
			// No pairing runs here: probaAutomatycznegoParowaniaUdana becomes true only when
			// t3wartoscnetto holds something other than empty or a single semicolon, e.g. 120.5;80
			// gives true and ; gives false. The thread's status is cleared first so a value left
			// by an earlier call on the same thread does not carry over.
			log.debug("PRÓBA AUTOMATYCZNEGO PAROWANIA LINII FAKTURY Z OTWARTYMI DOKUMENTAMI PZ PODANEGO DOSTAWCY.");	
			boolean probaAutomatycznegoParowaniaUdana = false;
			statusParowania.set("");
			try {
				log.debug("Porownanie wartosci netto z tabeli z wartosci za naglowka.");
				probaAutomatycznegoParowaniaUdana = false;
				String t3wartoscnetto = conntextMap.get("t3wartoscnetto").toString();
				if(t3wartoscnetto.compareTo("") != 0 && t3wartoscnetto.compareTo(";") != 0) {	
					log.debug("Wystepuja linie w tabeli linie faktury. t3wartoscnetto: " + t3wartoscnetto);
					probaAutomatycznegoParowaniaUdana = true;
				} 
				else	{
					log.debug("Brak linii w tabeli linie faktury.");
					brakLiniiWTabeli = true;
				}	
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD podczas parowania: " + ex.getMessage()); 
			}
			
			// The rate for the invoice currency on the invoice date comes from getKursWalutyZIfs.
			// Without a rate the three PLN amounts become the text 0.0 and kurs stays 0; otherwise
			// each amount is multiplied, e.g. kwbrutto 1230.0 at rate 4.2 gives 5166.0.
			log.debug("POBRANIE KURSU OKREŚLONEJ WALUTY PO DACIE WYSTAWNIA FAKTURY");
			try {
				String sKurs = getKursWalutyZIfs(conntextMap.get("datfak").toString(), conntextMap.get("waluta").toString(),processId.the_value.toString(),activityId.the_value.toString(),conntextMap.get("spolka").toString());
				double kurs = 0;
				if (sKurs == null || sKurs.equals("")) {
					conntextMap.put("kwbruttopln",  "0.0");					
					conntextMap.put("kwnettopln", "0.0");
					conntextMap.put("kwotavatpln", "0.0");
				} 
				else 
				{
					kurs = Double.valueOf(sKurs);
					// The gross, net and VAT amounts are cast to double, so they must be stored as
					// Double values in the context; any other type throws ClassCastException,
					// which this step's catch reports as a comment.
					double kwBrutto = (double) conntextMap.get("kwbrutto");
					double kwNetto = (double) conntextMap.get("kwnetto");
					double kwVat = (double) conntextMap.get("kwvat");					
					
					conntextMap.put("kwbruttopln", kwBrutto * kurs);
					conntextMap.put("kwnettopln", kwNetto * kurs);
					conntextMap.put("kwotavatpln", kwVat * kurs);
				}
			
				conntextMap.put("kurs", kurs);
				log.debug("Kurs: " + String.valueOf(kurs));				
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD podczas pobierania kursu: " + ex.getMessage()); 
			}
			   
			// The due date is the invoice date plus warplat days, computed by addDaysToDate. An
			// empty date or term, or a date that does not parse, leaves termplat as it was; a
			// non-numeric warplat throws and is reported as a comment.
			log.debug("OBLICZENIE TERMINU PŁATNOŚCI");   
			try {				
				String dataFaktury = conntextMap.get("datfak").toString();
				if(dataFaktury != null && dataFaktury.compareTo("") != 0) {
										
					String warPlat = conntextMap.get("warplat").toString();
					if(warPlat != null && !warPlat.toString().equals("")) {
						String terminPlatnosc= addDaysToDate(Integer.valueOf(warPlat), dataFaktury);
						if(terminPlatnosc != null) {
							conntextMap.put("termplat", terminPlatnosc);
							log.debug("Termin platnosci: ".concat(terminPlatnosc));
						}
					} 	
				}		   				
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas obliczania terminu platnosci: " + ex.getMessage()); 
			}
			
			// invoiceCredit equal to Debit or Korekta, in any letter case, marks a correction. If
			// reading it fails, korekta stays empty, the comment is written directly through
			// CommentService, and the invoice is then treated as not a correction.
			log.debug("USTALENIE CZY FAKTURA JEST KOREKTA");
			String korekta = "";
			try {				
				String invoiceCreditStr = conntextMap.get("invoiceCredit").toString();
				if (invoiceCreditStr.equalsIgnoreCase("Debit") || invoiceCreditStr.equalsIgnoreCase("Korekta")) {
					korekta = "Tak";
					log.debug("Faktura  korekta, InvoiceCredit=Debit lub InvoiceCredit=Korekta");
				} 
				else {
					korekta = "Nie";
					log.debug("Faktura nie korekta, InvoiceCredit!=Debit i lub InvoiceCredit!=Korekta ");
				}
				
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				CommentService commentService = ServiceFactory.getCommentService();     
				Comment comment = new Comment();
				comment.setActivityId(activityId.the_value.toString());
				comment.setProcessId(processId.the_value.toString());
				comment.setTimestamp((new Date( )).getTime());
				comment.setUserId("admin");
				comment.setComment("BŁĄD Podczas sprawdzania czy faktura jest korekta: " + ex.getMessage());	
				commentService.createComment(comment);
			}
		
			// korekta is always stored, even when empty. For a non-correction the reference number
			// is cleared so later steps see no original invoice.
			conntextMap.put("korekta", korekta);
			// For a correction the reference number is upper-cased and checked with the
			// Sprawdzenie korekty template; the upper-case form is written back only when a row is
			// returned, otherwise the original text stays.
			if(korekta.compareTo("Tak") == 0) {
				try {				
					log.debug("Sprawdzenie czy nr ref faktury istnieje w systemie ifs");	
					String nrreffak = conntextMap.get("nrreffak").toString();	
					nrreffak = nrreffak.toUpperCase();
					String query = P00031Util.getQueryFromDB("zlom_fak", "Sprawdzenie korekty", integration.getIfsVersion());
					query = query.replace("@INVOICE_NO@", StringUtils.replace(nrreffak, "'", "''"));
					List<Map<String, String>> results =  integration.executeQuery(query);			
					if(results.size() > 0) {
						conntextMap.put("nrreffak", nrreffak);
						log.debug("Nr ref istneieje w IFS");
					}
					else {				
						log.debug("Nr ref nie istneieje w IFS");
					}
				} catch (Exception ex) {
					log.error(ex.getMessage(),ex);
					addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas sprawdzania czy nr Ref fak występuje w IFS: " + ex.getMessage()); 
				}
			}	
			else {
				conntextMap.put("nrreffak", "");
			}
			
			// obslugaFakturyKorekta can set kierunek and assignment itself. Because the direction
			// step below runs only when kierunek is empty, a route chosen there is kept.
			try {	
				if(korekta.compareTo("Tak") == 0) {
					obslugaFakturyKorekta(conntextMap, sProcessId);
				}
			}catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas analizy refaktury [zmiana MANTIS: 596] : " + ex.getMessage()); 
			}
			
			// For IFS9 only, idfak is replaced by the series from Tools.getInvoiceSeries, fed with
			// the line flag (NIE when the line table was empty, else TAK) and the upper-cased
			// correction flag. The VAT code lookup below filters on this idfak.
			String spolka = (String) conntextMap.get("spolka");
			String nipDostawcy = (String) conntextMap.get("nipdost");
			String isCorrect = (String) conntextMap.get("korekta"); // Tak / Nie
			String dataFaktury = conntextMap.get("datfak").toString();
			String isLine = "";
			if(brakLiniiWTabeli) {
				isLine = "NIE";
			} else {
				isLine = "TAK";
			}
			if(ifs.compareToIgnoreCase(IntegrationIFS9.IFS_VERSION) == 0) {
				String invoiceSeries = com.valdador.client.integration.ifs.Tools.getInvoiceSeries(spolka, isLine, nipDostawcy, isCorrect.toUpperCase(), dataFaktury, ifs);
				conntextMap.put("idfak", invoiceSeries);		
			}
			
			// Seeds the first payment row: the amount is the gross amount and the date is
			// termplat. A missing termplat throws after t2kwota is already set, leaving t2datplat
			// unset, and is reported as a comment.
			try{
				log.debug("STWORZENIE 1 POZYCJI W TABELI PŁATNOŚCI");			
				conntextMap.put("t2kwota", conntextMap.get("kwbrutto").toString());
				conntextMap.put("t2datplat", conntextMap.get("termplat").toString());
				
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas tworzenie pozycji w tabeli platnosci: " + ex.getMessage()); 
			}
			
			// Seeds the first VAT row. The rate is kwvat/kwnetto as a rounded whole percentage,
			// e.g. 230 over 1000 gives 23. With kwnetto 0 the quotient is not finite, and
			// Math.round maps it to an int limit or, for NaN, to 0.
			try{
				log.debug("STWORZENIE 1 POZYCJI W TABELI VAT");			
						
				double kwnetto = Double.valueOf(conntextMap.get("kwnetto").toString());
				double kwvat = Double.valueOf(conntextMap.get("kwvat").toString());
				int podatek = Math.round((float)(kwvat/kwnetto*100.0));
								
				log.debug("Pobranie kodu vat na podstawie stawki podatku z tabeli zewnetrznej");					
				conntextMap.put("t1procpodatku", String.valueOf(podatek));
				// The VAT code comes from the first procFakDefVatCode row matching both the rate
				// and idfak; with no row it stays empty, which getProcessDirection turns into
				// direction 2 when it runs.
				Map<String, String> conditions = new HashMap<String, String>();
				conditions.put("vatrate", String.valueOf(podatek));
				conditions.put("idfak", conntextMap.get("idfak").toString());
				List<Record> records = VRecord.getRecordsWhere("procFakDefVatCode", conditions);
				String vatCode = "";
				if(records.size() > 0) {
					Record rec = records.get(0);
					if(rec != null) { 
						vatCode = records.get(0).getValue("vatcode").toString();		
					}
				}
				log.debug("Kod vat: " + vatCode);
			
				spolka= conntextMap.get("spolka").toString();
				// typDostawy defaults to WYBIERZ and is replaced only by the first
				// typDostawy_idFaktury row for this idfak and company; with no company the lookup
				// is skipped.
				String typDostawy = "WYBIERZ";
				if(spolka.compareTo("") != 0) {
					log.debug("Pobranie typu dostawy na podstawie Id faktury z tabeli zewnetrznej, dla spolki: ".concat(spolka));
					String idFaktury = conntextMap.get("idfak").toString();
					
					Map<String, String> conditions2 = new HashMap<String, String>();
					conditions2.put("idFaktury", idFaktury);
					conditions2.put("spolka", spolka);
					List<Record> records2 = VRecord.getRecordsWhere("typDostawy_idFaktury", conditions2);
					if(records2.size() > 0) {
						Record rec = records2.get(0);
						if(rec != null) { 
							typDostawy = rec.getValue("typDostawy").toString();	
						}
					}
					log.debug("Typ dostawy: " + typDostawy);		
				} else {	
					log.debug("Pobranie typu dostawy na podstawie Id faktury z tabeli zewnetrznej- POMINIETE, nie okreslono spolki");					
				}
				
				// The VAT date is the sale date only when the VAT amount is exactly 0 and the code
				// is 223B, ignoring case; every other combination uses the receipt date.
				if(kwvat == 0 && vatCode.compareToIgnoreCase("223B") == 0) {
					log.debug("Kwota vat jest rowna zero i kodVat = '223B', data vat = data sprzedaży");
					conntextMap.put("t1datvat", conntextMap.get("datsprze").toString());
				}
				else	{
					log.debug("Kwota vat jest rozna od zera, data vat = dacie wplywu");
					conntextMap.put("t1datvat", conntextMap.get("datwplywu").toString());
				}
				
				// The t1 fields are written only after both lookups succeed, so a failure above
				// leaves them as they were in the context. getProcessDirection reads t1kodvat,
				// which is why this step runs before the direction step.
				conntextMap.put("t1kodvat", vatCode);
				conntextMap.put("t1typdost", typDostawy);
				conntextMap.put("t1kwnetto", conntextMap.get("kwnetto").toString());
				conntextMap.put("t1kwbrutto", conntextMap.get("kwbrutto").toString());
				conntextMap.put("t1kwvat",conntextMap.get("kwvat").toString());
							
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD Podczas tworzenie pozycji w tabeli VAT: " + ex.getMessage()); 
			}
			
			log.debug("USTALENIE KIERUNKU PRZESLANIA PROCESU");	
			
			// Direction is computed only when kierunek is empty, which keeps a route set earlier.
			// execute always passes pominiecieParowania as true, so an order-linked invoice with a
			// company starts at 1a in getProcessDirection. On failure the route is 2 with all
			// adminProc users.
			try{	
				String kierunek =conntextMap.get("kierunek").toString();
				if(kierunek.compareTo("") == 0)	{
					HashMap<String, String> mapa = getProcessDirection(integration,rodzajFaktury, true, probaAutomatycznegoParowaniaUdana,conntextMap, sProcessId);				
					
					log.debug("Kierunek procesu :" + mapa.get("kierunek"));
					log.debug("Assignment :" + mapa.get("assignment"));
	
					conntextMap.putAll(mapa);
				} else {
					log.debug("Kierunek zostal okreslony wczesniej, nie okreslamy kierunku ponownie");					
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				addComment(processId.the_value.toString(),activityId.the_value.toString(),"BŁĄD podczas ustalania kierunku przesylu procesu: " + ex.getMessage());
				String assignment = getAllUsersForRole("adminProc", sProcessId);
				conntextMap.put("kierunek", "2");
				conntextMap.put("assignment", assignment);
			}
			
			// When any of quantity, unit price or value holds text, empty entries in the line-type
			// list become PZ, e.g. NPZ;; becomes NPZ;PZ;PZ. The split keeps trailing empties
			// (limit -1), so the list stays aligned with the other columns.
			String tabfakIlosc = conntextMap.get("t3ilosc").toString(); 
			String tabfakCenaJd = conntextMap.get("t3cenajednnetto").toString(); 
			String tabfakWartosc = conntextMap.get("t3wartoscnetto").toString(); 
			
			if (tabfakIlosc.equals("") && tabfakCenaJd.equals("") && tabfakWartosc.equals(""))
			{
				//DO NOTHING
			}else
			{
				String tabfakTypLini = conntextMap.get("t3typlinii").toString();
				String[] tabTabFaktypLini = tabfakTypLini.split(";",-1);
				for (int i=0;i<tabTabFaktypLini.length;i++)
				{
					if (tabTabFaktypLini[i].equals(""))
						tabTabFaktypLini[i] = "PZ";
				}
				
				// Rejoins the filled entries with semicolons; none is empty after the fill, so the
				// result has as many entries as before.
				tabfakTypLini ="";
				for (int i=0;i<tabTabFaktypLini.length;i++)
				{
					if (tabfakTypLini.equals(""))
						tabfakTypLini = tabTabFaktypLini[i];
					else
						tabfakTypLini = tabfakTypLini + ";" + tabTabFaktypLini[i];
				}
				conntextMap.put("t3typlinii", tabfakTypLini);
			}//else not empty	
			
			// datpk mirrors the invoice date.
			conntextMap.put("datpk", conntextMap.get("datfak").toString());

		}//try
		catch (Exception ex) {
			// Any exception not caught by a step lands here: route 2 with the fixed assignment
			// adminfaktury;root, and the message becomes a process comment. The rerouting and
			// clean-up blocks below still run.
			log.error(ex.getMessage(),ex);
			conntextMap.put("kierunek", "2");
			conntextMap.put("assignment", "adminfaktury;root");
			
			CommentService commentService = ServiceFactory.getCommentService();     
			Comment comment = new Comment();
			comment.setActivityId(activityId.the_value.toString());
			comment.setProcessId(processId.the_value.toString());
			comment.setTimestamp((new Date( )).getTime());
			comment.setUserId("admin");
			comment.setComment(ex.getMessage());
			commentService.createComment(comment);
		}
		
		// Duplicate rerouting: a known invoice number moves any route except 2 to 3, assigned to
		// the kancelariaSpolki people of the company. An empty or missing kierunek becomes 2 with
		// the literal assignment <ROLEID>. It sits outside the main try, so it runs even after a
		// failed step.
		try{
			String kierunek  = (String)conntextMap.get("kierunek");
			if(kierunek != null && kierunek.compareTo("") != 0)	{
				if(kierunek.compareTo("2") != 0) {
					if(invoiceExistYet) {
						log.debug("ZMIANA KIERUNKU PROCESU. FAKTURA O TAKIM NUMERZE JUZ ISTENIEJ. PROCES TRAFIA DO ETAPU 3");
						
						kierunek = "3";
						conntextMap.put("kierunek", kierunek);
						
						String spolka = conntextMap.get("spolka").toString();
						String sKanclSpolki = P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolka, sProcessId);
						conntextMap.put("assignment", sKanclSpolki);
					}
				}
			} else {
				log.warn("Nie określono kierunku. Ustawiam kierunek=2, assignment=<ROLEID>");
				kierunek = "2";
				conntextMap.put("kierunek", kierunek);
				conntextMap.put("assignment", "<ROLEID>");
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		
		// PZ line tables are cleared through ParowanieDokumentowPZ.deleteAllLinesFromPzTables
		// unless the route is 1a or the invoice is a correction; a blank kierunek clears nothing.
		try {
			String kierunek  = (String)conntextMap.get("kierunek");	
			String korekta = (String)conntextMap.get("korekta");
			if(StringUtils.isNotBlank(kierunek) 
					&& kierunek.compareTo("1a") != 0) {
				
				if(StringUtils.isNotBlank(korekta)
						&& korekta.compareTo("Tak") == 0) {
					log.debug("Kierunek jest inny niz 1a ale jest to korekta wiec nie usuwamy dodanych linii");
				}
				else {
					log.debug("Kierunek jest inny niz 1a czyli nie mam proby parowania. W takim przypadku czyscimy linie w tabeli");
					ParowanieDokumentowPZ.deleteAllLinesFromPzTables(conntextMap);
				}				
			}
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		
		// The mutated map is written back last; the steps above share values only through this
		// map.
		ServiceFactory.getProcessService().setProcessContext(sProcessId, conntextMap);
		log.debug("end Processid: " + processId);
	}

	/**
	 * Classifies by presence alone: any of the six line columns non-empty means order-linked;
	 * otherwise a non-empty employee code means settlement; otherwise not linked. A value of just
	 * ; counts as present here. The three conditions exclude each other, so one kind is returned
	 * unless an argument is null, which is logged and gives null.
	 */
	private static String getProcessTyp(String jMiary, String ilosc, String cjNetto, String warNetto, String typLini, String kodVat, String idPrac, String sProcessId) {
		log.trace("************************* getProcessTyp execute() ********************");
		String rodzajFaktury = null;
					
		try
		{	 
			boolean posiadaLinie;
			boolean jestPodanyIdPrac;
					
			if (jMiary.compareTo("") != 0 || ilosc.compareTo("") !=0 || cjNetto.compareTo("") != 0
					|| warNetto.compareTo("") != 0 || typLini.compareTo("") != 0 || kodVat.compareTo("") != 0)	{
				posiadaLinie = true;
			} else {
				posiadaLinie = false;
			}
			
			if(idPrac.compareTo("") == 0) {
				jestPodanyIdPrac = false;
			} else {
				jestPodanyIdPrac = true;
			}
			
			if(posiadaLinie) {
				rodzajFaktury = "Faktura powiązana z zamówieniem zakupu";
			}
			if(!posiadaLinie && !jestPodanyIdPrac) {
				rodzajFaktury = "Faktura nie powiązana z zamówieniem zakupu";
			}
			if(!posiadaLinie && jestPodanyIdPrac) {
				rodzajFaktury = "Faktura do rozliczenia delegacji/ zaliczki";
			}			
		}//try
		catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return rodzajFaktury;
	}
	
	/**
	 * Joins with semicolons the user names holding sRole in this process's definition, e.g. users
	 * a and b give a;b. It returns null, not an empty string, when nobody has the role or the
	 * lookup fails.
	 */
	public static String getAllUsersForRole(String sRole, String sProcessId)
	{
		log.trace("************************* getAllUsersForRole execute() ********************");
		String allAssignment = null;
		
		try {
			log.debug("POBRANIE WSZYSTKICH UZYTKOWNIKOW POSIADAJACYCH ROLE: " + sRole);
			
			List<User> allUserIdList = new ArrayList<User>();
			List<String> sRoles = new ArrayList<String>();
			sRoles.add(sRole);			
			allUserIdList = getUsersWithRole(sRoles, sProcessId);
			
			for(int i = 0;i < allUserIdList.size();i++)	{
				String sCurrentUserId = allUserIdList.get(i).getUserName();
				if(allAssignment == null) {
					allAssignment = sCurrentUserId;
				} else if(allAssignment != null ) {
					allAssignment = allAssignment + ";" + sCurrentUserId;						
				}
			}//for

		} 
		catch (BaseException e)	{
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return allAssignment;
	}
	
	/**
	 * Parses Data as yyyy-MM-dd after turning slashes into dashes, adds iloscDni calendar days
	 * with month and year rollover, and formats back, e.g. the 28th of a 31-day month plus 5 days
	 * becomes the 2nd of the next. A negative count moves back; a parse failure is logged and
	 * gives null.
	 */
	private static String addDaysToDate(int iloscDni, String Data) {
		log.trace("************************* addDaysToDate execute() ********************");
		String newData = null;
		try {
			log.debug("DODANIE DNI DO DATY");

			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c1 = Calendar.getInstance();
			Data=Data.replace("/", "-");
			c1.setTime( df.parse(Data) );
			c1.add(Calendar.DATE, iloscDni);
			df.format(c1.getTime());
			newData=df.format(c1.getTime());

		} catch (Exception e){
			log.error(e.getMessage(),e);
		}
		return newData;
	}
	
	/**
	 * Delegates to P00031Util.getCurrencyRateFromIfs with the date, currency and company; on
	 * failure it logs, adds a process comment and returns null, which execute treats as no rate.
	 */
	private static String getKursWalutyZIfs(String dataKursu, String waluta, String processId, String activityId,String spolka) {
		log.trace("************************* getKursWalutyZIfs execute() ********************");
		
		
		String kurs = null;
		
		try {
			kurs = P00031Util.getCurrencyRateFromIfs(dataKursu, waluta, spolka);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			addComment(processId, activityId, "Problem z pobraniem kursu z IFS: " + e.getMessage());				
		}
		
		return kurs;
	}	
	
	
	/**
	 * Funkcja ustala kierunek wysłania procesu
	 * @param integration
	 * @param rodzajFaktury
	 * @param pominiecieParowania
	 * @param probaAutomatycznegoParowaniaUdana
	 * @param conntextMap
	 * @param sProcessId
	 * @return
	 * @throws Exception 
	 */
	public static HashMap<String, String> getProcessDirection(Integration integration, String rodzajFaktury,  boolean pominiecieParowania, boolean  probaAutomatycznegoParowaniaUdana, Map<String, Object> conntextMap, String sProcessId) throws Exception 
	{	
		// kodpracownika and spolka must exist in the context; a missing key throws before the try
		// and reaches the caller.
		String idPracownika = conntextMap.get("kodpracownika").toString();
		String spolka = conntextMap.get("spolka").toString();
		
		log.trace("************************* getProcessDirection execute() ********************");
		log.debug("rodzajFaktury:" + rodzajFaktury);
		log.debug("pominiecieParowania:" + pominiecieParowania);
		log.debug("probaAutomatycznegoParowaniaUdana:" + probaAutomatycznegoParowaniaUdana);
		log.debug("sProcessId:" + sProcessId);
		
		// mapa collects only what this method decides: kierunek, assignment, the weryfikujacy and
		// ksiegowy people, and kodpracownika reset to WYBIERZ. The caller merges it into the
		// context with putAll.
		HashMap<String, String> mapa = new HashMap<String, String>();
		String kierunek = "";
		String assignment = "";
		
		try {
			// Order-linked invoices with a company: when probaAutomatycznegoParowaniaUdana is true
			// the route is 1a if pairing is skipped, else 7 or 6 by procFakConfig row 1 (Ksieguj
			// gives 7, any other value or no row gives 6).
			if(!spolka.equals("") && rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu") == 0) {
				
				if(probaAutomatycznegoParowaniaUdana) {
					
					if(pominiecieParowania) {
						kierunek = "1a";
					} else {
						
						ArrayList<Record> records = VRecord.getRecordsWhere("procFakConfig", "configId", "1");
						if(records.size() > 0) {
							if(records.get(0).getValue("configVal").toString().compareTo("Ksieguj") == 0) {
								kierunek = "7"; 
							} else {
								kierunek = "6"; 
							}
						} else {
							kierunek = "6"; 
						}
					}
					
				} else {
					
					if(pominiecieParowania) {
						kierunek = "1a";
					} else {
						// When neither flag is set, routing follows who created the supplier's
						// open PZ documents: one valid creator gets 4, several with a shared unit
						// get 4 for that unit, and every other case gets 3.
						List<Map<String,String>> pzList = DbFunction.getPzFromIFS(integration, conntextMap.get("dostawca").toString(), conntextMap.get("spolka").toString());

						if(pzList != null && pzList.size() > 0) {
							// 1. Pobranie pracownikow ktorzy tworcami pz
							// 2. Proba przydzielenia ich do jednego dzialu
							// 2a. Udalo sie -> wyslij do dzialu
							// 2b. Nie udalo sie -> wyslij do kancelari spolki
														
							String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, tworcy", integration.getIfsVersion());
							String queryInEle ="";
							
							for(int i=0; i<pzList.size(); i++) {
								
								// Only the part before the first ^ is the order number, e.g. ZZ1^3
								// gives ZZ1. Each number is quoted with apostrophes doubled and
								// joined with a comma and space to fill the IN list placeholder.
								String nrZamowieniaZakupu = pzList.get(i).get("nrZamowieniaZakupu"); 
																
								//Numer zamowienia to czesc przed znakiem ^
								String[] splitStr = nrZamowieniaZakupu.split("\\^", -1);	
								String orderNo = splitStr[0];								
								if(orderNo != null) {									
									if(!queryInEle.equals("")) {
										queryInEle = queryInEle.concat(", ");
									}
									queryInEle = queryInEle.concat("'".concat(StringUtils.replace(orderNo, "'", "''")).concat("'"));
								}
							}//for								
							
							// The creators query runs only with a non-empty IN list; each result
							// row carries one creator in USERID.
							if(!queryInEle.equals("")) {
								List<Map<String, String>> results = new ArrayList<Map<String, String>>();
								query = query.replace("@queryInEle@", queryInEle);
								log.debug("Query:" + query);
								results = integration.executeQuery(query);		
								log.debug("Result size: " + String.valueOf(results.size()));
								if(results != null && results.size() > 0) {
									// A single creator is used only if the workflow engine knows
									// the user and the user is among the pracownikSpolki holders
									// of this process definition; failing either check gives route
									// 3 with no assignee, filled later from kancelariaSpolki.
									if(results.size() == 1) {
										kierunek = "4";
										assignment = results.get(0).get("USERID");
										log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ").concat(assignment));
										
										//sprawdzamy czy taki uzytkownik istenieje w systemie i czy posiada role pracownikSpolki
										
										// 1. czy istnieje taki uzytkownik w systemie?
										if(!Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(assignment)) {											
											log.debug("Użytkownik '" + assignment + "' nie istenieje w systemie, przesylamy do kandelarii spolki");
											kierunek = "3";
											assignment = "";
										} 
										// 2. czy istnieje tym uzytkownik w roli "pracownik spolki"
										else {						
											List<String> roleList = new ArrayList<String>();
											roleList.add("pracownikSpolki");
											ArrayList<String> allUsers = new ArrayList<String>();
											List<User> userList = getUsersWithRole(roleList, sProcessId);	
											for(int i = 0;i < userList.size();i++) {
												String currentUser = userList.get(i).getUserName();
												allUsers.add(currentUser);
											}//for
											
											if(allUsers.indexOf(assignment) == -1) {
												log.debug("Użytkownik '" + assignment + "' istenieje w systemie, ale nie posiada roli 'FZ - Pracownik spółki'. Proces przesylamy do kandelarii spolki");	
												kierunek = "3";
												assignment = "";
											}
										}
																				
									} else {
										
										// With several creator rows, each USERID is mapped to the
										// symbols of its positions' units. Duplicate USERIDs
										// collapse into one map key; if only one key remains, the
										// inner loop never runs, no shared unit is found and the
										// route is 3.
										ArrayList<String> usersId = new ArrayList<String>();
										log.debug("Sprawdzamy czy tworcy naleza do jednego Działu, jesli tak wysylalmy tam proces");
										for(int i=0; i<results.size(); i++) {		
											usersId.add(results.get(i).get("USERID"));
										}			
										
										// 1. Pobranie wszystkich dzialow dla kazdego wspolnika
										// 2. Porownanie list
										// 3. Jesli wystepuje cos wspolnego, wysylalmy do tego dzialu.
										
										HashMap<String, ArrayList<String>> unitMap = getAllOrganizationalUnitId(usersId);
										
										String wspolnyDzial = "";
										
										
										// For arg = 1
										Object[] usersLogin = unitMap.keySet().toArray();
										ArrayList<String> firstUserUnitList =  unitMap.get(usersLogin[0]);
										
										for(int i=0; i<firstUserUnitList.size(); i++) {
											String testUserUnit = firstUserUnitList.get(i);
											
											// For arg > 1
											for(int j=1; j<usersLogin.length; j++) {
												ArrayList<String> nextUserUnitList =  unitMap.get(usersLogin[j]);
												
												// Szukamy 'testUserUnit' jednostki organizacyjnej
												int pozycjaNaKtorejWystepujeSzukanaJd = nextUserUnitList.indexOf(testUserUnit);
												//jezeli nie istnieje to wychodzimy i sprawdzamy kolejna jednoste
												if(pozycjaNaKtorejWystepujeSzukanaJd == -1) {
													break;
												} else {
													// jestesmy na ostatniej iteracji <==> istnieje taki
													if(j == usersLogin.length-1) {
														wspolnyDzial = testUserUnit;
														// The shared unit is looked up again only to log its
														// name and symbol; a unit lacking either is skipped
														// in the log.
														List<OrganizationalUnit> organizationalUnitList = getOrganizationalUnitsBySymbol(usersLogin[0].toString(), wspolnyDzial);							
														for (OrganizationalUnit organizationalUnit : organizationalUnitList){
															String orgName = organizationalUnit.getName();
															String orgSymbol = organizationalUnit.getSymbol();
															if(orgName == null) {
																log.debug("orgName==null");
																continue;
															}
															if(orgSymbol == null) {
																log.debug("orgSymbol==null");
																continue;
															}
															log.debug("Istnieje wspolny dzial, Nazwa: ".concat(orgName).concat(", Symbol: ").concat(orgSymbol));															
														}//for
													}//if
												}//else											
											}//for i<usersLogin[j]
										}//for usersLogin[0]						
										
										// With a shared unit the route is 4, and assignment joins
										// with semicolons the pracownikSpolki holders in that unit
										// and its sub-units from getUsersWithRoleAndOu. If nobody
										// there holds the role, assignment stays empty and is
										// filled from the company role later.
										if(!wspolnyDzial.equals("") && wspolnyDzial != null) {
											log.debug("Poniewaz istnieje wspolny dzial (ID: '" +  wspolnyDzial + "'). Wysylamy do zadania 4 do wszystkich z danego dzialu");
											kierunek = "4";
											List<String> roles = new ArrayList<String>();
											roles.add("pracownikSpolki");
											
											
											List<OrganizationalUnit> organizationalUnitList = getOrganizationalUnitsBySymbol(usersLogin[0].toString(), wspolnyDzial);
											for (OrganizationalUnit organizationalUnit : organizationalUnitList){																			
												List<User> allUsers = getUsersWithRoleAndOu(organizationalUnit, roles);
												for(int i=0; i<allUsers.size(); i++) {
													String oneUser = allUsers.get(i).getUserName();
													if(allUsers.stream().noneMatch(u -> StringUtils.equals(oneUser, u.getUserName()))) {
														log.debug("Pracownik: " + oneUser + " nie posiada przypisanej roli.");
													}
													else if(oneUser != null) {
														if(!assignment.equals("")) {
															assignment = assignment.concat(";");
														}
														assignment = assignment.concat(oneUser);
													}
												}//for
												log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ALL z dzialu: ").concat(wspolnyDzial));
											}//for												
										} else {
											log.debug("Nie istnieje wspolny dzial. Wyslamy do kancelari spolki");
											kierunek = "3";	
										}
									} //else
								} else {
									kierunek = "3";										
								}
							} else {
								kierunek = "3";	
							}
						} else {
							kierunek = "3";
						}
					} //else pominiecieParowania							
				} //else probaAutomatycznegoParowaniaUdana					
			} // if(!spolka.equals("") && rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu") == 0)
			
			// Settlement invoices with a company go to 5 for the user whose number equals
			// kodpracownika, provided RoleFinder lists pracownikSpolki for that login. An unknown
			// number resets kodpracownika to WYBIERZ in mapa and, like a missing role, gives route
			// 3.
			if( !spolka.equals("") && rodzajFaktury.compareTo("Faktura do rozliczenia delegacji/ zaliczki")==0)
			{
				kierunek = "5";
				String login = getUserLoginByUserNumber(idPracownika);	
				if(login == null)	{	
					log.debug("Przeslano bledny numer pracownika. Id pracownika: ".concat(idPracownika));
					log.debug("Ustawienie wartosci pola Kod pracownika na wartosc: WYBIERZ");
					mapa.put("kodpracownika", "WYBIERZ");		
					
					kierunek = "3";
				} else {			
					log.debug("sprawdzamy czy użytkownik".concat(login).concat(" posiada uprawnienie do zadania Weryfikacja w spółce (rola = pracownikSpolki)"));					
					RoleFinder roleFinder = FinderFactory.getRoleFinder();
					List<Role> roleList = roleFinder.findByUserName(login);
					boolean roleExist = false;
					for (Role role : roleList) {
						if( role.getRoleId().equals("pracownikSpolki") ) {
							assignment = login;
							roleExist = true;
						}
					}//for
					
					if(!roleExist) {
						log.debug("Nie posiada uprawnien, przesylamy do 3. Weryfikacja w kancelarii spółki");		
						kierunek = "3";
					}
				}
			}
			
			// dostawca and t1kodvat are read here, so execute must have stored t1kodvat before
			// calling; a missing key throws and the caller's catch takes over.
			String dostawca = conntextMap.get("dostawca").toString();
			String kodVat = conntextMap.get("t1kodvat").toString();
		
			log.debug("Rodzaj faktury: ".concat(rodzajFaktury).concat(", spolka: ").concat(spolka).concat(", dostawca: ").concat(dostawca).concat(", kod vat: ").concat(kodVat));
			// A not-linked invoice with company, supplier and VAT code all present goes to 3.
			if( rodzajFaktury.compareTo("Faktura nie powiązana z zamówieniem zakupu") == 0 &&
					spolka.compareTo("") != 0 && dostawca.compareTo("") != 0 && kodVat.compareTo("") != 0 )
			{
				kierunek = "3";	
			}
									
			//Brak spolki, dostawcy lub kodu vat powoduje wyslanie do etapu 2
			if(spolka.compareTo("") == 0 || dostawca.compareTo("") == 0 || kodVat.compareTo("") == 0) {
				// This test runs after all the kind rules, so it overrides both the route and the
				// assignee they chose.
				kierunek = "2";
				assignment = getAllUsersForRole("kancelariaCentralna", sProcessId); 
			}			
						
			// With a company, each route without an assignee gets its default by company role: 7
			// and 6 use ksiegowoscCentralna, 5 and 4 pracownikSpolki, 3 and 1a kancelariaSpolki.
			// The same people fill the weryfikujacy fields each route needs; ksiegowy is stored
			// only for 7.
			if(spolka.compareTo("") != 0 ){		
				// P0031GetWindykator.PobierzOsobyPoRoli is called for all three roles up front,
				// whatever the route, with the company and process id.
				String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("ksiegowoscCentralna", spolka, sProcessId);
				String pracownikSpolki = P0031GetWindykator.PobierzOsobyPoRoli("pracownikSpolki", spolka, sProcessId);
				String kancelariaSpolki = P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolka, sProcessId);
				
				if(kierunek.compareTo("7") ==0) {
					//ustawienie assignment = ksiegowoscCentralna
					if(assignment.compareTo("") == 0) {				
						assignment =ksiegowy;
					}
					mapa.put("ksiegowy",ksiegowy);
					mapa.put("weryfikujacy3",pracownikSpolki);
					mapa.put("weryfikujacy2",kancelariaSpolki);
					log.debug("Pobranie ksiegowych: ".concat(ksiegowy));
					log.debug("Pobranie pracownikow spolki: ".concat(pracownikSpolki));
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));					
				} 
				if(kierunek.compareTo("6") ==0) {
					//ustawienie assignment = ksiegowoscCentralna
					if(assignment.compareTo("") == 0) {				
						assignment =ksiegowy;
					}
					mapa.put("weryfikujacy3",pracownikSpolki);
					mapa.put("weryfikujacy2",kancelariaSpolki);
					log.debug("Pobranie pracownikow spolki: ".concat(pracownikSpolki));
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));					
				} 				
				if((kierunek.compareTo("5") == 0)||(kierunek.compareTo("4") == 0)) {
					//ustawienie assignment = pracownikSpolki
					if(assignment.compareTo("") == 0) {				
						assignment =pracownikSpolki;
					}
					mapa.put("weryfikujacy2",kancelariaSpolki);
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));
				}
				
				if((kierunek.compareTo("3") == 0)||(kierunek.compareTo("1a") == 0)) {
					
					if(assignment.compareTo("") == 0) {
						//ustawienie assignment = kancelariaSpolki
						assignment =kancelariaSpolki; 
					}
				}
				
				// Route 2 keeps an assignee set above, otherwise takes all kancelariaCentralna
				// users, and records the company's kancelariaSpolki as weryfikujacy2.
				if(kierunek.compareTo("2") == 0) {
					if(assignment.compareTo("") == 0) {
						assignment = getAllUsersForRole("kancelariaCentralna", sProcessId);
					}
					mapa.put("weryfikujacy2",kancelariaSpolki);
				}
			} 
			
			
			// An assignee still empty after the rules above falls to every adminProc user.
			if(assignment.compareTo("") == 0) {
				log.debug("Nie okreslono wykonawcy, przesylam do administratorow procesu");
				assignment =getAllUsersForRole("adminProc", sProcessId);
			}
			
			mapa.put("kierunek", kierunek);	
			mapa.put("assignment", assignment);
			
			log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ").concat(assignment));
				
			return mapa;


		} catch (Exception e) {	
			// Errors are logged and rethrown so execute's catch applies its adminProc fallback.
			log.error(e.getMessage(),e);
			throw e; 
		}
			
	}
							
	/**
	 * Looks users up by the number property and returns the first user name; no match or a lookup
	 * error gives null, which getProcessDirection treats as a wrong employee number.
	 */
	private static String getUserLoginByUserNumber(String userNumber) {
		log.info("************************* getUserLoginByUserNumber execute() ********************");

		String login = null;

		try{			
			UserFinder userFinder = FinderFactory.getUserFinder(); 
			List<User> userList = userFinder.findByProperty("number", userNumber, null, null, new String[0]); 
			if(userList != null && userList.size() != 0 ){
				login = userList.get(0).getUserName();
			}
			
		}catch (Exception e) {
			log.error(e.getMessage(),e);
		}				

		return login;
	}
	
	
	/**
	 * Automatyczne parowanie linii faktury z otwartymi dokumentami PZ (najpierw po ADVICE_ID, potem po INV_DOC_NO).
	 * 
	 * @param integration
	 * @param waluta
	 * @param spolka
	 * @param nrDostawcy
	 * @param iloscParam - rozdzielona średnikiem (Ilosc z kazdej linii)
	 * @param wartoscParam - rozdzielona średnikiem (wartosc z kazdej linii)
	 * @param jMiaryParam - rozdzielona średnikiem (j miary z kazdej linii)
	 * @param processId
	 * @param activityId
	 * @param wartoscZNaglowka - wartosc netto z naglowka faktury
	 * @return - ArrayList<HashMap<String, String>> - zawiera komplet informacji o parowanych PZ. Jeden rekord = jeden PZ.
	 */
	public static ArrayList<HashMap<String, String>> autoMergerPz(Integration integration, String waluta,String spolka, String nrDostawcy, String iloscParam, String wartoscParam, String jMiaryParam, String processId, String activityId, double wartoscZNaglowka) {
		// Pairs invoice lines with open PZ entries. It tries a grouping by ADVICE_ID first, then
		// by INV_DOC_NO. It returns the built rows or null, and reports the outcome through the
		// statusParowania of this thread.
		log.info("************************* automaticMergerPz execute() ********************");
		log.info("processId:" + processId);
		log.info("activityId:" + activityId);
		// wystepujeKilkaKombinacji turns true when paruj returns null, meaning more than one set
		// of PZ groups fits; pairing is then abandoned with a comment. sprawdzWartosc is never
		// switched off here, so matching always compares values, and quantities unless the config
		// says otherwise.
		boolean wystepujeKilkaKombinacji = false;
		ArrayList<HashMap<String, String>> pzList = null;
		boolean sprawdzWartosc = true;
		boolean sprawdzIlosc = true;
		boolean pominParowanie = false;
		
		// procFakConfig row 5 equal to Wartość, ignoring case, switches to value-only matching;
		// any other value or no row keeps both quantity and value.
		List<Record> records = VRecord.getRecordsWhere("procFakConfig", "configId", "5");
		String configVal = "";
		if(records.size() > 0) {
			Record rec = records.get(0);
			if(rec != null) { 
				configVal = records.get(0).getValue("configVal").toString();	
				log.debug("Automatyczne parowanie config: ".concat(configVal));
				if(configVal.compareToIgnoreCase("Wartość") == 0) {
					log.debug("Ustawienie sprawdz ilosc = false");
					sprawdzIlosc = false;
				} 
			} 
		} else {
			log.debug("Brak ustawien dla Automatycznego parowania. Ustawienie automatyczne: SprawdzWartosc =true, sprawdzIlosc=true");
		}
		
		try {
		 	HashMap<String, double[]> adviceId_wartoscIlosc = null;
			HashMap<String, double[]> invDocNo_wartoscIlosc = null;
			// Both aggregates are loaded on one connection that is released in finally. If loading
			// fails, the maps stay null, or only the first is set, and the check below treats a
			// null map as no documents.
			Connection connection = null;
			try {
				connection = integration.getConnection();			
			
				adviceId_wartoscIlosc = getAdviceId_iloscWartosc(integration,connection,spolka,nrDostawcy, waluta);
				log.debug("Ilosc pz adviceId_wartoscIlosc = " + adviceId_wartoscIlosc.size());
				invDocNo_wartoscIlosc = getInvDocNo_iloscWartosc(integration,connection,spolka,nrDostawcy, waluta);
				log.debug("Ilosc pz getInvDocNo_iloscWartosc = " + invDocNo_wartoscIlosc.size());
			}
				
			catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			finally {
				integration.disconnect(connection);
			}
			
			
			//Pochodzi z strony ReadSoft(po liniach)
			HashMap<String, double[]> jednostkaIloscWartosc = new HashMap<String,double[]>();
			// Invoice lines are summed per unit from the parallel semicolon lists. A line counts
			// only when each checked column has a non-empty entry at its index and parses; e.g.
			// units szt;kg;szt, quantities 2;5;3 and values 20;50;30 give szt [5, 50] and kg [5,
			// 50]. An unchecked quantity stays 0.
			String[] iloscTab = iloscParam.split(";", -1);
			String[] wartoscTab = wartoscParam.split(";", -1);
			String[] jMiaryTab = jMiaryParam.split(";", -1);
			
			for (int i = 0; i < jMiaryTab.length; i++) {
					if ((!sprawdzIlosc || (sprawdzIlosc && iloscTab.length > i && iloscTab[i].compareTo("") != 0)) 	
							&& (!sprawdzWartosc || (sprawdzWartosc && wartoscTab.length > i && wartoscTab[i].compareTo("") != 0))) {
										
						String jednostka = jMiaryTab[i];
						double fIlosc = 0;
						double fWartosc = 0;
							
						try {
							if(sprawdzIlosc) {
								fIlosc = Double.valueOf(iloscTab[i]);
							}
							if(sprawdzWartosc) {
								fWartosc = Double.valueOf(wartoscTab[i]);
							}
						} catch (NumberFormatException e) {
							log.error(e.getMessage());
							continue;
						}
						double[] ilosc_wartosc = new double[] { fIlosc, fWartosc };
						double[] oldVal = jednostkaIloscWartosc.get(jednostka);
						if (oldVal != null) { //jezeli podana jednostka istnieje juz w tablicy
								
							if(sprawdzIlosc) {
								ilosc_wartosc[0] = ilosc_wartosc[0] + oldVal[0];
							}
							if(sprawdzWartosc) {
								ilosc_wartosc[1] = ilosc_wartosc[1] + oldVal[1];
							}
						}

						jednostkaIloscWartosc.put(jednostka, ilosc_wartosc);
						
					}
			}
			
			// jesli nie ma zadnych otwartych dokuemntow PZ to pomijamy
			if ((adviceId_wartoscIlosc != null && adviceId_wartoscIlosc.size() > 0) || (invDocNo_wartoscIlosc != null && invDocNo_wartoscIlosc.size() > 0))	{
				
				// Reached only when at least one grouping has open documents. With no usable
				// lines, procFakConfig row 6 decides: NIE skips pairing and records the status,
				// any other value pairs the header net value as one pseudo unit with quantity
				// ignored. With no row 6, pairing proceeds on the empty map, paruj returns an
				// empty list, and both attempts report failure.
				if(jednostkaIloscWartosc.isEmpty()) {
					log.debug("Brak linii w tabeli Linie faktury..sprawdzam czy parować po wartosci netto");
					
					List<Record> records2 = VRecord.getRecordsWhere("procFakConfig", "configId", "6");
					String parowaniePoWartosci = "";
					if(records2.size() > 0) {
						Record rec = records2.get(0);
						if(rec != null) { 
							parowaniePoWartosci = rec.getValue("configVal").toString();	
							log.debug("Parowanie po wartosci: ".concat(parowaniePoWartosci));
						}
						
						if(parowaniePoWartosci.compareToIgnoreCase("NIE") == 0) {
							log.debug("Nie parujemy po wartości. Parowanie zostanie pominięte.");
							
							pominParowanie = true;
							
							if((adviceId_wartoscIlosc != null && adviceId_wartoscIlosc.size() == 0)  && (invDocNo_wartoscIlosc != null && invDocNo_wartoscIlosc.size() == 0))	
							{
								statusParowania.set("Brak podanych linii faktur w readsoft, brak otwartych dokumentów PZ");
							}
							else {
								statusParowania.set("Brak podanych linii faktur w readsoft, pomimo dostępnych otwartych dokumentów PZ");
							}
						} 
	
						else {
							log.debug("Parujemy po wartości. Pobieramy wartość faktury");
							double[] ilosc_wartosc = new double[] { 0, wartoscZNaglowka };
							jednostkaIloscWartosc.put("Pelna wartosc netto faktury",ilosc_wartosc);
							sprawdzIlosc = false;
						}	
					} else {
						log.debug("Brak ustawien dla Automatycznego parowania (brak confiId=6). Nie parujemy po wartosci");
					}
				}
				
				// The ADVICE_ID grouping is tried first; INV_DOC_NO is tried only when the first
				// result is empty and not null. A non-empty first result ends the search even if
				// its positions are later rejected.
				if(!pominParowanie) {
					//PRÓBA1
					log.debug("1. Proba parowania z liniami ktore zostaly pogrupowane po 'ADVICE_ID'");
					ArrayList<String> podpieteAdviceId = paruj(jednostkaIloscWartosc,adviceId_wartoscIlosc, sprawdzWartosc, sprawdzIlosc);
					if(podpieteAdviceId == null) {
						wystepujeKilkaKombinacji = true;
					}
				
					boolean bNotConfirmed = false;				
									
					// The matched ADVICE_IDs are expanded to PZ positions; a single position with
					// STATUS_ZATWIERDZENIA equal to TRUE, in any case, rejects the whole match.
					if(!wystepujeKilkaKombinacji && podpieteAdviceId.size() > 0)	{
						log.debug("Udalo sie sparowac z liniami pogrupowanymi po 'ADVICE_ID'");
						ArrayList<HashMap<String, String>>pzListBuf = getAdviceIdPos(integration, podpieteAdviceId, spolka,nrDostawcy);
						if (pzListBuf != null) {
							
							for (int k = 0; k < pzListBuf.size(); k++) {
								String sStatusBlokady = pzListBuf.get(k).get("STATUS_ZATWIERDZENIA");
								log.debug("sStatusBlokady:" + sStatusBlokady);
								if (sStatusBlokady != null && sStatusBlokady.compareToIgnoreCase("TRUE") == 0) {
									log.debug("Jeden dokument PZ ma status Niezatwierdzony, przerywam łączenie PZ z fakturą.");
									bNotConfirmed = true;
									break;
								}
							}
							
							if (!bNotConfirmed) {
								// Each position becomes one row keyed by the display column names;
								// the new quantity and new unit price start equal to the PZ
								// values. The rows are saved for this process through
								// DbFunction.savePzDataToDb and returned even when the save
								// reports failure.
								pzList = new ArrayList<HashMap<String, String>>();
								for (int k = 0; k < pzListBuf.size(); k++) {
									HashMap<String, String> oneRec = new HashMap<String, String>();
									oneRec.put("Nr ZZ", pzListBuf.get(k).get("nrZamowieniaZakupu"));
									oneRec.put("Nr poz", pzListBuf.get(k).get("nrPoz"));
									oneRec.put("Nr wagonu/dok. przyjecia", pzListBuf.get(k).get("nrWag"));
									oneRec.put("Nazwa pozycji", pzListBuf.get(k).get("nazwaPoz"));
									oneRec.put("J. miary", pzListBuf.get(k).get("jednostkaM"));
									oneRec.put("Id awiza", pzListBuf.get(k).get("idAwiza"));
									oneRec.put("Ilość", pzListBuf.get(k).get("ilosc"));
		
									oneRec.put("Nowa ilość", pzListBuf.get(k).get("ilosc")); //domyslnie rownajemy
		
									oneRec.put("Cena jedn.", pzListBuf.get(k).get("cenaJ"));
									oneRec.put("Nowa cena jedn.", pzListBuf.get(k).get("cenaJ"));
		
									pzList.add(oneRec);
								}
								
								boolean stat = DbFunction.savePzDataToDb(processId, nrDostawcy, false, pzList);
								if (stat) {
									log.debug("Poprawny zapis do bazy danych");
									statusParowania.set("Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'"); 
								} else {
									log.debug("Niepoprawny zapis do bazy danych");
									statusParowania.set("Niepoprawny zapis do bazy danych");
								}
							} else {
								log.debug("Co najmniej jeden dokument PZ ma status Niezatwierdzony, przerywam łączenie PZ z fakturą.");
								statusParowania.set("Nie wszystkie PZ są zatwierdzone");
							}
						} else {
							log.warn("Nie pobrano pz po ADVICE_ID");
							podpieteAdviceId.clear();
						}
					}// if podpieteAdviceId.size()>0
					else if (!wystepujeKilkaKombinacji){		
						//PROBA 2 - jezeli proba1 nieudana
						log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'ADVICE_ID'");
						
						// This check reads the thread's current status, so a timeout text set
						// during the ADVICE_ID call is also kept when the INV_DOC_NO attempt later
						// fails.
						if(statusParowania.get().compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania") != 0) {
							statusParowania.set("NIE Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'");
						}
						podpieteAdviceId.clear();
									
						//Jezeli sie nie udalo to druga proba
						
						log.debug("2. Proba parowania z liniami ktore zostaly pogrupowane po 'INV_DOC_NO'");
						// The second attempt reuses the same unit totals and check flags as the
						// first.
						ArrayList<String> podpieteInvDocNo = paruj(jednostkaIloscWartosc, invDocNo_wartoscIlosc,sprawdzWartosc, sprawdzIlosc);
						
						if(podpieteInvDocNo == null) {
							wystepujeKilkaKombinacji = true;
						}							
						
						if (!wystepujeKilkaKombinacji && podpieteInvDocNo.size() > 0) {
							log.debug("Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");
								ArrayList<HashMap<String, String>> pzListBuf = getInvDocNoPos(integration, podpieteInvDocNo,spolka, nrDostawcy);
								if (pzListBuf != null) {
									
									for (int k = 0; k < pzListBuf.size(); k++) {
										String sStatusBlokady = pzListBuf.get(k).get("STATUS_ZATWIERDZENIA");
										log.debug("sStatusBlokady:" + sStatusBlokady);
										if (sStatusBlokady != null && sStatusBlokady.compareToIgnoreCase("TRUE") == 0) {
											log.debug("Jeden dokument PZ ma status Niezatwierdzony, przerywam łączenie PZ z fakturą.");
											bNotConfirmed = true;
											break;
										}
									}
									
									if (!bNotConfirmed) {
										pzList = new ArrayList<HashMap<String, String>>();
										for (int k = 0; k < pzListBuf.size(); k++) {
											HashMap<String, String> oneRec = new HashMap<String, String>();
											oneRec.put("Nr ZZ", pzListBuf.get(k).get("nrZamowieniaZakupu"));
											oneRec.put("Nr poz", pzListBuf.get(k).get("nrPoz"));
											oneRec.put("Nr wagonu/dok. przyjecia", pzListBuf.get(k).get("nrWag"));
											oneRec.put("Nazwa pozycji", pzListBuf.get(k).get("nazwaPoz"));
											oneRec.put("J. miary", pzListBuf.get(k).get("jednostkaM"));
											oneRec.put("Id awiza", pzListBuf.get(k).get("idAwiza"));
											oneRec.put("Ilość", pzListBuf.get(k).get("ilosc"));
					
											oneRec.put("Nowa ilość", pzListBuf.get(k).get("ilosc")); //domyslnie ilosc z awizi
					
											oneRec.put("Cena jedn.", pzListBuf.get(k).get("cenaJ"));
											oneRec.put("Nowa cena jedn.", pzListBuf.get(k).get("cenaJ"));
					
											pzList.add(oneRec);
										}
										
										boolean stat = DbFunction.savePzDataToDb(processId,nrDostawcy,false, pzList);
										if (stat) {
											log.debug("Poprawny zapis do bazy danych");
											statusParowania.set("Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'"); 
										} else {
											log.debug("Niepoprawny zapis do bazy danych");
											statusParowania.set("Niepoprawny zapis do bazy danych");
										}
									} else {
										log.debug("Co najmniej jeden dokument PZ ma status Niezatwierdzony, przerywam łączenie PZ z fakturą.");
										statusParowania.set("Nie wszystkie PZ są zatwierdzone");
									}
								} else {
									log.warn("Nie pobrano pz po INV_DOC_NO");
									podpieteInvDocNo.clear();
								}
						} else {
							log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");
							
							if(statusParowania.get().compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania") != 0) {
								statusParowania.set("NIE Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'");
							}
								
							if(podpieteInvDocNo != null) {
								podpieteInvDocNo.clear();
							}
						}// else podpieteAdviceId.size()>0 lub
					}// else if	
				
					// Ambiguity from either attempt adds a process comment and sets a status that
					// replaces any earlier one.
					if(wystepujeKilkaKombinacji) {
						String msg = "System pominął automatyczne parowanie. Odnalazł kilka kombinacji parowania";
						addComment(processId, activityId,msg);
						statusParowania.set("System pominął automatyczne parowanie. System odnalazł kilka kombinacji parowania");
					} 
					
				}//parowanie
			} //if dokumentów PZ
			else {
				// Without open documents the status says so, and also names the missing lines when
				// the line map is empty.
				log.debug("Pomijamy automatyczne parowanie");
				statusParowania.set("Brak otwartych dokumentów PZ");
				if(jednostkaIloscWartosc.isEmpty()) {
					statusParowania.set("Brak podanych linii faktur w readsoft, brak otwartych dokumentów PZ");
				}
				
			}
		}
		catch (Exception e) {
			// Any other failure is only logged; the status keeps whatever was set last and the
			// method returns the rows built so far, or null.
			log.error(e.getMessage(),e);					
		}
			
		return pzList;
	}

	
	
	//Funkcja do testowania. Mozna szybko sprawdzic wynik.
	public void getAllOrganizationalUnitIdTEST(String unitId)
	{	
		ArrayList<String> allUsers = new ArrayList<String>();
		UserFinder userFinder = FinderFactory.getUserFinder();
		List<User> userList = userFinder.findByOU("36");
		for(int x=0; x < userList.size(); x++) {
			allUsers.add(userList.get(x).getUserName());
		}
		
		List<Map<String,String>> zamowienia = new ArrayList<Map<String,String>>();
		
		String[] nrZamowien = {"4H544", "40110", "4H111"};
		
		for(int i=0; i<nrZamowien.length; i++) {
			Map<String, String> zamowienie = new HashMap<String, String>();
			zamowienie.put("nrZamowieniaZakupu", nrZamowien[i]);
			zamowienia.add(zamowienie);
		}
	}
	
	
	/**
	 * Automatyczne parowanie linii faktury z otwartymi dokumentami PZ dla IFS9 (tylko po INV_DOC_NO).
	 * 
	 * @param integration
	 * @param waluta
	 * @param spolka
	 * @param nrDostawcy
	 * @param iloscParam - rozdzielona średnikiem (Ilosc z kazdej linii)
	 * @param wartoscParam - rozdzielona średnikiem (wartosc z kazdej linii)
	 * @param jMiaryParam - rozdzielona średnikiem (j miary z kazdej linii)
	 * @param processId
	 * @param activityId
	 * @param wartoscZNaglowka - wartosc netto z naglowka faktury
	 * @return - ArrayList<HashMap<String, String>> - zawiera komplet informacji o parowanych PZ. Jeden rekord = jeden PZ.
	 */
	public static ArrayList<HashMap<String, String>> autoMergerPzInIFS9(Integration integration, String waluta,String spolka, String nrDostawcy, String iloscParam, String wartoscParam, String jMiaryParam, String processId, String activityId, double wartoscZNaglowka) {
		log.info("************************* autoMergerPzInIFS9 execute() ********************");
		log.info("processId:" + processId);
		log.info("activityId:" + activityId);
		// Same procedure as autoMergerPz, but only the INV_DOC_NO grouping is loaded and matched,
		// so a match has a single attempt.
		boolean wystepujeKilkaKombinacji = false;
		ArrayList<HashMap<String, String>> pzList = null;
		boolean sprawdzWartosc = true;
		boolean sprawdzIlosc = true;
		boolean pominParowanie = false;
		
		// Row 5 is read as in autoMergerPz; Wartość switches to value-only matching.
		List<Record> records = VRecord.getRecordsWhere("procFakConfig", "configId", "5");
		String configVal = "";
		if(records.size() > 0) {
			Record rec = records.get(0);
			if(rec != null) { 
				configVal = records.get(0).getValue("configVal").toString();	
				log.debug("Automatyczne parowanie config: ".concat(configVal));
				if(configVal.compareToIgnoreCase("Wartość") == 0) {
					log.debug("Ustawienie sprawdz ilosc = false");
					sprawdzIlosc = false;
				} 
			} 
		} else {
			log.debug("Brak ustawien dla Automatycznego parowania. Ustawienie automatyczne: SprawdzWartosc =true, sprawdzIlosc=true");
		}
		
		try {
			HashMap<String, double[]> invDocNo_wartoscIlosc = null;
			Connection connection = null;
			try {
				connection = integration.getConnection();								
			
				// getInvDocNo_iloscWartosc converts the company symbol for IFS9 integrations
				// before querying.
				invDocNo_wartoscIlosc = getInvDocNo_iloscWartosc(integration,connection,spolka,nrDostawcy, waluta);
				log.debug("Ilosc pz getInvDocNo_iloscWartosc = " + invDocNo_wartoscIlosc.size());

			}				
			catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			finally {
				integration.disconnect(connection);
			}
			
			
			//Pochodzi z strony ReadSoft(po liniach)
			HashMap<String, double[]> jednostkaIloscWartosc = new HashMap<String,double[]>();
			// The per-unit line totals are built exactly as in autoMergerPz, so the two methods
			// stay consistent only if changed together.
			String[] iloscTab = iloscParam.split(";", -1);
			String[] wartoscTab = wartoscParam.split(";", -1);
			String[] jMiaryTab = jMiaryParam.split(";", -1);
			
			for (int i = 0; i < jMiaryTab.length; i++) {
					if ((!sprawdzIlosc || (sprawdzIlosc && iloscTab.length > i && iloscTab[i].compareTo("") != 0)) 	
							&& (!sprawdzWartosc || (sprawdzWartosc && wartoscTab.length > i && wartoscTab[i].compareTo("") != 0))) {
										
						String jednostka = jMiaryTab[i];
						double fIlosc = 0;
						double fWartosc = 0;
							
						try {
							if(sprawdzIlosc) {
								fIlosc = Double.valueOf(iloscTab[i]);
							}
							if(sprawdzWartosc) {
								fWartosc = Double.valueOf(wartoscTab[i]);
							}
						} catch (NumberFormatException e) {
							log.error(e.getMessage());
							continue;
						}
						double[] ilosc_wartosc = new double[] { fIlosc, fWartosc };
						double[] oldVal = jednostkaIloscWartosc.get(jednostka);
						if (oldVal != null) { //jezeli podana jednostka istnieje juz w tablicy
								
							if(sprawdzIlosc) {
								ilosc_wartosc[0] = ilosc_wartosc[0] + oldVal[0];
							}
							if(sprawdzWartosc) {
								ilosc_wartosc[1] = ilosc_wartosc[1] + oldVal[1];
							}
						}

						jednostkaIloscWartosc.put(jednostka, ilosc_wartosc);
						
					}
			}
			
			// jesli nie ma zadnych otwartych dokuemntow PZ to pomijamy
			if (invDocNo_wartoscIlosc != null && invDocNo_wartoscIlosc.size() > 0)	{
				
				// Reached only when INV_DOC_NO documents exist. Row 6 is handled as in
				// autoMergerPz: NIE skips, another value pairs the header net amount, no row pairs
				// on an empty map.
				if(jednostkaIloscWartosc.isEmpty()) {
					log.debug("Brak linii w tabeli Linie faktury..sprawdzam czy parować po wartosci netto");
					
					List<Record> records2 = VRecord.getRecordsWhere("procFakConfig", "configId", "6");
					String parowaniePoWartosci = "";
					if(records2.size() > 0) {
						Record rec = records2.get(0);
						if(rec != null) { 
							parowaniePoWartosci = rec.getValue("configVal").toString();	
							log.debug("Parowanie po wartosci: ".concat(parowaniePoWartosci));
						}
						
						if(parowaniePoWartosci.compareToIgnoreCase("NIE") == 0) {
							log.debug("Nie parujemy po wartości. Parowanie zostanie pominięte.");
							
							pominParowanie = true;
							
							if((invDocNo_wartoscIlosc != null && invDocNo_wartoscIlosc.size() == 0)  )	
							{
								statusParowania.set("Brak podanych linii faktur w readsoft, brak otwartych dokumentów PZ");
							}
							else {
								statusParowania.set("Brak podanych linii faktur w readsoft, pomimo dostępnych otwartych dokumentów PZ");
							}
						} 
	
						else {
							log.debug("Parujemy po wartości. Pobieramy wartość faktury");
							double[] ilosc_wartosc = new double[] { 0, wartoscZNaglowka };
							jednostkaIloscWartosc.put("Pelna wartosc netto faktury",ilosc_wartosc);
							sprawdzIlosc = false;
						}	
					} else {
						log.debug("Brak ustawien dla Automatycznego parowania (brak confiId=6). Nie parujemy po wartosci");
					}
				}
				
				if(!pominParowanie) {
									
					boolean bNotConfirmed = false;				
									
					// The status is first set to the ADVICE_ID failure text, unless a timeout text
					// is present; outcomes below that set a status replace it.
					if (!wystepujeKilkaKombinacji){		
						log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'ADVICE_ID'");
						
						if(statusParowania.get().compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania") != 0) {
							statusParowania.set("NIE Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'");
						}
						
						log.debug("2. Proba parowania z liniami ktore zostaly pogrupowane po 'INV_DOC_NO'");
						ArrayList<String> podpieteInvDocNo = paruj(jednostkaIloscWartosc, invDocNo_wartoscIlosc,sprawdzWartosc, sprawdzIlosc);
						
						if(podpieteInvDocNo == null) {
							wystepujeKilkaKombinacji = true;
						}							
						
						// Expansion, the approval check and saving follow autoMergerPz's
						// INV_DOC_NO branch.
						if (!wystepujeKilkaKombinacji && podpieteInvDocNo.size() > 0) {
							log.debug("Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");
								ArrayList<HashMap<String, String>> pzListBuf = getInvDocNoPos(integration, podpieteInvDocNo,spolka, nrDostawcy);
								if (pzListBuf != null) {
									
									for (int k = 0; k < pzListBuf.size(); k++) {
										String sStatusBlokady = pzListBuf.get(k).get("STATUS_ZATWIERDZENIA");
										log.debug("sStatusBlokady:" + sStatusBlokady);
										if (sStatusBlokady != null && sStatusBlokady.compareToIgnoreCase("TRUE") == 0) {
											log.debug("Jeden dokument PZ ma status Niezatwierdzony, przerywam łączenie PZ z fakturą.");
											bNotConfirmed = true;
											break;
										}
									}
									
									if (!bNotConfirmed) {
										pzList = new ArrayList<HashMap<String, String>>();
										for (int k = 0; k < pzListBuf.size(); k++) {
											HashMap<String, String> oneRec = new HashMap<String, String>();
											oneRec.put("Nr ZZ", pzListBuf.get(k).get("nrZamowieniaZakupu"));
											oneRec.put("Nr poz", pzListBuf.get(k).get("nrPoz"));
											oneRec.put("Nr wagonu/dok. przyjecia", pzListBuf.get(k).get("nrWag"));
											oneRec.put("Nazwa pozycji", pzListBuf.get(k).get("nazwaPoz"));
											oneRec.put("J. miary", pzListBuf.get(k).get("jednostkaM"));
											oneRec.put("Id awiza", pzListBuf.get(k).get("idAwiza"));
											oneRec.put("Ilość", pzListBuf.get(k).get("ilosc"));
					
											oneRec.put("Nowa ilość", pzListBuf.get(k).get("ilosc")); //domyslnie ilosc z awizi
					
											oneRec.put("Cena jedn.", pzListBuf.get(k).get("cenaJ"));
											oneRec.put("Nowa cena jedn.", pzListBuf.get(k).get("cenaJ"));
					
											pzList.add(oneRec);
										}
										
										boolean stat = DbFunction.savePzDataToDb(processId,nrDostawcy,false, pzList);
										if (stat) {
											log.debug("Poprawny zapis do bazy danych");
											statusParowania.set("Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'"); 
										} else {
											log.debug("Niepoprawny zapis do bazy danych");
											statusParowania.set("Niepoprawny zapis do bazy danych");
										}
									} else {
										log.debug("Co najmniej jeden dokument PZ ma status Niezatwierdzony, przerywam łączenie PZ z fakturą.");
										statusParowania.set("Nie wszystkie PZ są zatwierdzone");
									}
								} else {
									log.warn("Nie pobrano pz po INV_DOC_NO");
									podpieteInvDocNo.clear();
								}
						} else {
							log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");
							
							if(statusParowania.get().compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania") != 0) {
								statusParowania.set("NIE Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'");
							}
								
							if(podpieteInvDocNo != null) {
								podpieteInvDocNo.clear();
							}
						}
					}
				
					if(wystepujeKilkaKombinacji) {
						String msg = "System pominął automatyczne parowanie. Odnalazł kilka kombinacji parowania";
						addComment(processId, activityId,msg);
						statusParowania.set("System pominął automatyczne parowanie. System odnalazł kilka kombinacji parowania");
					} 
					
				}//parowanie
			} //if dokumentów PZ
			else {
				log.debug("Pomijamy automatyczne parowanie");
				statusParowania.set("Brak otwartych dokumentów PZ");
				if(jednostkaIloscWartosc.isEmpty()) {
					statusParowania.set("Brak podanych linii faktur w readsoft, brak otwartych dokumentów PZ");
				}
				
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(),e);					
		}
			
		return pzList;
	}
		 
	/**
	 * Maps each user name to the symbols of its positions' units, in position order; positions
	 * without a unit are skipped. A repeated name replaces its earlier entry, so the map has one
	 * key per distinct name.
	 */
	private static HashMap<String, ArrayList<String>> getAllOrganizationalUnitId(ArrayList<String> usersId) {
		HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
		
		for (int i = 0; i < usersId.size(); i++) {
			String sPracownik = usersId.get(i);

			PositionFinder positionFinder = FinderFactory.getPositionFinder();
			List<Position> positions = positionFinder.findByUserName(sPracownik, new String[]{"organizationalUnit"});
			ArrayList<String> orgUnit = new ArrayList<String>();
			
			
			for (Position position : positions) {
				OrganizationalUnit ou = position.getOrganizationalUnit();
				if (ou != null)	{
					String ouSymbol = ou.getSymbol();
					orgUnit.add(ouSymbol);
				}
			}//for
			results.put(sPracownik, orgUnit);
		}//for
		return results;
	}

	/**
	 * Returns the first unit with the given symbol among the user's positions, or an empty list.
	 */
	private static List<OrganizationalUnit> getOrganizationalUnitsBySymbol(String userName, String symbol) {
		List<OrganizationalUnit> units = new ArrayList<OrganizationalUnit>();
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		List<Position> positions = positionFinder.findByUserName(userName, new String[]{"organizationalUnit"});
		// StringUtils.equals makes a null symbol match only a unit whose symbol is also null.
		for (Position position : positions) {
			OrganizationalUnit ou = position.getOrganizationalUnit();
			if (ou != null && StringUtils.equals(ou.getSymbol(), symbol)) {
				units.add(ou);
				break;
			}
		}
		return units;
	}
	 	 
	/**
	 * For a correction, finds the booked original invoice with the same company, supplier and
	 * number nrreffak, takes its NPZ lines whose pseudo code starts with kor, and flips their
	 * signs. If their net sum equals this invoice's header net amount, those lines go into the
	 * context with route 7; otherwise the route is 5. Missing data, no original or no kor lines
	 * return without changing the route; errors are rethrown.
	 */
	private static void obslugaFakturyKorekta(Map<String,Object> conntextMap, String sProcessId) throws Exception {
		try {
			String nrRef = (String) conntextMap.get("nrreffak");
			String spolkaStr = conntextMap.get("spolka").toString();
			String dostawca = conntextMap.get("dostawca").toString();
			
			// An empty reference number, company or supplier ends the analysis with no context
			// changes.
			if(nrRef.compareTo("") == 0 || spolkaStr.compareTo("") == 0 || dostawca.compareTo("") == 0) {
				return;
			}
		
			log.debug("Obsluga faktury korekty");
			
			// apostrofy w wartosciach sa podwajane, aby nie zmienialy tresci zapytania
			String query = "select variabledefinitionid, variablevaluevchar from processdata where process in(select process from processdata where variablevaluevchar in(select processid from pm_idx_zlom_fak where spolka = '@spolka@' and fakturaZaksiegowana ='@fakturaZaksiegowana@' and dostawca = '@dostawca@' and nrfak = '@nrfak@'))";
			// The query returns every variable of each process that has a value equal to a process
			// id listed in pm_idx_zlom_fak for a booked invoice (fakturaZaksiegowana Tak) with the
			// same company, supplier and number.
			query = query.replace("@spolka@", StringUtils.replace(spolkaStr, "'", "''"));
			query = query.replaceAll("@fakturaZaksiegowana@", "Tak");
			query = query.replace("@dostawca@", StringUtils.replace(dostawca, "'", "''"));	
			query = query.replace("@nrfak@", StringUtils.replace(nrRef, "'", "''"));
			
			ArrayList<HashMap<String,Object>> result = P00031Util.executeQuery(query);
			if(result == null || result.size() == 0) {
				log.debug("Nie znaleziono faktury pierwotnej. Pomijamy analizę refaktury");
				return; //Nic nie znalazlo
			}
			
			// All rows are folded into one map from variable id to text value; when several
			// processes match, a later row replaces an earlier one with the same id.
			HashMap<String,Object> processData = new HashMap<String,Object>();
					
			for (HashMap<String, Object> hashMap : result) {
				String key = (String) hashMap.get("variabledefinitionid");
				String value = (String) hashMap.get("variablevaluevchar");
				processData.put(key, value);
			}
	
			// The original line table is filtered to rows whose t3typlinii is NPZ over the listed
			// columns with DynamicTableFunctions.findRecordsAllConditions; the code below reads
			// each column as a semicolon list.
			log.debug("Weryfikacja tabeli linie faktury - pobranie rekordów NPZ'towych");		
			Map<String,String> conditions = new HashMap<String,String>();
			conditions.put("t3typlinii","NPZ");
			
			String[] colIDs = new String [] {"t3idliniivat", "t3jednomiary", "t3ilosc", "t3cenajednnetto","t3wartoscnetto","t3typlinii", "t3pseudo", "t3akonto", "t3bmpk", "t3ccode", "t3dasort", "t3eobiekt", "t3fcode", "t3gcode","t3hcode","t3iproj","t3jhandl","t3zlecrobocze","t3idklienta","t3uwagi"};
			Map<String,Object> filteredActivityMap= DynamicTableFunctions.findRecordsAllConditions(processData, colIDs,conditions);
			
			log.debug("Wylimnowanie z lin npz'towych pozycyji nie będących korekta ( pseudokod!=kor*)");
			String[] pseudokodyTab = null;					
			if (filteredActivityMap.get("t3pseudo")!=null) {						
				String t3pseudo = filteredActivityMap.get("t3pseudo").toString();
				pseudokodyTab = t3pseudo.split(";");
			} else {
				log.warn("pseudokodyTab is null.");
				pseudokodyTab = new String[0];
			}
			
			// Builds a semicolon list of pseudo codes starting with kor, compared in lower case,
			// so KOR1 and kor2 qualify while xkor does not. Codes keep their original case in the
			// condition.
			String psueudokodCondition="";
			List<String> dodanePseudokody = new ArrayList<String>();
			for (int i = 0; i < pseudokodyTab.length; i++) {						
				String pseudokor = pseudokodyTab[i].toLowerCase();						
				if (pseudokor.indexOf("kor") == 0) {
					
					if (psueudokodCondition.compareTo("")==0)	{	
						psueudokodCondition = pseudokodyTab[i];
					} 					
					else if(dodanePseudokody.indexOf(pseudokodyTab[i]) == -1) {							
						dodanePseudokody.add(pseudokodyTab[i]);
						psueudokodCondition = psueudokodCondition + ";" + pseudokodyTab[i];						
					}
				}
			}		
			// Without kor codes nothing is copied and routing is left to the normal rules.
			if (psueudokodCondition.compareTo("")==0) {
				log.debug("Brak pseudokodów kor* w tabeli \"linie faktury\" faktury pierwotnej");
				return;
			}
			
			log.debug("Ponowne przesukanie danych dla warunku psueudokodCondition= " + psueudokodCondition);
			conditions = new HashMap<String,String>();
			conditions.put("t3pseudo",psueudokodCondition);
			// The NPZ rows are filtered a second time, from the already filtered map, by that list
			// of codes.
			filteredActivityMap= DynamicTableFunctions.findRecordsAllConditions(filteredActivityMap, colIDs,conditions); 
					
			log.debug("Sprawdzenie czy sumaryczna wartosc linii NPZ KOR*(z przeciwnym znakiem) jest rowna kwocie z naglowka");
			
			log.debug("Kwoty z tabeli po średnikach: " + (String)filteredActivityMap.get("t3wartoscnetto"));	
			log.debug("Ceny jednostkowe z tabeli po średnikach: " + (String)filteredActivityMap.get("t3cenajednnetto"));	
			
			
			String[] cenaJdTab = null;
			String[] kwotaNettoTab = null;
			
			// A missing unit-price key ends the analysis, while a present but null value only
			// leaves every price at 0.
			if(!filteredActivityMap.containsKey("t3cenajednnetto")) {
				log.warn("W zmiennej mapie filteredActivityMap brakuje zmiennej t3cenajednnetto. Pomijamy dalsza analize faktury korekty");
				return;
			}		
			Object cenaJdTabBuf = filteredActivityMap.get("t3cenajednnetto");
			if (cenaJdTabBuf == null)	{			
				log.debug("W rekordach nie podano ceny jednostkowej");
			} else {
				cenaJdTab = cenaJdTabBuf.toString().split(";");
			}	
			
			if(!filteredActivityMap.containsKey("t3wartoscnetto")) {
				log.warn("W zmiennej mapie filteredActivityMap brakuje zmiennej t3wartoscnetto. Pomijamy dalsza analize faktury korekty");
				return;
			}	
			Object kwotaNettoBuf = filteredActivityMap.get("t3wartoscnetto");
			if (kwotaNettoBuf == null) {			
				log.debug("W rekordach nie podano wartości netto. Pomijamy dalszą analize faktury korekty");			
				return;
			}else {
				kwotaNettoTab = kwotaNettoBuf.toString().split(";", -1);
			}		
			
			double sumKwotaNettoKorekty = 0;
			
			String t3cenajednnetto = "";
			String t3wartoscnetto = "";
			// Each value and unit price is negated and rebuilt into a semicolon list, e.g. values
			// -100;-20.5 become 100.0;20.5. Empty entries count as 0. Prices are split without a
			// limit, so trailing empties vanish; the length check gives those positions 0, keeping
			// both lists as long as the value list.
			for (int i = 0; i < kwotaNettoTab.length; i++) {
				double kwotaNetto = 0;
				if( kwotaNettoTab[i].compareTo("") != 0 ) { 
					kwotaNetto =  (-1.0) * Double.valueOf(kwotaNettoTab[i]);
				}
				sumKwotaNettoKorekty += kwotaNetto;
				
				double cenaJd = 0;
				
				if(cenaJdTab != null) {
					if(cenaJdTab.length > i) {
						if(cenaJdTab[i].compareTo("") != 0){
							cenaJd = (-1.0) * Double.valueOf(cenaJdTab[i]);	
						}		
					}
				}
				
				if(i<kwotaNettoTab.length-1) {
					t3wartoscnetto = t3wartoscnetto + kwotaNetto + ";";
					t3cenajednnetto = t3cenajednnetto + cenaJd + ";";
				} else {
					t3wartoscnetto = t3wartoscnetto + kwotaNetto;
					t3cenajednnetto = t3cenajednnetto + cenaJd;
				}						
			}
			
			log.debug("NEW t3cenajednnetto: " + t3cenajednnetto);
			log.debug("NEW t3wartoscnetto: " + t3wartoscnetto);
			//mapa z wartosciami z przeciwnym znakiem
			filteredActivityMap.put("t3cenajednnetto", t3cenajednnetto);
			filteredActivityMap.put("t3wartoscnetto", t3wartoscnetto);
										
			double kwnetto = Double.valueOf(conntextMap.get("kwnetto").toString());
			
			log.debug("Suma wartosci netto korekty z tabeli faktury pierwotnej z przeciwnym znakiem: " + sumKwotaNettoKorekty);
			log.debug("Kwota netto z naglowka faktury: " + kwnetto );
			
			int kierunekProcesu = 0;
			// Both amounts are rounded to 2 places before comparing. For example, flipped lines 100.0 and 23.5
			// sum to 123.5, which equals a header of 123.5 and goes to 7. A sum off only by binary
			// rounding still counts as equal; any other difference goes to 5.
			if(P00031Util.Round(kwnetto, 2) == P00031Util.Round(sumKwotaNettoKorekty, 2)) {
				log.debug("Kwotna netto z naglowka jest rowna sumie kwot KOR z tabeli linie faktury. Kopiuje linie NPZ KOR do tabeli linie fak");				
				// On a match every key of the filtered map, including the flipped lists,
				// overwrites the context.
				conntextMap.putAll(filteredActivityMap); 
				kierunekProcesu = 7;
			}
			else {
				log.debug("Wartosci nie sa rowne. Nie kopiujemy tabeli linie FAKTURY");
				kierunekProcesu = 5;
			}
			
			// ksiegowoscCentralna people are fetched for both routes but stored only for 7.
			String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("ksiegowoscCentralna", spolkaStr, sProcessId);
			
			//Przypisanie pracownika spolki
			String pracownikSpolki = processData.get("weryfikujacy3").toString();
			// The verifier stored as weryfikujacy3 on the original process is reused; an empty
			// value falls back to every pracownikSpolki of the company, and a missing variable
			// throws and is rethrown.
			if(pracownikSpolki.compareTo("") == 0 ) {
				log.debug("Nie pobrano weryfikujacego z faktury oryginalnej. Pobieramy wszystkich o roli pracownikSpolki");							
				pracownikSpolki = P0031GetWindykator.PobierzOsobyPoRoli("pracownikSpolki", spolkaStr, sProcessId);
			}
			
			String kancelariaSpolki = P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolkaStr, sProcessId);
			
			String assignment = "";
			
			// Route 7 assigns the accountants and records all three role fields; route 5 assigns
			// the company worker. Both set kierunek, so execute skips its own direction step.
			if(kierunekProcesu == 7) {
				if(assignment.compareTo("") == 0) {				
					conntextMap.put("assignment", ksiegowy);
				}
				conntextMap.put("ksiegowy",ksiegowy);
				conntextMap.put("weryfikujacy3",pracownikSpolki);
				conntextMap.put("weryfikujacy2",kancelariaSpolki);
				conntextMap.put("kierunek", "7");
				log.debug("Pobranie ksiegowych: " + ksiegowy);
				log.debug("Pobranie pracownikow spolki: " + pracownikSpolki);
				log.debug("Pobranie pracownikow kancelarii spolki: " + kancelariaSpolki);	
				log.debug("Proces zostanie przeslany do zadania: 7. Weryfikacja i księgowanie faktury w IFS");
			}
					
			if(kierunekProcesu == 5) {
				if(assignment.compareTo("") == 0) {				
					conntextMap.put("assignment", pracownikSpolki);
				}
				conntextMap.put("weryfikujacy3", pracownikSpolki);
				conntextMap.put("weryfikujacy2", kancelariaSpolki);
				conntextMap.put("kierunek", "5");
				log.debug("Pobranie pracownikow kancelarii spolki: " + kancelariaSpolki);	
				log.debug("Proces zostanie przeslany do zadania: 5. Weryfikacja w spółce (bez ZZ), do: " + assignment);
			}			
												
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw e;
		}
	}		 
		 
		 
    /**
     * Pobiera z IFS ilosc i wartosc otwartych pozycji PZ dostawcy, zsumowane po ADVICE_ID
     * @param integration
     * @param connection
     * @param spolka
     * @param nrDostawcy
     * @param waluta 
     * @return
     * @throws SQLException
     * @throws Exception
     */
 	private static HashMap<String,double[]> getAdviceId_iloscWartosc(Integration integration,Connection connection, String spolka,String nrDostawcy, String waluta) throws SQLException, Exception {
		HashMap<String,double[]> result = new HashMap<String,double[]>();
		// The template for the active IFS version has placeholders for supplier, company and
		// invoice currency; each value has apostrophes doubled before substitution.
		String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, dane do parowania - 1", integration.getIfsVersion());//pobieramy zapytanie bazodanowe
		query = query.replace("@nr_dostawcy@", StringUtils.replace(nrDostawcy, "'", "''"));
		query = query.replace("@spolka@", StringUtils.replace(spolka, "'", "''"));
		query = query.replace("@WALUTA_Z_FAKTURY@", StringUtils.replace(waluta, "'", "''"));
		log.debug("Finalna postać zapytania które zostanie wykonane na bazie IFS w funkcji getAdviceId_iloscWartosc : " + query);
		// The query runs on the caller's connection, which the caller releases.
		List<Map<String, String>> queryResult = integration.executeQuery(connection, query);
		
		// Each row's value is quantity times unit price rounded to 2 places; rows are summed per
		// ADVICE_ID and the sums rounded to 4 places. E.g. rows 2 at 10.25 and 3 at 5 under one id
		// give 20.5 and 15, so [5, 35.5]. Only NumberFormatException is caught, so a row with
		// non-numeric text is skipped.
		for(int i=0;i<queryResult.size();i++){
			String adviceId = queryResult.get(i).get("ADVICE_ID");
			String ilosc = queryResult.get(i).get("ILOSC");
			String cenaJ = queryResult.get(i).get("CENAJ");
			double dIlosc = 0;
			double dWartosc = 0;
										
			try{
				dIlosc = Double.valueOf(ilosc);
				double cenaj = Double.valueOf(cenaJ);
														
				dWartosc = Double.valueOf(dIlosc*cenaj);
				dWartosc = P00031Util.Round(dWartosc, 2);
					
			} catch (NumberFormatException e) {
				log.error(e.getMessage(),e);												
				continue;
			}
			double[] ilosc_wartosc = new double[] {dIlosc, dWartosc};
			double[] oldVal = result.get(adviceId);
			if(oldVal != null){
				ilosc_wartosc[0] = ilosc_wartosc[0]+oldVal[0];
				ilosc_wartosc[1] = ilosc_wartosc[1]+oldVal[1];
			}
			ilosc_wartosc[0] = P00031Util.Round(ilosc_wartosc[0], 4);
			ilosc_wartosc[1] = P00031Util.Round(ilosc_wartosc[1], 4);
								
			result.put(adviceId, ilosc_wartosc);
		}
			
		return result;
	}
	
 	
	private static ArrayList<HashMap<String, String>> getAdviceIdPos(Integration integration, ArrayList<String> adviceIdList, String spolka, String nrDostawcy) throws Exception{
		String adviceIdInArg = "'";
		ArrayList<HashMap<String, String>> returnResult = null;
		
		log.debug("Zbudowanie argumentu dla wyrazenia SQL in(args)");
		for(int i=0; i<adviceIdList.size(); i++) {
			adviceIdInArg = adviceIdInArg + StringUtils.replace(adviceIdList.get(i), "'", "''");
			if(i == adviceIdList.size()-1) {
				adviceIdInArg = adviceIdInArg.concat("'");
			} else {
				adviceIdInArg = adviceIdInArg.concat("', '");
			}	
		}
		
		log.debug("SQL in(args). args = " + adviceIdInArg);
		
		String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, pobierz pz po adviceId", integration.getIfsVersion());//pobieramy zapytanie bazodanowe
		query = query.replace("@nr_dostawcy@", StringUtils.replace(nrDostawcy, "'", "''"));
		query = query.replace("@spolka@", StringUtils.replace(spolka, "'", "''"));
		query = query.replace("@inargs@", adviceIdInArg);
		log.debug("query:" + query);
		// Unlike the aggregate queries, this one runs through executeQuery without a shared
		// connection.
		List<Map<String, String>> queryResult = integration.executeQuery(query);
		returnResult = new ArrayList<HashMap<String, String>>();
		for (Map<String, String> map : queryResult) {
			HashMap<String, String> oneHashMap = new HashMap<String, String>();
			oneHashMap.putAll(map);
			log.debug("map:" + map.toString());
			returnResult.add(oneHashMap);
		}
		
		return returnResult;
	}

	
	/**	
	 * Pobiera z IFS ilosc i wartosc otwartych pozycji PZ dostawcy, zsumowane po INV_DOC_NO
	 * @param integration
	 * @param connection
	 * @param spolka
	 * @param nrDostawcy
	 * @param waluta 
	 * @return
	 * @throws SQLException
	 * @throws Exception
	 */
	private static HashMap<String,double[]> getInvDocNo_iloscWartosc(Integration integration,Connection connection, String spolka,String nrDostawcy, String waluta) throws SQLException, Exception {
		// Same aggregation as getAdviceId_iloscWartosc but keyed by INV_DOC_NO; for IFS9 the
		// company symbol is first converted with getIFSCompany.
		HashMap<String,double[]> result = new HashMap<String,double[]>();
			String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, dane do parowania - 2", integration.getIfsVersion());//pobieramy zapytanie bazodanowe
			if(integration instanceof IntegrationIFS9) {
				spolka = com.valdador.client.integration.ifs.Tools.getIFSCompany(spolka);
			}
			query = query.replace("@nr_dostawcy@", StringUtils.replace(nrDostawcy, "'", "''"));
			query = query.replace("@spolka@", StringUtils.replace(spolka, "'", "''"));
			query = query.replace("@WALUTA_Z_FAKTURY@", StringUtils.replace(waluta, "'", "''"));
			log.debug("Finalna postać zapytania które zostanie wykonane na bazie IFS w funkcji getAdviceId_iloscWartosc : " + query);
			List<Map<String, String>> queryResult = integration.executeQuery(connection, query);
			
			for(int i=0;i<queryResult.size();i++){			
				String invDocNo = queryResult.get(i).get("INV_DOC_NO");
				String ilosc = queryResult.get(i).get("ILOSC");
				String cenaJ = queryResult.get(i).get("CENAJ");
				double dIlosc = 0;
				double dWartosc = 0;
											
				try{
					dIlosc = Double.valueOf(ilosc);
					double cenaj = Double.valueOf(cenaJ);
					dWartosc = Double.valueOf(dIlosc*cenaj);
					dWartosc = P00031Util.Round(dWartosc, 2);
				} catch (NumberFormatException e) {
					log.error(e.getMessage(),e);			
					continue;
				}
				double[] ilosc_wartosc = new double[] {dIlosc, dWartosc};
				double[] oldVal = result.get(invDocNo);
				if(oldVal != null){
					ilosc_wartosc[0] = ilosc_wartosc[0]+oldVal[0];
					ilosc_wartosc[1] = ilosc_wartosc[1]+oldVal[1];
				}
				ilosc_wartosc[0] = P00031Util.Round(ilosc_wartosc[0], 4);
				ilosc_wartosc[1] = P00031Util.Round(ilosc_wartosc[1], 4);
									
				result.put(invDocNo, ilosc_wartosc);
			}
				
			return result;
		}
		
	 /**
	  * Builds the same quoted IN list as getAdviceIdPos for INV_DOC_NO values, converts the
	  * company for IFS9, and copies each row of the positions template into its own HashMap.
	  */
	 private static ArrayList<HashMap<String, String>> getInvDocNoPos(Integration integration, ArrayList<String> invDocNo, String spolka, String nrDostawcy) throws Exception{
		 

			String invDocNoArg = "'";
			ArrayList<HashMap<String, String>> returnResult = null;
			
			log.debug("Zbudowanie argumentu dla wyrazenia SQL in(args)");
			for(int i=0; i<invDocNo.size(); i++) {
				invDocNoArg = invDocNoArg + StringUtils.replace(invDocNo.get(i), "'", "''");
				if(i == invDocNo.size()-1) {
					invDocNoArg = invDocNoArg.concat("'");
				} else {
					invDocNoArg = invDocNoArg.concat("', '");
				}	
			}
			
			log.debug("SQL in(args). args = " + invDocNoArg);
			
			String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, pobierz pz po invDocNo", integration.getIfsVersion());//pobieramy zapytanie bazodanowe
			if(integration instanceof IntegrationIFS9) {
				spolka = com.valdador.client.integration.ifs.Tools.getIFSCompany(spolka);
			}
			query = query.replace("@nr_dostawcy@", StringUtils.replace(nrDostawcy, "'", "''"));
			query = query.replace("@spolka@", StringUtils.replace(spolka, "'", "''"));
			query = query.replace("@inargs@", invDocNoArg);
			List<Map<String, String>> queryResult = integration.executeQuery(query);
			returnResult = new ArrayList<HashMap<String, String>>();
			for (Map<String, String> map : queryResult) {
				HashMap<String, String> oneHashMap = new HashMap<String, String>();
				oneHashMap.putAll(map);
				returnResult.add(oneHashMap);
			}
			
			return returnResult;
		}

		 
	/**
	 * Decides which PZ groups cover each invoice unit. For every unit it first looks for one group
	 * equal to the target, then for combinations of two or more smaller groups whose rounded sums
	 * equal it. It returns the matched keys of all units, an empty list when some unit has no fit
	 * or time ran out without permission, and null when any unit has two fits.
	 */
	private static ArrayList<String> paruj(HashMap<String, double[]> jednostkaSzukana_IloscWartosc, HashMap<String,double[]> argumentyParowania_iloscWartosc,boolean sprawdzWartosc, boolean sprawdzIlosc) throws Exception 
	{
		ArrayList<String> podpieteArg = new ArrayList<String>();
		boolean wystepujeKilkaKombinacji = false;

		try {		
			// przejscie po poszukiwanych rodzajach jednostek miar
			Object[] keys = jednostkaSzukana_IloscWartosc.keySet().toArray();
			// Units are processed in HashMap order; matched keys accumulate in podpieteArg across
			// units.
			for (int i = 0; i < keys.length; i++) 
			{
				String jednostka = keys[i].toString();
				log.debug("Proba parowania dla : ".concat(jednostka));
				boolean parowaniePoprawne = false;
				boolean przekroczonoMaksymalnyCzasParowania = false;
				
				double[] iloscWartosc = jednostkaSzukana_IloscWartosc.get(keys[i]);
				// Targets are rounded like the PZ sums: quantity to 4 places, value to 2.
				double iloscSzukana = P00031Util.Round(iloscWartosc[0], 4);						
				
				double wartoscSzukana = P00031Util.Round(iloscWartosc[1], 2);
				
				log.debug("Ilosc szukana: " + iloscSzukana + " Wartosc szukana: " + wartoscSzukana);
																				
				
				//filtrowanie pz dla 1 z n
				HashMap<String, double[]> filtrPzIloscWartosc = new HashMap<String, double[]>();
				Object[] argKeys = argumentyParowania_iloscWartosc.keySet().toArray();
				log.debug("Sprawdzam kombinacje pz 1 z n");
											
				// Single-group pass. A group with value 0 is ignored. A group strictly below the
				// target on every checked measure becomes a combination candidate; one equal on
				// every checked measure is a direct match. A second direct match makes the unit
				// ambiguous.
				for (int j = 0; j < argKeys.length; j++) {
					String argKey = argKeys[j].toString();
							
					double[] iloscWartoscArg = argumentyParowania_iloscWartosc.get(argKey); 
					double iloscArg = iloscWartoscArg[0]; 
					double wartoscArg = iloscWartoscArg[1];
					
					if(wartoscArg == 0){
						log.debug("Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg + " - Pomijamy");												
					} 
					else if( (sprawdzWartosc && !sprawdzIlosc && wartoscArg < wartoscSzukana) || (!sprawdzWartosc && sprawdzIlosc && iloscArg < iloscSzukana) || 
							(sprawdzWartosc && sprawdzIlosc && iloscArg < iloscSzukana && wartoscArg < wartoscSzukana) ) {
						filtrPzIloscWartosc.put(argKey.toString(), iloscWartoscArg);
						log.debug("Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg);
					} 
					else if((sprawdzWartosc && !sprawdzIlosc && wartoscArg == wartoscSzukana) || (!sprawdzWartosc && sprawdzIlosc && iloscArg == iloscSzukana) ||
							(sprawdzWartosc && sprawdzIlosc && iloscArg == iloscSzukana && wartoscArg == wartoscSzukana)){
						if(parowaniePoprawne) {
							log.debug("System znalazl kolejna pasujaca kombinacje. Pomijamy parowanie");
							wystepujeKilkaKombinacji = true;
							podpieteArg.clear();
							break;
						}
						
						parowaniePoprawne = true;
						log.debug("ZNALEZIONO PASUJACA LINIE PZ DLA = ".concat(jednostka) + ". Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg);
						podpieteArg.add(argKey);
					}
					else {
						log.debug("Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg + " - Pomijamy");												
					}
				}//for j
													
				if(wystepujeKilkaKombinacji) {
					return null;
				}
				
				log.debug("Ograniczono liczbe pz do : ".concat(String.valueOf(filtrPzIloscWartosc.size())));	
				
				//SPRAWDZANIE KOMBINACJI LINII PZ					
				
				log.debug("Sprawdzam kombinacje pz 1 z n");
				
				// The timeout clock starts per unit, just before the combination search, and is
				// checked at every 1000th combination of each size.
				Date startDate = new Date( );
				
				//Pobranie konfiguracji
				log.debug("Pobranie ilosci minut po ktorych zostanie przerwane parowanie");
				// procFakConfig row 7 holds the limit in minutes; no row or a non-integer value
				// keeps 5.
				int iloscMinut = 5;
				List<Record> records1 = VRecord.getRecordsWhere("procFakConfig", "configId", "7");
				String configVal = "";
				if(records1.size() > 0) {
					Record rec = records1.get(0);
					if(rec != null) { 
						configVal = records1.get(0).getValue("configVal").toString();	
						try {
							iloscMinut = Integer.valueOf(configVal);
						} catch (Exception e) {
							log.error(e.getMessage());				
						}
					} 
				} else {
					log.debug("Brak ustawien dla Maksymalny czas parowania w minutach. Przyjęto 5min");
				}
				log.debug("Maksymalna ilosc minut parowania: " + iloscMinut);
				
				
				// Combinations use only candidates below the target, with sizes from 2 up to all
				// candidates. The count grows as 2 to the number of candidates: 20 candidates
				// already give over a million subsets, which the time limit bounds.
				Object[] pzKeys = filtrPzIloscWartosc.keySet().toArray();
					for (int j = 2; j <= pzKeys.length; j++) {
						log.debug("Sprawdzam kombinacje pz " + String.valueOf(j) + " z " + String.valueOf(pzKeys.length));
						// Each int[] the generator yields is a set of indexes into pzKeys.
						CombinationGenerator cg = new CombinationGenerator(pzKeys.length, j);
						int iloscKombinacji = 0;
						for (int[] combination : cg) {
							iloscKombinacji++;
							
							// With iloscMinut 5 the limit is 300000 ms; crossing it stops the
							// current size and, after the checks below, all larger sizes.
							if (iloscKombinacji % 1000 == 0) {
								Date currDate = new Date( );
								if(currDate.getTime() - startDate.getTime() > (iloscMinut*60*1000)) {
									log.debug("Przerwano probe parowania. Przekroczon czas " + iloscMinut + " minut");
									przekroczonoMaksymalnyCzasParowania = true;							
									break;
								}
							}
																								
							// Quantities are always summed, values only when sprawdzWartosc is
							// set; the test below compares only the checked measures.
							double sumIlosc = 0;
							double sumWartosc = 0;
							for (int k : combination) {
								double[] iloscWartoscArg = filtrPzIloscWartosc.get(pzKeys[k]);
								sumIlosc = sumIlosc + iloscWartoscArg[0];
								if(sprawdzWartosc) {
									sumWartosc = sumWartosc + iloscWartoscArg[1];
								}
							}

							// Sums are rounded (value to 2 places, quantity to 4) before the exact == test, because
							// adding doubles leaves binary noise. For example, 0.1 + 0.2 rounds to
							// 0.30 and matches a target of 0.30.
							sumWartosc = P00031Util.Round(sumWartosc, 2);
							sumIlosc = P00031Util.Round(sumIlosc, 4);
							
							// A fit adds all its keys. If the unit already had a fit, from the
							// single pass or an earlier combination, the result becomes ambiguous
							// and the list is cleared. E.g. target 10/100 with groups A 4/40, B
							// 6/60, C 3/30: A+B fits, while A+C, B+C and A+B+C do not, so A and B
							// are matched.
							if( (sprawdzWartosc && !sprawdzIlosc && sumWartosc == wartoscSzukana) || (sprawdzWartosc && sprawdzIlosc && sumIlosc == iloscSzukana && sumWartosc == wartoscSzukana) || (!sprawdzWartosc && sprawdzIlosc && sumIlosc == iloscSzukana)  )
							{
								log.debug("ZNALEZIONO PASUJACA KOMBINACJE LINII PZ DLA JEDNOSTKI = ".concat(keys[i].toString()));
								log.debug("Pz których suma daje szykana wartosc:");
								
								for (int k : combination) {
									double[] iloscWartoscArg = filtrPzIloscWartosc.get(pzKeys[k]);
									log.debug("Ilosc: " + iloscWartoscArg[0] + ", Wartosc: " + iloscWartoscArg[1]);
									podpieteArg.add(pzKeys[k].toString());
								}
								
								//aktywowanie modulu proby kolejnego parowania
								if (!parowaniePoprawne) {
									parowaniePoprawne = true;
								} else {
									log.debug("System znalazl kolejna pasujaca kombinacje. Pomijamy parowanie");
									wystepujeKilkaKombinacji = true;
									podpieteArg.clear();
									break;
								}							
							}
						}
						log.debug("Sprawdzono ".concat(String.valueOf(iloscKombinacji)) + " kombinacji");
						
						if(wystepujeKilkaKombinacji) {
							log.debug("Wystepuje kilka kombinacji. Przerywamy sprawdzanie");
							return null;
						}
						
						if(przekroczonoMaksymalnyCzasParowania) {
							break;
						}
					}//for j
					
					//Sprawdzenie czy parowanie udalo sie poprawnie
					if (!parowaniePoprawne) {
						// A unit without any fit empties the list and stops, so a partial match
						// across units is never returned.
						log.debug("Nie udało się sparować dla jednostki: " + jednostka + " Przerywamy parowanie");
						podpieteArg.clear();						
						return podpieteArg;
						
					} 
					
					// A match found before the timeout is kept only when config 8 equals TAK.
					// Without a config 8 row the whole pairing is discarded, as for an unmatched
					// unit, and the timeout status is left for the callers. The callers do not
					// overwrite that status with their generic failure text.
					if(przekroczonoMaksymalnyCzasParowania && parowaniePoprawne) {
						
						log.debug("Pobranie parametru 'Paruj pomimo przekroczenia czasu TAK/NIE'");
						List<Record> records2 = VRecord.getRecordsWhere("procFakConfig", "configId", "8");
						String parujPomimoPrzekorczeniaCzasu = "";
						if(records2.size() > 0) {
							Record rec = records2.get(0);
							if(rec != null) { 
								parujPomimoPrzekorczeniaCzasu = records2.get(0).getValue("configVal").toString();
							}	
						} else {
							log.debug("Brak ustawien. Przyjmujemy: Nie paruj pomimo przekroczenia czasu");
							parujPomimoPrzekorczeniaCzasu = "NIE";
						}
						
						if(parujPomimoPrzekorczeniaCzasu.compareToIgnoreCase("TAK") == 0) {
							log.debug("Parujemy pomimo przekroczenia maksymalnego czasu parowania");
							
						} else {
							log.debug("NIE parujemy. Przekroczono maksymalny czas parowania");	
							statusParowania.set("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania");
							podpieteArg.clear();
							return podpieteArg;
						}
					}
			}
										

			// Reached only when every unit has a fit within the time limit, or a late fit is
			// allowed by row 8.
			return podpieteArg;
		} catch (Exception e) {
			throw e;
		}
				
	}
	
			
	 /**
	  * Reports whether another process, other than processId and not in state 1000010, has the
	  * same invoice number, company and supplier with datfak in the same year. The year is the
	  * first part of the date split on dashes when there are three parts and it has four
	  * characters; otherwise no query runs and the result is false.
	  */
	 public static boolean validateInvoiceNumber(String invoiceProcessTableName,String processId,String invoiceNumber,String supplierId,String invoiceDate, String company) throws Exception {
			
		 log.debug("Wykonuję funkcje validateInvoiceNumber");
	     log.debug("W parametrach funkcji przekazane zostały zmienne invoiceProcessTableName: " + invoiceProcessTableName + "processId : " + processId + "invoiceNumber :" + invoiceNumber + "supplierId :" + supplierId+"invoiceDate"+invoiceDate);
		 boolean invoiceExists = false;
	     String[] invoiceDateArr;
	     String invoiceYear = null;
	        
	     if (invoiceDate != null){
			invoiceDateArr = invoiceDate.split("-");
			if(invoiceDateArr.length == 3){
		    	 if(invoiceDateArr[0] != null && invoiceDateArr[0].length() == 4){
			    	    invoiceYear = invoiceDateArr[0];
		    	 }
		    }
	     }
	        
	     if (invoiceYear != null){
	         // Backslashes are doubled before apostrophes, e.g. A\B'1 becomes A\\B''1.
	         if(invoiceNumber.contains("\\")){
	        	 log.debug("Wykryto backslash w numerze faktury. Zastępuje go podwójnym backslashem w celu uniknięcia błędu w trakcie wykonywania zapytania do bazy");
	        	 invoiceNumber = invoiceNumber.replace("\\", "\\\\");
	        	 log.debug(invoiceNumber);
	         }
	         // apostrofy w wartosciach sa podwajane, aby nie zmienialy tresci zapytania
	         invoiceNumber = StringUtils.replace(invoiceNumber, "'", "''");
	         processId = StringUtils.replace(processId, "'", "''");
	         company = StringUtils.replace(company, "'", "''");
	         supplierId = StringUtils.replace(supplierId, "'", "''");
	         // The table name is inserted unquoted; the year filter matches datfak text beginning
	         // with the four-digit year and a dash. LIMIT 1 caps the result at one row, and only
	         // its emptiness is tested.
	         String selectInvoiceProcesses_SQLQuery = new StringBuilder()	                        				                        		
	            								.append("SELECT DISTINCT pm_idx_zlom_fak.processId, processes.id  FROM ")
	            								.append(invoiceProcessTableName)
	            								.append(" INNER JOIN processes ON ")
	            								.append(invoiceProcessTableName)
	            								.append(".processId=processes.id")
	            								.append(" WHERE")
	            								.append(" processes.state!=1000010 ")
	            								.append(" AND processId != '")
	            								.append(processId)
	            								.append("'")
	            								.append(" AND nrfak = '")
	            								.append(invoiceNumber)
	            								.append("'")
	            								.append(" AND spolka = '")
	            								.append(company)
	            								.append("'")
	            								.append(" AND dostawca= '")
	            								.append(supplierId)
	            								.append("'")
	            								.append(" AND datfak LIKE '")
	            								.append(invoiceYear)
	            								.append("-%'")
	            								.append("LIMIT 1")			
	            								.toString();
	         
	         log.debug("Przechodzę do zapytania sprawdzającego czy proces dla faktury o danym numerze, dostawcy i roku zostal juz utworzony");
	         log.debug(selectInvoiceProcesses_SQLQuery);
	         log.debug("Ilosc wierszy zwrocomnych przez : selectInvoiceProcesses_SQLQuery " + String.valueOf(P00031Util.executeQuery(selectInvoiceProcesses_SQLQuery).size()));
	         // A non-empty result means a duplicate exists.
	         if((P00031Util.executeQuery(selectInvoiceProcesses_SQLQuery).size()) == 0)
		      {
		         log.debug("Funkcja validateInvoiceNumber zwraca : false w systemie nie istnieje faktura o takich danych");	
		    	 invoiceExists = false;
		      }else{
		    	 log.debug("Funkcja validateInvoiceNumber zwraca : true - w systemie istnieje faktura o takich danych");	
		    	 invoiceExists = true;
		      }
	        	
	        	
	     	}
			return invoiceExists;
		}
	 
	 
	 /**
	  * Stores a process comment for the given process and activity under user admin with the
	  * current time; execute and the pairing methods use it to surface failures without stopping.
	  */
	 public static void addComment(String processId,String activityId,String message) {
		 log.debug("Wykonuje funkcje addComment");		 	    
		 
		 CommentService commentService = ServiceFactory.getCommentService();     
	     Comment comment = new Comment();
	     comment.setActivityId(activityId);
	     comment.setProcessId(processId);
	     comment.setTimestamp((new Date( )).getTime());
	     comment.setUserId("admin");
	     comment.setComment(message);
	     commentService.createComment(comment);
	     log.debug("Funkcja addComment została wykonana poprawnie");
		 
	 }
	 
	 /**
	  * Resolves each role id within the package and definition of the given process, then collects
	  * every user holding it. A user with several of the listed roles appears once per role, since
	  * duplicates are not removed.
	  */
	 private static List<User> getUsersWithRole(List<String> rolesId, String sProcessId) throws Exception{

		List<User> users = new ArrayList<User>();
			
		ProcessService processService = ServiceFactory.getProcessService();
		String processDefId, packageId;        
			
		// Get Process package Id and process definition Id to find Role in WorkflowService
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(sProcessId, "processDefinition");
		// The process is loaded with its processDefinition, which supplies the package and
		// definition ids that role ids are scoped by.
		ProcessDefinition processDef = process.getProcessDefinition();
		packageId = processDef.getPackageId();
		processDefId = processDef.getProcessDefinitionId();
			        
		RoleService rs = ServiceFactory.getRoleService(); 
			
		for(int i =0; i < rolesId.size(); i++) {
			String sCurrentRoleId = rolesId.get(i);
			Role role = rs.getRole(packageId, processDefId, sCurrentRoleId);
			UserFinder uf = FinderFactory.getUserFinder();
			Long lRoleId = role.getId();
			List<User> uCurrentUserList = new ArrayList<User>();
			uCurrentUserList = uf.findByRoleId(lRoleId);
			for(int j = 0;j < uCurrentUserList.size();j++)
				users.add(uCurrentUserList.get(j));
		}
			    
		return users;
	  }
		
	 
	 /**
	  * Queries, through a Hibernate criteria, users having a position role among rolesId and a
	  * position unit whose symbol is the unit's own or one of its sub-units'. DISTINCT_ROOT_ENTITY
	  * folds the duplicate rows produced by the joins, so each user appears once.
	  */
	 private static List<User> getUsersWithRoleAndOu(OrganizationalUnit ou, List<String> rolesId) throws Exception {
		 List<String> ouSymbols = getSubOuSymbols(ou);
		 DetachedCriteria dc = DetachedCriteria.forClass(User.class);

		 // Groups and positions are fetched with the users by join; the role and unit aliases use
		 // left outer joins, and the IN restrictions then keep only matching rows.
		 dc.setFetchMode("groups", FetchMode.JOIN);
		 dc.setFetchMode("positions", FetchMode.JOIN);
		 dc.createAlias("positions.roles", "roles",
		 JoinType.LEFT_OUTER_JOIN);
		 dc.add(Restrictions.in("roles.roleId", rolesId));

		 dc = dc.createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
		 dc.add(Restrictions.in("organizationalUnit.symbol", ouSymbols));

		 dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		 UserFinder uf = FinderFactory.getUserFinder();

		 return uf.findByCriteria(dc, null, null, true);
	}

	 /**
	  * Returns the unit's own symbol followed by the symbols of the sub-units the finder reports
	  * for its id.
	  */
	 private static List<String> getSubOuSymbols(OrganizationalUnit ou) throws Exception {
		 List<String> ouSymbols = new ArrayList<String>();

		 OrganizationalUnitFinder ouf = FinderFactory
		 .getOrganizationalUnitFinder();
		 List<OrganizationalUnit> subOus = ouf
		 .getSubOrganizationalUnits(ou.getId());

		 ouSymbols.add(ou.getSymbol());
		 for (OrganizationalUnit subOu : subOus) {
			 ouSymbols.add(subOu.getSymbol());
		 }

		 return ouSymbols;
	 }
	 
}//class
