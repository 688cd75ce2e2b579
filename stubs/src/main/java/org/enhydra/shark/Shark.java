/*
 * Stand-in of the host platform's workflow engine entry point (org.enhydra.shark.Shark):
 * the singleton that hands out the engine configuration (shark.properties), the
 * administration interfaces and transactions on the platform database.
 */
package org.enhydra.shark;

import java.io.File;
import java.util.Properties;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.SharkTransactionImpl;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.AdminInterfaceImpl;

import host.HostSettings;

public class Shark {

    private static Shark instance;

    private final Properties properties;

    private Shark() {
        properties = HostSettings.load("shark.properties");
        // the engine's own web address, where the platform's servlets answer
        if (properties.getProperty("HTTPLink", "").isEmpty()) {
            properties.setProperty("HTTPLink", "http://" + HostSettings.get("http.host") + ":" + HostSettings.get("http.port"));
        }
        // a relative working directory lies under the JVM's temporary directory
        File dir = new File(properties.getProperty("WorkingDirectory", "workflow-host"));
        if (!dir.isAbsolute()) {
            dir = new File(System.getProperty("java.io.tmpdir"), dir.getPath());
        }
        properties.setProperty("WorkingDirectory", dir.getAbsolutePath());
    }

    public static synchronized Shark getInstance() {
        if (instance == null) {
            instance = new Shark();
        }
        return instance;
    }

    /** The engine configuration; the working directory exists once this returns. */
    public Properties getProperties() {
        new File(properties.getProperty("WorkingDirectory")).mkdirs();
        return properties;
    }

    public AdminInterface getAdminInterface() {
        return new AdminInterfaceImpl();
    }

    public SharkTransaction createTransaction() {
        return new SharkTransactionImpl();
    }

    /** The stand-in engine keeps no caches: everything is read from the database each time. */
    public void emptyCaches(SharkTransaction transaction) {
    }

    /** The stand-in engine takes no process locks beyond the transaction's own database locks, which release() frees. */
    public void unlockProcesses(SharkTransaction transaction) {
    }
}
