/*
 * Stand-in of the host platform: its settings file (host.properties on the class path),
 * each value overridable by a system property of the same name.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class HostSettings {

    private static Properties properties;

    private HostSettings() {
    }

    public static synchronized Properties load(String resource) {
        Properties p = new Properties();
        try (InputStream in = HostSettings.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                p.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
        for (String key : p.stringPropertyNames()) {
            String override = System.getProperty(key);
            if (override != null) {
                p.setProperty(key, override);
            }
        }
        return p;
    }

    public static synchronized String get(String key) {
        if (properties == null) {
            properties = load("host.properties");
        }
        return properties.getProperty(key);
    }
}
