package com.velronia.commons.util.database;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton pool of database connections.
 */
public final class ConnectionPool  {

    /**
     * Created by initialize; getInstance returns null until then.
     */
    private static ConnectionPool instance = null;
    private static boolean driverLoaded = true;
    private Hashtable connectionStatus; 
    protected Hashtable connectionInfo;
    private int initialSize;
    private int maxSize;    
    private String url, user, password;
    private int activeCount = 0;
    protected static long idleTimeout = 1800000L;  // 30 minutes in milliseconds  
    private String aliveQuery = "select 'Hello world'";
    /**
     * Held while getConnection scans for and claims a free connection.
     */
    private String mutex = "MutexObject";

    public static ConnectionPool getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the pool. Later calls return the existing pool and ignore every
     * argument, including aliveQuery.
     */
    public static ConnectionPool initialize(String url, String user, String password, String driverClass, int initialSize, int maxSize, String aliveQuery) 
                                        throws ClassNotFoundException, SQLException {
        if (instance==null) {
            instance = new ConnectionPool(url, user, password, driverClass, initialSize, maxSize);
            instance.aliveQuery = aliveQuery;
        }
        return instance;
    }

    /**
     * Creates connection pool. It is better to use it accessed through initialize method. 
     * 
     * @see #initialize(String, String, String, String, int, int, String)
     */
    private ConnectionPool(String url, String user, String password, String driverClass, int initialSize, int maxSize) 
                    throws ClassNotFoundException, SQLException {
        // Loading the driver class by name registers it with DriverManager. ClassNotFoundException
        // propagates to initialize.
        if (driverLoaded) Class.forName(driverClass);
        this.url = url;
        this.user = user;
        this.password = password;
        this.maxSize = maxSize;
        this.initialSize = initialSize;
        connectionStatus = new Hashtable(51);
        connectionInfo = new Hashtable(51);
        // Initial connections are opened before the keep-alive thread starts. An SQLException here
        // aborts construction, so instance stays null.
        createInitialConnections();
        KeepAliveTask task = new KeepAliveTask(this);
        new Thread(task).start();
    }

    private void createInitialConnections() throws SQLException {

        for (int i=0; i<initialSize; i++) {
            Connection connection = DriverManager.getConnection(url, user, password);
            setIsolationLevel(connection); 
            // Boolean.FALSE marks a free connection and Boolean.TRUE one in use.
            connectionStatus.put(connection, Boolean.FALSE);
        }
     }

    /**
     * Returns a free database connection from the pool, creating new connections when none is free.
     * 
     * @see #releaseConnection(Connection)
     * 
     * @param name not used.
     * @return The connection
     */
    public final Connection getConnection(String name) {
        try {
            // Loops until a connection is claimed. When none is free, it opens maxSize new free
            // connections and scans again. Any Throwable, including SQLException, is rethrown
            // unchecked.
            for(;;) {
                
                // Try to get one from the list. See if there are any left over yet
                Enumeration    e        = connectionStatus.keys();  // For checking existing connections in the pool
                int size =  connectionStatus.size();
                LoggingFW.log(10000, this, "Total connection size = " + size);
                synchronized(mutex) {
                    while (e.hasMoreElements()) {
                        Connection aStatement = (Connection) e.nextElement(); // Statement from connection
                        // Check to see if it is in use
                        Boolean tmpInUse = (Boolean) connectionStatus.get(aStatement);
                        // Identity comparison, so only the shared Boolean.FALSE constant marks a
                        // connection as free.
                        if (tmpInUse == Boolean.FALSE) {
                            // See if connection is alive
                            Statement lWorkingStatement = null; 
                            try {                            
                                lWorkingStatement = aStatement.createStatement(); 
                                LoggingFW.log(10000, this, "About to execute alive query: " + aliveQuery);
                                lWorkingStatement.executeQuery(aliveQuery); 
                                LoggingFW.log(10000, this, "Closing statement for alive query.");
                                lWorkingStatement.close();
                            } catch (Exception lEx) { 
                                if (lWorkingStatement != null) lWorkingStatement.close();
                                // A connection that fails the alive query is dropped from both
                                // tables. A new connection is opened and handed out in its place.
                                connectionInfo.remove(aStatement);
                                connectionStatus.remove(aStatement);
                                try {
                                    aStatement.close();
                                } catch (SQLException lCloseEx) {
                                    // The connection is already unusable.
                                }
                                aStatement = DriverManager.getConnection(url, user, password);  
                                setIsolationLevel(aStatement);
                                LoggingFW.log(30000, this, "Reestablishing database connection due to an error. Error: " + lEx.getMessage());  
                            }
                            
                            // Marks the connection in use and records a trace. activeCount counts
                            // handed-out connections and is decremented in releaseConnection.
                            connectionStatus.put(aStatement, Boolean.TRUE);
                            connectionInfo.put(aStatement, new ConnectionTrace(this, 1, null));
                            activeCount++;
                            return aStatement;
                        }
                    }
                }
    
                // Must not have had any left over, Establish a new connection.
                for(int x=0;x<maxSize;x++) {
                    Connection aConnection = DriverManager.getConnection(url, user, password);
                    setIsolationLevel(aConnection); 
                    connectionStatus.put(aConnection, Boolean.FALSE);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }

    }

    /**
     * Returns the connection to connection pool. 
     * 
     * @param connection the connection to be returned to the connection pool.
     */
    public final void releaseConnection(Connection connection) {
         // Return the connection back to the available list.
        Enumeration e = connectionStatus.keys();
        while (e.hasMoreElements()) {
            Connection keyConn = (Connection) e.nextElement(); 
            // Identity comparison, so only the exact object returned by getConnection is freed.
            // For an unknown connection the tables stay unchanged, but activeCount is still
            // decremented.
            if (keyConn == connection) {
                connectionInfo.put(keyConn, new ConnectionTrace(this, 2));
                connectionStatus.put(keyConn, Boolean.FALSE);
                break;
            } 
        }
        synchronized (connectionStatus) {
           activeCount--;
        }
     }

    /**
     * Tries to set the transaction isolation level for the specified connection.
     * 
     * @param connection set isolation level for this connection.
     */
    private static void setIsolationLevel(Connection connection)throws SQLException {
        // Values "0" to "3" select read uncommitted, read committed, repeatable read and
        // serializable. Any other value, including the default USE_DEFAULT, keeps the driver's
        // default.
        String isolationLevel = System.getProperty("dbtran.isolation.level"  , "USE_DEFAULT");
        if      (isolationLevel.equals("0")) connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
        else if (isolationLevel.equals("1")) connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        else if (isolationLevel.equals("2")) connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        else if (isolationLevel.equals("3")) connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked exceptions pass through
        // without being declared or wrapped. The erased cast never fails. The return type lets
        // callers write "throw rethrow(t)", though the method never returns.
        throw (T) thrown;
    }
    
}
