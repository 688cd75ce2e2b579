/*
 * Stand-in of the host platform's Hibernate access: one SessionFactory over the platform
 * database (JNDI java:comp/env/PlusWorkflowResource, PostgreSQL, no schema generation) mapping
 * the host entities and, when it is on the class path, the extension's hibernate/p0031.hbm.xml;
 * plus one open Session bound to each thread.
 */
package com.talrarex.database.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQL10Dialect;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

public final class HibernateUtil {

    private static final String DATA_SOURCE = "java:comp/env/PlusWorkflowResource";
    private static final String EXTENSION_MAPPING = "hibernate/p0031.hbm.xml";
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

    private static SessionFactory sessionFactory;

    private HibernateUtil() {
    }

    /** The platform SessionFactory, built on first use (also used by the other host stand-ins). */
    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            Configuration configuration = new Configuration()
                    .setProperty(AvailableSettings.DATASOURCE, DATA_SOURCE)
                    .setProperty(AvailableSettings.DIALECT, PostgreSQL10Dialect.class.getName())
                    .addAnnotatedClass(User.class)
                    .addAnnotatedClass(OrganizationalUnit.class)
                    .addAnnotatedClass(Position.class)
                    .addAnnotatedClass(Role.class);
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if ((loader != null && loader.getResource(EXTENSION_MAPPING) != null)
                    || HibernateUtil.class.getClassLoader().getResource(EXTENSION_MAPPING) != null) {
                configuration.addResource(EXTENSION_MAPPING);
            }
            sessionFactory = configuration.buildSessionFactory();
        }
        return sessionFactory;
    }

    /** The open Session of this thread; a new one when there is none or it was closed. */
    public static Session getSession() {
        Session session = SESSION.get();
        if (session == null || !session.isOpen()) {
            session = getSessionFactory().openSession();
            SESSION.set(session);
        }
        return session;
    }

    /** Closes and unbinds the Session of this thread. */
    public static void closeSession() {
        Session session = SESSION.get();
        SESSION.remove();
        if (session != null && session.isOpen()) {
            session.close();
        }
    }
}
