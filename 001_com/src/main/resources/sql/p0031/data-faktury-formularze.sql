-- Configuration of the invoice flow's forms (zlom_fak: choosers DATA_CHOOSER_Formularz, _TabVat,
-- _TabLinieFak, _SelectedUserList; the servlets of the invoice form and the PZ module) on the platform
-- database (PostgreSQL). Applied after schema.sql on every start; idempotent: tables are created when
-- missing, stored queries replaced by the text below.
-- Stored queries of the choosers run on the IFS stand-in (PostgreSQL, search_path ifsapp): they give one
-- page of rows (@startItem@ < LP <= @nEndItem@) and repeat the total in COUNT on every row. The
-- forwarding-order queries run on the shipping database (MariaDB): its driver names a column of a
-- table by the table's column, so the SELECTs read from a derived table to answer their own names.

-- ---- DATA_CHOOSER_Formularz (custom key pole) -------------------------------------------------------
-- suppliers by name, id and NIP (the criteria NAME, SUPPLIER_ID, VAT_NO) and the typed key
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, dostawca', '',
'SELECT SUPPLIER_ID, NAME, VAT_NO, COUNT
  FROM (SELECT supplier_id AS SUPPLIER_ID, name AS NAME, coalesce(association_no, '''') AS VAT_NO,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY upper(name), supplier_id) AS LP
          FROM ifsapp.supplier_info
         WHERE upper(name) LIKE upper(''@name@'') AND upper(supplier_id) LIKE upper(''@supplier_id@'')
           AND coalesce(association_no, '''') LIKE ''@vat_no@''
           AND (upper(name) LIKE upper(''@klucz@'') OR upper(supplier_id) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- employees of the company
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, pracownicy', '',
'SELECT PERSON_ID, FNAME, LNAME, COUNT
  FROM (SELECT coalesce(person_id, emp_no) AS PERSON_ID, coalesce(fname, '''') AS FNAME, coalesce(lname, '''') AS LNAME,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY upper(lname), upper(fname), emp_no) AS LP
          FROM ifsapp.company_emp
         WHERE company LIKE ''@spolka@''
           AND (upper(concat_ws('' '', lname, fname)) LIKE upper(''@klucz@'') OR upper(coalesce(person_id, emp_no)) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- currencies of the company
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, waluta', '',
'SELECT CURRENCY_CODE, DESCRIPTION, COUNT
  FROM (SELECT currency_code AS CURRENCY_CODE, coalesce(description, '''') AS DESCRIPTION,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY currency_code) AS LP
          FROM ifsapp.currency_code
         WHERE company LIKE ''@spolka@'' AND upper(currency_code) LIKE upper(''@klucz@'')) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- companies (runs on the platform database: quoted aliases give the upper-case names)
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, spolka', '',
'SELECT wf_company AS "SPOLKA", coalesce(ifs_company, wf_company) AS "SPOLKA_IFS", coalesce(nip, '''') AS "NIP",
       count(*) OVER () AS "COUNT"
  FROM pm_cust_cognor_companies
 WHERE upper(wf_company) LIKE upper(''@klucz@'')
 ORDER BY wf_company
 LIMIT @nEndItem@ - @startItem@ OFFSET @startItem@')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- payment methods of the company
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, metoda_platnosci', '',
'SELECT WAY_ID, DESCRIPTION, COUNT
  FROM (SELECT way_id AS WAY_ID, coalesce(description, '''') AS DESCRIPTION,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY way_id) AS LP
          FROM ifsapp.payment_way
         WHERE company LIKE ''@spolka@''
           AND (upper(way_id) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- supplier invoice types (invoice series) of the company
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, id_faktury', '',
'SELECT TYPE_ID, DESCRIPTION, COUNT
  FROM (SELECT type_id AS TYPE_ID, coalesce(description, '''') AS DESCRIPTION,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY type_id) AS LP
          FROM ifsapp.invoice_type
         WHERE company LIKE ''@spolka@''
           AND (upper(type_id) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- payment terms of the company
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, warunek_platnosci', '',
'SELECT PAY_TERM_ID, DESCRIPTION, DAYS_TO_DUE, COUNT
  FROM (SELECT pay_term_id AS PAY_TERM_ID, coalesce(description, '''') AS DESCRIPTION, days_to_due AS DAYS_TO_DUE,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY days_to_due, pay_term_id) AS LP
          FROM ifsapp.payment_term
         WHERE company LIKE ''@spolka@''
           AND (upper(pay_term_id) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- invoices of the supplier (criterion dostawca) booked in the company: the reference of a correction
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Formularz, nr referencyjny faktury', '',
'SELECT INVOICE_NO, INVOICE_DATE, GROSS_CURR_AMOUNT, CURRENCY, COUNT
  FROM (SELECT invoice_no AS INVOICE_NO, to_char(invoice_date, ''YYYY-MM-DD'') AS INVOICE_DATE,
               gross_curr_amount AS GROSS_CURR_AMOUNT, currency AS CURRENCY,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY invoice_date DESC, invoice_no) AS LP
          FROM ifsapp.man_supp_invoice
         WHERE company LIKE ''@spolka@'' AND identity = ''@dostawca@'' AND upper(invoice_no) LIKE upper(''@klucz@'')) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ---- DATA_CHOOSER_TabVat (custom key colName) -------------------------------------------------------
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie VAT, typ_dostawy', '',
'SELECT DELIV_TYPE_ID, DESCRIPTION, COUNT
  FROM (SELECT deliv_type_id AS DELIV_TYPE_ID, coalesce(description, '''') AS DESCRIPTION,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY deliv_type_id) AS LP
          FROM ifsapp.delivery_type
         WHERE company LIKE ''@spolka@''
           AND (upper(deliv_type_id) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie VAT, kod_vat', '',
'SELECT FEE_CODE, DESCRIPTION, FEE_RATE, COUNT
  FROM (SELECT fee_code AS FEE_CODE, coalesce(description, '''') AS DESCRIPTION, fee_rate AS FEE_RATE,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY fee_code) AS LP
          FROM ifsapp.statutory_fee
         WHERE company LIKE ''@spolka@''
           AND (upper(fee_code) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ---- DATA_CHOOSER_TabLinieFak (custom key colName; the key comes as %text%) ------------------------
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, jednostka miary', '',
'SELECT UNIT_CODE, DESCRIPTION, COUNT
  FROM (SELECT unit_code AS UNIT_CODE, coalesce(description, '''') AS DESCRIPTION,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY unit_code) AS LP
          FROM ifsapp.iso_unit
         WHERE upper(unit_code) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@'')) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- posting pseudo codes of the company open to everybody (*) or to the task's user, with their code parts
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, pseudokody', '',
'SELECT PSEUDO_CODE, DESCRIPTION, CODE_A, CODE_B, CODE_C, CODE_D, CODE_E, CODE_F, CODE_G, CODE_H, CODE_I, CODE_J, COUNT
  FROM (SELECT pseudo_code AS PSEUDO_CODE, coalesce(description, '''') AS DESCRIPTION,
               coalesce(code_a, '''') AS CODE_A, coalesce(code_b, '''') AS CODE_B, coalesce(code_c, '''') AS CODE_C,
               coalesce(code_d, '''') AS CODE_D, coalesce(code_e, '''') AS CODE_E, coalesce(code_f, '''') AS CODE_F,
               coalesce(code_g, '''') AS CODE_G, coalesce(code_h, '''') AS CODE_H, coalesce(code_i, '''') AS CODE_I,
               coalesce(code_j, '''') AS CODE_J,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY pseudo_code, user_name) AS LP
          FROM ifsapp.posting_pseudo_code
         WHERE company LIKE ''@spolka@'' AND user_name IN (''*'', ''@userName@'')
           AND (upper(pseudo_code) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- released work orders of the company, with their code parts
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, zlecenie robocze', '',
'SELECT WO_NO, DESCRIPTION, CODE_A, CODE_B, CODE_C, CODE_D, CODE_E, CODE_F, CODE_G, CODE_H, CODE_I, CODE_J, COUNT
  FROM (SELECT wo_no AS WO_NO, coalesce(description, '''') AS DESCRIPTION,
               coalesce(code_a, '''') AS CODE_A, coalesce(code_b, '''') AS CODE_B, coalesce(code_c, '''') AS CODE_C,
               coalesce(code_d, '''') AS CODE_D, coalesce(code_e, '''') AS CODE_E, coalesce(code_f, '''') AS CODE_F,
               coalesce(code_g, '''') AS CODE_G, coalesce(code_h, '''') AS CODE_H, coalesce(code_i, '''') AS CODE_I,
               coalesce(code_j, '''') AS CODE_J,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY wo_no) AS LP
          FROM ifsapp.work_order
         WHERE company LIKE ''@spolka@'' AND objstate = ''Released''
           AND (upper(wo_no) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, klienci', '',
'SELECT CUSTOMER_ID, NAME, ASSOCIATION_NO, COUNT
  FROM (SELECT customer_id AS CUSTOMER_ID, name AS NAME, coalesce(association_no, '''') AS ASSOCIATION_NO,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY upper(name), customer_id) AS LP
          FROM ifsapp.customer_info
         WHERE upper(customer_id) LIKE upper(''@klucz@'') OR upper(name) LIKE upper(''@klucz@'')) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- the account code parts A..J of the company: one stored query per part, the value as CODE_<part>
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query)
SELECT 'zlom_fak', 'Tab linie faktur, ' || q.name, '',
'SELECT CODE_' || q.part || ', DESCRIPTION, COUNT
  FROM (SELECT code_part_value AS CODE_' || q.part || ', coalesce(description, '''') AS DESCRIPTION,
               count(*) OVER () AS COUNT, row_number() OVER (ORDER BY code_part_value) AS LP
          FROM ifsapp.code_part_value
         WHERE company LIKE ''@spolka@'' AND code_part = ''' || q.part || '''
           AND (upper(code_part_value) LIKE upper(''@klucz@'') OR upper(description) LIKE upper(''@klucz@''))) t
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP'
  FROM (VALUES ('a_konto', 'A'), ('mpk', 'B'), ('c_code', 'C'), ('d_asortyment', 'D'), ('e_obiekt', 'E'),
               ('f_code', 'F'), ('g_code', 'G'), ('h_code', 'H'), ('i_projekt', 'I'), ('j_handl', 'J')) AS q (name, part)
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- the account (code part A) of the line's pseudo code (@klucz@ = t3pseudo)
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, akonto na podstawie pseudokodu', '',
'SELECT coalesce(code_a, '''') AS CODE_A
  FROM ifsapp.posting_pseudo_code
 WHERE company LIKE ''@spolka@'' AND pseudo_code = ''@klucz@'' AND user_name IN (''*'', ''@userName@'')
 ORDER BY user_name DESC
 LIMIT 1')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- the code parts of the pseudo codes of forwarding orders (@PSEUDO_CODE_IN@ = 'p1','p2')
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, zlecenie spedycyjne- segmenty', '',
'SELECT pseudo_code AS PSEUDO_CODE,
       coalesce(code_a, '''') AS CODE_A, coalesce(code_b, '''') AS CODE_B, coalesce(code_c, '''') AS CODE_C,
       coalesce(code_d, '''') AS CODE_D, coalesce(code_e, '''') AS CODE_E, coalesce(code_f, '''') AS CODE_F,
       coalesce(code_g, '''') AS CODE_G, coalesce(code_h, '''') AS CODE_H, coalesce(code_i, '''') AS CODE_I,
       coalesce(code_j, '''') AS CODE_J
  FROM ifsapp.posting_pseudo_code
 WHERE company = ''@spolka@'' AND user_name = ''*'' AND pseudo_code IN (@PSEUDO_CODE_IN@)')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ---- forwarding orders on the shipping database (MariaDB, table zlecenia_spedycyjne) -----------------
-- open order lines of the carrier (@dostawca@) in the company, free or held by this invoice process;
-- @klucz@ is a prefix pattern of the order line number
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, zlecenie spedycyjne- mysql COUNT', '',
'SELECT COUNT(*) AS COUNT
  FROM zlecenia_spedycyjne
 WHERE SPOLKA = ''@spolka@'' AND DOSTAWCA = ''@dostawca@'' AND NR_FULL_ORDERS_LINE LIKE ''@klucz@''
   AND STATUS_ZLECENIA = 0 AND (STATUS = 0 OR PROCESSID = ''@processid@'')')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- the same order lines, one page: the line number in WO_NO (the work-order column of the invoice lines),
-- price, quantity and value; CODE_A/CODE_B empty until the pseudo code's segments are merged in
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, zlecenie spedycyjne- mysql', '',
'SELECT * FROM (
SELECT NR_FULL_ORDERS_LINE AS WO_NO, COALESCE(DESCRIPTION, '''') AS DESCRIPTION, COALESCE(PSEUDOKOD, '''') AS PSEUDOKOD,
       CENA AS CENAJD, ILOSC AS ILOSC, ROUND(CENA * ILOSC, 2) AS WARTOSC, WALUTA AS WALUTA, JEDNOSTKA AS JEDNOSTKA,
       '''' AS CODE_A, '''' AS CODE_B, ROW_NUMBER() OVER (ORDER BY NR_FULL_ORDERS_LINE) AS LP
  FROM zlecenia_spedycyjne
 WHERE SPOLKA = ''@spolka@'' AND DOSTAWCA = ''@dostawca@'' AND NR_FULL_ORDERS_LINE LIKE ''@klucz@''
   AND STATUS_ZLECENIA = 0 AND (STATUS = 0 OR PROCESSID = ''@processid@'')) z
 WHERE LP > @startItem@ AND LP <= @nEndItem@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- the invoice form takes a free order line for its process (status 1)
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Tab linie faktur, zlecenie spedycyjne- mysql UPDATE3', '',
'UPDATE zlecenia_spedycyjne SET STATUS = 1, PROCESSID = ''@processId@''
 WHERE NR_FULL_ORDERS_LINE = ''@nrFullOrdersLine@'' AND STATUS = 0')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ---- servlet P0031ProcFak_UpdateExchangeAndVatCode (platform database) ------------------------------
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Servlet, nip po spolce', '',
'SELECT coalesce(nip, '''') AS "VAT_NO" FROM pm_cust_cognor_companies WHERE wf_company = ''@spolka@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ---- virtual table procFakPrzekazDoLista (DATA_CHOOSER_SelectedUserList) ----------------------------
-- the logins a "Przekazanie" from the acceptance for payment offers, per company
CREATE TABLE IF NOT EXISTS pm_vt_procfakprzekazdolista (
	id bigserial PRIMARY KEY,
	spolka text,
	login text
);

-- ---- document class of the invoice scans (P0031ProcFak_ShowPzModule links the first one) ------------
INSERT INTO archive_classes (name) VALUES ('Faktury zakupu') ON CONFLICT (name) DO NOTHING;
