/*
 * Looks up active users who hold at least one row in pm_positions and returns those whose login or
 * "lastname firstname" contains the typed text, case-insensitively. The rows are sorted by that
 * name and come back as maps with the keys Login and NazwiskoImie, trimmed to the requested page.
 * The size method runs the same lookup over the full range and counts the rows.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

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

	public static Logger log = Logger
			.getLogger(P0031DataChooserKonsultant.class);

	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys)
	{

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		// The criterion "adresatZapytania" holds the typed text; it is wrapped in % on both sides
		// so it matches anywhere in either column.
		String wartoscWpisana = mCriteria.get("adresatZapytania");

		// DISTINCT collapses a user with several positions into one row, and both placeholders
		// receive the same pattern.
		String  query = "select * from (select distinct usertable.userid, (lastname || ' ' || firstname) as username from usertable join pm_positions on usertable.objectid = pm_positions.userid where active  = true) as t1 WHERE LOWER(userid) like LOWER(?) OR LOWER(username) like LOWER(?) order by username asc";
		Connection conn = null;
		try
		{
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext
					.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			PreparedStatement stat = conn.prepareStatement(query);
			String wzorzec = "%" + wartoscWpisana + "%";
			stat.setString(1, wzorzec);
			stat.setString(2, wzorzec);

			ResultSet rsWynik = stat.executeQuery();
			log.debug("Query executed: " + query);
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
		// Paging clamps both bounds to the list: with 25 rows, start 20 and limit 10 give end 30,
		// clipped to 25, so 5 rows; start 30 is lowered to 25 and yields an empty list.
		int nEndItem = nStartItem + nLimit;
		if (nEndItem >= results.size())
		{
			nEndItem = results.size();
		}
		if (nStartItem > nEndItem)
		{
			nStartItem = nEndItem;
		}
		return results.subList(nStartItem, nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys)
	{

		// Start 0 and limit Integer.MAX_VALUE cover every row, so the count equals the number of
		// matches.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null,
				mCriteria, mCustomKeys).size();
	}

}
