package com.talrarex.servlet.extension;

import com.talrarex.util.extension.P0031.P00031Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0031ProcFak_UpdateExchange extends HttpServlet {
        
    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(P0031ProcFak_UpdateExchange.class);
    
    public P0031ProcFak_UpdateExchange() 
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
        log.trace("************************* P0031ProcFak_UpdateExchange() ********************");     
        PrintWriter out = null;
        
        try
        {                             
            out = response.getWriter();                    
            AjaxXmlBuilder ajaxXmlBuilder = getAjaxXmlBuilder(request, response);
            out.print(ajaxXmlBuilder.toString());
        }
        
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        } 
        finally
        {
            if(out != null)
            {
                out.close();
            }
        }
    }

    AjaxXmlBuilder getAjaxXmlBuilder(HttpServletRequest request, HttpServletResponse response)
    {        
        AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();  
        
        try 
        {
            response.setContentType("text/xml");                     
            response.setCharacterEncoding("UTF-8");                                                
            String dataKursu = request.getParameter("param");
            String waluta = request.getParameter("param1");
            String spolka = request.getParameter("param2");
            
            String kurs  = P00031Util.getCurrencyRateFromIfs(dataKursu, waluta, spolka);
            ajaxXmlBuilder.addItem("kurs", kurs);
            Double dKurs =  Double.valueOf(kurs);
                       
            Double kwbrutto = Double.valueOf(request.getParameter("param3").replace(",","."));
            Double kwnetto  = Double.valueOf(request.getParameter("param4").replace(",","."));
            Double kwvat    = Double.valueOf(request.getParameter("param5").replace(",","."));
           
            Double kwnettoPLN  = P00031Util.multiply(dKurs, kwnetto);
            Double kwvatPLN    = P00031Util.multiply(dKurs, kwvat);
            Double kwbruttoPLN = P00031Util.multiply(dKurs, kwbrutto);
            
            
            kwbruttoPLN = P00031Util.Round( kwbruttoPLN, 2);
            kwnettoPLN  =  P00031Util.Round(kwnettoPLN, 2);
            kwvatPLN    =  P00031Util.Round(kwvatPLN, 2);
            
            ajaxXmlBuilder.addItem("kwbruttopln", kwbruttoPLN.toString());
            ajaxXmlBuilder.addItem("kwnettopln", kwnettoPLN.toString());
            ajaxXmlBuilder.addItem("kwotavatpln", kwvatPLN.toString());
        }
       
        catch(SQLException e)
        {
            log.error(e.getMessage(), e);
        }
        
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }
        
                      
        return ajaxXmlBuilder;        
    }
    
}
