/*
 * Stand-in of the host platform's structure service, on the platform database through
 * Hibernate. The associations are loaded eagerly, so every relation is navigable after the call.
 */
package com.valdador.pwfl.administration.structure;

import org.hibernate.Session;

import com.talrarex.database.hibernate.HibernateUtil;

public class StructureServiceImpl implements StructureService {

    @Override
    public OrganizationalUnit getOrganizationalUnit(Long id, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return id == null ? null : session.get(OrganizationalUnit.class, id);
        }
    }

    @Override
    public OrganizationalUnit getOrganizationalUnit(String symbol, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from OrganizationalUnit o where o.symbol = :symbol order by o.id",
                    OrganizationalUnit.class).setParameter("symbol", symbol).setMaxResults(1).uniqueResult();
        }
    }

    @Override
    public Position getPosition(Long id, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return id == null ? null : session.get(Position.class, id);
        }
    }

    @Override
    public Position getPosition(String symbol, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from Position p where p.symbol = :symbol order by p.id", Position.class)
                    .setParameter("symbol", symbol).setMaxResults(1).uniqueResult();
        }
    }
}
