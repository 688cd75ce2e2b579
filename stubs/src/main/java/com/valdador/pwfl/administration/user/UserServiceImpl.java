/*
 * Stand-in of the host platform's user service, on the platform database through Hibernate.
 */
package com.valdador.pwfl.administration.user;

import org.hibernate.Session;
import org.hibernate.Transaction;

import com.talrarex.database.hibernate.HibernateUtil;

public class UserServiceImpl implements UserService {

    @Override
    public User getUser(String userName, String... relations) {
        return new UserFinderImpl().findByUserName(userName, relations);
    }

    @Override
    public User getUser(String userName, boolean caseSensitive) {
        if (caseSensitive) {
            return getUser(userName);
        }
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from User u where lower(u.userName) = lower(:login) order by u.id", User.class)
                    .setParameter("login", userName).setMaxResults(1).uniqueResult();
        }
    }

    @Override
    public void updateUser(User user) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            Transaction tx = session.beginTransaction();
            try {
                session.update(user);
                tx.commit();
            } catch (RuntimeException e) {
                tx.rollback();
                throw e;
            }
        }
    }
}
