/*
 * Serves the client's Service RPC calls for PZ rows tied to a workflow process. PobierzPZzBazy
 * reads the rows already stored for a process through DbFunction and the supplier's rows from the
 * process's integration. It subtracts the quantities already linked, matched by order number, and
 * returns both sets as string tables. ZamknijPodgladPZ saves the rows the client linked, then
 * rebuilds twenty semicolon-separated t3* columns in the process context, keeping only NPZ lines
 * and appending one PZ line per linked row. Both calls find the Integration through the context
 * key ifs; failures caught at the outer level are logged and end in null.
 */
package com.talrarex.gwt.PzModule.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.talrarex.gwt.PzModule.client.Service;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * GWT RPC servlet; each call reads process state fresh through ServiceFactory and DbFunction
 * instead of keeping it in fields.
 */
public class PZServerImp extends RemoteServiceServlet implements Service {

	private static final long serialVersionUID = 7951283877745884534L;
	public static Logger log = Logger.getLogger(PZServerImp.class);
	DecimalFormat df = new DecimalFormat("#.####");

	public PZServerImp() {
	}
	
	/**
	 * Returns a map with keys podlaczone (stored rows, 13 columns, of which indexes 0 to 10 are
	 * filled) and niepodlaczone (supplier rows left after subtraction, 9 columns); any exception
	 * that escapes the inner handlers makes the whole call return null.
	 */
	public HashMap<String, String[][]> PobierzPZzBazy(
			String NumerDostawcy, String spolka, String processId) {
		log.trace("************************* PobierzPZzBazy() ********************");
		DecimalFormat df = new DecimalFormat("#.####");
		try {
			HashMap<String, String[][]> ListaPz = new HashMap<String, String[][]>();

			//DANE POCZATKOWE
			log.debug("POBRANIE PZ PODLACZONYCH");
			List<PzData> pzPodlaczone = DbFunction.getPzDataForProcess(processId);

			Map<String, Object> processContextMap = ServiceFactory.getProcessService().getProcessContext(processId);
			String ifs = (String) processContextMap.get("ifs");
			Integration integration = Tools.getIntegration(ifs);
			
			// Stays an empty array when no stored rows come back, so a successful call never puts
			// null under podlaczone.
			String podlaczone[][] = {};
			if (pzPodlaczone != null) {
				log.debug("Ilosc podlaczonych: " + pzPodlaczone.size());
				podlaczone = new String[pzPodlaczone.size()][13];
				for (int i=0; i<pzPodlaczone.size(); i++) {
					// A failure inside one row, such as a non-numeric quantity, is logged and
					// leaves that row partly filled; the loop goes on with the next row.
					try{
						podlaczone[i][0] = pzPodlaczone.get(i).getNrZamowienia();
						podlaczone[i][1] = pzPodlaczone.get(i).getNrPozycji();
						podlaczone[i][2] = pzPodlaczone.get(i).getNrWagonu();
						podlaczone[i][3] = pzPodlaczone.get(i).getNazwaPoz();
						podlaczone[i][4] = pzPodlaczone.get(i).getjMiary();
						podlaczone[i][5] = pzPodlaczone.get(i).getIdAwiza();
	
						double ilosc = Double.valueOf(pzPodlaczone.get(i).getIlosc());
						podlaczone[i][6] = String.valueOf(P00031Util.Round(ilosc,4));
	
						double nowaIlosc = Double.valueOf(pzPodlaczone.get(i).getNowaIlosc());
						podlaczone[i][7] = String.valueOf(P00031Util.Round(nowaIlosc,4));
						
						double cenaJd = Double.valueOf(pzPodlaczone.get(i).getCenaJd());
						podlaczone[i][8] = String.valueOf(P00031Util.Round(cenaJd,4));
						
						double nowaCenaJd = Double.valueOf(pzPodlaczone.get(i).getNowaCenaJd());
						podlaczone[i][9] = String.valueOf(P00031Util.Round(nowaCenaJd,4));
						
						try {
							String strWartosc = pzPodlaczone.get(i).getWartoscNowaIlosNowaCena();
							// A stored value is used as it is; otherwise it is nowaIlosc times
							// nowaCenaJd rounded to 2 places and formatted with #.#### with any
							// comma turned into a dot, so 2 times 1.5 gives "3" and 3 times 1.25
							// gives "3.75".
							if (strWartosc == null || strWartosc.compareTo("")==0) {
								log.debug("Brak wartosci dla zz: " .concat(podlaczone[i][0]) .concat(", wartosc zostaje obliczona"));
								double wartosc = nowaIlosc * nowaCenaJd;
								wartosc = P00031Util.Round(wartosc,2);
								strWartosc = df.format(wartosc).replace(",", ".");
							}
							podlaczone[i][10] = strWartosc;
						} catch(NumberFormatException e) {
							podlaczone[i][10] = "0";
							log.error(e.getMessage());
						}
					} catch(Exception e) {log.error(e.getMessage());}
				}
			} else log.debug("pzPodlaczone = null");

			log.debug("POBRANIE WSZYSTKICH PZ DANEGO DOSTAWCY Z IFS");
			// Only an IntegrationIFS9 gets the company code mapped through Tools.getIFSCompany;
			// other integrations query with spolka unchanged.
			String newIfsSpolka = spolka;
			if (integration instanceof IntegrationIFS9)
				newIfsSpolka = Tools.getIFSCompany(spolka);
			
			List<Map<String, String>> pzNiepodlaczone = DbFunction.getPzFromIFS(integration, NumerDostawcy, newIfsSpolka);

			// Subtraction runs only when both lists exist and at least one row is stored. Every
			// stored row with the same order number is applied in turn, so supplier quantity 10
			// with stored rows of 4 and 6 first becomes "6", then equals 6 and the supplier row is
			// dropped.
			if (pzNiepodlaczone != null && pzPodlaczone != null && pzPodlaczone.size() > 0) {
				log.debug("WYELIMINOWANIE CZESCI WSPOLNEJ (odjecie ilosci)");
				for (int i=0; i<pzNiepodlaczone.size(); i++) {
					// A supplier row without nrZamowieniaZakupu throws here, and the outer catch
					// then makes the method return null.
					String nrZamowieniaZakupu = pzNiepodlaczone.get(i).get("nrZamowieniaZakupu").toString();

					for (int j=0; j<pzPodlaczone.size(); j++) {
						PzData oneRec = pzPodlaczone.get(j);
						String nrZam = null;
						if (oneRec != null)
							nrZam = oneRec.getNrZamowienia();
						
						if (nrZam != null && nrZam.compareTo(nrZamowieniaZakupu) == 0) {
							double podpietaIlosc = 0;
							double niepodpietaIlosc = 0;
							try {
								// Both sides are parsed as float before widening to double, so the
								// equality test compares values of the same precision.
								podpietaIlosc = Float.valueOf(pzPodlaczone.get(j).getNowaIlosc());
								niepodpietaIlosc = Float.valueOf(pzNiepodlaczone.get(i).get("ilosc"));
								if (podpietaIlosc == niepodpietaIlosc) {
									// remove shifts later rows down one place, so --i makes the
									// outer loop look at the same index again, and break stops
									// matching against the removed row.
									pzNiepodlaczone.remove(i);
									--i;
									break;
								} else {
									double roznica = niepodpietaIlosc - podpietaIlosc;
									pzNiepodlaczone.get(i).put("ilosc", String.valueOf(df.format(roznica).replace(",", ".")));
								}
							} catch(NumberFormatException e) {log.error(e.getMessage());}
						}
					}
				}
			}

			//STWORZENIE LISTY NIEPODLACZONYCH PZ
			log.debug("TWORZYMY LISTE NIEPODLACZONYCH PZ");
			// A null supplier list yields an empty niepodlaczone table rather than null.
			int iloscNiepodlaczonych = pzNiepodlaczone != null ? pzNiepodlaczone.size() : 0;
			log.debug("Liczba niepodlaczonych: " + iloscNiepodlaczonych);
			String niepodlaczone[][] = new String[iloscNiepodlaczonych][9];
			for (int i=0; i<iloscNiepodlaczonych; i++) {
				niepodlaczone[i][0] = pzNiepodlaczone.get(i).get("nrZamowieniaZakupu");
				niepodlaczone[i][1] = pzNiepodlaczone.get(i).get("nrPoz");
				niepodlaczone[i][2] = pzNiepodlaczone.get(i).get("nrWag");
				niepodlaczone[i][3] = pzNiepodlaczone.get(i).get("nazwaPoz");
				niepodlaczone[i][4] = pzNiepodlaczone.get(i).get("jednostkaM");
				// idAwiza is read only for IntegrationIFS; any other integration gets an empty
				// string in column 5.
				if (integration instanceof IntegrationIFS)
					niepodlaczone[i][5] = pzNiepodlaczone.get(i).get("idAwiza");
				else
					niepodlaczone[i][5] = "";
				
				double ilosc = 0;
				double cenaJd = 0;
				// If parsing fails, the values not yet parsed stay 0, so the row is still sent,
				// with quantity, price and value worked from zeros.
				try{
					ilosc = Double.valueOf(pzNiepodlaczone.get(i).get("ilosc"));
					cenaJd = Double.valueOf(pzNiepodlaczone.get(i).get("cenaJ"));
				} catch(NumberFormatException e) {log.error(e.getMessage(), e);
				} catch(Exception e) {log.error(e.getMessage(), e);}
				
				niepodlaczone[i][6] = String.valueOf(P00031Util.Round(ilosc,4));
				niepodlaczone[i][7] = String.valueOf(P00031Util.Round(cenaJd,4));
				
				// Value is worked the same way as for stored rows: product rounded to 2 places,
				// #.#### format, comma replaced by a dot.
				try { 
					double wartosc = ilosc * cenaJd;
					wartosc = P00031Util.Round(wartosc,2);
					niepodlaczone[i][8] = df.format(wartosc).replace(",", ".");
				} catch(NumberFormatException e) {
					log.error(e.getMessage(), e);
					niepodlaczone[i][8] = "0";
				} catch(Exception e) {log.error(e.getMessage(), e);}		}		

			ListaPz.put("podlaczone", podlaczone);
			ListaPz.put("niepodlaczone", niepodlaczone);
			log.debug("Przeslanie danych do modulu");
			return ListaPz;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Returns the task URL when zapisz is false or when saving and the context update succeed.
	 * Returns null if the save reports false (no comment is added then) or if a catch below runs,
	 * which first adds an error comment to the process.
	 */
	public String ZamknijPodgladPZ(ArrayList<HashMap<String, String>> pztki_podlaczone, 
			HashMap<String, String> mapa_zm_procesu, String ContextPath, boolean zapisz, boolean przekroczonaTolerancja) {
		log.trace("************************* ZamknijPodgladPZ() ********************");
		String processId = "";
		String activityId = "";
		
		try{
			processId = mapa_zm_procesu.get("ProcessID");
			activityId = mapa_zm_procesu.get("ActivityID");
			String numerDostawcy = mapa_zm_procesu.get("NumerDostawcy");
			
			//Get task url
			StringBuilder urlToTask = new StringBuilder();
			urlToTask.append(ContextPath);
			urlToTask.append("ProcesActivity.do?activityId=");
			urlToTask.append(activityId);
			urlToTask.append("&processKey=");
			urlToTask.append(processId);
			// Strips the module path so the link points at ProcesActivity.do under the application
			// root; for example, "/app/gwt/PzModule/" becomes
			// "/app/ProcesActivity.do?activityId=...".
			String urlToTaskStr = urlToTask.toString().replaceAll("gwt/PzModule/", "");
			
			// Zapisac w komentarzu iz przekroczona tolerancja
			if (przekroczonaTolerancja) {
				log.debug("Dodanie komentarza (info o przekroczonej tolerancji) do procesu");		
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				Comment ctComment = new Comment();
				ctComment.setProcessId(processId);
				ctComment.setActivityId(activityId);
				ctComment.setComment("Przekroczono przyj\u0119te tolerancje podczas parowania PZ z faktur\u0105");
				ctComment.setUserId("admin");
				ctComment.setTimestamp(lTime);
				ServiceFactory.getCommentService().createComment(ctComment);		
			}
			
			if (!zapisz) return urlToTaskStr;
			
			log.debug("Zapis danych do bazy");
			// When the save reports false, the method returns before the process or activity
			// context is touched.
			if (!DbFunction.savePzDataToDb(processId, numerDostawcy, przekroczonaTolerancja, pztki_podlaczone))
				return null;
			
			Map<String, Object> activityMap = ServiceFactory.getProcessService().getProcessContext(processId);
			Map<String, Object> activityChangeMap = new HashMap<String, Object>();
			
			//Pobranie integracji IFS
			String ifs = (String) activityMap.get("ifs");
			Integration integration = Tools.getIntegration(ifs);
			
			// Sparowane z PZ
			activityChangeMap.put("parowanie", "Tak");
			
			log.debug("Usuniecie wszystkich STARYCH pozycji o typie PZ");
			// Twenty parallel columns, each one field per invoice line; column 5 (t3typlinii)
			// decides which lines are kept. split with -1 keeps trailing empty fields, so "a;;"
			// gives 3 fields. A missing context key makes toString throw, which the outer catch
			// handles.
			String pozycjeTabeli[] = new String[20];
			String pozycjeTabeliTab[][] = new String[20][];
			pozycjeTabeli[0] = activityMap.get("t3idliniivat").toString();
			pozycjeTabeliTab[0] = pozycjeTabeli[0].split(";", -1);
			
			pozycjeTabeli[1] = activityMap.get("t3jednomiary").toString();
			pozycjeTabeliTab[1] = pozycjeTabeli[1].split(";", -1);
			
			pozycjeTabeli[2] = activityMap.get("t3ilosc").toString();
			pozycjeTabeliTab[2] = pozycjeTabeli[2].split(";", -1);

			pozycjeTabeli[3] = activityMap.get("t3cenajednnetto").toString();
			pozycjeTabeliTab[3] = pozycjeTabeli[3].split(";", -1);
			
			pozycjeTabeli[4] = activityMap.get("t3wartoscnetto").toString();
			pozycjeTabeliTab[4] = pozycjeTabeli[4].split(";", -1);
			
			pozycjeTabeli[5] = activityMap.get("t3typlinii").toString();
			pozycjeTabeliTab[5] = pozycjeTabeli[5].split(";", -1);
			
			pozycjeTabeli[6] = activityMap.get("t3pseudo").toString();
			pozycjeTabeliTab[6] = pozycjeTabeli[6].split(";", -1);
			
			pozycjeTabeli[7] = activityMap.get("t3akonto").toString();
			pozycjeTabeliTab[7] = pozycjeTabeli[7].split(";", -1);
			
			pozycjeTabeli[8] = activityMap.get("t3bmpk").toString();
			pozycjeTabeliTab[8] = pozycjeTabeli[8].split(";", -1);
			
			pozycjeTabeli[9] = activityMap.get("t3ccode").toString();
			pozycjeTabeliTab[9] = pozycjeTabeli[9].split(";", -1);
			
			pozycjeTabeli[10] = activityMap.get("t3dasort").toString();
			pozycjeTabeliTab[10] = pozycjeTabeli[10].split(";", -1);
			
			pozycjeTabeli[11] = activityMap.get("t3eobiekt").toString();
			pozycjeTabeliTab[11] = pozycjeTabeli[11].split(";", -1);
			
			pozycjeTabeli[12] = activityMap.get("t3fcode").toString();
			pozycjeTabeliTab[12] = pozycjeTabeli[12].split(";", -1);
			
			pozycjeTabeli[13] = activityMap.get("t3gcode").toString();
			pozycjeTabeliTab[13] = pozycjeTabeli[13].split(";", -1);
			
			pozycjeTabeli[14] = activityMap.get("t3hcode").toString();
			pozycjeTabeliTab[14] = pozycjeTabeli[14].split(";", -1);

			pozycjeTabeli[15] = activityMap.get("t3iproj").toString();
			pozycjeTabeliTab[15] = pozycjeTabeli[15].split(";", -1);

			pozycjeTabeli[16] = activityMap.get("t3jhandl").toString();
			pozycjeTabeliTab[16] = pozycjeTabeli[16].split(";", -1);

			pozycjeTabeli[17] = activityMap.get("t3zlecrobocze").toString();
			pozycjeTabeliTab[17] = pozycjeTabeli[17].split(";", -1);
			
			pozycjeTabeli[18] = activityMap.get("t3idklienta").toString();
			pozycjeTabeliTab[18] = pozycjeTabeli[18].split(";", -1);
			
			pozycjeTabeli[19] = activityMap.get("t3uwagi").toString();
			pozycjeTabeliTab[19] = pozycjeTabeli[19].split(";", -1);

			try {
				// Columns are emptied before the kept lines are copied back from the split arrays.
				for (int i=0; i<pozycjeTabeli.length; i++)
					pozycjeTabeli[i] = "";
				
				// Loops over the length of column 0, so a shorter column throws and ends in the
				// catch below. Lines whose type is NPZ, ignoring case, are copied with ";" after
				// every field; for example, types "PZ;NPZ" with quantities "2;5" leave t3ilosc as
				// "5;".
				for (int i=0; i<pozycjeTabeliTab[0].length; i++) {
					if(pozycjeTabeliTab[5][i].compareToIgnoreCase("NPZ") == 0) {
						for (int j=0; j<pozycjeTabeli.length; j++) {
							pozycjeTabeli[j] = pozycjeTabeli[j] + pozycjeTabeliTab[j][i] + ";";
						}
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				
				// Dodac komentarz do procesu
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				Comment ctComment = new Comment();
				ctComment.setProcessId(processId);
				ctComment.setActivityId(activityId);
				ctComment.setComment("B\u0141\u0104D podczas usuwania linii PZ z tabeli LINIE FAKTURY: ".concat(String.valueOf(e.getMessage())));
				ctComment.setUserId("admin");
				ctComment.setTimestamp(lTime);
				ServiceFactory.getCommentService().createComment(ctComment);
				
				return null;
			}
			
			log.debug("Stworzenie pozycji w tabeli LINIE FAKTURY");
			try {
				int cnt=0;
				// Kept NPZ lines already end with ";", so the first new line is appended directly
				// and each later one gets a ";" first. Only columns 0 to 5, 8 and 19 get values;
				// the rest get empty fields so every column keeps the same line count. With one
				// kept line of quantity 5 and two linked rows of 3 and 2, t3ilosc becomes
				// "5;3.0;2.0".
				for (HashMap<String, String> pz : pztki_podlaczone) {
					
					//Separator przed kazda kolejna pozycja we wszystkich kolumnach
					for (int i=0; i<=19; i++) {
						if (cnt > 0) {
							pozycjeTabeli[i] = pozycjeTabeli[i] + ";";
						}
					}
					pozycjeTabeli[0] = pozycjeTabeli[0] + "1";
					pozycjeTabeli[1] = pozycjeTabeli[1] + pz.get("J. miary");

					// Each value comes from the client's row map under its label key; a missing or
					// non-numeric value throws and goes to the catch, and doubles are appended in
					// Java's own format, such as 3.0.
					double ilosc = Double.valueOf(pz.get("Nowa ilo\u015b\u0107"));
					pozycjeTabeli[2] = pozycjeTabeli[2] + ilosc;

					double cenaJd = Double.valueOf(pz.get("Nowa cena jedn."));
					pozycjeTabeli[3] = pozycjeTabeli[3] + cenaJd;

					double nowaIloscNowaCena = Double.valueOf(pz.get("Warto\u015b\u0107"));
					nowaIloscNowaCena = P00031Util.Round(nowaIloscNowaCena,2);
					pozycjeTabeli[4] = pozycjeTabeli[4] + nowaIloscNowaCena;
					
					pozycjeTabeli[5] = pozycjeTabeli[5] + "PZ";
					cnt++;
					
					//Obliczenie ewentualnej roznicy wartosci						
					double cenaJdOrg = Double.valueOf(pz.get("Cena jedn."));
					double nowaIloscOrgCena = cenaJdOrg * ilosc;
					nowaIloscOrgCena = P00031Util.Round(nowaIloscOrgCena,2);
					
					double roznica =  nowaIloscNowaCena - nowaIloscOrgCena;
					roznica = P00031Util.Round(roznica,2);
					String uwaga = "";
					// A zero difference writes only the order reference; otherwise the difference,
					// rounded original price, item name and order reference are joined with ^.
					if (roznica == 0) {
						uwaga = "Zgodne_z_ZZ[".concat(pz.get("Nr ZZ")).concat("]");						
					} else {
						cenaJdOrg = P00031Util.Round(cenaJdOrg, 2);
						uwaga = "R\u00f3\u017c.wart.[" .concat(String.valueOf(roznica)) .concat("]^Org.cena[") 
							. concat(String.valueOf(cenaJdOrg)) .concat("]^") .concat(pz.get("Nazwa pozycji")) 
							.concat("^ZZ[") .concat(pz.get("Nr ZZ")) .concat("]");
					}
					pozycjeTabeli[19] = pozycjeTabeli[19] + uwaga;
					
					// nr zamowienia sklada sie z 4 czesci oddzielonych znakiem '^', pierwsza to nr zamowienia
					log.debug("Pobranie B-MPK z IFS");
					String bMpk = "";
					String nrZamowienia = pz.get("Nr ZZ").toString();
					// The order number is split on ^ keeping empty parts; only exactly four parts
					// trigger the lookup, using the first part. Otherwise bMpk stays empty but is
					// still appended to keep column 8 aligned.
					String decodeList[] = nrZamowienia.split("\\^", -1);
					
					if (decodeList.length == 4)  {
						String orderNo = decodeList[0];
						// Query text is loaded through P00031Util keyed by the integration's
						// version; the order number replaces the placeholder with single quotes
						// doubled, as in SQL string literals.
						String query = P00031Util.getQueryFromDB("zlom_fak", "Modul PZ, pobranie b-mpk", integration.getIfsVersion());
						query = query.replace("@order_no@", orderNo.replace("'", "''"));
						List<Map<String, String>> result = integration.executeQuery(query);
						// Only the first result row is used when several come back.
						if (result.size() > 0) {
							log.debug(result.size() + " wynikow dla orderNo = " +orderNo);
							Map<String, String> rec = result.get(0);
							if (rec != null) {
								bMpk = rec.get("AUTHORIZE_CODE");
								//Obciecie pierwszego znaku kodu
								if (integration instanceof IntegrationIFS)
									bMpk = bMpk.substring(1);
							}
							log.debug("B-MPK: " +bMpk);
							
						} else log.error("Brak wynikow dla orderNo = " + orderNo);
					} else log.error("Nr zamowienia nie jest kompletny. Ilosc zdekodowanych elementow: " +decodeList.length);
					pozycjeTabeli[8] = pozycjeTabeli[8] + bMpk;
				}
				// With no linked rows, the trailing ";" left by the kept NPZ lines is stripped, so
				// "5;" becomes "5". With rows, the last appended field has no trailing separator.
				if (cnt == 0) {
					for (int i=0; i<=19; i++) {
						if (pozycjeTabeli[i].endsWith(";"))
							pozycjeTabeli[i] = pozycjeTabeli[i].substring(0, pozycjeTabeli[i].length() - 1);
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				
				// Dodac komentarz do procesu
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				Comment ctComment = new Comment();
				ctComment.setProcessId(processId);
				ctComment.setActivityId(activityId);
				ctComment.setComment("B\u0141\u0104D podczas przepisywania wartosci do tabeli LINIE FAKTURY: ".concat(String.valueOf(e.getMessage())));
				ctComment.setUserId("admin");
				ctComment.setTimestamp(lTime);
				ServiceFactory.getCommentService().createComment(ctComment);
				
				return null;
			}
			
			// The rebuilt columns replace the old t3* values, together with parowanie set earlier.
			activityChangeMap.put("t3idliniivat", pozycjeTabeli[0].toString());
			activityChangeMap.put("t3jednomiary", pozycjeTabeli[1].toString());
			activityChangeMap.put("t3ilosc", pozycjeTabeli[2].toString());
			activityChangeMap.put("t3cenajednnetto", pozycjeTabeli[3].toString());
			activityChangeMap.put("t3wartoscnetto", pozycjeTabeli[4].toString());
			activityChangeMap.put("t3typlinii", pozycjeTabeli[5].toString());
			activityChangeMap.put("t3pseudo", pozycjeTabeli[6].toString());
			activityChangeMap.put("t3akonto", pozycjeTabeli[7].toString());
			activityChangeMap.put("t3bmpk", pozycjeTabeli[8].toString());
			activityChangeMap.put("t3ccode", pozycjeTabeli[9].toString());
			activityChangeMap.put("t3dasort", pozycjeTabeli[10].toString());
			activityChangeMap.put("t3eobiekt", pozycjeTabeli[11].toString());
			activityChangeMap.put("t3fcode", pozycjeTabeli[12].toString());
			activityChangeMap.put("t3gcode", pozycjeTabeli[13].toString());
			activityChangeMap.put("t3hcode", pozycjeTabeli[14].toString());
			activityChangeMap.put("t3iproj", pozycjeTabeli[15].toString());
			activityChangeMap.put("t3jhandl", pozycjeTabeli[16].toString());
			activityChangeMap.put("t3zlecrobocze", pozycjeTabeli[17].toString());
			activityChangeMap.put("t3idklienta", pozycjeTabeli[18].toString());
			activityChangeMap.put("t3uwagi", pozycjeTabeli[19].toString());
						
			// The process context is read again and merged before saving; the activity map read
			// earlier is then merged and saved as the activity context, so both hold the same
			// columns.
			Map<String, Object> processCtxMap = ServiceFactory.getProcessService().getProcessContext(processId);
			processCtxMap.putAll(activityChangeMap);
			ServiceFactory.getProcessService().setProcessContext(processId, processCtxMap);
			
			activityMap.putAll(activityChangeMap);
			ServiceFactory.getActivityService().setActivityContext(processId, activityId, activityMap);
			
			return urlToTaskStr;
		} catch(Exception e) {
			log.error(e.getMessage(), e);
			
			//Dodac komentarz do procesu
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			Comment ctComment = new Comment();
			ctComment.setProcessId(processId);
			ctComment.setActivityId(activityId);
			ctComment.setComment("B\u0141\u0104D podczas parowania: ".concat(String.valueOf(e.getMessage())));
			ctComment.setUserId("admin");
			ctComment.setTimestamp(lTime);
			ServiceFactory.getCommentService().createComment(ctComment);
			
			return null;
		}
	}
	

	@Override
	public HashMap<String, String[][]> PrzeladujPz(
			HashMap<String, String> mapa_zm_procesu,
			HashMap<String, String> arg) {
		return null;
	}
}
