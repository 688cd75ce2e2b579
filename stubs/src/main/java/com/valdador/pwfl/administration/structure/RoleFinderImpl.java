/*
 * Stand-in of the host platform's role finder, on the platform database through Hibernate.
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.hibernate.Session;

import com.talrarex.database.hibernate.HibernateUtil;

public class RoleFinderImpl implements RoleFinder {

    @Override
    public List<Role> findByUserName(String userName) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("select distinct r from Position p join p.roles r where p.user.userName = :login",
                    Role.class).setParameter("login", userName).list();
        }
    }
}
