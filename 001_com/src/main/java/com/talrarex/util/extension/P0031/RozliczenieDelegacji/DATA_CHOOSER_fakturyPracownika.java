/*
 * Finds purchase invoices that an employee can settle. It maps the login from the criteria to a
 * user number, looks up the index definitions of the "Faktury zakupu" document class, and searches
 * that class with four filter values plus six extra indexes to read. Each document found becomes
 * one map from index name to value, with underscores in place of spaces. The method then adds an
 * exchange rate and the gross amount converted with it. Any exception after the user check is
 * logged, and the records built so far are returned.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_fakturyPracownika implements DataChooser
{
	/*
	 * zwraca dokumenty dla ktorych w index; 'Faktura rozliczona' - ma
	 * wartosc 'Nie' a w indeksie: 'Faktura zaksiegowana' - ma wartosc 'Tak'
	 */
	public static Logger log = Logger
			.getLogger(DATA_CHOOSER_fakturyPracownika.class);
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		/*
		 * Nazwa klasy dokumentu o którego indeksy bedziemy pytac
		 */
		String sDocName = "Faktury zakupu";
		
		// The criteria carry the employee login ("idpracd"), the company ("spolka") and the
		// posting date ("dataksie"). The posting date is used only to fetch the exchange rate.
		String loginUzytkownika = mCriteria.get("idpracd");
		String spolka = mCriteria.get("spolka");
		String dataKsiegowania = mCriteria.get("dataksie");
		
		DBManagement dbm = new DBManagement();
		
		UserFinder userFinder = FinderFactory.getUserFinder();
		User user = userFinder.findByUserName(loginUzytkownika, new String[0]);
		
		String userNumber = null;
		/*
		 * sprawdz czy istnieje uzytkownik
		 */
		if (user != null)
		{
			userNumber = user.getNumber();
		}
		
		// With no user, or a user with an empty number, the method returns an empty list before
		// any document class lookup.
		if (userNumber == null || userNumber.equals(""))
			return results;
		
		try
		{
			/*
			 * Indeksy po ktorych bedziemy szukali
			 */
			HashMap<IndexTable, String> hmSearchIndecies = new HashMap<IndexTable, String>();
			
			// If no class has this name, getId on null throws, and the outer catch returns the
			// empty list.
			DocClassTable docIDTab = dbm.getDocClassByName(sDocName);
			
			String sDocClassId = docIDTab.getId().toString();
			log.debug("Id klasy dokumentu: " + sDocClassId);
			
			/*
			 * Indeksy ktore wybrano z formularza
			 */
			IndexTable searchIndex1 = dbm.getIndexByNameInDocClass(sDocClassId,
					"Kod pracownika");
			IndexTable searchIndex2 = dbm.getIndexByNameInDocClass(sDocClassId,
					"Faktura zaksięgowana");
			IndexTable searchIndex3 = dbm.getIndexByNameInDocClass(sDocClassId,
					"Faktura rozliczona");
			IndexTable searchIndex4 = dbm.getIndexByNameInDocClass(sDocClassId,
					"Spółka");
			
			// All four filter indexes must exist in the class, otherwise nothing is searched.
			if (searchIndex1 == null || searchIndex2 == null
					|| searchIndex3 == null || searchIndex4 == null)
				return results;
			
			/*
			 * Indeksy ktore potem mozna odczytac
			 */
			IndexTable[] docIdx = new IndexTable[10];
			// Slots 0 to 3 hold the filters: employee code is the user number, booked is "Tak",
			// settled is "Nie", and company is the criteria value. The array is kept so that
			// unnamed index values can be matched by id later.
			docIdx[0] = searchIndex1;
			hmSearchIndecies.put(docIdx[0], userNumber);
			docIdx[1] = searchIndex2;
			hmSearchIndecies.put(docIdx[1], "Tak");
			docIdx[2] = searchIndex3;
			hmSearchIndecies.put(docIdx[2], "Nie");
			docIdx[3] = searchIndex4;
			hmSearchIndecies.put(docIdx[3], spolka);
			
			docIdx[4] = dbm.getIndexByNameInDocClass(sDocClassId, "Dostawca");
			docIdx[5] = dbm.getIndexByNameInDocClass(sDocClassId,
					"Nazwa dostawcy");
			docIdx[6] = dbm.getIndexByNameInDocClass(sDocClassId,
					"Data faktury");
			docIdx[7] = dbm.getIndexByNameInDocClass(sDocClassId,
							"Kwota brutto");
			docIdx[8] = dbm.getIndexByNameInDocClass(sDocClassId, "Waluta");
			docIdx[9] = dbm.getIndexByNameInDocClass(sDocClassId, "Nr faktury");
			// The six optional indexes go into the same search map with an empty string. Any that
			// the class lacks come back null and are left out, so they do not block the search.
			for (int i = 4; i < docIdx.length; i++)
			{
				if (docIdx[i] != null)
					hmSearchIndecies.put(docIdx[i], "");
			}
			
			log.debug("Szukam faktur dla uzytkownika: ".concat(userNumber));
			
			/*
			 * Lista znalezionych dokumentow
			 */
			ArrayList<DocumentData> alDocuments = DBManagement.SearchDocClass(
					hmSearchIndecies, sDocClassId, "", "", "", 0, 0, 0, 0, 0L);
			
			log.debug("Znaleziono ".concat(String.valueOf(alDocuments.size()))
					.concat(" faktur"));
			
			for (int i = 0; i < alDocuments.size(); i++)
			{
				DocumentData searchedDocument = alDocuments.get(i);
				ServiceFactory.getDocumentService();
				List<IndexData> allIndecies = searchedDocument.getAlIndecies();
				Map<String, String> oneRecord = new HashMap<String, String>();
				
				// "t3docid" carries the document's file id so the chosen row can be linked back to
				// its document.
				oneRecord.put("t3docid",
						String.valueOf(searchedDocument.getLFileId()));
				
				for (int j = 0; j < allIndecies.size(); j++)
				{
					IndexData indexData = allIndecies.get(j);
					
					String idxValue = indexData.getValue();
					String idxName = indexData.getName();
					// When an index value comes without a name, its id is matched against docIdx
					// to get the name. If no slot matches, the value is stored under a null key,
					// which HashMap allows.
					if (idxName == null)
					{
						long idxId = indexData.getId();
						for (int k = 0; k < docIdx.length; k++)
						{
							if (docIdx[k] != null && docIdx[k].getId().longValue() == idxId)
							{
								idxName = docIdx[k].getIndexName().replace(
										" ",
										"_");
								break;
							}
						}
					}
					else
					{
						// Spaces become underscores, so "Kwota brutto" is stored as
						// "Kwota_brutto". That is the key read when the amount is converted below.
						idxName = idxName.replace(
								" ",
								"_");
					}
					oneRecord.put(idxName, idxValue);
				}
				
				String waluta = oneRecord.get("Waluta");
				// The rate stays "0" when the document has no "Waluta" value. For "PLN" in any
				// letter case it is "1.0". For any other currency it is fetched for the posting
				// date and company.
				String kurs = "0";
				
				if ("PLN".equalsIgnoreCase(waluta))
				{
					kurs = "1.0";
				}
				else if (waluta != null)
				{
					kurs = P00031Util.getCurrencyRateFromIfs(
							dataKsiegowania,
							waluta,
							spolka);
				}

				log.debug("Pobranie aktualnego kursu, dataKsiegowania: " +
						dataKsiegowania +
						", waluta: " + waluta +
						", kurs: " + kurs);
				oneRecord.put("Kurs",
						kurs);
				// A missing or non-numeric "Kwota_brutto" or rate makes Double.valueOf throw here.
				// The error is only logged, and the record is still added, just without
				// "Kwota_w_PLN".
				try
				{
					double kwotaWPln = P00031Util.multiply(
							Double.valueOf(oneRecord.get("Kwota_brutto")),
							Double.valueOf(kurs));
					kwotaWPln = P00031Util.Round(kwotaWPln, 2);

					oneRecord.put("Kwota_w_PLN",
							String.valueOf(kwotaWPln));
				}
				catch (Exception e)
				{
					log.debug(e.getMessage());
				}
				results.add(oneRecord);
				
			}
		}
		catch (Exception e)
		{
			// Failures anywhere in the search or loop end processing, and the records added so far
			// are returned.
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
}
