/*
 * Builds the recipient list for forwarding a workflow activity. The first row is always the
 * wildcard "*". The remaining rows are the logins stored in the process variable
 * osobaAkceptujacaOld, each paired with the display name from Tools.GetRealUserName. To read that
 * variable it opens a Shark transaction and connects as the user from the SchedulerToolAgent
 * properties. It then fetches the activity named by the criteria and reads its process context.
 * The transaction is cleared in every case, and the size method reports 0.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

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

public class P0031DataChooserPrzekazDo implements DataChooser
{
	public static Logger log = Logger
			.getLogger(P0031DataChooserPrzekazDo.class);

	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		SharkTransaction sharkTransaction = null;
		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();

			String sOdbiorca = mCriteria.get("odbiorca");
			// processId and activityId together identify the activity whose process context is
			// read.
			String sProcessId = mCriteria.get("processId");
			String sActivityId = mCriteria.get("activityId");

			// replaceAll strips every double-quote character from the stored credential before it
			// is used to connect.
			String username = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkUsername")
					.replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties()
					.getProperty("SchedulerToolAgent.sharkPassword")
					.replaceAll("[\"]", "");

			// otwieram polaczenie do silnika shark
			ExecutionAdministration ea = Shark.getInstance()
					.getAdminInterface().getExecutionAdministration();
			ea.connect(sharkTransaction, username, password, "KlientTestowy",
					null);

			WfActivity currentActivity = ea.getActivity(sharkTransaction,
					sProcessId, sActivityId);

			Map<String, Object> activityContextMap = currentActivity
					.process_context(sharkTransaction);

			// The wildcard row is added before the variable is read, so it stays first and
			// survives a failure further on.
			Map<String, String> oneResult = new HashMap<String, String>();
			oneResult.put("odbiorca", "*");
			oneResult.put("daneOdbiorcy", "*");
			results.add(oneResult);
			
			String osobyAkceptujace = (String)activityContextMap.get("osobaAkceptujacaOld");
			
			// Logins are separated by ';': for example "a;b;a" gives three entries.
			String[] osoby = osobyAkceptujace.split(";"); 
			
			for(int i=0;i<osoby.length;i++)
			{
				Map<String, String> oneResult1 = new HashMap<String, String>();
				oneResult1.put("odbiorca", osoby[i]);
				oneResult1.put("daneOdbiorcy",Tools.GetRealUserName(osoby[i]));
				// indexOf compares maps by content, so a login whose map already exists is
				// skipped; "a;b;a" yields "*", a, b.
				if(results.indexOf(oneResult1)<0)
					results.add(oneResult1);
			}
						

		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			if (sharkTransaction != null)
			{
				SharkFunctions.ClearSharkTransaction(sharkTransaction);
			}
		}

		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{

		// Returns 0 regardless of the criteria.
		return 0;
	}
}
