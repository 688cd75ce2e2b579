/*
 * Fills the initial process-context data for a travel-expense settlement, starting from the
 * submitter's login stored under "idSkladajacego". `execute` derives the company code from that
 * login and stores it with the login, the submitter's full name, the IFS version for today's date
 * and the submitter's position names in that company. It then saves the context whether or not a
 * step failed. `pobierzStanowiskaOsobyPoSpolce` supplies the position names, filtered by company.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class pobranieDanychDotRozliczenia {

    public static Logger log = Logger.getLogger(pobranieDanychDotRozliczenia.class);

    public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction){

        log.trace("************************* pobranieDanychDotRozliczenia execute() ********************");

        String sProcessId = processId.the_value.toString();
        String sActivityId = activityId.the_value.toString();

        log.debug("ProcessId: "+ sProcessId + " ActivityId: " + sActivityId);

        Map<String, Object> processContext = ServiceFactory.getProcessService().getProcessContext(sProcessId);

        if (processContext != null) {
            try {
                String idSkladajacego = processContext.get("idSkladajacego").toString();

                // The company is the first two letters of the login, uppercased, so "zl123" gives
                // "ZL", which becomes "ZŁ". A login shorter than two characters throws here, and
                // that is only logged.
                String spolka = idSkladajacego.substring(0, 2).toUpperCase();

                if (spolka.equals("ZL")) {
                    spolka = "ZŁ";
                }
                else if (spolka.equals("WL")) {
                    spolka = "WŁ";
                }
                
                processContext.put("spolka", spolka);
                
                processContext.put("idpracd", idSkladajacego);

                
                UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                
                String sUserFirstName = userGroupAdministration.getUserFirstName(idSkladajacego);
                String sUserLastName = userGroupAdministration.getUserLastName(idSkladajacego);
                
                processContext.put("nazwiskod", sUserFirstName + " " + sUserLastName);
                
                
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String sDocumentDate = sdf.format(new Date());
                // The integration is looked up by company and today's date formatted as
                // yyyy-MM-dd, and only its IFS version is kept.
                Integration integration = Tools.getIntegration(spolka, sDocumentDate, true);
                processContext.put("ifs", integration.getIfsVersion());
                
                String stanowisko = pobierzStanowiskaOsobyPoSpolce(idSkladajacego, spolka);
                
                processContext.put("stanowiskod", stanowisko);
            }
            catch (Exception e){
                log.error(e.getMessage(), e);
            }
            // This save runs even after a caught exception, so keys put before the failure are
            // kept and later ones are missing.
            ServiceFactory.getProcessService().setProcessContext(sProcessId, processContext);
        } else {
            log.error("ProcessContext = null");
        }
    }
    
    /**
     * Returns the comma-joined names of the user's positions whose unit's parent unit symbol
     * equals the company, ignoring case. It returns "" when none match. Order follows the set's
     * iteration. A unit without a parent throws NullPointerException to the caller.
     */
    public static String pobierzStanowiskaOsobyPoSpolce(String sUsername, String sSpolka) {
        StringBuilder stanowiska = new StringBuilder();
        
        User user = ServiceFactory.getUserService().getUser(sUsername, new String[]{"positions.organizationalUnit", "positions"});
        
        Set<Position> positions = user.getPositions();
        for (Position position : positions) {
            OrganizationalUnit ou = ServiceFactory.getStructureService().getOrganizationalUnit(position.getOrganizationalUnit().getId(), new String[]{"higherOrganizationalUnit"});
            if (ou.getHigherOrganizationalUnit().getSymbol().compareToIgnoreCase(sSpolka) == 0) {
                if (stanowiska.length() != 0) {
                    stanowiska.append(",");
                }
                stanowiska.append(position.getName());
            }
        }
        
        return stanowiska.toString();
    }
}
