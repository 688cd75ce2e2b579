/*
 * Stand-in of the host platform's process finder: an AND of equalities on the columns of the
 * index table pm_idx_<lower(processDefinitionId)> (keys are variable ids, compared lower-cased),
 * joined with processes; the key "procStateSelect" filters on the process state by its name
 * (e.g. "closed.completed"). Results come in the order the processes were created.
 */
package com.valdador.pwfl.workflow.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.HostDatabase;

public class ProcessFinderImpl implements ProcessFinder {

    public ProcessFinderImpl() {
    }

    @Override
    public List<Process> findByIndexes(String processDefinitionId, Map<String, Object> indexValues) {
        ProcessService service = new ProcessServiceImpl();
        List<Process> processes = new ArrayList<Process>();
        for (String processId : findProcessIdsByIndexes(processDefinitionId, indexValues)) {
            processes.add(service.getProcess(processId));
        }
        return processes;
    }

    @Override
    public List<String> findProcessIdsByIndexes(String processDefinitionId, Map<String, Object> indexValues) {
        String table = ProcessServiceImpl.indexTable(processDefinitionId);
        try (Connection con = HostDatabase.connect(HostDatabase.PLATFORM)) {
            Map<String, String> columns = ProcessServiceImpl.indexColumns(con, table);
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("No index table " + table + " for process definition " + processDefinitionId);
            }
            StringBuilder sql = new StringBuilder("select t.processid from " + ProcessServiceImpl.quote(table)
                    + " t join processes p on p.id = t.processid where 1 = 1");
            List<Object> values = new ArrayList<Object>();
            for (Map.Entry<String, Object> e : indexValues.entrySet()) {
                if (e.getKey().equals("procStateSelect")) {
                    sql.append(" and p.state = ?");
                    values.add(ProcessState.fromStateName(String.valueOf(e.getValue())).getKey());
                    continue;
                }
                String column = e.getKey().toLowerCase(Locale.ROOT);
                if (!columns.containsKey(column)) {
                    throw new IllegalArgumentException(e.getKey() + " is not an index of process definition " + processDefinitionId);
                }
                if (e.getValue() == null) {
                    sql.append(" and t.").append(ProcessServiceImpl.quote(column)).append(" is null");
                } else {
                    sql.append(" and cast(t.").append(ProcessServiceImpl.quote(column)).append(" as text) = ?");
                    values.add(String.valueOf(e.getValue()));
                }
            }
            sql.append(" order by p.oid");
            try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
                List<String> ids = new ArrayList<String>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                    }
                }
                return ids;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot search " + table + ": " + e.getMessage(), e);
        }
    }
}
