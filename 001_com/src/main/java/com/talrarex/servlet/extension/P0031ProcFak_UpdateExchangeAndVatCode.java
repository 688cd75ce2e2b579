package com.talrarex.servlet.extension;

import com.talrarex.util.extension.P0031.P00031Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0031ProcFak_UpdateExchangeAndVatCode extends HttpServlet {
        
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(P0031ProcFak_UpdateExchangeAndVatCode.class);
    
    public P0031ProcFak_UpdateExchangeAndVatCode() 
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
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
       doPost(request, response);
    }

    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to post.
     * 
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException 
    {
        log.trace("************************* P0031ProcFak_UpdateExchangeAndVatCode() ********************");     
        PrintWriter out = null;
        ArrayList<HashMap<String, Object>> results =  new ArrayList<HashMap<String, Object>>();
        try
        {                                         
            String spolka = request.getParameter("param2");
            P0031ProcFak_UpdateExchange ob = new P0031ProcFak_UpdateExchange();
            out = response.getWriter();                    
            AjaxXmlBuilder ajaxXmlBuilder = ob.getAjaxXmlBuilder(request, response);
            
             String query = P00031Util.getQueryFromDB("zlom_fak", "Servlet, nip po spolce", "PWFL");
             // value is placed inside an SQL string literal, so single quotes are doubled
             query = query.replace("@spolka@", spolka.replace("'", "''"));
             log.debug("Query:" + query);
             results = P00031Util.executeQuery(query);
             String nipOdb = "";
             if(results.size() > 0)
             {                
               nipOdb = results.get(0).get("VAT_NO").toString();                
             }
            ajaxXmlBuilder.addItem("nipodb", nipOdb);        

            out.print(ajaxXmlBuilder.toString());
        }
        
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            if(!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } 
        finally
        {
            if(out != null)
            {
                out.close();
            }
        }
    }

}
