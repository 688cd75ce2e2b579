/*
 * Stand-in of the host platform's finder factory: a new finder of each kind per call.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinderImpl;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.PositionFinderImpl;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleFinderImpl;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserFinderImpl;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentFinderImpl;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.search.sql.SQLFinderImpl;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinderImpl;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessFinderImpl;

public final class FinderFactory {

    private FinderFactory() {
    }

    public static ActivityFinder getActivityFinder() {
        return new ActivityFinderImpl();
    }

    public static DocumentFinder getDocumentFinder() {
        return new DocumentFinderImpl();
    }

    public static OrganizationalUnitFinder getOrganizationalUnitFinder() {
        return new OrganizationalUnitFinderImpl();
    }

    public static PositionFinder getPositionFinder() {
        return new PositionFinderImpl();
    }

    public static ProcessFinder getProcessFinder() {
        return new ProcessFinderImpl();
    }

    public static RoleFinder getRoleFinder() {
        return new RoleFinderImpl();
    }

    public static SQLFinder getSQLFinder() {
        return new SQLFinderImpl();
    }

    public static UserFinder getUserFinder() {
        return new UserFinderImpl();
    }
}
