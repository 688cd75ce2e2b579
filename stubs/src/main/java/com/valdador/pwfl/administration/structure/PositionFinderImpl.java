/*
 * Stand-in of the host platform's position finder, on the platform database through Hibernate.
 * The associations are loaded eagerly, so every relation is navigable after the call.
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.hibernate.Session;

import com.talrarex.database.hibernate.HibernateUtil;

public class PositionFinderImpl implements PositionFinder {

    @Override
    public List<Position> findByUserName(String userName, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from Position p where p.user.userName = :login order by p.id", Position.class)
                    .setParameter("login", userName).list();
        }
    }

    @Override
    public List<Position> findByName(String name, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from Position p where p.name = :name order by p.id", Position.class)
                    .setParameter("name", name).list();
        }
    }

    @Override
    public Position findBySymbol(String symbol, String... relations) {
        return new StructureServiceImpl().getPosition(symbol, relations);
    }
}
