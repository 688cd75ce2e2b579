/*
 * Stand-in of the host platform's native SQL finder: runs the builder's SQL on the platform
 * database through a Hibernate native query.
 */
package com.valdador.pwfl.search.sql;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

import com.talrarex.database.hibernate.HibernateUtil;

public class SQLFinderImpl implements SQLFinder {

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public List<Map<String, Object>> find(SQLBuilder builder) {
        try (Session session = HibernateUtil.getSessionFactory().openSession()) {
            NativeQuery<?> query = session.createNativeQuery(builder.sql);
            for (Map.Entry<String, Type> scalar : builder.scalars.entrySet()) {
                query.addScalar(scalar.getKey(), scalar.getValue());
            }
            for (Map.Entry<String, Object> parameter : builder.parameters.entrySet()) {
                if (parameter.getValue() == null) {
                    query.setParameter(parameter.getKey(), null, StandardBasicTypes.STRING);
                } else {
                    query.setParameter(parameter.getKey(), parameter.getValue());
                }
            }
            query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
            return (List<Map<String, Object>>) query.list();
        }
    }
}
