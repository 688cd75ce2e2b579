package com.talrarex.servlet.extension;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.ProcesObieguFaktur.DATA_CHOOSER_TabLinieFak;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class P0031ProcFak_getOrdersSshippingFromMySql extends HttpServlet
{    
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcFak_getOrdersSshippingFromMySql.class);

	public P0031ProcFak_getOrdersSshippingFromMySql()
	{
		super();
	}

	@Override
	public void destroy()
	{
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter out = null;
		List<Map<String, String>> jsonRecords = new ArrayList<Map<String, String>>();

		Connection conn = null;    
	    IntegrationIFS integrationIFS = null;
	    
		try 
		{
		    integrationIFS = new IntegrationIFS();
		    conn =  integrationIFS.getConnection();
		    
			String processId = request.getParameter("processId");
			String queryKey = request.getParameter("queryKey") + "%";	
			String company = request.getParameter("company");
			String dostawca = request.getParameter("dostawca");
			
			List<Map<String, String>> oneRows = new DATA_CHOOSER_TabLinieFak().getOrdersSshippingFromMySql(integrationIFS, processId, queryKey, company, dostawca, null, 0, 100, conn);
			
			jsonRecords.addAll(oneRows);
			
			JsonStore jsonStore = new JsonStore();
			jsonStore.setRecords(jsonRecords);

			GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
			String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);

			// odpowiedz
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			out.print(sJsonData);
		} 	
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
			if (!response.isCommitted())
			{
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		finally
		{
			if (out != null)
			{
				out.close();
			}
			if (conn != null) 
			{
			    integrationIFS.disconnect(conn);
            }
		}
	}

}
