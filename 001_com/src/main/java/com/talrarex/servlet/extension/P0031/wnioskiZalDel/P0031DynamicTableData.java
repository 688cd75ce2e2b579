package com.talrarex.servlet.extension.P0031.wnioskiZalDel;

import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0031DynamicTableData  extends HttpServlet 
{
	public static Logger log = Logger.getLogger(P0031DynamicTableData.class);
	
	
	
	/**
	 * Constructor of the object.
	 */
	public P0031DynamicTableData() 
	{
		super();
	}

	/**
	 * Destruction of the servlet. <br>
	 */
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
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		out.println("<HTML>");
		out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
		out.println("  <BODY>");
		out.print("    This is ");
		out.print(this.getClass());
		out.println(", using the POST method");
		out.println("  </BODY>");
		out.println("</HTML>");
		out.flush();
		out.close();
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
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		PrintWriter out = null;

		String sSpolka = request.getParameter("param");
		String sPracownik = request.getParameter("param1");
		String sProcessDefId = "wnioskiZalDel";

		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		Connection conn1, conn2;
		conn1 = null;
		Statement stat1 = null;
		
		try 
		{
			// pobranie polaczenia do bazy talrarex
			InitialContext ctx = new InitialContext();
            DataSource ds = (DataSource)ctx.lookup( "java:comp/env/PlusWorkflowResource" );
            conn1 = ds.getConnection();
			
			stat1 = conn1.createStatement();

			// pobranie z bazy talrarex zapytania dla danego procesu
			String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processid='" + sProcessDefId + "' AND name='Nierozliczone zaliczki'";
			log.debug(sQuery);
			ResultSet rsWynik1 = stat1.executeQuery(sQuery);
			log.debug("Query executed");

			if (rsWynik1.next()) 
			{
				sQuery = rsWynik1.getString("query");

				// polaczenie do ifsa
				conn2 = null;
				IntegrationIFS integrationIFS = new IntegrationIFS();
				
				try
				{
					conn2 = integrationIFS.getConnection();

					new DBManagement();
					
					UserFinder userFinder = FinderFactory.getUserFinder();
					User user = userFinder.findByUserName(sPracownik);
										
						String sNumber = user.getNumber();

					if ((sNumber == null) || (sNumber.equals(""))) 
					{
						ajaxXmlBuilder.addItem("errorMessage", "Wybrany użytkownik nie może zostać powiązany z użytkownikiem systemu IFS.");
					} 
					else 
					{
						// values are placed inside SQL string literals, so single quotes are doubled
						sQuery = sQuery.replace("@login@", sNumber.replace("'", "''")).replace("@company@", sSpolka.replace("'", "''"));
						log.debug(sQuery);
						List<Map<String, String>> listWynik2 = integrationIFS.executeQuery(conn2, sQuery);
						log.debug("Query executed.");

						for (int i = 0; i < listWynik2.size(); i++) 
						{
							Map<String, String> mapWynik2 = listWynik2.get(i);

							ajaxXmlBuilder.addItem("seriaZaliczki", mapWynik2.get("SERIAZALICZKI"));
							ajaxXmlBuilder.addItem("kwotaOtwarta", mapWynik2.get("KWOTAOTWARTA"));
							ajaxXmlBuilder.addItem("dataZaliczki", mapWynik2.get("DATAZALICZKI").substring(0, 10));
						}
					}
				}
				catch(SQLException e2)
				{
					ajaxXmlBuilder.addItem("errorMessage", "Wystąpił błąd połączenia z bazą danych IFS, spróbuj ponownie wybrać pracownika.");
					log.error(e2.getMessage(), e2);
				}
				catch(ClassNotFoundException e3)
				{
					ajaxXmlBuilder.addItem("errorMessage", "Wystąpił problem ze sterownikami bazy danych IFS, spróbuj ponownie wybrać pracownika.");
					log.error(e3.getMessage(), e3);
				}
				finally
				{
				    integrationIFS.disconnect(conn2);
				}
			} 
			else 
			{
				ajaxXmlBuilder.addItem("errorMessage", "Wystąpił problem z zapytaniem do bazy danych, spróbuj ponownie wybrać pracownika.");
				log.error("Błąd pobierania danych z bazy talrarex.");
			}
		}
		 	
		catch(Exception e2)
		{
			ajaxXmlBuilder.addItem("errorMessage", "Wystąpił błąd połączenia z bazą danych, spróbuj ponownie wybrać pracownika.");
			log.error(e2.getMessage(), e2);
		}
		
		finally 
		{
			if (stat1 != null) 
			{
				try
				{
					stat1.close();
				}
				catch(Exception e4)
				{
					log.error(e4.getMessage(), e4);
				}
			}

			// połączenie do bazy talrarex
			if (conn1 != null) 
			{
				try
				{
					conn1.close();
				}
				catch(Exception e3)
				{
					log.error(e3.getMessage(), e3);
				}
			}

			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			out.print(ajaxXmlBuilder.toString());
		}
	}

}
