/*
 * Stores and loads business-trip records through Hibernate. There are two variants, domestic
 * (kraj) and foreign (zagra), and each has three parts: one basic-data row keyed by the delegation
 * number, plus lists of expense rows and route rows tied to that number. Callers pass String maps
 * and String[][] tables; the save methods copy them into the DbMap entity classes, and the read
 * methods copy entities back into String maps. Apart from the shared logger, the methods keep no
 * state of their own: each one takes a session from HibernateUtil, runs one transaction and closes
 * the session in finally. A save replaces data: the old rows for the number are deleted and
 * flushed, the new rows are inserted, and the whole step commits or rolls back as one. Failures in
 * a save reach the caller, while a read turns a HibernateException into a logged empty map.
 */
package com.talrarex.gwt.delegacje.server;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_kraj_dane_podst;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_kraj_trasa;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_kraj_wydatki;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_zagra_dane_podst;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_zagra_trasa;
import com.talrarex.gwt.delegacje.server.DbMap.DB_del_zagra_wydatki;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * All members are static, so the class is used without an instance. A session lives only in a
 * local variable of one call and is closed before that call returns.
 */
public class Polacznie_z_baza {
    
    /**
     * Logger shared by every method. Info marks entry and success, debug logs the incoming
     * arguments, and error logs failures of rollback and close as well as the original exception.
     */
    public static Logger log = org.apache.log4j.Logger.getLogger(Polacznie_z_baza.class);
    
    /*
     * Rozgraniczenie między sesjami i razem z klasami, które odpowiadają tabelą
     * w bazie na delegacje krajowe i zagraniczne
     * 
     * * */
    
    ///Delegacja - Kraj
    //zapis i odczyt z bazy
    public static void zapis_do_bazy_dane_podstawowe_del_kraj(HashMap<String,String> dane_podstawowe){        
        
        // Replaces the domestic basic-data row whose key is the map's Numer_delegacji value,
        // deleting any old row first and then saving a new entity built from the map. A key absent
        // from the map gives a null field. The debug string on the next line is built even when
        // debug logging is off, so a null map throws NullPointerException there, before any
        // session is opened.
        log.info("zapis_do_bazy_dane_podstawowe_del_kraj");
        log.debug("zapis_do_bazy_dane_podstawowe_del_kraj dane_podstawowe:"+dane_podstawowe.toString());
        Session session = null;
        Transaction tx = null;
        
 
        // Created before the session is opened, but filled only after the delete step below has
        // succeeded.
        DB_del_kraj_dane_podst dane_podst = new DB_del_kraj_dane_podst();
        try {
            session = HibernateUtil.getSession();
	    // Turning a null or closed session into a HibernateException sends it through the outer
	    // catch. tx is still null there, so no rollback is attempted, and the exception is logged
	    // and rethrown.
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
            
	    // Saving runs as one transaction. The existing row is deleted and flushed in this
	    // session first. The new row is then inserted in the same transaction, so if the insert
	    // fails, the delete is rolled back with it.
	    tx = session.beginTransaction();
            //wyszukuje wiersz z numerem delegacji i usuwa dane jeżeli istnieje 
            try{
                // session.get looks the row up by identifier, so the delegation number acts as the
                // primary key. It returns null when no row exists, and in that case only the flush
                // runs.
                String nr_del = dane_podstawowe.get("Numer_delegacji");
                DB_del_kraj_dane_podst row = session.get(DB_del_kraj_dane_podst.class,nr_del);
                if (row != null){
                    session.delete(row);
                }
                // A Hibernate flush normally runs inserts before deletes. Flushing here makes the
                // DELETE reach the database before the save below queues an INSERT with the same
                // key, so the old and new rows never exist at the same time.
                session.flush();
            }catch(Exception ex){
             // Any failure of the delete step, not only HibernateException, is rolled back here
             // and rethrown to the outer catch, so the insert below does not run.
             try {
                    if (tx != null && session.isOpen()) {
                        tx.rollback();   
                    }
            } catch (HibernateException e) {
                    log.error(e.getMessage(), e);
            }
             // Wrapping keeps the original exception as the cause. It also lets the failure match
             // the outer catch, which in this method catches only HibernateException.
             throw new HibernateException(ex);
            }finally
            {
               try {
                // On the normal path the transaction is still active, so the session stays open
                // for the insert. Only after the catch above has rolled back is the session closed
                // here. The outer catch then sees a closed session and skips a second rollback.
                if (session != null && session.isOpen() && !tx.isActive()) {
                    session.close();
                }
                } catch (HibernateException he) {
                    log.error(he.getMessage(), he);
                // A failure while closing is logged and rethrown, and Java lets it replace any
                // exception already leaving the catch above.
                throw he;
                }
            }
            //-------------------------------
            
            dane_podst.setCel(dane_podstawowe.get("Cel_wyjazdu"));
            dane_podst.setData_odjazdu(dane_podstawowe.get("Data_odjazdu"));
            dane_podst.setData_powrotu(dane_podstawowe.get("Data_powrotu"));
            dane_podst.setMiasto_docelowe(dane_podstawowe.get("Miasto_docelowe"));
            // Numer_delegacji is also the identifier of the new entity, so the saved row takes the
            // place of the one deleted above.
            dane_podst.setNr_del(dane_podstawowe.get("Numer_delegacji"));
            dane_podst.setDoby_sr_miejskie(dane_podstawowe.get("Doby_sr_miejskie"));
            dane_podst.setSr_lokomocji(dane_podstawowe.get("Sr_lokomocji"));
            dane_podst.setMarka_pojazdu(dane_podstawowe.get("Marka_pojazdu"));
            dane_podst.setNr_rej(dane_podstawowe.get("Nr_rej"));
            dane_podst.setRachunki_paliwo(dane_podstawowe.get("Rachunki_paliwo"));
            dane_podst.setIlosc_niezap_nocleg(dane_podstawowe.get("Ilosc_niezap_nocleg"));
            dane_podst.setIlosc_sniadan(dane_podstawowe.get("Ilosc_sniadan"));
            dane_podst.setIlosc_obiadow(dane_podstawowe.get("Ilosc_obiad"));
            dane_podst.setIlosc_kolacji(dane_podstawowe.get("Ilosc_kolacji"));
            
            // By now the delete has been flushed in this transaction, so the old row with this
            // number is gone.
            session.save(dane_podst);//zapiusowanie danych delegacji        
	    // The delete and the insert become visible together at this commit. If commit throws a
	    // HibernateException, the outer catch attempts a rollback before rethrowing.
	    tx.commit();
            log.info("zapis_do_bazy_dane_podstawowe_del_kraj finished");
	    }
        catch (HibernateException he) {
            try {
                // If the delete step already rolled back and closed the session, isOpen is false,
                // so no rollback is attempted.
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		// This rethrow is caught by the catch just below, which logs it and throws it on to the
		// caller after the finally block. Exceptions of other types are not
		// caught and reach the caller after the finally block.
		throw he;
            } catch (HibernateException e) {
                // When rollback itself fails, e is the rollback error and is logged together with
                // the original message. Otherwise e is he. In both cases the caller receives the
                // original he.
                log.error(he.getMessage(), e);
                throw he;
            }
        } finally {
            try {
		// Runs on every exit path. HibernateUtil.closeSession is called first. The local session
		// is then closed only if it is still open, so a session that the delete step already
		// closed is not closed again.
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                // A HibernateException while closing is only logged, so the method's own result or
                // exception is left unchanged.
                log.error(he.getMessage(), he);
            }
        }
    }
    /**
     * Replaces all expense rows of delegation nr_del with the rows of wydatki. An empty array
     * leaves the delegation with no expense rows. Each row needs column 0 for Wydatek and column 1
     * for Koszt. A shorter row throws ArrayIndexOutOfBoundsException. The transaction is then
     * rolled back, so the old rows stay, and the exception reaches the caller.
     */
    public static void zapis_do_bazy_wydatki_del_kraj(String[][] wydatki, String nr_del){
        
        log.info("zapis_do_bazy_wydatki_del_kraj");
        log.debug("zapis_do_bazy_wydatki_del_kraj , nr_del:"+nr_del+",dane_podstawowe:"+wydatki.toString());
        Session session = null;
        Transaction tx = null;
 
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            
            
            
            //zanim cokowliwek dodam usun4 wszystkie rekordy o takim numerze delegacj w tabeli wydatki
            //------------------
            try{             
                // Loads every expense entity with this number and deletes each one through the
                // session. With no matching rows the list is empty and nothing is deleted.
                Query query = session.createQuery(" from DB_del_kraj_wydatki as u where u.Nr_del =:nr_del ");
        	query.setParameter("nr_del", nr_del);
                List<DB_del_kraj_wydatki> result = query.list();
                for(int i=0;i<result.size();i++){
                    session.delete(result.get(i));
                }
                // The deletes are flushed here, before any new row is saved, and are committed
                // together with the new rows in one transaction.
                session.flush();
            }catch(Exception ex){
             try {
                    if (tx != null && session.isOpen()) {
                        tx.rollback();   
                    }
            } catch (HibernateException e) {
                    log.error(e.getMessage(), e);
            }
             // The wrapper carries the original exception as its cause. The outer catch for
             // RuntimeException then rolls back only if the session is still open, logs, and
             // rethrows this wrapper.
             throw new HibernateException(ex);
            }finally
            {
               try {
                // This closes the session only after the catch above has rolled back. On success
                // the transaction stays active for the inserts below.
                if (session != null && session.isOpen() && !tx.isActive()) {
                    session.close();
                }
                } catch (HibernateException he) {
                    log.error(he.getMessage(), he);
                throw he;
                }
            }
            //------------------
            
            for(int i=0;i<wydatki.length;i++){
            // Columns beyond index 1 are ignored. Example: {{"Hotel","200"},{"Taxi","35"}} saves
            // two entities, Hotel/200 and Taxi/35, both with this nr_del. A null row throws
            // NullPointerException, which is rolled back like any other runtime error.
            DB_del_kraj_wydatki DBwydatki = new DB_del_kraj_wydatki();
            DBwydatki.setWydatek(wydatki[i][0]);
            DBwydatki.setKoszt(wydatki[i][1]);
            DBwydatki.setNr_del(nr_del);
            session.save(DBwydatki);
            }
            tx.commit();    
            log.info("zapis_do_bazy_wydatki_del_kraj OK");
            
        }
        catch (RuntimeException he) {
            // Catching RuntimeException rather than only HibernateException is what makes an index
            // error in the loop above roll back the earlier delete.
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (RuntimeException e) {
                // e is the rollback failure if there was one, otherwise he itself. The caller
                // always receives he.
                log.error(he.getMessage(), e);
                throw he;
            }
        } finally {
            try {
		// Same close sequence as in every method: HibernateUtil.closeSession, then the local
		// session if it is still open.
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    }
    /**
     * Replaces all domestic route rows of nr_del with the rows of trasa. Columns 0 to 7 of each
     * row go to Wyjazd_miejscowowsc, Wyjazd_data, Wyjazd_godzina, Przyjazd_miejscowowsc,
     * Przyjazd_data, Przyjazd_godzina, Sr_trans and Km. An empty array leaves no route rows. A row
     * shorter than 8 throws ArrayIndexOutOfBoundsException; the transaction is then rolled back so
     * the old rows stay, and the exception reaches the caller. A null trasa throws
     * NullPointerException at the debug log, before any session is opened.
     */
    public static void zapis_do_bazy_trase_del_kraj(String[][] trasa, String nr_del){
        
        log.info("zapis_do_bazy_trase_del_kraj");
        log.debug("zapis_do_bazy_trase_del_kraj , nr_del:"+nr_del+",trasa:"+trasa.toString());
        
        Session session = null;
        Transaction tx = null;
 
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            
            
            
            //zanim cokowliwek dodam usun4 wszystkie rekordy o takim numerze delegacj w tabeli trasa
            //------------------
            try{
                // Same delete-then-flush step as the expense save, applied to the domestic route
                // entity.
                Query query = session.createQuery(" from DB_del_kraj_trasa as u where u.Nr_del =:nr_del ");
        	query.setParameter("nr_del", nr_del);
                List<DB_del_kraj_trasa> result = query.list();
                for(int i=0;i<result.size();i++){
                    session.delete(result.get(i));
                }
                session.flush();
            }catch(Exception ex){
             try {
                    if (tx != null && session.isOpen()) {
                        tx.rollback();   
                    }
            } catch (HibernateException e) {
                    log.error(e.getMessage(), e);
            }
             throw new HibernateException(ex);
            }finally
            {
               try {
                if (session != null && session.isOpen() && !tx.isActive()) {
                    session.close();
                }
                } catch (HibernateException he) {
                    log.error(he.getMessage(), he);
                throw he;
                }
            }
            //------------------
            
            for(int i=0;i<trasa.length;i++){
            // With trasa of length 3, three entities are saved, each carrying nr_del. Column 7
            // fills Km and any further columns are ignored.
            DB_del_kraj_trasa DBtrasa = new DB_del_kraj_trasa();
            DBtrasa.setWyjazd_miejscowowsc(trasa[i][0]);
            DBtrasa.setWyjazd_data(trasa[i][1]);
            DBtrasa.setWyjazd_godzina(trasa[i][2]);
            DBtrasa.setPrzyjazd_miejscowowsc(trasa[i][3]);
            DBtrasa.setPrzyjazd_data(trasa[i][4]);
            DBtrasa.setPrzyjazd_godzina(trasa[i][5]);
            DBtrasa.setSr_trans(trasa[i][6]);
            DBtrasa.setKm(trasa[i][7]);
            DBtrasa.setNr_del(nr_del);
            session.save(DBtrasa);
            }
            tx.commit();    
            
            log.info("zapis_do_bazy_trase_del_kraj OK");
        }
        catch (RuntimeException he) {
            // A failure in the delete step arrives here already rolled back, with the session
            // closed, so only the logging and the rethrow run. A failure in the insert loop or the
            // commit still has an open session and is rolled back here.
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (RuntimeException e) {
                log.error(he.getMessage(), e);
                throw he;
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    
    }
    
    /**
     * Returns the domestic basic data of Nr_del under exactly the keys that
     * zapis_do_bazy_dane_podstawowe_del_kraj reads, so the map can be passed back to be saved. A
     * missing row and a HibernateException both yield an empty map, so an empty result does not
     * tell the two apart.
     */
    public static HashMap<String,String> odczyt_z_bazy_dane_podstawowe_del_kraj(String Nr_del){
        
        log.info("odczyt_z_bazy_dane_podstawowe_del_kraj:"+Nr_del);
        Session session = null;
        Transaction tx = null;
        HashMap<String, String> dane_podst = new HashMap<String, String>();

        DB_del_kraj_dane_podst row;
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
            
	    tx = session.beginTransaction();
            // Lookup by identifier. A null result skips every put and leaves the map empty.
            row = session.get(DB_del_kraj_dane_podst.class,Nr_del);
            if(row != null){
            dane_podst.put("Cel_wyjazdu", row.getCel());
            dane_podst.put("Data_odjazdu", row.getData_odjazdu());
            dane_podst.put("Data_powrotu", row.getData_powrotu());
            dane_podst.put("Miasto_docelowe", row.getMiasto_docelowe());
            dane_podst.put("Numer_delegacji", row.getNr_del());
            dane_podst.put("Doby_sr_miejskie", row.getDoby_sr_miejskie());
            dane_podst.put("Sr_lokomocji", row.getSr_lokomocji());
            dane_podst.put("Marka_pojazdu", row.getMarka_pojazdu());
            dane_podst.put("Nr_rej", row.getNr_rej());
            dane_podst.put("Rachunki_paliwo", row.getRachunki_paliwo());
            dane_podst.put("Ilosc_niezap_nocleg", row.getIlosc_niezap_nocleg());
            dane_podst.put("Ilosc_sniadan", row.getIlosc_sniadan());
            dane_podst.put("Ilosc_obiad", row.getIlosc_obiadow());
            dane_podst.put("Ilosc_kolacji", row.getIlosc_kolacji());
            }          
	    // Nothing was changed, so the commit only ends the transaction before finally closes the
	    // session.
	    tx.commit();
            return dane_podst;
	    }
        catch (HibernateException he) {
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (HibernateException e) {
                log.error(he.getMessage(), e);
                // Unlike in the save methods, the inner catch returns a fresh empty map instead of
                // rethrowing, so a database error shows up only in the log. The finally block
                // still runs after this return.
                return new HashMap<String, String>();
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
        
    }
    /**
     * Flattens the expense rows of Nr_del into one map. liczba_wierszy holds the row count, and
     * row i is stored under koszt+i and wydatek+i. Example: two rows give liczba_wierszy=2 plus
     * koszt0, wydatek0, koszt1 and wydatek1. No rows give only liczba_wierszy=0, while a
     * HibernateException gives a map without liczba_wierszy at all.
     */
    public static HashMap<String,String> odczyt_z_bazy_wydatki_del_kraj(String Nr_del){
        log.info("odczyt_z_bazy_wydatki_del_kraj:"+Nr_del);
        Session session = null;
        Transaction tx = null;
        HashMap<String, String> dane = new HashMap<String, String>();

        
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            // The query has no ordering clause, so index i follows the order the database returns
            // rows in, which need not be the order in which they were saved.
            Query query = session.createQuery(" from DB_del_kraj_wydatki as u where u.Nr_del =:nr_del ");
            query.setParameter("nr_del", Nr_del);
            List<DB_del_kraj_wydatki> result = query.list();
            // Stored before the loop, so the count is present even when there are no rows. A
            // caller can loop from 0 to this value minus one.
            dane.put("liczba_wierszy", String.valueOf(result.size()));
            for(int i=0;i<result.size();i++){
            dane.put("koszt"+i, result.get(i).getKoszt());
            dane.put("wydatek"+i, result.get(i).getWydatek());
            }
            tx.commit();
            return dane;
	    }
        catch (HibernateException he) {
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (HibernateException e) {
                log.error(he.getMessage(), e);
                return new HashMap<String, String> ();
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    }
    /**
     * Flattens the domestic route rows like the expense read: liczba_wierszy, then eight keys per
     * row with the row index appended. For row i, wyjazd_miejscowosc+i through km+i follow the
     * same order as columns 0 to 7 of zapis_do_bazy_trase_del_kraj, so a trasa row can be rebuilt
     * in that order.
     */
    public static HashMap<String,String> odczyt_z_bazy_trasa_del_kraj(String Nr_del){
        log.info("odczyt_z_bazy_trasa_del_kraj:"+Nr_del);
        Session session = null;
        Transaction tx = null;
        HashMap<String, String> dane = new HashMap<String, String>();

        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
            
	    tx = session.beginTransaction();
            Query query = session.createQuery(" from DB_del_kraj_trasa as u where u.Nr_del =:nr_del ");
            query.setParameter("nr_del", Nr_del);
            List<DB_del_kraj_trasa> result = query.list();
            dane.put("liczba_wierszy", String.valueOf(result.size()));
            for(int i=0;i<result.size();i++){
            dane.put("wyjazd_miejscowosc"+i, result.get(i).getWyjazd_miejscowowsc());
            dane.put("wyjazd_data"+i, result.get(i).getWyjazd_data());
            dane.put("wyjazd_godzina"+i, result.get(i).getWyjazd_godzina());
            dane.put("przyjazd_miejscowosc"+i, result.get(i).getPrzyjazd_miejscowowsc());
            dane.put("przyjazd_data"+i, result.get(i).getPrzyjazd_data());
            dane.put("przyjazd_godzina"+i, result.get(i).getPrzyjazd_godzina());
            dane.put("sr_trans"+i, result.get(i).getSr_trans());
            dane.put("km"+i, result.get(i).getKm());
            }
            tx.commit();
            return dane;
	    }
        catch (HibernateException he) {
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (HibernateException e) {
                log.error(he.getMessage(), e);
                return new HashMap<String, String> ();
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
        
    }
    
    //Delegacja - zagranica
    //zapis i odczyt z bazy
    public static void zapis_do_bazy_dane_podstawowe_del_zagra(HashMap<String,String> dane_podstawowe){
        
        // Same replace-by-number sequence as the domestic basic-data save, on the foreign entity.
        // Meal counts come from two key sets: Ilosc_sniadanKraj, Ilosc_obiadKraj and
        // Ilosc_kolacjiKraj fill the _kraj fields, while Ilosc_sniadan, Ilosc_obiad and
        // Ilosc_kolacji fill the _zagra fields. A null map throws NullPointerException at the
        // debug log on the next line.
        log.info("zapis_do_bazy_dane_podstawowe_del_zagra");
        log.debug("zapis_do_bazy_dane_podstawowe_del_zagra ,dane_podstawowe:"+dane_podstawowe.toString());
        
        Session session = null;
        Transaction tx = null;
        
 
        DB_del_zagra_dane_podst dane_podst = new DB_del_zagra_dane_podst();
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            
            //wyszukuje wiersz z numerem delegacji i usuwa dane jeżeli istnieje 
            try{
                String nr_del = dane_podstawowe.get("Numer_delegacji");
                DB_del_zagra_dane_podst row = session.get(DB_del_zagra_dane_podst.class,nr_del);
                if (row != null){
                    session.delete(row);
                }
                // Flushed before the save below for the same reason as in the domestic save:
                // otherwise the INSERT could run ahead of the DELETE for the same key.
                session.flush();
            }catch(Exception ex){
             try {
                    if (tx != null && session.isOpen()) {
                        tx.rollback();   
                    }
            } catch (HibernateException e) {
                    log.error(e.getMessage(), e);
            }
             throw new HibernateException(ex);
            }finally
            {
               try {
                // The session is closed only when the catch above has rolled back, which leaves it
                // open on success for the save below.
                if (session != null && session.isOpen() && !tx.isActive()) {
                    session.close();
                }
                } catch (HibernateException he) {
                    log.error(he.getMessage(), he);
                throw he;
                }
            }
            //-------------------------------
            
            
            

            
            dane_podst.setNr_del(dane_podstawowe.get("Numer_delegacji"));
            dane_podst.setCel(dane_podstawowe.get("Cel_wyjazdu"));
            dane_podst.setData_odjazdu(dane_podstawowe.get("Data_odjazdu"));
            dane_podst.setData_powrotu(dane_podstawowe.get("Data_powrotu"));
            dane_podst.setKraj_docelowy(dane_podstawowe.get("Kraj_docelowy"));
            dane_podst.setMiasto_docelowe(dane_podstawowe.get("Miasto_docelowe"));

            dane_podst.setSr_lokomocji(dane_podstawowe.get("Sr_lokomocji"));
            dane_podst.setMarka_pojazdu(dane_podstawowe.get("Marka_pojazdu"));
            dane_podst.setNr_rej(dane_podstawowe.get("Nr_rej"));
            dane_podst.setRachunki_paliwo(dane_podstawowe.get("Rachunki_paliwo"));

            dane_podst.setDoby_sr_miejskie_kraj(dane_podstawowe.get("Doby_sr_miejskie_kraj"));
            dane_podst.setIlosc_niezap_nocleg_kraj(dane_podstawowe.get("Ilosc_niezap_nocleg_kraj"));

            dane_podst.setIlosc_sniadan_kraj(dane_podstawowe.get("Ilosc_sniadanKraj"));
            dane_podst.setIlosc_obiadow_kraj(dane_podstawowe.get("Ilosc_obiadKraj"));
            dane_podst.setIlosc_kolacji_kraj(dane_podstawowe.get("Ilosc_kolacjiKraj"));

            
            dane_podst.setDoby_sr_miejskie_zagra(dane_podstawowe.get("Doby_sr_miejskie_zagra"));
            dane_podst.setIlosc_niezap_nocleg_zagra(dane_podstawowe.get("Ilosc_niezap_nocleg_zagra"));
            // The map key differs from the field it fills. odczyt_z_bazy_dane_podstawowe_del_zagra
            // writes this field back under the same key.
            dane_podst.setIlosc_niezap_dworzec_zagra(dane_podstawowe.get("Ilosc_miast_bez_dojaz_dworzec"));
            
            dane_podst.setIlosc_sniadan_zagra(dane_podstawowe.get("Ilosc_sniadan"));
            dane_podst.setIlosc_obiadow_zagra(dane_podstawowe.get("Ilosc_obiad"));
            dane_podst.setIlosc_kolacji_zagra(dane_podstawowe.get("Ilosc_kolacji"));
            
            // The new row is inserted within the transaction whose delete was already flushed, so
            // the commit below makes both take effect together.
            session.save(dane_podst);//zapiusowanie danych delegacji        
	    tx.commit();
            
            log.info("zapis_do_bazy_dane_podstawowe_del_zagra OK");
	    }
        catch (HibernateException he) {
            try {
                // This check is false when the delete step already rolled back and closed the
                // session, so no second rollback is attempted.
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (HibernateException e) {
                log.error(he.getMessage(), e);
                throw he;
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    
    }
    /**
     * Replaces all expense rows of delegation nr_del. Each row needs 4 columns: Wydatek, Koszt,
     * Waluta and Data, in that order. A shorter row throws ArrayIndexOutOfBoundsException to the
     * caller and the old rows stay.
     */
    public static void zapis_do_bazy_wydatki_del_zagra(String[][] wydatki, String nr_del){
        
        log.info("zapis_do_bazy_wydatki_del_zagra");
        log.debug("zapis_do_bazy_wydatki_del_zagra nr_del:"+nr_del+",wydatki:"+wydatki.toString());
        Session session = null;
        Transaction tx = null;
 
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            
            
            
            //zanim cokowliwek dodam usun4 wszystkie rekordy o takim numerze delegacj w tabeli wydatki
            //------------------
            try{
                // Removes every foreign expense row of this number before the new rows are
                // written. An empty result deletes nothing.
                Query query = session.createQuery(" from DB_del_zagra_wydatki as u where u.Nr_del =:nr_del ");
        	query.setParameter("nr_del", nr_del);
                List<DB_del_zagra_wydatki> result = query.list();
                for(int i=0;i<result.size();i++){
                    session.delete(result.get(i));
                }
                session.flush();
            }catch(Exception ex){
             try {
                    if (tx != null && session.isOpen()) {
                        tx.rollback();   
                    }
            } catch (HibernateException e) {
                    log.error(e.getMessage(), e);
            }
             throw new HibernateException(ex);
            }finally
            {
               try {
                // The session is closed only after a rollback in the catch above, so it stays open
                // for the inserts on success.
                if (session != null && session.isOpen() && !tx.isActive()) {
                    session.close();
                }
                } catch (HibernateException he) {
                    log.error(he.getMessage(), he);
                throw he;
                }
            }
            //------------------            
            
            
            
            for(int i=0;i<wydatki.length;i++){
            // Row i maps column 0 to Wydatek, 1 to Koszt, 2 to Waluta and 3 to Data. Example:
            // {{"Hotel","120","EUR",d}}, with d a date string, saves one entity with Waluta EUR
            // and this nr_del.
            DB_del_zagra_wydatki DBwydatki = new DB_del_zagra_wydatki();
            DBwydatki.setWydatek(wydatki[i][0]);
            DBwydatki.setKoszt(wydatki[i][1]);
            DBwydatki.setWaluta(wydatki[i][2]);
            DBwydatki.setData(wydatki[i][3]);
            DBwydatki.setNr_del(nr_del);
            session.save(DBwydatki);
            }
            tx.commit();    
            log.info("zapis_do_bazy_wydatki_del_zagra OK");
        }
        catch (RuntimeException he) {
            // Catching RuntimeException covers index errors from the loop above, so they roll back
            // the earlier delete as well.
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (RuntimeException e) {
                log.error(he.getMessage(), e);
                throw he;
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    
    }
    /**
     * Replaces the foreign route rows of nr_del. Each row needs 12 columns, 0 to 11: Wyjazd_kraj,
     * Wyjazd_miejscowowsc, Wyjazd_data, Wyjazd_godzina, Przyjazd_kraj, Przyjazd_miejscowowsc,
     * Przyjazd_data, Przyjazd_godzina, Sr_trans, Km, Data_przekroczenia_granicy and
     * Godzina_przekroczenia_granicy. A domestic-style row of 8 columns fails at index 8 with
     * ArrayIndexOutOfBoundsException. The transaction is then rolled back so the old rows stay,
     * and the exception reaches the caller.
     */
    public static void zapis_do_bazy_trase_del_zagra(String[][] trasa, String nr_del){
        
        log.info("zapis_do_bazy_trase_del_zagra");
        log.debug("zapis_do_bazy_trase_del_zagra nr_del:"+nr_del+",trasa:"+trasa.toString());
        Session session = null;
        Transaction tx = null;
 
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            
            
            
            //zanim cokowliwek dodam usun4 wszystkie rekordy o takim numerze delegacj w tabeli trasa
            //------------------
            try{
                Query query = session.createQuery(" from DB_del_zagra_trasa as u where u.Nr_del =:nr_del ");
        	query.setParameter("nr_del", nr_del);
                List<DB_del_zagra_trasa> result = query.list();
                for(int i=0;i<result.size();i++){
                    session.delete(result.get(i));
                }
                session.flush();
            }catch(Exception ex){
             try {
                    if (tx != null && session.isOpen()) {
                        tx.rollback();   
                    }
            } catch (HibernateException e) {
                    log.error(e.getMessage(), e);
            }
             throw new HibernateException(ex);
            }finally
            {
               try {
                // The session stays open on success and is closed here only once the catch above
                // has rolled back.
                if (session != null && session.isOpen() && !tx.isActive()) {
                    session.close();
                }
                } catch (HibernateException he) {
                    log.error(he.getMessage(), he);
                throw he;
                }
            }
            //------------------
            
            for(int i=0;i<trasa.length;i++){
            // Compared with the domestic layout, country columns are inserted at 0 and 4, which
            // shifts every later column. For example, Km sits at column 9 here but at column 7 in
            // the domestic layout.
            DB_del_zagra_trasa DBtrasa = new DB_del_zagra_trasa();
            DBtrasa.setWyjazd_kraj(trasa[i][0]);
            DBtrasa.setWyjazd_miejscowowsc(trasa[i][1]);
            DBtrasa.setWyjazd_data(trasa[i][2]);
            DBtrasa.setWyjazd_godzina(trasa[i][3]);
            DBtrasa.setPrzyjazd_kraj(trasa[i][4]);
            DBtrasa.setPrzyjazd_miejscowowsc(trasa[i][5]);
            DBtrasa.setPrzyjazd_data(trasa[i][6]);
            DBtrasa.setPrzyjazd_godzina(trasa[i][7]);
            DBtrasa.setSr_trans(trasa[i][8]);
            DBtrasa.setKm(trasa[i][9]);
            
            // Columns 10 and 11 have no counterpart in the domestic route layout; they come back
            // from the read method as data_pg and godzina_pg.
            DBtrasa.setData_przekroczenia_granicy(trasa[i][10]);
            DBtrasa.setGodzina_przekroczenia_granicy(trasa[i][11]);
            DBtrasa.setNr_del(nr_del);
            session.save(DBtrasa);
            }
            tx.commit();    
            log.info("zapis_do_bazy_trase_del_zagra OK");
        }
        catch (RuntimeException he) {
            // e is the rollback failure if there was one, otherwise he itself. In either case he
            // is rethrown to the caller.
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (RuntimeException e) {
                log.error(he.getMessage(), e);
                throw he;
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    
    
    }
    
    /**
     * Returns every key that zapis_do_bazy_dane_podstawowe_del_zagra reads, under the same names,
     * plus Ilosc_zap_wyzywienie_kraj. A missing row and a HibernateException both yield an empty
     * map.
     */
    public static HashMap<String,String> odczyt_z_bazy_dane_podstawowe_del_zagra(String Nr_del){
        
        log.info("odczyt_z_bazy_dane_podstawowe_del_zagra");
        log.debug("odczyt_z_bazy_dane_podstawowe_del_zagra nr_del:"+Nr_del);
        Session session = null;
        HashMap<String, String> dane_podst = new HashMap<String, String>();
        Transaction tx = null;
        DB_del_zagra_dane_podst row;
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            
           
            // Lookup by identifier. A null result leaves the map empty, yet the commit still runs.
            row = session.get(DB_del_zagra_dane_podst.class,Nr_del);
            if(row != null){
            dane_podst.put("Cel_wyjazdu", row.getCel());
            dane_podst.put("Data_odjazdu", row.getData_odjazdu());
            dane_podst.put("Data_powrotu", row.getData_powrotu());
            dane_podst.put("Kraj_docelowy", row.getKraj_docelowy());
            dane_podst.put("Miasto_docelowe", row.getMiasto_docelowe());
            dane_podst.put("Numer_delegacji", row.getNr_del());
            dane_podst.put("Sr_lokomocji", row.getSr_lokomocji());
            dane_podst.put("Marka_pojazdu", row.getMarka_pojazdu());
            dane_podst.put("Nr_rej", row.getNr_rej());
            dane_podst.put("Rachunki_paliwo", row.getRachunki_paliwo());

            dane_podst.put("Doby_sr_miejskie_kraj", row.getDoby_sr_miejskie_kraj());
            dane_podst.put("Ilosc_niezap_nocleg_kraj", row.getIlosc_niezap_nocleg_kraj());
            dane_podst.put("Ilosc_zap_wyzywienie_kraj", row.getIlosc_zap_wyzywienie_kraj());

            dane_podst.put("Doby_sr_miejskie_zagra", row.getDoby_sr_miejskie_zagra());
            dane_podst.put("Ilosc_niezap_nocleg_zagra", row.getIlosc_niezap_nocleg_zagra());
            // Stored under the map key used by the save method, not under the field name, so a
            // read-then-save round trip keeps the value.
            dane_podst.put("Ilosc_miast_bez_dojaz_dworzec", row.getIlosc_niezap_dworzec_zagra());
            dane_podst.put("Ilosc_sniadan", row.getIlosc_sniadan_zagra());
            dane_podst.put("Ilosc_obiad", row.getIlosc_obiadow_zagra());
            dane_podst.put("Ilosc_kolacji", row.getIlosc_kolacji_zagra());
            dane_podst.put("Ilosc_sniadanKraj", row.getIlosc_sniadan_kraj());
            dane_podst.put("Ilosc_obiadKraj", row.getIlosc_obiadow_kraj());
            dane_podst.put("Ilosc_kolacjiKraj", row.getIlosc_kolacji_kraj());
            
            }

	    tx.commit();
            return dane_podst;
	    }
        catch (HibernateException he) {
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (HibernateException e) {
                log.error(he.getMessage(), e);
                // A HibernateException is only logged and the caller receives an empty map. Other
                // runtime exceptions are not caught and reach the caller.
                return new HashMap<String, String>();
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
        
    }
    /**
     * Like the domestic expense read, but with four keys per row: koszt+i, wydatek+i, waluta+i and
     * data+i, plus liczba_wierszy. Example: one row gives liczba_wierszy=1, koszt0, wydatek0,
     * waluta0 and data0.
     */
    public static HashMap<String,String> odczyt_z_bazy_wydatki_del_zagra(String Nr_del){
        
        log.info("odczyt_z_bazy_wydatki_del_zagra");
        log.debug("odczyt_z_bazy_wydatki_del_zagra nr_del:"+Nr_del);
        Session session = null;
        Transaction tx = null;
        HashMap<String, String> dane = new HashMap<String, String>();

        
        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
	    tx = session.beginTransaction();
            Query query = session.createQuery(" from DB_del_zagra_wydatki as u where u.Nr_del =:nr_del ");
            query.setParameter("nr_del", Nr_del);
            List<DB_del_zagra_wydatki> result = query.list();
            // Present whenever the query succeeds, including 0 for no rows, which lets the caller
            // tell no rows apart from a failed read.
            dane.put("liczba_wierszy", String.valueOf(result.size()));
            for(int i=0;i<result.size();i++){
            dane.put("koszt"+i, result.get(i).getKoszt());
            dane.put("wydatek"+i, result.get(i).getWydatek());
            dane.put("waluta"+i, result.get(i).getWaluta());
            dane.put("data"+i, result.get(i).getData());

            }
            tx.commit();
            return dane;
	    }
        catch (HibernateException he) {
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (HibernateException e) {
                // Any exception after the puts, such as a failed commit, also discards the partly
                // filled map and returns a new empty one.
                log.error(he.getMessage(), e);
                return new HashMap<String, String> ();
            }
        } finally {
            try {
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    
    
    
    
    }
    /**
     * Flattens the foreign route rows: liczba_wierszy, plus twelve keys per row in the same order
     * as columns 0 to 11 of zapis_do_bazy_trase_del_zagra. Example: for one row the keys run from
     * wyjazd_kraj0 to godzina_pg0.
     */
    public static HashMap<String,String> odczyt_z_bazy_trasa_del_zagra(String Nr_del){
        
        log.info("odczyt_z_bazy_trasa_del_zagra");
        log.debug("odczyt_z_bazy_trasa_del_zagra nr_del:"+Nr_del);
        Session session = null;
        Transaction tx = null;
        HashMap<String, String> dane = new HashMap<String, String>();

        try {
            session = HibernateUtil.getSession();
	    if (session == null || !session.isOpen()){
		throw new HibernateException("Sesja jest null lub zamknieta!");
	    }
            
	    tx = session.beginTransaction();
            // No ordering clause, so row indexes follow the order the database returns rows in.
            Query query = session.createQuery(" from DB_del_zagra_trasa as u where u.Nr_del =:nr_del ");
            query.setParameter("nr_del", Nr_del);
            List<DB_del_zagra_trasa> result = query.list();
            dane.put("liczba_wierszy", String.valueOf(result.size()));
            for(int i=0;i<result.size();i++){
            dane.put("wyjazd_kraj"+i, result.get(i).getWyjazd_kraj());    
            dane.put("wyjazd_miejscowosc"+i, result.get(i).getWyjazd_miejscowowsc());
            dane.put("wyjazd_data"+i, result.get(i).getWyjazd_data());
            dane.put("wyjazd_godzina"+i, result.get(i).getWyjazd_godzina());
            dane.put("przyjazd_kraj"+i, result.get(i).getPrzyjazd_kraj());
            dane.put("przyjazd_miejscowosc"+i, result.get(i).getPrzyjazd_miejscowowsc());
            dane.put("przyjazd_data"+i, result.get(i).getPrzyjazd_data());
            dane.put("przyjazd_godzina"+i, result.get(i).getPrzyjazd_godzina());
            dane.put("sr_trans"+i, result.get(i).getSr_trans());
            dane.put("km"+i, result.get(i).getKm());
            // The two border-crossing values use the short key prefixes data_pg and godzina_pg,
            // which differ from the getter names.
            dane.put("data_pg"+i, result.get(i).getData_przekroczenia_granicy());
            dane.put("godzina_pg"+i, result.get(i).getGodzina_przekroczenia_granicy());
            }
            tx.commit();
            return dane;
	    }
        catch (HibernateException he) {
            try {
                if (tx != null && session.isOpen()) {
		    tx.rollback();
		}
		throw he;
            } catch (HibernateException e) {
                // Even when rollback fails, this path returns an empty map; the rollback error is
                // passed to the log as e.
                log.error(he.getMessage(), e);
                return new HashMap<String, String> ();
            }
        } finally {
            try {
		// Runs after either return above: HibernateUtil.closeSession, then the local session if it
		// is still open.
		HibernateUtil.closeSession();
		if (session != null && session.isOpen()) {
		    session.close();
		}
            } catch (HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
        
    }
    
}
