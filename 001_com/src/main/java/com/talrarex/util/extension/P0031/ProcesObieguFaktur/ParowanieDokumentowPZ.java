/*
 * Workflow tool step that tries to pair an invoice's lines with the supplier's open goods-receipt
 * (PZ) documents and rewrites the process context from the outcome. The invoice line net values
 * are summed and compared with the header net value. When they match, or when there are no lines,
 * one of two merger methods is called depending on the integration type, and the outcome is read
 * from the shared UstalenieSposobuObslugiFaktury.statusParowania holder. On a successful pairing
 * the semicolon-joined line columns are rebuilt from the paired PZ rows; otherwise they are
 * cleared. The process direction is then set through getProcessDirection. Finally the context,
 * with "Akcja", is saved back.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ParowanieDokumentowPZ {
	
	public static Logger log = Logger.getLogger(ParowanieDokumentowPZ.class);
	
	/**
	 * Both parameters carry their id as a String in the_value; the casts fail with
	 * ClassCastException, outside any try, if they hold another type.
	 */
	public static void execute(AppParameter processId,
			AppParameter activityId) {
		
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
				
		String sAkcja = "";
		// The context is loaded once, changed in place through both phases and saved only at the
		// end of this method, so changes made before an exception are still stored.
		Map<String, Object> conntextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);

		log.debug("PRÓBA AUTOMATYCZNEGO PAROWANIA LINII FAKTURY Z OTWARTYMI DOKUMENTAMI PZ PODANEGO DOSTAWCY.");
		log.debug("sProcessId:" + sProcessId + ",sActivityId:" + sActivityId + ",conntextMap:" + conntextMap.toString());
		boolean probaAutomatycznegoParowaniaUdana = false;
		String statusParowania = "";
		String rodzajFaktury = "";
		
		Integration integration = null;
		
		
		try  
		{
			String ifs = (String) conntextMap.get("ifs");
			integration = Tools.getIntegration(ifs);
			
			// Porownanie wartosci netto z tabeli z wartosci za naglowka.
			log.debug("Porownanie wartosci netto z tabeli z wartosci za naglowka.");
			probaAutomatycznegoParowaniaUdana = false;
			// Obsluga przypadkow, w ktorych nie ma ani jednego wpisu w tabeli linie faktury.			
			String t3wartoscnetto = conntextMap.get("t3wartoscnetto").toString();
			String[] t3wartoscnettoTab = t3wartoscnetto.split(";");
			boolean brakLiniiWTabeli = false;
			if ( (t3wartoscnetto.compareTo("") != 0) && (t3wartoscnetto.compareTo(";") != 0) ){
				log.debug("Wystepuja linie w tabeli linie faktury. t3wartoscnetto: " + t3wartoscnetto );
			}else{
				log.debug("Brak linii w tabeli linie faktury.");
				brakLiniiWTabeli = true;
			}
			double wartoscNettoZTabeli = 0;
			for (int i = 0; i < t3wartoscnettoTab.length; i++) {
				// Empty pieces are skipped, and unparseable pieces are logged and left out of the
				// sum rather than stopping the step.
				if ( (t3wartoscnettoTab[i] != null) && (t3wartoscnettoTab[i].compareTo("") != 0) ) {
					try {
						wartoscNettoZTabeli += Double.valueOf(t3wartoscnettoTab[i]
								.replace(",", "."));
					} catch (NumberFormatException e) {
						log.error("Bledna wartosc : " + t3wartoscnettoTab[i], e);
					}
				}
			}
			// The header value is parsed without comma replacement, so a value with a comma throws
			// NumberFormatException into the outer catch and no pairing is attempted.
			double wartoscNettoZNaglowka = Double.valueOf(conntextMap.get("kwnetto").toString());

			// Both totals are rounded to 2 places before the exact == comparison below, so
			// floating-point sums that differ only past the second decimal still compare equal.
			wartoscNettoZNaglowka = P00031Util.Round(wartoscNettoZNaglowka, 2);
			wartoscNettoZTabeli = P00031Util.Round(wartoscNettoZTabeli, 2);

			log.debug("Wartosc z naglowka:" + wartoscNettoZNaglowka);
			log.debug("Wartosc z tabeli:" + wartoscNettoZTabeli);

			ArrayList<HashMap<String, String>> podpietePz = new ArrayList<HashMap<String, String>>();
			// The shared status is cleared before merging so the checks below see only what this
			// merger call sets, not a value left by an earlier run.
			UstalenieSposobuObslugiFaktury.statusParowania.set("");

			if ( brakLiniiWTabeli || ( wartoscNettoZNaglowka == wartoscNettoZTabeli ) ){
				log.debug("Wartosci przekazywanych do funkcji autoMergerPz parametrow. Waluta :  " + conntextMap.get("waluta").toString() + " " +
						  " spolka : " + conntextMap.get("spolka").toString() + " dostawca : " + conntextMap.get("dostawca").toString() );
				// Only the IntegrationIFS type uses autoMergerPz; every other integration goes to
				// autoMergerPzInIFS9, which gets the same arguments.
				if (integration instanceof IntegrationIFS) {
					podpietePz = UstalenieSposobuObslugiFaktury.autoMergerPz(integration,
							conntextMap.get("waluta").toString(),
							conntextMap.get("spolka").toString(),
							conntextMap.get("dostawca").toString(),
							conntextMap.get("t3ilosc").toString(),
							conntextMap.get("t3wartoscnetto").toString(),
							conntextMap.get("t3jednomiary").toString(),
							processId.the_value.toString(),
							activityId.the_value.toString(), wartoscNettoZNaglowka);
				} else {
					podpietePz = UstalenieSposobuObslugiFaktury.autoMergerPzInIFS9(integration,
							conntextMap.get("waluta").toString(),
							conntextMap.get("spolka").toString(),
							conntextMap.get("dostawca").toString(),
							conntextMap.get("t3ilosc").toString(),
							conntextMap.get("t3wartoscnetto").toString(),
							conntextMap.get("t3jednomiary").toString(),
							processId.the_value.toString(),
							activityId.the_value.toString(), wartoscNettoZNaglowka);
				}
				
				statusParowania = UstalenieSposobuObslugiFaktury.statusParowania.get();
				
				// Three outcomes. The status "Nie wszystkie PZ są zatwierdzone" always leads to
				// "ponowne_parowanie" with the invoice treated as linked to an order, whether or
				// not PZ rows came back. Otherwise, returned PZ rows mean success and "zZZ" =
				// "true". No rows means an unlinked invoice with cleared line columns.
				if ( (podpietePz != null) && (podpietePz.size() > 0) ){
					if( UstalenieSposobuObslugiFaktury.statusParowania.get().compareTo("Nie wszystkie PZ są zatwierdzone") == 0 ){
						probaAutomatycznegoParowaniaUdana = false;
						sAkcja = "ponowne_parowanie"; 
						rodzajFaktury = "Faktura powiązana z zamówieniem zakupu";
					} else {
						probaAutomatycznegoParowaniaUdana = true;
						
						sAkcja = "zakonczono_parowanie";
						log.debug("Udalo sie automatycznie sparowac faktury.");

						rodzajFaktury = "Faktura powiązana z zamówieniem zakupu";
						log.debug("Rodzaj faktury: " + rodzajFaktury);
						// rodzajFaktury was assigned just above, so this test always passes and
						// "zZZ" is always set to "true" on this path.
						if( rodzajFaktury.compareTo( "Faktura powiązana z zamówieniem zakupu" ) == 0 ){
							conntextMap.put("zZZ", "true");
						} else {
							conntextMap.put("zZZ", "false");
						}						
					}
				} else{
					if( UstalenieSposobuObslugiFaktury.statusParowania.get().compareTo("Nie wszystkie PZ są zatwierdzone") == 0 ){
						probaAutomatycznegoParowaniaUdana = false;
						sAkcja = "ponowne_parowanie";
						rodzajFaktury = "Faktura powiązana z zamówieniem zakupu";
					} else {
						rodzajFaktury = "Faktura nie powiązana z zamówieniem zakupu";
						deleteAllLinesFromPzTables(conntextMap);
						probaAutomatycznegoParowaniaUdana = false;
						sAkcja = "zakonczono_parowanie";						
					}
				}
			} else{
				if(wartoscNettoZNaglowka != wartoscNettoZTabeli ){
					statusParowania = "Brak zgodności pogrupowanej ilości otwartych PZ a ilościami wynikającymi z faktury";
				}
				
				rodzajFaktury = "Faktura nie powiązana z zamówieniem zakupu";
				
				deleteAllLinesFromPzTables(conntextMap);
				sAkcja = "zakonczono_parowanie";
				log.debug("Parowanie pominiete");
			}

			log.debug("Status parowania:" + statusParowania);
			// The status is written only when the context already has the key, so processes
			// without it are not given one.
			if (conntextMap.containsKey("status_parowania")){
				conntextMap.put( "status_parowania", statusParowania );
			}

			//Tworzenie linii VAT na podstawie PZtow
			String idliniivat = "";
			String jednomiary = "";
			String ilosc = "";
			String cenajednnetto = "";
			String wartoscnetto = "";
			String typlinii = "";
			String pseudo = "";
			String akonto = "";
			String bmpk = "";
			String ccode = "";
			String dasort = "";
			String eobiekt = "";
			String fcode = "";
			String gcode = "";
			String hcode = "";
			String iproj = "";
			String jhandl = "";
			String zlecrobocze = "";
			String idklienta = "";
			String uwagi = "";			
			
			if (probaAutomatycznegoParowaniaUdana) {
				
				
				//---------Uzupelnianie tabeli line na podstawie wynikow parowania
				log.debug("Udalo sie automatycznie sparowac fakture z PZtami");
				log.debug("Sparowane pz zostaly wpisane do tabeli Linie faktury");
				for (int i = 0; i < podpietePz.size(); i++) {		
					idliniivat = idliniivat.concat("1");
					jednomiary = jednomiary.concat(podpietePz.get(i)
							.get("J. miary"));
					String strIlosc = podpietePz.get(i).get("Ilość");
					String strCenaJd = podpietePz.get(i).get("Cena jedn.");
					ilosc = ilosc.concat(strIlosc);
					cenajednnetto = cenajednnetto.concat(strCenaJd);
					// Wartosci netto z PZtow jest zaokragloana do 2 miejsc po
					// przecinku
					if ((strCenaJd.compareTo("") != 0)
							&& (strIlosc.compareTo("") != 0)) {
						// These values are parsed without comma replacement, so a comma decimal
						// throws into the outer catch and the line columns are not written.
						double dIlosc = Double.valueOf(strIlosc);
						double dCenaJd = Double.valueOf(strCenaJd);

						double wartosc = dIlosc * dCenaJd;
						wartosc = P00031Util.Round(wartosc, 2);
						wartoscnetto = wartoscnetto.concat(String
								.valueOf(wartosc));
					}
					typlinii = typlinii.concat("PZ");

					String uwaga = "Zgodne_z_ZZ[".concat(podpietePz.get(i).get("Nr ZZ")).concat("]");
					uwagi = uwagi.concat(uwaga);

					// Pobieranie B-MPK z zamowienia
					String mpkZifs = "";
					
					try
					{
						log.debug( "Pobranie B-MPK z IFS" );
						String nrZamowienia = podpietePz.get(i).get("Nr ZZ").toString();
						// The limit -1 keeps trailing empty parts, so "Nr ZZ" must split on "^"
						// into exactly four parts, and the first is the order number, for example
						// "123" from "123^1^2^1".
						String[] decodeList = nrZamowienia.split("\\^", -1);
						if( decodeList.length == 4 ){

							String orderNo = decodeList[0]; 
												
							String query = P00031Util.getQueryFromDB("zlom_fak", "Modul PZ, pobranie b-mpk", integration.getIfsVersion() );
							query = query.replace("@order_no@", orderNo.replace("'", "''") );
							
							List<Map<String, String>> result = integration.executeQuery(query); 
		
							if(result.size() > 0){
								log.debug( result.size() + " wynikow dla orderNo = " + orderNo );
		
								//Bierzemy tylko pierwszy rekord z listy.
								Map<String, String> rec = result.get(0);
								if (rec != null) {
									mpkZifs = rec.get("AUTHORIZE_CODE");
									if (integration instanceof IntegrationIFS) {
										// For the IntegrationIFS type the first character of the
										// code is dropped, so "X123" becomes "123"; a null code
										// throws here and is caught just below.
										mpkZifs = mpkZifs.substring(1);
									}
								}
		
								log.debug( "B-MPK: " + mpkZifs );					
							} else {
								log.error("Brak wynikow dla orderNo = " + orderNo );
							}
		
						} else{
							log.error("Nr zamowienia nie jest kompletny. Ilosc zdekodowanych elementow: " + decodeList.length + " a powinno byc 4");
						}
				

					} catch(Exception e){
						log.error( e.getMessage(), e );				
					}
					
					// When no code was found, the error text itself is stored in the B-MPK column
					// so the line shows the lookup failed.
					if( mpkZifs.compareTo("") == 0 ){
						mpkZifs = "Błąd podczas pobierania z IFS";
					}

					
					
					bmpk = bmpk.concat(mpkZifs);
					// Separators go after every entry except the last, so n paired PZ rows give
					// each column n entries and n-1 separators.
					if (i < podpietePz.size() - 1) {
						idliniivat = idliniivat.concat(";");
						jednomiary = jednomiary.concat(";");
						ilosc = ilosc.concat(";");
						cenajednnetto = cenajednnetto.concat(";");
						wartoscnetto = wartoscnetto.concat(";");
						typlinii = typlinii.concat(";");

						pseudo = pseudo.concat(";");
						akonto = akonto.concat(";");
						bmpk = bmpk.concat(";");
						ccode = ccode.concat(";");
						dasort = dasort.concat(";");
						eobiekt = eobiekt.concat(";");
						fcode = fcode.concat(";");
						gcode = gcode.concat(";");
						hcode = hcode.concat(";");
						iproj = iproj.concat(";");
						jhandl = jhandl.concat(";");
						zlecrobocze = zlecrobocze.concat(";");
						idklienta = idklienta.concat(";");
						uwagi = uwagi.concat(";");
					}
				}
				
				// These writes overwrite the same invoice line columns that were read at the
				// start, replacing the user's lines with the paired PZ lines.
				conntextMap.put("t3idliniivat", idliniivat);
				conntextMap.put("t3jednomiary", jednomiary);
				conntextMap.put("t3ilosc", ilosc);
				conntextMap.put("t3cenajednnetto", cenajednnetto);
				conntextMap.put("t3wartoscnetto", wartoscnetto);
				conntextMap.put("t3typlinii", typlinii);

				conntextMap.put("t3pseudo", pseudo);
				conntextMap.put("t3akonto", akonto);
				conntextMap.put("t3bmpk", bmpk);
				conntextMap.put("t3ccode", ccode);
				conntextMap.put("t3dasort", dasort);
				conntextMap.put("t3eobiekt", eobiekt);
				conntextMap.put("t3fcode", fcode);
				conntextMap.put("t3gcode", gcode);
				conntextMap.put("t3hcode", hcode);
				conntextMap.put("t3iproj", iproj);
				conntextMap.put("t3jhandl", jhandl);
				conntextMap.put("t3zlecrobocze", zlecrobocze);
				conntextMap.put("t3idklienta", idklienta);
				conntextMap.put("t3uwagi", uwagi);
			}else{
				log.debug("NIE udalo sie automatycznie sparowac faktury z PZtami");
			}


		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);

			Date dDate = new Date();
			Long lTime = dDate.getTime();

			Comment ctComment = new Comment();
			ctComment.setProcessId(processId.the_value.toString());
			ctComment.setActivityId(activityId.the_value.toString());
			ctComment.setComment("BŁĄD podczas parowania: " + ex.getMessage());
			ctComment.setUserId("admin");
			ctComment.setTimestamp(lTime);
			
			ServiceFactory.getCommentService().createComment(ctComment);

		}
		// kierunek is set to empty just above, so the first branch below always runs.
		String kierunek = "";
		
		log.debug("USTALENIE KIERUNKU PRZESLANIA PROCESU");
			
		//----------------------Ustalenie kierunku--------------------------
		try {
			if( kierunek.compareTo("") == 0 ){
				boolean bPominiecieParowania = false;
				// The "Nie wszystkie PZ są zatwierdzone" status asks getProcessDirection to treat
				// pairing as skipped.
				if( UstalenieSposobuObslugiFaktury.statusParowania.get().compareTo("Nie wszystkie PZ są zatwierdzone") == 0 ){
					bPominiecieParowania = true;
				}
				HashMap<String, String> mapa = UstalenieSposobuObslugiFaktury.getProcessDirection( integration, rodzajFaktury, bPominiecieParowania, probaAutomatycznegoParowaniaUdana, conntextMap, sProcessId );
				log.debug("Kierunek procesu :" + mapa.get("kierunek"));
				log.debug("Assignment :" + mapa.get("assignment"));
				log.debug("Akcja :" + sAkcja);
				// Every entry of the returned map, including "kierunek" and "assignment",
				// overwrites the matching context key.
				conntextMap.putAll(mapa);
			}else{
				log.debug("Kierunek zostal okreslony wczesniej, nie okreslamy kierunku ponownie");
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);

			Date dDate = new Date();
			Long lTime = dDate.getTime();

			Comment ctComment = new Comment();
			ctComment.setProcessId(processId.the_value.toString());
			ctComment.setActivityId(activityId.the_value.toString());
			ctComment.setComment("BŁĄD podczas ustalania kierunku przesylu procesu: " + ex.getMessage());
			ctComment.setUserId("admin");
			ctComment.setTimestamp(lTime);
			
			ServiceFactory.getCommentService().createComment(ctComment);

			// W przypadku bledu ustalania drogi proces trafia do administratorow procesu
			String assignment = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc", sProcessId);
			conntextMap.put("kierunek", "2");
			conntextMap.put("assignment", assignment);
			
		}
		// "Akcja" is always written and stays empty if the pairing phase failed before setting it.
		conntextMap.put("Akcja", sAkcja);
		ServiceFactory.getProcessService().setProcessContext(sProcessId, conntextMap);

	}
	
	
	/**
	 * Sets 23 invoice line columns in the context to empty strings, including "t3kodvat", "t3opis"
	 * and "t3specPdfFileName", which execute never builds itself.
	 */
	public static void deleteAllLinesFromPzTables(Map<String, Object> conntextMap){
		conntextMap.put("t3akonto", "");
		conntextMap.put("t3bmpk", "");
		conntextMap.put("t3ccode", "");
		conntextMap.put("t3cenajednnetto", "");
		conntextMap.put("t3dasort", "");
		conntextMap.put("t3eobiekt", "");
		conntextMap.put("t3fcode", "");
		conntextMap.put("t3gcode", "");
		conntextMap.put("t3hcode", "");
		conntextMap.put("t3idklienta", "");
		conntextMap.put("t3idliniivat", "");
		conntextMap.put("t3ilosc", "");
		conntextMap.put("t3iproj", "");
		conntextMap.put("t3jednomiary", "");
		conntextMap.put("t3jhandl", "");
		conntextMap.put("t3kodvat", "");
		conntextMap.put("t3opis", "");
		conntextMap.put("t3pseudo", "");
		conntextMap.put("t3specPdfFileName", "");
		conntextMap.put("t3typlinii", "");
		conntextMap.put("t3uwagi", "");
		conntextMap.put("t3wartoscnetto", "");
		conntextMap.put("t3zlecrobocze", "");		
	}

	

}
