/*
 * Checks whether a contractor already exists in the IFS contractor mail list and answers an AJAX
 * call with a small XML document. The request's NIP, contractor number and name are doubled-quote
 * escaped and written into a LIKE query, which runs over a connection obtained from
 * IntegrationIFS. The first matching contractor id, or "brak", goes into the XML items
 * "informacja" and "numer". POST requests take the same path as GET.
 */
package com.talrarex.servlet.extension.P0031.inoutMail;

import com.talrarex.util.Integrations.IntegrationIFS;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0031CheckContractorData  extends HttpServlet 
{
	public static Logger log = Logger.getLogger(P0031CheckContractorData.class);

	public P0031CheckContractorData() 
	{
		super();
	}

	public void destroy() 
	{
		super.destroy();
	}

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
    {
    	PrintWriter out = null;
		
    	AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
        String typKontrahenta = request.getParameter("param");
        String nipKontrahenta = request.getParameter("param1");
        String numerKontrahenta = request.getParameter("param2");
        String nazwaKontrahenta = request.getParameter("param3");
        // For the "Nowy" type, number and name become wildcards, so only the NIP narrows the
        // search; the name pattern then reads '%%%', which matches any non-null name.
        if (typKontrahenta.compareTo("Nowy") == 0) 
        {
			numerKontrahenta = "%";
			nazwaKontrahenta = "%";
		}
        
		//zapytanie
		String query = "SELECT DISTINCT contractor_id FROM "
				+ "IFSAPP.MPM_CONTRACTOR_MAIL_LIST "
				+ "WHERE association_no LIKE '@numerNip@' "
				+ "AND UPPER(contractor_id) LIKE UPPER('@number@') "
				+ "AND UPPER(name) LIKE UPPER('%@name@%')";
		//polaczenie
        Connection conn = null;    
        IntegrationIFS integrationIFS = null;

		try 
		{
		    integrationIFS = new IntegrationIFS();
		    conn =  integrationIFS.getConnection();
			       
	        // values are placed inside SQL string literals, so single quotes are doubled
	        query =  query.replace("@numerNip@", nipKontrahenta.replace("'", "''"))
	    			  	  .replace("@number@", numerKontrahenta.replace("'", "''"))
	    			  	  .replace("@name@", nazwaKontrahenta.replace("'", "''"));
	        
		    log.debug(query);
		    List<Map<String, String>> listWynik = integrationIFS.executeQuery(conn, query);
		    log.debug("Query executed.");
		    
		    // Only the first row's CONTRACTOR_ID is sent back, even when several contractors
		    // match.
		    if ((listWynik != null) && (listWynik.size() > 0)) 
		    {
		    	//jak dane istnieja to zwracam informuace gdzie istnieja
		    	ajaxXmlBuilder.addItem("informacja", "istnieje");
		    	ajaxXmlBuilder.addItem("numer", listWynik.get(0).get("CONTRACTOR_ID"));
			} 
		    else
		    {
		    	//jak nie istnieja to zwracam brak
		    	ajaxXmlBuilder.addItem("informacja", "nie istnieje");
		    	ajaxXmlBuilder.addItem("numer", "brak");
			}
		}
		 	
		catch(SQLException e)
		{
			log.error(e.getMessage(), e);
			// The status becomes 500, but control still reaches the writing block below, so the
			// client gets an XML document with no items, because both failing calls come before
			// any addItem.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		catch(ClassNotFoundException e1)
		{
			log.error(e1.getMessage(), e1);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally
		{
		    // Runs on success and failure alike, so the IFS connection is released before the
		    // response is written.
		    integrationIFS.disconnect(conn);
		}
		
       try 
       {
       		// Content type and encoding are set before getWriter so the writer encodes the body as
       		// UTF-8.
       		response.setContentType("text/xml");                     
            response.setCharacterEncoding("UTF-8");		                
            out = response.getWriter();                            
            out.print(ajaxXmlBuilder.toString());
		} 
       catch (Exception e2) 
       {
    	   log.error(e2.getMessage(), e2);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		doGet(request, response);
	}

	public void init() throws ServletException 
	{
	}
	
	public String encje(String text) throws Exception 
	{
		// The ampersand is replaced first; otherwise the entities added later would be escaped
		// again, turning "<" into "&amp;lt;". Single quotes are left as they are.
		text = text.replace("&", "&amp;");
		text = text.replace("\"", "&quot;");
		text = text.replace("<", "&lt;");
		text = text.replace(">", "&gt;");
		return text;
	}

}
