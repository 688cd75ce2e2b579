/*
 * Collects invoice processes found by three stored queries (cancelled by the registrar, cancelled
 * by the system, deleted) and, for each non-empty result, updates matching rows in MySQL and then
 * stamps those processes as cleared in pm_cust_processFakId. execute owns the connection from the
 * PlusWorkflowResource data source and passes it to changeOrdersSshipping, which opens and closes
 * its own MySQL connection for each batch. All query texts except the stamp come from
 * P00031Util.getQueryFromDB under the group zlom_fak.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur.plannedTask;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class UpdateOrderShippingInMySql
{
  public static Logger log = Logger.getLogger(UpdateOrderShippingInMySql.class);

  public static void execute()
      throws NamingException, SQLException
  {
    Connection con = null;
    try {
      InitialContext ctx = new InitialContext();
      DataSource ds = (DataSource)ctx.lookup("java:comp/env/PlusWorkflowResource");
      con = ds.getConnection();
      ArrayList<HashMap<String, Object>> result = null;
      log.debug("Pobranie procesow faktur które zostaly anulowane procesowo");
      String query = P00031Util.getQueryFromDB("zlom_fak",
          "Zadanie zaplanowane, zlecenie spedycyjne- procesy anulowane", "");
      result = P00031Util.executeQuery(con, query);
      // A batch is processed only when its query returns rows, so changeOrdersSshipping never
      // receives an empty list from here.
      if ((result.size() > 0)) {
        log.debug("Liczba znalezionych procesów: " + result.size());
        changeOrdersSshipping(result, con);
      }
      else {
        log.debug("Brak procesów anulowanych przez rejestratora.");
      }

      log.debug("Pobranie procesow faktur które zostaly anulowane systemowo");
      query = P00031Util.getQueryFromDB("zlom_fak",
          "Zadanie zaplanowane, zlecenie spedycyjne- procesy anulowane systemowo", "");
      result = P00031Util.executeQuery(con, query);
      if ((result.size() > 0)) {
        log.debug("Liczba znalezionych procesów: " + result.size());
        changeOrdersSshipping(result, con);
      }
      else {
        log.debug("Brak procesów anulowanych systemowo.");
      }

      log.debug("Pobranie procesow faktur które zostaly usuniete z systemu");
      query = P00031Util.getQueryFromDB("zlom_fak",
          "Zadanie zaplanowane, zlecenie spedycyjne- procesy usunięte", "");
      result = P00031Util.executeQuery(con, query);
      if ((result.size() > 0)) {
        log.debug("Liczba znalezionych procesów: " + result.size());
        changeOrdersSshipping(result, con);
      }
      else {
        log.debug("Brak procesów które zostaly usunite w systemie.");
      }

    }
    catch (Exception e) {
      // Rethrowing and catching again sorts the failure: NamingException and SQLException leave
      // unchanged, and anything else is wrapped in an SQLException, so callers only ever see the
      // two declared types.
      try {
        throw e;
      }
      catch (Exception e1) {
        e1.printStackTrace();
        if (e1 instanceof NamingException) {
          throw (NamingException)e1;
        }
        if (e1 instanceof SQLException) {
          throw (SQLException)e1;
        }
        throw new SQLException(e1);
      }
    }
    finally {
      // The data-source connection is closed on every path, including after a rethrown failure.
      if (con != null) {
        con.close();
      }
    }

  }

  /**
   * Turns the processid column of the rows into an IN list and applies it to two databases in
   * order: first the stored MySQL update, then the cleared-time stamp through the connection
   * passed in. A failure in the MySQL step throws before the stamp is written.
   */
  private static void changeOrdersSshipping(ArrayList<HashMap<String, Object>> result,
      Connection conToPostgreSql)
      throws Exception
  {
    Connection mySqlCon = null;
    try {
      mySqlCon = IntegrationIFS.getConnectionMySql();
      String queryIn = "";
      for (int i = 0; i < result.size(); i++) {
        if (!queryIn.equals("")) {
          queryIn += ",";
        }
        // Each value is wrapped in single quotes and the values are joined by commas, so rows with
        // ids A and B give 'A','B'.
        queryIn += "'" + result.get(i).get("processid") + "'";
      }
      if (!queryIn.equals("")) {
        log.debug("Aktualizujemy dane w MySql");
        String query = P00031Util.getQueryFromDB("zlom_fak",
            "Zadanie zaplanowane, zlecenie spedycyjne- update MySql", "");
        // The stored MySQL query must contain the @queryIn@ placeholder; the id list is pasted in
        // as plain text.
        query = query.replace("@queryIn@", queryIn);
        IntegrationIFS intIfs = new IntegrationIFS();
        intIfs.executeQuery(mySqlCon, query);

        log.debug("Ustawiam czas 'WYCZYSZCZENIA' w tabeli pm_cust_processFakId");
        query =
            "update pm_cust_processFakId set data_wyczyszczenia = @data_wyczyszczenia@ where processid in (@queryIn@)";
        // data_wyczyszczenia receives the current time in epoch milliseconds, written as a bare
        // number in the SQL text.
        query = query.replace("@data_wyczyszczenia@", String.valueOf(System.currentTimeMillis()));
        query = query.replace("@queryIn@", queryIn);
        P00031Util.executeUpdateQuery(conToPostgreSql, query);

      }
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      // The MySQL connection is closed whether or not the updates succeeded, and only if it is
      // still open.
      if ((mySqlCon != null) && (!mySqlCon.isClosed())) {
        mySqlCon.close();
      }
    }
  }
}
