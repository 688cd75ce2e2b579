/*
 * Lists the organizational units directly under the unit whose symbol is given in the "spolka"
 * criterion, as rows for a data chooser. It takes a JDBC connection from a JNDI data source and
 * runs one parameterized query. It puts a blank entry first, then one map per row with the keys
 * "dzial" and "dzialNazwa". Paging, ordering and custom keys are ignored, so every matching row
 * comes back in one call. A failure is logged and the method returns whatever was collected before
 * it.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.form.datachooser.DataChooser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class P0031DataChooserDzial implements DataChooser {

    public static Logger log = Logger.getLogger(P0031DataChooserDzial.class);

    @Override
    public List<Map<String, String>> getDataChooserResult(int nStartItem,
            int nLimit,
            String sOrderProperty,
            String sOrder,
            Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {

        List<Map<String, String>> results = new ArrayList<Map<String, String>>();

        // Wczytaj parametry
        String spolka = mCriteria.get("spolka");

        Connection conn1 = null;
        PreparedStatement stat1 = null;
        ResultSet rsWynik1 = null;
        // Nawiązanie połączenia
        try {
            InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            conn1 = dataSource.getConnection();

            // The subquery turns the spolka symbol into unit ids, so only direct children are
            // listed and grandchildren are not. If several units share the symbol, the children of
            // each one are listed. A null spolka binds SQL NULL, and "=" matches nothing, so the
            // result is only the blank entry.
            String sQuery = "SELECT organizationalunitsymbol as dzial, organizationalunitname as nazwadzialu FROM pm_organizationalunits "
                    + "WHERE higherorganizationalunitid in (SELECT id FROM pm_organizationalunits WHERE organizationalunitsymbol=?)";

            log.debug("Query: " + sQuery);

            // Utwórz Statement
            stat1 = conn1.prepareStatement(sQuery);
            stat1.setString(1, spolka);
            // Gotowe do wykonania kwerendy na bazie
            rsWynik1 = stat1.executeQuery();

            log.debug("Query executed");

            // The blank entry is added before any row is read. Whenever the query succeeds, the
            // chooser therefore offers an empty choice, even if no units match.
            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("dzial", "");
            oneResult.put("dzialNazwa", "");

            results.add(oneResult);

            // Przeiterowanie wyników
            // lista mapowana jak nazwa_kolumny => wartosc_kolumny
            while (rsWynik1.next()) {

                oneResult = new HashMap<String, String>();
                // The values are read by the query's column aliases, and nazwadzialu is stored
                // under the different map key dzialNazwa.
                oneResult.put("dzial", rsWynik1.getString("dzial"));
                oneResult.put("dzialNazwa", rsWynik1.getString("nazwadzialu"));

                results.add(oneResult);
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // I ostatnia rzecz, zamknij kanał komunikacji
            // WAŻNE!!!
            if (rsWynik1 != null) {
                try {
                    rsWynik1.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (stat1 != null) {
                try {
                    stat1.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (conn1 != null) {
                try {
                    conn1.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        return results;
    }

    @Override
    public int getDataChooserResultSize(Map<String, String> mCriteria,
            Map<String, String> mCustomKeys) {
        // The result is 0 whatever the criteria, because getDataChooserResult returns all rows at
        // once rather than by page.
        int maxSize = 0;
        return maxSize;
    }
}
