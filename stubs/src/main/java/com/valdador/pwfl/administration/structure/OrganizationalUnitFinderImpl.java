/*
 * Stand-in of the host platform's organizational unit finder, on the platform database through
 * Hibernate. The associations are loaded eagerly, so every relation is navigable after the call.
 */
package com.valdador.pwfl.administration.structure;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;

public class OrganizationalUnitFinderImpl implements OrganizationalUnitFinder {

    @Override
    public List<OrganizationalUnit> findByName(String name, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from OrganizationalUnit o where o.name = :name order by o.id",
                    OrganizationalUnit.class).setParameter("name", name).list();
        }
    }

    @Override
    public List<OrganizationalUnit> findByUserName(String userName, String... relations) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("select distinct o from Position p join p.organizationalUnit o"
                    + " where p.user.userName = :login", OrganizationalUnit.class)
                    .setParameter("login", userName).list();
        }
    }

    @Override
    public List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId) throws OrganizationalUnitNotFoundException {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            if (ouId == null || session.get(OrganizationalUnit.class, ouId) == null) {
                throw new OrganizationalUnitNotFoundException("Organizational unit " + ouId + " not found");
            }
            List<OrganizationalUnit> result = new ArrayList<>();
            List<Long> level = List.of(ouId);
            while (!level.isEmpty()) {
                List<OrganizationalUnit> children = session.createQuery(
                        "from OrganizationalUnit o where o.higherOrganizationalUnit.id in (:ids) order by o.id",
                        OrganizationalUnit.class).setParameterList("ids", level).list();
                result.addAll(children);
                level = new ArrayList<>();
                for (OrganizationalUnit child : children) {
                    level.add(child.getId());
                }
            }
            return result;
        }
    }
}
