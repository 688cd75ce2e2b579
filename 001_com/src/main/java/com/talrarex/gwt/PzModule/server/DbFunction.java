/*
 * Stores and reads PzData rows keyed by a process id through Hibernate, and fetches rows from an
 * external database through an Integration connection. savePzDataToDb replaces a process's rows
 * inside one transaction: it deletes every PzData row with that process id, flushes, then saves
 * one PzData per input map, so a failure at any step rolls back both the deletes and the inserts.
 * Each database method opens its own session and closes it in finally, so callers share no session
 * state between calls.
 */
package com.talrarex.gwt.PzModule.server;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.client.integration.Integration;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DbFunction {
	public static Logger log = Logger.getLogger(DbFunction.class);

	/**
	 * Metodoa usuwa wszystkie poprzednie pz dla procesId i adduje nowe
	 */
	public static boolean savePzDataToDb(String processId, String nrDostawcy, boolean przekroczonaTolerancja, ArrayList<HashMap<String, String>> pzList) {
		log.trace("************************* savePzDataToDb() ********************");
		org.hibernate.Session session = null;
		org.hibernate.Transaction tx = null;
		Query query;
		try {
			session = HibernateUtil.getSession();
            if(session == null) throw new Exception("Session is null");
            tx = session.beginTransaction();
            
            // If loading or deleting the old rows fails, the method rolls back and returns false
            // before any new row is saved.
            try
            {
            	//usuwanie poprzednich pz
            	log.debug("Usuniecie wszystkich starych PZ dla processId: " + processId);
        		query = session.createQuery(" from PzData as u where u.processId =:processId");
        		query.setParameter("processId", processId);
        		List<PzData> result = query.list();
        		for (PzData pz : result) {
        			session.delete(pz);
        		}
            }
            catch(Exception e)
            {
            	log.error(e.getMessage(), e);
            	if (tx != null) {
            		tx.rollback();
            	}
				return false;
            }

            // Sends the deletes to the database now; without this, Hibernate's own flush order
            // would insert the new rows before deleting the old ones.
            session.flush();
            
            //dodawanie nowych pz
        	log.debug("Dodanie nowych PZ dla processId: ".concat(processId).concat(" w ilosci: ").concat(String.valueOf(pzList.size())));
            // Each map is one row, keyed by the column headers read below, and a missing key
            // leaves that field null. The supplier number and tolerance flag are copied onto every
            // row. An empty list only deletes the old rows. A null list fails at the log line
            // above, which rolls back and returns false.
            for(HashMap<String, String> pz : pzList) {
            	PzData tabela = new PzData();
            	tabela.setProcessId(processId);
            	tabela.setPrzekroczonaTolerancja(przekroczonaTolerancja);
            	tabela.setNrDostawcy(nrDostawcy);
            	tabela.setNrZamowienia(pz.get("Nr ZZ"));
            	tabela.setNrPozycji(pz.get("Nr poz"));
            	tabela.setNrWagonu(pz.get("Nr wagonu/dok. przyjecia"));
            	tabela.setNazwaPoz(pz.get("Nazwa pozycji"));
            	tabela.setjMiary(pz.get("J. miary"));
            	tabela.setIdAwiza(pz.get("Id awiza"));
            	tabela.setIlosc(pz.get("Ilość"));
            	tabela.setNowaIlosc(pz.get("Nowa ilość"));
            	tabela.setCenaJd(pz.get("Cena jedn."));
            	tabela.setNowaCenaJd(pz.get("Nowa cena jedn."));
            	tabela.setWartoscNowaIlosNowaCena(pz.get("Wartość"));
				session.save(tabela);
			}//for
            // A single commit covers both the deletes and the inserts, so either both are kept or
            // neither is.
            tx.commit();
            
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (tx != null) {
				tx.rollback();
			}
			return false;
		} finally {
			// If closing the session fails, the error is logged and rethrown, and that exception
			// replaces the boolean result. HibernateException is unchecked, so callers are not
			// forced to catch it.
			try {
				if(session != null && session.isOpen()){ session.close(); }
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
				throw he;
			}
		}
		return true;
	}
	
	/**
	 * Metoda pobiera z bazy pzki dla procesu
	 */
	public static List<PzData> getPzDataForProcess(String processId) {
		Session session = null;
		Query query = null;
		List<PzData> result = null;
		Transaction tx = null;
		try {
			session = HibernateUtil.getSession();
			tx = session.beginTransaction();
			if (session == null)
				throw new Exception("Session is null");
			query = session.createQuery(" from PzData as u where u.processId =:processId");
			query.setParameter("processId", processId);
			// Gives an empty list when the process has no rows. On any exception the error is
			// logged and null is returned, so callers must tell these two cases apart.
			result = query.list();
			tx.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (tx != null) {
				tx.rollback();
			}
		} finally {
			try {
				if (session != null && session.isOpen()) {
					session.close();
				}
			} catch (HibernateException he) {
				log.error(he.getMessage(), he);
				throw he;
			}
		}
		return result;
	}
	
	/**
	 * Metoda pobiera z ifsa pz dla zlomu i nr dostawcy
	 */
	public static List<Map<String, String>> getPzFromIFS(Integration integration, String nrDostawcy, String spolka) {
		// Reads the SQL text from a stored query chosen by the integration's version. Its
		// @nr_dostawcy@ and @spolka@ placeholders are then replaced with the given values as plain
		// text.
		String query = P00031Util.getQueryFromDB("zlom_fak", "Modul PZ, pobranie pz", integration.getIfsVersion());
		//podstawienie parametrow (apostrofy escapowane)
		query = query.replace("@nr_dostawcy@", nrDostawcy.replace("'", "''"));
		// Apostrophes are doubled so each value stays inside its quoted literal; for example, AB'C
		// becomes AB''C. A null supplier number or company throws here, before any connection is
		// opened.
		query = query.replace("@spolka@", spolka.replace("'", "''"));
		Connection connection = null;
		List<Map<String, String>> odp = null;
		try {
			connection = integration.getConnection();
			// Returns null, not an empty list, when getting the connection or running the query
			// throws SQLException or ClassNotFoundException. In every case the connection is then
			// passed to disconnect.
			odp = integration.executeQuery(connection, query);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			log.error(e.getMessage(), e);
		} finally {
			integration.disconnect(connection);
		}
		return odp;
	}

}
