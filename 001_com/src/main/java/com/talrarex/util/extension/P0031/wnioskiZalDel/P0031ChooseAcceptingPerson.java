/*
 * Runs as an automatic workflow step that advances an approval chain kept in the process context.
 * When the action is "ZATWIERDZ" it counts one more approval. Once the done count reaches the
 * required count it routes the request to its next stage; otherwise it picks the next approver
 * from the comma-separated "osobyAkceptujace" list, indexed by the done count. Superiors are
 * resolved through the position structure by ZnajdzPrzelozonychUzytkownikaWSpolce and its two
 * private helpers, and a missing superior falls back to board members read from the
 * "tab_czlon_zarz" virtual table. All changes go back to the context in one write, and any error
 * text is stored as a process comment by user "admin".
 */
package com.talrarex.util.extension.P0031.wnioskiZalDel;

import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031ChooseAcceptingPerson {
	public static Logger	log	= Logger.getLogger(P0031ChooseAcceptingPerson.class);

	/*
	 * Wybiera kolejną osobę akceptującą wniosek.
	 * Jeśli liczba dokonanych akceptacji jest większa bądź równa liczbie wymaganych akceptacji,
	 * ustawia kolejny etap procesu.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId) {
		log.info("*************** P0031ChooseAcceptingPerson *****************");
		String sProcessId = (String)processId.the_value;
		String sActivityId = (String)activityId.the_value;
		String sError = null;
		
		try {	
			Map<String, Object> processContextMap = ServiceFactory.getProcessService().getProcessContext(sProcessId);
			// Both counters are cast to Long, so the context must hold them as Long values; the
			// increment and comparisons below unbox them.
			Long lLiczbaDokonanychAkceptacji = (Long) processContextMap.get("iloscDokonanychAkceptacji");
			Long lLiczbaWymaganychAkceptacji = (Long) processContextMap.get("iloscWymaganychAkceptacji");
			String sOsobyAkceptujace = (String) processContextMap.get("osobyAkceptujace");
			String sObecnieAkceptujacy = "";
			String sRodzajWniosku = (String) processContextMap.get("rodzajWniosku");
			String sDzialanie = (String) processContextMap.get("dzialanie");
						
			// jezeli akceptacja, to zwieksz liczbe dokonanych akceptacji
			if(sDzialanie.equals("ZATWIERDZ")) {
				// The pre-increment also updates the local counter, so the comparison below
				// already sees this approval: done 1 and required 2 become 2 and 2, and the chain
				// completes.
				processContextMap.put("iloscDokonanychAkceptacji", ++lLiczbaDokonanychAkceptacji);
			}
			
			// With a required count of 0 or less the chain completes even without an approval in
			// this run.
			if(lLiczbaDokonanychAkceptacji >= lLiczbaWymaganychAkceptacji) {
				// bylo juz wszystkie wymagane akceptacje i zostaje wybrany kolejny etap
				log.debug("Dokonano wszystkich akceptacji");
				// Set for every completed chain; the non-advance branch overwrites it right after.
				processContextMap.put("status", "Zaakceptowany");
				
				// Advance kinds go to the ZATWIERDZENIE stage, assigned to whoever holds the
				// "wdKsiegowy" role for the company; every other kind ends as "Gotowy do
				// rozliczenia" with the EMAIL action.
				if(sRodzajWniosku.equals("Zaliczka") || sRodzajWniosku.equals("Delegacja z zaliczką")) {
					processContextMap.put("dzialanie", "ZATWIERDZENIE");
					
					// przypisz do zadania osobe zalezna od spolki
					String spolka = (String) processContextMap.get("spolka");
					String sAssignment = P0031GetWindykator.PobierzOsobyPoRoli("wdKsiegowy", spolka, sProcessId);
					processContextMap.put("assignment", sAssignment);
				}
				else {
					processContextMap.put("status", "Gotowy do rozliczenia");
					processContextMap.put("dzialanie", "EMAIL");
				}
			}
			else {
				Boolean czyPominacCzlonkaZarzadu = false;
				String[] sTemp = sOsobyAkceptujace.split(",");
				// The done count is also the index into the list, so the list needs more entries
				// than approvals made, and entries must match the labels below exactly because
				// split does not trim spaces. Example: "przełożony,przełożony przełożonego,członek
				// zarządu" with done 1 picks "przełożony przełożonego". An index past the end
				// throws to the outer catch, which skips the context write.
				String sNastepnyAkceptujacy = sTemp[lLiczbaDokonanychAkceptacji.intValue()];
				String listaAkceptujacych = "";
				
				// The first superior level starts from the applicant stored in "idPracownika".
				if (sNastepnyAkceptujacy.equals("przełożony")) {
					try {
						sObecnieAkceptujacy = (String) processContextMap
								.get("idPracownika");
						String sSpolka = (String) processContextMap
								.get("spolka");

						log.debug("Obecnie akceptujący: " + sObecnieAkceptujacy);
						listaAkceptujacych = ZnajdzPrzelozonychUzytkownikaWSpolce(
								sSpolka, sObecnieAkceptujacy);

						log.debug("Lista przypisań: " + listaAkceptujacych);

						// Several superiors come semicolon-separated and are all assigned, so any
						// of them can take the task.
						if (!listaAkceptujacych.equals("")) {
							processContextMap.put("osobaAkceptujaca",
									listaAkceptujacych);
							processContextMap.put("assignment", listaAkceptujacych);
						} else {
							// brak przelozonego - kolejnym akceptujacym bedzie czlonek zarzadu
							log.debug("Dla " + sObecnieAkceptujacy
									+ " brak przełożonego lub przełożony GWIAZDKA");
							// An empty superior list sends this run into the board-member branch
							// below, and the required count drops to 1, so the board approval
							// closes the chain.
							sNastepnyAkceptujacy = "członek zarządu";

							lLiczbaWymaganychAkceptacji = new Long(1);
							processContextMap.put("iloscWymaganychAkceptacji", lLiczbaWymaganychAkceptacji);
						}
					} catch (Exception e) {
						sError = "Wystąpił błąd przy pobieraniu przełożonego";
						log.error(e.getMessage(), e);
					}
				} else if (sNastepnyAkceptujacy.equals("przełożony przełożonego")) {
					try {
						sObecnieAkceptujacy = (String) processContextMap.get("osobaAkceptujaca");
						String sSpolka = (String) processContextMap.get("spolka");

						log.debug("Obecnie akceptujący: " + sObecnieAkceptujacy);
						listaAkceptujacych = ZnajdzPrzelozonychUzytkownikaWSpolce(sSpolka,sObecnieAkceptujacy);

						log.debug("Lista przypisań: " + listaAkceptujacych);

						if (!listaAkceptujacych.equals("")) {
							processContextMap.put("osobaAkceptujaca", listaAkceptujacych);
							processContextMap.put("assignment", listaAkceptujacych);
						} else {
							// brak przelozonego - kolejnym akceptujacym bedzie czlonek zarzadu
							log.debug("Dla " + sObecnieAkceptujacy
									+ " brak przełożonego lub przełożony GWIAZDKA");
							sNastepnyAkceptujacy = "członek zarządu";

							// Here the required count becomes 2, so the board approval that
							// follows the first superior completes the chain.
							lLiczbaWymaganychAkceptacji = new Long(2);
							processContextMap.put("iloscWymaganychAkceptacji", lLiczbaWymaganychAkceptacji);
						}
					} catch (Exception e) {
						sError = "Wystąpił błąd przy pobieraniu przełożonego";
						log.error(e.getMessage(), e);
					}
				}
				
				// Reached either from the list entry itself or from a superior fallback above.
				if(sNastepnyAkceptujacy.equals("członek zarządu")) {
					
					//pobranie obecnie akceptującej osoby
					if (lLiczbaWymaganychAkceptacji == 2
							|| lLiczbaWymaganychAkceptacji == 3) {
						// With a required count of 2 or 3, compared after unboxing, the previous
						// approver is loaded so that person is not asked again as a board member;
						// otherwise the applicant id set earlier, or an empty string, stays.
						sObecnieAkceptujacy = (String) processContextMap.get("osobaAkceptujaca");
					}
						
					// pobierz członków zarządu i ustaw im zadania
					try {
						String spolka = (String) processContextMap.get("spolka");
						// Without the table no one is assigned and no error is raised, so the step
						// still ends with AKCEPTACJA and the previous assignment.
						if(VTable.exists("tab_czlon_zarz")) {
							ArrayList<Record> alRecords = VRecord.getRecordsWhere("tab_czlon_zarz", "kol_spolka", spolka);
							String czlonkowieZarzadu	=	"";
							for(int i = 0; i < alRecords.size(); i++) {
								Record rekord = alRecords.get(i);
								String czlonek = (String) rekord.getValue("kol_login");
								String wnioskujacy	=	(String) processContextMap.get("idPracownika");
								// Blank logins and the applicant are never offered the task.
								if(czlonek != null && !czlonek.equals("") && !czlonek.equals(wnioskujacy)) {
									if(!czlonek.equals(sObecnieAkceptujacy)) {
										// Logins are joined with semicolons and no leading
										// separator, e.g. "a;b".
										if(!czlonkowieZarzadu.equals(""))
											czlonkowieZarzadu += ";";
										czlonkowieZarzadu += czlonek;
									}
									else if(lLiczbaWymaganychAkceptacji == 3) {
										// With three required approvals, a board member who
										// already approved as a superior counts as the board
										// approval, so the search stops and the board step is
										// skipped.
										czyPominacCzlonkaZarzadu	=	true;
										break;
									}
								}
							}
							
							// When the board step is skipped, the assignment from the previous
							// step is left as it was.
							if(!czyPominacCzlonkaZarzadu) {
								log.debug("Członkowie zarządu: " + czlonkowieZarzadu);
								processContextMap.put("osobaAkceptujaca", czlonkowieZarzadu);	
								processContextMap.put("assignment", czlonkowieZarzadu);
							}
							else
								log.info("Akceptacja Członka Zarządu będzie pominięta, gdyż odpowiednia osoba zaakceptowała już jako przełożony przełożonego");
						}
					} catch(Exception e) {
						log.error(e.getMessage(), e);
						sError = "Wystąpił błąd podczas przypisywania Członka Zarządu do zadania.";
					}	
				}
				
				// ustawianie kroku
				if(sError == null) {
					// Skipping the board step finishes the chain here: the done count is set equal
					// to the required count, and the stage is chosen the same way as for a
					// completed chain above.
					if(czyPominacCzlonkaZarzadu) {
						processContextMap.put("iloscDokonanychAkceptacji", lLiczbaWymaganychAkceptacji);
						processContextMap.put("status", "Zaakceptowany");
						
						if(sRodzajWniosku.equals("Zaliczka") || sRodzajWniosku.equals("Delegacja z zaliczką")) {
							processContextMap.put("dzialanie", "ZATWIERDZENIE");
							
							// przypisz do zadania osobe zalezna od spolki
							String spolka = (String) processContextMap.get("spolka");
							String sAssignment = P0031GetWindykator.PobierzOsobyPoRoli("wdKsiegowy", spolka, sProcessId);
							processContextMap.put("assignment", sAssignment);
							log.debug("Kolejny etap - ZATWIERDZENIE, przypisanie: " + sAssignment);
						}
						else {
							processContextMap.put("status", "Gotowy do rozliczenia");
							processContextMap.put("dzialanie", "EMAIL");
							log.debug("Kolejny etap - EMAIL");
						}
					}
					else {
						// Keeps the request in the approval stage for the newly assigned people;
						// any error recorded above sets the action to ERROR instead.
						processContextMap.put("dzialanie", "AKCEPTACJA");		
					}						
				}
				else 
					processContextMap.put("dzialanie", "ERROR");					
			}
			
			// Reached only when nothing escapes to the outer catch, so a failure there leaves the
			// stored context untouched.
			ServiceFactory.getProcessService().setProcessContext(sProcessId, processContextMap);
		}
		catch(Exception e) {
			sError	=	"Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
		}
		finally {
			// Errors from any branch, including those caught inside, end up as one comment stamped
			// with the current time in milliseconds.
			if(sError != null) {
				Date dDate				=	new Date();
				Long lTime				=	dDate.getTime();
				
				Comment comment = new Comment();
				comment.setActivityId(sActivityId);
				comment.setProcessId(sProcessId);
				comment.setTimestamp(lTime);
				comment.setUserId("admin");
				comment.setComment(sError);

				ServiceFactory.getCommentService().createComment(comment);
			}
		}	
		
		log.trace("*************** P0031ChooseAcceptingPerson finished ********");
	}
	
	
	/**
	 * Returns the user names holding the higher positions of the employee's positions, joined by
	 * semicolons. Only positions whose unit's parent unit symbol equals the company count. A
	 * higher position with symbol "GWIAZDKA" (case ignored) under the same company empties the
	 * whole result at once, which callers treat as having no superior.
	 */
	public static String ZnajdzPrzelozonychUzytkownikaWSpolce(String spolka, String pracownik) {
		String przelozeni = "";

		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		List<Position> stanowiska = positionFinder.findByUserName(pracownik,
				new String[] { "higherPosition" });

		for (Position stanowisko : stanowiska) {
			Position stanowiskoNadrzedne = stanowisko.getHigherPosition();

			if (stanowiskoNadrzedne != null) {
				String symbolStanowiskaNadrzednego = stanowiskoNadrzedne.getSymbol();

				// sprawdzenie czy jest to stanowisko z GWIAZDKĄ
				if (symbolStanowiskaNadrzednego.compareToIgnoreCase("GWIAZDKA") == 0) {
					String symbolStanowiska = stanowisko.getSymbol();

					OrganizationalUnit higherOrganizationalUnit = returnHigherOrganizationalUnitBasedOnPositionSymbol(symbolStanowiska);

					if (higherOrganizationalUnit != null) {
						String higherOrganizationalUnitSymbol = higherOrganizationalUnit.getSymbol();

						if (higherOrganizationalUnitSymbol.equals(spolka)) {
							// przełożony GWIAZDKA - traktuj tak jakby nie było
							// przełożonego i przejdź do członka zarządu
							return "";
						}
					}
				} 
				else {
					String symbolStanowiska = stanowisko.getSymbol();

					OrganizationalUnit higherOrganizationalUnit = returnHigherOrganizationalUnitBasedOnPositionSymbol(symbolStanowiska);

					if (higherOrganizationalUnit != null) {
						String higherOrganizationalUnitSymbol = higherOrganizationalUnit.getSymbol();

						// This match is case-sensitive, while the data chooser compares company
						// symbols with case ignored.
						if (higherOrganizationalUnitSymbol.equals(spolka)) {
							// bierz pod uwagę przełozonego z tej samej spółki
							String przelozony = returnUserNameBasedOnPositionSymbol(symbolStanowiskaNadrzednego);

							// Both sides are wrapped in semicolons so only whole names match: with
							// "ab;" collected, "b" is still added because ";ab;" does not contain
							// ";b;".
							if (przelozony != null && !(";" + przelozeni).contains(";" + przelozony + ";")) {
								przelozeni += przelozony + ";";
							}
						}
					}
				}
			}
		}

		// Drops the trailing separator, so "a;b;" becomes "a;b".
		if (!przelozeni.equals("")) {
			przelozeni = przelozeni
					.substring(0, przelozeni.length() - 1);
		}

		log.debug("Przełożeni: " + przelozeni);

		return przelozeni;
	}

	/**
	 * Loads the position by symbol together with its user; a vacant position gives null, which the
	 * caller skips.
	 */
	private static String returnUserNameBasedOnPositionSymbol(
			String symbolStanowiska) {
		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		Position properPosition = positionFinder.findBySymbol(
				symbolStanowiska, new String[] { "user" });
		User user = properPosition.getUser();
		if (user == null) {
			return null;
		}
		return user.getUserName();
	}
	
	/**
	 * Walks from a position to its unit and returns that unit's parent, which is the level
	 * compared with the company symbol; gives null when the unit lookup returns nothing.
	 */
	private static OrganizationalUnit returnHigherOrganizationalUnitBasedOnPositionSymbol(
			String symbolStanowiska) {
		Position stanowiskoPobraneNaPodstrawieId = ServiceFactory
				.getStructureService().getPosition(symbolStanowiska,
						new String[] { "organizationalUnit" });

		OrganizationalUnit jednostkaOrganizacyjna = stanowiskoPobraneNaPodstrawieId
				.getOrganizationalUnit();
		OrganizationalUnit wyzszaJednostkaOrganizacyjna = ServiceFactory
				.getStructureService().getOrganizationalUnit(
						jednostkaOrganizacyjna.getSymbol(),
						new String[] { "higherOrganizationalUnit" });

		if (wyzszaJednostkaOrganizacyjna != null) {
			return wyzszaJednostkaOrganizacyjna
					.getHigherOrganizationalUnit();
		}

		return null;
	}
}
