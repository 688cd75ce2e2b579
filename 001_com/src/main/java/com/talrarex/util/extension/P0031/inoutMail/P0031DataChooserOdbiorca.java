/*
 * Lists the users who hold a position in the unit chosen as odbiorcaPocztyDzial, for a data
 * chooser. Each entry has the login under "odbiorca" and the result of Tools.GetRealUserName under
 * "daneOdbiorcy". If no unit has been chosen, the method returns a single prompt entry and does
 * not touch the database. Otherwise it takes a connection from a JNDI data source and runs one
 * parameterized query. A failure is logged and the method returns the entries gathered so far.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.Tools;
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

public class P0031DataChooserOdbiorca implements DataChooser {

    public static Logger log = Logger.getLogger(P0031DataChooserOdbiorca.class);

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
        String dzial = mCriteria.get("odbiorcaPocztyDzial");

        // An empty unit gives one entry with an empty login and the prompt "Wybierz dział" as the
        // display text, and the method returns at once.
        if (dzial.equals("")) {
            Map<String, String> oneResult = new HashMap<String, String>();
            oneResult.put("odbiorca", "");
            oneResult.put("daneOdbiorcy", "Wybierz dział");

            results.add(oneResult);
            return results;
        }

        Connection conn1 = null;
        PreparedStatement stat1 = null;
        ResultSet rsWynik1 = null;
        // Nawiązanie połączenia
        try {
            InitialContext initialContext = new InitialContext();
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
            conn1 = dataSource.getConnection();

            // Users are joined to their positions and kept only if their unit's symbol equals the
            // chosen dzial and active is true. GROUP BY userid lists a user with several matching
            // positions only once. There is no ORDER BY, so row order is whatever the database
            // returns.
            String sQuery = "select usertable.userid FROM usertable LEFT JOIN pm_positions ON pm_positions.userid  = usertable.objectid " +
                            " WHERE organizationalunitid in (SELECT id  FROM pm_organizationalunits WHERE organizationalunitsymbol = ?)" +
                            " and active = true GROUP BY usertable.userid";

            log.debug("Query: " + sQuery);

            // Utwórz Statement
            stat1 = conn1.prepareStatement(sQuery);
            // The chosen unit symbol is bound as a parameter rather than concatenated into the
            // SQL.
            stat1.setString(1, dzial);
            // Gotowe do wykonania kwerendy na bazie
            rsWynik1 = stat1.executeQuery();

            log.debug("Query executed");

            // Przeiterowanie wyników
            // lista mapowana jak nazwa_kolumny => wartosc_kolumny
            while (rsWynik1.next()) {

                Map<String, String> oneResult = new HashMap<String, String>();
                String odbiorca = rsWynik1.getString("userid");
                oneResult.put("odbiorca", odbiorca);
                // GetRealUserName is called once per row, so its cost grows with the number of
                // users in the unit.
                oneResult.put("daneOdbiorcy", Tools.GetRealUserName(odbiorca));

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
        // The result is 0 whatever the criteria, because all rows are returned by
        // getDataChooserResult in one call.
        int maxSize = 0;
        return maxSize;
    }
}
