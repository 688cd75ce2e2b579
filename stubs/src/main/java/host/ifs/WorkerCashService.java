/*
 * Stand-in of the IFS ERP's worker-cash web service (CMpmWorkerCashService), the operation 001_com
 * calls: importMixPayment stages the mixed payment (header, lump sums, their ledger transactions and
 * manual postings) in the IFS stand-in database through the MPM_WORKER_CASH_ADVANCE_API functions
 * and imports it.
 */
package host.ifs;

import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Answers only importMixPayment; any other operation name, a missing request, payment or company
 * element, or an unreadable number or date is thrown as BadRequest and so becomes a Client fault.
 * The payment header is inserted first, and the first column it returns is the load id that every
 * later call reuses. Each element under sums is then staged with its transactions and postings,
 * all tied to its lumpSumTransNo. The first failing call stops further staging and skips the
 * import, and that call's name and reason fill the answer. An SQLException is answered as a FALSE
 * procResult inside the return element, not as a fault.
 */
final class WorkerCashService extends SoapServlet {

    private static final long serialVersionUID = 1L;
    private static final String API = "mpm_worker_cash_advance_api.";
    private static final String COMMIT = "TRUE";

    WorkerCashService() {
        super("http://cmpmworkercash.webservices.draterio.com/");
    }

    @Override
    protected void answer(String operation, Element request, Connection con, StringBuilder response) {
        if (!"importMixPayment".equals(operation)) {
            throw new BadRequest("unknown operation " + operation);
        }
        Element req = required(request, "request");
        Element payment = required(req, "payment");
        String company = required(payment, "company").getTextContent();
        // {procResult, loadStatusInfo, loadErrMsgInfo, loadOraMsgInfo, voucherInfo}
        String[] result;
        try {
            String[] out = call(con, API + "insert_mix_paym_data", company, str(payment, "statementNo"),
                    date(payment, "mixedPaymentDate"), decimal(payment, "openingBalance", 2),
                    decimal(payment, "closingBalance", 2), decimal(payment, "openBalAccCurr", 2),
                    decimal(payment, "closeBalAccCurr", 2), decimal(payment, "currencyRate", 8),
                    integer(payment, "divFactor", 1), str(payment, "voucherNoRef"), str(payment, "userGroupRef"),
                    date(payment, "voucherDateRef"), str(payment, "voucherTypeRef"), str(payment, "voucherText"),
                    str(payment, "balanceMethod"), str(payment, "currency"), str(payment, "currencyType"),
                    str(payment, "shortName"), text(payment, "status", "NEW"), COMMIT);
            String loadId = out[0];
            result = failed(out[1]) ? failure("INSERT_MIX_PAYM_DATA", out, 1) : null;
            for (Element sum : children(payment, "sums")) {
                if (result != null) {
                    break;
                }
                result = stageLumpSum(con, company, loadId, sum);
            }
            if (result == null) {
                // new_mixed_payment_id, proc_result, load_level_info, load_phase_info, load_key_info,
                // load_status_info, load_err_msg_info, load_ora_msg_info, voucher_info
                out = call(con, API + "import_mix_payments", company, loadId, COMMIT, text(req, "doApprove", "TRUE"));
                boolean failed = failed(out[1]);
                result = new String[] {out[1], out[5], failed ? (out[6] == null ? "Import failed" : out[6]) : null,
                        out[7], out[8]};
            }
        } catch (SQLException e) {
            result = new String[] {"FALSE", "ERROR", "Import failed", e.getMessage(), null};
        }
        // sequence of ImportMixPaymentResponse: procResult, loadStatusInfo, loadErrMsgInfo, loadOraMsgInfo, voucherInfo
        response.append("<return>");
        element(response, "procResult", result[0]);
        element(response, "loadStatusInfo", result[1]);
        element(response, "loadErrMsgInfo", result[2]);
        element(response, "loadOraMsgInfo", result[3]);
        element(response, "voucherInfo", result[4]);
        response.append("</return>");
    }

    /** Stages one lump sum with its transactions and postings; null when every call succeeded. */
    private static String[] stageLumpSum(Connection con, String company, String loadId, Element sum)
            throws SQLException {
        Integer rowNo = integer(sum, "lumpSumTransNo", 1);
        String[] out = call(con, API + "insert_mix_paym_lump_sum_data", company, loadId, rowNo,
                date(sum, "lumpSumTransDate"), decimal(sum, "currencyRate", 8), integer(sum, "divFactor", 1),
                decimal(sum, "currAmount", 2), decimal(sum, "domAmount", 2), decimal(sum, "cashAccAmount", 2),
                str(sum, "text"), str(sum, "completelyMatched"), decimal(sum, "unmatchedAmount", 2),
                str(sum, "orderId"), str(sum, "mixedPaymentTransType"), str(sum, "wayId"), str(sum, "identity"),
                str(sum, "partyType"), str(sum, "currency"), decimal(sum, "prelProjectActivityId", 0),
                str(sum, "prelCodeA"), str(sum, "prelCodeB"), str(sum, "prelCodeC"), str(sum, "prelCodeD"),
                str(sum, "prelCodeE"), str(sum, "prelCodeF"), str(sum, "prelCodeG"), str(sum, "prelCodeH"),
                str(sum, "prelCodeI"), str(sum, "prelCodeJ"), str(sum, "ledgerItemSeriesId"),
                str(sum, "ledgerItemId"), decimal(sum, "ledgerItemVersion", 0), decimal(sum, "proposalId", 0),
                str(sum, "paymentInAdvance"), str(sum, "orderReference"), str(sum, "vatCode"),
                decimal(sum, "vatCurrAmount", 2), decimal(sum, "vatDomAmount", 2), decimal(sum, "pwiId", 0),
                str(sum, "orderItemId"), str(sum, "cashDocPrinted"), str(sum, "cashDocIdentity"),
                str(sum, "cashDocCancel"), decimal(sum, "cancelCurrAmount", 2), decimal(sum, "cancelAmount", 2),
                str(sum, "cashDocSeriesId"), str(sum, "cashDocNo"), str(sum, "isNew"), str(sum, "onAccountSeriesId"),
                str(sum, "onAccountSeriesNo"), str(sum, "onAccountSeriesNo2"), decimal(sum, "onAccountVersion", 0),
                date(sum, "planDueDate"), text(sum, "status", "NEW"), COMMIT);
        if (failed(out[1])) {
            return failure("INSERT_MIX_PAYM_LUMP_SUM_DATA", out, 1);
        }
        for (Element t : children(sum, "transactions")) {
            out = call(con, API + "insert_mix_pay_ledg_trans_data", company, loadId, rowNo, str(t, "orderId"),
                    decimal(t, "currAmount", 2), decimal(t, "domAmount", 2), decimal(t, "currRate", 8),
                    integer(t, "divFactor", 1), decimal(t, "discCurrAmount", 2), decimal(t, "writeOffCurrAmount", 2),
                    decimal(t, "writeOffDomAmount", 2), str(t, "printWriteOffNotice"), str(t, "parkedPayType"),
                    str(t, "identity"), str(t, "partyType"), str(t, "ledgerItemSeriesId"), str(t, "ledgerItemId"),
                    decimal(t, "ledgerItemVersion", 0), str(t, "writeOffCode"), str(t, "currency"),
                    str(t, "automaticPaymentType"), str(t, "orderItemId"), decimal(t, "paymentAmount", 2),
                    str(t, "note"), str(t, "newDiffItem"), str(t, "vatCode"), str(t, "payTermId"),
                    str(t, "differenceCode"), str(t, "generateDiffNotice"), decimal(t, "installmentId", 0),
                    str(t, "payerIdentity"), str(t, "paymentInAdvance"), str(t, "recurentId"),
                    str(t, "recurentItemId"), str(t, "onAccountSeriesId"), str(t, "onAccountSeriesNo"),
                    text(t, "status", "NEW"), COMMIT);
            if (failed(out[1])) {
                return failure("INSERT_MIX_PAY_LEDG_TRANS_DATA", out, 1);
            }
        }
        for (Element p : children(sum, "postings")) {
            out = call(con, API + "insert_mix_pay_man_post_data", company, loadId, rowNo, rowNo, "NGT",
                    decimal(p, "currAmount", 2), decimal(p, "domAmount", 2), "", "TAXRECEIVED", "", "", 0, 0, "",
                    str(p, "codeA"), str(p, "codeB"), str(p, "codeC"), str(p, "codeD"), str(p, "codeE"),
                    str(p, "codeF"), str(p, "codeG"), str(p, "codeH"), str(p, "codeI"), str(p, "codeJ"), "", "FALSE",
                    "", text(p, "status", "NEW"), COMMIT);
            if (failed(out[0])) {
                return failure("INSERT_MIX_PAY_MAN_POST_DATA", out, 0);
            }
        }
        return null;
    }

    private static String[] failure(String function, String[] out, int procResult) {
        return new String[] {out[procResult] == null ? "FALSE" : out[procResult], "ERROR", function + " failed",
                reason(out, out[procResult]), null};
    }
}
