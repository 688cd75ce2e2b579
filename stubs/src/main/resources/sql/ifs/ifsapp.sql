-- Stand-in of the IFS ERP database (the part the extension pack P0031 reads and calls).
-- PostgreSQL, database "ifsapp" (JNDI IFSResource and IFSApp9Resource).
--   schema ifsapp                      : plain base tables and the views MPM_* the code queries
--   schema mpm_purchase_order_api      : the API package MPM_PURCHASE_ORDER_API as plpgsql functions
--   schema mpm_worker_cash_advance_api : the API package MPM_WORKER_CASH_ADVANCE_API
--   schema mpm_enterprise_import_api   : the API package MPM_ENTERPRISE_IMPORT_API
-- Called as {call ifsapp.<PACKAGE>.<PROCEDURE>(?,...)} (database.schema.function) with OUT parameters
-- interleaved as in the callers' parameter lists. IN parameters are of type ifsapp.arg: a text that
-- accepts every value the JDBC callers bind (String, Integer, Float, Double, BigDecimal, Date, "" for
-- null), as the procedures' VARCHAR2/NUMBER/DATE parameters do in the original; '' counts as NULL.
-- Conventions of the API: the second-to-last parameter is OUT proc_result ('TRUE'/'FALSE'), the last
-- the commit flag (the caller's connection decides the transaction here).
-- Idempotent: applied as ONE multi-statement execute by host.HostDatabase.prepare() on every start;
-- tables are created when missing and keep their data, views and API functions are re-created.

CREATE SCHEMA IF NOT EXISTS ifsapp;
CREATE SCHEMA IF NOT EXISTS mpm_purchase_order_api;
CREATE SCHEMA IF NOT EXISTS mpm_worker_cash_advance_api;
CREATE SCHEMA IF NOT EXISTS mpm_enterprise_import_api;

-- Queries without schema prefix (e.g. MPM_SUPPLIER_INVOICES_LIST) find the views in ifsapp.
DO $$
BEGIN
    EXECUTE format('ALTER DATABASE %I SET search_path = ifsapp, public', current_database());
END $$;
SET search_path = ifsapp, public;

-- ---------------------------------------------------------------------------------------------
-- Parameter type of the API procedures
-- ---------------------------------------------------------------------------------------------
DO $$
BEGIN
    IF to_regtype('ifsapp.arg') IS NULL THEN
        CREATE TYPE ifsapp.arg;
        CREATE FUNCTION ifsapp.arg_in(cstring) RETURNS ifsapp.arg LANGUAGE internal IMMUTABLE STRICT AS 'textin';
        CREATE FUNCTION ifsapp.arg_out(ifsapp.arg) RETURNS cstring LANGUAGE internal IMMUTABLE STRICT AS 'textout';
        CREATE FUNCTION ifsapp.arg_recv(internal) RETURNS ifsapp.arg LANGUAGE internal STABLE STRICT AS 'textrecv';
        CREATE FUNCTION ifsapp.arg_send(ifsapp.arg) RETURNS bytea LANGUAGE internal STABLE STRICT AS 'textsend';
        CREATE TYPE ifsapp.arg (INPUT = ifsapp.arg_in, OUTPUT = ifsapp.arg_out,
            RECEIVE = ifsapp.arg_recv, SEND = ifsapp.arg_send, LIKE = text, CATEGORY = 'S');
        -- implicit only INTO this type, so the rest of the database keeps its operator resolution
        CREATE CAST (smallint AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (integer AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (bigint AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (numeric AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (real AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (double precision AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (boolean AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (date AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (timestamp AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (timestamptz AS ifsapp.arg) WITH INOUT AS IMPLICIT;
        CREATE CAST (text AS ifsapp.arg) WITHOUT FUNCTION AS IMPLICIT;
        CREATE CAST (varchar AS ifsapp.arg) WITHOUT FUNCTION AS IMPLICIT;
        CREATE CAST (ifsapp.arg AS text) WITHOUT FUNCTION;
    END IF;
END $$;

-- '' is NULL, as in the original database
CREATE OR REPLACE FUNCTION ifsapp.arg_text(a ifsapp.arg) RETURNS text
LANGUAGE sql IMMUTABLE AS $$ SELECT nullif(a::text, '') $$;

CREATE OR REPLACE FUNCTION ifsapp.arg_num(a ifsapp.arg) RETURNS numeric
LANGUAGE sql STABLE AS $$ SELECT nullif(btrim(a::text), '')::numeric $$;

CREATE OR REPLACE FUNCTION ifsapp.arg_date(a ifsapp.arg) RETURNS date
LANGUAGE sql STABLE AS $$ SELECT nullif(btrim(a::text), '')::date $$;

-- a key value (load id, mixed payment id): NULL when it is no number
CREATE OR REPLACE FUNCTION ifsapp.arg_id(a ifsapp.arg) RETURNS bigint
LANGUAGE plpgsql STABLE AS $$
BEGIN
    RETURN nullif(btrim(a::text), '')::numeric::bigint;
EXCEPTION WHEN others THEN
    RETURN NULL;
END $$;

CREATE OR REPLACE FUNCTION ifsapp.arg_req(a ifsapp.arg, name text) RETURNS text
LANGUAGE plpgsql STABLE AS $$
BEGIN
    IF nullif(a::text, '') IS NULL THEN
        RAISE EXCEPTION 'Parameter % is mandatory', name;
    END IF;
    RETURN a::text;
END $$;

-- ---------------------------------------------------------------------------------------------
-- Enterprise: countries, suppliers, customers, employees
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS ifsapp.iso_country (
    country_code text PRIMARY KEY,
    description  text NOT NULL
);
INSERT INTO ifsapp.iso_country (country_code, description) VALUES
    ('PL', 'Polska'), ('DE', 'Niemcy'), ('CZ', 'Czechy'), ('SK', 'Słowacja'), ('UA', 'Ukraina'),
    ('LT', 'Litwa'), ('AT', 'Austria'), ('NL', 'Holandia'), ('FR', 'Francja'), ('IT', 'Włochy'),
    ('GB', 'Wielka Brytania'), ('US', 'Stany Zjednoczone')
ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS ifsapp.supplier_info (
    supplier_id    text PRIMARY KEY,
    name           text NOT NULL,
    association_no text,                 -- NIP
    country        text,                 -- iso_country.country_code
    address1       text,
    address2       text,
    zip_code       text,
    city           text,
    company        text,                 -- company that registered it
    template_id    text,
    creation_date  date NOT NULL DEFAULT current_date
);
CREATE INDEX IF NOT EXISTS supplier_info_assoc_ix ON ifsapp.supplier_info (association_no);

CREATE TABLE IF NOT EXISTS ifsapp.customer_info (
    customer_id    text PRIMARY KEY,
    name           text NOT NULL,
    association_no text,
    country        text,
    address1       text,
    address2       text,
    zip_code       text,
    city           text,
    deliv_name     text,
    deliv_address1 text,
    deliv_address2 text,
    deliv_zip_code text,
    deliv_city     text,
    deliv_country  text,
    language_code  text,
    company        text,
    template_id    text,
    creation_date  date NOT NULL DEFAULT current_date
);
CREATE INDEX IF NOT EXISTS customer_info_assoc_ix ON ifsapp.customer_info (association_no);

CREATE SEQUENCE IF NOT EXISTS ifsapp.contractor_id_seq START 100000;

CREATE TABLE IF NOT EXISTS ifsapp.customer_credit_info (
    company      text NOT NULL,
    identity     text NOT NULL,          -- customer_id
    credit_limit numeric NOT NULL DEFAULT 0,
    PRIMARY KEY (company, identity)
);

CREATE TABLE IF NOT EXISTS ifsapp.company_emp (
    company   text NOT NULL,
    emp_no    text NOT NULL,             -- the employee's user number in the workflow
    person_id text,
    fname     text,
    lname     text,
    PRIMARY KEY (company, emp_no)
);

CREATE TABLE IF NOT EXISTS ifsapp.emp_leave_balance (
    company         text NOT NULL,
    emp_no          text NOT NULL,
    leave_year      integer NOT NULL,
    overdue_days    numeric NOT NULL DEFAULT 0,
    current_days    numeric NOT NULL DEFAULT 0,
    on_demand_days  numeric NOT NULL DEFAULT 0,
    occasional_days numeric NOT NULL DEFAULT 0,
    PRIMARY KEY (company, emp_no, leave_year)
);

-- ---------------------------------------------------------------------------------------------
-- Accounting reference data
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS ifsapp.currency_code (
    company       text NOT NULL,
    currency_code text NOT NULL,
    description   text,
    PRIMARY KEY (company, currency_code)
);

CREATE TABLE IF NOT EXISTS ifsapp.currency_rate (
    company       text NOT NULL,
    currency_type text NOT NULL DEFAULT '1',
    currency_code text NOT NULL,
    valid_from    date NOT NULL,
    currency_rate numeric NOT NULL,
    conv_factor   numeric NOT NULL DEFAULT 1,
    PRIMARY KEY (company, currency_type, currency_code, valid_from)
);

CREATE TABLE IF NOT EXISTS ifsapp.payment_term (
    company     text NOT NULL,
    pay_term_id text NOT NULL,
    description text,
    days_to_due integer,
    PRIMARY KEY (company, pay_term_id)
);

CREATE TABLE IF NOT EXISTS ifsapp.payment_way (
    company     text NOT NULL,
    way_id      text NOT NULL,
    description text,
    PRIMARY KEY (company, way_id)
);

CREATE TABLE IF NOT EXISTS ifsapp.invoice_type (     -- supplier invoice types (= invoice series)
    company     text NOT NULL,
    type_id     text NOT NULL,
    description text,
    PRIMARY KEY (company, type_id)
);

CREATE TABLE IF NOT EXISTS ifsapp.statutory_fee (    -- VAT codes
    company     text NOT NULL,
    fee_code    text NOT NULL,
    description text,
    fee_rate    numeric,
    PRIMARY KEY (company, fee_code)
);

CREATE TABLE IF NOT EXISTS ifsapp.delivery_type (
    company       text NOT NULL,
    deliv_type_id text NOT NULL,
    description   text,
    PRIMARY KEY (company, deliv_type_id)
);

CREATE TABLE IF NOT EXISTS ifsapp.iso_unit (
    unit_code   text PRIMARY KEY,
    description text
);

CREATE TABLE IF NOT EXISTS ifsapp.code_part_value (  -- accounting code parts A (account) .. J
    company         text NOT NULL,
    code_part       text NOT NULL CHECK (code_part IN ('A','B','C','D','E','F','G','H','I','J')),
    code_part_value text NOT NULL,
    description     text,
    PRIMARY KEY (company, code_part, code_part_value)
);

CREATE TABLE IF NOT EXISTS ifsapp.posting_pseudo_code (
    company     text NOT NULL,
    pseudo_code text NOT NULL,
    user_name   text NOT NULL DEFAULT '*',   -- owner, '*' = everybody
    description text,
    code_a text, code_b text, code_c text, code_d text, code_e text,
    code_f text, code_g text, code_h text, code_i text, code_j text,
    PRIMARY KEY (company, pseudo_code, user_name)
);

CREATE TABLE IF NOT EXISTS ifsapp.work_order (
    company     text NOT NULL,
    wo_no       text NOT NULL,
    description text,
    objstate    text NOT NULL DEFAULT 'Released',
    code_a text, code_b text, code_c text, code_d text, code_e text,
    code_f text, code_g text, code_h text, code_i text, code_j text,
    PRIMARY KEY (company, wo_no)
);

-- ---------------------------------------------------------------------------------------------
-- Purchasing: orders, lines, receipts (PZ), approval route
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS ifsapp.purchase_order (
    order_no       text PRIMARY KEY,
    company        text NOT NULL,
    contract       text,                 -- site
    vendor_no      text NOT NULL,        -- supplier_info.supplier_id
    currency_code  text NOT NULL DEFAULT 'PLN',
    buyer_code     text,
    authorize_code text,
    created_by     text,
    order_date     date NOT NULL DEFAULT current_date,
    objstate       text NOT NULL DEFAULT 'Planned',   -- Planned, Released, Cancelled, Closed
    date_released  timestamp,
    date_cancelled timestamp
);

CREATE TABLE IF NOT EXISTS ifsapp.purchase_order_line (
    order_no       text NOT NULL REFERENCES ifsapp.purchase_order,
    line_no        text NOT NULL,
    release_no     text NOT NULL DEFAULT '1',
    part_no        text,
    description    text,
    buy_qty_due    numeric NOT NULL DEFAULT 0,
    buy_unit_meas  text,
    buy_unit_price numeric NOT NULL DEFAULT 0,
    PRIMARY KEY (order_no, line_no, release_no)
);

CREATE TABLE IF NOT EXISTS ifsapp.purchase_receipt (
    order_no          text NOT NULL,
    line_no           text NOT NULL,
    release_no        text NOT NULL,
    receipt_no        integer NOT NULL,
    arrival_date      date NOT NULL DEFAULT current_date,
    qty_arrived       numeric NOT NULL,
    qty_invoiced      numeric NOT NULL DEFAULT 0,
    advice_id         text,
    inv_doc_no        text,
    receipt_reference text,              -- wagon number
    approval_blocked  boolean NOT NULL DEFAULT false,
    PRIMARY KEY (order_no, line_no, release_no, receipt_no),
    FOREIGN KEY (order_no, line_no, release_no) REFERENCES ifsapp.purchase_order_line
);

CREATE TABLE IF NOT EXISTS ifsapp.purchase_order_approval (
    order_no        text NOT NULL REFERENCES ifsapp.purchase_order,
    step_no         integer NOT NULL,
    authorize_id    text NOT NULL,
    approval_status text NOT NULL DEFAULT 'Not Approved',
    PRIMARY KEY (order_no, step_no, authorize_id)
);

-- ---------------------------------------------------------------------------------------------
-- Staging of external supplier invoices (MPM_PURCHASE_ORDER_API)
-- ---------------------------------------------------------------------------------------------
CREATE SEQUENCE IF NOT EXISTS ifsapp.ext_load_seq;

CREATE TABLE IF NOT EXISTS ifsapp.ext_load (
    load_id      bigint PRIMARY KEY DEFAULT nextval('ifsapp.ext_load_seq'),
    company      text NOT NULL,
    load_type    text,                   -- invoice type of the load
    load_date    date NOT NULL,
    status       text NOT NULL,          -- NEW, ERROR, IMPORTED
    error_text   text,
    voucher_info text,
    created      timestamp NOT NULL DEFAULT now(),
    imported     timestamp
);

CREATE TABLE IF NOT EXISTS ifsapp.ext_inv_head (
    load_id             bigint NOT NULL REFERENCES ifsapp.ext_load,
    identity            text NOT NULL,
    invoice_no          text NOT NULL,
    company             text NOT NULL,
    load_error          text,
    transaction_date    date,
    invoice_type        text,
    invoice_date        date,
    arrival_date        date,
    due_date            date,
    plan_payment_date   date,
    pay_term_id         text,
    way_pay_id          text,
    currency            text,
    curr_rate           numeric,
    div_factor          numeric,
    auth_id             text,
    creators_reference  text,
    text                text,
    po_reference        text,
    supplier_order_no   text,
    our_reference       text,
    your_reference      text,
    delivery_terms_desc text,
    ship_via_desc       text,
    voucher_type        text,
    tax_register_date   date,
    series_reference    text,
    number_reference    text,
    bank_account_no     text,
    rowstate            text,
    status              text,
    PRIMARY KEY (load_id, identity, invoice_no)
);

CREATE TABLE IF NOT EXISTS ifsapp.ext_inv_item (
    load_id           bigint NOT NULL,
    identity          text NOT NULL,
    invoice_no        text NOT NULL,
    item_id           integer NOT NULL,
    company           text NOT NULL,
    reference         text,
    vat_code          text,
    net_curr_amount   numeric NOT NULL,
    net_dom_amount    numeric,
    vat_curr_amount   numeric NOT NULL DEFAULT 0,
    vat_dom_amount    numeric,
    po_reference      text,
    tax_register_date date,
    deliv_type_id     text,
    rowstate          text,
    status            text,
    PRIMARY KEY (load_id, identity, invoice_no, item_id),
    FOREIGN KEY (load_id, identity, invoice_no) REFERENCES ifsapp.ext_inv_head
);

CREATE TABLE IF NOT EXISTS ifsapp.ext_inv_posting (
    load_id    bigint NOT NULL,
    identity   text NOT NULL,
    invoice_no text NOT NULL,
    item_id    integer NOT NULL,
    row_id     integer NOT NULL,
    company    text NOT NULL,
    code_a text, code_b text, code_c text, code_d text, code_e text,
    code_f text, code_g text, code_h text, code_i text, code_j text,
    quantity               numeric,
    curr_amount            numeric NOT NULL,
    dom_amount             numeric,
    auto_posting_proc_code text,
    optional_code          text,
    text                   text,
    rowstate               text,
    status                 text,
    curr_code              text,
    rate_date              date,
    div_factor             numeric,
    posting_type           text,
    row_index              integer,
    PRIMARY KEY (load_id, identity, invoice_no, item_id, row_id),
    FOREIGN KEY (load_id, identity, invoice_no) REFERENCES ifsapp.ext_inv_head
);

CREATE TABLE IF NOT EXISTS ifsapp.ext_receipt_match (
    load_id           bigint NOT NULL,
    identity          text NOT NULL,
    invoice_no        text NOT NULL,
    order_no          text NOT NULL,
    line_no           text NOT NULL,
    release_no        text NOT NULL,
    receipt_no        integer NOT NULL,
    company           text NOT NULL,
    part_no           text,
    receipt_reference text,
    description       text,
    advice_id         text,
    match_amount      numeric NOT NULL,
    match_qty         numeric NOT NULL,
    match_price       numeric,
    status            text,
    PRIMARY KEY (load_id, identity, invoice_no, order_no, line_no, release_no, receipt_no),
    FOREIGN KEY (load_id, identity, invoice_no) REFERENCES ifsapp.ext_inv_head,
    FOREIGN KEY (order_no, line_no, release_no, receipt_no) REFERENCES ifsapp.purchase_receipt
);

CREATE TABLE IF NOT EXISTS ifsapp.ext_paym_plan_row (
    load_id            bigint NOT NULL REFERENCES ifsapp.ext_load,
    identity           text NOT NULL,
    invoice_no         text NOT NULL,
    pay_row_id         integer NOT NULL,
    company            text NOT NULL,
    invoice_type       text,
    party_type         text,
    due_date           date NOT NULL,
    currency_code      text,
    curr_rate          numeric,
    div_factor         numeric,
    curr_amount        numeric NOT NULL,
    serie_id           text,
    auth_id            text,
    authorized         text,
    calculate_interest text,
    status             text NOT NULL,    -- NEW, IMPORTED
    PRIMARY KEY (load_id, identity, invoice_no, pay_row_id)
);

-- ---------------------------------------------------------------------------------------------
-- Accounting: vouchers, supplier invoices, ledger items, payment plans
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS ifsapp.voucher_serial (
    company         text NOT NULL,
    voucher_type    text NOT NULL,
    accounting_year integer NOT NULL,
    last_no         bigint NOT NULL,
    PRIMARY KEY (company, voucher_type, accounting_year)
);

CREATE TABLE IF NOT EXISTS ifsapp.voucher (
    company          text NOT NULL,
    voucher_type     text NOT NULL,
    voucher_no       bigint NOT NULL,
    accounting_year  integer NOT NULL,
    voucher_date     date NOT NULL,
    text             text,
    user_group       text,
    approved         boolean NOT NULL DEFAULT false,
    load_id          bigint,
    mixed_payment_id bigint,
    created          timestamp NOT NULL DEFAULT now(),
    PRIMARY KEY (company, voucher_type, voucher_no)
);

CREATE TABLE IF NOT EXISTS ifsapp.voucher_row (
    company      text NOT NULL,
    voucher_type text NOT NULL,
    voucher_no   bigint NOT NULL,
    row_no       integer NOT NULL,
    code_a text, code_b text, code_c text, code_d text, code_e text,
    code_f text, code_g text, code_h text, code_i text, code_j text,
    vat_code     text,
    party_type   text,
    identity     text,
    currency     text,
    curr_amount  numeric NOT NULL,
    dom_amount   numeric NOT NULL,       -- debit > 0, credit < 0
    quantity     numeric,
    text         text,
    PRIMARY KEY (company, voucher_type, voucher_no, row_no),
    FOREIGN KEY (company, voucher_type, voucher_no) REFERENCES ifsapp.voucher
);

CREATE SEQUENCE IF NOT EXISTS ifsapp.invoice_id_seq;

CREATE TABLE IF NOT EXISTS ifsapp.man_supp_invoice (
    invoice_id        bigint PRIMARY KEY DEFAULT nextval('ifsapp.invoice_id_seq'),
    company           text NOT NULL,
    identity          text NOT NULL,
    invoice_no        text NOT NULL,
    series_id         text,
    invoice_type      text,
    invoice_date      date NOT NULL,
    arrival_date      date,
    due_date          date,
    transaction_date  date,
    tax_register_date date,
    pay_term_id       text,
    way_pay_id        text,
    currency          text NOT NULL,
    curr_rate         numeric NOT NULL,
    div_factor        numeric NOT NULL,
    net_curr_amount   numeric NOT NULL,
    vat_curr_amount   numeric NOT NULL,
    gross_curr_amount numeric NOT NULL,
    net_dom_amount    numeric NOT NULL,
    vat_dom_amount    numeric NOT NULL,
    gross_dom_amount  numeric NOT NULL,
    auth_id           text,
    text              text,
    number_reference  text,
    series_reference  text,
    bank_account_no   text,
    voucher_type      text NOT NULL,
    voucher_no        bigint NOT NULL,
    load_id           bigint,
    UNIQUE (company, identity, invoice_no)
);

CREATE TABLE IF NOT EXISTS ifsapp.man_supp_invoice_item (
    invoice_id      bigint NOT NULL REFERENCES ifsapp.man_supp_invoice,
    item_id         integer NOT NULL,
    vat_code        text,
    deliv_type_id   text,
    net_curr_amount numeric NOT NULL,
    net_dom_amount  numeric NOT NULL,
    vat_curr_amount numeric NOT NULL,
    vat_dom_amount  numeric NOT NULL,
    PRIMARY KEY (invoice_id, item_id)
);

CREATE TABLE IF NOT EXISTS ifsapp.invoice_payment_plan (
    invoice_id  bigint NOT NULL REFERENCES ifsapp.man_supp_invoice,
    pay_row_id  integer NOT NULL,
    due_date    date NOT NULL,
    currency    text,
    curr_rate   numeric,
    div_factor  numeric,
    curr_amount numeric NOT NULL,
    dom_amount  numeric NOT NULL,
    auth_id     text,
    authorized  text NOT NULL DEFAULT 'FALSE',
    PRIMARY KEY (invoice_id, pay_row_id)
);

CREATE TABLE IF NOT EXISTS ifsapp.ledger_item (
    company               text NOT NULL,
    party_type            text NOT NULL,    -- SUPPLIER, CUSTOMER
    identity              text NOT NULL,
    ledger_item_series_id text NOT NULL,
    ledger_item_id        text NOT NULL,
    ledger_item_version   integer NOT NULL DEFAULT 1,
    item_type             text NOT NULL,    -- INVOICE, ON_ACCOUNT
    voucher_type          text,
    voucher_no            bigint,
    voucher_date          date,
    due_date              date,
    currency              text NOT NULL,
    curr_rate             numeric,
    curr_amount           numeric NOT NULL,
    dom_amount            numeric NOT NULL,
    open_curr_amount      numeric NOT NULL,
    open_dom_amount       numeric NOT NULL,
    text                  text,
    invoice_id            bigint,
    mixed_payment_id      bigint,
    PRIMARY KEY (company, party_type, identity, ledger_item_series_id, ledger_item_id, ledger_item_version)
);

-- ---------------------------------------------------------------------------------------------
-- Mixed payments (MPM_WORKER_CASH_ADVANCE_API)
-- ---------------------------------------------------------------------------------------------
CREATE SEQUENCE IF NOT EXISTS ifsapp.mixed_payment_seq;
CREATE SEQUENCE IF NOT EXISTS ifsapp.mixed_payment_item_seq;

CREATE TABLE IF NOT EXISTS ifsapp.mixed_payment (
    mixed_payment_id   bigint PRIMARY KEY DEFAULT nextval('ifsapp.mixed_payment_seq'),
    company            text NOT NULL,
    statement_no       text,
    mixed_payment_date date NOT NULL,
    opening_balance    numeric,
    closing_balance    numeric,
    open_bal_acc_curr  numeric,
    close_bal_acc_curr numeric,
    currency_rate      numeric,
    div_factor         numeric,
    voucher_no_ref     text,
    user_group_ref     text,
    voucher_date_ref   date,
    voucher_type_ref   text NOT NULL,
    voucher_text       text,
    balance_method     text,
    currency           text NOT NULL,
    currency_type      text,
    short_name         text,             -- cash account
    status             text NOT NULL,    -- NEW, ERROR, IMPORTED
    voucher_type       text,
    voucher_no         bigint,
    error_text         text,
    created            timestamp NOT NULL DEFAULT now(),
    imported           timestamp
);

CREATE TABLE IF NOT EXISTS ifsapp.mixed_payment_lump_sum (
    mixed_payment_id         bigint NOT NULL REFERENCES ifsapp.mixed_payment,
    lump_sum_trans_no        integer NOT NULL,
    lump_sum_trans_id        bigint NOT NULL DEFAULT nextval('ifsapp.mixed_payment_item_seq') UNIQUE,
    company                  text NOT NULL,
    lump_sum_trans_date      date,
    currency_rate            numeric,
    div_factor               numeric,
    curr_amount              numeric NOT NULL,
    dom_amount               numeric NOT NULL,
    cash_acc_amount          numeric,
    text                     text,
    completely_matched       text,
    unmatched_amount         numeric,
    order_id                 text,
    mixed_payment_trans_type text NOT NULL,
    way_id                   text,
    identity                 text,
    party_type               text,
    currency                 text,
    prel_project_activity_id numeric,
    prel_code_a text, prel_code_b text, prel_code_c text, prel_code_d text, prel_code_e text,
    prel_code_f text, prel_code_g text, prel_code_h text, prel_code_i text, prel_code_j text,
    ledger_item_series_id    text,
    ledger_item_id           text,
    ledger_item_version      numeric,
    proposal_id              numeric,
    payment_in_advance       text,
    order_reference          text,
    vat_code                 text,
    vat_curr_amount          numeric,
    vat_dom_amount           numeric,
    pwi_id                   numeric,
    order_item_id            text,
    cash_doc_printed         text,
    cash_doc_identity        text,
    cash_doc_cancel          text,
    cancel_curr_amount       numeric,
    cancel_amount            numeric,
    cash_doc_series_id       text,
    cash_doc_no              text,
    is_new                   text,
    on_account_series_id     text,
    on_account_series_no     text,
    on_account_series_no2    text,
    on_account_version       numeric,
    plan_due_date            date,
    status                   text,
    PRIMARY KEY (mixed_payment_id, lump_sum_trans_no)
);

CREATE TABLE IF NOT EXISTS ifsapp.mixed_payment_ledger_trans (
    ledger_trans_id        bigint PRIMARY KEY DEFAULT nextval('ifsapp.mixed_payment_item_seq'),
    mixed_payment_id       bigint NOT NULL,
    lump_sum_trans_no      integer NOT NULL,
    company                text NOT NULL,
    order_id               text,
    curr_amount            numeric,
    dom_amount             numeric,
    curr_rate              numeric,
    div_factor             numeric,
    disc_curr_amount       numeric,
    write_off_curr_amount  numeric,
    write_off_dom_amount   numeric,
    print_write_off_notice text,
    parked_pay_type        text,
    identity               text,
    party_type             text,
    ledger_item_series_id  text,
    ledger_item_id         text,
    ledger_item_version    numeric,
    write_off_code         text,
    currency               text,
    automatic_payment_type text,
    order_item_id          text,
    payment_amount         numeric,
    note                   text,
    new_diff_item          text,
    vat_code               text,
    pay_term_id            text,
    difference_code        text,
    generate_diff_notice   text,
    installment_id         numeric,
    payer_identity         text,
    payment_in_advance     text,
    recurent_id            text,
    recurent_item_id       text,
    on_account_series_id   text,
    on_account_series_no   text,
    status                 text,
    FOREIGN KEY (mixed_payment_id, lump_sum_trans_no) REFERENCES ifsapp.mixed_payment_lump_sum
);

CREATE TABLE IF NOT EXISTS ifsapp.mixed_payment_man_posting (
    posting_id          bigint PRIMARY KEY DEFAULT nextval('ifsapp.mixed_payment_item_seq'),
    mixed_payment_id    bigint NOT NULL,
    lump_sum_trans_no   integer NOT NULL,
    sub_row_no          integer,
    company             text NOT NULL,
    vat_code            text,
    curr_amount         numeric NOT NULL,
    dom_amount          numeric,
    text                text,
    tax_direction       text,
    process_code        text,
    optional_code       text,
    tax_curr_amount     numeric,
    tax_dom_amount      numeric,
    project_activity_id numeric,
    code_a text, code_b text, code_c text, code_d text, code_e text,
    code_f text, code_g text, code_h text, code_i text, code_j text,
    object_id           text,
    corrected           text,
    quantity            numeric,
    status              text,
    FOREIGN KEY (mixed_payment_id, lump_sum_trans_no) REFERENCES ifsapp.mixed_payment_lump_sum
);

-- ---------------------------------------------------------------------------------------------
-- Views the code queries (column names unquoted: PostgreSQL answers them in lower case)
-- ---------------------------------------------------------------------------------------------
DROP VIEW IF EXISTS ifsapp.mpm_countries CASCADE;
CREATE VIEW ifsapp.mpm_countries AS
SELECT country_code, description
  FROM ifsapp.iso_country;

DROP VIEW IF EXISTS ifsapp.mpm_currency_rates CASCADE;
CREATE VIEW ifsapp.mpm_currency_rates AS
SELECT company, currency_type, currency_code, valid_from, currency_rate, conv_factor
  FROM ifsapp.currency_rate;

DROP VIEW IF EXISTS ifsapp.mpm_contractor_mail_list CASCADE;
CREATE VIEW ifsapp.mpm_contractor_mail_list AS
SELECT s.supplier_id AS contractor_id, s.name, s.association_no, 'DOSTAWCA'::text AS typ,
       s.country, c.description AS country_desc, s.address1, s.address2, s.zip_code, s.city, s.company
  FROM ifsapp.supplier_info s LEFT JOIN ifsapp.iso_country c ON c.country_code = s.country
UNION ALL
SELECT k.customer_id, k.name, k.association_no, 'KLIENT'::text,
       k.country, c.description, k.address1, k.address2, k.zip_code, k.city, k.company
  FROM ifsapp.customer_info k LEFT JOIN ifsapp.iso_country c ON c.country_code = k.country;

-- receipts of purchase orders not yet fully matched to supplier invoices
DROP VIEW IF EXISTS ifsapp.mpm_po_match_to_pi CASCADE;
CREATE VIEW ifsapp.mpm_po_match_to_pi AS
SELECT po.company, r.order_no, r.line_no, r.release_no, r.receipt_no, po.vendor_no, po.currency_code,
       l.part_no, l.description, l.buy_unit_meas, l.buy_unit_price, r.qty_arrived, r.qty_invoiced,
       r.qty_arrived - r.qty_invoiced AS qty_to_match, r.arrival_date, r.advice_id, r.inv_doc_no,
       r.receipt_reference, r.approval_blocked, po.authorize_code
  FROM ifsapp.purchase_receipt r
  JOIN ifsapp.purchase_order_line l USING (order_no, line_no, release_no)
  JOIN ifsapp.purchase_order po USING (order_no)
 WHERE r.qty_arrived > r.qty_invoiced;

-- employee advances (on-account items of the worker cash payments) not yet settled
DROP VIEW IF EXISTS ifsapp.mpm_unreconc_employee_advances CASCADE;
CREATE VIEW ifsapp.mpm_unreconc_employee_advances AS
SELECT li.company, li.identity, li.party_type, li.ledger_item_series_id, li.ledger_item_id,
       li.ledger_item_version, li.voucher_type, li.voucher_no, li.voucher_date, li.currency,
       li.curr_amount, li.dom_amount, li.open_curr_amount, li.open_dom_amount, li.text, li.mixed_payment_id
  FROM ifsapp.ledger_item li
 WHERE li.item_type = 'ON_ACCOUNT'
   AND li.open_curr_amount <> 0;

DROP VIEW IF EXISTS ifsapp.mpm_supplier_invoices_list CASCADE;
CREATE VIEW ifsapp.mpm_supplier_invoices_list AS
SELECT i.company, i.identity, s.name AS supplier_name, i.invoice_no, i.series_id, i.invoice_id, i.invoice_type,
       i.invoice_date, i.due_date, i.currency, i.curr_rate, i.net_curr_amount, i.vat_curr_amount,
       i.gross_curr_amount, i.net_dom_amount, i.vat_dom_amount, i.gross_dom_amount,
       li.open_curr_amount, li.open_dom_amount, i.number_reference, i.voucher_type, i.voucher_no, i.load_id
  FROM ifsapp.man_supp_invoice i
  LEFT JOIN ifsapp.supplier_info s ON s.supplier_id = i.identity
  LEFT JOIN ifsapp.ledger_item li ON li.invoice_id = i.invoice_id;

-- ---------------------------------------------------------------------------------------------
-- Internal routines of the API packages
-- ---------------------------------------------------------------------------------------------
CREATE OR REPLACE FUNCTION ifsapp.next_voucher_no(company_ text, voucher_type_ text, year_ integer) RETURNS bigint
LANGUAGE sql AS $$
    INSERT INTO ifsapp.voucher_serial AS s (company, voucher_type, accounting_year, last_no)
    VALUES (company_, voucher_type_, year_, year_::bigint * 1000000 + 1)
    ON CONFLICT (company, voucher_type, accounting_year) DO UPDATE SET last_no = s.last_no + 1
    RETURNING last_no
$$;

-- a load that may still take staged rows
CREATE OR REPLACE FUNCTION ifsapp.open_ext_load(load_id_ ifsapp.arg, company_ text) RETURNS ifsapp.ext_load
LANGUAGE plpgsql AS $$
DECLARE
    l ifsapp.ext_load;
BEGIN
    SELECT * INTO l FROM ifsapp.ext_load WHERE load_id = ifsapp.arg_id(load_id_);
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Load % does not exist', load_id_::text;
    END IF;
    IF company_ IS NOT NULL AND l.company <> company_ THEN
        RAISE EXCEPTION 'Load % belongs to company %, not %', l.load_id, l.company, company_;
    END IF;
    IF l.status = 'IMPORTED' THEN
        RAISE EXCEPTION 'Load % has already been imported', l.load_id;
    END IF;
    RETURN l;
END $$;

-- checks of a load before its import: NULL when it can be imported, else the message
CREATE OR REPLACE FUNCTION ifsapp.check_ext_load(load_id_ bigint) RETURNS text
LANGUAGE plpgsql AS $$
DECLARE
    h ifsapp.ext_inv_head;
    m record;
    net numeric;
    assigned numeric;
    n integer;
    done ifsapp.man_supp_invoice;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM ifsapp.ext_inv_head WHERE load_id = load_id_) THEN
        RETURN format('Load %s holds no invoice', load_id_);
    END IF;
    FOR h IN SELECT * FROM ifsapp.ext_inv_head WHERE load_id = load_id_ ORDER BY invoice_no LOOP
        IF NOT EXISTS (SELECT 1 FROM ifsapp.supplier_info WHERE supplier_id = h.identity) THEN
            RETURN format('Supplier %s does not exist', h.identity);
        END IF;
        IF h.invoice_date IS NULL THEN
            RETURN format('Invoice %s: invoice date is missing', h.invoice_no);
        END IF;
        IF h.currency IS NULL THEN
            RETURN format('Invoice %s: currency is missing', h.invoice_no);
        END IF;
        IF h.currency <> 'PLN' AND coalesce(h.curr_rate, 0) = 0 THEN
            RETURN format('Invoice %s: currency rate is missing', h.invoice_no);
        END IF;
        SELECT * INTO done FROM ifsapp.man_supp_invoice
         WHERE company = h.company AND identity = h.identity AND invoice_no = h.invoice_no;
        IF FOUND THEN
            RETURN format('Invoice %s of supplier %s already exists (voucher %s:%s)',
                          h.invoice_no, h.identity, done.voucher_type, done.voucher_no);
        END IF;
        SELECT sum(net_curr_amount), count(*) INTO net, n
          FROM ifsapp.ext_inv_item WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no;
        IF n = 0 THEN
            RETURN format('Invoice %s has no items', h.invoice_no);
        END IF;
        -- postings and receipt matches may cover the net amount, not more (lines with automatic
        -- postings are not staged, so less is allowed)
        SELECT coalesce(sum(a), 0), n + count(*) INTO assigned, n FROM (
            SELECT curr_amount AS a FROM ifsapp.ext_inv_posting
             WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no
            UNION ALL
            SELECT match_amount FROM ifsapp.ext_receipt_match
             WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no) x;
        IF abs(assigned) > abs(net) + 0.01 * n THEN
            RETURN format('Invoice %s: posted and matched amount %s exceeds the net amount %s',
                          h.invoice_no, round(assigned, 2), round(net, 2));
        END IF;
        IF assigned <> 0 AND sign(assigned) <> sign(net) THEN
            RETURN format('Invoice %s: posted and matched amount %s has another sign than the net amount %s',
                          h.invoice_no, round(assigned, 2), round(net, 2));
        END IF;
        FOR m IN SELECT x.*, r.qty_arrived - r.qty_invoiced AS qty_open, r.approval_blocked
                   FROM ifsapp.ext_receipt_match x JOIN ifsapp.purchase_receipt r USING (order_no, line_no, release_no, receipt_no)
                  WHERE x.load_id = load_id_ AND x.identity = h.identity AND x.invoice_no = h.invoice_no LOOP
            IF m.approval_blocked THEN
                RETURN format('Receipt %s^%s^%s^%s is blocked', m.order_no, m.line_no, m.release_no, m.receipt_no);
            END IF;
            IF m.match_qty > m.qty_open THEN
                RETURN format('Receipt %s^%s^%s^%s: matched quantity %s exceeds the quantity %s not yet invoiced',
                              m.order_no, m.line_no, m.release_no, m.receipt_no, m.match_qty, m.qty_open);
            END IF;
        END LOOP;
    END LOOP;
    RETURN NULL;
END $$;

-- posts a checked load: supplier invoice, its voucher, ledger item and payment plan per invoice;
-- answers TYPE:NUMBER of the voucher(s)
CREATE OR REPLACE FUNCTION ifsapp.post_ext_load(load_id_ bigint, voucher_date_ date) RETURNS text
LANGUAGE plpgsql AS $$
DECLARE
    l ifsapp.ext_load;
    h ifsapp.ext_inv_head;
    rate numeric;
    div numeric;
    vdate date;
    vtype text;
    vno bigint;
    inv_id bigint;
    net_c numeric; vat_c numeric; net_d numeric; vat_d numeric;
    rowno integer;
    assigned_d numeric;
    info text;
    series text;
BEGIN
    SELECT * INTO l FROM ifsapp.ext_load WHERE load_id = load_id_;
    FOR h IN SELECT * FROM ifsapp.ext_inv_head WHERE load_id = load_id_ ORDER BY invoice_no LOOP
        rate := CASE WHEN coalesce(h.curr_rate, 0) = 0 THEN 1 ELSE h.curr_rate END;
        div := CASE WHEN coalesce(h.div_factor, 0) = 0 THEN 1 ELSE h.div_factor END;
        vdate := coalesce(voucher_date_, h.transaction_date, h.invoice_date);
        vtype := coalesce(h.voucher_type, 'I');
        series := coalesce(h.invoice_type, l.load_type, 'INV');
        vno := ifsapp.next_voucher_no(h.company, vtype, extract(year FROM vdate)::integer);

        SELECT sum(net_curr_amount), sum(vat_curr_amount),
               sum(coalesce(net_dom_amount, round(net_curr_amount * rate / div, 2))),
               sum(coalesce(vat_dom_amount, round(vat_curr_amount * rate / div, 2)))
          INTO net_c, vat_c, net_d, vat_d
          FROM ifsapp.ext_inv_item WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no;

        INSERT INTO ifsapp.voucher (company, voucher_type, voucher_no, accounting_year, voucher_date, text, approved, load_id)
        VALUES (h.company, vtype, vno, extract(year FROM vdate)::integer, vdate,
                coalesce(h.text, 'Faktura ' || h.invoice_no), true, load_id_);

        INSERT INTO ifsapp.man_supp_invoice (company, identity, invoice_no, series_id, invoice_type, invoice_date,
               arrival_date, due_date, transaction_date, tax_register_date, pay_term_id, way_pay_id, currency,
               curr_rate, div_factor, net_curr_amount, vat_curr_amount, gross_curr_amount, net_dom_amount,
               vat_dom_amount, gross_dom_amount, auth_id, text, number_reference, series_reference,
               bank_account_no, voucher_type, voucher_no, load_id)
        VALUES (h.company, h.identity, h.invoice_no, series, h.invoice_type,
               h.invoice_date, h.arrival_date, h.due_date, h.transaction_date, h.tax_register_date, h.pay_term_id,
               h.way_pay_id, h.currency, rate, div, net_c, vat_c, net_c + vat_c, net_d, vat_d, net_d + vat_d,
               h.auth_id, h.text, h.number_reference, h.series_reference, h.bank_account_no, vtype, vno, load_id_)
        RETURNING invoice_id INTO inv_id;

        INSERT INTO ifsapp.man_supp_invoice_item (invoice_id, item_id, vat_code, deliv_type_id, net_curr_amount,
               net_dom_amount, vat_curr_amount, vat_dom_amount)
        SELECT inv_id, item_id, vat_code, deliv_type_id, net_curr_amount,
               coalesce(net_dom_amount, round(net_curr_amount * rate / div, 2)), vat_curr_amount,
               coalesce(vat_dom_amount, round(vat_curr_amount * rate / div, 2))
          FROM ifsapp.ext_inv_item WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no;

        -- voucher rows: cost postings, receipt matches, the rest of the net amount, VAT, the supplier
        INSERT INTO ifsapp.voucher_row (company, voucher_type, voucher_no, row_no, code_a, code_b, code_c, code_d,
               code_e, code_f, code_g, code_h, code_i, code_j, currency, curr_amount, dom_amount, quantity, text)
        SELECT h.company, vtype, vno, row_number() OVER (ORDER BY item_id, row_id)::integer, code_a, code_b, code_c,
               code_d, code_e, code_f, code_g, code_h, code_i, code_j, h.currency, curr_amount,
               coalesce(dom_amount, round(curr_amount * rate / div, 2)), quantity, text
          FROM ifsapp.ext_inv_posting WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no;
        SELECT count(*), coalesce(sum(dom_amount), 0) INTO rowno, assigned_d
          FROM ifsapp.voucher_row WHERE company = h.company AND voucher_type = vtype AND voucher_no = vno;

        INSERT INTO ifsapp.voucher_row (company, voucher_type, voucher_no, row_no, currency, curr_amount, dom_amount,
               quantity, text)
        SELECT h.company, vtype, vno, rowno + row_number() OVER (ORDER BY order_no, line_no, release_no, receipt_no)::integer,
               h.currency, match_amount, round(match_amount * rate / div, 2), match_qty,
               format('PZ %s^%s^%s^%s', order_no, line_no, release_no, receipt_no)
          FROM ifsapp.ext_receipt_match WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no;
        SELECT count(*), coalesce(sum(dom_amount), 0) INTO rowno, assigned_d
          FROM ifsapp.voucher_row WHERE company = h.company AND voucher_type = vtype AND voucher_no = vno;

        IF net_d <> assigned_d THEN
            rowno := rowno + 1;
            INSERT INTO ifsapp.voucher_row (company, voucher_type, voucher_no, row_no, currency, curr_amount, dom_amount, text)
            VALUES (h.company, vtype, vno, rowno, h.currency, round((net_d - assigned_d) * div / rate, 2),
                    net_d - assigned_d, 'Automatic posting');
        END IF;

        INSERT INTO ifsapp.voucher_row (company, voucher_type, voucher_no, row_no, vat_code, currency, curr_amount,
               dom_amount, text)
        SELECT h.company, vtype, vno, rowno + row_number() OVER (ORDER BY item_id)::integer, vat_code, h.currency,
               vat_curr_amount, coalesce(vat_dom_amount, round(vat_curr_amount * rate / div, 2)), 'VAT ' || coalesce(vat_code, '')
          FROM ifsapp.ext_inv_item
         WHERE load_id = load_id_ AND identity = h.identity AND invoice_no = h.invoice_no AND vat_curr_amount <> 0;
        SELECT count(*) INTO rowno FROM ifsapp.voucher_row WHERE company = h.company AND voucher_type = vtype AND voucher_no = vno;

        INSERT INTO ifsapp.voucher_row (company, voucher_type, voucher_no, row_no, party_type, identity, currency,
               curr_amount, dom_amount, text)
        VALUES (h.company, vtype, vno, rowno + 1, 'SUPPLIER', h.identity, h.currency, -(net_c + vat_c), -(net_d + vat_d),
                h.invoice_no);

        INSERT INTO ifsapp.ledger_item (company, party_type, identity, ledger_item_series_id, ledger_item_id, item_type,
               voucher_type, voucher_no, voucher_date, due_date, currency, curr_rate, curr_amount, dom_amount,
               open_curr_amount, open_dom_amount, text, invoice_id)
        VALUES (h.company, 'SUPPLIER', h.identity, series, h.invoice_no, 'INVOICE',
               vtype, vno, vdate, h.due_date, h.currency, rate, net_c + vat_c, net_d + vat_d, net_c + vat_c,
               net_d + vat_d, h.text, inv_id);

        INSERT INTO ifsapp.invoice_payment_plan (invoice_id, pay_row_id, due_date, currency, curr_rate, div_factor,
               curr_amount, dom_amount, auth_id)
        VALUES (inv_id, 1, coalesce(h.plan_payment_date, h.due_date, h.invoice_date), h.currency, rate, div,
               net_c + vat_c, net_d + vat_d, h.auth_id);

        UPDATE ifsapp.purchase_receipt r SET qty_invoiced = r.qty_invoiced + x.match_qty
          FROM ifsapp.ext_receipt_match x
         WHERE x.load_id = load_id_ AND x.identity = h.identity AND x.invoice_no = h.invoice_no
           AND (r.order_no, r.line_no, r.release_no, r.receipt_no) = (x.order_no, x.line_no, x.release_no, x.receipt_no);

        info := concat_ws(' ', info, vtype || ':' || vno);
    END LOOP;
    UPDATE ifsapp.ext_inv_head SET status = 'IMPORTED' WHERE load_id = load_id_;
    UPDATE ifsapp.ext_inv_item SET status = 'IMPORTED' WHERE load_id = load_id_;
    UPDATE ifsapp.ext_inv_posting SET status = 'IMPORTED' WHERE load_id = load_id_;
    UPDATE ifsapp.ext_receipt_match SET status = 'IMPORTED' WHERE load_id = load_id_;
    RETURN info;
END $$;

-- registers a supplier or customer; answers (message, contractor id)
CREATE OR REPLACE FUNCTION ifsapp.register_contractor(kind text, template_id_ text, company_ text, contractor_id_ text,
    name_ text, association_no_ text, address1_ text, address2_ text, zip_code_ text, city_ text, country_ text,
    deliv_name_ text, deliv_address1_ text, deliv_address2_ text, deliv_zip_code_ text, deliv_city_ text,
    deliv_country_ text, language_code_ text, OUT message_ text, OUT contractor_id text)
LANGUAGE plpgsql AS $$
DECLARE
    what text := CASE kind WHEN 'SUPPLIER' THEN 'dostawcy' ELSE 'klienta' END;
BEGIN
    IF name_ IS NULL THEN
        message_ := 'Nazwa kontrahenta jest wymagana.';
        RETURN;
    END IF;
    IF country_ IS NOT NULL AND NOT EXISTS (SELECT 1 FROM ifsapp.iso_country WHERE country_code = upper(country_)) THEN
        message_ := format('Kod kraju %s nie istnieje.', country_);
        RETURN;
    END IF;
    IF association_no_ IS NOT NULL AND EXISTS (SELECT 1 FROM ifsapp.mpm_contractor_mail_list
            WHERE association_no = association_no_ AND typ = CASE kind WHEN 'SUPPLIER' THEN 'DOSTAWCA' ELSE 'KLIENT' END) THEN
        message_ := 'More than one customer Id exist for given association no ' || association_no_;
        RETURN;
    END IF;
    contractor_id := contractor_id_;
    IF contractor_id IS NULL THEN
        LOOP
            contractor_id := nextval('ifsapp.contractor_id_seq')::text;
            EXIT WHEN NOT EXISTS (SELECT 1 FROM ifsapp.supplier_info WHERE supplier_id = contractor_id)
                  AND NOT EXISTS (SELECT 1 FROM ifsapp.customer_info WHERE customer_id = contractor_id);
        END LOOP;
    END IF;
    IF kind = 'SUPPLIER' THEN
        INSERT INTO ifsapp.supplier_info (supplier_id, name, association_no, country, address1, address2, zip_code, city,
               company, template_id)
        VALUES (contractor_id, name_, association_no_, upper(country_), address1_, address2_, zip_code_, city_,
               company_, template_id_)
        ON CONFLICT DO NOTHING;
    ELSE
        INSERT INTO ifsapp.customer_info (customer_id, name, association_no, country, address1, address2, zip_code, city,
               deliv_name, deliv_address1, deliv_address2, deliv_zip_code, deliv_city, deliv_country, language_code,
               company, template_id)
        VALUES (contractor_id, name_, association_no_, upper(country_), address1_, address2_, zip_code_, city_,
               deliv_name_, deliv_address1_, deliv_address2_, deliv_zip_code_, deliv_city_, upper(deliv_country_),
               language_code_, company_, template_id_)
        ON CONFLICT DO NOTHING;
    END IF;
    IF NOT FOUND THEN
        message_ := format('Kontrahent %s już istnieje.', contractor_id);
        contractor_id := NULL;
        RETURN;
    END IF;
    message_ := format('Tworzenie %s %s zakończone powodzeniem.', what, contractor_id);
END $$;

-- ---------------------------------------------------------------------------------------------
-- API packages: the procedures are re-created on every run
-- ---------------------------------------------------------------------------------------------
DO $$
DECLARE
    f regprocedure;
BEGIN
    FOR f IN SELECT p.oid::regprocedure FROM pg_proc p
              WHERE p.pronamespace IN ('mpm_purchase_order_api'::regnamespace,
                    'mpm_worker_cash_advance_api'::regnamespace, 'mpm_enterprise_import_api'::regnamespace) LOOP
        EXECUTE 'DROP FUNCTION ' || f;
    END LOOP;
END $$;

-- ===== MPM_PURCHASE_ORDER_API ================================================================

-- creates a load; answers its id
CREATE FUNCTION mpm_purchase_order_api.insert_ext_load_data(
    company_ ifsapp.arg, OUT load_id_ text, load_type_ ifsapp.arg, load_date_ ifsapp.arg, status_ ifsapp.arg,
    OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO ifsapp.ext_load (company, load_type, load_date, status)
    VALUES (ifsapp.arg_req(company_, 'COMPANY'), ifsapp.arg_text(load_type_),
            coalesce(ifsapp.arg_date(load_date_), current_date), coalesce(ifsapp.arg_text(status_), 'NEW'))
    RETURNING load_id::text INTO load_id_;
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'INSERT_EXT_LOAD_DATA: %', SQLERRM;
    load_id_ := NULL;
    proc_result_ := 'FALSE';
END $$;

CREATE FUNCTION mpm_purchase_order_api.insert_ext_inv_head_data(
    company_ ifsapp.arg, load_id_ ifsapp.arg, invoice_no_ ifsapp.arg, identity_ ifsapp.arg, load_error_ ifsapp.arg,
    transaction_date_ ifsapp.arg, invoice_type_ ifsapp.arg, invoice_date_ ifsapp.arg, arrival_date_ ifsapp.arg,
    due_date_ ifsapp.arg, plan_payment_date_ ifsapp.arg, pay_term_id_ ifsapp.arg, way_pay_id_ ifsapp.arg,
    currency_ ifsapp.arg, curr_rate_ ifsapp.arg, div_factor_ ifsapp.arg, auth_id_ ifsapp.arg,
    creators_reference_ ifsapp.arg, text_ ifsapp.arg, po_reference_ ifsapp.arg, supplier_order_no_ ifsapp.arg,
    our_reference_ ifsapp.arg, your_reference_ ifsapp.arg, delivery_terms_desc_ ifsapp.arg, ship_via_desc_ ifsapp.arg,
    voucher_type_ ifsapp.arg, tax_register_date_ ifsapp.arg, series_reference_ ifsapp.arg,
    number_reference_ ifsapp.arg, bank_account_no_ ifsapp.arg, rowstate_ ifsapp.arg, status_ ifsapp.arg,
    OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    l ifsapp.ext_load;
BEGIN
    l := ifsapp.open_ext_load(load_id_, ifsapp.arg_req(company_, 'COMPANY'));
    INSERT INTO ifsapp.ext_inv_head (load_id, identity, invoice_no, company, load_error, transaction_date, invoice_type,
           invoice_date, arrival_date, due_date, plan_payment_date, pay_term_id, way_pay_id, currency, curr_rate,
           div_factor, auth_id, creators_reference, text, po_reference, supplier_order_no, our_reference,
           your_reference, delivery_terms_desc, ship_via_desc, voucher_type, tax_register_date, series_reference,
           number_reference, bank_account_no, rowstate, status)
    VALUES (l.load_id, ifsapp.arg_req(identity_, 'IDENTITY'), ifsapp.arg_req(invoice_no_, 'INVOICE_NO'), l.company,
           ifsapp.arg_text(load_error_), ifsapp.arg_date(transaction_date_), ifsapp.arg_text(invoice_type_),
           ifsapp.arg_date(invoice_date_), ifsapp.arg_date(arrival_date_), ifsapp.arg_date(due_date_),
           ifsapp.arg_date(plan_payment_date_), ifsapp.arg_text(pay_term_id_), ifsapp.arg_text(way_pay_id_),
           ifsapp.arg_text(currency_), ifsapp.arg_num(curr_rate_), ifsapp.arg_num(div_factor_),
           ifsapp.arg_text(auth_id_), ifsapp.arg_text(creators_reference_), ifsapp.arg_text(text_),
           ifsapp.arg_text(po_reference_), ifsapp.arg_text(supplier_order_no_), ifsapp.arg_text(our_reference_),
           ifsapp.arg_text(your_reference_), ifsapp.arg_text(delivery_terms_desc_), ifsapp.arg_text(ship_via_desc_),
           ifsapp.arg_text(voucher_type_), ifsapp.arg_date(tax_register_date_), ifsapp.arg_text(series_reference_),
           ifsapp.arg_text(number_reference_), ifsapp.arg_text(bank_account_no_), ifsapp.arg_text(rowstate_),
           coalesce(ifsapp.arg_text(status_), 'NEW'));
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Ext_Inv_Head_Data: %', SQLERRM;
    proc_result_ := 'FALSE';
END $$;

CREATE FUNCTION mpm_purchase_order_api.insert_ext_inv_item_data(
    company_ ifsapp.arg, load_id_ ifsapp.arg, identity_ ifsapp.arg, invoice_no_ ifsapp.arg, item_id_ ifsapp.arg,
    reference_ ifsapp.arg, vat_code_ ifsapp.arg, net_curr_amount_ ifsapp.arg, net_dom_amount_ ifsapp.arg,
    vat_curr_amount_ ifsapp.arg, vat_dom_amount_ ifsapp.arg, po_reference_ ifsapp.arg, tax_register_date_ ifsapp.arg,
    deliv_type_id_ ifsapp.arg, rowstate_ ifsapp.arg, status_ ifsapp.arg, OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    l ifsapp.ext_load;
BEGIN
    l := ifsapp.open_ext_load(load_id_, ifsapp.arg_req(company_, 'COMPANY'));
    INSERT INTO ifsapp.ext_inv_item (load_id, identity, invoice_no, item_id, company, reference, vat_code,
           net_curr_amount, net_dom_amount, vat_curr_amount, vat_dom_amount, po_reference, tax_register_date,
           deliv_type_id, rowstate, status)
    VALUES (l.load_id, ifsapp.arg_text(identity_), ifsapp.arg_text(invoice_no_),
           ifsapp.arg_req(item_id_, 'ITEM_ID')::numeric, l.company, ifsapp.arg_text(reference_),
           ifsapp.arg_text(vat_code_), ifsapp.arg_req(net_curr_amount_, 'NET_CURR_AMOUNT')::numeric,
           ifsapp.arg_num(net_dom_amount_), coalesce(ifsapp.arg_num(vat_curr_amount_), 0),
           ifsapp.arg_num(vat_dom_amount_), ifsapp.arg_text(po_reference_), ifsapp.arg_date(tax_register_date_),
           ifsapp.arg_text(deliv_type_id_), ifsapp.arg_text(rowstate_), coalesce(ifsapp.arg_text(status_), 'NEW'));
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Ext_Inv_Item_Data: %', SQLERRM;
    proc_result_ := 'FALSE';
END $$;

CREATE FUNCTION mpm_purchase_order_api.insert_ext_inv_post_data(
    company_ ifsapp.arg, load_id_ ifsapp.arg, identity_ ifsapp.arg, invoice_no_ ifsapp.arg, item_id_ ifsapp.arg,
    row_id_ ifsapp.arg, code_a_ ifsapp.arg, code_b_ ifsapp.arg, code_c_ ifsapp.arg, code_d_ ifsapp.arg,
    code_e_ ifsapp.arg, code_f_ ifsapp.arg, code_g_ ifsapp.arg, code_h_ ifsapp.arg, code_i_ ifsapp.arg,
    code_j_ ifsapp.arg, quantity_ ifsapp.arg, curr_amount_ ifsapp.arg, dom_amount_ ifsapp.arg,
    auto_posting_proc_code_ ifsapp.arg, optional_code_ ifsapp.arg, text_ ifsapp.arg, rowstate_ ifsapp.arg,
    status_ ifsapp.arg, curr_code_ ifsapp.arg, rate_date_ ifsapp.arg, div_factor_ ifsapp.arg,
    posting_type_ ifsapp.arg, row_index_ ifsapp.arg, OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    l ifsapp.ext_load;
BEGIN
    l := ifsapp.open_ext_load(load_id_, ifsapp.arg_req(company_, 'COMPANY'));
    INSERT INTO ifsapp.ext_inv_posting (load_id, identity, invoice_no, item_id, row_id, company, code_a, code_b, code_c,
           code_d, code_e, code_f, code_g, code_h, code_i, code_j, quantity, curr_amount, dom_amount,
           auto_posting_proc_code, optional_code, text, rowstate, status, curr_code, rate_date, div_factor,
           posting_type, row_index)
    VALUES (l.load_id, ifsapp.arg_text(identity_), ifsapp.arg_text(invoice_no_),
           ifsapp.arg_req(item_id_, 'ITEM_ID')::numeric, ifsapp.arg_req(row_id_, 'ROW_ID')::numeric, l.company,
           ifsapp.arg_text(code_a_), ifsapp.arg_text(code_b_), ifsapp.arg_text(code_c_), ifsapp.arg_text(code_d_),
           ifsapp.arg_text(code_e_), ifsapp.arg_text(code_f_), ifsapp.arg_text(code_g_), ifsapp.arg_text(code_h_),
           ifsapp.arg_text(code_i_), ifsapp.arg_text(code_j_), ifsapp.arg_num(quantity_),
           ifsapp.arg_req(curr_amount_, 'CURR_AMOUNT')::numeric, ifsapp.arg_num(dom_amount_),
           ifsapp.arg_text(auto_posting_proc_code_), ifsapp.arg_text(optional_code_), ifsapp.arg_text(text_),
           ifsapp.arg_text(rowstate_), coalesce(ifsapp.arg_text(status_), 'NEW'), ifsapp.arg_text(curr_code_),
           ifsapp.arg_date(rate_date_), ifsapp.arg_num(div_factor_), ifsapp.arg_text(posting_type_),
           ifsapp.arg_num(row_index_));
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Ext_Inv_Post_Data: %', SQLERRM;
    proc_result_ := 'FALSE';
END $$;

-- the receipt must exist; an empty company is the load's
CREATE FUNCTION mpm_purchase_order_api.insert_receipt_match_data(
    company_ ifsapp.arg, load_id_ ifsapp.arg, identity_ ifsapp.arg, invoice_no_ ifsapp.arg, order_no_ ifsapp.arg,
    line_no_ ifsapp.arg, release_no_ ifsapp.arg, receipt_no_ ifsapp.arg, part_no_ ifsapp.arg,
    receipt_reference_ ifsapp.arg, description_ ifsapp.arg, advice_id_ ifsapp.arg, match_amount_ ifsapp.arg,
    match_qty_ ifsapp.arg, match_price_ ifsapp.arg, status_ ifsapp.arg, OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    l ifsapp.ext_load;
BEGIN
    l := ifsapp.open_ext_load(load_id_, ifsapp.arg_text(company_));
    INSERT INTO ifsapp.ext_receipt_match (load_id, identity, invoice_no, order_no, line_no, release_no, receipt_no,
           company, part_no, receipt_reference, description, advice_id, match_amount, match_qty, match_price, status)
    VALUES (l.load_id, ifsapp.arg_text(identity_), ifsapp.arg_text(invoice_no_),
           ifsapp.arg_req(order_no_, 'ORDER_NO'), ifsapp.arg_req(line_no_, 'LINE_NO'),
           ifsapp.arg_req(release_no_, 'RELEASE_NO'), ifsapp.arg_req(receipt_no_, 'RECEIPT_NO')::numeric,
           l.company, ifsapp.arg_text(part_no_), ifsapp.arg_text(receipt_reference_), ifsapp.arg_text(description_),
           ifsapp.arg_text(advice_id_), ifsapp.arg_req(match_amount_, 'MATCH_AMOUNT')::numeric,
           ifsapp.arg_req(match_qty_, 'MATCH_QTY')::numeric, ifsapp.arg_num(match_price_),
           coalesce(ifsapp.arg_text(status_), 'NEW'));
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Receipt_Match_Data: %', SQLERRM;
    proc_result_ := 'FALSE';
END $$;

-- checks the load and posts it; a load is imported once
CREATE FUNCTION mpm_purchase_order_api.import_pur_invoices(
    company_ ifsapp.arg, load_id_ ifsapp.arg, voucher_date_ ifsapp.arg, OUT proc_result_ text,
    OUT load_level_info_ text, OUT load_phase_info_ text, OUT load_key_info_ text, OUT load_status_info_ text,
    OUT load_err_msg_info_ text, OUT load_ora_msg_info_ text, OUT voucher_info_ text)
LANGUAGE plpgsql AS $$
DECLARE
    l ifsapp.ext_load;
    msg text;
BEGIN
    load_level_info_ := 'LOAD';
    load_phase_info_ := 'CHECK';
    load_key_info_ := format('COMPANY=%s^LOAD_ID=%s^', company_::text, load_id_::text);
    SELECT * INTO l FROM ifsapp.ext_load WHERE load_id = ifsapp.arg_id(load_id_) FOR UPDATE;
    IF NOT FOUND THEN
        msg := format('Load %s does not exist', load_id_::text);
    ELSIF l.company IS DISTINCT FROM ifsapp.arg_text(company_) THEN
        msg := format('Load %s belongs to company %s, not %s', l.load_id, l.company, company_::text);
    ELSIF l.status = 'IMPORTED' THEN
        msg := format('Load %s has already been imported (voucher %s)', l.load_id, l.voucher_info);
    ELSE
        load_level_info_ := 'INVOICE';
        msg := ifsapp.check_ext_load(l.load_id);
    END IF;
    IF msg IS NULL THEN
        load_phase_info_ := 'IMPORT';
        BEGIN
            voucher_info_ := ifsapp.post_ext_load(l.load_id, ifsapp.arg_date(voucher_date_));
        EXCEPTION WHEN others THEN
            msg := 'The load could not be posted';
            load_ora_msg_info_ := SQLERRM;
        END;
    END IF;
    IF msg IS NOT NULL THEN
        proc_result_ := 'FALSE';
        load_err_msg_info_ := msg;
        load_status_info_ := CASE WHEN l.status = 'IMPORTED' THEN 'Imported' ELSE 'Error' END;
        UPDATE ifsapp.ext_load SET status = 'ERROR', error_text = msg
         WHERE load_id = l.load_id AND status <> 'IMPORTED';
        RETURN;
    END IF;
    UPDATE ifsapp.ext_load SET status = 'IMPORTED', error_text = NULL, voucher_info = voucher_info_, imported = now()
     WHERE load_id = l.load_id;
    proc_result_ := 'TRUE';
    load_status_info_ := 'Imported';
EXCEPTION WHEN others THEN
    proc_result_ := 'FALSE';
    load_status_info_ := 'Error';
    load_err_msg_info_ := 'The load could not be imported';
    load_ora_msg_info_ := SQLERRM;
END $$;

-- a row of the payment plan of an invoice staged under a load (applied by Update_Payment_Plan)
CREATE FUNCTION mpm_purchase_order_api.insert_ext_paym_plan_row_data(
    company_ ifsapp.arg, load_id_ ifsapp.arg, invoice_type_ ifsapp.arg, invoice_no_ ifsapp.arg, identity_ ifsapp.arg,
    party_type_ ifsapp.arg, pay_row_id_ ifsapp.arg, due_date_ ifsapp.arg, currency_code_ ifsapp.arg,
    curr_rate_ ifsapp.arg, div_factor_ ifsapp.arg, curr_amount_ ifsapp.arg, serie_id_ ifsapp.arg, auth_id_ ifsapp.arg,
    authorized_ ifsapp.arg, calculate_interest_ ifsapp.arg, status_ ifsapp.arg, OUT proc_result_ text,
    commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    lid bigint;
BEGIN
    SELECT load_id INTO lid FROM ifsapp.ext_load WHERE load_id = ifsapp.arg_id(load_id_);
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Load % does not exist', load_id_::text;
    END IF;
    INSERT INTO ifsapp.ext_paym_plan_row AS p (load_id, identity, invoice_no, pay_row_id, company, invoice_type,
           party_type, due_date, currency_code, curr_rate, div_factor, curr_amount, serie_id, auth_id, authorized,
           calculate_interest, status)
    VALUES (lid, ifsapp.arg_req(identity_, 'IDENTITY'), ifsapp.arg_req(invoice_no_, 'INVOICE_NO'),
           ifsapp.arg_req(pay_row_id_, 'PAY_ROW_ID')::numeric, ifsapp.arg_req(company_, 'COMPANY'),
           ifsapp.arg_text(invoice_type_), ifsapp.arg_text(party_type_), ifsapp.arg_req(due_date_, 'DUE_DATE')::date,
           ifsapp.arg_text(currency_code_), ifsapp.arg_num(curr_rate_), ifsapp.arg_num(div_factor_),
           ifsapp.arg_req(curr_amount_, 'CURR_AMOUNT')::numeric, ifsapp.arg_text(serie_id_),
           ifsapp.arg_text(auth_id_), coalesce(ifsapp.arg_text(authorized_), 'FALSE'),
           ifsapp.arg_text(calculate_interest_), coalesce(ifsapp.arg_text(status_), 'NEW'))
    ON CONFLICT (load_id, identity, invoice_no, pay_row_id) DO UPDATE
       SET company = excluded.company, invoice_type = excluded.invoice_type, party_type = excluded.party_type,
           due_date = excluded.due_date, currency_code = excluded.currency_code, curr_rate = excluded.curr_rate,
           div_factor = excluded.div_factor, curr_amount = excluded.curr_amount, serie_id = excluded.serie_id,
           auth_id = excluded.auth_id, authorized = excluded.authorized,
           calculate_interest = excluded.calculate_interest, status = excluded.status;
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Ext_Paym_Plan_Row_Data: %', SQLERRM;
    proc_result_ := 'FALSE';
END $$;

-- replaces the payment plan of the posted invoice by the rows staged for it under the load
CREATE FUNCTION mpm_purchase_order_api.update_payment_plan(
    company_ ifsapp.arg, load_id_ ifsapp.arg, invoice_type_ ifsapp.arg, invoice_no_ ifsapp.arg, identity_ ifsapp.arg,
    OUT proc_result_ text)
LANGUAGE plpgsql AS $$
DECLARE
    lid bigint;
    inv ifsapp.man_supp_invoice;
BEGIN
    lid := ifsapp.arg_id(load_id_);
    SELECT * INTO inv FROM ifsapp.man_supp_invoice
     WHERE identity = ifsapp.arg_text(identity_) AND invoice_no = ifsapp.arg_text(invoice_no_)
       AND (load_id = lid OR company = ifsapp.arg_text(company_))
     ORDER BY (load_id = lid) IS TRUE DESC LIMIT 1
       FOR UPDATE;
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Invoice % of supplier % does not exist', invoice_no_::text, identity_::text;
    END IF;
    IF NOT EXISTS (SELECT 1 FROM ifsapp.ext_paym_plan_row
                    WHERE load_id = lid AND identity = inv.identity AND invoice_no = inv.invoice_no AND status = 'NEW') THEN
        RAISE EXCEPTION 'No new payment plan rows for invoice % under load %', inv.invoice_no, load_id_::text;
    END IF;
    DELETE FROM ifsapp.invoice_payment_plan WHERE invoice_id = inv.invoice_id;
    INSERT INTO ifsapp.invoice_payment_plan (invoice_id, pay_row_id, due_date, currency, curr_rate, div_factor,
           curr_amount, dom_amount, auth_id, authorized)
    SELECT inv.invoice_id, pay_row_id, due_date, coalesce(currency_code, inv.currency), coalesce(curr_rate, inv.curr_rate),
           coalesce(nullif(div_factor, 0), 1), curr_amount,
           round(curr_amount * coalesce(curr_rate, inv.curr_rate) / coalesce(nullif(div_factor, 0), 1), 2),
           auth_id, authorized
      FROM ifsapp.ext_paym_plan_row
     WHERE load_id = lid AND identity = inv.identity AND invoice_no = inv.invoice_no AND status = 'NEW';
    UPDATE ifsapp.ext_paym_plan_row SET status = 'IMPORTED'
     WHERE load_id = lid AND identity = inv.identity AND invoice_no = inv.invoice_no AND status = 'NEW';
    UPDATE ifsapp.ledger_item
       SET due_date = (SELECT min(due_date) FROM ifsapp.invoice_payment_plan WHERE invoice_id = inv.invoice_id)
     WHERE invoice_id = inv.invoice_id;
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Update_Payment_Plan: %', SQLERRM;
    proc_result_ := 'FALSE';
END $$;

-- type 1 releases, type 0 cancels a planned purchase order
CREATE FUNCTION mpm_purchase_order_api.workflow_accepted(order_no_ ifsapp.arg, type_ ifsapp.arg, OUT msg_ text)
LANGUAGE plpgsql AS $$
DECLARE
    po ifsapp.purchase_order;
    do_release boolean;
BEGIN
    do_release := ifsapp.arg_num(type_) = 1;
    SELECT * INTO po FROM ifsapp.purchase_order WHERE order_no = ifsapp.arg_text(order_no_) FOR UPDATE;
    IF NOT FOUND THEN
        msg_ := format('Failed. :ORA-20111: MpmPurchaseOrder.RELORD: Zamówienie zakupu %s nie istnieje!', order_no_::text);
    ELSIF po.objstate <> 'Planned' THEN
        msg_ := 'Failed. :ORA-20110: MpmPurchaseOrder.RELORD: Status zamówienia zakupu jest różny od Planowane!';
    ELSIF do_release THEN
        UPDATE ifsapp.purchase_order SET objstate = 'Released', date_released = now() WHERE order_no = po.order_no;
        UPDATE ifsapp.purchase_order_approval SET approval_status = 'Approved' WHERE order_no = po.order_no;
        msg_ := 'Released';
    ELSE
        UPDATE ifsapp.purchase_order SET objstate = 'Cancelled', date_cancelled = now() WHERE order_no = po.order_no;
        msg_ := 'Cancelled';
    END IF;
EXCEPTION WHEN others THEN
    msg_ := 'Failed. :' || SQLERRM;
END $$;

-- ===== MPM_WORKER_CASH_ADVANCE_API ===========================================================

-- creates a mixed payment; answers its id
CREATE FUNCTION mpm_worker_cash_advance_api.insert_mix_paym_data(
    company_ ifsapp.arg, OUT mixed_payment_id_ text, statement_no_ ifsapp.arg, mixed_payment_date_ ifsapp.arg,
    opening_balance_ ifsapp.arg, closing_balance_ ifsapp.arg, open_bal_acc_curr_ ifsapp.arg,
    close_bal_acc_curr_ ifsapp.arg, currency_rate_ ifsapp.arg, div_factor_ ifsapp.arg, voucher_no_ref_ ifsapp.arg,
    user_group_ref_ ifsapp.arg, voucher_date_ref_ ifsapp.arg, voucher_type_ref_ ifsapp.arg, voucher_text_ ifsapp.arg,
    balance_method_ ifsapp.arg, currency_ ifsapp.arg, currency_type_ ifsapp.arg, short_name_ ifsapp.arg,
    status_ ifsapp.arg, OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
BEGIN
    INSERT INTO ifsapp.mixed_payment (company, statement_no, mixed_payment_date, opening_balance, closing_balance,
           open_bal_acc_curr, close_bal_acc_curr, currency_rate, div_factor, voucher_no_ref, user_group_ref,
           voucher_date_ref, voucher_type_ref, voucher_text, balance_method, currency, currency_type, short_name, status)
    VALUES (ifsapp.arg_req(company_, 'COMPANY'), ifsapp.arg_text(statement_no_),
           ifsapp.arg_req(mixed_payment_date_, 'MIXED_PAYMENT_DATE')::date, ifsapp.arg_num(opening_balance_),
           ifsapp.arg_num(closing_balance_), ifsapp.arg_num(open_bal_acc_curr_), ifsapp.arg_num(close_bal_acc_curr_),
           ifsapp.arg_num(currency_rate_), ifsapp.arg_num(div_factor_), ifsapp.arg_text(voucher_no_ref_),
           ifsapp.arg_text(user_group_ref_), ifsapp.arg_date(voucher_date_ref_),
           ifsapp.arg_req(voucher_type_ref_, 'VOUCHER_TYPE_REF'), ifsapp.arg_text(voucher_text_),
           ifsapp.arg_text(balance_method_), ifsapp.arg_req(currency_, 'CURRENCY'), ifsapp.arg_text(currency_type_),
           ifsapp.arg_text(short_name_), coalesce(ifsapp.arg_text(status_), 'NEW'))
    RETURNING mixed_payment_id::text INTO mixed_payment_id_;
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Mix_Paym_Data: %', SQLERRM;
    mixed_payment_id_ := NULL;
    proc_result_ := 'FALSE';
END $$;

-- a mixed payment that may still take rows
CREATE OR REPLACE FUNCTION ifsapp.open_mixed_payment(id_ ifsapp.arg, company_ ifsapp.arg) RETURNS ifsapp.mixed_payment
LANGUAGE plpgsql AS $$
DECLARE
    m ifsapp.mixed_payment;
BEGIN
    SELECT * INTO m FROM ifsapp.mixed_payment WHERE mixed_payment_id = ifsapp.arg_id(id_);
    IF NOT FOUND THEN
        RAISE EXCEPTION 'Mixed payment % does not exist', id_::text;
    END IF;
    IF m.company <> ifsapp.arg_req(company_, 'COMPANY') THEN
        RAISE EXCEPTION 'Mixed payment % belongs to company %', m.mixed_payment_id, m.company;
    END IF;
    IF m.status = 'IMPORTED' THEN
        RAISE EXCEPTION 'Mixed payment % has already been imported', m.mixed_payment_id;
    END IF;
    RETURN m;
END $$;

CREATE FUNCTION mpm_worker_cash_advance_api.insert_mix_paym_lump_sum_data(
    company_ ifsapp.arg, mixed_payment_id_ ifsapp.arg, OUT lump_sum_trans_id_ text, lump_sum_trans_no_ ifsapp.arg,
    lump_sum_trans_date_ ifsapp.arg, currency_rate_ ifsapp.arg, div_factor_ ifsapp.arg, curr_amount_ ifsapp.arg,
    dom_amount_ ifsapp.arg, cash_acc_amount_ ifsapp.arg, text_ ifsapp.arg, completely_matched_ ifsapp.arg,
    unmatched_amount_ ifsapp.arg, order_id_ ifsapp.arg, mixed_payment_trans_type_ ifsapp.arg, way_id_ ifsapp.arg,
    identity_ ifsapp.arg, party_type_ ifsapp.arg, currency_ ifsapp.arg, prel_project_activity_id_ ifsapp.arg,
    prel_code_a_ ifsapp.arg, prel_code_b_ ifsapp.arg, prel_code_c_ ifsapp.arg, prel_code_d_ ifsapp.arg,
    prel_code_e_ ifsapp.arg, prel_code_f_ ifsapp.arg, prel_code_g_ ifsapp.arg, prel_code_h_ ifsapp.arg,
    prel_code_i_ ifsapp.arg, prel_code_j_ ifsapp.arg, ledger_item_series_id_ ifsapp.arg, ledger_item_id_ ifsapp.arg,
    ledger_item_version_ ifsapp.arg, proposal_id_ ifsapp.arg, payment_in_advance_ ifsapp.arg,
    order_reference_ ifsapp.arg, vat_code_ ifsapp.arg, vat_curr_amount_ ifsapp.arg, vat_dom_amount_ ifsapp.arg,
    pwi_id_ ifsapp.arg, order_item_id_ ifsapp.arg, cash_doc_printed_ ifsapp.arg, cash_doc_identity_ ifsapp.arg,
    cash_doc_cancel_ ifsapp.arg, cancel_curr_amount_ ifsapp.arg, cancel_amount_ ifsapp.arg,
    cash_doc_series_id_ ifsapp.arg, cash_doc_no_ ifsapp.arg, is_new_ ifsapp.arg, on_account_series_id_ ifsapp.arg,
    on_account_series_no_ ifsapp.arg, on_account_series_no2_ ifsapp.arg, on_account_version_ ifsapp.arg,
    plan_due_date_ ifsapp.arg, status_ ifsapp.arg, OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    m ifsapp.mixed_payment;
    rate numeric;
    div numeric;
    curr numeric;
BEGIN
    m := ifsapp.open_mixed_payment(mixed_payment_id_, company_);
    rate := coalesce(nullif(ifsapp.arg_num(currency_rate_), 0), 1);
    div := coalesce(nullif(ifsapp.arg_num(div_factor_), 0), 1);
    curr := ifsapp.arg_req(curr_amount_, 'CURR_AMOUNT')::numeric;
    INSERT INTO ifsapp.mixed_payment_lump_sum (mixed_payment_id, lump_sum_trans_no, company, lump_sum_trans_date,
           currency_rate, div_factor, curr_amount, dom_amount, cash_acc_amount, text, completely_matched,
           unmatched_amount, order_id, mixed_payment_trans_type, way_id, identity, party_type, currency,
           prel_project_activity_id, prel_code_a, prel_code_b, prel_code_c, prel_code_d, prel_code_e, prel_code_f,
           prel_code_g, prel_code_h, prel_code_i, prel_code_j, ledger_item_series_id, ledger_item_id,
           ledger_item_version, proposal_id, payment_in_advance, order_reference, vat_code, vat_curr_amount,
           vat_dom_amount, pwi_id, order_item_id, cash_doc_printed, cash_doc_identity, cash_doc_cancel,
           cancel_curr_amount, cancel_amount, cash_doc_series_id, cash_doc_no, is_new, on_account_series_id,
           on_account_series_no, on_account_series_no2, on_account_version, plan_due_date, status)
    VALUES (m.mixed_payment_id, ifsapp.arg_req(lump_sum_trans_no_, 'LUMP_SUM_TRANS_NO')::numeric, m.company,
           coalesce(ifsapp.arg_date(lump_sum_trans_date_), m.mixed_payment_date), rate, div, curr,
           coalesce(ifsapp.arg_num(dom_amount_), round(curr * rate / div, 2)), ifsapp.arg_num(cash_acc_amount_),
           ifsapp.arg_text(text_), ifsapp.arg_text(completely_matched_), ifsapp.arg_num(unmatched_amount_),
           ifsapp.arg_text(order_id_), ifsapp.arg_req(mixed_payment_trans_type_, 'MIXED_PAYMENT_TRANS_TYPE'),
           ifsapp.arg_text(way_id_), ifsapp.arg_text(identity_), ifsapp.arg_text(party_type_),
           coalesce(ifsapp.arg_text(currency_), m.currency), ifsapp.arg_num(prel_project_activity_id_),
           ifsapp.arg_text(prel_code_a_), ifsapp.arg_text(prel_code_b_), ifsapp.arg_text(prel_code_c_),
           ifsapp.arg_text(prel_code_d_), ifsapp.arg_text(prel_code_e_), ifsapp.arg_text(prel_code_f_),
           ifsapp.arg_text(prel_code_g_), ifsapp.arg_text(prel_code_h_), ifsapp.arg_text(prel_code_i_),
           ifsapp.arg_text(prel_code_j_), ifsapp.arg_text(ledger_item_series_id_), ifsapp.arg_text(ledger_item_id_),
           ifsapp.arg_num(ledger_item_version_), ifsapp.arg_num(proposal_id_), ifsapp.arg_text(payment_in_advance_),
           ifsapp.arg_text(order_reference_), ifsapp.arg_text(vat_code_), ifsapp.arg_num(vat_curr_amount_),
           ifsapp.arg_num(vat_dom_amount_), ifsapp.arg_num(pwi_id_), ifsapp.arg_text(order_item_id_),
           ifsapp.arg_text(cash_doc_printed_), ifsapp.arg_text(cash_doc_identity_), ifsapp.arg_text(cash_doc_cancel_),
           ifsapp.arg_num(cancel_curr_amount_), ifsapp.arg_num(cancel_amount_), ifsapp.arg_text(cash_doc_series_id_),
           ifsapp.arg_text(cash_doc_no_), ifsapp.arg_text(is_new_), ifsapp.arg_text(on_account_series_id_),
           ifsapp.arg_text(on_account_series_no_), ifsapp.arg_text(on_account_series_no2_),
           ifsapp.arg_num(on_account_version_), ifsapp.arg_date(plan_due_date_), coalesce(ifsapp.arg_text(status_), 'NEW'))
    RETURNING lump_sum_trans_id::text INTO lump_sum_trans_id_;
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Mix_Paym_Lump_Sum_Data: %', SQLERRM;
    lump_sum_trans_id_ := NULL;
    proc_result_ := 'FALSE';
END $$;

-- a ledger transaction (a payment matched to a ledger item) of a lump sum
CREATE FUNCTION mpm_worker_cash_advance_api.insert_mix_pay_ledg_trans_data(
    company_ ifsapp.arg, mixed_payment_id_ ifsapp.arg, lump_sum_trans_no_ ifsapp.arg,
    OUT mixed_payment_ledger_trans_id_ text, order_id_ ifsapp.arg, curr_amount_ ifsapp.arg, dom_amount_ ifsapp.arg,
    curr_rate_ ifsapp.arg, div_factor_ ifsapp.arg, disc_curr_amount_ ifsapp.arg, write_off_curr_amount_ ifsapp.arg,
    write_off_dom_amount_ ifsapp.arg, print_write_off_notice_ ifsapp.arg, parked_pay_type_ ifsapp.arg,
    identity_ ifsapp.arg, party_type_ ifsapp.arg, ledger_item_series_id_ ifsapp.arg, ledger_item_id_ ifsapp.arg,
    ledger_item_version_ ifsapp.arg, write_off_code_ ifsapp.arg, currency_ ifsapp.arg,
    automatic_payment_type_ ifsapp.arg, order_item_id_ ifsapp.arg, payment_amount_ ifsapp.arg, note_ ifsapp.arg,
    new_diff_item_ ifsapp.arg, vat_code_ ifsapp.arg, pay_term_id_ ifsapp.arg, difference_code_ ifsapp.arg,
    generate_diff_notice_ ifsapp.arg, installment_id_ ifsapp.arg, payer_identity_ ifsapp.arg,
    payment_in_advance_ ifsapp.arg, recurent_id_ ifsapp.arg, recurent_item_id_ ifsapp.arg,
    on_account_series_id_ ifsapp.arg, on_account_series_no_ ifsapp.arg, status_ ifsapp.arg, OUT proc_result_ text,
    commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    m ifsapp.mixed_payment;
BEGIN
    m := ifsapp.open_mixed_payment(mixed_payment_id_, company_);
    INSERT INTO ifsapp.mixed_payment_ledger_trans (mixed_payment_id, lump_sum_trans_no, company, order_id, curr_amount,
           dom_amount, curr_rate, div_factor, disc_curr_amount, write_off_curr_amount, write_off_dom_amount,
           print_write_off_notice, parked_pay_type, identity, party_type, ledger_item_series_id, ledger_item_id,
           ledger_item_version, write_off_code, currency, automatic_payment_type, order_item_id, payment_amount, note,
           new_diff_item, vat_code, pay_term_id, difference_code, generate_diff_notice, installment_id, payer_identity,
           payment_in_advance, recurent_id, recurent_item_id, on_account_series_id, on_account_series_no, status)
    VALUES (m.mixed_payment_id, ifsapp.arg_req(lump_sum_trans_no_, 'LUMP_SUM_TRANS_NO')::numeric, m.company,
           ifsapp.arg_text(order_id_), ifsapp.arg_num(curr_amount_), ifsapp.arg_num(dom_amount_),
           ifsapp.arg_num(curr_rate_), ifsapp.arg_num(div_factor_), ifsapp.arg_num(disc_curr_amount_),
           ifsapp.arg_num(write_off_curr_amount_), ifsapp.arg_num(write_off_dom_amount_),
           ifsapp.arg_text(print_write_off_notice_), ifsapp.arg_text(parked_pay_type_), ifsapp.arg_text(identity_),
           ifsapp.arg_text(party_type_), ifsapp.arg_text(ledger_item_series_id_), ifsapp.arg_text(ledger_item_id_),
           ifsapp.arg_num(ledger_item_version_), ifsapp.arg_text(write_off_code_), ifsapp.arg_text(currency_),
           ifsapp.arg_text(automatic_payment_type_), ifsapp.arg_text(order_item_id_), ifsapp.arg_num(payment_amount_),
           ifsapp.arg_text(note_), ifsapp.arg_text(new_diff_item_), ifsapp.arg_text(vat_code_),
           ifsapp.arg_text(pay_term_id_), ifsapp.arg_text(difference_code_), ifsapp.arg_text(generate_diff_notice_),
           ifsapp.arg_num(installment_id_), ifsapp.arg_text(payer_identity_), ifsapp.arg_text(payment_in_advance_),
           ifsapp.arg_text(recurent_id_), ifsapp.arg_text(recurent_item_id_), ifsapp.arg_text(on_account_series_id_),
           ifsapp.arg_text(on_account_series_no_), coalesce(ifsapp.arg_text(status_), 'NEW'))
    RETURNING ledger_trans_id::text INTO mixed_payment_ledger_trans_id_;
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Mix_Pay_Ledg_Trans_Data: %', SQLERRM;
    mixed_payment_ledger_trans_id_ := NULL;
    proc_result_ := 'FALSE';
END $$;

-- a manual posting (cost codes) of a lump sum
CREATE FUNCTION mpm_worker_cash_advance_api.insert_mix_pay_man_post_data(
    company_ ifsapp.arg, mixed_payment_id_ ifsapp.arg, lump_sum_trans_no_ ifsapp.arg, sub_row_no_ ifsapp.arg,
    vat_code_ ifsapp.arg, curr_amount_ ifsapp.arg, dom_amount_ ifsapp.arg, text_ ifsapp.arg, tax_direction_ ifsapp.arg,
    process_code_ ifsapp.arg, optional_code_ ifsapp.arg, tax_curr_amount_ ifsapp.arg, tax_dom_amount_ ifsapp.arg,
    project_activity_id_ ifsapp.arg, code_a_ ifsapp.arg, code_b_ ifsapp.arg, code_c_ ifsapp.arg, code_d_ ifsapp.arg,
    code_e_ ifsapp.arg, code_f_ ifsapp.arg, code_g_ ifsapp.arg, code_h_ ifsapp.arg, code_i_ ifsapp.arg,
    code_j_ ifsapp.arg, object_id_ ifsapp.arg, corrected_ ifsapp.arg, quantity_ ifsapp.arg, status_ ifsapp.arg,
    OUT proc_result_ text, commit_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    m ifsapp.mixed_payment;
BEGIN
    m := ifsapp.open_mixed_payment(mixed_payment_id_, company_);
    INSERT INTO ifsapp.mixed_payment_man_posting (mixed_payment_id, lump_sum_trans_no, sub_row_no, company, vat_code,
           curr_amount, dom_amount, text, tax_direction, process_code, optional_code, tax_curr_amount, tax_dom_amount,
           project_activity_id, code_a, code_b, code_c, code_d, code_e, code_f, code_g, code_h, code_i, code_j,
           object_id, corrected, quantity, status)
    VALUES (m.mixed_payment_id, ifsapp.arg_req(lump_sum_trans_no_, 'ROW_NO')::numeric, ifsapp.arg_num(sub_row_no_),
           m.company, ifsapp.arg_text(vat_code_), ifsapp.arg_req(curr_amount_, 'CURR_AMOUNT')::numeric,
           ifsapp.arg_num(dom_amount_), ifsapp.arg_text(text_), ifsapp.arg_text(tax_direction_),
           ifsapp.arg_text(process_code_), ifsapp.arg_text(optional_code_), ifsapp.arg_num(tax_curr_amount_),
           ifsapp.arg_num(tax_dom_amount_), ifsapp.arg_num(project_activity_id_), ifsapp.arg_text(code_a_),
           ifsapp.arg_text(code_b_), ifsapp.arg_text(code_c_), ifsapp.arg_text(code_d_), ifsapp.arg_text(code_e_),
           ifsapp.arg_text(code_f_), ifsapp.arg_text(code_g_), ifsapp.arg_text(code_h_), ifsapp.arg_text(code_i_),
           ifsapp.arg_text(code_j_), ifsapp.arg_text(object_id_), ifsapp.arg_text(corrected_),
           ifsapp.arg_num(quantity_), coalesce(ifsapp.arg_text(status_), 'NEW'));
    proc_result_ := 'TRUE';
EXCEPTION WHEN others THEN
    RAISE WARNING 'Insert_Mix_Pay_Man_Post_Data: %', SQLERRM;
    proc_result_ := 'FALSE';
END $$;

-- checks of a mixed payment before its import: NULL when it can be imported, else the message
CREATE OR REPLACE FUNCTION ifsapp.check_mixed_payment(id_ bigint) RETURNS text
LANGUAGE plpgsql AS $$
DECLARE
    t record;
    n integer;
BEGIN
    IF NOT EXISTS (SELECT 1 FROM ifsapp.mixed_payment_lump_sum WHERE mixed_payment_id = id_) THEN
        RETURN format('Mixed payment %s holds no transaction', id_);
    END IF;
    FOR t IN SELECT x.*, (SELECT count(*) FROM ifsapp.ledger_item li
                           WHERE li.company = x.company AND li.identity = x.identity
                             AND li.ledger_item_id = x.ledger_item_id
                             AND (x.ledger_item_series_id IS NULL OR li.ledger_item_series_id = x.ledger_item_series_id)) AS found,
                         (SELECT li.open_curr_amount FROM ifsapp.ledger_item li
                           WHERE li.company = x.company AND li.identity = x.identity
                             AND li.ledger_item_id = x.ledger_item_id
                             AND (x.ledger_item_series_id IS NULL OR li.ledger_item_series_id = x.ledger_item_series_id)
                           LIMIT 1) AS open_amount
               FROM ifsapp.mixed_payment_ledger_trans x
              WHERE x.mixed_payment_id = id_ AND x.ledger_item_id IS NOT NULL LOOP
        IF t.found = 0 THEN
            RETURN format('Ledger item %s %s of %s does not exist', coalesce(t.ledger_item_series_id, ''),
                          t.ledger_item_id, t.identity);
        ELSIF t.found > 1 THEN
            RETURN format('Ledger item %s of %s is not unique, give its series', t.ledger_item_id, t.identity);
        ELSIF abs(coalesce(t.payment_amount, t.curr_amount, 0)) > abs(t.open_amount) + 0.01 THEN
            RETURN format('Payment %s exceeds the open amount %s of ledger item %s', abs(coalesce(t.payment_amount,
                          t.curr_amount)), t.open_amount, t.ledger_item_id);
        END IF;
    END LOOP;
    SELECT count(*) INTO n FROM ifsapp.mixed_payment_man_posting p
     WHERE p.mixed_payment_id = id_ AND NOT EXISTS (SELECT 1 FROM ifsapp.mixed_payment_lump_sum s
            WHERE s.mixed_payment_id = p.mixed_payment_id AND s.lump_sum_trans_no = p.lump_sum_trans_no);
    IF n > 0 THEN
        RETURN format('Mixed payment %s: %s manual postings without transaction', id_, n);
    END IF;
    RETURN NULL;
END $$;

-- posts a checked mixed payment: voucher, on-account items, settled ledger items; answers the voucher
CREATE OR REPLACE FUNCTION ifsapp.post_mixed_payment(id_ bigint, approve boolean, OUT voucher_type_ text, OUT voucher_no_ bigint)
LANGUAGE plpgsql AS $$
DECLARE
    m ifsapp.mixed_payment;
    vdate date;
    t record;
BEGIN
    SELECT * INTO m FROM ifsapp.mixed_payment WHERE mixed_payment_id = id_;
    vdate := coalesce(m.voucher_date_ref, m.mixed_payment_date);
    voucher_type_ := m.voucher_type_ref;
    voucher_no_ := ifsapp.next_voucher_no(m.company, voucher_type_, extract(year FROM vdate)::integer);
    INSERT INTO ifsapp.voucher (company, voucher_type, voucher_no, accounting_year, voucher_date, text, user_group,
           approved, mixed_payment_id)
    VALUES (m.company, voucher_type_, voucher_no_, extract(year FROM vdate)::integer, vdate, m.voucher_text,
           m.user_group_ref, approve, id_);

    -- one row per transaction (its manual postings carry the cost codes instead of the party)
    INSERT INTO ifsapp.voucher_row (company, voucher_type, voucher_no, row_no, code_a, code_b, code_c, code_d, code_e,
           code_f, code_g, code_h, code_i, code_j, vat_code, party_type, identity, currency, curr_amount, dom_amount,
           quantity, text)
    SELECT m.company, voucher_type_, voucher_no_, row_number() OVER (ORDER BY r.lump_sum_trans_no, r.sub)::integer,
           r.code_a, r.code_b, r.code_c, r.code_d, r.code_e, r.code_f, r.code_g, r.code_h, r.code_i, r.code_j,
           r.vat_code, r.party_type, r.identity, r.currency, r.curr_amount, r.dom_amount, r.quantity, r.text
      FROM (SELECT s.lump_sum_trans_no, 0::bigint AS sub, s.prel_code_a AS code_a, s.prel_code_b AS code_b,
                   s.prel_code_c AS code_c, s.prel_code_d AS code_d, s.prel_code_e AS code_e, s.prel_code_f AS code_f,
                   s.prel_code_g AS code_g, s.prel_code_h AS code_h, s.prel_code_i AS code_i, s.prel_code_j AS code_j,
                   s.vat_code, s.party_type, s.identity, s.currency, s.curr_amount, s.dom_amount,
                   NULL::numeric AS quantity, concat_ws(' ', s.mixed_payment_trans_type, s.text) AS text
              FROM ifsapp.mixed_payment_lump_sum s
             WHERE s.mixed_payment_id = id_
               AND NOT EXISTS (SELECT 1 FROM ifsapp.mixed_payment_man_posting p
                                WHERE p.mixed_payment_id = id_ AND p.lump_sum_trans_no = s.lump_sum_trans_no)
            UNION ALL
            SELECT p.lump_sum_trans_no, p.posting_id, p.code_a, p.code_b, p.code_c, p.code_d, p.code_e, p.code_f,
                   p.code_g, p.code_h, p.code_i, p.code_j, p.vat_code, NULL, NULL, s.currency, p.curr_amount,
                   coalesce(p.dom_amount, round(p.curr_amount * coalesce(s.currency_rate, 1) / coalesce(s.div_factor, 1), 2)),
                   p.quantity, p.text
              FROM ifsapp.mixed_payment_man_posting p
              JOIN ifsapp.mixed_payment_lump_sum s USING (mixed_payment_id, lump_sum_trans_no)
             WHERE p.mixed_payment_id = id_) r;

    -- advances and returns paid on account become open items of the party
    INSERT INTO ifsapp.ledger_item (company, party_type, identity, ledger_item_series_id, ledger_item_id, item_type,
           voucher_type, voucher_no, voucher_date, due_date, currency, curr_rate, curr_amount, dom_amount,
           open_curr_amount, open_dom_amount, text, mixed_payment_id)
    SELECT s.company, coalesce(s.party_type, 'SUPPLIER'), s.identity, s.on_account_series_id,
           coalesce(s.on_account_series_no, voucher_no_ || '-' || s.lump_sum_trans_no), 'ON_ACCOUNT', voucher_type_,
           voucher_no_, vdate, coalesce(s.plan_due_date, vdate), s.currency, s.currency_rate, s.curr_amount,
           s.dom_amount, s.curr_amount, s.dom_amount, s.text, id_
      FROM ifsapp.mixed_payment_lump_sum s
     WHERE s.mixed_payment_id = id_ AND s.on_account_series_id IS NOT NULL AND s.identity IS NOT NULL
       AND s.curr_amount <> 0;

    -- payments matched to ledger items lower their open amounts
    FOR t IN SELECT * FROM ifsapp.mixed_payment_ledger_trans WHERE mixed_payment_id = id_ AND ledger_item_id IS NOT NULL LOOP
        UPDATE ifsapp.ledger_item li
           SET open_curr_amount = sign(li.open_curr_amount)
                   * greatest(abs(li.open_curr_amount) - abs(coalesce(t.payment_amount, t.curr_amount, 0)), 0),
               open_dom_amount = sign(li.open_dom_amount)
                   * greatest(abs(li.open_dom_amount) - abs(coalesce(t.dom_amount,
                       round(coalesce(t.payment_amount, t.curr_amount, 0) * coalesce(t.curr_rate, 1), 2))), 0)
         WHERE li.company = t.company AND li.identity = t.identity AND li.ledger_item_id = t.ledger_item_id
           AND (t.ledger_item_series_id IS NULL OR li.ledger_item_series_id = t.ledger_item_series_id);
    END LOOP;
END $$;

-- checks the mixed payment and posts it; a mixed payment is imported once
CREATE FUNCTION mpm_worker_cash_advance_api.import_mix_payments(
    company_ ifsapp.arg, mixed_payment_id_ ifsapp.arg, OUT new_mixed_payment_id_ text, OUT proc_result_ text,
    commit_ ifsapp.arg, OUT load_level_info_ text, OUT load_phase_info_ text, OUT load_key_info_ text,
    OUT load_status_info_ text, OUT load_err_msg_info_ text, OUT load_ora_msg_info_ text, OUT voucher_info_ text,
    do_approve_ ifsapp.arg)
LANGUAGE plpgsql AS $$
DECLARE
    m ifsapp.mixed_payment;
    msg text;
    v record;
BEGIN
    load_level_info_ := 'MIXED_PAYMENT';
    load_phase_info_ := 'CHECK';
    load_key_info_ := format('COMPANY=%s^MIXED_PAYMENT_ID=%s^', company_::text, mixed_payment_id_::text);
    SELECT * INTO m FROM ifsapp.mixed_payment WHERE mixed_payment_id = ifsapp.arg_id(mixed_payment_id_) FOR UPDATE;
    IF NOT FOUND THEN
        msg := format('Mixed payment %s does not exist', mixed_payment_id_::text);
    ELSIF m.company IS DISTINCT FROM ifsapp.arg_text(company_) THEN
        msg := format('Mixed payment %s belongs to company %s, not %s', m.mixed_payment_id, m.company, company_::text);
    ELSIF m.status = 'IMPORTED' THEN
        msg := format('Mixed payment %s has already been imported (voucher %s %s)', m.mixed_payment_id,
                      m.voucher_type, m.voucher_no);
    ELSE
        msg := ifsapp.check_mixed_payment(m.mixed_payment_id);
    END IF;
    IF msg IS NULL THEN
        load_phase_info_ := 'IMPORT';
        BEGIN
            SELECT * INTO v FROM ifsapp.post_mixed_payment(m.mixed_payment_id,
                   upper(coalesce(ifsapp.arg_text(do_approve_), 'TRUE')) = 'TRUE');
        EXCEPTION WHEN others THEN
            msg := 'The mixed payment could not be posted';
            load_ora_msg_info_ := SQLERRM;
        END;
    END IF;
    IF msg IS NOT NULL THEN
        proc_result_ := 'FALSE';
        load_err_msg_info_ := msg;
        load_status_info_ := CASE WHEN m.status = 'IMPORTED' THEN 'Imported' ELSE 'Error' END;
        UPDATE ifsapp.mixed_payment SET status = 'ERROR', error_text = msg
         WHERE mixed_payment_id = m.mixed_payment_id AND status <> 'IMPORTED';
        RETURN;
    END IF;
    UPDATE ifsapp.mixed_payment SET status = 'IMPORTED', error_text = NULL, voucher_type = v.voucher_type_,
           voucher_no = v.voucher_no_, imported = now()
     WHERE mixed_payment_id = m.mixed_payment_id;
    UPDATE ifsapp.mixed_payment_lump_sum SET status = 'IMPORTED' WHERE mixed_payment_id = m.mixed_payment_id;
    new_mixed_payment_id_ := m.mixed_payment_id::text;
    voucher_info_ := format('Created voucher %s %s', v.voucher_type_, v.voucher_no_);
    proc_result_ := 'TRUE';
    load_status_info_ := 'Imported';
EXCEPTION WHEN others THEN
    proc_result_ := 'FALSE';
    load_status_info_ := 'Error';
    load_err_msg_info_ := 'The mixed payment could not be imported';
    load_ora_msg_info_ := SQLERRM;
END $$;

-- ===== MPM_ENTERPRISE_IMPORT_API =============================================================
-- The contractor id is IN, or OUT (a new id) when the caller registers it as OUT: two overloads each.

CREATE FUNCTION mpm_enterprise_import_api.create_customer(
    OUT message_ text, template_id_ ifsapp.arg, company_ ifsapp.arg, customer_id_ ifsapp.arg, name_ ifsapp.arg,
    association_no_ ifsapp.arg, vat_no_ ifsapp.arg, address_name_ ifsapp.arg, address1_ ifsapp.arg,
    address2_ ifsapp.arg, zip_code_ ifsapp.arg, city_ ifsapp.arg, county_ ifsapp.arg, country_ ifsapp.arg,
    deliv_name_ ifsapp.arg, deliv_address1_ ifsapp.arg, deliv_address2_ ifsapp.arg, deliv_zip_code_ ifsapp.arg,
    deliv_city_ ifsapp.arg, deliv_county_ ifsapp.arg, deliv_country_ ifsapp.arg, phone_ ifsapp.arg, fax_ ifsapp.arg,
    e_mail_ ifsapp.arg, www_ ifsapp.arg, language_code_ ifsapp.arg, pay_term_id_ ifsapp.arg, currency_ ifsapp.arg,
    customer_group_ ifsapp.arg, note_ ifsapp.arg)
LANGUAGE plpgsql AS $$
BEGIN
    SELECT r.message_ INTO message_ FROM ifsapp.register_contractor('CUSTOMER', ifsapp.arg_text(template_id_),
           ifsapp.arg_text(company_), ifsapp.arg_text(customer_id_), ifsapp.arg_text(name_),
           ifsapp.arg_text(association_no_), ifsapp.arg_text(address1_), ifsapp.arg_text(address2_),
           ifsapp.arg_text(zip_code_), ifsapp.arg_text(city_), ifsapp.arg_text(country_), ifsapp.arg_text(deliv_name_),
           ifsapp.arg_text(deliv_address1_), ifsapp.arg_text(deliv_address2_), ifsapp.arg_text(deliv_zip_code_),
           ifsapp.arg_text(deliv_city_), ifsapp.arg_text(deliv_country_), ifsapp.arg_text(language_code_)) r;
EXCEPTION WHEN others THEN
    message_ := SQLERRM;
END $$;

CREATE FUNCTION mpm_enterprise_import_api.create_customer(
    OUT message_ text, template_id_ ifsapp.arg, company_ ifsapp.arg, OUT new_customer_id_ text, name_ ifsapp.arg,
    association_no_ ifsapp.arg, vat_no_ ifsapp.arg, address_name_ ifsapp.arg, address1_ ifsapp.arg,
    address2_ ifsapp.arg, zip_code_ ifsapp.arg, city_ ifsapp.arg, county_ ifsapp.arg, country_ ifsapp.arg,
    deliv_name_ ifsapp.arg, deliv_address1_ ifsapp.arg, deliv_address2_ ifsapp.arg, deliv_zip_code_ ifsapp.arg,
    deliv_city_ ifsapp.arg, deliv_county_ ifsapp.arg, deliv_country_ ifsapp.arg, phone_ ifsapp.arg, fax_ ifsapp.arg,
    e_mail_ ifsapp.arg, www_ ifsapp.arg, language_code_ ifsapp.arg, pay_term_id_ ifsapp.arg, currency_ ifsapp.arg,
    customer_group_ ifsapp.arg, note_ ifsapp.arg)
LANGUAGE plpgsql AS $$
BEGIN
    SELECT r.message_, r.contractor_id INTO message_, new_customer_id_ FROM ifsapp.register_contractor('CUSTOMER',
           ifsapp.arg_text(template_id_), ifsapp.arg_text(company_), NULL, ifsapp.arg_text(name_),
           ifsapp.arg_text(association_no_), ifsapp.arg_text(address1_), ifsapp.arg_text(address2_),
           ifsapp.arg_text(zip_code_), ifsapp.arg_text(city_), ifsapp.arg_text(country_), ifsapp.arg_text(deliv_name_),
           ifsapp.arg_text(deliv_address1_), ifsapp.arg_text(deliv_address2_), ifsapp.arg_text(deliv_zip_code_),
           ifsapp.arg_text(deliv_city_), ifsapp.arg_text(deliv_country_), ifsapp.arg_text(language_code_)) r;
EXCEPTION WHEN others THEN
    message_ := SQLERRM;
    new_customer_id_ := NULL;
END $$;

CREATE FUNCTION mpm_enterprise_import_api.create_supplier(
    OUT message_ text, template_id_ ifsapp.arg, supplier_id_ ifsapp.arg, name_ ifsapp.arg, company_ ifsapp.arg,
    association_no_ ifsapp.arg, vat_no_ ifsapp.arg, corporate_form_ ifsapp.arg, address_name_ ifsapp.arg,
    address1_ ifsapp.arg, address2_ ifsapp.arg, zip_code_ ifsapp.arg, city_ ifsapp.arg, county_ ifsapp.arg,
    country_ ifsapp.arg)
LANGUAGE plpgsql AS $$
BEGIN
    SELECT r.message_ INTO message_ FROM ifsapp.register_contractor('SUPPLIER', ifsapp.arg_text(template_id_),
           ifsapp.arg_text(company_), ifsapp.arg_text(supplier_id_), ifsapp.arg_text(name_),
           ifsapp.arg_text(association_no_), ifsapp.arg_text(address1_), ifsapp.arg_text(address2_),
           ifsapp.arg_text(zip_code_), ifsapp.arg_text(city_), ifsapp.arg_text(country_), NULL, NULL, NULL, NULL, NULL,
           NULL, NULL) r;
EXCEPTION WHEN others THEN
    message_ := SQLERRM;
END $$;

CREATE FUNCTION mpm_enterprise_import_api.create_supplier(
    OUT message_ text, template_id_ ifsapp.arg, OUT new_supplier_id_ text, name_ ifsapp.arg, company_ ifsapp.arg,
    association_no_ ifsapp.arg, vat_no_ ifsapp.arg, corporate_form_ ifsapp.arg, address_name_ ifsapp.arg,
    address1_ ifsapp.arg, address2_ ifsapp.arg, zip_code_ ifsapp.arg, city_ ifsapp.arg, county_ ifsapp.arg,
    country_ ifsapp.arg)
LANGUAGE plpgsql AS $$
BEGIN
    SELECT r.message_, r.contractor_id INTO message_, new_supplier_id_ FROM ifsapp.register_contractor('SUPPLIER',
           ifsapp.arg_text(template_id_), ifsapp.arg_text(company_), NULL, ifsapp.arg_text(name_),
           ifsapp.arg_text(association_no_), ifsapp.arg_text(address1_), ifsapp.arg_text(address2_),
           ifsapp.arg_text(zip_code_), ifsapp.arg_text(city_), ifsapp.arg_text(country_), NULL, NULL, NULL, NULL, NULL,
           NULL, NULL) r;
EXCEPTION WHEN others THEN
    message_ := SQLERRM;
    new_supplier_id_ := NULL;
END $$;
