/*
 * Decides, inside an invoice workflow step, whether acceptance and authorization of an invoice can
 * be automatic, and which users should authorize and accept its payment. execute reads the process
 * context map and runs an ordered chain of rules: PZ tolerance, KOR pseudocodes, employee code,
 * zero gross value, payment method, forwarding lines and NPZ net limits from pof_limity. Most
 * rules are skipped once an earlier one has set the flags. If no rule fires, approvers come from
 * the completed purchase-order process found by findProcess, or from a virtual table plus
 * getSuperior. A finally block writes the flags, assignment, users and action back into the same
 * context map.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PobranieDanychDotSciezkiAkcKsiegowej {
	
	public static Logger log = Logger.getLogger(PobranieDanychDotSciezkiAkcKsiegowej.class);
	
	public static final String V_TABLE_NAME = "pof_limity";
	/**
	 * Column 0 is the filter key for the company; column 1 holds the percent limit and column 2
	 * the PLN amount limit read by rule 7.
	 */
	public static final String V_TABLE_COLUMNS[] = { "spolka", 
													 "wartosc_procentowa", 
													 "wartosc_pln"};

	/**
	 * Only the_value of processId and activityId is read; the method returns nothing and reports
	 * its decision solely through the process context keys written in the finally block.
	 */
	public static void execute(AppParameter processId,
			AppParameter activityId,
			AppParameter transaction) {
		log.trace("************************* PobranieDanychDotSciezkiAkcKsiegowej execute() ********************");
		
		// String form of the process id, passed to every adminProc role lookup.
		String sProcessId = String.valueOf(processId.the_value);
		// Defaults to "do platnosci"; becomes "do autoryzacji" only when no automatic rule fires,
		// and "blad" when an exception is caught.
		String akcja = "do platnosci";
		String assignment = "";
		String autoryzujacyDoPlatnosci = "";
		String akceptujacyDoPlatnosci = "";
		boolean automatycznaAkceptacja = false;
		boolean automatycznaAutoryzacja = false;
		
		// The map is both the input and the output: it is modified in finally and then saved back
		// with setProcessContext.
		Map <String, Object> conntextMap = ServiceFactory.getProcessService().getProcessContext(processId.the_value.toString());
		if(conntextMap==null){		
			log.error("Blad podczas pobierania conntextMap");
			// Returning here happens before the try, so the finally block does not run and nothing
			// is written to the context.
			return;
		}
		
		try{
			
			//pobranie zmiennych
			String spolka = conntextMap.get("spolka").toString();
			
			//Ocena parowania PZ z faktura
			log.debug("Sprawdzenie czy faktura powinna zostac automatycznie zaakceptowana, zautoryzoana");
			List<PzData> pzList = DbFunction.getPzDataForProcess(processId.the_value.toString());
				
			boolean zmienianoPz = false;
			// One PZ row over tolerance is enough; e.g. flags [false, true, false] stop at index 1
			// with true. A null or empty list is also treated as changed, so rule 1 cannot pass
			// without PZ data.
			if(pzList!=null && pzList.size()>0){
				for (int i = 0; i < pzList.size(); i++) {
					zmienianoPz = pzList.get(i).getPrzekroczonaTolerancja();
					if(zmienianoPz){
						//jesli jeden przekracza to nie ma sensu szukac dalej
						break;
					}
				}
			}
			else{
				zmienianoPz = true;
			}
			
			if(zmienianoPz==false){
				String pseudokody = conntextMap.get("t3pseudo").toString();
				// The -1 limit keeps trailing empty fields, so "A;;" gives three elements and
				// positions stay aligned with the t3typlinii array.
				String[] pseudokodyTab = pseudokody.split(";", -1);
				
				String typLinii = conntextMap.get("t3typlinii").toString();
				String[] typLiniiTab = typLinii.split(";", -1);
				
				boolean pseudokodKor = true;
				// pseudokodyTab is indexed by line-type position, so both context strings must
				// have the same number of fields; a shorter pseudocode list throws and ends in the
				// catch block with akcja "blad".
				for (int i = 0; i < typLiniiTab.length; i++) {
					//linie niepasujace - wychodzimy z petli
					if(typLiniiTab[i].compareToIgnoreCase("NPZ")==0){
						//jesli nazwa pseudokodu nie zawiera "KOR" to linia jest niepasujaca
						if(!(pseudokodyTab[i].indexOf("KOR")!=-1)){
							pseudokodKor = false;
							break;
						}
					}
				}
				
				if(pseudokodKor){
					log.debug("1. Faktura jest sparowana bez zmian, a linie faktury są rozpisane w całości PZ lub na NPZ o pseudokodach = KOR%. Automatyczna akcetpacja i autoryzacja");
					//akceptacja i autoryzacja
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
			}
			
			
			// The empty branch is the gate used throughout: each following rule runs only while
			// both flags are still false.
			if(automatycznaAkceptacja || automatycznaAutoryzacja){
				//nie sprawdza sie nastepne warunki jelsi juz sa wykluczone
			}
			else{
				String pseudokody = conntextMap.get("t3pseudo").toString();
				String[] pseudokodyTab = pseudokody.split(";", -1);
				
				boolean pseudokodKor = true;
				// Rule 2 ignores the line type: every pseudocode must contain "KOR", and an empty
				// field such as a trailing one fails because indexOf returns -1.
				for (int i = 0; i < pseudokodyTab.length; i++) {
					
					//jesli nazwa pseudokodu nie zawiera "KOR" to linia jest niepasujaca
					if(pseudokodyTab[i].indexOf("KOR")==-1){
						pseudokodKor = false;
						break;
					}

				}				
				
				if(pseudokodKor){
					log.debug("2. Wszystkie linie faktury są rozpisane w całości na pseudokody KOR%. Automatyczna akcetpacja i autoryzacja");
					//akceptacja i autoryzacja
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
			}
			
			
			if(automatycznaAkceptacja || automatycznaAutoryzacja){
				//nie sprawdza sie nastepne warunki jelsi juz sa wykluczone
			}
			else{
				
				/*** pole Kod Pracownika */
				String kodPracownika = conntextMap.get("kodpracownika").toString();
				// Any non-empty employee code approves automatically; a missing key makes toString
				// throw and leads to the error path.
				if(kodPracownika.compareTo("")!=0){
					//jesli pole nie jest puste
					log.debug("3. pole „Kod Pracownika” nie jest puste. Automatyczna akcetpacja i autoryzacja");
					//akceptacja i autoryzacja
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
			}
				
			if(automatycznaAkceptacja || automatycznaAutoryzacja){
				//nie sprawdza sie nastepne warunki jelsi juz sa wykluczone
			}
			else{
				/*** Wartość brutto faktury */
				double wartoscBrutto = Double.valueOf(conntextMap.get("kwbrutto").toString());
				if(wartoscBrutto==0){
					log.debug("4. Wartosc brutto faktury =0. Automatyczna akcetpacja i autoryzacja");
					//akceptacja i autoryzacja
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
			}
			
			if(automatycznaAkceptacja || automatycznaAutoryzacja){
				//nie sprawdza sie nastepne warunki jelsi juz sa wykluczone
			}
			else{
				/*** PŁATNOŚĆ PRZED FV LUB Z */
				String metodaPlatnosci = conntextMap.get("metplatnosci").toString();
				// Both payment-method values are matched case-insensitively.
				if(metodaPlatnosci.compareToIgnoreCase("PRZEDPŁATA")==0||metodaPlatnosci.compareToIgnoreCase("Z")==0){
					log.debug("5. Metoda platnosci = PRZEDPŁATA. Automatyczna akcetpacja i autoryzacja");
					//akceptacja i autoryzacja
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
			}
			
			// Rule 6 is not gated by the earlier flags; it runs whenever t3opis exists and can
			// only turn the flags on.
			if(conntextMap.containsKey("t3opis")){
				
				String t3opis = conntextMap.get("t3opis").toString();
				String[] t3opisTab = t3opis.split(";", -1);
					
				boolean wszystkieLinieToZleceniaSped = true;
				//czy wszystkie dekrety to zlecenia spedycyjne
					
				for (String opis : t3opisTab) {
					// Any empty description makes the rule fail; e.g. "ZS1;ZS2" passes but "ZS1;"
					// fails because split with -1 keeps the trailing empty entry.
					if(opis.equals("")){
						wszystkieLinieToZleceniaSped = false;
					}
				}
					
				if(wszystkieLinieToZleceniaSped){
					log.debug("6. Wszystkie dekrety składają się ze zleceń spedycyjnych");
					//akceptacja i autoryzacja
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
				
				//gdy conajmniej jedna linia nie spedycyjna - kontynuuj
				if(automatycznaAkceptacja || automatycznaAutoryzacja){
					//nie sprawdza sie nastepne warunki jelsi juz sa wykluczone
				}
				else{				
					/*** Porownanie sumy netto linii NPZ z limitami */
					log.debug("7. Sprawdzanie kolejnego warunku - co najmniej jedna linia spedycyjna, co najmniej jedna pozycja NPZ, porównanie różnicy z limitami");
					
					String typLinii = conntextMap.get("t3typlinii").toString();
					String[] typLiniiTab = typLinii.split(";", -1);
							
					boolean atLeastOneForwarding = false;
					boolean atLeastOneNPZ = false;
					
					// A non-empty description marks a forwarding line; an empty description on an
					// NPZ line marks an NPZ line. The loop stops as soon as both kinds are found.
					for(int i = 0; i < t3opisTab.length; i++) {
						if(!t3opisTab[i].equalsIgnoreCase("")){
							//jesli opis nie jest pusty to jest zleceniem spedycyjnym
							atLeastOneForwarding = true;
							log.debug("i = " + i + " -> zlecenie spedycyjne");
						} 
						else {
							if(typLiniiTab[i].compareToIgnoreCase("NPZ") == 0){
								//jesli opis jest pusty i typ linii to NPZ to jest NPZ
								atLeastOneNPZ = true;
								log.debug("i = " + i + " -> NPZ");
							}
						}
								
						if(atLeastOneForwarding && atLeastOneNPZ) break;
					}
				
						
					if(atLeastOneForwarding && atLeastOneNPZ){
								
						log.debug("7. Występuje co najmniej jedno spedycyjne i co najmniej jedno NPZ -> porównujemy wartości netto z limitami.");
							
						log.debug("Pobranie zmiennych: spolka, kwnettopln, kurs, t3wartoscnetto.");
						// The casts require kwnetto and kurs to be stored as Double and spolka and
						// t3wartoscnetto as String; any other type throws ClassCastException and
						// leads to the error path.
						String company = (String) conntextMap.get("spolka");
						Double netVal = (Double) conntextMap.get("kwnetto");
						Double exchangeRateVal = (Double) conntextMap.get("kurs");
						String netValuesOfInvoiceLines = (String) conntextMap.get("t3wartoscnetto");
						if (StringUtils.isNotEmpty(company) &&
								netVal != null && 
								exchangeRateVal != null && 
								StringUtils.isNotEmpty(netValuesOfInvoiceLines)) {
									
							log.debug("Pobranie zmiennych powiodło się: spolka=" + company +
									", kwnetto=" + netVal +
									", kurs=" + exchangeRateVal +
									", t3wartoscnetto=" + netValuesOfInvoiceLines);
									
							// Without the -1 limit trailing empty values are dropped, so this
							// array can be shorter than the type and description arrays; the loop
							// is bounded by its length.
							String[] netValuesOfInvoiceLinesArr = netValuesOfInvoiceLines.split(";");
									
							double sumOfNetValues = 0;
							boolean netValuesParsed = true;
							// "netValuesOfInvoiceLines": wartosci netto kolejnych linii faktury
									
							log.debug("Obliczanie sumy kwot netto z tabeli LINIE FAKTURY, dla linii NPZ niespedycyjnych.");
									
							for(int i = 0; i < netValuesOfInvoiceLinesArr.length; i++){
								// Only NPZ lines without a forwarding description are summed; e.g.
								// net "100;50;30", types "NPZ;NPZ;PZ", descriptions ";ZS1;" give a
								// sum of 100.
								if(typLiniiTab[i].compareToIgnoreCase("NPZ") == 0 && 
										t3opisTab[i].equalsIgnoreCase("")){
									//jesli linia jest NPZ i jednoczesnie linia t3 nie jest spedycyjna
									//to taka linia zostala rozpisana na NPZ a nie zlecenie spedycyjne
											
									double netValOfInvoiceLines = 0;
									try {
										netValOfInvoiceLines = Double.valueOf(netValuesOfInvoiceLinesArr[i]);
									} catch(NumberFormatException nfe) {
										log.error("Wartość: " + netValuesOfInvoiceLinesArr[i] + " nie jest liczbą.");
										// An unparseable value adds 0 to the sum, but the flag set
										// here later blocks the limit rule.
										netValuesParsed = false;
									}
											
									sumOfNetValues += netValOfInvoiceLines;
								}
										
							}
							log.debug("Suma kwot netto dla linii NPZ niespedycyjnych: " + sumOfNetValues);
									
							double difference = sumOfNetValues;
							// Share of the invoice net taken by those lines; e.g. 100 / 1000 * 100
							// = 10. With netVal 0 the result is Infinity or NaN, and both fail the
							// later <= comparison.
							double percentDifference = ( difference / netVal ) * 100; 
									
							log.debug("Różnica procentowa: " + percentDifference);
							log.debug("Różnica razy kurs.");
									
							//mnozenie
							difference = P00031Util.multiply( difference, exchangeRateVal );
							
							log.debug("Różnica z uwzględnieniem kursu: " + difference);
									
							/*** Pobranie limitów dla spółki */
									
							log.debug("Pobranie limitów z tabeli zewnętrznej: " + V_TABLE_NAME + ", dla spółki: " + company);
									
							// If the table or any of its columns is missing, the flags stay false
							// and the flow continues to manual routing.
							if(P00031Util.checkIfVTableAndVColumnsExists(V_TABLE_NAME, V_TABLE_COLUMNS)){
										
								Map<String, String> conditions = new HashMap<String, String>();
								conditions.put(V_TABLE_COLUMNS[0], company);

								List<Record> records = VRecord.getRecordsWhere(V_TABLE_NAME, conditions);
										
								log.debug("Pobrano " + records.size() + " rekordów.");
										
								if(records.size() > 0){
									// Only the first record matching the company is used.
									Record record = records.get(0);
												
									if(record != null){
												
										// String.valueOf turns a null column into "null", which is
										// non-empty but fails to parse, so that limit stays null
										// and the rule fails.
										String percent = String.valueOf(record.getValue(V_TABLE_COLUMNS[1]));
										String plnValue = String.valueOf(record.getValue(V_TABLE_COLUMNS[2]));
												
										log.debug("Pobierania limitów powiodło się: percent=" + percent + ", plnValue=" +  plnValue);
												
										if(StringUtils.isNotEmpty(percent) &&
												StringUtils.isNotEmpty(plnValue)){
													
											Double percentVal = null;
											Double plnVal = null;
													
											try {
												percentVal = Double.valueOf(percent);
											} catch(NumberFormatException nfe) {
												log.debug("Problem z parsowaniem limitu procentowego.");
											}
													
											try {
												plnVal = Double.valueOf(plnValue);
											} catch(NumberFormatException nfe) {
												log.debug("Problem z parsowaniem limitu kwotowego.");
											}
													
											// Both limits are inclusive; e.g. 10 <= 15 percent and
											// 400 <= 500 PLN approve automatically, provided every
											// net value parsed.
											if(percentVal != null && 
													plnVal != null && 
													percentDifference <= percentVal && 
													difference <= plnVal &&
													netValuesParsed){
														
												log.debug("7. Sprawdzanie kolejnego warunku - co najmniej jedna linia spedycyjne, co najmniej jedna pozycja NPZ, różnica mieści się w limitach -> pomijamy etapy 9 i 10.");
												//akceptacja i autoryzacja
												automatycznaAkceptacja = true;
												automatycznaAutoryzacja = true;										
											}
													
										}
										else{
											log.debug("Limit procentowy lub kwotowy jest pusty.");
										}
												
									}
									else{
										log.debug("Pobrany wiersz jest null.");
									}
								}
								else{
									log.debug("Brak limitów dla spółki: " + company);
								}
										
							} else{
								log.debug("Brak tabeli: " + V_TABLE_NAME + " lub jednej z kolumn " + Arrays.asList(V_TABLE_COLUMNS).toString() + ".");
							}
						}
						else {
							log.debug("Problem z pobraniem zmiennych, któraś z nich jest pusta.");
						}
					} 					
				}
				
			}
			
			if(automatycznaAkceptacja || automatycznaAutoryzacja){
				//nie sprawdza sie nastepne warunki jelsi juz sa wykluczone
			}
			else{
				// No rule fired, so the invoice goes to authorization. A null pzList leaves
				// assignment empty, and finally then falls back to ksiegowy or adminProc.
				akcja = "do autoryzacji";
				if(pzList==null){
					//brak danych o PZ - sciezka nie jest ustalana
				}
				else{
					if(pzList.size()>0){
				
						log.debug("Faktura powiazana z zamowieniem");
						
						// By default the path is taken from the order of the first PZ row.
						String nrZamPoKtorymPobieramSciezkeAkc = pzList.get(0).getNrZamowienia();

						if(pzList.size()>1){
							//okreslenie po ktorym zamowieniu
							
							log.debug("Faktura byla parowana wiecej niz z jednym PZtem. Okreslenie nr zamowienia po ktorym bedzie pobierana sciezka akceptacji");
							
							String pierwszyNrZamowienia = pzList.get(0).getNrZamowienia();
							boolean pzDotKilkuZamowien = false;
							
							// The rows count as several orders once any order number differs
							// case-insensitively from the first.
							for (int i = 1; i < pzList.size(); i++) {
								
								//jesli ktorys numer zamowienia rozni sie od pierwszego to mamy kilka zamowien
								
								if(!pzList.get(i).getNrZamowienia().equalsIgnoreCase(pierwszyNrZamowienia))
								{
									pzDotKilkuZamowien = true;
									break;
								}
							}
							
							if(pzDotKilkuZamowien)
							{
								//PZty dotycza kilku zamowien zakupu
								log.debug("PZ'ty dotyczyły kilku zamówień zakupu");
							
								//mnozenie przez 100 i rzutowanie na int, aby porownanie wartosci
								//nie zalezalo od bledow zaokraglen float
								
								int nrPzPoKtorejPobieramNrZamowienia = 0;
								
								// Keeps the index of the last row whose price-times-quantity
								// changed; when none changed, index 0 is kept.
								for (int i = 0; i < pzList.size(); i++) {
									//zapamietywana jest ostatnia linia ze zmieniona wartoscia
									
									Float cenaJd = Float.valueOf(pzList.get(i).getCenaJd());
									Float ilosc = Float.valueOf(pzList.get(i).getIlosc());
									
									Float nowaCenaJd = Float.valueOf(pzList.get(i).getNowaCenaJd());
									Float nowaIlosc = Float.valueOf(pzList.get(i).getNowaIlosc());

									// Values are scaled by 100 and truncated to int; e.g. price
									// 12.5 and quantity 2 give 1250 * 200 = 250000, while a new
									// quantity of 3 gives 375000, so the row counts as changed.
									int intCenaJd = (int)(cenaJd * 100);
									int intIlosc = (int)(ilosc * 100);

									int intNowaCenaJd = (int)(nowaCenaJd * 100);
									int intNowaIlosc = (int)(nowaIlosc * 100);
									
									if( intCenaJd * intIlosc != intNowaCenaJd * intNowaIlosc ){
										//gdy wartosc (ilosc * cena) sie zmieni
										nrPzPoKtorejPobieramNrZamowienia = i;
									}
									else{
										//gdy wartosc sie nie zmieni - to tu trafimy
									}
								}
								
								//zamowienie z ostatniego PZ o zmienionej wartosci
								//(gdy zadna wartosc sie nie zmienila - z pierwszego PZ)
								nrZamPoKtorymPobieramSciezkeAkc = pzList.get(nrPzPoKtorejPobieramNrZamowienia).getNrZamowienia();
							}
						}
				
						
						//bierzemy numer bez linii ^ linii pzta
						nrZamPoKtorymPobieramSciezkeAkc = nrZamPoKtorymPobieramSciezkeAkc.split("\\^", -1)[0];
							 
						log.debug("Nr zamowienia po ktorym pobieram sciezke akceptacji: ".concat(nrZamPoKtorymPobieramSciezkeAkc));
						
						//odnalezienie zamowienia
						
						HashMap<String, Object> hmAdSearchVar = new HashMap<String, Object>();	

						// Index values for the search: approved purchase-order processes with this
						// order number.
						hmAdSearchVar.put("status", "Zatwierdzone");
						hmAdSearchVar.put("nrZZ", nrZamPoKtorymPobieramSciezkeAkc);
						
						ArrayList<String> activeProcVar = new ArrayList<String>();
						activeProcVar.add("osobyKtoreZaakceptowaly");
						
						ArrayList<String> activeDefVar = new ArrayList<String>();
						
		 				String osobyKtoreZaakceptowaly = "";
		 				// findProcess returns null when the finder fails; size() then throws, and
		 				// the outer catch takes the error path.
		 				List<Process> processList = PobranieDanychDotSciezkiAkcKsiegowej.findProcess("zamZakupu", activeProcVar, activeDefVar, hmAdSearchVar);
						ProcessService processService = ServiceFactory.getProcessService();
						
		 				if(processList.size()>0) {
		 					for (int i = 0; i < processList.size(); i++) {
		 						
		 						// Only completed processes are read, and each one overwrites the
		 						// previous value, so the last completed process in the list wins.
		 						if(processList.get(i).getState().equals(ProcessState.COMPLETED))
		 						{
		 							String sCurrentProcessId = processList.get(i).getProcessId();
									Map<String, Object> ctx = processService.getProcessContext(sCurrentProcessId); 	
									if(ctx != null)
									{
										osobyKtoreZaakceptowaly = ctx.get("osobyKtoreZaakceptowaly") != null ? ctx.get("osobyKtoreZaakceptowaly").toString() : "";
									}
								}
		 					}
						}
		 				else{
		 					log.debug("Nie znaleziono procesow zwiazanych z zamowieniami");
		 				}
						
						/*
						 * osobyKtoreZaakceptowaly - loginy rozdzielone przecinkiem, np.
						 * login1,login2,login3
						 * przedostatni - autoryzujacy
						 * ostatni - akceptujacy
						 */
		 				if(osobyKtoreZaakceptowaly==null||osobyKtoreZaakceptowaly.equals("")){
							//nie ma przelozonych - przesylamy plan platnosci
							
							String msg = "Brak zdefiniowanych przelozonych. Przeslanie planu platnosci automatycznie";
		 					log.debug(msg);
							
		 					akcja = "do platnosci";
							
							//do planow platnosci automatycznie
		 					
							automatycznaAkceptacja = true;
							automatycznaAutoryzacja = true;
		 					
							assignment = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
							autoryzujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
							akceptujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
		 					
							Date dDate = new Date();
							Long lTime = dDate.getTime();
							Comment comment = new Comment();
							
							comment.setActivityId(activityId.the_value.toString());
							comment.setProcessId(processId.the_value.toString());
							comment.setUserId("admin");
							comment.setComment(msg);
							comment.setTimestamp(lTime);
							ServiceFactory.getCommentService().createComment(comment);
		 					
		 				}else{
		 					
							
							// Logins are comma-separated: the second-to-last authorizes and the
							// last accepts; e.g. "a,b,c" gives authorizer b and acceptor c.
							String[] osobyKtoreZaakceptowalyTab = osobyKtoreZaakceptowaly.split(",");
							
							//jesli wiecej niz jedna 
							if(osobyKtoreZaakceptowalyTab.length > 1)
							{
								// - ostatnie 2
								
								autoryzujacyDoPlatnosci 	= osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-2];
								akceptujacyDoPlatnosci 		= osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
							}
							else{
								//gdy tylko jeden to on tylko zaakceptowal
								autoryzujacyDoPlatnosci 	= osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
								// A single login, e.g. "a", fills both roles, and only acceptance
								// becomes automatic.
								akceptujacyDoPlatnosci		= autoryzujacyDoPlatnosci ;
								
								//tylko automatyczna akceptacja, bez automatycznej autoryzacji
								automatycznaAkceptacja = true;
							}
							
							log.debug("Pobrano uzytkownikow: akceptujacy = ".concat(akceptujacyDoPlatnosci)
									.concat(", autoryzujacy: ").concat(autoryzujacyDoPlatnosci));
		 				}		
						
					}
					else{
						
						log.debug("Faktura NIE powiazana z zamowieniem");
						
						//Pobranie akceptujacego z tabeli wirtualnej na podstawie spolki
						
						log.debug("Pobranie akceptującego z wirtualnej tabeli.... ");
						
						// Without an order, acceptors are all kol_login values for the company
						// joined with ";", e.g. "x;y"; a null login value throws and leads to the
						// error path.
						ArrayList<Record> records = VRecord.getRecordsWhere("procFakAkceptujacy", "kol_spolka", spolka);
						
						if (records.size() > 0) {
							
							String akceptujacy = "";
							
							for (int i = 0; i < records.size(); i++) {
								
								akceptujacy = akceptujacy.concat(records.get(i).getValue("kol_login").toString());
								
								if(i < (records.size() - 1)){
									akceptujacy = akceptujacy.concat(";");
								}
							}
							
							if(akceptujacy != null && !akceptujacy.equals("")){
								akceptujacyDoPlatnosci = akceptujacy;
							}else{
								akceptujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
							}
						}
						else{
							log.debug("Brak wynikow dla: idTabeli = procFakAutoryzujacy, Warunek = kol_spolka=".concat(spolka));
							akceptujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
						}
						
						
						//pobranie przelozonego weryfikujacego ze struktury organizacyjnej
						
						String weryfikator = conntextMap.get("weryfikujacy3").toString();
						String przelozeni = getSuperior(weryfikator, spolka);
						
						if(!przelozeni.equals("")){
							String[] przelozeniTab = przelozeni.split(";");
							autoryzujacyDoPlatnosci = przelozeniTab[przelozeniTab.length-1];
						}
						else{
							String msg = "Brak zdefiniowanego przelozonego dla uzytkownika: ".concat(weryfikator).concat(" w spolce: ").concat(spolka);
			 				log.debug(msg);
							
							// With no superior found, adminProc users authorize and a comment
							// records the missing superior for this verifier and company.
							autoryzujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
							Date dDate = new Date();
							Long lTime = dDate.getTime();
							Comment comment = new Comment();
							comment.setActivityId(activityId.the_value.toString());
							comment.setProcessId(processId.the_value.toString());
							comment.setUserId("admin");
							comment.setComment(msg);
							comment.setTimestamp(lTime);
							ServiceFactory.getCommentService().createComment(comment);
						}
						
						log.debug("Pobrano uzytkownikow: akceptujacy = ".concat(akceptujacyDoPlatnosci)
								.concat(", autoryzujacy: ").concat(autoryzujacyDoPlatnosci));
					}
					
					log.debug("Sprawdznenie czy autoryzujacy jest rowniez akceptujacym");
					
					// Acceptance is skipped only when every authorizer login occurs somewhere in
					// the acceptor string; the check uses substring matching, so "jan" is also
					// found inside "jank".
					String[] autoryzujacyTab = autoryzujacyDoPlatnosci.split(";");
					boolean akceptujacyJestAutoryzujacym = true;
					
					for (int i = 0; i < autoryzujacyTab.length; i++) {
						//gdy cos nie pasuje - nie mozna pominac kroku 
						if(akceptujacyDoPlatnosci.indexOf(autoryzujacyTab[i])==-1){
							akceptujacyJestAutoryzujacym = false;
							break;
						}
					}
					
					//wszystko pasuje
					if(akceptujacyJestAutoryzujacym){
						
						log.debug("Autoryzujacy jest rowniez akceptujacym. Pomijamy krok akceptacji");
						
						//autoryzacja nie jest pomijana, tylko akceptacja
						
						automatycznaAkceptacja = true;
					}else{
						log.debug("Nie pomijamy kroku akceptacji");
					}
					
					//faktura trafia do autoryzujacego
					
					assignment = autoryzujacyDoPlatnosci;
				}
			}
			
		} catch (Exception e) {
			
			// Any failure in the rules sets the action to "blad", records the message as a process
			// comment and routes the process to ksiegowy, or to adminProc users when that field is
			// empty.
			log.error(e.getMessage(), e);
			
			akcja = "blad";
			
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			Comment comment = new Comment();
			comment.setActivityId(activityId.the_value.toString());
			comment.setProcessId(processId.the_value.toString());
			comment.setUserId("admin");
			comment.setComment("Błąd podczas określania ścieżki akceptajci: " + e.getMessage());
			comment.setTimestamp(lTime);
			ServiceFactory.getCommentService().createComment(comment);
			
			//w razie bledu proces trafia do ksiegowego (lub administratora)
						
			String ksiegowy = conntextMap.get("ksiegowy").toString();
			
			if(ksiegowy.compareTo("") == 0){
				assignment = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
			}
			else{
				assignment = ksiegowy;
			}
			
			log.debug("Przesylamy proces do ".concat(assignment));
			
		} finally{
			
			// The finally block runs after both success and error, so the context always gets
			// "tak" or "nie" for both flags.
			if(automatycznaAutoryzacja){
				conntextMap.put("autoryzacjaAutomatyczna", "tak");
			}
			else{
				conntextMap.put("autoryzacjaAutomatyczna", "nie");
			}
			
			if(automatycznaAkceptacja){
				conntextMap.put("akceptacjaAutomatyczna", "tak");
			}
			else{
				conntextMap.put("akceptacjaAutomatyczna", "nie");
			}
						
			//gdy brak przypisania - ksiegowy lub administrator
			if(assignment.compareTo("")==0){
				
				String ksiegowy = conntextMap.get("ksiegowy").toString();
				
				if(ksiegowy.compareTo("")==0){
					assignment = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
				}
				else{
					assignment = ksiegowy;
				}
			}
			
			conntextMap.put("assignment", assignment);
			conntextMap.put("autoryzujacy", autoryzujacyDoPlatnosci);
			conntextMap.put("akceptujacy", akceptujacyDoPlatnosci);
			conntextMap.put("Akcja", akcja);
			
			// Saves the whole modified map, including the input keys, back as the process context.
			ServiceFactory.getProcessService().setProcessContext(processId.the_value.toString(), conntextMap);
		}
		
	}
	
	/**
	 * Runs the same purchase-order lookup with fixed search values, including a completed-state
	 * index, and keeps the results only in local variables.
	 */
	public static void test(){
		
		HashMap<String, Object> hmAdSearchVar = new HashMap<String, Object>();	
		
		hmAdSearchVar.put("procStateSelect", "closed.completed");
		hmAdSearchVar.put("status", "Zatwierdzone");
		hmAdSearchVar.put("nrZZ", "111");
		
		ArrayList<String> activeProcVar = new ArrayList<String>();
		activeProcVar.add("osobyKtoreZaakceptowaly");
		
		ArrayList<String> activeDefVar = new ArrayList<String>();
		
		String osobyKtoreZaakceptowaly = "";
		List<Process> processList = findProcess("zamZakupu", activeProcVar, activeDefVar, hmAdSearchVar);
		ProcessService processService = ServiceFactory.getProcessService();
		
		if(processList.size()>0)
		{
			for (int i = 0; i < processList.size(); i++) {
				String sCurrentProcessId = processList.get(i).getProcessId();						
				Map<String, Object> ctx = processService.getProcessContext( sCurrentProcessId ); 	
				if(ctx != null)
				{
					osobyKtoreZaakceptowaly = String.valueOf(ctx.get("osobyKtoreZaakceptowaly"));
				}
			}
		}
		
		String autor = "";
		String akcept = "";
	
		if(osobyKtoreZaakceptowaly==null||osobyKtoreZaakceptowaly.equals("")){
			//brak osob, ktore zaakceptowaly
		}
		else{
			
			String[] osobyKtoreZaakceptowalyTab = osobyKtoreZaakceptowaly.split(",");
			
			//jesli wiecej niz jedna 
			if(osobyKtoreZaakceptowalyTab.length > 1)
			{
				autor = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-2];
				akcept = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
			}
			else{
				//gdy tylko jeden to on tylko zaakceptowal
				akcept = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
				akcept = autor;
			}
		}
		
		int counter = 2;
		counter++;
	}
	
	/**
	 * Delegates to the process finder with the given index values. If the finder throws, or
	 * returns null so that the size log throws, the error is logged and null is returned.
	 */
	public static List<Process> findProcess(String processDefId , ArrayList<String> activeProcVar,
			 ArrayList<String> activeDefVar, HashMap<String, Object> hmAdSearchVar) {
				 
		log.trace("*************************  findProcess() ********************");

		List<Process> alResult = null;
		
		try {

			ProcessFinder processFinder = FinderFactory.getProcessFinder();
			alResult = processFinder.findByIndexes(processDefId, hmAdSearchVar);
			
			log.debug("Znaleziono " + alResult.size() + " "+ "proces/procesow" );
			
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		
		return alResult;
	}
	
	/**
	 * For each position of the user, adds the holder of the higher position when the unit above
	 * that position's unit has a symbol equal to spolka. The result is a ";"-joined list, e.g.
	 * "kierownik1;kierownik2", or "" when nothing matches or an error occurs.
	 */
	public static String getSuperior(String userId, String spolka) {

			log.info("************************* getSuperior() ********************");
			log.info("userId:" + userId);
			log.info("spolka:" + spolka);
			
			String przelozeni = "";
			try {
				
				//dla kazdego stanowiska uzytkownika szukamy uzytkownika na stanowisku nadrzednym
				User user = ServiceFactory.getUserService().getUser(userId, new String[] { "positions", "positions.organizationalUnit" });

				for (Position userPosition : user.getPositions()) {
					
					Position higherPosition = userPosition.getHigherPosition();
					
					if (higherPosition != null) {
						
						//position z id = positions.getHigherPosition
						Position higherUserPosition = ServiceFactory.getStructureService().getPosition(higherPosition.getId(), new String[] { "higherPosition", "organizationalUnit", "user" });
						
						OrganizationalUnit higerPosOu = higherUserPosition.getOrganizationalUnit();
						OrganizationalUnit higerPosHigerOuLazy = higerPosOu .getHigherOrganizationalUnit();
						
						if (higerPosHigerOuLazy != null) {

							OrganizationalUnit higerPosHigerOu = ServiceFactory.getStructureService().getOrganizationalUnit(higerPosHigerOuLazy.getId(), new String[] {});
							if (higerPosHigerOu.getSymbol().equals(spolka)) {
								String przelozony = higherUserPosition.getUser().getUserName();
								// Duplicates are skipped with a substring check on the joined
								// string, so a login contained in one already added is also
								// skipped.
								if (!przelozeni.contains(przelozony)) {
									przelozeni = przelozeni + przelozony + ";";
								}
							}
						}
					}
					
				}
				if(!przelozeni.equals(""))
				{
					// Removes the trailing ";" that each append leaves.
					przelozeni = przelozeni.substring(0, przelozeni.length()-1);
				}
				
				log.debug("Przełożeni: " + przelozeni);
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			
			return przelozeni;		
	}	
}
