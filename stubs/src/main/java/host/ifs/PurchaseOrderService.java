/*
 * Stand-in of the IFS ERP's purchase-order web service (CMpmPurchaseOrderServiceService), the
 * operations 001_com calls: importPurInvoices (stages the load in the IFS stand-in database
 * through the MPM_PURCHASE_ORDER_API functions and imports it), workflowAccepted and releaseOrder
 * (WORKFLOW_ACCEPTED).
 */
package host.ifs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

final class PurchaseOrderService extends SoapServlet {

    private static final long serialVersionUID = 1L;
    private static final String API = "mpm_purchase_order_api.";
    private static final String COMMIT = "TRUE";

    PurchaseOrderService() {
        super("http://cmpmpurchaseorderservice.cmpmpurchaseorder.webservices.draterio.com/");
    }

    @Override
    protected void answer(String operation, Element request, Connection con, StringBuilder response)
            throws SQLException {
        switch (operation) {
        case "importPurInvoices":
            importPurInvoices(required(request, "request"), con, response);
            break;
        case "workflowAccepted":
            workflowAccepted(text(request, "orderno"), integer(request, "type", 0), con, response);
            break;
        case "releaseOrder":
            workflowAccepted(text(request, "orderno"), 1, con, response);
            break;
        default:
            throw new BadRequest("unknown operation " + operation);
        }
    }

    /**
     * Releases (type 1) or cancels (type 0) the purchase order; "Processed" when IFS answers
     * Released or Cancelled, otherwise IFS's message.
     */
    private static void workflowAccepted(String orderNo, int type, Connection con, StringBuilder response)
            throws SQLException {
        if (orderNo == null || orderNo.isEmpty()) {
            throw new BadRequest("element orderno is missing");
        }
        String msg = call(con, API + "workflow_accepted", orderNo, Integer.valueOf(type))[0];
        boolean done = msg != null && (msg.startsWith("Released") || msg.startsWith("Cancelled"));
        element(response, "return", done ? "Processed" : msg);
    }

    /** Stages the load (header, VAT items, postings, receipt matches, payment plan) and imports it. */
    private static void importPurInvoices(Element request, Connection con, StringBuilder response) {
        Element load = required(request, "transfer");
        java.sql.Date voucherDate = date(request, "voucherDate");
        String company = required(load, "company").getTextContent();
        java.sql.Date loadDate = date(load, "loadDate");
        String loadId = null;
        String voucherInfo = null;
        String statusInfo = "Updated";
        String[] result;
        try {
            String[] out = call(con, API + "insert_ext_load_data", company, str(load, "invoiceType"),
                    loadDate != null ? loadDate : new java.sql.Date(System.currentTimeMillis()),
                    text(load, "status", "NEW"), COMMIT);
            loadId = out[0];
            result = failed(out[1]) ? failure("INSERT_EXT_LOAD_DATA", out, 1) : null;
            List<Element> invoices = children(load, "invoices");
            boolean planOnly = !invoices.isEmpty();
            for (Element invoice : invoices) {
                if (result == null) {
                    result = stageInvoice(con, company, loadId, invoice);
                }
                planOnly &= planOnly(invoice);
            }
            if (result == null && !planOnly) {
                java.sql.Date transactionDate = voucherDate;
                if (transactionDate == null && !invoices.isEmpty()) {
                    transactionDate = date(invoices.get(0), "transactionDate");
                }
                // proc_result, load_level_info, load_phase_info, load_key_info, load_status_info,
                // load_err_msg_info, load_ora_msg_info, voucher_info
                out = call(con, API + "import_pur_invoices", company, loadId, transactionDate);
                result = failed(out[0]) ? new String[] {out[4], out[5] == null ? "Import failed" : out[5], out[6], out[7]}
                        : null;
                voucherInfo = out[7];
                statusInfo = out[4];
            }
            // the payment plan rows replace the plan of the posted invoice
            for (Element invoice : invoices) {
                if (result == null && !children(invoice, "paymPlanItems").isEmpty()) {
                    out = call(con, API + "update_payment_plan", company, loadId, str(invoice, "invoiceType"),
                            str(invoice, "invoiceNo"), str(invoice, "identity"));
                    result = failed(out[0]) ? failure("UPDATE_PAYMENT_PLAN", out, 0) : null;
                }
            }
        } catch (SQLException e) {
            result = new String[] {"ERROR", "Import failed", e.getMessage(), null};
        }
        if (result == null) {
            result = new String[] {statusInfo, null, null, voucherInfo};
        }
        // sequence of ImportPurInvoicesResponse: loadId, loadStatusInfo, loadErrMsgInfo, loadOraMsgInfo, voucherInfo
        response.append("<return>");
        element(response, "loadId", loadId);
        element(response, "loadStatusInfo", result[0]);
        element(response, "loadErrMsgInfo", result[1]);
        element(response, "loadOraMsgInfo", result[2]);
        element(response, "voucherInfo", result[3]);
        response.append("</return>");
    }

    /**
     * Stages one invoice; null when every call succeeded, else the answer {status, error, ora, voucher}.
     * An invoice that brings only its payment plan is the posted one: only the plan rows are staged.
     */
    private static String[] stageInvoice(Connection con, String company, String loadId, Element invoice)
            throws SQLException {
        String invoiceNo = str(invoice, "invoiceNo");
        String identity = str(invoice, "identity");
        String invoiceType = str(invoice, "invoiceType");
        String[] out;
        if (!planOnly(invoice)) {
            out = call(con, API + "insert_ext_inv_head_data", company, loadId, invoiceNo, identity,
                    str(invoice, "loadError"), date(invoice, "transactionDate"), invoiceType,
                    date(invoice, "invoiceDate"), date(invoice, "arrivalDate"), date(invoice, "dueDate"),
                    date(invoice, "planPaymentDate"), str(invoice, "payTermId"), str(invoice, "wayPayId"),
                    str(invoice, "currency"), decimal(invoice, "currRate", 8), integer(invoice, "divFactor", 1),
                    str(invoice, "authId"), str(invoice, "creatorsReference"), str(invoice, "text"),
                    str(invoice, "poReference"), str(invoice, "supplierOrderNo"),
                    str(invoice, "ourReference"), str(invoice, "yourReference"),
                    str(invoice, "deliveryTermsDesc"), str(invoice, "shipViaDesc"), str(invoice, "voucherType"),
                    date(invoice, "taxRegisterDate"), str(invoice, "seriesReference"),
                    str(invoice, "numberReference"), str(invoice, "bankAccountNo"), text(invoice, "rowstate", "1"),
                    text(invoice, "status", "NEW"), COMMIT);
            if (failed(out[0])) {
                return failure("INSERT_EXT_INV_HEAD_DATA", out, 0);
            }
        }
        for (Element item : children(invoice, "items")) {
            Integer itemId = integer(item, "itemid", 1);
            out = call(con, API + "insert_ext_inv_item_data", company, loadId, identity, invoiceNo, itemId,
                    str(item, "reference"), str(item, "vatCode"), decimal(item, "netCurrAmount", 2),
                    decimal(item, "netDomAmount", 2), decimal(item, "vatCurrAmount", 2),
                    decimal(item, "vatDomAmount", 2), str(item, "poReference"), date(item, "taxRegisterDate"),
                    str(item, "delivTypeId"), text(item, "rowstate", "1"), text(item, "status", "NEW"), COMMIT);
            if (failed(out[0])) {
                return failure("INSERT_EXT_INV_ITEM_DATA", out, 0);
            }
            for (Element posting : children(item, "postings")) {
                Integer rowId = integer(posting, "rowId", 1);
                out = call(con, API + "insert_ext_inv_post_data", company, loadId, identity, invoiceNo, itemId,
                        rowId, str(posting, "codeA"), str(posting, "codeB"), str(posting, "codeC"),
                        str(posting, "codeD"), str(posting, "codeE"), str(posting, "codeF"),
                        str(posting, "codeG"), str(posting, "codeH"), str(posting, "codeI"),
                        str(posting, "codeJ"), decimal(posting, "quantity", 2), decimal(posting, "currAmount", 2),
                        decimal(posting, "domAmount", 2), str(posting, "autoPostingProcCode"),
                        str(posting, "optionalCode"), str(posting, "text"), text(posting, "rowstate", "1"),
                        text(posting, "status", "NEW"), str(posting, "currCode"), date(posting, "rateDate"),
                        integer(posting, "divFactor", 1), str(posting, "postingType"),
                        integer(posting, "projectActivityId", rowId - 1), COMMIT);
                if (failed(out[0])) {
                    return failure("INSERT_EXT_INV_POST_DATA", out, 0);
                }
            }
        }
        for (Element match : children(invoice, "matchItems")) {
            // an entry the caller could not match carries no order
            if (text(match, "orderNo") == null) {
                continue;
            }
            out = call(con, API + "insert_receipt_match_data", company, loadId, identity, invoiceNo,
                    str(match, "orderNo"), str(match, "lineNo"), str(match, "releaseNo"),
                    str(match, "receiptNo"), str(match, "partNo"), str(match, "receiptReference"),
                    str(match, "description"), str(match, "adviceId"), decimal(match, "matchAmount", 4),
                    decimal(match, "matchQty", 4), decimal(match, "matchPrice", 4), text(match, "status", "NEW"),
                    COMMIT);
            if (failed(out[0])) {
                return failure("INSERT_RECEIPT_MATCH_DATA", out, 0);
            }
        }
        for (Element row : children(invoice, "paymPlanItems")) {
            // a zero-value row of the caller carries no row id
            if (text(row, "payRowId") == null) {
                continue;
            }
            out = call(con, API + "insert_ext_paym_plan_row_data", company, loadId, invoiceType, invoiceNo,
                    identity, text(row, "partyType", "SUPPLIER"), integer(row, "payRowId", 1), date(row, "dueDate"),
                    str(row, "currencyCode"), decimal(row, "currRate", 8), integer(row, "divFactor", 1),
                    decimal(row, "currAmount", 2), str(row, "serieId"), str(row, "authId"),
                    text(row, "authorized", "FALSE"), str(row, "calculateInterest"), text(row, "status", "NEW"),
                    COMMIT);
            if (failed(out[0])) {
                return failure("INSERT_EXT_PAYM_PLAN_ROW_DATA", out, 0);
            }
        }
        return null;
    }

    /** An invoice that brings only its payment plan: the posted invoice whose plan is replaced. */
    private static boolean planOnly(Element invoice) {
        return children(invoice, "items").isEmpty() && !children(invoice, "paymPlanItems").isEmpty();
    }

    private static String[] failure(String function, String[] out, int procResult) {
        return new String[] {"ERROR", function + " failed", reason(out, out[procResult]), null};
    }

}
