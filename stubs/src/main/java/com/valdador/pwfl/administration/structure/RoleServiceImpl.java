/*
 * Stand-in of the host platform's role service, on the platform database through Hibernate.
 */
package com.valdador.pwfl.administration.structure;

import org.hibernate.Session;

import com.talrarex.database.hibernate.HibernateUtil;

public class RoleServiceImpl implements RoleService {

    @Override
    public Role getRole(String packageId, String processDefinitionId, String roleId) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            return session.createQuery("from Role r where r.packageId = :packageId"
                    + " and r.processDefinitionId = :processDefinitionId and r.roleId = :roleId order by r.id", Role.class)
                    .setParameter("packageId", packageId).setParameter("processDefinitionId", processDefinitionId)
                    .setParameter("roleId", roleId).setMaxResults(1).uniqueResult();
        }
    }
}
