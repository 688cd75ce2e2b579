/*
 * Stand-in of the IFS ERP's Oracle database on PostgreSQL: Oracle answers unquoted column names
 * in upper case where PostgreSQL answers them in lower case. Connections of a data source with
 * the setting jndi.<name>.upperCaseNames=true answer a column name that is all lower case in
 * upper case, as Oracle does; quoted mixed-case aliases stay as they are.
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
        return (Connection) wrap(connection, Connection.class);
    }

    private static Object wrap(Object target, Class<?> type) {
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
                return column.equals(column.toLowerCase(Locale.ROOT)) ? column.toUpperCase(Locale.ROOT) : column;
            }
            if (result != null && WRAPPED.contains(method.getReturnType())) {
                return wrap(result, method.getReturnType());
            }
            return result;
        });
    }
}
