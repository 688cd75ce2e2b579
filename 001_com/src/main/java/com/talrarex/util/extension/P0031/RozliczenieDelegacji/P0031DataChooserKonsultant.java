/*
 * Searches active users by login or by "lastname firstname" for a consultant picker. It runs one
 * parameterised query on the workflow data source and returns a page of the rows, each as a map
 * with "Login" and "NazwiskoImie". The size method fetches every row and counts them.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class P0031DataChooserKonsultant implements DataChooser
{
	
	public static Logger log = Logger.getLogger(P0031DataChooserKonsultant.class);
	
	public P0031DataChooserKonsultant()
	{
		
	}
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
		
		// DISTINCT keeps one row per user even when the join to pm_positions finds several
		// positions. LOWER on both sides makes the substring match ignore letter case.
		String query = "select * from (select distinct usertable.userid, (lastname || ' ' || firstname) as username from usertable join pm_positions on usertable.objectid = pm_positions.userid where active  = true) as t1 WHERE LOWER(userid) like LOWER(?) OR LOWER(username) like LOWER(?) order by username asc";
		
		Connection conn = null;
		
		try
		{
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext
					.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			PreparedStatement stat = conn.prepareStatement(query);
			
			// The search text is wrapped as "%text%" and bound to both placeholders. A null search
			// text makes concat throw, so the list comes back empty.
			String pattern = "%".concat(queryKey).concat("%");
			stat.setString(1, pattern);
			stat.setString(2, pattern);
			
			ResultSet rsWynik = stat.executeQuery();
			
			log.debug("Query executed: ".concat(query));
			//zapisz wyniki wywolania do mapy ktora zostanie potem zwrocona
			while (rsWynik.next())
			{
				Map<String, String> oneResult = new HashMap<String, String>();
				oneResult.put("Login", rsWynik.getString("userid"));
				oneResult.put("NazwiskoImie", rsWynik.getString("username"));
				results.add(oneResult);
			}
			rsWynik.close();
			stat.close();
			
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
		}
		// The page is clamped to the list. With 5 rows, a start of 3 and a limit of 10, the end of
		// 13 is cut to 5, so rows 3 and 4 are returned.
		if (nStartItem > results.size())
			nStartItem = results.size();
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
			nEndItem = results.size();
		return results.subList(nStartItem, nEndItem);
	}
	
	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{
		// The count comes from running the full query with start 0 and the largest limit. Because
		// the start is 0, the end index cannot overflow.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
