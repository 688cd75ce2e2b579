/*
 * Supplies a data chooser with booked invoices found by the process index "zlom_fak" for a given
 * company and supplier. The index search uses the "spolka" and "dostawca" criteria as given,
 * together with the fixed flag fakturaZaksiegowana set to "Tak". Each process found is turned into
 * one row of context values and its process name. Rows are then kept only if they match the
 * remaining criteria, which may hold '*' wildcards. The rows are sorted by invoice date, newest
 * first, and one page of them is returned.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 	Klasa odpowiedzialna wybór odpowiednich faktur zaksięgowanych
 */
public class DATA_CHOOSER_FakturyZaksiegowane implements DataChooser {

	
	public static Logger log = Logger.getLogger(DATA_CHOOSER_FakturyZaksiegowane.class);
	
	@Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder, Map<String,String> mCriteria, Map<String, String> mCustomKeys) {
		
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String,String>>();
		List<Long> documents = new ArrayList<Long>();
		
		// These two criteria go straight into the index search; the others are turned into regular
		// expressions and checked after the context is read.
		String spolka = mCriteria.get("spolka");
		String dostawca = mCriteria.get("dostawca");
		
		
		String qNrfak = mCriteria.get("nrfak");
		if(qNrfak != null){ qNrfak = wildcardToRegex(qNrfak);}
		
		String qWaluta = mCriteria.get("waluta");
		if(qWaluta != null){ qWaluta = wildcardToRegex(qWaluta);}
		
		String qKwbrutto = mCriteria.get("kwbrutto");
		if(qKwbrutto != null){ qKwbrutto = wildcardToRegex(qKwbrutto);}
		
		String qNrProcesu = mCriteria.get("nrProcesu");
		if(qNrProcesu != null){ qNrProcesu = wildcardToRegex(qNrProcesu);}
		
		String qDatfak = mCriteria.get("datfak");
		if(qDatfak != null){ qDatfak = wildcardToRegex(qDatfak);}
		
		
		List<String> lResult = new ArrayList<String>();
		
		
		try {
			
			Map<String, Object> hmAdSearchVar = new HashMap<String, Object>();
			ArrayList<String> activeProcVar = new ArrayList<String> ();
			
			activeProcVar.add("nrfak");
			activeProcVar.add("datfak");
			activeProcVar.add("kwbrutto");
			activeProcVar.add("waluta");
			
			hmAdSearchVar.put("spolka", spolka);
			hmAdSearchVar.put("fakturaZaksiegowana", "Tak");
			hmAdSearchVar.put("dostawca", dostawca);
			
			
			ProcessFinder processFinder = FinderFactory.getProcessFinder();
			        
			// An empty result is only logged; the method goes on and returns an empty page.
			List<String> allResult = processFinder.findProcessIdsByIndexes("zlom_fak", hmAdSearchVar);
  
			int iloscProcesow = allResult.size();
			log.debug("Pobrano ".concat(String.valueOf(iloscProcesow)).concat(" faktur zaksiegowanych. Rozpoczecie analizy..."));
			
			if (allResult.size() == 0)
			{
				log.error("Brak wyników");
			}
			
			ProcessService processService = ServiceFactory.getProcessService();
			
			
			// Ids already handled are skipped, so a process listed more than once by the index
			// yields a single row.
			Vector<String> vProcessIds = new Vector<String>();
			for(int i=0; i < iloscProcesow ; i++)
			{
				String sCurrentProcessId = allResult.get(i);

				if (vProcessIds.contains(sCurrentProcessId)) {
					continue;
				}
				
				vProcessIds.add(sCurrentProcessId);
				
				
				Map<String, Object> ctx = processService.getProcessContext(sCurrentProcessId);
				
				Map<String, String> oneRes = new HashMap<String, String>(); 
				oneRes.put("id", sCurrentProcessId);
				
				// String.valueOf turns a missing context value into the text "null", so each row
				// has a non-null value for every key.
				oneRes.put("waluta", String.valueOf(ctx.get("waluta")));
				
				oneRes.put("kwbrutto", String.valueOf(ctx.get("kwbrutto")));
				
				oneRes.put("nrProcesu", String.valueOf(
						processService.getProcess(sCurrentProcessId).getName()));
				oneRes.put("nrfak", String.valueOf(ctx.get("nrfak")));
				
				oneRes.put("datfak", String.valueOf(ctx.get("datfak")));
				
				boolean dodaj = true;
				
				
				// Values are lowercased before matching and matches() must cover the whole value,
				// so the filtering ignores case and a criterion without '*' needs an exact match.
				try{
					if(qWaluta != null){ 
						if(! oneRes.get("waluta").toLowerCase().matches(qWaluta)){
						dodaj = false;}}
					if(qKwbrutto != null){ 
						if(dodaj && ! oneRes.get("kwbrutto").toLowerCase().matches(qKwbrutto)){dodaj = false;}
					}
					if(qNrProcesu != null){ 
						if(dodaj && !  oneRes.get("nrProcesu").toLowerCase().matches(qNrProcesu)){dodaj = false;}
					}
					if(qNrfak != null){
						if(dodaj && !  oneRes.get("nrfak").toLowerCase().matches(qNrfak)){dodaj = false;}
					}
					if(qDatfak != null){
						if(dodaj && !  oneRes.get("datfak").toLowerCase().matches(qDatfak)){dodaj = false;}
					}
					
				}catch(Exception e){
					dodaj = true;
				}
				
				
				
				if(dodaj){

					results.add(oneRes);
				}
				
				
				
			}
			
			log.debug("Ilosc faktur po przefiltrowaniu: ".concat(String.valueOf(results.size())));
		}

		catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		
		
		// The dates are compared as text, m2 against m1, so the newest comes first only when the
		// text order follows the date order.
		Comparator<Map<String, String>> mapComparator = new Comparator<Map<String, String>>() {
		    public int compare(Map<String, String> m1, Map<String, String> m2) {
		    	return  (m2.get("datfak")).compareTo(m1.get("datfak"));
		    }
		}; 
		
		Collections.sort(results, mapComparator);
		 
		log.debug("results.size():"+results.size()+", nStartItem:"+nStartItem+", nLimit:"+nLimit);
		// The end is clamped to the list size; a start past the size makes subList throw. The
		// returned page is a view of the sorted list.
		int nEndItem = nStartItem + nLimit;
		if(nEndItem >= results.size())
			nEndItem = results.size();

		
		return results.subList(nStartItem, nEndItem);
		
	}
	
	@Override
	public int getDataChooserResultSize(Map<String,String> mCriteria, Map<String, String> mCustomKeys) {
		// Counts by running the full search with no page limit; the start of 0 keeps 0 +
		// Integer.MAX_VALUE from overflowing.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}

	/**
	 * Builds a regex from a user pattern. '%' is removed, the text is lowercased and runs of '*'
	 * count as one; each '*' becomes "(.*)" and every literal part is quoted. For example "AB**c"
	 * gives "\Qab\E(.*)\Qc\E" and "*x" gives "(.*)\Qx\E".
	 */
	private static String wildcardToRegex(String sCriteria) {
		String sValue = sCriteria.replace("%", "").toLowerCase().replaceAll("\\*+", "*");
		// The limit of -1 keeps empty trailing parts, so a trailing '*' still adds its "(.*)".
		String[] parts = sValue.split("\\*", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append("(.*)");
			}
			if (parts[i].length() > 0) {
				sb.append(Pattern.quote(parts[i]));
			}
		}
		return sb.toString();
	}

}
