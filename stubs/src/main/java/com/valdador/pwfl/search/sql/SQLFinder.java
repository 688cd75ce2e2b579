/*
 * Stand-in of the host platform's native SQL finder (queries on the platform database).
 */
package com.valdador.pwfl.search.sql;

import java.util.List;
import java.util.Map;

public interface SQLFinder {

    /** The rows of the query, each as alias -> value; empty when there are none. */
    List<Map<String, Object>> find(SQLBuilder builder);
}
