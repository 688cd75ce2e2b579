/*
 * Supplies a data chooser with document categories for one company and one mail direction, read
 * from the virtual table tab_kategorie_dokumentow. Rows for the chosen company are read first and
 * rows marked for all companies second, each kept only if its name starts with the typed text,
 * ignoring case. Each kept row's attributes go into parallel lists at the same index. The names
 * are sorted in Polish order, and every sorted name is mapped back to its row's attributes before
 * the requested page is cut out. The size method builds the full list and counts it.
 */
package com.talrarex.util.extension.P0031.inoutMail.getDataForDataChooser;

import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0031GetCategory implements DataChooser
{
	public static Logger log = Logger.getLogger(P0031GetCategory.class);

	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// These lists grow in step, so index i in each one belongs to the same table row; the
		// mapping after sorting relies on this.
		ArrayList<String> alKategorie = new ArrayList<String>();
		ArrayList<String> alSkan = new ArrayList<String>();
		ArrayList<String> alArch = new ArrayList<String>();
		ArrayList<String> alDest = new ArrayList<String>();
		ArrayList<String> alForw = new ArrayList<String>();
		ArrayList<String> alKatArch = new ArrayList<String>();
		ArrayList<String> alClass = new ArrayList<String>();
		ArrayList<String> alBrak = new ArrayList<String>();
		
		String procId = mCriteria.get("processId");
		
		String typPoczty = "";
		// The process id decides the mail direction; an id with neither marker leaves the type
		// empty, so the lookup below is skipped and the result is empty.
		if (procId.contains("poczta_wy"))
			typPoczty = "Wychodząca";
		else if (procId.contains("poczta_wch"))
			typPoczty = "Przychodząca";

		String spolka = mCriteria.get("spolka");
		String kategoriaPodana = mCriteria.get("dotyczy");
		
		// A missing company, an unknown direction or an absent table each give an empty list
		// rather than an error.
		if (spolka != null && !spolka.equals("") && !typPoczty.equals("")
				&& VTable.exists("tab_kategorie_dokumentow"))
		{
			/* Maja byc zwracane rekordy, dla ktorych kolumna spolka ma
			   wartosc wybrana przez uzytkownika lub wszystkie.
			*/

			try
			{
				HashMap<String,String> hmWarunki = new HashMap<String,String>();
				hmWarunki.put("kol_spolka", spolka);
				hmWarunki.put("kol_typ_poczty", typPoczty);
				List<Record> alRecords = VRecord.getRecordsWhere("tab_kategorie_dokumentow",hmWarunki);
				for (int i = 0; i < alRecords.size(); i++)
				{
					Record rekord = alRecords.get(i);
					String kategoriaPobrana = (String) rekord.getValue("kol_rodzaj_dokumentu");
					
					// An empty filter keeps every row; otherwise, for example, fak keeps Faktura
					// VAT but not Korekta faktury.
					if (kategoriaPodana.equals("")
							|| (!kategoriaPodana.equals("")
									&& kategoriaPobrana.toLowerCase().startsWith(kategoriaPodana.toLowerCase())))
					{
						alKategorie.add(kategoriaPobrana);
						alSkan.add((String) rekord.getValue("kol_scan"));
						alArch.add((String) rekord.getValue("kol_arch"));
						alDest.add((String) rekord.getValue("kol_dest"));
						alForw.add((String) rekord.getValue("kol_forw"));
						alKatArch.add((String) rekord.getValue("kol_kat_arch"));
						alClass.add((String) rekord.getValue("kol_klas_rwa"));
						alBrak.add((String) rekord.getValue("kol_rok_brak"));
					}
				}

				// Typ poczty pozostaje w warunkach
				hmWarunki.put("kol_spolka", "Wszystkie");
				alRecords = VRecord.getRecordsWhere("tab_kategorie_dokumentow",hmWarunki);
				for (int i = 0; i < alRecords.size(); i++)
				{
					Record rekord = alRecords.get(i);
					String kategoriaPobrana = (String) rekord.getValue("kol_rodzaj_dokumentu"); 

					if (kategoriaPodana.equals("")
							|| (!kategoriaPodana.equals("")
									&& kategoriaPobrana.toLowerCase().startsWith(kategoriaPodana.toLowerCase())))
					{
						alKategorie.add(kategoriaPobrana);
						alSkan.add((String) rekord.getValue("kol_scan"));
						alArch.add((String) rekord.getValue("kol_arch"));
						alDest.add((String) rekord.getValue("kol_dest"));
						alForw.add((String) rekord.getValue("kol_forw"));
						alKatArch.add((String) rekord.getValue("kol_kat_arch"));
						alClass.add((String) rekord.getValue("kol_klas_rwa"));
						alBrak.add((String) rekord.getValue("kol_rok_brak"));
					}
				}
			} catch (Exception e)
			{
				// A failure part way through keeps whatever rows were collected before it.
				log.error(e.getMessage(),e);
			}
		}
				
		String[] aKategorie = new String[alKategorie.size()];
		aKategorie = alKategorie.toArray(aKategorie);
		// The Polish collator places accented letters next to their base letters, so Ł sorts after
		// L instead of after Z as plain string comparison would.
		Arrays.sort(aKategorie, Collator.getInstance(new Locale("pl", "PL")));
		
		for (int v = 0; v < aKategorie.length; v++)
		{
			Map<String, String> oneResult = new HashMap<String, String>();
			// indexOf returns the first occurrence. The used entry is cleared so that a repeated
			// category name takes the attributes of its next row.
			int numerNaLiscie = alKategorie.indexOf(aKategorie[v]);
			alKategorie.set(numerNaLiscie, null);

			oneResult.put("category", aKategorie[v]);
			oneResult.put("scan",alSkan.get(numerNaLiscie));
			oneResult.put("archiwizacja",alArch.get(numerNaLiscie));
			oneResult.put("zniszczenie",alDest.get(numerNaLiscie));
			oneResult.put("przekazanie",alForw.get(numerNaLiscie));
			oneResult.put("kategoria",alKatArch.get(numerNaLiscie));
			oneResult.put("klasyfikacja",alClass.get(numerNaLiscie));
			oneResult.put("brakowanie",alBrak.get(numerNaLiscie));
			
			results.add(oneResult);
		}
	

		// For example 25 rows with start 20 and limit 10 give an end of 30, clipped to 25, so five
		// rows are returned.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
		{
			nEndItem = results.size();
		}
		
		return results.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		// Builds the whole list with no upper bound and counts it, so every count repeats both
		// table reads.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
}
