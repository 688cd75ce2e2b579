/*
 * Lists the employee's travel or advance requests that are ready for settlement, together with
 * advance data read from the IFS accounting system. Process ids are found by status, employee and
 * company, and selected variables from each process context are copied into one string map per
 * request. In a second pass, one OR-joined WHERE clause is built over the requests' voucher type
 * and number. It is run through the integration chosen by the "ifs" criterion, and the returned
 * amount, currency, rate and series are merged into the matching records. Requests of kind
 * "Delegacja" are returned as they are; other kinds appear only when IFS returns a matching
 * voucher row.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_id_zal implements DataChooser
{
	/* 
	 * Podpowiadanie id wnioskow o delegacje/zaliczke (pole id_zal)
	 * wraz z danymi zaliczki pobranymi z IFS
	 */
	public static Logger log = Logger.getLogger(DATA_CHOOSER_id_zal.class);
	
	public DATA_CHOOSER_id_zal()
	{
		
	}
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		log.info("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		List<Map<String, String>> temp_results = new ArrayList<Map<String, String>>();
		
		try
		{
			String idUzytkownika = mCriteria.get("idpracd");
			String spolka = mCriteria.get("spolka");
			String dataKsiegowania = mCriteria.get("dataksie");
			String ifs = mCriteria.get("ifs");
			// The "ifs" criterion selects the integration. It is resolved before the employee
			// check, and it decides both the IFS query version and how the company code is mapped.
			Integration integration = Tools.getIntegration(ifs);
			if (idUzytkownika == null || idUzytkownika.equals(""))
				return results;
			/*
			 * hmAdSearchVar - HashMap
			 * z parametrami po jakich ma szukac procesow
			 */
			Map<String, Object> hmAdSearchVar = new HashMap<String, Object>();
			/*
			 * activeProcVar - lista parametrow procesu,
			 * nie jest dalej wykorzystywana
			 */
			ArrayList<String> activeProcVar = new ArrayList<String>();
			activeProcVar.add("idWniosku");
			activeProcVar.add("dataWniosku");
			/* pola do ewentualnego wykorzystania w podpowiadaniu jako
			 * opisowe parametry
			 */
			activeProcVar.add("t1_kraj");
			activeProcVar.add("t1_miejsce");
			activeProcVar.add("t1_od");
			activeProcVar.add("t1_do");
			activeProcVar.add("t1_cel");
			activeProcVar.add("t1_srodekLokomocji");
			activeProcVar.add("nrPk");
			activeProcVar.add("typPk");
			// Only processes of definition "wniosekZalDel" whose status index is "Gotowy do
			// rozliczenia" and which belong to this employee and company are returned.
			hmAdSearchVar.put("status", "Gotowy do rozliczenia");
			hmAdSearchVar.put("idPracownika", idUzytkownika);
			hmAdSearchVar.put("spolka", spolka);

			ProcessFinder processFinder = FinderFactory.getProcessFinder();
			
			List<String> alResult = processFinder.findProcessIdsByIndexes(
					"wniosekZalDel",
					hmAdSearchVar);
			
			int iloscWnioskow = alResult.size();
			
			log.debug("Pobrano ".concat(
					String.valueOf(iloscWnioskow)).concat(
					" wnioskow o del i/lub zal dla uzytkownika: ".concat(
							idUzytkownika)));

			ProcessService processService = ServiceFactory.getProcessService();

			for (int i = 0; i < iloscWnioskow; i++)
			{
				
				String sCurrentProcessId = alResult.get(i);
				// A present key whose value is null is copied as the text "null", since
				// String.valueOf(Object) renders null that way. The context variables "t1_kurs"
				// and "t1_kwpobzal" are stored under the output names "kursWaluty" and
				// "kwotaZaliczkiwPln".
				Map<String, Object> ctx = processService.getProcessContext(sCurrentProcessId);
				
				Map<String, String> oneRecord = new HashMap<String, String>();
				
				if (ctx.containsKey("idWniosku")) {
					oneRecord.put("idWniosku", String.valueOf(ctx.get("idWniosku")));
				}
				if (ctx.containsKey("dataWniosku")) {
					oneRecord.put("dataWniosku", String.valueOf(ctx.get("dataWniosku")));
				}
				if (ctx.containsKey("t1_kraj")) {
					oneRecord.put("t1_kraj", String.valueOf(ctx.get("t1_kraj")));
				}
				if (ctx.containsKey("t1_miejsce")) {
					oneRecord.put("t1_miejsce", String.valueOf(ctx.get("t1_miejsce")));
				}
				if (ctx.containsKey("t1_od")) {
					oneRecord.put("t1_od", String.valueOf(ctx.get("t1_od")));
				}
				if (ctx.containsKey("t1_do")) {
					oneRecord.put("t1_do", String.valueOf(ctx.get("t1_do")));
				}
				if (ctx.containsKey("t1_cel")) {
					oneRecord.put("t1_cel", String.valueOf(ctx.get("t1_cel")));
				}
				if (ctx.containsKey("t1_srodekLokomocji")) {
					oneRecord.put("t1_srodekLokomocji", String.valueOf(ctx.get("t1_srodekLokomocji")));
				}
				if (ctx.containsKey("walutaZaliczki")) {
					oneRecord.put("walutaZaliczki", String.valueOf(ctx.get("walutaZaliczki")));
				}
				if (ctx.containsKey("t1_kurs")) {
					oneRecord.put("kursWaluty", String.valueOf(ctx.get("t1_kurs")));
				}
				if (ctx.containsKey("t1_kwpobzal")) {
					oneRecord.put("kwotaZaliczkiwPln", String.valueOf(ctx.get("t1_kwpobzal")));
				}
				if (ctx.containsKey("seriaZaliczki")) {
					oneRecord.put("seriaZaliczki", String.valueOf(ctx.get("seriaZaliczki")));
				}
				if (ctx.containsKey("nrPk")) {
					oneRecord.put("nrPk", String.valueOf(ctx.get("nrPk")));
				}
				if (ctx.containsKey("typPk")) {
					oneRecord.put("typPk", String.valueOf(ctx.get("typPk")));
				}
				if (ctx.containsKey("rodzajWniosku")) {
					oneRecord.put("rodzajWniosku", String.valueOf(ctx.get("rodzajWniosku")));
				}
				temp_results.add(oneRecord);
			}
			
			String queryWhere = "";
			for (int i = 0; i < temp_results.size(); i++)
			{
				Map<String, String> oneRecord = temp_results.get(i);
				String nrPk = oneRecord.get("nrPk");
				String typPk = oneRecord.get("typPk");
				
				if (nrPk == null)
					nrPk = "";
				if (typPk == null)
					typPk = "";
				
				if (nrPk.equals("") || typPk.equals(""))
				{
					continue;
				}
				
				// The voucher number must be all digits, because it is inserted into the SQL
				// unquoted. The voucher type is quoted and has its apostrophes doubled.
				if (!nrPk.trim().matches("\\d+"))
				{
					log.debug("Nieprawidlowy numer dokumentu: " + nrPk);
					continue;
				}
				
				if (!queryWhere.equals(""))
				{
					queryWhere = queryWhere.concat(" or ");
				}
				// For example, records ("K", "12") and ("M", "7") give " ( voucher_type = 'K' and
				// VOUCHER_NO = 12 ) or  ( voucher_type = 'M' and VOUCHER_NO = 7 )".
				queryWhere = queryWhere.concat(" ( voucher_type = '"+quoteLiteral(typPk)+"' and VOUCHER_NO = "+nrPk.trim()+" )");
			}
			
			// An empty clause means no request had a usable voucher pair. IFS is then not queried,
			// and the else branch returns only delegations.
			if (!queryWhere.equals(""))
			{
				String spolkaIFS9 = spolka;
				
				// For IFS 9, the company code from the form is translated with Tools.getIFSCompany
				// before it goes into the query.
				if (integration instanceof IntegrationIFS9)
				{
					spolkaIFS9 = Tools.getIFSCompany(spolka);
				}
				// The base SELECT is loaded by key and IFS version. The WHERE clause is appended
				// to it below, so the stored query must not already end in a WHERE clause.
				String query =  P00031Util.getQueryFromDB("zlom_roz_del",
														  "Formularz, dane zaliczki",
														  integration.getIfsVersion());
				queryWhere = new StringBuilder().append(" ( ").append(queryWhere).append(" ) and ")
						   .append("COMPANY")
						   .append(" = '")
						   .append(quoteLiteral(spolkaIFS9)).append("'")
						   .append(" and ")
						   .append(" ")
						   .append("Ledger_Item_series_id")
						   .append(" in ('DZ-PR1', 'DZ-PR2', 'DZ-PR3')")
						   .toString();

				// uzupelnienie pobranego zapytania o czesc where
				// z numerami i typami dokumentow oraz spolka
				query = query.concat(" where ").concat(queryWhere);
				
				log.debug("query:" + query);
				
				// Result rows are read by the upper-case column names NRPK, TYPPK, KWOTA, WALUTA
				// and SERIAZALICZKI.
				List<Map<String, String>> queryResults = integration.executeQuery(query);
				
				log.debug("Uaktualnienie danych");
				/*
				 * Ze wszystkich dotychczas znalezionych wnioskow o del/zal
				 * przejsc po kolejnosci i sprawdzic czy w pobranych z IFS
				 * wynikach jest przypisana
				 */
				for (int i = 0; i < temp_results.size(); i++)
				{
					Map<String, String> oneRecord = temp_results.get(i);
					String nrPk = oneRecord.get("nrPk");
					String typPk = oneRecord.get("typPk");
					String rodzajWniosku = oneRecord.get("rodzajWniosku");
					
					/* 
					 * Dodajemy danego rekordu z wartosciami z wnioskow 
					 * tylko w przypadku, gdy jest on rodzaju delegacja,
					 * przy nie-delegacjach nastepuje dalszy odczyt danych i 
					 * dodanie rekordow do wyniku poprawne
					 */
					if ("Delegacja".equalsIgnoreCase(rodzajWniosku))
					{
						results.add(oneRecord);
						continue;
					}
					
					if (nrPk == null || nrPk.equals("") || typPk == null || typPk.equals(""))
					{
						continue;
					}
					for (int j = 0; j < queryResults.size(); j++)
					{
						Map<String, String> oneQueryRecord = queryResults.get(j);
						String nrPk2 = oneQueryRecord.get("NRPK");
						String typPk2 = oneQueryRecord.get("TYPPK");
						
						// Voucher number and type are compared as exact strings with the request
						// values. A non-delegation request with no matching row is left out of the
						// result.
						if (nrPk2 == null || !nrPk2.equals(nrPk))
							continue;
						if (typPk2 == null || !typPk2.equals(typPk))
							continue;
						
						String kwotaZaliczki = oneQueryRecord.get("KWOTA");
						// temp_results.get(i) is the same map as oneRecord, so these writes end up
						// in the record that is returned.
						temp_results.get(i).put("kwotaZaliczki", kwotaZaliczki);
						
						String waluta = oneQueryRecord.get("WALUTA");
						temp_results.get(i).put("walutaZaliczki", waluta);
						
						// With an empty currency the rate is "0", and the "kursWaluty" taken from
						// the process context is kept.
						String kurs = "0";
						if (waluta.compareTo("") != 0)
						{
							if (waluta.compareToIgnoreCase("PLN") == 0)
							{
								kurs = "1.0";
							}
							else
							{
								kurs = P00031Util.getCurrencyRateFromIfs(dataKsiegowania,
																		waluta,
																		spolka);
							}
							temp_results.get(i).put("kursWaluty", kurs);
						}
						/*
						 * Faktyczne przeliczenie kwoty zaliczki
						 */
						
						boolean zmienionoZnak = false;
						// The amount is converted as a positive number, and its sign is restored
						// after rounding to two places. An amount of -250 is converted as 250 and
						// comes back negative.
						double dKwotaZaliczki = Double.valueOf(kwotaZaliczki);
						if (dKwotaZaliczki < 0)
						{
							dKwotaZaliczki = (-1)*dKwotaZaliczki;
							zmienionoZnak = true;
						}
						double dKurs = Double.valueOf(kurs);
						double dKwotaZaliczkiPLN = P00031Util.multiply(dKwotaZaliczki, dKurs);						
						dKwotaZaliczkiPLN = P00031Util.Round(dKwotaZaliczkiPLN, 2);
						
						if (zmienionoZnak)
						{
							dKwotaZaliczkiPLN = (-1)*dKwotaZaliczkiPLN;
						}
						
						/*
						 * Format bez spacji jako separator po tysiacach
						 * i z kropka (.) jako separator dziesietny
						 */
						DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
						decimalFormatSymbols.setDecimalSeparator('.');
						// The pattern "0.##" has no grouping and uses '.' as the decimal
						// separator, so 1234.5 prints as "1234.5" and 1075.0 prints as "1075".
						DecimalFormat decimalFormat = new DecimalFormat("0.##", decimalFormatSymbols);
						
						oneRecord.put("kwotaZaliczkiwPln", decimalFormat.format(dKwotaZaliczkiPLN));
						oneRecord.put("seriaZaliczki", oneQueryRecord.get("SERIAZALICZKI"));
						
						results.add(oneRecord);
						
						// przerywamy szukanie dopasowania - id Delegacji
						// (nrPk + typPk) jest unikalny, wiec nie mamy
						// duplikatow wierszy
						break;
					}
				}
			}
			else
			{
				log.debug("Uaktualnienie danych dot. delegacji");
				/*
				 * Brak danych do pobrania z IFS - ze wszystkich
				 * znalezionych wnioskow o del/zal zwracamy tylko delegacje
				 */
				for (int i = 0; i < temp_results.size(); i++)
				{
					Map<String, String> oneRecord = temp_results.get(i);
					String rodzajWniosku = oneRecord.get("rodzajWniosku");
					
					/* 
					 * Dodajemy danego rekordu z wartosciami z wnioskow 
					 * tylko w przypadku, gdy jest on rodzaju delegacja
					 */
					if ("Delegacja".equalsIgnoreCase(rodzajWniosku))
					{
						results.add(oneRecord);
						continue;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including a failed IFS query, is logged, and the records collected so
			// far are returned.
			log.error(e.getMessage(), e);
		}
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		return 0;
	}
	
	/**
	 * Doubles every apostrophe so the value can sit inside a single-quoted SQL literal; for
	 * example, O'Neil becomes O''Neil. Null is returned unchanged.
	 */
	private static String quoteLiteral(String value)
	{
		if (value == null)
			return null;
		return value.replace("'", "''");
	}
	
}
