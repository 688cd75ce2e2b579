/*
 * Supplies a form data chooser with the candidate final acceptors of a workflow process.
 * getDataChooserResult opens its own Shark transaction and connects with the scheduler
 * credentials. It reads the semicolon-separated logins in oldAssignmentKonc and returns one row
 * per distinct login, with the login under odbiorca and the display name beside it. The
 * transaction is cleared whether or not the lookup succeeds.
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

public class P0031DataChooserAkceptujacyOstatecznie implements DataChooser
{
	public static Logger log = Logger.getLogger(P0031DataChooserAkceptujacyOstatecznie.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();		
		SharkTransaction sharkTransaction = null;

		try
		{
			sharkTransaction = Shark.getInstance().createTransaction();
			
			// Unlike the other choosers, the ids come only from processId and activityId, with no
			// fallback to the client-prefixed keys.
			String sProcessId = mCriteria.get("processId"); 
			String sActivityId = mCriteria.get("activityId");

			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]","");
						
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sharkTransaction, username, password, "KlientTestowy", null);

			WfActivity currentActivity = ea.getActivity(sharkTransaction, sProcessId, sActivityId);
			Map<String, Object> activityContextMap = currentActivity.process_context(sharkTransaction);

			String akceptujacyOstatecznie = (String)activityContextMap.get("oldAssignmentKonc");

			// split drops trailing empty parts, so "a;b;" gives two logins. A missing variable
			// throws NullPointerException, and the catch then leaves the list empty.
			String osoby [] = akceptujacyOstatecznie.split(";");

			for (int i = 0; i < osoby.length; i++)
			{
				Map<String,String> oneResult = new HashMap<String,String>();

				oneResult.put("odbiorca", osoby[i]);
				oneResult.put("daneAkceptujacyOstatecznie", Tools.GetRealUserName(osoby[i]));
				
				// Rows are compared by HashMap equality, so a row equal in both keys to an earlier
				// one is skipped and first-seen order is kept.
				if (results.indexOf(oneResult) < 0)
					results.add(oneResult);				
			}
			
		}
		catch (Exception ex)
		{	
			// Errors are only logged, so the caller receives the rows added before the failure.
			log.error(ex.getMessage(), ex);
		}
		finally
		{ 
			// Releases the transaction created above, on both success and failure.
			if (sharkTransaction != null)
				SharkFunctions.ClearSharkTransaction(sharkTransaction);			
		}
		return results;
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		int resultSize = 0;
		
		return resultSize;
	}	
}
