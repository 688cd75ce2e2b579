/*
 * Stand-in of the host platform's user finder, on the platform database through Hibernate.
 * The associations of the entities are loaded eagerly, so every relation is navigable after
 * the call.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

import com.talrarex.database.hibernate.HibernateUtil;

public class UserFinderImpl implements UserFinder {

    @Override
    public User findByUserName(String userName, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from User u where u.userName = :login", User.class)
                    .setParameter("login", userName).setMaxResults(1).uniqueResult();
        }
    }

    @Override
    public List<User> findByOU(String ouSymbol) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("select distinct u from User u join u.positions p"
                    + " where p.organizationalUnit.symbol = :symbol and u.active = true", User.class)
                    .setParameter("symbol", ouSymbol).list();
        }
    }

    @Override
    public List<User> findByRoleId(Long roleId) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("select distinct u from User u join u.positions p join p.roles r"
                    + " where r.id = :roleId", User.class)
                    .setParameter("roleId", roleId).list();
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public List<User> findByProperty(String property, Object value, Integer firstResult, Integer maxResults,
            String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            Criteria criteria = session.createCriteria(User.class).add(Restrictions.eq(property, value));
            if (firstResult != null) {
                criteria.setFirstResult(firstResult);
            }
            if (maxResults != null) {
                criteria.setMaxResults(maxResults);
            }
            return criteria.list();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<User> findByCriteria(DetachedCriteria detachedCriteria, Integer firstResult, Integer maxResults,
            boolean distinct) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            Criteria criteria = detachedCriteria.getExecutableCriteria(session);
            if (firstResult != null) {
                criteria.setFirstResult(firstResult);
            }
            if (maxResults != null) {
                criteria.setMaxResults(maxResults);
            }
            if (distinct) {
                criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
            }
            return criteria.list();
        }
    }
}
