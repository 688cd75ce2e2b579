/*
 * Opens pooled JDBC connections through JNDI, one resource for the IFS database and one for MySQL,
 * then runs SQL text or stored-procedure calls on them and returns the results as string maps.
 * Each successful getConnection or getConnectionMySql raises a static counter, and each disconnect
 * or disconnectMySQL that closes an open connection lowers it, so the counters show connections
 * handed out and not yet closed. executeQuery(String) and the no-connection executeProcedure
 * overloads open their own IFS connection, delegate to the overloads that take a Connection, and
 * disconnect in finally. The checkMany methods start threads that each run one connection check
 * after a random delay.
 */
package com.talrarex.util.Integrations;

import com.valdador.client.integration.Integration;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class IntegrationIFS implements Integration {

    public static Logger log = Logger.getLogger(IntegrationIFS.class);

    public static boolean prodSystem = true;

    /**
     * getIfsVersion returns this static field, so reassigning it changes the version reported by
     * every instance.
     */
    public static String IFS_VERSION = "IFS2003";
    
    /**
     * Count of IFS connections obtained by getConnection minus those closed by disconnect; every
     * change to it happens inside synchronized(IntegrationIFS.class).
     */
    private static int ifsConnectionCounter = 0;
    /**
     * Same count for MySQL connections, changed by getConnectionMySql and disconnectMySQL without
     * a lock.
     */
    private static int mysqlConnectionCounter = 0;
	
	/**
	 * Any exception from connecting or querying is logged and swallowed. The connection is closed
	 * unless disconnect equals "FALSE" ignoring case, so null or any other value closes it, while
	 * "false" leaves it open with the counter still raised.
	 */
	public static void checkIfsConnection(final String sQuery, String disconnect)
	{
		IntegrationIFS integrationIFS = new IntegrationIFS();
		Connection con = null;
		try
		{
			con = integrationIFS.getConnection();

			// The returned rows are discarded; only success or a logged error shows the outcome.
			integrationIFS.executeQuery(con, sQuery);
		
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			if (!"FALSE".equalsIgnoreCase(disconnect))
			{
				integrationIFS.disconnect(con);
			}
		}
	}
	/**
	 * Starts threadcnt threads, each waiting a random time (up to 5 s)
	 * before checking the IFS connection.
	 */
	public static void checkManyIfsConnection(final String sQuery, int threadcnt, String disconnect){
		final String sFQuery = sQuery;
		final String sFdisconnect = disconnect;
		log.debug(Thread.currentThread().getName());
	   for (int i = 0; i < threadcnt; i++){
		  // Threads are named "0" to threadcnt-1, and the method returns right after starting them
		  // without waiting, so results appear only in the log; a threadcnt of zero or less starts
		  // nothing.
		  new Thread("" + i){
			 @Override
			 public void run(){
				 // Math.random() lies in [0,1), so the delay is at least 0 and below 5000 ms;
				 // intValue truncates, e.g. 1234.9 becomes 1234 ms.
				 Double dwait =  (Math.random() * (5000));
				 
				 try {
					 log.info("Sleeping for:" + dwait);
					
					Thread.sleep(dwait.intValue());
				} catch (InterruptedException e) {
					log.error(e.getMessage(),e);
				}
				 log.debug("Thread: " + getName() + " running");
				 checkIfsConnection(sFQuery,sFdisconnect);
			 }
		   }.start();
		} //for
	}
	
	//CONN MYSQL
	public static void checkmySQLConnection(String sQuery, String disconnect)
	{
		Connection con = null;
		try
		{
			IntegrationIFS integrationIFS = new IntegrationIFS();
			// getConnectionMySql is static; the instance is only needed to call executeQuery.
			con = getConnectionMySql();

			integrationIFS.executeQuery(con, sQuery);
		
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			// Same rule as the IFS check: only "FALSE" in any case keeps the connection open.
			if (!"FALSE".equalsIgnoreCase(disconnect))
			{
				disconnectMySQL(con);
			}
		}
	}
	/**
	 * Starts threadcnt threads, each waiting a random time (up to 5 s)
	 * before checking the MySQL connection.
	 */
	public static void checkManymySQLConnection(final String sQuery, int threadcnt, String disconnect){
		final String sFQuery = sQuery;
		final String sFdisconnect = disconnect;
		log.debug(Thread.currentThread().getName());
	   // Same pattern as checkManyIfsConnection, but each thread checks the MySQL resource.
	   for (int i = 0; i < threadcnt; i++){
		  new Thread("" + i){
			 @Override
			 public void run(){
				 Double dwait =  (Math.random() * (5000));
				 
				 try {
					 log.info("Sleeping for:" + dwait);
					Thread.sleep(dwait.intValue());
				} catch (InterruptedException e) {
					log.error(e.getMessage(),e);
				}
				 log.debug("Thread: " + getName() + " running");
				 checkmySQLConnection(sFQuery, sFdisconnect);
			 }
		   }.start();
		} //for
	}
	
    /**
     * Each call builds a new InitialContext and looks up java:comp/env/MySqlZlomrex. Any failure
     * inside the try, including the closed-connection case, is logged and rethrown as SQLException
     * with the original as cause; the counter is raised only after a usable connection is
     * obtained.
     */
    public static Connection getConnectionMySql() throws SQLException,
        ClassNotFoundException {

        log.info("************************* getConnectionMySql() ********************");

            DataSource dataSource;
           
            Connection con = null;

            long nStart = System.currentTimeMillis();

            try {
                InitialContext initialContext = new InitialContext();
                dataSource = (DataSource) initialContext.lookup("java:comp/env/MySqlZlomrex");
                con = dataSource.getConnection();

                // A connection already reported closed becomes an exception, so callers never
                // receive it and the counter is not raised.
                if (con.isClosed()) {
                    throw new Exception("Uzyskane połączenie mySQL jest zamknięte.");
                }
                log.debug("Incressing counter");
                mysqlConnectionCounter++;
                log.debug("Pomyślnie połączono z bazą MySql, hashCode: " + con.hashCode() + ",counter="+mysqlConnectionCounter);
            } catch (Exception e) {
            	log.error(e.getMessage(),e);
            	throw new SQLException(e.getMessage(), e);
            }

        // Elapsed time is computed only when debug logging is on, so the second clock read is
        // skipped otherwise.
        if (log.isDebugEnabled()) {
            long nStop = System.currentTimeMillis();
            log.debug("Connected to mySQL in : " + (new Long(nStop
                    - nStart)));
        }
        return con;
    }
    
    /**
     * Same steps as getConnectionMySql but for java:comp/env/IFSResource; the counter increment is
     * synchronized because checkManyIfsConnection can call this from many threads at once.
     */
    @Override
    public Connection getConnection() throws SQLException,
            ClassNotFoundException {

        log.info("************************* getConnection() ********************");

            DataSource dataSource;
           
            Connection con = null;

            long nStart = System.currentTimeMillis();

            try {
                InitialContext initialContext = new InitialContext();
                dataSource = (DataSource) initialContext.lookup("java:comp/env/IFSResource");
                con = dataSource.getConnection();

                if (con.isClosed()) {
                    throw new Exception("Uzyskane połączenie jest zamknięte.");
                }
                log.debug("Incressing counter");
                synchronized (IntegrationIFS.class) {
                    ifsConnectionCounter++;
                }
                log.debug("Pomyślnie połączono z bazą IFS, hashCode: " + con.hashCode() + ",counter="+ifsConnectionCounter);
            } catch (Exception e) {
            	log.error(e.getMessage(),e);
            	throw new SQLException(e.getMessage(), e);
            }

        if (log.isDebugEnabled()) {
            long nStop = System.currentTimeMillis();
            log.debug("Connected in : " + (new Long(nStop
                    - nStart)));
        }

        return con;
    }

    /**
     * A null or already closed connection only logs a warning and leaves the counter unchanged.
     * Otherwise the counter is lowered before close, so a close that throws still counts as
     * closed; such exceptions are logged, not rethrown.
     */
    @Override
    public void disconnect(Connection conn) {
        log.info("************************* disconnect() ********************");
        long nStart = System.currentTimeMillis();
        try{
        	if (conn == null) {
        		log.warn("Polaczenie, ktore mialo byc zamkniete, jest null'em.");
        	}
        	else if (conn.isClosed()) {
        		log.warn("Polaczenie, ktore mialo byc zamkniete, jest juz zamkniete.");
        		log.warn("Połączenie.hashCode:"+conn.hashCode());
        	}
        	else
        	{
        		synchronized (IntegrationIFS.class) {
        			ifsConnectionCounter--;
        		}
        		log.info("Zamknięto połączenie.hashCode:"+conn.hashCode()+",conter="+ifsConnectionCounter);
        		conn.close();
        	}
        }
      catch(Exception e){
    	  log.error(e.getMessage(),e);
      }
        if (log.isDebugEnabled()) {
            long nStop = System.currentTimeMillis();
            log.debug("Disconnected in : " + (new Long(nStop
                    - nStart)));
        }
    }

    /**
     * MySQL version of disconnect with the same null and closed-connection rules; it is static so
     * it can be called without an instance.
     */
    public static void disconnectMySQL(Connection conn) {
        log.info("************************* disconnect mySQL() ********************");
        long nStart = System.currentTimeMillis();
        try{
        	if (conn == null) {
        		log.warn("Polaczenie mySQL, ktore mialo byc zamkniete, jest null'em.");
        	}
        	else if (conn.isClosed()) {
        		log.warn("Polaczenie mySQL, ktore mialo byc zamkniete, jest juz zamkniete.");
        		log.warn("Połączenie mySQL.hashCode:"+conn.hashCode());
        	}
        	else
        	{
        		mysqlConnectionCounter--;
        		log.info("Zamknięto połączenie mySQL.hashCode:"+conn.hashCode()+",conter="+mysqlConnectionCounter);
        		conn.close();
        	}
        }
      catch(Exception e){
    	  log.error(e.getMessage(),e);
      }
        if (log.isDebugEnabled()) {
            long nStop = System.currentTimeMillis();
            log.debug("Disconnected mySQL in : " + (new Long(nStop
                    - nStart)));
        }
    }
    
    /**
     * 
     * Funkcja łączy się i wykonuje zapytanie, które jest podane jako argument.
     * Następnie zostaje rozłączona. 
     * 
     * 
     */
    @Override
    public List<Map<String,String>> executeQuery(String query){
    	// Starts as an empty list, so a failed connect returns an empty list, not null; SQL errors
    	// are logged here and not rethrown, so callers see the same result as for zero rows.
    	List<Map<String,String>> odp = new ArrayList<Map<String,String>>();
   	 Connection connection=null;
	    try{
	    	 //Ustanowienie połączenia
	        connection = getConnection();
	      //Wykonanie zapytania
	        odp = executeQuery(connection,query);
	    }catch (SQLException e){
	    	log.error(e.getMessage(),e);
	    } catch (ClassNotFoundException e) {
	    	log.error(e.getMessage(),e);
		} finally {
			// Disconnect only when a connection was obtained, which avoids the null warning in
			// disconnect.
			if (connection != null)
			{
	        disconnect(connection);
	    }
	    }
    	return odp;
    }
    
    /**
     * 
     * Funkcja wykonuje dowolne zapytanie, które jest podane jako argument.
     * 
     * 
     */
    @Override
    public List<Map<String,String>> executeQuery(Connection con ,
                                        String query) throws SQLException {

        // Returns an empty list without running anything when the connection is null or closed;
        // the caller keeps ownership of the connection, which is not closed here.
        log.info("************************* executeQuery() ********************");

        long nStart = System.currentTimeMillis();

        Statement stmt = null;
        ResultSet rset = null;
        List<Map<String,String>> results = new ArrayList<Map<String,String>>();

        try {
        	if (con ==null || con.isClosed())
        	{
        		log.debug("Brak połączenia z bazą");
        	}
        	else
        	{
        		log.debug("ExecuteQuery: "+query);
                	// The write path is taken when the trimmed, uppercased text starts with
                	// INSERT, UPDATE or DELETE, or does not start with SELECT while the original
                	// text contains uppercase INSERT or UPDATE. For example "  delete from t" is a
                	// write, while "begin update t ..." in lower case takes the read path. Writes
                	// return an empty list and the affected-row count is dropped.
                	String sHead = query.trim().toUpperCase();
                	if (sHead.startsWith("INSERT") || sHead.startsWith("UPDATE") || sHead.startsWith("DELETE") ||
                			(!sHead.startsWith("SELECT") && (query.contains("INSERT") ||
                			query.contains("UPDATE"))))
                	{
                		stmt = con.createStatement();
                		stmt.executeUpdate(query);
                	}
                	else
                	{                	
                        // The isolation level set here stays on the connection after this call, so
                        // later statements on the same connection also run at READ_UNCOMMITTED.
                        DatabaseMetaData metaData = con.getMetaData();
 
                        if (metaData.supportsTransactionIsolationLevel(
                                Connection.TRANSACTION_READ_UNCOMMITTED)) {
                            // select statements will be visible to
                            // updates in other connections
                            con.setTransactionIsolation(
                                Connection.TRANSACTION_READ_UNCOMMITTED);
                        }
                        
                        stmt = con.createStatement();
                        log.debug("statement created");
                        rset = stmt.executeQuery(query);
                        log.debug("query executed");

                        ResultSetMetaData rsmd = rset.getMetaData();
                        int numColumns = rsmd.getColumnCount();

                        // Each row becomes a HashMap keyed by column name for columns 1 to
                        // numColumns. SQL NULL is stored as "", so it cannot be told apart from an
                        // empty string, and two columns with the same name produce a single key.
                        while (rset.next()) {
                        	Map<String,String> oneRow = new HashMap<String,String>();
                            
                            for (int i=1; i<numColumns+1; i++) {
                            	String columnName = rsmd.getColumnName(i);
                            	// The value is read by name rather than by index i, so a repeated
                            	// column name reads the same matching column both times.
                            	Object obj = rset.getObject(columnName);
                            	String value="";
                            	if(obj!=null)
                            		value = obj.toString();
                            	oneRow.put(columnName, value);
                            }
                            
                            results.add(oneRow);
                        }

                    }
        		}
        	}
		 catch (SQLException e) {
	            // SQL errors are rethrown to the caller; any other exception, such as a
	            // NullPointerException from a null query in trim(), is only logged, and the rows
	            // collected so far are returned.
	            log.error("Blad w momencie wywolywania zapytania:"
	                        + e.getMessage(),e);
	            throw e;
		 }
        catch (Exception e) {
            log.error(e.getMessage(),e);
        }
        
        finally {
            //Statement i ResultSet
            try {
                // The Statement is closed before the ResultSet; a failing close is rethrown, and
                // because it is thrown from finally it replaces any exception from the try.
                if (stmt != null) {
                    stmt.close();
                }
                if (rset != null){
                    rset.close();
                }
            } catch (SQLException e)
            {
            	log.error("Blad w momencie zamykania Statement/ResultSet");
            	throw e;
            }
        }

        if (log.isDebugEnabled()) {

            long nStop = System.currentTimeMillis();

            log.debug("Query executed in : " +
                                (new Long(nStop - nStart)));
        }

        return results;
    }
    
    
    public static HashMap<String, String> executeProcedure(String functionName, ArrayList<Object[]> parameters){
    	// Uses "ifsapp.MPM_PURCHASE_ORDER_API" as the package when none is given.
    	return executeProcedure("ifsapp.MPM_PURCHASE_ORDER_API",functionName, parameters);
    }
    
    public static HashMap<String, String> executeProcedure(String packageName, String functionName, ArrayList<Object[]> parameters){
    	
        log.info("************************* excetueProcedure() *********************");
    	// Stays null when connecting or the call fails, so a null result means failure; the
    	// connection opened here is always closed in finally.
    	HashMap<String, String> out = null; 
    	Connection con = null;
    	 IntegrationIFS integrationIFS = null;
        try {
        	integrationIFS = new IntegrationIFS();
                con = integrationIFS.getConnection();
                out = executeProcedure(packageName, functionName, parameters, con);
        } catch (Exception e) {
        	log.error(e.getMessage(),e);
        }finally {
            if (con != null)
            {
            integrationIFS.disconnect(con);
        }
        }
        return out;
    }
    
    
    
    public static HashMap<String, String> executeProcedure(String functionName, ArrayList<Object[]> parameters, Connection con){
    	// Same default package as the two-argument overload, but the caller's connection is used
    	// and not closed.
    	return executeProcedure("ifsapp.MPM_PURCHASE_ORDER_API", functionName, parameters, con);
    }
    
    
    /**
     * Wywolanie procedury tak jak zdefiniowano w bazie.
     */       
    public static HashMap<String, String> executeProcedure(String packageName, String functionName, ArrayList<Object[]> parameters, Connection con){
    
        log.info("************************* excetueProcedure() ********************");

        // Each parameter is an Object[] whose [1] marks direction: "OUT" in any case makes it an
        // output, anything else an input. [0] holds the input value, or for an output the key
        // under which its result is returned. The connection belongs to the caller.
        long nStart = System.currentTimeMillis();
        
    	CallableStatement cstmt = null;
    	HashMap<String, String> answer = new HashMap<String, String>(); 
    	try {
    		
            //komenda
            String command = "{call ".concat(packageName).concat(".").concat(functionName).concat("(");
            // One placeholder per parameter, separated by commas: three parameters give "{call
            // pkg.fn(?,?,?)}", an empty list gives "{call pkg.fn()}". After the eleventh
            // placeholder (i==10) a newline follows the comma.
            for(int i=0; i<parameters.size(); i++){
            	command = command.concat("?");
            	//jezeli to nie ostatni element listy, to wstaw przecinek
            	if(i!=parameters.size()-1)
            	{
            		command = command.concat(",");
            		//if i==10 then newline
            		if(i==10)
            		{
            			command = command.concat("\n");
            		}
            	}
            }
            command = command.concat(")}");
            log.debug("Command: ".concat(command));
            String full_command = "";
     
            ArrayList<Integer> outNrParam = new ArrayList<Integer>(); 
            
            cstmt = con.prepareCall(command);
          //ustawianie parametrów     
            for(int i=0; i<parameters.size(); i++){
            	Object[] param = parameters.get(i);
            	// param[1] must not be null here. Outputs are registered as VARCHAR so getString
            	// can read them, and their 1-based positions are kept for reading results after
            	// execute.
            	if(param[1].toString().equalsIgnoreCase("OUT")){
            		log.debug("Param "+i+": TYPE=OUT");
            		cstmt.registerOutParameter(i + 1, Types.VARCHAR);
            		
            		
            		full_command = full_command.concat("OUT");
            		full_command = full_command.concat(",");
            		//zapisz nr parametru OUT
            		outNrParam.add(i+1);
	        	}else if(param[0]!=null){
	        		log.debug("Param "+i+" : TYPE=IN, VALUE=".concat(param[0].toString()));

				// Formatting as yyyy-MM-dd and parsing back drops the time of day in the default
				// time zone, so a value at 15:30 is sent as midnight of that day; any failure
				// falls back to setObject.
				if(param[0] instanceof Date)
				{
					                        		
					try
					{//let's try to parse the value as a date
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						
						String dateInString = sdf.format((Date) param[0]);
						
						Date dt = sdf.parse(dateInString);
						java.sql.Date sqlDate = new java.sql.Date(dt.getTime());
						
						cstmt.setDate(i + 1, sqlDate);
						
					} catch (Exception ex1)
					{
						cstmt.setObject(i + 1, param[0]);
					}
					
				} else if(param[0] instanceof BigDecimal)
				{
					// The value is rebuilt from its string form; if that fails, the original
					// object is bound with setObject instead.
					try
					{
						BigDecimal num=new BigDecimal(param[0].toString());
						cstmt.setBigDecimal(i + 1, num);
					}catch (Exception e2)
					{
						log.error(e2.getMessage());
						cstmt.setObject(i + 1, param[0]);
					}					
				} else
				{
					cstmt.setObject(i + 1, param[0]);
				}
				
				full_command = full_command.concat(param[0].toString());
				full_command = full_command.concat(",");
	        	}else{
	        		log.debug("Param "+i+": TYPE=IN, VALUE=".concat("NULL"));
	        		// A null input is bound as an empty string, not with setNull.
	        		cstmt.setObject(i+1, "");
	        		full_command = full_command.concat("NULL");
	        		full_command = full_command.concat(",");
	        	}
            }
			
            cstmt.execute();
            
            //pobranie wyników
            for(int i=0; i<outNrParam.size(); i++){
            	String nameParam = parameters.get(outNrParam.get(i)-1)[0].toString();
            	String odp = cstmt.getString(outNrParam.get(i));
            	if(odp!=null){
            		log.debug("ODP: ".concat(nameParam).concat(" = ").concat(odp));
            	}else{
            		log.debug("ODP: ".concat(nameParam).concat(" = NULL"));
            	}
            	answer.put(nameParam, odp);
            }
            
            } catch (SQLException e) {
                // Any failure returns null instead of a partial map, so callers can tell failure
                // from a procedure with no outputs, which returns an empty map.
                answer = null;
            	log.error(e.getMessage(),e);         
            } catch (Exception e) {
    			answer = null;
    			log.error(e.getMessage(),e);
    		} finally {
                //Statement
                try {
                    // Only the statement is closed; the connection stays open for the caller.
                    if (cstmt != null) {
                        cstmt.close();
                    }
                } catch (SQLException e) {
                	log.error(e.getMessage(),e);
                }
            }
    
            if (log.isDebugEnabled()) {

            	long nStop = System.currentTimeMillis();

                log.debug("Procedure executed in : " +
                                    (new Long(nStop - nStart)));
            }
    	
    	
    	return answer;
    }

    @Override
    public String getIfsVersion() {
        return IFS_VERSION;
    }

}
