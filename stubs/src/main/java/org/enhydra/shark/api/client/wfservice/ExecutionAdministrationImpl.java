/*
 * Stand-in of the host workflow engine's execution administration: connect logs in a user of
 * the platform's user table (usertable.userid; the stand-in keeps no passwords), after which
 * processes and activities are handed out by id.
 */
package org.enhydra.shark.api.client.wfservice;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.SharkTransactionImpl;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityImpl;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfProcessImpl;

public class ExecutionAdministrationImpl implements ExecutionAdministration {

    private String user;

    @Override
    public void connect(SharkTransaction transaction, String user, String password, String engineName, String scope)
            throws BaseException {
        try (PreparedStatement ps = ((SharkTransactionImpl) transaction).getConnection()
                .prepareStatement("select 1 from usertable where userid = ?")) {
            ps.setString(1, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new BaseException("Unknown user: " + user);
                }
            }
        } catch (SQLException e) {
            throw new BaseException("Cannot connect " + user + ": " + e.getMessage(), e);
        }
        this.user = user;
    }

    /**
     * Any process or activity id is wrapped here without a database lookup, whereas the real
     * engine looks the instance up when it is asked for it.
     */
    @Override
    public WfActivity getActivity(SharkTransaction transaction, String processId, String activityId)
            throws BaseException {
        checkConnected();
        return new WfActivityImpl(processId, activityId);
    }

    @Override
    public WfProcess getProcess(SharkTransaction transaction, String processId) throws BaseException {
        checkConnected();
        return new WfProcessImpl(processId);
    }

    private void checkConnected() throws BaseException {
        if (user == null) {
            throw new BaseException("Not connected");
        }
    }
}
