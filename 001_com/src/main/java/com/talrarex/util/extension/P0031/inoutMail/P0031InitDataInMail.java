/*
 * Initializes the context of an incoming-mail process. It loads the context map and, when "DocIds"
 * is present, fills it for an automatic run. That run generates a mail id and a registration date,
 * looks up document data in two virtual tables, lists the staff in a role and reads contractor
 * data through the integration; every failed lookup is logged and stored as an "admin" comment.
 * Without "DocIds" the run is treated as manual: the company code is taken from the initiator's
 * user name and the sender's units from the organizational structure. The map is then written
 * back. A null map leaves everything unchanged.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.extension.P0031.Methods.DateMethods;
import com.talrarex.util.extension.P0031.Methods.GenerateSeqValue;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class P0031InitDataInMail {
public static Logger log = Logger.getLogger(P0031InitDataInMail.class);
	
	/**
	 * The activity id parameter comes before the process id, unlike P0031InMailSendToIfs.execute.
	 */
	public static void execute(AppParameter trans, AppParameter s_activityid, AppParameter s_processid, AppParameter s_initiator) throws ClassNotFoundException {		
		log.trace("************************** inoutMail.P0031InitDataInMail ******************");
		
		//Pobranie parametrów wywołania
		SharkTransaction t = (SharkTransaction)trans.the_value;
		String sProcessId  = (String)s_processid.the_value;		
		String sActivityId = (String)s_activityid.the_value;
		String sInitiator = (String)s_initiator.the_value;
		
	    Map<String, Object> mapa = P00031Util.getProcessContextMap(t, sProcessId);
	    
	    if( null != mapa ){
	    	String ifs = (String)mapa.get("ifs");
	    	Integration integration  = Tools.getIntegration(ifs);
	    	
	    	
	    	/***********************************************************************
	    	 * Proces automatyczny - przekazane DocIds
	    	 */
	    	
	    	
	    	
	    	String docIds = (String)mapa.get("DocIds");
	    	
	    	// A null or empty "DocIds" selects the manual branch below.
	    	if(docIds != null && docIds.compareTo("")!=0)
	    	{
	    		// Uzupełnienie brakujących danych
	    		mapa.put("typ_procesu", "Automatyczny");
	    		
	    		mapa.put("wymagane_potwierdzenie_odbioru", "NIE");
	    		
	    		//Wyznaczenie wartości pola "ID Poczty"
	    		String sSpolka = (String)mapa.get("spolka");
	    		
	    		// With an empty office code the mail id is the ASCII company code plus the number,
	    		// e.g. "ZŁ" gives "ZL" followed by the two-digit year and the next value of
	    		// sequence "ZL__yy".
	    		String kodKancelarii = "";
	    		String sMailID = getMailID(sSpolka, kodKancelarii);
	    		
	    		mapa.put("id_poczty", sMailID);
	    		
	    		//Wyznaczenie daty  - która służy jako data rejestracji dokumentu.
	    		Date data = new Date();
		    	// Formatted as yyyy-MM-dd in the JVM's default time zone.
		    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    	String tekstData = sdf.format(data);
		    	mapa.put("data_rejestracji", tekstData);

		    	//Nadanie statusu
		    	mapa.put("status_obslugi_poczty", "Przekazano do wysłania");
		    	
		    	//Pobranie danych na podstawie rodzaju dokumentu
		    	
		    	//Pobranie danych ze Słownika Auto-Korespondencja po symbolu dokumentu
		    	String symbolDokumentu = (String)mapa.get("dotyczy_symbol");
		    	// Null when the table does not exist or no row has this symbol; otherwise the
		    	// first matching row.
		    	Record rekordPomocniczy = pobierzDaneNaglowkoweDokumentu(symbolDokumentu);
		    	
		    	if (rekordPomocniczy != null)
		    	{
		    		//Pobranie danych ze Słownika Kategorie Dokumentow na podstawie danych połączonych ze Słownika AutoKorespondencja
		    		String dotyczy =(String) rekordPomocniczy.getValue("kol_dotyczy");
		    		// The category is searched by the header's "kol_dotyczy" value, not by the
		    		// document symbol itself, and only for this company or for "wszystkie".
		    		Record rekord = pobierzDaneDokumentu(dotyczy, sSpolka);
			    	
		    		if (rekord != null)
			    	{
		    			//Podleganie skanowaniu ustawiane na stałe na "Nie"
		    			String podlegaSkanowaniu = "Nie";
		    			String kategoriaArchiwizacyjna = (String)rekord.getValue("kol_kat_arch");
		    			String klasyfikacjaRWA = (String)rekord.getValue("kol_klas_rwa");
		    			String rokBrakowania = (String)rekord.getValue("kol_rok_brak");
		    			
		    			mapa.put("podlega_skanowaniu", podlegaSkanowaniu);
		    			mapa.put("kategoria_archiwizacyjna", kategoriaArchiwizacyjna);
		    			mapa.put("klasyfikacja_rwa", klasyfikacjaRWA);
		    			mapa.put("rok_brakowania", rokBrakowania);
		    			mapa.put("dotyczy", dotyczy);
			    	}
			    	else
			    	{
			    		// A missing category does not stop the run: it is logged, saved as a
			    		// comment, and the four archive fields stay unset.
			    		String info = "Nie udało się znaleźć szczegółowych danych dla kategorii dokumentu ".concat(dotyczy).concat(" w spółce ").concat(sSpolka);
		    			DBManagement dbm = new DBManagement();
		    			Date dDate = new Date();
		    			Long lTime = dDate.getTime();
		    			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", info, lTime);
		    			dbm.addComments(ctComment);
		    			log.info(info);   
			    	}
		    		
		    		// The delivery form comes from the header record, so it is stored even when
		    		// the category lookup failed.
		    		String formaWysylki =(String) rekordPomocniczy.getValue("kol_forma_przesylki");
		    		
		    		mapa.put("forma_przesylki", formaWysylki);
		    	}
		    	else
		    	{
		    		String info = "Nie udało się znaleźć kategorii dokumentu odpowiadającej symbolowi ".concat(symbolDokumentu);
	    			DBManagement dbm = new DBManagement();
	    			Date dDate = new Date();
	    			Long lTime = dDate.getTime();
	    			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", info, lTime);
	    			dbm.addComments(ctComment);
	    			log.info(info);
		    	}
		    	
		    	//Pobranie listy użytkowników w roli "Pracownik Kancelarii" w spółce
		    	String listaOsob = P0031GetWindykator.PobierzOsobyPoRoli("pwKancelaria", sSpolka, sProcessId);
		    	mapa.put("pracownik_kancelarii_lista", listaOsob);
		    	
		    	String numerKontrahenta = (String)mapa.get("nr_kontrahenta");
		    	// Null when the query definition is missing, no row matches, or the lookup fails.
		    	// Those cases land in the else branch with a comment.
		    	Map<String, String> daneKontrahenta = pobierzDaneKontrahentaPoNumerze(integration, numerKontrahenta);
		    	
		    	if(daneKontrahenta != null)
		    	{
		    		String nazwa = daneKontrahenta.get("NAZWAKONTRAHENTA");
			    	String nip = daneKontrahenta.get("NIP");
			    	String kraj = daneKontrahenta.get("KRAJ");
			    	String adres = daneKontrahenta.get("ADRESKONTRAHENTA");
			    	String kod = daneKontrahenta.get("KODPOCZTOWY");
			    	String miasto = daneKontrahenta.get("MIASTO");
			    	String adres1 = daneKontrahenta.get("ADRES1");
			    	String adres2 = daneKontrahenta.get("ADRES2");
			    	String przeznaczenie = null;
			    	
			    	// Case-insensitive, so "Polska" and "POLSKA" both give "Krajowa"; any other
			    	// country gives "Zagraniczna".
			    	if(kraj.equalsIgnoreCase("polska"))
		    		{
		    			przeznaczenie = "Krajowa";
		    		}
		    		else
		    		{
		    			przeznaczenie = "Zagraniczna";
		    		}
			    	
			    	// The recipient id is the contractor's NIP value.
			    	mapa.put("idOdbiorcy", nip);
			    	mapa.put("nazwa_kontrahenta", nazwa);
			    	mapa.put("kraj", kraj);
			    	mapa.put("adres_kontrahenta", adres);
			    	mapa.put("kod_pocztowy", kod);
			    	mapa.put("miasto", miasto);
			    	mapa.put("adres_uzupelnienie1", adres1);
			    	mapa.put("adres_uzupelnienie2", adres2);
			    	mapa.put("pochodzenie_przeznaczenie", przeznaczenie);
		    	}
		    	else
		    	{
		    		String info = "Nie udało się znaleźć kontrahenta o przypisanym numerze " + numerKontrahenta;
	    			DBManagement dbm = new DBManagement();
	    			Date dDate = new Date();
	    			Long lTime = dDate.getTime();
	    			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", info, lTime);
	    			dbm.addComments(ctComment);
	    			log.info(info);
		    	}
		    	}
		    	else
		    	{

			    	
			    	/***********************************************************************
			    	 * Proces ręczny - brak DocIds
			    	 */
			    	mapa.put("typ_procesu", "Ręczny");			    	
			    	
			    	// The company code is the first two letters of the initiator's user name,
			    	// upper-cased; "zljan" gives "ZL", which is mapped to "ZŁ" below.
			    	String sSpolka = sInitiator.substring(0, 2).toUpperCase();
		    		
		    		// Reverses the mapping in getMailID, so the context holds the Polish-letter
		    		// form while mail ids use the ASCII one.
		    		if( sSpolka.equals("ZL")) 
		    			sSpolka = "ZŁ";
		    		else if( sSpolka.equals("WL"))
		    			sSpolka = "WŁ";
		    		
		    		mapa.put("spolka", sSpolka);	
					
					//Ustalenie wartości nadawcy
					String sNadawcaPocztyDzial = getNadawcaPocztyDzial(sInitiator, sSpolka);
					
					mapa.put("nadawca_poczty_dzial", sNadawcaPocztyDzial);
					mapa.put("nadawca_poczty_osoba", sInitiator);
						    	
		    	}
		    	
			    // Runs after both branches, so manual and automatic runs alike save their changes.
			    P00031Util.setProcessContextMap(t, sProcessId, mapa);
	    }	    
	    
	    log.trace("************************** inoutMail.P0031InitDataInMail finished ******************");
	}

	/**
	 * Returns the first row of "tab_auto_korespondencja" whose "kol_symbol" equals the symbol; the
	 * loop breaks after its first element.
	 */
	private static Record pobierzDaneNaglowkoweDokumentu(String symbolDokumentu) {
		Record rekord = null;
		
		if( VTable.exists("tab_auto_korespondencja")){
			List<Record> alRec = VRecord.getRecordsWhere("tab_auto_korespondencja", "kol_symbol", symbolDokumentu);
			
		    if(alRec != null && alRec.size() > 0)
		    {
			    for(Iterator<Record> alRecIterator = alRec.iterator(); alRecIterator.hasNext();)
			    {
				    rekord = alRecIterator.next();
				    
				    break;
			    }
		    }		    
		}
		
		return rekord;
	}

	/**
	 * Works in two stages. The SQL text named "Dane kontrahentów" for process definition
	 * "poczta_wy" is read from the workflow data source, its placeholders are filled, and it is
	 * run on a connection of the given integration. The first row is returned as a column-to-value
	 * map. Every exception is only logged, leaving the result null.
	 */
	private static Map<String, String> pobierzDaneKontrahentaPoNumerze(Integration integration, String numerKontrahenta) {
		
		Map<String, String> rekord = null;
		
		String sProcessDefId = "poczta_wy";
		
		Connection conn1 = null;
		Statement stat1 = null;
		ResultSet rsWynik1 = null;
		
		try {
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
			
			conn1 = dataSource.getConnection();
			
			stat1 = conn1.createStatement();
			
			String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processid='" + sProcessDefId + "' AND name='" + "Dane kontrahentów'";
			log.debug(sQuery);
			rsWynik1 = stat1.executeQuery(sQuery);
			
			log.debug("Query executed");
				
			// Only the first stored query with this name is used.
			if(rsWynik1.next())
			{
				sQuery = rsWynik1.getString("query");
				
				Connection conn2 = null;
				
				try {
					conn2 = integration.getConnection();
					
					DBManagement dbm = new DBManagement();
					// Name and NIP are "%" wildcards and the row window is fixed at 1 to 100, so
					// only the contractor number narrows the result.
					String name = "%";
					String idNip = "%";
					sQuery = sQuery
							.replaceAll("@numerNip@", idNip)
							.replaceAll("@nazwa@", name)
							.replaceAll("@numer@", sqlStringValue(numerKontrahenta));
					sQuery = sQuery.replaceAll("@lowerLimit@", String.valueOf(1));
					sQuery = sQuery.replaceAll("@upperLimit@", String.valueOf(100));
					sQuery = sQuery.replaceAll("@name@", name);		
					log.debug(sQuery);
					List<Map<java.lang.String,java.lang.String>> listWynik2 = integration.executeQuery(conn2, sQuery);
					log.debug("Query executed.");
					
					if(listWynik2.size() > 0)
				    {
						rekord = listWynik2.get(0);
				    }
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				} catch (ClassNotFoundException e) {
					log.error(e.getMessage(), e);
				}finally {
					// Runs whether or not the query succeeded, so the integration connection is
					// handed back on every path.
					integration.disconnect(conn2);
				}
			}
			else
			{
				log.error("Błąd pobierania danych z bazy talrarex.");
			}	
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}  
		finally
		{
			// Closed in reverse order of opening, each in its own try, so a failing close does not
			// skip the rest.
			if(rsWynik1 != null) {
				try {rsWynik1.close();} catch(Exception e) {log.error(e.getMessage(), e);}
			}
			if(stat1 != null) {
				try {stat1.close();} catch(Exception e) {log.error(e.getMessage(), e);}
			}
			// close connection
			if(conn1 != null) {
				try {conn1.close();} catch(Exception e) {log.error(e.getMessage(), e);}
			}
		}	
		
		return rekord;
	}

	
	/**
	 * Doubles single quotes for an SQL literal and escapes "$" and "\" for replaceAll. For a'b$c
	 * the replacement text is a''b\$c, which inserts a''b$c into the query.
	 */
	private static String sqlStringValue(String value) {
		return Matcher.quoteReplacement(value.replace("'", "''"));
	}

	/**
	 * Selects rows of "tab_kategorie_dokumentow" with mail type "Wychodząca" and the given kind.
	 * It returns the first row whose "kol_spolka" is "wszystkie" or equals the company, ignoring
	 * case, so row order decides between a general and a company-specific row.
	 */
	private static Record pobierzDaneDokumentu(String symbolDokumentu, String spolka) {
		Record rekord = null;
		
		if( VTable.exists("tab_kategorie_dokumentow")){
			Session session = null;
	        Transaction t = null;
	        try
	        {
	            session = HibernateUtil.getSession();
	            t = session.beginTransaction();        
				HashMap<String, String> hmWarunki = new HashMap<String, String>();
				hmWarunki.put("kol_typ_poczty", "Wychodząca");
				hmWarunki.put("kol_rodzaj_dokumentu", symbolDokumentu);

				List<Record> alRec = VRecord.getRecordsWhere(session, "tab_kategorie_dokumentow", hmWarunki);
		        
			    if(alRec != null && alRec.size() > 0)
			    {
				    for(Iterator<Record> alRecIterator = alRec.iterator(); alRecIterator.hasNext();)
				    {
					    Record rec = alRecIterator.next();
					    
					    String pobranaSpolka = (String)rec.getValue("kol_spolka");
					    
					    if(pobranaSpolka.compareToIgnoreCase("wszystkie") == 0 
					    	|| pobranaSpolka.compareToIgnoreCase(spolka) == 0)
					    {
						    rekord = rec;
						    
						    break;
					    }
				    }
			    }
			    // Commits after reading. If an exception skips the commit, the transaction is
			    // still active and the finally block rolls it back before closing the session.
			    t.commit();
	        }
	        catch (HibernateException e)
	        {
	        	log.error(e.getMessage(), e);
			} 
	        finally
	        {
	            if (t != null && t.isActive())
	            {
	                try {t.rollback();} catch(Exception e) {log.error(e.getMessage(), e);}
	            }
	            if (session != null)
	            {
	            	if ( session.isOpen() )
		                try {session.close();} catch(Exception e) {log.error(e.getMessage(), e);}
	            }
			}
		}
		
		return rekord;
	}

	/**
	 * Produces the two-digit year followed by the next value of a sequence named
	 * company_office_year. Each year therefore draws from a differently named sequence.
	 */
	private static String getMailIDNumber(String sSpolka,
			String sKancelaria) {
		log.trace("****************** getMailIDNumber *******************");
		
		String sDate = DateMethods.getCurrentDate("yy");		
		log.debug("sDate: "+ sDate);
		
		String sSeqName = sSpolka + "_" + sKancelaria+ "_"+ sDate;
		log.debug("sSeqName: "+ sSeqName);
		
		String sVal = sDate + GenerateSeqValue.generateNextValue(sSeqName, 6);
		log.debug("MailIDNumber: "+ sVal);
		return sVal;
	}

	/**
	 * Returns, joined with ", ", the names of the user's units whose parent unit has the company
	 * symbol. Positions whose unit or parent unit is null are skipped.
	 */
	public static String getNadawcaPocztyDzial(String sNadawca, String sSpolka) {
		log.trace("****************** getNadawcaPosztyDzial *******************");
		
    	String sResult = "";
		
        PositionFinder positionFinder = FinderFactory.getPositionFinder();
        
        // The path names ask the finder to load each position's unit and that unit's parent along
        // with the position.
        List<Position> positionsList = positionFinder.findByUserName(
        								sNadawca, 
        								new String[]{"organizationalUnit", "organizationalUnit.higherOrganizationalUnit"});        
        
        for (int i = 0; i < positionsList.size(); i++)
        {
        	Position currentPosition = positionsList.get(i);
        	
        	OrganizationalUnit currentOu = currentPosition.getOrganizationalUnit();
        	OrganizationalUnit higherCurrentOu = currentOu != null ? currentOu.getHigherOrganizationalUnit() : null;
        	
        	if(currentOu != null 
        	   && higherCurrentOu != null)
        	{
        		String sCurrentOrganizationaUnitName = currentOu.getName();
        		String sHigherOrganizationalUnitSymbol  = higherCurrentOu.getSymbol();
        		
        		// A name is skipped when the result already lists it as an entry, which also covers
        		// repeats from several positions.
        		if(sHigherOrganizationalUnitSymbol.equals(sSpolka)
        		   && !(", " + sResult + ", ").contains(", " + sCurrentOrganizationaUnitName + ", "))
        		{
        			// A separator is added only before the second and later names. Wrapping in ",
        			// " makes the check match whole entries, so with result "AB" the name "A" is
        			// still added.
        			if(!sResult.equals(""))
        			{
        				sResult += ", ";
        			}
        			
        			sResult += sCurrentOrganizationaUnitName;	
        		}
        	}
		}
		
		log.debug("NadawcaPocztyDzial: "+sResult);
		return sResult;
	}

	/**
	 * Builds the mail id as the ASCII company code, the office code and the yearly number. "ZŁ"
	 * and "WŁ" become "ZL" and "WL" before use, also in the sequence name.
	 */
	public static String getMailID(String sSpolka, String sKancelaria) {
		log.trace("****************** getMailID *******************");
		StringBuffer sb = new StringBuffer();
		
		if( sSpolka.equals("ZŁ")) 
			sSpolka = "ZL";
		else if( sSpolka.equals("WŁ"))
			sSpolka = "WL";
		
		sb.append(sSpolka);
		sb.append(sKancelaria);
		sb.append( getMailIDNumber(sSpolka,sKancelaria));
		
		String sResult = sb.toString();
		
		log.debug("MailID: "+sResult);
		return sResult;	
	}
}
