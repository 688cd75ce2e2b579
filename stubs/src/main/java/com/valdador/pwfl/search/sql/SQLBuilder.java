/*
 * Stand-in of the host platform's native SQL query builder: SQL with named parameters (:name),
 * the result columns (aliases with their types) and the parameter values.
 */
package com.valdador.pwfl.search.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.type.Type;

public class SQLBuilder {

    final String sql;
    final Map<String, Type> scalars = new LinkedHashMap<>();
    final Map<String, Object> parameters = new LinkedHashMap<>();

    public SQLBuilder(String sql) {
        this.sql = sql;
    }

    public void addScalar(String alias, Type type) {
        scalars.put(alias, type);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }
}
