/*
 * Stand-in of the host platform's web server: an embedded Jetty that deploys the extension's
 * WEB-INF/web.xml (classes from the class path, JSP through apache-jsp) and the IFS SOAP stand-ins.
 * Used by the runner's "serve" command and by tests.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;

import host.ifs.IfsSoapServices;

public final class HostServer {

    private final Server server;
    private final ServerConnector connector;

    /** A server on http.host:http.port of the settings. */
    public HostServer() throws IOException {
        this(HostSettings.get("http.host"), Integer.parseInt(HostSettings.get("http.port")));
    }

    /** A server on host:port; port 0 takes a free port (see {@link #port()}). */
    public HostServer(String host, int port) throws IOException {
        server = new Server();
        server.setStopAtShutdown(true);
        connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        server.addConnector(connector);

        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(webappDirectory().getAbsolutePath());
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        // the JSP engine's scratch directory (javax.servlet.context.tempdir)
        context.setTempDirectory(Files.createTempDirectory("host-jsp").toFile());
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new JspStarter(context));
        // the platform serves the extension's pages inside the logged-in user's session
        context.addFilter(new FilterHolder(new SessionFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        IfsSoapServices.register(context);
        server.setHandler(context);
    }

    public void start() throws Exception {
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Waits until the server stops. */
    public void join() throws InterruptedException {
        server.join();
    }

    /** The port listened on (known after start). */
    public int port() {
        return connector.getLocalPort();
    }

    /** 001_com/src/main/webapp from the repository root, or src/main/webapp from 001_com. */
    private static File webappDirectory() {
        for (String path : new String[] {"001_com/src/main/webapp", "src/main/webapp"}) {
            File dir = new File(path);
            if (new File(dir, "WEB-INF/web.xml").isFile()) {
                return dir;
            }
        }
        throw new IllegalStateException("No 001_com/src/main/webapp/WEB-INF/web.xml under " + new File("").getAbsolutePath());
    }

    /** Runs the JSP engine's initializer when the context starts. */
    private static final class JspStarter extends AbstractLifeCycle {
        private final WebAppContext context;

        JspStarter(WebAppContext context) {
            this.context = context;
        }

        @Override
        protected void doStart() throws Exception {
            ClassLoader old = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            try {
                new JettyJasperInitializer().onStartup(null, context.getServletContext());
            } finally {
                Thread.currentThread().setContextClassLoader(old);
            }
        }
    }

    /** Opens the session a logged-in user has. */
    private static final class SessionFilter implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            ((HttpServletRequest) request).getSession(true);
            chain.doFilter(request, response);
        }

        @Override
        public void destroy() {
        }
    }
}
