/*
 * Prepares a delegation or advance request once the submitter is chosen. It derives the company
 * from the submitter's login, fills the submitter and employee fields and the position, then
 * queries the company's integration database for the submitter's unsettled advances. Those rows
 * are stored as three parallel semicolon-separated lists of series, open amounts and dates,
 * together with their rounded total. The company is returned through o_spolka before any lookup,
 * and errors become a process comment from admin.
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.RozliczenieDelegacji.pobranieDanychDotRozliczenia;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.IntegrationIFS9;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.client.util.Utils;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031PreprocessData {
  public static Logger log = Logger.getLogger(P0031PreprocessData.class);
  
  public static void execute(AppParameter i_idSkladajacego, AppParameter o_spolka, AppParameter trans, AppParameter procId, AppParameter actId) {
    log.trace("******************** P0031PreprocessData ********************");
    
    String sSkladajacy = (String) i_idSkladajacego.the_value;
    // The first two letters of the login, upper-cased, give the company code, and ZL and WL are
    // mapped to ZŁ and WŁ, the reverse of P0031ImportData. A login shorter than two characters
    // makes substring throw before the try block, so no comment is recorded.
    String spolka =  sSkladajacy.substring(0, 2).toUpperCase();
    if (spolka.equals("ZL"))
        spolka = "ZŁ";
    else if (spolka.equals("WL"))
        spolka = "WŁ";
    
    o_spolka.the_value = spolka;
    
    String sProcessId = (String) procId.the_value;
    String sActivityId = (String) actId.the_value;
    String sError = null;
    
    try{ 
      Map<String, Object> processContextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);   
      
      String ifs = null;
      Integration integration = null;
      
      // With ifs null, the integration is resolved for the company as of today's date, formatted
      // yyyy-MM-dd.
      if(StringUtils.isBlank(ifs)){
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
          String sCurrentDate = sdf.format(new Date());
          integration = Tools.getIntegration(spolka, sCurrentDate, true);
      }else
          integration = Tools.getIntegration(ifs);     
      
      processContextMap.put("daneSkladajacego", Utils.GetRealUserName(sSkladajacy));
      processContextMap.put("idPracownika", sSkladajacy);      
      processContextMap.put("danePracownika", Utils.GetRealUserName(sSkladajacy));     
      
      String stanowisko = pobranieDanychDotRozliczenia.pobierzStanowiskaOsobyPoSpolce(sSkladajacy, spolka);
      processContextMap.put("stanowiskoPracownika", stanowisko);
      
      String sProcessDefId = "wnioskiZalDel";
          
      String seriaZaliczki = "";
      String kwotaOtwarta = "";
      String dataZaliczki = "";
      Double sumaKwot=new Double(0);
      
      // The query text is looked up by process definition, name and integration version, and its
      // @login@ and @company@ placeholders are filled in below.
      String sQuery = P00031Util.getQueryFromDB(sProcessDefId, "Nierozliczone zaliczki", integration.getIfsVersion());
      
      Connection conn2 = null;
      try
      {
          conn2 = integration.getConnection();
          
          UserFinder userFinder = FinderFactory.getUserFinder();
          // The query is keyed by the user's employee number, not the login. A user who is missing
          // or has no number skips the query and sets an error, yet the empty lists and a zero
          // total are still saved.
          User user = userFinder.findByUserName(sSkladajacy);
          String sNumber = null;
          if(user!=null)
            sNumber = user.getNumber();
          
          if(sNumber!=null && !sNumber.equals(""))
          {
              if(integration instanceof IntegrationIFS9){
                 spolka=Tools.getIFSCompany(spolka);
              }
              sQuery = sQuery.replaceAll("@login@", sNumber).replaceAll("@company@", spolka);
              log.debug(sQuery);
              
              List<Map<String, String>> listWynik2 = integration.executeQuery(conn2, sQuery);
              
              log.debug("Query executed.");
              
              for(int i=0; i< listWynik2.size();i++)
              {
                    Map<String, String> mapWynik2 = listWynik2.get(i);
                    seriaZaliczki = seriaZaliczki + mapWynik2.get("SERIAZALICZKI").concat(";");
                    
                    String sKwotaOtwarta = mapWynik2.get("KWOTAOTWARTA");
                    kwotaOtwarta = kwotaOtwarta + sKwotaOtwarta.concat(";");
                    dataZaliczki = dataZaliczki + mapWynik2.get("DATAZALICZKI").substring(0, 10).concat(";");
                    
                    // Open amounts are negated before summing, so a row with -150.50 adds 150.50
                    // to the total.
                    sumaKwot= sumaKwot + (-1.0d)*(Double.valueOf(sKwotaOtwarta));
                    log.debug("sKwotaOtwarta:"+sKwotaOtwarta+",sumaKwot:"+sumaKwot);
              }
          }else
              sError = "Wybrany użytkownik nie może zostać powiązany z użytkownikiem systemu IFS.";
      }
      catch (SQLException e){
          sError = "Wystąpił błąd połączenia z bazą danych IFS, spróbuj ponownie wybrać pracownika.";
          log.error(e.getMessage(), e);
      }
      catch (ClassNotFoundException e){
          sError = "Wystąpił problem ze sterownikami bazy danych IFS, spróbuj ponownie wybrać pracownika.";
          log.error(e.getMessage(), e);
      }
      finally
      {
          // The connection is released on every path, including after a query or driver error.
          integration.disconnect(conn2);
      } 

      // The loop leaves a trailing semicolon on each list, which is cut off here, so two rows with
      // series A and B store A;B. With no rows, all three lists stay empty.
      if (!seriaZaliczki.equals("") && !kwotaOtwarta.equals("") && !dataZaliczki.equals("")){
          seriaZaliczki = seriaZaliczki.substring(0, seriaZaliczki.length()-1);
          kwotaOtwarta = kwotaOtwarta.substring(0, kwotaOtwarta.length()-1);
          dataZaliczki = dataZaliczki.substring(0, dataZaliczki.length()-1);
      } 
      
      processContextMap.put("t2_seriaZaliczki", seriaZaliczki);
      processContextMap.put("t2_kwotaOtwarta", kwotaOtwarta);
      processContextMap.put("t2_data", dataZaliczki);
      
      // Rounds to two decimals: 123.456 becomes 12345.6, rounds to 12346, and ends as 123.46.
      sumaKwot =  Math.round(sumaKwot * 100.00d) / 100.00d;
      
      log.debug("sumaKwot after rounding:"+sumaKwot);
      processContextMap.put("sumaNierozliczonychZaliczek", sumaKwot);
      
      ServiceFactory.getProcessService().setProcessContext(sProcessId, processContextMap);   
    }catch (Exception e) {
      sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+ e;
      log.error(e.getMessage(), e);
    }finally
    {       
        // A message from the inner catches does not stop the context from being saved first, and a
        // message from either level is posted here, timestamped now.
        if (sError != null)
        {
            Date dDate = new Date();
            Long lTime = dDate.getTime();
            
            Comment comment= new Comment();
            comment.setActivityId(sActivityId);
            comment.setProcessId(sProcessId);
            comment.setUserId("admin");
            comment.setTimestamp(lTime);
            comment.setComment(sError);

            ServiceFactory.getCommentService().createComment(comment);
        }
    }
    log.trace("******************** P0031PreprocessData finished********************");
  }
}
