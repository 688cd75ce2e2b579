/*
 * Serves GWT RPC calls for settling delegations and writes the results into Shark workflow
 * activity contexts. The two stworz_rozliczenia_* methods flatten form data into three named
 * data-source maps for AddDocumentFromXML, then call saveDataToProcessDel. saveDataToProcessDel
 * reads the activity context, rebuilds the semicolon-joined t4 expense columns with fixed lump-sum
 * rows prepended, recomputes totals and commits, all in one transaction. Other methods look up
 * currency rates through an IFS integration, save or load data through Polacznie_z_baza, build a
 * task URL, and return static lookup tables. Multi-row data is carried as parallel ';'-joined
 * strings whose entries must stay aligned by index.
 */
package com.talrarex.gwt.delegacje.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.talrarex.gwt.delegacje.client.Service;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Keeps no per-request state apart from the shared static logger. Most methods catch and log
 * exceptions rather than rethrow them, so the GWT client sees failure only as a null or false
 * return, or not at all for void methods.
 */
public class DelegacjeServerImp extends RemoteServiceServlet implements
		Service {
	
	public static Logger log = Logger.getLogger(DelegacjeServerImp.class);
	
	/**
	 * zm_procesu must supply ActivityID, ProcessID and spolka. Each trasa row needs at least 10
	 * columns. Columns 0 and 1 are joined with '-' into one place value, and the same happens for
	 * columns 4 and 5. Every field is then joined across rows with ';'. For example, rows starting
	 * {"PL","Kraków",...} and {"DE","Berlin",...} give wmiej "PL-Kraków;DE-Berlin". An empty trasa
	 * produces empty strings.
	 */
	@Override
	public void stworz_rozliczenia_del_zagra(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa, HashMap<String, Double> obliczenia, HashMap<String, String> zm_procesu, boolean delDoc) {
		log.info("************************* stworz_rozliczenia_del_zagra() ********************");

		String activityID = zm_procesu.get("ActivityID");
		String processID =  zm_procesu.get("ProcessID");
		String spolka = zm_procesu.get("spolka");
			
		try {
			// The barcode is written into the caller's dane_podstawowe map itself. It therefore
			// reaches both the document data source and the later saveDataToProcessDel call.
			String barcode = P00031Util.plToEngLetters(dane_podstawowe.get("Numer_delegacji"));
			dane_podstawowe.put("barcode", barcode);
			
			HashMap<String, Map<String, Object>> dataSourcesMap = new HashMap<String, Map<String,Object>>();
			Map<String, Object> buf = new HashMap<String, Object>();
			
			// Each source is copied into a fresh Map<String,Object> because the document builder
			// takes Object values, while the inputs are typed as String or Double maps.
			buf.putAll(dane_podstawowe);
			dataSourcesMap.put("dane_podstawowe", buf);
			
			buf = new HashMap<String, Object>();
			buf.putAll(obliczenia);
			dataSourcesMap.put("obliczenia", buf);
		
			buf = new HashMap<String, Object>();
			String wmiej = "", wdata="", wgodzina="", pmiej="", pdata="", pgodzina="",srodek_lok="", km="";
			// The first row assigns each field and later rows append with a ';' prefix, so no
			// separator leads or trails. The index of a value in one joined string matches its
			// index in every other one.
			for(int i=0 ; i < trasa.length ; i++){
				if(wmiej.compareTo("") == 0 ){
					wmiej = trasa[i][0]+"-"+trasa[i][1];
					wdata = trasa[i][2];
					wgodzina = trasa[i][3];
					pmiej = trasa[i][4]+"-"+trasa[i][5];
					pdata = trasa[i][6];
					pgodzina = trasa[i][7];
					srodek_lok = trasa[i][8];
					km = trasa[i][9];
				}else{
					wmiej += ";" + trasa[i][0]+"-"+trasa[i][1];
					wdata += ";" + trasa[i][2];
					wgodzina += ";" + trasa[i][3];
					pmiej += ";" + trasa[i][4]+"-"+trasa[i][5];
					pdata += ";" + trasa[i][6];
					pgodzina += ";" + trasa[i][7];
					srodek_lok += ";" + trasa[i][8];
					km += ";" + trasa[i][9];
				}
			}
			buf.put("wmiej", wmiej);
			buf.put("wdata", wdata);
			buf.put("wgodzina", wgodzina);
			buf.put("pmiej", pmiej);
			buf.put("pdata", pdata);
			buf.put("pgodzina", pgodzina);
			buf.put("srodek_lok", srodek_lok);
			buf.put("km", km);
			
			dataSourcesMap.put("trasa", buf);
			
			// The document is generated before the context is saved. An exception here jumps to
			// the catch, so saveDataToProcessDel does not run for this call.
			AddDocumentFromXML.AddDocumentFromXMLDelZagra(processID, activityID, dataSourcesMap, delDoc);
		
			//zapis z ctx do tabelki delegacji zagra
			saveDataToProcessDel(false, dane_podstawowe, trasa, obliczenia, processID, activityID,spolka);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	
	}

	/**
	 * Same flow as the zagra variant, but trasa rows need only 8 columns and no columns are paired
	 * with '-'. Place, dates, hours, transport and km are taken column by column. For example, two
	 * rows give wmiej "A;B" from their column 0.
	 */
	@Override
	public void stworz_rozliczenia_del_kraj(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa, HashMap<String, Double> obliczenia, HashMap<String, String> zm_procesu, boolean delDoc) {
		log.trace("************************* stworz_rozliczenia_del_kraj() ********************");
		String activityID = zm_procesu.get("ActivityID");
		String processID =  zm_procesu.get("ProcessID");
		String spolka = zm_procesu.get("spolka");
			
		try {
			String barcode = P00031Util.plToEngLetters(dane_podstawowe.get("Numer_delegacji"));
			dane_podstawowe.put("barcode", barcode);
			
			HashMap<String, Map<String, Object>> dataSourcesMap = new HashMap<String, Map<String,Object>>();
			Map<String, Object> buf = new HashMap<String, Object>();
			
			buf.putAll(dane_podstawowe);
			dataSourcesMap.put("dane_podstawowe", buf);
			
			buf = new HashMap<String, Object>();
			buf.putAll(obliczenia);
			dataSourcesMap.put("obliczenia", buf);
		
			buf = new HashMap<String, Object>();
			String wmiej = "",  wdata="",  wgodzina="",  pmiej="", pdata="", pgodzina="", srodek_lok="", km="";
			for(int i=0 ; i < trasa.length ; i++){
				// The first row is detected by wmiej still being empty. Later rows append with a
				// ';' prefix, keeping every joined field the same length in entries.
				if(wmiej.compareTo("") == 0 ){ 
					wmiej = trasa[i][0];
					wdata = trasa[i][1];
					wgodzina = trasa[i][2];
					pmiej = trasa[i][3];
					pdata = trasa[i][4];
					pgodzina = trasa[i][5];
					srodek_lok = trasa[i][6];
					km = trasa[i][7];
				}else{
					wmiej += ";" + trasa[i][0];
					wdata += ";" + trasa[i][1];
					wgodzina += ";" + trasa[i][2];
					pmiej += ";" + trasa[i][3];
					pdata += ";" + trasa[i][4];
					pgodzina += ";" + trasa[i][5];
					srodek_lok += ";" + trasa[i][6];
					km += ";" + trasa[i][7];
				}
			}
			buf.put("wmiej", wmiej);
			buf.put("wdata", wdata);
			buf.put("wgodzina", wgodzina);
			buf.put("pmiej", pmiej);
			buf.put("pdata", pdata);
			buf.put("pgodzina", pgodzina);
			buf.put("srodek_lok", srodek_lok);
			buf.put("km", km);
			
			dataSourcesMap.put("trasa", buf);
			
			// If document generation throws, the catch below skips the context save for this call.
			AddDocumentFromXML.AddDocumentFromXMLDelKraj(processID, activityID, dataSourcesMap, delDoc);
			
			//zapis z ctx do tabelki delegacji kraj
			saveDataToProcessDel(true, dane_podstawowe, trasa, obliczenia, processID, activityID,spolka);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	
	}

	/**
	 * Builds two data sources, 'dane_podstawowe' copied as is and 'tabelka' holding six ';'-joined
	 * columns from tabela rows, then hands them to AddDocumentFromXMLEwidencjaPojazdu. Each tabela
	 * row needs at least 6 columns. Any exception is logged and the method returns normally.
	 */
	@Override
	public void Stworz_karte_ewidencji_pojazdu(HashMap<String, String> dane_podstawowe, String[][] tabela, HashMap<String, String> zm_procesu) {
		log.trace("************************* Stworz_karte_ewidencji_pojazdu() ********************");
		try{
			String ActivityID = zm_procesu.get("ActivityID");
			String ProcessID =  zm_procesu.get("ProcessID");
			HashMap<String, Map<String, Object>> dataSourcesMap = new HashMap<String, Map<String,Object>>();
			Map<String, Object> buf = new HashMap<String, Object>();
			
			buf.putAll(dane_podstawowe);
			dataSourcesMap.put("dane_podstawowe", buf);
			
			float kilometrowka=0;
			
			buf = new HashMap<String, Object>();
			String data_wyj = "", trasa="", nr_del="", stawka="", ilosc_km="", ilosc_km_stawka="";
			for(int i=0 ; i < tabela.length ; i++){
				// Uses the same first-row test as the route loops: assign on the first row, then
				// append with ';' so that every column string has one entry per row.
				if(data_wyj.compareTo("") == 0 ){ 
					data_wyj  = tabela[i][0];
					trasa = tabela[i][1];
					nr_del= tabela[i][2];
					stawka = tabela[i][3];
					ilosc_km = tabela[i][4];
					ilosc_km_stawka = tabela[i][5];
				}else{
					data_wyj  += ";" +tabela[i][0];
					trasa += ";" + tabela[i][1];
					nr_del += ";" + tabela[i][2];
					stawka += ";" + tabela[i][3];
					ilosc_km += ";" + tabela[i][4];
					ilosc_km_stawka += ";" + tabela[i][5];
				}
				try{
					kilometrowka += Float.valueOf(tabela[i][5]);
				}catch(Exception e){
					log.error(e.getMessage(),e);
				}
					
			}	
			buf.put("data_wyj", data_wyj);
			buf.put("trasa", trasa);
			buf.put("nr_del", nr_del);
			buf.put("stawka", stawka);
			buf.put("ilosc_km", ilosc_km);
			buf.put("ilosc_km_stawka", ilosc_km_stawka);
			// The key is 'tabelka', not 'trasa', so the template behind
			// AddDocumentFromXMLEwidencjaPojazdu receives the joined columns under that name.
			dataSourcesMap.put("tabelka", buf);
			
			AddDocumentFromXML.AddDocumentFromXMLEwidencjaPojazdu(ProcessID, ActivityID, dataSourcesMap);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}
	/**
	 * Returns ContextPath + "ProcesActivity.do?activityId=<activity>&processKey=<process>" with
	 * every "gwt/Delegacje/" removed. For example, "/app/gwt/Delegacje/", activity A1 and process
	 * P1 give "/app/ProcesActivity.do?activityId=A1&processKey=P1". If building the link throws,
	 * null is returned.
	 */
	@Override
	public String get_link(HashMap<String, String> zm_procesu, String ContextPath){ 	
		try{
			String processId =  zm_procesu.get("ProcessID");
			String activityId = zm_procesu.get("ActivityID");
			StringBuilder urlToTask = new StringBuilder();
			urlToTask.append(ContextPath);
			urlToTask.append("ProcesActivity.do?activityId=");
			urlToTask.append(activityId);
			urlToTask.append("&processKey=");
			urlToTask.append(processId);
			// replaceAll takes a regex, but this pattern contains no special characters, so it
			// acts as a plain substring removal of every occurrence.
			return urlToTask.toString().replaceAll("gwt/Delegacje/", "");
		}catch(Exception e){
		}
		return null;
	}
	/**
	 * Each key of data_waluta must look like "currency;date", and only the keys are read. The
	 * result maps currency+formattedDate (no separator) to "rate;formattedDate". For example,
	 * "EUR;<date text>" becomes the key "EUR" + yyyy-MM-dd with the value "<rate>;yyyy-MM-dd". A
	 * key without ';' throws in the outer try, and the whole result becomes null.
	 */
	@Override
	public HashMap<String, String> pobierz_kurs_waluty(HashMap<String, String> data_waluta, String spolka) {
		HashMap<String, String> data_waluta_kurs = new HashMap<String, String>();
		
		Connection connection = null;
		try{
			// klucze w postaci "waluta;data"
			Object[] keys = data_waluta.keySet().toArray();
			if(keys == null){
				log.error("keys == null, WALUTA TO PLN, przeysłamy: 1.0");
			}
			
			for(int k = 0; k< keys.length ; k++){
				String[] dekod = keys[k].toString().split(";");
				String waluta = dekod[0];
				String dataKursu = dekod[1];
				// The rate defaults to "1.0". It is kept both for PLN and when the IFS lookup
				// below throws, because that inner catch only logs.
				String kurs = "1.0";
				
				// For PLN no lookup is made and the date is not reformatted, so the result key is
				// "PLN" followed by the raw date text.
				if(waluta.compareTo("PLN") != 0){
					log.debug("dataKursu przed parsowaniem:" + dataKursu);
					dataKursu = getFormatedDate(dataKursu);
					log.debug("dataKursu po parsowaniu:" + dataKursu);
					Integration integration = null;
					try {	
						// A non-blank company from checkIFSCompany selects IntegrationIFS9, and a
						// blank one selects IntegrationIFS. The choice is made again for every
						// currency key.
						String ifsCompany = Tools.checkIFSCompany(spolka, dataKursu, true);
						if(StringUtils.isNotBlank(ifsCompany)) {
							integration=new IntegrationIFS9();
						} else {
							integration=new IntegrationIFS();
						}
						// connection is never opened in this method, so getCurrencyRateFromIfs and
						// the disconnect in finally both receive null.
						kurs = P00031Util.getCurrencyRateFromIfs(integration, connection, dataKursu, waluta, spolka);
					}catch(Exception e){
						log.error(e.getMessage(), e);
					} finally {
						if(integration != null){
							integration.disconnect(connection);
						}
					}
				}		
				data_waluta_kurs.put(waluta + dataKursu, kurs+";"+dataKursu);
			} 	
		}catch(Exception e){
			data_waluta_kurs = null;
			log.error(e.getMessage(), e);
		}
		return data_waluta_kurs;
	}
	
	/**
	 * Writes the basic data first and then the route, keyed by Numer_delegacji. There is no
	 * try/catch, so a database failure propagates to the RPC layer.
	 */
	@Override
	public void Zapis_do_bazy_del_kraj(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa) {
		Polacznie_z_baza.zapis_do_bazy_dane_podstawowe_del_kraj(dane_podstawowe);
		Polacznie_z_baza.zapis_do_bazy_trase_del_kraj(trasa, dane_podstawowe.get("Numer_delegacji"));
		
	}
	
	/**
	 * Same two-step write as the domestic variant, using the zagra tables of Polacznie_z_baza.
	 */
	@Override
	public void Zapis_do_bazy_del_zagra(HashMap<String, String> dane_podstawowe, String[][] wydatki, String[][] trasa) {
		Polacznie_z_baza.zapis_do_bazy_dane_podstawowe_del_zagra(dane_podstawowe);
		Polacznie_z_baza.zapis_do_bazy_trase_del_zagra(trasa, dane_podstawowe.get("Numer_delegacji"));
		
	}

	/**
	 * Returns six slots for one delegation number. Slot 0 holds domestic basic data, 2 the
	 * domestic route, 3 foreign basic data and 5 the foreign route. Slot 1 is never assigned and
	 * stays null, and slot 4 is an empty map. Callers must index by these positions.
	 */
	@Override
	public HashMap<String, String>[] Pobierz_z_bazy_dane_del(String Nr_del) {
		HashMap<String, String>[] dane = new HashMap[6];

		dane[0] = new HashMap<String, String>();
		dane[0] = Polacznie_z_baza.odczyt_z_bazy_dane_podstawowe_del_kraj(Nr_del);
		
		dane[2] = new HashMap<String, String>();
		dane[2] = Polacznie_z_baza.odczyt_z_bazy_trasa_del_kraj(Nr_del);
		
		dane[3] = new HashMap<String, String>();
		dane[3] = Polacznie_z_baza.odczyt_z_bazy_dane_podstawowe_del_zagra(Nr_del);
		
		dane[4] = new HashMap<String, String>();
		
		dane[5] = new HashMap<String, String>();
		dane[5] = Polacznie_z_baza.odczyt_z_bazy_trasa_del_zagra(Nr_del);
		
		return dane;
	}
	

	/**
	 * Reads the activity context, overlays procesVar on it (incoming keys win), writes it back and
	 * commits. It returns true only after a successful commit. On any Throwable it empties the
	 * Shark caches and rolls back. Unlocking and releasing always run, each guarded on its own so
	 * that one failure does not skip the next.
	 */
	@Override
	public boolean setActivityContextMap(String sProcessId, String sActivityId, Map procesVar) {
		log.trace("************************* setProcessVariable() ********************");
		SharkTransaction st = null;
		boolean stat = false;
		try {
			st = Shark.getInstance().createTransaction();
			Map activityCtx = P00031Util.getActivityContextMap(st, sProcessId, sActivityId);
			activityCtx.putAll(procesVar);
			P00031Util.setActivityContextMap(st, sProcessId, sActivityId, activityCtx);
			st.commit();
			
			stat = true;
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			// If createTransaction itself failed, st is null. These cleanup calls then throw, and
			// their own catches log the error.
			try{Shark.getInstance().emptyCaches(st);  }catch(Exception ex){ log.error(ex.getMessage(), ex); }
			try { st.rollback(); } catch (Exception ex) {log.error(ex.getMessage(), ex); } 
		} finally {
			try{Shark.getInstance().unlockProcesses(st);  }catch(Exception ex){ log.error(ex.getMessage(), ex); }
			try {st.release();  }catch (Exception ex) { log.error(ex.getMessage(), ex); }
		}
		
		return stat;
	}
	
	/**
	 * Derives the summary t2 fields from dane_podstawowe and trasa, and rebuilds the t4 expense
	 * columns with up to four lump-sum rows taken from obliczenia. It then recomputes sumawydpln
	 * and zwrot and stores everything in the activity context in one Shark transaction. obliczenia
	 * must contain Ryczalt_za_dojazdy, Dieta, Ryczalt_nocleg and Ryczalt_sr_miejsckie. A missing
	 * key throws inside the transaction and leads to a rollback.
	 */
	void saveDataToProcessDel(boolean delegacjaKrajowa,
			HashMap<String, String> dane_podstawowe, String[][] trasa,
			HashMap<String, Double> obliczenia, String processID,
			String activityID, String spolka) {

		log
				.debug("Zapis danych do procesu: processID:" + processID
						+ ",activityID:" + activityID);

		log.debug("delegacjaKrajowa:" + delegacjaKrajowa);
		log.debug("dane_podstawowe:" + dane_podstawowe.toString());
		log.debug("trasa:" + trasa.toString());
		log.debug("obliczenia:" + obliczenia.toString());

		log.debug("Uzupelnienie Tabeli rozliczenia");

		// Data_odjazdu and Data_powrotu must be yyyy-MM-dd. The day count is inclusive: a return
		// two days after departure gives 2 + 1 = 3. A ParseException leaves the count at 0.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		int iloscDniWDel = 0;

		try {
			String dataOdjazduStr = dane_podstawowe.get("Data_odjazdu");
			String dataPowrotuStr = dane_podstawowe.get("Data_powrotu");

			Date dataOdjazdu = df.parse(dataOdjazduStr);
			Date dataPowrotu = df.parse(dataPowrotuStr);

			iloscDniWDel = Days.daysBetween(new DateTime(dataOdjazdu),
					new DateTime(dataPowrotu)).getDays() + 1;
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}

		log.debug("Ilosc dni w delegacji: " + iloscDniWDel);

		Map<String, String> zmProcesu = new HashMap<String, String>();

		// Column positions follow the route layouts built by the two stworz_rozliczenia_* methods.
		// Domestic rows take place, date and hour from columns 0–2 of the first row and 4–5 of the
		// last. Foreign rows take country, place, date and hour from columns 0–3 of the first row
		// and 6–7 of the last.
		if (delegacjaKrajowa) {
			zmProcesu.put("t2kraj", "Polska");
			zmProcesu.put("t2miejsceprz", dane_podstawowe.get("Miasto_docelowe"));
			
			// With an empty trasa the route fields are not put at all, so putAll later leaves any
			// existing context values for those keys untouched.
			if(trasa.length > 0){
				zmProcesu.put("t2mwyjazd", trasa[0][0]);
				zmProcesu.put("t2dataod", trasa[0][1]);
				zmProcesu.put("t2godzod", trasa[0][2]);
				zmProcesu.put("t2datado", trasa[trasa.length - 1][4]);
				zmProcesu.put("t2godzdo", trasa[trasa.length - 1][5]);
			}	
		}else{
			// Combines the destination as "<Kraj_docelowy> - <Miasto_docelowe>". The country is
			// not taken from dane_podstawowe here but from the first route row below.
			zmProcesu.put("t2miejsceprz", dane_podstawowe.get("Kraj_docelowy").concat(" - ").concat(dane_podstawowe.get("Miasto_docelowe")));
			
			if(trasa.length > 0){
				zmProcesu.put("t2kraj", trasa[0][0]);
				zmProcesu.put("t2mwyjazd", trasa[0][1]);
				zmProcesu.put("t2dataod", trasa[0][2]);
				zmProcesu.put("t2godzod", trasa[0][3]);
				zmProcesu.put("t2datado", trasa[trasa.length - 1][6]);
				zmProcesu.put("t2godzdo", trasa[trasa.length - 1][7]);
			}	
		}

		zmProcesu.put("t2iledni", "" + iloscDniWDel);

		zmProcesu.put("t2cel", dane_podstawowe.get("Cel_wyjazdu"));

		zmProcesu.put("t2srlok", dane_podstawowe.get("Sr_lokomocji"));

		float iloscKm = 0; // przejechane km w delegacji

		// Sums the km column (7 for domestic, 9 for foreign). Unparseable entries are logged and
		// count as 0: "120", "abc" and "30.5" give 150.5.
		for (int i = 0; i < trasa.length; i++) {
			try {
				if (delegacjaKrajowa) {
					iloscKm += Float.valueOf(trasa[i][7]); // km w trasie
				} else {
					iloscKm += Float.valueOf(trasa[i][9]);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		if (delegacjaKrajowa) {
			zmProcesu.put("t2ilosckm", String.valueOf(iloscKm));
			zmProcesu.put("t2iloscnnoc", dane_podstawowe
					.get("Ilosc_niezap_nocleg")); // ilosc niezaplaconych noclegow
			zmProcesu
					.put("t2iloscnob", dane_podstawowe.get("Ilosc_obiad"));
			zmProcesu
					.put("t2iloscnkol", dane_podstawowe.get("Ilosc_kolacji"));
			zmProcesu.put("t2iloscdojaz", dane_podstawowe
					.get("Doby_sr_miejskie"));
		} else {
			// Both counts are parsed with Integer.valueOf outside any try. A missing or
			// non-numeric value throws out of this method before the transaction starts, so the
			// context is not changed.
			int iloscNiezapNoclegow = Integer.valueOf(dane_podstawowe
					.get("Ilosc_niezap_nocleg_kraj"))
					+ Integer.valueOf(dane_podstawowe.get("Ilosc_niezap_nocleg_zagra"));

			zmProcesu.put("t2ilosckm", String.valueOf(iloscKm));
			zmProcesu.put("t2iloscnnoc", String.valueOf(iloscNiezapNoclegow)); // ilosc
																	// niezaplaconych
																	// noclegow
			zmProcesu.put("t2iloscnob", String.valueOf(dane_podstawowe
					.get("Ilosc_obiad")));
			zmProcesu.put("t2iloscnkol", String.valueOf(dane_podstawowe
					.get("Ilosc_kolacji")));
			zmProcesu.put("t2iloscdojaz", String.valueOf(dane_podstawowe
					.get("Ilosc_miast_bez_dojaz_dworzec"))); // ilosc miast bez
																// dojazdu do dworca
		}

		log.debug("Uzupelnienie tabeli wydatkow pozostalych");

		SharkTransaction st = null;
		Connection connection  = null;
		Integration integration = null;
		try {
			// Everything from here to the commit runs in one Shark transaction. The IFS
			// integration used for the account queries is chosen by the context value 'ifs'.
			st = Shark.getInstance().createTransaction();
			

			Map activityCtx = P00031Util.getActivityContextMap(st, processID,
					activityID);
			String ifs = (String) activityCtx.get("ifs");
			integration  = Tools.getIntegration(ifs);
			

			// Every t4 key and idpracd must already exist in the context. A missing one throws
			// NullPointerException on toString, which is caught as Throwable and rolled back.
			String idpracd = activityCtx.get("idpracd").toString();

			String nieusuwalnyWiersz = activityCtx.get("t4nieusuwalnywiersz")
					.toString();
			String pseudokod = activityCtx.get("t4pseu").toString();
			String segmentA = activityCtx.get("t4akonto").toString();
			String segmentB = activityCtx.get("t4bmpk").toString();
			String segmentC = activityCtx.get("t4ccode").toString();
			String segmentD = activityCtx.get("t4dasort").toString();
			String segmentE = activityCtx.get("t4eobiekt").toString();
			String segmentF = activityCtx.get("t4fcode").toString();
			String segmentG = activityCtx.get("t4gcode").toString();
			String segmentH = activityCtx.get("t4hcode").toString();
			String segmentI = activityCtx.get("t4iproj").toString();
			String segmentJ = activityCtx.get("t4jhandl").toString();
			String dataWydatku = activityCtx.get("t4datawyd").toString();
			String opisWydatku = activityCtx.get("t4opiswyd").toString();
			String kwotaWWal = activityCtx.get("t4kwwal").toString();
			String waluta = activityCtx.get("t4waluta").toString();
			String kurs = activityCtx.get("t4kurs").toString();
			String kwotaPln = activityCtx.get("t4kwpln").toString();

			// Splitting with limit -1 keeps trailing empty entries, so "a;;" gives three elements
			// and the parallel lists stay the same length.
			ArrayList<String> nieusuwalnyWierszList = new ArrayList<String>(
					Arrays.asList(nieusuwalnyWiersz.split(";", -1)));
			// An empty pseudokod gives an empty list, while every other column splits to a single
			// "". Because the rejoin loop runs only to pseudokodList.size(), those extra ""
			// entries are dropped.
			ArrayList<String> pseudokodList = pseudokod.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(pseudokod.split(";", -1)));
			ArrayList<String> segmentAList = new ArrayList<String>(Arrays
					.asList(segmentA.split(";", -1)));
			ArrayList<String> segmentBList = new ArrayList<String>(Arrays
					.asList(segmentB.split(";", -1)));
			ArrayList<String> segmentCList = new ArrayList<String>(Arrays
					.asList(segmentC.split(";", -1)));
			ArrayList<String> segmentDList = new ArrayList<String>(Arrays
					.asList(segmentD.split(";", -1)));
			ArrayList<String> segmentEList = new ArrayList<String>(Arrays
					.asList(segmentE.split(";", -1)));
			ArrayList<String> segmentFList = new ArrayList<String>(Arrays
					.asList(segmentF.split(";", -1)));
			ArrayList<String> segmentGList = new ArrayList<String>(Arrays
					.asList(segmentG.split(";", -1)));
			ArrayList<String> segmentHList = new ArrayList<String>(Arrays
					.asList(segmentH.split(";", -1)));
			ArrayList<String> segmentIList = new ArrayList<String>(Arrays
					.asList(segmentI.split(";", -1)));
			ArrayList<String> segmentJList = new ArrayList<String>(Arrays
					.asList(segmentJ.split(";", -1)));
			ArrayList<String> dataWydatkuList = new ArrayList<String>(Arrays
					.asList(dataWydatku.split(";", -1)));
			ArrayList<String> opisWydatkuList = new ArrayList<String>(Arrays
					.asList(opisWydatku.split(";", -1)));
			ArrayList<String> kwotaWWalList = new ArrayList<String>(Arrays
					.asList(kwotaWWal.split(";", -1)));
			ArrayList<String> walutaList = new ArrayList<String>(Arrays.asList(waluta.split(";",-1)));
			ArrayList<String> kursList = new ArrayList<String>(Arrays.asList(kurs.split(";",-1)));
			ArrayList<String> kwotaPlnList = new ArrayList<String>(Arrays
					.asList(kwotaPln.split(";", -1)));

			// Removes every row flagged "TAK" from all parallel lists. Stepping i back after a
			// removal revisits the index that the shift just filled. The rows this method adds are
			// flagged "TAK", so stripping them first stops repeated saves from stacking
			// duplicates.
			for (int i = 0; i < pseudokodList.size(); i++) {

				if (nieusuwalnyWierszList.get(i).compareTo("TAK") == 0) {
					nieusuwalnyWierszList.remove(i);
					pseudokodList.remove(i);
					segmentAList.remove(i);
					segmentBList.remove(i);
					segmentCList.remove(i);
					segmentDList.remove(i);
					segmentEList.remove(i);
					segmentFList.remove(i);
					segmentGList.remove(i);
					segmentHList.remove(i);
					segmentIList.remove(i);
					segmentJList.remove(i);
					dataWydatkuList.remove(i);
					opisWydatkuList.remove(i);
					kwotaWWalList.remove(i);
					walutaList.remove(i);
					kursList.remove(i);
					kwotaPlnList.remove(i);
					i -= 1;
				}
			}
			
			String walutaDelegacji = "";
			String kursDelegacji = "";			
	
			
			// A domestic delegation is fixed to PLN at rate 1.0. A foreign one parses
			// Kurs_przed_dnia as "<currency> - <rate> PLN", so "EUR - 4.3 PLN" gives EUR and
			// "4.3". If the value is missing or has no " - ", the rate stays "", and the first
			// Float.valueOf(kursDelegacji) below throws NumberFormatException.
			if (delegacjaKrajowa) {
				kursDelegacji = "1.0";
				walutaDelegacji = "PLN";
			} else {
				String waluta_kurs = dane_podstawowe.get("Kurs_przed_dnia");
				if(waluta_kurs != null && !waluta_kurs.equals("")){
					String[] buf = waluta_kurs.split(" - ");
					if(buf.length > 1) {
						walutaDelegacji = waluta_kurs.split(" - ")[0];
						kursDelegacji = waluta_kurs.split(" - ")[1];
						kursDelegacji = kursDelegacji.replace(" PLN", "");
					}
				}
			}
			
			// The account query template is loaded once. Each block below replaces @spolka@ and
			// @pseudokody@ in its own copy, and single quotes in the company name are doubled for
			// the SQL literal. The connection opened here is closed in finally.
			String queryKontaPoPseudokodzie = P00031Util.getQueryFromDB("zlom_roz_del", "Tabela wydatki, konta po pseudokodzie",integration.getIfsVersion());
			connection = integration.getConnection();

			// ********* Ryczalt za dojazdy **************** //
			float ryczaltZaDojazdKwotaWPln = Float.valueOf(obliczenia.get("Ryczalt_za_dojazdy").toString());
			ryczaltZaDojazdKwotaWPln = P00031Util.Round(ryczaltZaDojazdKwotaWPln, 2);
			// This lump sum is always booked in PLN, so the amount in currency equals the PLN
			// amount and the row uses rate "1.0".
			float ryczaltZaDojazdKwotaWWal = ryczaltZaDojazdKwotaWPln;
			
			// A zero amount adds no row. Each block inserts at index 0, so the final order is the
			// reverse of the block order: Ryczalt_sr_miejsckie, Ryczalt_nocleg, Dieta,
			// Ryczalt_za_dojazdy, then the remaining earlier rows.
			if(ryczaltZaDojazdKwotaWPln != 0){
				
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_TR_SAM";
				// The pseudo code differs depending on IntegrationIFS.prodSystem. This choice
				// controls which account series the query returns.
				if(!IntegrationIFS.prodSystem){
					pseudokod2 = "DEL.SAM.PR";
				}	
				
				String spolkaIFS9 = spolka;
				// For IFS9 integrations, Tools.getIFSCompany maps the company first. If it yields
				// null, @spolka@ is left unreplaced in the query.
				if(integration instanceof IntegrationIFS9) {
					spolkaIFS9 = Tools.getIFSCompany(spolka);
				} 
				
				if(spolkaIFS9 != null){
					query = query.replace("@spolka@", spolkaIFS9.replace("'", "''"));
				}				
				
				query = query.replace("@pseudokody@", "'"+pseudokod2+"'");
				log.debug("Query:" + query);
				List<Map<String, String>> results = integration.executeQuery(connection, query);

				nieusuwalnyWierszList.add(0, "TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0, "");
				opisWydatkuList.add(0, "");
				kwotaWWalList.add(0, String.valueOf(ryczaltZaDojazdKwotaWWal));
				walutaList.add(0, "PLN");
				kursList.add(0, "1.0");
				kwotaPlnList.add(0, String.valueOf(ryczaltZaDojazdKwotaWPln));
				

				// Only the first result row is used, and its CODE_A–CODE_J fill segments A–J. With
				// no result the row is still added, with empty segments and an error log.
				if (results.size() > 0) {
					segmentAList.add(0, results.get(0).get("CODE_A")); 
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));	
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				}else{
					segmentAList.add(0, "");
					segmentBList.add(0, "");
					segmentCList.add(0, "");
					segmentDList.add(0, "");
					segmentEList.add(0, "");
					segmentFList.add(0, "");
					segmentGList.add(0, "");
					segmentHList.add(0, "");
					segmentIList.add(0, "");
					segmentJList.add(0, "");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}
			}
			
			// ********* Dzienna Dieta **************** //
			float dietaWPln = Float.valueOf(obliczenia.get("Dieta").toString());
			dietaWPln = P00031Util.Round(dietaWPln, 2);
			// The amount in currency is PLN divided by the delegation rate and rounded to 2
			// places: 430.00 at 4.3 gives 100.0. It is computed before the zero check, so an empty
			// rate throws even when the Dieta amount is 0.
			float dietaKwotaWWalucie = P00031Util.Round(Float.valueOf(dietaWPln)
					/ Float.valueOf(kursDelegacji), 2);
			if (dietaWPln != 0) {
				
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_DIETY";
				// The domestic or foreign pseudo code is chosen by delegacjaKrajowa. A
				// non-production system then replaces it with its own pair of codes.
				if(!delegacjaKrajowa){							
					pseudokod2 = "DZA_DIETY";
				}
				
				if(!IntegrationIFS.prodSystem){
					pseudokod2 = "DIETY KRAJ";
					if(!delegacjaKrajowa){
						pseudokod2 = "DIETY ZAGR";
					}
				}
				
				String spolkaIFS9 = spolka;
				if(integration instanceof IntegrationIFS9) {
					spolkaIFS9 = Tools.getIFSCompany(spolka);
				} 				
				
				if(spolkaIFS9 != null){
					query = query.replace("@spolka@", spolkaIFS9.replace("'", "''"));		
				}
				
				query = query.replace("@pseudokody@", "'"+pseudokod2+"'");	
				log.debug("Query:" + query);
				List<Map<String, String>> results = integration.executeQuery(connection, query);

				nieusuwalnyWierszList.add(0, "TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0, "");
				opisWydatkuList.add(0, "");
				kwotaWWalList.add(0, String.valueOf(dietaKwotaWWalucie));
				walutaList.add(0, walutaDelegacji);
				kursList.add(0, String.valueOf(kursDelegacji));
				kwotaPlnList.add(0, String.valueOf(dietaWPln));
				

				if (results.size() > 0) {
					segmentAList.add(0, results.get(0).get("CODE_A")); 
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));	
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				}else{
					segmentAList.add(0, "");
					segmentBList.add(0, "");
					segmentCList.add(0, "");
					segmentDList.add(0, "");
					segmentEList.add(0, "");
					segmentFList.add(0, "");
					segmentGList.add(0, "");
					segmentHList.add(0, "");
					segmentIList.add(0, "");
					segmentJList.add(0, "");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}
			}

			// ********* Ryczalt za noclegi **************** //
			float ryczaltNoclegWPln = Float.valueOf(obliczenia.get("Ryczalt_nocleg").toString());
			ryczaltNoclegWPln = P00031Util.Round(ryczaltNoclegWPln, 2);
			// Converted with the same delegation rate as the Dieta row, so all three foreign
			// lump-sum rows share one currency and rate.
			float ryczaltNoclegWWalucie = P00031Util.Round(Float
					.valueOf(ryczaltNoclegWPln)
					/ Float.valueOf(kursDelegacji), 2);
			if (ryczaltNoclegWPln != 0) {
				
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_NOCLEG";
				if (!delegacjaKrajowa) {
					pseudokod2 = "DZA_NOCLEG";
				}
				
				if(!IntegrationIFS.prodSystem){
					pseudokod2 = "DEL.NOC.KR";
					if(!delegacjaKrajowa){
						pseudokod2 = "DEL.NOC.ZG";
					}
				}
				
				String spolkaIFS9 = spolka;
				if(integration instanceof IntegrationIFS9) {
					spolkaIFS9 = Tools.getIFSCompany(spolka);
				} 
				
				if(spolkaIFS9 != null){
					query = query.replace("@spolka@", spolkaIFS9.replace("'", "''"));							
				}
				
				query = query.replace("@pseudokody@", "'"+pseudokod2+"'");	
				log.debug("Query:" + query);
				List<Map<String, String>> results = integration.executeQuery(connection, query);

				nieusuwalnyWierszList.add(0, "TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0, "");
				opisWydatkuList.add(0, "");
				kwotaWWalList.add(0, String.valueOf(ryczaltNoclegWWalucie));
				walutaList.add(0, walutaDelegacji);
				kursList.add(0, String.valueOf(kursDelegacji));
				kwotaPlnList.add(0, String.valueOf(ryczaltNoclegWPln));
				

				if (results.size() > 0) {
					segmentAList.add(0, results.get(0).get("CODE_A")); 
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));	
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				}else{
					segmentAList.add(0, "");
					segmentBList.add(0, "");
					segmentCList.add(0, "");
					segmentDList.add(0, "");
					segmentEList.add(0, "");
					segmentFList.add(0, "");
					segmentGList.add(0, "");
					segmentHList.add(0, "");
					segmentIList.add(0, "");
					segmentJList.add(0, "");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}
			}

			// ********* Ryczalt za komunikacje miejska/pozostalymi srodkami transportu **************** //
			float ryczaltSrMiejskiKwotaWPln = Float.valueOf(obliczenia.get("Ryczalt_sr_miejsckie").toString());
			ryczaltSrMiejskiKwotaWPln = P00031Util.Round(ryczaltSrMiejskiKwotaWPln, 2);
			// Uses the same conversion rule: PLN / kursDelegacji, rounded to 2 places.
			float ryczaltSrMiejskikwotaWWalucie = P00031Util.Round(Float.valueOf(ryczaltSrMiejskiKwotaWPln) / Float.valueOf(kursDelegacji), 2);
			
			if(ryczaltSrMiejskiKwotaWPln != 0){
				
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_TR_POZ";
				if (!delegacjaKrajowa) {
					pseudokod2 = "DZA_TR_POZ";
				}
				
				if(!IntegrationIFS.prodSystem){
					pseudokod2 = "DEL.POZ.KR";
					if(!delegacjaKrajowa){
						pseudokod2 = "DEL.POZ.ZG";
					}
				}
				
				String spolkaIFS9 = spolka;
				if(integration instanceof IntegrationIFS9) {
					spolkaIFS9 = Tools.getIFSCompany(spolka);
				} 				
				
				if(spolkaIFS9 != null){
					query = query.replace("@spolka@", spolkaIFS9.replace("'", "''"));				
				}
				
				query = query.replace("@pseudokody@", "'"+pseudokod2+"'");	
				log.debug("Query:" + query);
				List<Map<String, String>> results = integration.executeQuery(connection, query);

				nieusuwalnyWierszList.add(0, "TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0, "");
				opisWydatkuList.add(0, "");
				kwotaWWalList.add(0, String.valueOf(ryczaltSrMiejskikwotaWWalucie));
				walutaList.add(0, walutaDelegacji);
				kursList.add(0, String.valueOf(kursDelegacji));
				kwotaPlnList.add(0, String.valueOf(ryczaltSrMiejskiKwotaWPln));
				

				if (results.size() > 0) {
					segmentAList.add(0, results.get(0).get("CODE_A")); 
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));	
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				}else{
					segmentAList.add(0, "");
					segmentBList.add(0, "");
					segmentCList.add(0, "");
					segmentDList.add(0, "");
					segmentEList.add(0, "");
					segmentFList.add(0, "");
					segmentGList.add(0, "");
					segmentHList.add(0, "");
					segmentIList.add(0, "");
					segmentJList.add(0, "");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}
			}

			// Rebuilds each ';'-joined column from its list, with a separator between entries and
			// none at the end. Three rows give "a;b;c".
			nieusuwalnyWiersz = "";
			pseudokod = "";
			segmentA = "";
			segmentB = "";
			segmentC = "";
			segmentD = "";
			segmentE = "";
			segmentF = "";
			segmentG = "";
			segmentH = "";
			segmentI = "";
			segmentJ = "";
			dataWydatku = "";
			opisWydatku = "";
			kwotaWWal = "";
			waluta = "";
			kurs = "";
			kwotaPln = "";
			for (int i = 0; i < pseudokodList.size(); i++) {
				nieusuwalnyWiersz += nieusuwalnyWierszList.get(i);
				pseudokod += pseudokodList.get(i);
				segmentA += segmentAList.get(i);
				segmentB += segmentBList.get(i);
				segmentC += segmentCList.get(i);
				segmentD += segmentDList.get(i);
				segmentE += segmentEList.get(i);
				segmentF += segmentFList.get(i);
				segmentG += segmentGList.get(i);
				segmentH += segmentHList.get(i);
				segmentI += segmentIList.get(i);
				segmentJ += segmentJList.get(i);
				dataWydatku += dataWydatkuList.get(i);
				opisWydatku += opisWydatkuList.get(i);
				kwotaWWal += kwotaWWalList.get(i);
				waluta += walutaList.get(i);
				kurs += kursList.get(i);
				kwotaPln += kwotaPlnList.get(i);

				if (i < pseudokodList.size() - 1) {
					nieusuwalnyWiersz += ";";
					pseudokod += ";";
					segmentA += ";";
					segmentB += ";";
					segmentC += ";";
					segmentD += ";";
					segmentE += ";";
					segmentF += ";";
					segmentG += ";";
					segmentH += ";";
					segmentI += ";";
					segmentJ += ";";
					dataWydatku += ";";
					opisWydatku += ";";
					kwotaWWal += ";";
					waluta += ";";
					kurs += ";";
					kwotaPln += ";";
				}
			}
			
			// Replaces the WYBIERZ marker in segment J with the number of the user named by
			// idpracd. For IFS9 only the first character of that number is used, and only when
			// segmentJ is not blank. Any failure here, such as an unknown user, is logged and
			// leaves the segments unchanged.
			try{
				UserFinder userFinder = FinderFactory.getUserFinder();
				User user = userFinder.findByUserName(idpracd);
							
				String userNumberStr = user.getNumber();
				
				if(integration instanceof IntegrationIFS9) {					
					if(StringUtils.isNotBlank(segmentJ)) {
						String sNewUserNumber = userNumberStr.substring(0, 1);										
						segmentJ = segmentJ.replace("WYBIERZ", sNewUserNumber);							
					}						
				} else {
					segmentJ = segmentJ.replace("WYBIERZ", userNumberStr);
				}
			}catch(Exception ex){
				log.error(ex.getMessage(), ex);
			}

			zmProcesu.put("t4nieusuwalnywiersz", nieusuwalnyWiersz);
			zmProcesu.put("t4pseu", pseudokod);
			zmProcesu.put("t4akonto", segmentA);
			zmProcesu.put("t4bmpk", segmentB);
			zmProcesu.put("t4ccode", segmentC);
			zmProcesu.put("t4dasort", segmentD);
			zmProcesu.put("t4eobiekt", segmentE);
			zmProcesu.put("t4fcode", segmentF);
			zmProcesu.put("t4gcode", segmentG);
			zmProcesu.put("t4hcode", segmentH);
			zmProcesu.put("t4iproj", segmentI);
			zmProcesu.put("t4jhandl", segmentJ);
			zmProcesu.put("t4datawyd", dataWydatku);
			zmProcesu.put("t4opiswyd", opisWydatku);
			zmProcesu.put("t4kwwal", kwotaWWal);
			zmProcesu.put("t4waluta", waluta);
			zmProcesu.put("t4kurs", kurs);
			zmProcesu.put("t4kwpln", kwotaPln);

			// The new t2 and t4 values overwrite the context entries, so the sums below read the
			// freshly rebuilt t4kwpln.
			activityCtx.putAll(zmProcesu);

			log
					.debug(" Uaktualnienie \"Suma wydatków w PLN\", \"Suma zaliczek w PLN\", \"Do wypłaty/do zwrotu\"");
			// sumazalpln must be present and numeric. sumawydpln is the rounded sum of all
			// non-empty t3kwpln and t4kwpln entries, and zwrot is sumazalpln + sumawydpln. For
			// example, "500", "100;200" and "50;" give sumawydpln 350.0 and zwrot 850.0.
			String sumaZaliczekStr = activityCtx.get("sumazalpln").toString();

			if (sumaZaliczekStr != null && !sumaZaliczekStr.equals("")) {
				double sumaZaliczek = Double.valueOf(sumaZaliczekStr);
				log.debug("Suma Zaliczek: " + sumaZaliczek);

				double sumaFaktur = 0;
				double sumaWydatkowPozostalych = 0;

				String sumaFakturStr = activityCtx.get("t3kwpln").toString();
				if (sumaFakturStr != null && !sumaZaliczekStr.equals("")) {
					String[] sumaFakturTab = sumaFakturStr.split(";");

					for (int i = 0; i < sumaFakturTab.length; i++) {
						if (!sumaFakturTab[i].equals("")) {
							sumaFaktur += Double.valueOf(sumaFakturTab[i]);
						}
					}
					log.debug("Suma Faktur: " + sumaFaktur);
				} else {
					log.debug("Brak faktur");
				}

				String sumaWydatkowPozostalychStr = activityCtx
						.get("t4kwpln").toString();
				if (sumaWydatkowPozostalychStr != null
						&& !sumaWydatkowPozostalychStr.equals("")) {
					String[] sumaWydatkowPozostalychTab = sumaWydatkowPozostalychStr
							.split(";");
					for (int i = 0; i < sumaWydatkowPozostalychTab.length; i++) {
						if (!sumaWydatkowPozostalychTab[i].equals("")) {
							sumaWydatkowPozostalych += Double
									.valueOf(sumaWydatkowPozostalychTab[i]);
						}
					}
					log.debug("Suma wydatkow pozostalych: "
							+ sumaWydatkowPozostalych);
				} else {
					log.debug("Brak faktur");
				}

				float sumaWydatkow = P00031Util.Round(
						(float) (sumaFaktur + sumaWydatkowPozostalych), 2);
				activityCtx.put("sumawydpln", String.valueOf(sumaWydatkow));
						
				float doZwrotu = P00031Util.Round(
						(float) (sumaZaliczek + sumaWydatkow), 2);
				log.debug("Do zwrotu: " + doZwrotu);
				activityCtx.put("zwrot", String.valueOf(doZwrotu));
						
			} else {
				log.error("Brak sumy zaliczek");
			}

			// Writes the whole merged context back and commits. Nothing computed above is
			// persisted before this point.
			P00031Util.setActivityContextMap(st, processID, activityID,
					activityCtx);
			st.commit();

		} catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			try{Shark.getInstance().emptyCaches(st);  }catch(Exception ex){ log.error(ex.getMessage(), ex); }
			try { st.rollback(); } catch (Exception ex) {log.error(ex.getMessage(), ex); } 
		} finally {
			// disconnect runs only if a connection was actually obtained from the integration.
			if(connection != null){
				integration.disconnect(connection);
			}
			try{Shark.getInstance().unlockProcesses(st);  }catch(Exception ex){ log.error(ex.getMessage(), ex); }
			try {st.release();  }catch (Exception ex) { log.error(ex.getMessage(), ex); }
		}

	}
	
	/**
	 * Returns fixed lookup tables under the keys ryczaltyKraje, srTransportu, rodzajPojazdu,
	 * waluty and inne. Every value is a String, so any numeric parsing is left to the caller.
	 */
	public HashMap<String, String[][]> odczytZmiennych() {
		log.trace("************************* odczytZmiennych() ********************");
		

		HashMap<String, String[][]> dane = new HashMap<String, String[][]>();
		
		try {
			// Ryczalty za wyjazdy zagraniczne
			// kraj;waluta;dieta;ryczalt za nocleg
			String[][] panstwa = { 
					{"Afganistan", "EUR", "47", "140"},
					{"Albania", "EUR", "41", "120"},
					{"Algieria", "EUR", "50", "200"},
					{"Andora", "EUR", "50", "160"},
					{"Angola", "USD", "61", "180"},
					
					{"Arabia Saudyjska", "EUR", "45", "180"},
					{"Argentyna", "USD", "50", "150"},
					{"Armenia", "EUR", "42", "145"},
					{"Australia", "AUD", "88", "250"},
					{"Austria", "EUR", "52", "130"},
					
					{"Azerbejdżan", "EUR", "43", "150"},
					{"Bangladesz", "USD", "50", "120"},
					{"Belgia", "EUR", "48", "160"},
					{"Białoruś", "EUR", "42", "130"},
					{"Bośnia i\u00a0Hercegowina", "EUR", "41", "100"},
					
					{"Brazylia", "EUR", "43", "120"},
					{"Bułgaria", "EUR", "40", "120"},
					{"Chile", "USD", "60", "120"},
					{"Chiny", "EUR", "55", "170"},
					{"Chorwacja", "EUR", "42", "125"},
					
					{"Cypr", "EUR", "43", "160"},
					{"Czechy", "EUR", "41", "120"},
					{"Dania", "DKK", "406", "1.300"},
					{"Egipt", "USD", "55", "150"},
					{"Ekwador", "USD", "44", "110"},
					
					{"Estonia", "EUR", "41", "100"},
					{"Etiopia", "USD", "55", "300"},
					{"Finlandia", "EUR", "48", "160"},
					{"Francja", "EUR", "50", "180"},
					{"Grecja", "EUR", "48", "140"},
					
					{"Gruzja", "EUR", "43", "140"},
					{"Hiszpania", "EUR", "50", "160"},
					{"Indie", "EUR", "38", "190"},
					{"Indonezja", "EUR", "41", "110"},
					{"Irak", "USD", "60", "120"},
					
					{"Iran", "EUR", "41", "95"},
					{"Irlandia", "EUR", "52", "160"},
					{"Islandia", "EUR", "56", "160"},
					{"Izrael", "EUR", "50", "150"},
					{"Japonia", "JPY", "7.532", "22.000"},
					
					{"Jemen", "USD", "48", "160"},
					{"Jordania", "EUR", "40", "95"},
					{"Kambodża", "USD", "45", "100"},
					{"Kanada", "CAD", "71", "190"},
					{"Katar", "EUR", "41", "200"},
					
					{"Kazachstan", "EUR", "41", "140"},
					{"Kenia", "EUR", "41", "150"},
					{"Kirgistan", "USD", "41", "150"},
					{"Kolumbia", "USD", "49", "120"},
					{"Kongo,", "USD", "66", "220"},
					
					{"Demokratyczna Republika Konga", "", "", ""},
					{"Korea Południowa", "EUR", "46", "170"},
					{"Koreańska Republika Ludowo-Demokratyczna", "EUR", "48", "170"},
					{"Kostaryka", "USD", "50", "140"},
					{"Kuba", "EUR", "42", "110"},
					
					{"Kuwejt", "EUR", "39", "200"},
					{"Laos", "USD", "54", "100"},
					{"Liban", "USD", "57", "150"},
					{"Libia", "EUR", "52", "100"},
					{"Liechtenstein", "CHF", "88", "200"},
					
					{"Litwa", "EUR", "39", "130"},
					{"Luksemburg", "EUR", "48", "160"},
					{"Łotwa", "EUR", "57", "132"},
					{"Macedonia", "EUR", "39", "125"},
					{"Malezja", "EUR", "41", "140"},
					
					{"Malta", "EUR", "43", "180"},
					{"Maroko", "EUR", "41", "130"},
					{"Meksyk", "USD", "53", "140"},
					{"Mołdowa", "EUR", "41", "85"},
					{"Monako", "EUR", "50", "180"},
										
					{"Mongolia", "EUR", "45", "140"},
					{"Niderlandy", "EUR", "50", "130"},
					{"Niemcy", "EUR", "49", "150"},
					{"Nigeria", "EUR", "46", "240"},
					{"Norwegia", "NOK", "451", "1.500"},
					
					{"Nowa Zelandia", "USD", "58", "180"},
					{"Oman", "EUR", "40", "240"},
					{"Pakistan", "EUR", "38", "200"},
					{"Palestyńska Władza Narodowa", "EUR", "50", "150"},
					{"Panama", "USD", "52", "140"},
					
					{"Peru", "USD", "50", "150"},
					{"Polska", "PLN", "30", "0"},
					{"Portugalia", "EUR", "49", "120"},
					{"Republika Południowej Afryki", "USD", "52", "275"},
					{"Rosja", "EUR", "48", "200"},
					
					{"Rumunia", "EUR", "38", "100"},
					{"San Marino", "EUR", "48", "174"},
					{"Senegal", "EUR", "44", "120"},
					{"Republika Serbii i Republika Czarnogóry", "EUR", "40", "100"},
					{"Singapur", "USD", "56", "230"},
					
					{"Słowacja", "EUR", "43", "120"},
					{"Słowenia", "EUR", "41", "130"},
					{"USA (poza Nowym Jorkiem i Waszyngtonem)", "USD", "59", "200"},
					{"USA (tylko Nowy Jork)", "USD", "59", "350"},
					{"USA (tylko Waszyngton)", "USD", "59", "300"},
										
					{"Syria", "USD", "50", "150"},
					{"Szwajcaria", "CHF", "88", "200"},
					{"Szwecja", "SEK", "459", "1.800"},
					{"Tadżykistan", "EUR", "41", "140"},
					{"Tajlandia", "USD", "42", "110"},
					
					{"Tanzania", "USD", "53", "150"},
					{"Tunezja", "EUR", "37", "100"},
					{"Turcja", "USD", "53", "173"},
					{"Turkmenistan", "EUR", "47", "90"},
					{"Ukraina", "EUR", "41", "180"},
										
					{"Urugwaj", "USD", "50", "80"},
					{"Uzbekistan", "EUR", "41", "140"},
					{"Wenezuela", "USD", "60", "220"},
					{"Węgry", "EUR", "44", "130"},
					{"Wielka Brytania", "GBP", "35", "200"},
					
					{"Wietnam", "USD", "53", "160"},
					{"Włochy", "EUR", "48", "174"},
					{"Wybrzeże Kości Słoniowej", "EUR", "33", "100"},
					{"Zimbabwe", "EUR", "39", "90"},
					{"Zjednoczone Emiraty Arabskie", "EUR", "39", "200"},
					
					{"Inne państwo", "EUR", "41","140"}};
			// Each row holds a name, a currency code and two amount strings. Every non-empty
			// currency code used here also appears in the waluty table below.
			dane.put("ryczaltyKraje", panstwa);
			
			// Rodzaje srodkow transportu
			String[][] rodzajeSrTransportu = { 
					{"Pojazd prywatny"},
					{"Pojazd służbowy"},
					{"Inny"}};
			dane.put("srTransportu", rodzajeSrTransportu);
			
			// Rodzaj pojazdu i stawka za km
			String[][] rodzajPojazdu = { 
					{"Samochod do 900 cm", "0.5214"},
					{"Samochod pow 900 cm", "0.8358"},
					{"Motocykl", "0.2302"},
					{"Motorower", "0.1382"}};
			// Each entry pairs a vehicle type label with its per-km rate, kept as a string with a
			// '.' decimal.
			dane.put("rodzajPojazdu", rodzajPojazdu);
			
			// Waluty
			String[][] waluty = { 
					{"PLN"},
					{"EUR"},
					{"USD"},
					{"AUD"},
					{"DKK"},
					{"JPY"},
					{"CAD"},
					{"CHF"},
					{"NOK"},
					{"SEK"},
					{"GBP"}};
			// Single-column rows, so a caller reads the code from index 0 of each row.
			dane.put("waluty", waluty);
			
			String[][] inne = { 
					{"StawkaDiety", "30"},
					{"StawkaRyczltuZaNoclegDelKraj", "45"}
				};
			// Name/value pairs. The domestic amounts are stored here separately from the
			// per-country rows.
			dane.put("inne", inne);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return dane;
		
	}
	
	/**
	 * Converts text in the form "EEE MMM d yyyy HH:mm:ss Z" (US locale, numeric offset) to
	 * yyyy-MM-dd. The output uses the server's default time zone, so the day follows server local
	 * time. Text that does not parse, including text already in yyyy-MM-dd, is returned unchanged
	 * with a warning.
	 */
	private String getFormatedDate(String dataKursu) {
		try {
			SimpleDateFormat parser = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss Z", Locale.US);
			Date dateTmp = parser.parse(dataKursu);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			return formatter.format(dateTmp);
		} catch(Exception ex) { 
			log.warn(ex.getMessage());
			return dataKursu;
		}
	}
}
