/*
 * Servlet that runs one update query on a MySQL connection for a process. It writes "OK" on
 * success or sets status 500 on failure. The query text is loaded by P00031Util.getQueryFromDB
 * under a fixed key. The ProcessId and nrFullOrdersLine parameters are escaped and substituted for
 * the @processId@ and @nrFullOrdersLine@ placeholders. GET requests are handled exactly like POST.
 */
package com.talrarex.servlet.extension;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class P0031ProcFak_ChangeOrdersSshippingStatusInMySql extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcFak_ChangeOrdersSshippingStatusInMySql.class);

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter printWriter = null;
		Connection mySqlCon = null;
		try {
			
			// Opened before anything else; the finally block closes it in every outcome, including
			// failures in parameter handling or query lookup.
			mySqlCon = IntegrationIFS.getConnectionMySql();
			
			// tu bedzie zwracany status wykonania metody
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			printWriter = response.getWriter();
			
			String processId = request.getParameter("ProcessId"); 
		
			
			String nrFullOrdersLine = request.getParameter("nrFullOrdersLine");
			log.debug("Ustawienie statusy 1 dla zamowienia spedycyjnego: " + processId);
			

			//pobramy zapytanie
			String clearProcessOrder = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, zlecenie spedycyjne- mysql UPDATE3","");
			
			// A missing request parameter gives null here, and String.replace with a null
			// replacement throws NullPointerException, which ends in a 500 response.
			clearProcessOrder = clearProcessOrder.replace("@processId@", escapeSql(processId));
			clearProcessOrder = clearProcessOrder.replace("@nrFullOrdersLine@", escapeSql(nrFullOrdersLine));
			
			IntegrationIFS integrationIFS = new IntegrationIFS();
			integrationIFS.executeQuery(mySqlCon, clearProcessOrder);
			log.debug("Poprawnie wykonano zapytanie: " + clearProcessOrder);
				
			
			printWriter.print("OK");	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// On failure no body is written, only the status; the writer may still be null if the
			// error came before getWriter.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
			
			try {
				if (mySqlCon != null && mySqlCon.isClosed() != true) {
					mySqlCon.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	// escapuje znaki specjalne wartosci wstawianej do zapytania MySQL
	private static String escapeSql(String value) {
		// Doubles backslashes and single quotes, e.g. O'Neil\ becomes O''Neil\\. A null value
		// passes through as null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
}
