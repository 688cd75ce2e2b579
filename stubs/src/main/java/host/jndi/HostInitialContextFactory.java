/*
 * Stand-in of the host's JNDI: java:comp/env/<name> answers a DataSource built from the
 * setting jndi.<name> of host.properties. Anything else may be bound at run time.
 */
package host.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class HostInitialContextFactory implements InitialContextFactory {

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return new HostContext(environment);
    }
}
