/*
 * Lists the debt-collection employees that can be chosen for a workflow activity. Inside one Shark
 * transaction it connects as the scheduler user from the Shark properties and reads the process
 * context of the activity given by processId and activityId. The semicolon-separated logins in
 * oldAssignmentWind are used; if that value is empty, P0031GetWindykator is asked for people with
 * role kkWindykacja in the context's company. Each login becomes a row carrying its display name,
 * and the finally block clears the transaction whether or not a step failed.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.form.datachooser.DataChooser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class P0031DataChooserPracownikWindykacji implements DataChooser {
    public static Logger log = Logger.getLogger(P0031DataChooserPracownikWindykacji.class);

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem,int nLimit, String sOrderProperty, String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        SharkTransaction sharkTransaction = null;
		try {
			sharkTransaction = Shark.getInstance().createTransaction();

            String sProcessId = mCriteria.get("processId");
            String sActivityId = mCriteria.get("activityId");

        // Double quotes are stripped from the stored credentials before connecting.
        String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
        String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
        ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
        ea.connect(sharkTransaction, username, password, "KlientTestowy", null);

        WfActivity currentActivity = ea.getActivity(sharkTransaction, sProcessId, sActivityId);
        Map<String, Object> activityContextMap = currentActivity.process_context(sharkTransaction);
        String windykatorzy = (String) activityContextMap.get("oldAssignmentWind");

        // A null or empty previous assignment falls back to the role lookup for the process's
        // company.
        if (windykatorzy == null || windykatorzy.equals(""))   {
            String spolka = (String) activityContextMap.get("spolka");
            windykatorzy = P0031GetWindykator.PobierzOsobyPoRoli( "kkWindykacja", spolka, sProcessId );
        }

        String[] osoby = windykatorzy.split(";");
        for( int i = 0; i < osoby.length; i++ )   {
            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("pracownikWindykacji", osoby[i]);
            oneResult.put("danePracownikWindykacji", Tools.GetRealUserName(osoby[i]));

            // indexOf compares maps by content, so a repeated login is listed once: "a;b;a" gives
            // rows a and b.
            if (results.indexOf(oneResult) < 0)   {
                results.add(oneResult);
            }

        }
		}
		catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		finally {
			if (sharkTransaction != null) {
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}

        return results;

    }

	/**
	 * Returns 0 whatever the criteria, without counting the rows.
	 */
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)	{
		return 0;
	}

}
