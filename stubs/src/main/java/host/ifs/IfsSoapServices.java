/*
 * Stand-in of the IFS ERP's two SOAP web services (CMpmPurchaseOrderServiceService and
 * CMpmWorkerCashService): puts them on the host's web server at the addresses of 001_com's WSDL
 * files (src/main/wsdl).
 */
package host.ifs;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class IfsSoapServices {

    /** Path of the services under the server root, as in the WSDL soap:address. */
    public static final String PATH = "/ifs/services/";

    private IfsSoapServices() {
    }

    public static void register(ServletContextHandler context) {
        context.addServlet(new ServletHolder(new PurchaseOrderService()), PATH + "CMpmPurchaseOrderServiceService");
        context.addServlet(new ServletHolder(new WorkerCashService()), PATH + "CMpmWorkerCashService");
    }
}
