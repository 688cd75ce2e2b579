/*
 * Stand-in of the IFS ERP's Oracle database on PostgreSQL: Oracle answers unquoted column names
 * in upper case where PostgreSQL answers them in lower case. Connections of a data source with
 * the setting jndi.<name>.upperCaseNames=true answer a column name that is all lower case in
 * upper case, as Oracle does; quoted aliases (mixed or lower case, "nrPoz", "ilosc") stay as they
 * are: a name written in double quotes in the statement's SQL is answered as written.
 */
package host.jndi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class OracleNames {

    private static final List<Class<?>> WRAPPED = Arrays.asList(Connection.class, CallableStatement.class,
            PreparedStatement.class, Statement.class, ResultSet.class, ResultSetMetaData.class);

    private OracleNames() {
    }

    static Connection wrap(Connection connection) {
        return (Connection) wrap(connection, Connection.class, null);
    }

    /** sql: the statement's SQL text (one holder per statement, its last text), null for a connection. */
    private static Object wrap(Object target, Class<?> type, String[] sql) {
        return Proxy.newProxyInstance(OracleNames.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String name = method.getName();
            if (target instanceof ResultSetMetaData && result instanceof String
                    && (name.equals("getColumnName") || name.equals("getColumnLabel"))) {
                String column = (String) result;
                boolean quoted = sql != null && sql[0] != null && sql[0].contains("\"" + column + "\"");
                return quoted || !column.equals(column.toLowerCase(Locale.ROOT)) ? column : column.toUpperCase(Locale.ROOT);
            }
            String[] text = sql;
            if (target instanceof Connection) {
                text = new String[] {args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null};
            } else if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String) {
                sql[0] = (String) args[0];
            }
            if (result != null && WRAPPED.contains(method.getReturnType())) {
                return wrap(result, method.getReturnType(), text);
            }
            return result;
        });
    }
}
