/*
 * Servlet that gathers data for the PZ module page and forwards to /gwt/PzModule/PzModule.jsp. It
 * reads activity, process and grid values from the request and joins the process's document file
 * ids into a comma-separated string. It links the first document of class "Faktury zakupu" and
 * reads two tolerance settings from the virtual table procFakConfig, setting all of these as
 * request attributes. CheckDocumentsInClass splits file ids by whether the archive holds them in a
 * named class. getVarFromProcesses reads one process-context variable through an administrator
 * session on the workflow engine.
 */
package com.talrarex.servlet.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Servlet, ktory sluzy do wyswietlania modulu PZ.
 * Ustawia w requescie id procesu i aktywnosci oraz pozostale dane potrzebne modulowi.
 */
public class P0031ProcFak_ShowPzModule  extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(P0031ProcFak_ShowPzModule.class);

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
		// Any exception, including one from the forward, is only logged; no error status is set.
		try {
			log.debug("Wywoluje metode doPost z servletu P0031ProcFak_ShowPzModule");
						
			String contextPath = Shark.getInstance().getProperties().getProperty("HTTPLink");		
			String fakContextPath = "";
			
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			
			// pobierz wartosci z requesta
			String activityId = request.getParameter("ActivityId"); 
			log.debug("Z requesta pobralem nastepujace ActivityId : "+activityId);
			// Read from the parameter named ProccessId, so callers must send that spelling.
			String proccessId = request.getParameter("ProccessId"); 
			log.debug("Z requesta pobralem nastepujace ProcessId : "+proccessId);
			
			// dane z grida
			String wartoscZFaktury = request.getParameter("wartoscZFaktury");
			log.debug("Z requesta pobralem nastepujaca wartoscZFaktury :"+wartoscZFaktury);
			String sumarycznaWartoscNetto = request.getParameter("sumarycznaWartoscNetto");
			log.debug("Z requesta pobralem nastepujaca sumarycznaWartoscNetto :"+sumarycznaWartoscNetto);
			// Keeps only the text before the first comma, e.g. "12,ABC" gives "12". A missing
			// "spolka" parameter throws NullPointerException and the forward never happens.
			String spolka = request.getParameter("spolka").split(",")[0];
			log.debug("Z requesta pobralem nastepujaca spolka :"+spolka);
			// tab z dokumentami
			List<WfDocument> wfProcessDocuments = FinderFactory.getDocumentFinder().getDocumentsFromProcess(proccessId);		
			log.debug("Z requesta pobralem nastepujace liczbe dokumentów :"+wfProcessDocuments.size());
			
			// docClass
			DocumentClass docClassFakturyZakupu = ServiceFactory.getDocumentClassService().getDocumentClass("Faktury zakupu");
			StringBuilder docIds = new StringBuilder();
			// Produces ids like "101,102,103": every id but the first is preceded by a comma. The
			// inner catch means a failure on one document stops the loop, but the page still
			// renders with the ids gathered so far.
			if(wfProcessDocuments.size() > 0){
				try{
					for(int i=0; i<wfProcessDocuments.size(); i++){
						if(i != 0){
							docIds = docIds.append(",");
						}
						
						docIds = docIds.append(wfProcessDocuments.get(i).getFile().getId());
						
						// Only the first document whose class id equals the "Faktury zakupu" id
						// sets the link; the length check stops later matches from overwriting it.
						// The file id is Base64-encoded into the ShowFile.do query string. If that
						// class lookup returned null, getId throws and the inner catch ends the
						// loop.
						if(fakContextPath.length() == 0 && docClassFakturyZakupu.getId().compareTo(wfProcessDocuments.get(i).getDocumentClassId()) == 0){
							// link do pliku faktury zakupu
							long fileId = wfProcessDocuments.get(i).getFile().getId();
							String docId = Tools.encodeStringBase64(String.valueOf(fileId));					
							fakContextPath = contextPath + "/ShowFile.do?fileName="+docId+"&applet=true";
						}
					}
				}catch(Exception e){
					log.error(e.getMessage(),e);
				}
			}
							
			// Same first-comma rule as spolka; a missing "dostawca" parameter also aborts before
			// the forward.
			String nr_dostawcy = request.getParameter("dostawca").split(",")[0];
			
			request.setAttribute("ActivityID", activityId);
			request.setAttribute("ProcessID", proccessId);		
			// Stored as the StringBuilder itself, not as a String.
			request.setAttribute("DocIds", docIds);
			request.setAttribute("NumerDostawcy", nr_dostawcy);
			request.setAttribute("contextPath", fakContextPath);
			request.setAttribute("Spolka", spolka);
			request.setAttribute("wartoscZFaktury", wartoscZFaktury);
			request.setAttribute("sumarycznaWartoscNetto", sumarycznaWartoscNetto);
			
			log.debug("Pobranie danych dot tolerancji z tabeli wirtualnej");
			// Both stay "0" when procFakConfig has no row for configId 2 or 3 respectively; only
			// the first matching row is read.
			String tolerancja = "0";
			String limitDlaTolerancji = "0";
			
			ArrayList<Record> records1 = VRecord.getRecordsWhere("procFakConfig", "configId", "2");
			if(records1.size() > 0){
				 tolerancja = records1.get(0).getValue("configVal").toString();
			}
			
			ArrayList<Record> records2 = VRecord.getRecordsWhere("procFakConfig", "configId", "3");
			if(records2.size() > 0){
				 limitDlaTolerancji = records2.get(0).getValue("configVal").toString();
			}
			
			request.setAttribute("tolerancja", tolerancja);
			request.setAttribute("limitDlaTolerancji", limitDlaTolerancji);
			
			String nextJSP = "/gwt/PzModule/PzModule.jsp";
		    // getSession(false) gives null when the request has no session, which makes this line
		    // throw and skips the forward.
		    ServletContext context = request.getSession(false).getServletContext();
		    RequestDispatcher dispatcher = context.getRequestDispatcher(nextJSP);
		    dispatcher.forward(request, response);
		    
		    
		  	    
		    log.debug("Zakonczylem wywolanie servletu P0031ProcFak_ShowPzModule");
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			
		}
	}
	
	/**
	 * Each id is looked up together with the class id; a null result puts it in DocNotInClass,
	 * otherwise in DocInClass. An unknown class name, a null docIds, or a lookup failure midway
	 * returns a map without either key, because both puts come after the loop.
	 */
	public static HashMap<String, ArrayList<String>> CheckDocumentsInClass(String className,String[] docIds) {
		DBManagement dbm = new DBManagement();
		HashMap<String, ArrayList<String>> allDocuments = new HashMap<String, ArrayList<String>>();
		ArrayList<String> docInClass = new ArrayList<String>();
		ArrayList<String> docNotInClass = new ArrayList<String>();
		try {
			DocClassTable docClass = dbm.getDocClassByName(className);
			if(docClass == null){
				throw new NullPointerException();
			}
			String docClassId = docClass.getId().toString();
			if(docIds == null){
				throw new NullPointerException();
			}
			
			for(String docId : docIds){
				DocumentData attachmentDoc = DBManagement.GetDocumentByFileId(docClassId, docId);
				if(attachmentDoc == null){
					docNotInClass.add(docId);
				}else{
					docInClass.add(docId);
				}
			}
			allDocuments.put("DocInClass", docInClass);
			allDocuments.put("DocNotInClass", docNotInClass);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return allDocuments;
	}

	/**
	 * Metoda bierzaca jedna zmienna z kontekstu procesu
	 * @param ProcessID
	 * @param varId
	 * @return
	 */
	public static Object getVarFromProcesses(String ProcessID, String varId) {
		// Returns "" when anything fails; otherwise the value stored under varId, which is null if
		// the context has no such key.
		Object varValue = "";
		SharkTransaction st = null;
		try {
			st = Shark.getInstance().createTransaction();
			// Administrator credentials come from engine properties with every double-quote
			// character removed before connecting.
			String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			
			ExecutionAdministration ea = null;
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			
			ea.connect(st, username, password, "KlientTestowy", null);
			WfProcess wfProcess = ea.getProcess(st, ProcessID);
			Map mapa = SharkFunctions.GetProcessContext(st, wfProcess);
			varValue = mapa.get(varId);
		}catch(Throwable throwable){
			log.error(throwable.getMessage(), throwable);
			// Cache clearing and rollback each sit in their own try, so one failing does not skip
			// the other. If createTransaction itself failed, st is null and both calls fail and
			// are only logged.
			try {
				Shark.getInstance().emptyCaches(st);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				st.rollback();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		} finally {
			// Unlocking and release run in every outcome; nothing is committed, since the method
			// only reads.
			try {
				Shark.getInstance().unlockProcesses(st);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				st.release();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return varValue;
	}
}
