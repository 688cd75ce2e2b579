/*
 * Runs as an automatic workflow step that completes a delegation or advance request from its
 * process context and then writes the context back. In order, it assigns a vehicle dispatcher when
 * an unassigned company car is chosen, creates the request number if none exists, sets the
 * exchange rate, loads the company's amount limits, and derives which roles must accept and how
 * many acceptances are needed. Errors are logged and recorded as a process comment from admin
 * instead of propagating.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.database.DBManagement;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031ImportData {
  
  public static Logger log=Logger.getLogger(P0031ImportData.class);
  
  public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) {
	log.info("*************** P0031ImportData *****************");
    String sProcessId = (String)processId.the_value;
    String sActivityId = (String)activityId.the_value;
    
    String sError = null;
    
    try {
      Map<String, Object> processContextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
      
      String sSpolka = (String)processContextMap.get("spolka");
      String sTransport = (String)processContextMap.get("t1_srodekLokomocji");
      
      if (sTransport.equals("samochód służbowy nieprzypisany")){
          log.debug("Środek transportu to samochód służbowy nieprzypisany, konieczny etap 'Weryfikacja dostępności pojazdu'.");
          // Only this transport choice sends the process through vehicle-availability
          // verification, and the dispatcher role is resolved for the company into assignment.
          String sAssignment = P0031GetWindykator.PobierzOsobyPoRoli("wdDyspozytorPojazdow", sSpolka, sProcessId);
          processContextMap.put("assignment", sAssignment);
      }
      
      String sIdWniosku = (String) processContextMap.get("idWniosku");
      if(sIdWniosku.equals("")){
	      // The prefix keeps the Polish letter while the sequence name uses the ASCII form, so ZŁ
	      // gives the prefix ZŁ/ and the sequence seq_idWniosku_ZL_ followed by the year.
	      sIdWniosku = sSpolka+"/";
	      if(sSpolka.equals("ZŁ")){
	    	  sSpolka = "ZL";
	      }else
	    	  if(sSpolka.equals("WŁ")){
		    	  sSpolka = "WL";
	    	  }	      
	      
	      String sRodzajWniosku = (String) processContextMap.get("rodzajWniosku");
	      Date dData = new Date();
	      SimpleDateFormat sdfRok = new SimpleDateFormat("yyyy");
	      // Numbering runs per company and calendar year, and the fetched value is increased by
	      // one. For kind Delegacja and a sequence value of 41, the id becomes ZŁ/DEL/, the year,
	      // then /42. An unrecognised kind leaves the code empty, giving ZŁ//, the year, then /42.
	      Long lNr =  DBManagement.getNextSequenceValue("seq_idWniosku_"+sSpolka+"_"+ sdfRok.format(dData))+1;
	      
	      String kodWniosku= "";
	      if(sRodzajWniosku.equals("Delegacja")){
	    	  kodWniosku= "DEL";
	      } else if(sRodzajWniosku.equals("Zaliczka")){
	    	  kodWniosku= "ZAL";
	      } else if(sRodzajWniosku.equals("Delegacja z zaliczką")){
	    	  kodWniosku= "DELZAL";
	      }
	      sIdWniosku=sIdWniosku+kodWniosku+"/"+ sdfRok.format(dData)+"/"+lNr;      
	      processContextMap.put("idWniosku", sIdWniosku);
      }
      Double kwotaZaliczki = (Double) processContextMap.get("kwotaZaliczki");
      
      String walutaZaliczki = (String) processContextMap.get("walutaZaliczki");
      // Only EUR and USD are converted, and any other currency gets rate 1.0. At a rate of 4.3, an
      // advance of 1000 becomes 4300 for the limit checks below, but only the rate is written to
      // the context.
      if (!walutaZaliczki.equals("EUR") && !walutaZaliczki.equals("USD")){
          processContextMap.put("kursWaluty", 1.0);
      }else{
          String dataWniosku = (String) processContextMap.get("dataWniosku");
          String spolka = (String) processContextMap.get("spolka");
          
          String sKurs = P00031Util.getCurrencyRateFromIfs(dataWniosku, walutaZaliczki, spolka);
          Double kursWaluty = Double.valueOf(sKurs);
          kwotaZaliczki *= kursWaluty;
          processContextMap.put("kursWaluty", kursWaluty);
      }    
      
      // Both limits stay 0 when the table is missing or has no row for the company, so any
      // positive advance then exceeds both. If several rows match, the last one wins. A failure
      // here records its own message and the step carries on.
      long LIMITPP = 0;
      long LIMITCZ = 0;
      try
      {
            String spolka = (String) processContextMap.get("spolka");                   
            if (VTable.exists("tab_limit_wniosek"))
            {
                ArrayList <Record> alRecords = VRecord.getRecordsWhere("tab_limit_wniosek", "kol_spolka", spolka);
                for (int i = 0; i < alRecords.size(); i++)
                {
                    Record rekord = alRecords.get(i);
                    LIMITPP = (Long)rekord.getValue("kol_limit_przel");
                    LIMITCZ = (Long)rekord.getValue("kol_limit_cz");
                }                
            }
      }
      catch (Exception e)
      {
          log.error(e.getMessage(), e);
          sError = "Wystąpił błąd pobierania limitów kwotowych";
      }
      
      String krajDelegacji = (String) processContextMap.get("t1_kraj");
      
      String osobyAkceptujace="przełożony";
      Long iloscAkceptacji = new Long(1); 
      if(kwotaZaliczki > LIMITPP){
          log.debug("Kwota zaliczki wyższa od limitu Przełożonego przełożonego.");
          osobyAkceptujace+=",przełożony przełożonego";
          iloscAkceptacji++;
      }  
      
      // Board approval is also required for any trip abroad, meaning a non-empty country other
      // than Polska in any letter case, and for any flight, whatever the amount. For example, an
      // advance of 500 with limits of 1000 and 5000, a trip in Polska and no flight gives
      // przełożony and a count of 1. The same trip abroad gives przełożony,członek zarządu and 2.
      if (kwotaZaliczki > LIMITCZ || 
              ( !krajDelegacji.equalsIgnoreCase("Polska") && !krajDelegacji.equals("")) || sTransport.equals("samolot")){
          log.debug("Kwota zaliczki wyższa od limitu Członka zarządu.");
          osobyAkceptujace+=",członek zarządu";
          iloscAkceptacji++;
      }
      
      processContextMap.put("osobyAkceptujace", osobyAkceptujace);
      processContextMap.put("iloscWymaganychAkceptacji", iloscAkceptacji);
      
      ServiceFactory.getProcessService().setProcessContext(sProcessId, processContextMap);
      
    }catch (Exception e) {
      sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+ e;
      log.error(e.getMessage(), e);
    }finally {   
    // A later error message replaces the limits message, and only the last message set is posted.
    if (sError != null) {
      CommentService commentService = ServiceFactory.getCommentService();
      Comment comment= new Comment();
      comment.setActivityId(sActivityId);
      comment.setProcessId(sProcessId);
      comment.setTimestamp((new Date()).getTime());
      comment.setUserId("admin");
      comment.setComment(sError);
      commentService.createComment(comment);
    }
    }

    log.trace("*************** P0031ImportData finished ********");
  }
}
