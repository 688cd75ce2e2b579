/*
 * Registers a contractor from a mail-process form map in a remote database reached through an
 * Integration connection. zarejestrujKontrahenta acts only when typ_kontrahenta is "Nowy". It
 * first checks whether a matching contractor is already listed. If none is, it builds a positional
 * parameter list and calls a stored procedure through IntegrationIFS.executeProcedure. The
 * procedure's message text decides between "SUCCESS" and an "ERROR:"-prefixed string. A newly
 * assigned id is written back into the caller's map. The connection is opened and released inside
 * zarejestrujKontrahenta, and the helpers only use it in between.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.valdador.client.integration.Integration;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0031ImportContractorToIfs {

    /**
     * This is the stored-procedure package name passed to executeProcedure together with
     * CREATE_CUSTOMER or CREATE_SUPPLIER.
     */
    private static String packageName = "IFSAPP.MPM_ENTERPRISE_IMPORT_API";
    public static Logger log = Logger.getLogger(P0031ImportContractorToIfs.class);

    /**
     *
     * @param integration - parametr przekazywany przez integrację
     * @param typKontrahenta - określa czy dodajemy klienta, czy dostawcę
     * @param processDefId - identyfikator definicji procesu
     * @param idSzablonu - id szablonu
     * @param mapa - mapa zawierająca dane do eksportu
     */
    public static String zarejestrujKontrahenta(Integration integration, String typKontrahenta, String processDefId, String idSzablonu, Map<String, Object> mapa) {
        log.trace("*************** P0031ImportContractorToIfs.zarejestrujKontrahenta *****************");

        // The result stays null if the map has no typ_kontrahenta key. Any typ other than "Nowy",
        // including null, returns "SUCCESS" without opening a connection.
        String message = null;
        String functionName = null;
        if (mapa.containsKey("typ_kontrahenta")) {
            String typ = (String) mapa.get("typ_kontrahenta");

            //Chcemy się połączyć jak nie mamy numeru kontrahenta... 
            if (typ != null && typ.compareTo("Nowy") == 0) {
                // Dobór procedury
                if (typKontrahenta.equals("klient")) {
                    // typKontrahenta selects the procedure. A value other than "klient" or
                    // "dostawca" leaves functionName null.
                    functionName = "CREATE_CUSTOMER";
                } else if (typKontrahenta.equals("dostawca")) {
                    functionName = "CREATE_SUPPLIER";
                }

                Connection conn = null;

                try {
                    conn = integration.getConnection();

                    // Sprawdzić, czy nie wstawiamy istniejącego już kontrahenta
                    String spolka = null;
                    String nip = null;

                    // The NIP comes from idOdbiorcy for poczta_wy and from idNadawcy for
                    // poczta_wch. Any other process returns an error text before the existence
                    // check.
                    if (processDefId.equals("poczta_wy")) {
                        spolka = (String) mapa.get("spolka");
                        nip = (String) mapa.get("idOdbiorcy");
                    } else if (processDefId.equals("poczta_wch")) {
                        spolka = (String) mapa.get("spolka");
                        nip = (String) mapa.get("idNadawcy");
                    } else {
                        message = "ERROR:Nieobsługiwany proces.";
                        return message;
                    }
		
                    // A contractor already registered is a success; a new one is created in IFS.
                    Boolean czyJuzIstnieje = sprawdzCzyJuzIstnieje(integration, typKontrahenta, spolka, nip, conn);
                    if (czyJuzIstnieje) {
                        message = "SUCCESS";
                        log.debug(typKontrahenta + " o nipie " + nip + " dla spółki " + spolka + " jest już zarejestrowany w IFS.");
                    } else {
                        message = exportContractorToIfs(functionName, ustawienieParametrowDlaIFS(integration, mapa, typKontrahenta, processDefId, idSzablonu, conn), conn, mapa);
                    }
                } catch (Exception e) {

                    // Any exception from the lookup, the parameter building or the procedure call
                    // is reported as one fixed error text, with the details only in the log.
                    log.error(e.getMessage(), e);
                    message = "ERROR:Błąd przy łączeniu z bazą danych IFS.";
                } finally {
                    // The finally block also runs for the early return on an unsupported process,
                    // so a connection that was opened is released on every path.
                    if (conn != null) {
                        integration.disconnect(conn);
                    }
                }
            } else {
                message = "SUCCESS";
            }
        }
        return message;
    }

    private static Boolean sprawdzCzyJuzIstnieje(Integration integration, String typKontrahenta, String spolka, String nip, Connection conn) throws Exception {
        // Values are inserted into the SQL text rather than bound. For nip 123 and typ "klient",
        // the condition becomes association_no = '123' AND LOWER(typ) = 'klient', so a stored
        // "Klient" also matches.
        String sQuery = "select count(1) liczba from ifsapp.mpm_contractor_mail_list WHERE association_no = '@nip@' AND LOWER(typ) = '@typ@'";
        // apostrofy podwojone, aby wartości nie wychodziły poza literał SQL
        sQuery = sQuery.replace("@nip@", nip.replace("'", "''"))
            .replace("@typ@", typKontrahenta.replace("'", "''"));

		List<Map<String, String>> listWynik = integration.executeQuery(conn, sQuery);
		
		// count(1) yields exactly one row, read here under the upper-case alias LICZBA. Any count
		// above zero means the contractor is already registered.
		int ilosc = Integer.parseInt(listWynik.get(0).get("LICZBA"));
		if (ilosc == 0)
			return false;
		else
			return true;
	}

    /**
     * Each entry is {value, direction}. For OUT entries the value is the name under which the
     * result is read back from executeProcedure's map, as "message_" is in exportContractorToIfs.
     * IN values carry no names, so the order of entries is the only link to the procedure's
     * parameters.
     */
    private static ArrayList<Object[]> ustawienieParametrowDlaIFS(Integration integration, Map<String, Object> mapa, String typKontrahenta, String processDefId, String idSzablonu, Connection conn) {
        ArrayList<Object[]> parameters = new ArrayList<Object[]>();
        // The country code is looked up once and reused in several slots. It is "" when kraj is
        // missing or not found.
        String kodKraju = pobierzKodKrajuZIfs(integration, conn, (String) mapa.get("kraj"));

        // The klient branch reads snake_case keys. It sends the name, both address lines, postal
        // code, city and country code twice in two identical blocks, then the lower-cased country
        // code between blank slots.
        if (processDefId.equals("poczta_wy") && typKontrahenta.equals("klient")) { // Wysyłka do klienta
            parameters.add(new Object[]{"message_", "OUT"});
            parameters.add(new Object[]{idSzablonu, "IN"});
            parameters.add(new Object[]{(String) mapa.get("spolka"), "IN"});
            String kodKontrahenta = (String) mapa.get("nr_kontrahenta");
            // The value "99999" marks a contractor without a number. That slot becomes the OUT
            // parameter new_customer_id_, so the procedure returns the new id. Any other value is
            // passed as the existing id.
            if (kodKontrahenta.equals("99999")) {
                parameters.add(new Object[]{"new_customer_id_", "OUT"});
            } else {
                parameters.add(new Object[]{kodKontrahenta, "IN"});
            }
            parameters.add(new Object[]{(String) mapa.get("nazwa_kontrahenta"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("idOdbiorcy"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{(String) mapa.get("nazwa_kontrahenta"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("adres_uzupelnienie1"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("adres_uzupelnienie2"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("kod_pocztowy"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("miasto"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{kodKraju, "IN"});
            parameters.add(new Object[]{(String) mapa.get("nazwa_kontrahenta"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("adres_uzupelnienie1"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("adres_uzupelnienie2"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("kod_pocztowy"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("miasto"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{kodKraju, "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{kodKraju.toLowerCase(), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});

        } else if (processDefId.equals("poczta_wch") && typKontrahenta.equals("dostawca")) { // Nowy wpis do dostawców ifs
            parameters.add(new Object[]{"message_", "OUT"});
            parameters.add(new Object[]{idSzablonu, "IN"});

            String kodKontrahenta = (String) mapa.get("numerKontrahenta");
            if (kodKontrahenta.equals("99999")) {
                // As in the customer case, "99999" turns the id slot into the OUT parameter
                // new_supplier_id_.
                parameters.add(new Object[]{"new_supplier_id_", "OUT"});
            } else {
                parameters.add(new Object[]{kodKontrahenta, "IN"});
            }

            parameters.add(new Object[]{(String) mapa.get("nazwaKontrahenta"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("spolka"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("idNadawcy"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{(String) mapa.get("adresKontrahenta"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{(String) mapa.get("kodPocztowy"), "IN"});
            parameters.add(new Object[]{(String) mapa.get("miasto"), "IN"});
            parameters.add(new Object[]{"", "IN"});
            parameters.add(new Object[]{kodKraju, "IN"});
        } else {
            // Any other pairing of process and contractor type produces no parameter list.
            log.error("Brak obsługi funkcji dla zestawienia innego niż poczta_wy<->klient lub poczta_wch<->dostawca.");
            return null;
        }
        return parameters;
    }

    private static String exportContractorToIfs(String functionName, ArrayList<Object[]> parameters, Connection conn, Map<String, Object> mapa) throws Exception {
        String answer = null;
        HashMap<String, String> hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, conn);
        String newId = null;

        if (hmResult != null) {
            String message = hmResult.get("message_");
            log.debug("Wynik wykonania metody: " + message);

            // Success is judged by substrings of message_. A message containing "zakończone
            // powodzeniem", or the text saying several customer ids exist for the association
            // number, counts as "SUCCESS". Anything else becomes "ERROR:" followed by the message.
            if (message.contains("zakończone powodzeniem")) {
                log.debug("Eksport zakończył się powodzeniem.");
                answer = "SUCCESS";
            } else if (message.contains("More than one customer Id exist for given association no")) {
                answer = "SUCCESS";
                log.debug("Kontrahent już wcześniej był zarejestrowany w IFS.");
            } else {
                answer = "ERROR:".concat(message);
                log.debug("Eksport się nie udał.");
            }

            // The OUT name read here must match the one added in ustawienieParametrowDlaIFS for
            // the "99999" case.
            if (functionName == "CREATE_CUSTOMER") {
                newId = hmResult.get("new_customer_id_");
            } else if (functionName == "CREATE_SUPPLIER") {
                newId = hmResult.get("new_supplier_id_");
            }

            // A returned id overwrites whichever number key the map already has, checking
            // nr_kontrahenta first. This happens even when the answer is an error, and the caller
            // sees the change because mapa is modified in place.
            if (newId != null) {
                //ustawienie numeru
                if (mapa.containsKey("nr_kontrahenta")) {
                    mapa.put("nr_kontrahenta", newId);
                } else if (mapa.containsKey("numerKontrahenta")) {
                    mapa.put("numerKontrahenta", newId);
                }
            }
        } else {
            // A null result map from executeProcedure is treated as a failed export.
            answer = "ERROR:Metoda importu danych w IFS nie zwróciła żadnych wyników.";
            log.debug("Metoda eksportu nie zwróciła wyników, więc jest to błąd.");
        }
        return answer;
    }

    private static String pobierzKodKrajuZIfs(Integration integration, Connection conn, String kraj) {
        String answer = "";
        // A null kraj skips the query and returns "".
        if (kraj == null) {
            return answer;
        }
        // The description is matched without regard to case, so "polska" finds a row stored as
        // "Polska". Apostrophes are doubled so the value stays inside the quoted literal.
        String sQuery = "select country_code from IFSAPP.MPM_COUNTRIES WHERE UPPER(DESCRIPTION) = UPPER ('@kraj@')";
        sQuery = sQuery.replace("@kraj@", kraj.replace("'", "''"));

        try {
            List<Map<String, String>> listWynik = integration.executeQuery(conn, sQuery);

            // Exactly one row is required. Zero or several matches are logged and give "", and so
            // does any exception.
            if (listWynik.size() == 1) {
                answer = listWynik.get(0).get("COUNTRY_CODE");
            } else {
                log.error("Nie znaleziono kodu kraju dla ".concat(kraj));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return answer;
    }
}
