/*
 * Sends e-mail notifications whose body is a template file filled with values. The constructor
 * reads the mail settings from the Shark properties and builds a MailClient. setMailTemplate then
 * loads the template and fills @name@ placeholders, first from the running process's context when
 * a transaction, process id and activity id were given, then from the caller's map.
 * sendNotification resolves the recipient address and sends the stored body. The template and its
 * HTML flag live in fields between these calls, so setMailTemplate must succeed before
 * sendNotification, which returns 1 while the template is null or empty.
 */
package com.talrarex.util.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.email.MailClient;
import com.talrarex.i18n.I18N;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class NotificationManager {
	
	//instancja logera
	public static Logger log = Logger.getLogger(NotificationManager.class);
	
	/**
	 * Transaction, process id and activity id used only to read the process context when filling
	 * the template; any of them null skips that step.
	 */
	private SharkTransaction sTransaction;
	private String sProcId;
	private String sActivId;
	/**
	 * Message body, filled in place by each putValuesIntoTemplate call and sent unchanged by
	 * sendNotification.
	 */
	private String sTemplate;
	private boolean isTemplateHtml;
	
	private String sMailServer;
	private String sSmtpMailServer;
	private String sSmtpPortNo;
	private String sSmtpUser;
	private String sUsername;
	private String sUserPassword;
	private String sSmtpAuth;
	private String sEmail;
	/**
	 * Stays null if reading the properties or building the client throws, in which case every
	 * sendNotification call returns 1.
	 */
	private MailClient mailClient;
	
	private I18N oMessage = new I18N();
	
	/**
	 * Builds a manager with no process context, so templates are filled only from an explicit
	 * variables map.
	 */
	public NotificationManager() {
		this(null, null, null);
	}
	
	/**
	 * Konstruktor inicjalizujacy obiekt klienta email,
	 * jesli mozliwe jest to do konstruktora przekazywane sa wszystkie parametry oraz zmiennie potrzebne do dzialania obiektu
	 * @param sTrans
	 * @param sProcessId
	 * @param sActivityId
	 */
	public NotificationManager(SharkTransaction sTrans, String sProcessId, String sActivityId) {
		
		log.debug("**************** NotificationManager() **************");
		
		this.sTransaction = sTrans;
		this.sProcId = sProcessId;
		this.sActivId = sActivityId;
		
		// Any failure here is only logged, so the object is always constructed, possibly without a
		// mail client.
		try {
			
			sMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer");
		    sSmtpMailServer = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.MailServer");
			sSmtpPortNo = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo");
			sSmtpUser = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser");
			sUsername = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.User");
			sUserPassword = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword");
			sSmtpAuth  = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth");
			sEmail  = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.Email");
			
			mailClient = new MailClient(sUsername, sSmtpUser, sUserPassword, 
					sSmtpMailServer, sMailServer, sSmtpPortNo, sSmtpAuth, false, sEmail, "", "");
			
		}
		catch(Exception e){
			log.error(e.getMessage(), e);
		}
		
		log.debug("**************** NotificationManager() finished *******");
	}
	
	/**
	 * Metoda ustawia szablon body wiadomości email
	 * @param sTemplateName - nazwa pliku ze schematem wiadomości
	 * @return jezeli wszystko poprawnie odczytane zwraca 0 jesli nie 1
	 */
	public int setMailTemplate(String sTemplateName, boolean isHtml, Map<String, Object> variables) {

		log.debug("*************** setMailTemplate() **************");
		
		isTemplateHtml = isHtml;
		
		// The template file is looked up in the storage directory of the document class with the
		// fixed name below, under the given file name.
		DBManagement dbm = new DBManagement();
		String sTemplatePath = "";
		DocClassTable dctNotification = dbm.getDocClassByName("Szablony powiadomień");
		Long dciNotification = null;
	    if(dctNotification != null){
	    	dciNotification = dctNotification.getId();
	    	if(dciNotification != null) {
	    		sTemplatePath = Tools.GetFullDirPath(String.valueOf(dciNotification)) + "/" + sTemplateName;
				if(!sTemplatePath.equals("")) {
					sTemplate = readTemplate(sTemplatePath);
					if(!sTemplate.equals("")) {
						// Process values are applied before the caller's map; once a placeholder
						// is replaced it is gone, so for a name present in both sources the
						// process value wins and the map fills only what is left.
						if(sTransaction != null && sProcId != null && sActivId != null){
							sTemplate = putValuesIntoTemplate();
						}
						if(variables != null) {
							sTemplate = putValuesIntoTemplate(variables);
						}
						log.debug("************* setMailTemplate() finished ***************");
						return 0;
					}else{
						log.info("Schemat wiadomości email jest pusty.");
						return 1;
					}
				}
				else {
					log.info("Ścieżka do pliku szablonu jest pusta.");
					return 1;
				}
			}
			else {
				log.info("Błąd przy pobieraniu ID klasy dokumentów");
				return 1;
			}
	    }
	    else{
	    	log.info("Brak zdefiniowanej w systemie klasy 'Szablony powiadomień'.");
	    	return 1;
	    }
	}
	
	/**
	 * Metoda ustawia szablon wiadomości z obsługą automatycznego uzupełnienia zmiennych potrzebnych z kontekstu procesu
	 * @param sTemplateName
	 * @param isHtml
	 * @return
	 */
	public int setMailTemplate(String sTemplateName, boolean isHtml){
		return setMailTemplate(sTemplateName, isHtml, null);
	}
	
	
	/**
	 * Metoda wysylajaca wiadomosc email bez zalacznikow
	 * @param sUser - nazwa użytkownika lub jego adres email
	 * @param sMailSubject - temat wiadomości
	 * @return 0 jesli wysylka poprawna, 1 w przeciwnym wypadku
	 */
	public int sendNotification(String sUser, String sMailSubject) {
		// Both arrays null selects the send overload without attachments.
		return sendNotification(sUser, sMailSubject, null, null);
	}
	
	/**
	 * Metoda wysylajaca wiadomosc email z zalacznikami
	 * @param sUser - nazwa użytkownika lub jego adres email
	 * @param sMailSubject - temat wiadomości
	 * @param asFilePaths - tablica ze ścieżkami do plików
	 * @param asFileNames - tablica z nazwami plików
	 * @return 0 jesli wysylka poprawna, 1 w przeciwnym wypadku
	 */
	public int sendNotification(String sUser, String sMailSubject, String[] asFilePaths, String[] asFileNames){

		log.debug("************* sendNotification() ***************");
		
		if(mailClient != null && sTemplate != null && !sTemplate.equals("")) { 
			
			String sUserAdress = "";
			// A value without '@' is taken as a user name and its address is fetched from Shark's
			// user administration; a value with '@' is used as the address as given.
			if(sUser.indexOf('@') < 0) {
				
				try					
				{					
					UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
					if(uga != null) {
						try{
							sUserAdress = uga.getUserEMailAddress(sUser);
						}
						catch(BaseException be)
						{
							// A user that cannot be resolved ends the send with 1 instead of
							// sending to an empty address.
							log.info("Nie udało się pobrać maila użytkownikowi ".concat(sUser).concat(". Najprawdopodobniej nie ma użytkownika w systemie."));
							return 1;
						}
					}
					else {
						log.info("Nie udało się pobrać UserGroupAdministration.");
						return 1;
					}			
				} 
				catch(Exception e) {
					log.error(e.getMessage(), e);
					return 1;
				}
			}
			else {
				sUserAdress = sUser;
			}
			
			// The '@' must sit after at least one character, so "@host" and an empty address are
			// both rejected with 1.
			if(!sUserAdress.equals("") && sUserAdress.indexOf('@') > 0){
				try{
					// The attachment overload is used as soon as either array is non-null; pairing
					// paths with names is left to MailClient.
					if(asFilePaths == null && asFileNames == null) {
						mailClient.sendMessage(sUserAdress, sMailSubject, sTemplate, isTemplateHtml);
					}
					else {
						mailClient.sendMessage(sUserAdress, sMailSubject, sTemplate, asFilePaths, asFileNames, isTemplateHtml);
					}
				}
				catch(Exception e){
					log.error(e.getMessage(), e);
					return 1;
				}
				log.debug("************* sendNotification() finished ************");
				
				return 0;
			}
			else{
				log.info("Adres odbiorcy wiadomości jest niepoprawny.");
				return 1;
			}	
		}
		else{
			log.info("Błąd szablonu lub klienta email.");
			return 1;
		}
	}
	
	/**
	 * Metoda odczytująca z pliku szablon wiadomości email
	 * @param sTemplatePath - ścieżka do pliku z szablonem
	 * @return
	 */
	private String readTemplate(String sTemplatePath){
		
		log.debug("************ readTemplate **************");
		
		// Every line is trimmed and ended with "\n", so indentation and trailing spaces of the
		// file are lost; an empty file yields "", which setMailTemplate reports as failure.
		String sTemplate = "";
		try {
			FileInputStream fis = new FileInputStream(sTemplatePath);
			BufferedInputStream bis = new BufferedInputStream(fis);			
			BufferedReader br = new BufferedReader(new InputStreamReader(bis, "UTF8"));
		
			String sLine = null;
			while((sLine = br.readLine()) != null){
				sLine = sLine.trim();
				sTemplate += sLine + "\n";
			}
			fis.close();
		}
		catch(FileNotFoundException e) {
			log.error("Nie znaleziono szablonu do wygenerowania listy pytań kontrolnych");
	    	log.error(e.getMessage(), e);
	    	return ""; 
	    }
		catch(IOException e)
	    { 
			log.error("Nie mozna bylo odczytac szablonu do wygenerowania listy pytań kontrolnych");
	    	log.error(e.getMessage(), e);
	    	return "";
	    }
		
		log.debug("************ readTemplate finished **************");
		
		return sTemplate;
	}
	
	
	/**
	 * Metoda uzupelnia schemat wiadomości danymi pobranymi z kontekstu procesu
	 * @return
	 */
	private String putValuesIntoTemplate(){
	    
	    String username = "",password = "";

	    try{

	    	// Connects to Shark with the scheduler agent's account from the properties, with
	    	// double quotes stripped from both values, so that the activity and its process can be
	    	// read.
	    	username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
	    	password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
	    	username = username.replaceAll("[\"]", "");
	    	password = password.replaceAll("[\"]", "");
	    	
	    	ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(sTransaction, username, password, "KlientTestowy", null);
		    
	    	WfActivity currentActivity = SharkFunctions.GetWfActivity(sTransaction, ea, sProcId, sActivId);
		    
	        // The activity's container is the process whose context supplies the placeholder
	        // values.
	        WfProcess wfProcess = currentActivity.container(this.sTransaction);
	        
	        Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(sTransaction, wfProcess);
	        
	        if(processContextMap != null) {
	        	sTemplate = putValuesIntoTemplate(processContextMap);
	        }
	        
	    }catch(Exception e1){
	    	log.error(e1.getMessage(), e1);
	    }
				
		return sTemplate;
	}	
	
	/**
	 * Metoda uzupelnia schemat wiadomości email danymi z przekazanej mapy
	 * @param variables
	 * @return
	 */
	private String putValuesIntoTemplate(Map<String, Object> variables){
		
		log.debug("************ putValuesIntoTemplate **************");
		
		// For each non-null entry, every "@key@" in the template is replaced by the value's text;
		// null values leave their placeholders untouched.
		Collection<String> cMap = variables.keySet();		
		Iterator iMap = cMap.iterator();
		while(iMap.hasNext()) {
			
			String sVariableName = iMap.next().toString();
			
			log.debug("sVariableName: " + sVariableName);
			
			Object oVariableValue = variables.get(sVariableName);
			if(oVariableValue != null){
				
				String sValue = null;
			     
				//obsluga double
				if(oVariableValue instanceof Double){
				     Double dValue = (Double)oVariableValue;
				     
				     DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance( oMessage.getBundle().getLocale() );
				     decimalFormatSymbols.setDecimalSeparator(PlusWorkflow.decimalSeparator);
				     
				     Format doubleFormat = new DecimalFormat( "0.###################", decimalFormatSymbols );
				     
				     sValue = doubleFormat.format(dValue);
				     sValue = sValue.replace(',', '.');
				     
				}else{
				     sValue = oVariableValue.toString();
				}
				
				// quoteReplacement keeps '$' and '\' in the value literal rather than treating
				// them as group references.
				sTemplate = sTemplate.replaceAll("@" + sVariableName + "@", Matcher.quoteReplacement(sValue));

				try
				{
					// When the value is an existing user name, "@realusername_key@" is also
					// replaced by that user's real name; a failed lookup is only logged and the
					// loop goes on.
					if(Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(sValue)){
						sTemplate = sTemplate.replaceAll("@realusername_" + sVariableName + "@", Tools.GetRealUserName(sValue));
					}
				}
				catch(Exception e){
					log.error(e.getMessage(), e);
				}
				
			}
		}
		
		log.debug("************ putValuesIntoTemplate finished **************");
		
		return sTemplate;
	}
	
}
