/*
 * Stand-in of the IFS ERP's SOAP web services: what both services share. A SOAP 1.1
 * document/literal request is read with DOM, the operation does its work through the IFS API
 * functions of the IFS stand-in database (java:comp/env/IFSApp9Resource), and the answer is the
 * operation's response element, or a WebServiceException fault for a request that cannot be read.
 */
package host.ifs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import host.HostDatabase;

abstract class SoapServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String DATA_SOURCE = "IFSApp9Resource";

    /** Target namespace of the service's WSDL. */
    private final String namespace;

    SoapServlet(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Does the operation named by the body element and writes the content of its response
     * element (the children of e.g. importPurInvoicesResponse) to response.
     */
    protected abstract void answer(String operation, Element request, Connection con, StringBuilder response)
            throws SQLException;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Element operation;
        try {
            operation = bodyElement(req.getInputStream());
        } catch (Exception e) {
            fault(resp, "Client", "Malformed SOAP request: " + e.getMessage());
            return;
        }
        StringBuilder content = new StringBuilder();
        try (Connection con = HostDatabase.connect(DATA_SOURCE)) {
            answer(operation.getLocalName(), operation, con, content);
        } catch (BadRequest e) {
            fault(resp, "Client", e.getMessage());
            return;
        } catch (SQLException e) {
            fault(resp, "Server", e.getMessage());
            return;
        }
        String name = operation.getLocalName() + "Response";
        write(resp, HttpServletResponse.SC_OK, "<ns2:" + name + " xmlns:ns2=\"" + namespace + "\">" + content
                + "</ns2:" + name + ">");
    }

    private static Element bodyElement(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_NS.equals(envelope.getNamespaceURI())) {
            throw new BadRequest("no SOAP 1.1 envelope");
        }
        Element body = child(envelope, "Body");
        Element operation = body == null ? null : firstChild(body);
        if (operation == null) {
            throw new BadRequest("empty SOAP body");
        }
        return operation;
    }

    private void fault(HttpServletResponse resp, String code, String message) throws IOException {
        write(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "<soapenv:Fault><faultcode>soapenv:" + code
                + "</faultcode><faultstring>" + escape(message) + "</faultstring><detail><ns2:WebServiceException xmlns:ns2=\""
                + namespace + "\"><message>" + escape(message) + "</message></ns2:WebServiceException></detail></soapenv:Fault>");
    }

    private static void write(HttpServletResponse resp, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        resp.setStatus(status);
        resp.setContentType("text/xml; charset=UTF-8");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }

    /** A request the service cannot read: answered with a WebServiceException fault. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    // ---- calls of the IFS API functions (one schema per API package, OUT parameters as result columns)

    /**
     * Runs select * from function(in...) and answers the OUT values in their order, followed by the
     * warning the function raised (or null). Dates are bound
     * with setDate as the IFS2003 path of 001_com binds them; text and numbers as untyped text
     * (stringtype=unspecified), which the database converts to the parameter's type; null (a number
     * or a date the request leaves out) as an untyped NULL.
     */
    static String[] call(Connection con, String function, Object... in) throws SQLException {
        StringBuilder sql = new StringBuilder("select * from ").append(function).append('(');
        for (int i = 0; i < in.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement ps = con.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < in.length; i++) {
                Object value = in[i];
                if (value == null) {
                    ps.setNull(i + 1, Types.VARCHAR);
                } else if (value instanceof java.sql.Date) {
                    ps.setDate(i + 1, (java.sql.Date) value);
                } else if (value instanceof BigDecimal) {
                    ps.setString(i + 1, ((BigDecimal) value).toPlainString());
                } else {
                    ps.setString(i + 1, value.toString());
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException(function + " answered no row");
                }
                // the OUT values, then the warning the function raised (why proc_result is FALSE) or null
                String[] out = new String[rs.getMetaData().getColumnCount() + 1];
                for (int i = 1; i < out.length; i++) {
                    out[i - 1] = rs.getString(i);
                }
                SQLWarning warning = ps.getWarnings();
                out[out.length - 1] = warning == null ? null : warning.getMessage();
                return out;
            }
        }
    }

    /** proc_result "false" or "err" (any case), or none, is a failure. */
    static boolean failed(String procResult) {
        return procResult == null || "false".equalsIgnoreCase(procResult) || "err".equalsIgnoreCase(procResult);
    }

    /** The warning of a call's answer (see call), or the proc_result when there is none. */
    static String reason(String[] out, String procResult) {
        String warning = out[out.length - 1];
        return warning != null ? warning : "proc_result = " + procResult;
    }

    // ---- reading the request (children are unqualified, as in the WSDL schemas)

    static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element required(Element parent, String name) {
        Element e = parent == null ? null : child(parent, name);
        if (e == null) {
            throw new BadRequest("element " + name + " is missing");
        }
        return e;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The element's text, or null when the element is absent. */
    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    /** The text, or def when the element is absent. */
    static String text(Element parent, String name, String def) {
        String s = text(parent, name);
        return s == null ? def : s;
    }

    /** The text, or "" when the element is absent (the IFS2003 path binds a missing text as ""). */
    static String str(Element parent, String name) {
        return text(parent, name, "");
    }

    /** An xs:double element rounded to scale, or null when absent. */
    static BigDecimal decimal(Element parent, String name, int scale) {
        String s = text(parent, name);
        try {
            return s == null ? null : new BigDecimal(s.trim()).setScale(scale, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " is not a number: " + s);
        }
    }

    /** An xs:int, xs:long or xs:double element as a whole number, or def when absent. */
    static Integer integer(Element parent, String name, Integer def) {
        BigDecimal d = decimal(parent, name, 0);
        return d == null ? def : Integer.valueOf(d.intValue());
    }

    /** The date part of an xs:dateTime element (in its own time zone), or null when absent. */
    static java.sql.Date date(Element parent, String name) {
        String s = text(parent, name);
        if (s == null) {
            return null;
        }
        try {
            XMLGregorianCalendar c = DatatypeFactory.newInstance().newXMLGregorianCalendar(s.trim());
            return java.sql.Date.valueOf(LocalDate.of(c.getYear(), c.getMonth(), c.getDay()));
        } catch (Exception e) {
            throw new BadRequest(name + " is not a date: " + s);
        }
    }

    // ---- writing the response

    /** Appends <name>value</name>; nothing when value is null (the element is optional). */
    static void element(StringBuilder out, String name, String value) {
        if (value != null) {
            out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
