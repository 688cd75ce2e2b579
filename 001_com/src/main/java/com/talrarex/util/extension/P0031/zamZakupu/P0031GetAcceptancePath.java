/*
 * An automatic workflow step for a purchase order builds the order's acceptance path from the IFS
 * database. It reads the order number nrZZ and the integration key ifs from the process context. A
 * stored query then fetches the order details, which must come back as exactly one row, and those
 * details are copied into the context. A second stored query lists approvers by step; they are
 * turned into osobyAkceptujace, with steps separated by ',' and alternative approvers within a
 * step by ';'. Only logins that exist in the workflow in upper or lower case are kept. Every
 * problem sets sError, which switches the status to an error value and adds a process comment; the
 * context is saved once, near the end.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;
import com.valdador.client.integration.ifs.Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031GetAcceptancePath
{
	public static Logger log = Logger
			.getLogger(P0031GetAcceptancePath.class);

	public static void execute(AppParameter trans, AppParameter processId,
			AppParameter activityId) 
	{
		log.info("*************** P0031GetAcceptancePath execute *****************");

		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		String sError = null;

		try
		{

			Map<String, Object> processContextMap = ServiceFactory
					.getProcessService().getProcessContext(sProcessId);
			// The process definition id and the IFS version together pick which stored query text
			// getQueryFromDB returns.
			String sProcessDefId = "zamZakupu";

			String sNumerZZ = (String) processContextMap.get("nrZZ");
			String ifs = (String) processContextMap.get("ifs");
			String sOsobyAkceptujace = "";
			long lLiczbaWymaganychAkcept = 0;
			String sDostawca = "";
			String sNazwaDostawcy = "";
			double dWartoscNetto = 0;
			String sWaluta = "";
			String sSporzadzil = "";
			String sSpolka = "";
			String sUmiejscowienie = "";
			String sStatus = "";

			Integration integration = Tools
					.getIntegration(ifs);
			// pobieram szczegółowe informacje o zamówieniu z bazy danych IFS na
			// podstawie numeru zapotrzebowania
			String sQuery = P00031Util.getQueryFromDB(sProcessDefId, "Pełne dane zamówienia",integration.getIfsVersion());
			// The order number is spliced into the SQL text as a literal, so it goes through
			// literalSql first.
			sQuery = sQuery.replaceAll("@numerZZ@", literalSql(sNumerZZ));

			Connection conn2 = null;
			try
			{
				conn2 = integration.getConnection();
				
				log.debug("Query: " + sQuery);
				List<Map<String, String>> listWynik2 = integration.executeQuery(conn2, sQuery);
				log.debug("Query executed");
				// Zero or several detail rows are both treated as an error, and the acceptance
				// path is then not built.
				if (listWynik2.size() == 1)
				{
					Map<String, String> mapWynik2 = listWynik2
							.get(0);
					sDostawca = mapWynik2.get("DOSTAWCA");
					sNazwaDostawcy = mapWynik2.get("NAZWADOSTAWCY");
					// A non-numeric WARTOSC throws NumberFormatException, which only the outer
					// catch handles.
					dWartoscNetto = Double.valueOf(mapWynik2.get("WARTOSC"))
							.doubleValue();
					sWaluta = mapWynik2.get("WALUTA");
					// The author login is upper-cased first; the lower-case form replaces it only
					// when the upper-case one is unknown and the lower-case one exists.
					sSporzadzil = mapWynik2.get("KODUZYTKOWNIKA").toUpperCase();
					
					//sprawdzamy czy mamy usera przez upper case albo lower case
					// jeśli żadna tożsamość nie pasuje, pozostajemy przy upper case
					if(!CzyUzytkownikIstnieje(sSporzadzil))
					{
						if (CzyUzytkownikIstnieje(sSporzadzil.toLowerCase()))
							{
							sSporzadzil = sSporzadzil.toLowerCase();
							}
					}

					sSpolka = mapWynik2.get("SPOLKA");
					sUmiejscowienie = mapWynik2.get("UMIEJSCOWIENIE");
									
										
					// These values reach storage only through setProcessContext further down,
					// together with the status and path.
					processContextMap.put("dostawca", sDostawca);
					processContextMap.put("nazwaDostawcy", sNazwaDostawcy);
					processContextMap.put("wartoscNetto", dWartoscNetto);
					processContextMap.put("waluta", sWaluta);
					processContextMap.put("sporzadzil", sSporzadzil);
					processContextMap.put("spolka", sSpolka);
					processContextMap.put("umiejscowienie", sUmiejscowienie);

					// pobranie ścieżki akceptacji z bazy danych IFS na podstawie numeru zamówienia
					sQuery = P00031Util.getQueryFromDB(sProcessDefId, "Ścieżka akceptacji",integration.getIfsVersion());
					sQuery = sQuery.replaceAll("@orderNumber@", literalSql(sNumerZZ));

					try
					{
						log.debug("Query: " + sQuery);
						listWynik2 = integration.executeQuery(conn2,sQuery);
						log.debug("Query executed");
						// Consecutive rows with the same KROK join with ';' and a change of step
						// adds ','. Rows of one step must therefore be adjacent: (1,A),(1,B),(2,C)
						// gives "A;B,C". If B is unknown it is logged and skipped, giving "A,C".
						if (listWynik2.size() > 0)
						{
							int poprzedniKrok = 0;
							int obecnyKrok = 1;
							String uzytkownik = "";
							for (int i = 0; i < listWynik2.size(); i++)
							{
								mapWynik2 = listWynik2
										.get(i);
								obecnyKrok = Integer.valueOf(mapWynik2
										.get("KROK")).intValue();
								uzytkownik = mapWynik2
										.get("UZYTKOWNIK").toUpperCase();
								
								String istniejacyLogin = UstalLoginWorkflow(uzytkownik);
								if(istniejacyLogin!=null)
								{
									if (poprzedniKrok != obecnyKrok)
									{
										if (!sOsobyAkceptujace.equals(""))
										{
											sOsobyAkceptujace += ",";
										}
									}
									else
									{
										sOsobyAkceptujace += ";";
									}
									sOsobyAkceptujace += istniejacyLogin;
									poprzedniKrok = obecnyKrok;									
								}
								else {
									log.info("Użytkownik '"+uzytkownik+"' nie istnieje w systemie, został usunięty ze ścieżki akceptacji.");
								}
								
								
							}
							// The step count is the number of comma-separated parts; "A;B,C" gives
							// 2. If no login survived, the empty string splits into one empty
							// part, so step 1 is reported as empty and the count is reset to 0.
							String[] sTemp = sOsobyAkceptujace.split(",");
							lLiczbaWymaganychAkcept = sTemp.length;
							log.debug("Ścieżka akceptacji zamówienia nr "+sNumerZZ+" : "+sOsobyAkceptujace);
							log.debug("Liczba kroków akceptacji: "+ lLiczbaWymaganychAkcept);
							
							for(int i=0; i<lLiczbaWymaganychAkcept;i++)
							{
								if(sTemp[i].equals(""))
								{
									sError = "Login osoby akceptującej numer "+(i+1)+" jest pusty. Proces nie mógł być kontynuowany.";
									log.error(sError);
									lLiczbaWymaganychAkcept = 0;
								}
								else
								{
									// Each step needs at least one of its ';' alternatives to
									// exist. Any failing step zeroes the count, and since the loop
									// goes on, the last failing step's message is kept.
									Boolean czyOk = CzyKtorasOsobaIstnieje(sTemp[i]);
									if(!czyOk)
									{
										sError = "Spośród osób o loginach: "+sTemp[i]+" w systemie nie istnieje żadna osoba. Proces nie może być kontynuowany.";
										log.error(sError);
										lLiczbaWymaganychAkcept = 0;
									}
								}								
							}							
						}
						else
						{
							// With no path rows the count stays 0 and the path stays empty.
							sError = "Pobrana z bazy danych ścieżka akceptacji jest nieprawidłowa. Nie znaleziono żadnego rekordu w bazie danych.";
							log.error(sError);
						}
					}
					catch (SQLException e)
					{
						log.error(e.getMessage(), e);
						sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych IFS. Pobranie danych o ścieżce akceptacji nie było możliwe. Błąd: "
								+ e;
					}
				}
				else
				{
					sError = "Pobrane z bazy danych szczegółowe informacje o zamówieniu są niepoprawne. Nie znaleziono żadnego rekordu lub znaleziono ich zbyt wiele.";
					log.error(sError);
				}
				

			}
			catch (SQLException e)
			{
				sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych IFS. Pobranie szczegółowych danych zamówienia nie było możliwe. Błąd: "
						+ e;
				log.error(e.getMessage(), e);
			}
			catch (ClassNotFoundException e)
			{
				sError = "Połączenie z bazą danych IFS nie było możliwe ze względu na brak odpowiednich sterowników.";
				log.error(e.getMessage(), e);
			}
			finally
			{
				// Both queries share conn2, so this single disconnect releases it after either
				// outcome.
				integration.disconnect(conn2);
			}
			
			// Even on error the context is saved, with the empty or partial path and the count
			// computed so far.
			if(sError!=null)
			{
				sStatus = "Błąd przesyłu danych";
			}
			else
			{
				sStatus = "Zatwierdzanie";
			}
			
			processContextMap.put("status",sStatus);
			processContextMap.put("osobyAkceptujace", sOsobyAkceptujace);
			processContextMap.put("liczbaWymaganychAkceptacji",lLiczbaWymaganychAkcept);
			ServiceFactory.getProcessService().setProcessContext(sProcessId,processContextMap);
		}
		catch (Exception e)
		{
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
			log.error(e.getMessage(), e);
		}
		finally
		{
			// Errors are reported as a process comment by "admin". An exception before the context is
			// saved skips saving it.
			if (sError != null)
			{
				Comment comment = new Comment();
				comment.setActivityId(sActivityId);
				comment.setProcessId(sProcessId);
				comment.setUserId("admin");
				comment.setTimestamp(new Date().getTime());
				comment.setComment(sError);
				ServiceFactory.getCommentService().createComment(comment);
			}
		}
		log.trace("*************** P0031GetAcceptancePath execute finished ********");

	}
	
	/**
	 * Metoda testuje czy uzytkownik istnieje w bazie danych pod podanym loginem
	 * (dane uzytkownika roznia sie od samego loginu).
	 * @param login
	 */
	private static Boolean CzyUzytkownikIstnieje(String login){
		// GetRealUserName is taken to return the login itself for an unknown user, so a user whose
		// display name equals the login is also reported absent.
		String dane = com.talrarex.util.Tools.GetRealUserName(login);
		if (dane.compareTo(login)==0) return false;
		return true;
	}
	
	/**
	 * Metoda sprawdza czy przynajmniej jedna osoba istnieje w systemie. Przekazywane parametry
	 * to ciag loginow rozdzielonych ';'
	 * @param osoby
	 */
	private static Boolean CzyKtorasOsobaIstnieje(String osoby){
		// Stops at the first existing login; for example "X;Y" is true if only Y exists.
		Boolean answer = false;
		String[] temp;
		temp = osoby.split(";");
		for(int i=0;i<temp.length;i++){
			if(CzyUzytkownikIstnieje(temp[i])){
				answer = true;
				break;
			}
		}
		
		return answer;
	}
	
	// zwraca wartosc jako tresc literalu SQL (podwojone apostrofy) do wstawienia w zapytanie
	private static String literalSql(String value){
		// Apostrophes are doubled for SQL, then quoteReplacement escapes '$' and '\' so replaceAll
		// inserts the text unchanged; "12'A" becomes "12''A".
		return Matcher.quoteReplacement(value.replace("'", "''"));
	}
	
	// zwraca login istniejacy w systemie (upper lub lower case) albo null
	private static String UstalLoginWorkflow(String uzytkownik){
		// The login as given (upper-cased by the caller) is tried first, then its lower-case form:
		// "ABC" unknown with "abc" known returns "abc", and null means neither exists.
		String answer = null;
		if(!CzyUzytkownikIstnieje(uzytkownik)){
			if(CzyUzytkownikIstnieje(uzytkownik.toLowerCase())){
				answer = uzytkownik.toLowerCase();
			}
		}
		else answer = uzytkownik;
		
		return answer;
	}

}
