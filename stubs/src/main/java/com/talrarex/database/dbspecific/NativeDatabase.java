/*
 * Stand-in of the host platform's database-specific SQL. The platform database is PostgreSQL.
 */
package com.talrarex.database.dbspecific;

import host.HostDatabase;
import host.HostSettings;

public abstract class NativeDatabase {

    public static NativeDatabase getImplementation() {
        String url = HostSettings.get("jndi." + HostDatabase.PLATFORM);
        if (url == null || !url.startsWith("jdbc:postgresql:")) {
            throw new IllegalStateException("No database-specific SQL for " + url);
        }
        return new PostgreSql();
    }

    /**
     * A query selecting table_name, column_name of the columns (catalogue aliased c) that may
     * hold user logins, ending inside its WHERE clause so that "and ..." can follow.
     */
    public abstract String getTablesAndColumnsForUsernameChangeQuery();

    private static final class PostgreSql extends NativeDatabase {

        @Override
        public String getTablesAndColumnsForUsernameChangeQuery() {
            // text columns of the process index tables, string process variables, activity
            // assignees, process initiators and the users' own logins
            return "select c.table_name, c.column_name from information_schema.columns c"
                    + " where c.table_schema = current_schema()"
                    + " and c.data_type in ('text', 'character varying', 'character')"
                    + " and (left(c.table_name, 7) = 'pm_idx_'"
                    + " or (c.table_name = 'processdata' and c.column_name = 'variablevaluevchar')"
                    + " or (c.table_name = 'activities' and c.column_name = 'assignedusers')"
                    + " or (c.table_name = 'processes' and c.column_name = 'initiator')"
                    + " or (c.table_name = 'usertable' and c.column_name = 'userid'))";
        }
    }
}
