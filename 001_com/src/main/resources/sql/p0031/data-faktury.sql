-- Configuration of the invoice flow (process zlom_fak: routing, PZ pairing, booking, payment plan and
-- the scheduled tasks) on the platform database (PostgreSQL). Applied after schema.sql and data.sql on
-- every start; idempotent: tables are created when missing, stored queries replaced, rows only added
-- when missing. Stored queries for IFS run on the IFS stand-in (PostgreSQL, database ifsapp); the
-- 'mysql' ones on the shipping database (MariaDB, table zlecenia_spedycyjne).

-- ===== Participants of the process zlom_fak (holders are given on positions) ======================
INSERT INTO pm_roles (roleid, packageid, processdefinitionid, name)
SELECT r.roleid, 'zlom_fak', 'zlom_fak', r.name
  FROM (VALUES ('adminProc', 'FZ - Administrator procesu'), ('kancelariaCentralna', 'FZ - Kancelaria centralna'),
               ('kancelariaSpolki', 'FZ - Kancelaria spółki'), ('pracownikSpolki', 'FZ - Pracownik spółki'),
               ('ksiegowoscCentralna', 'FZ - Księgowość centralna')) r (roleid, name)
 WHERE NOT EXISTS (SELECT 1 FROM pm_roles p WHERE p.roleid = r.roleid AND p.packageid = 'zlom_fak'
                   AND p.processdefinitionid = 'zlom_fak');

-- ===== Virtual tables ==============================================================================
-- procFakConfig: settings of the invoice flow by configId.
--   1 after a successful PZ pairing: 'Ksieguj' = straight to booking (7), else verification (6)
--   2, 3 PZ screen: price tolerance in % and the PLN limit it applies up to
--   5 pairing compares 'Wartość' (value only) or else quantity and value
--   6 an invoice without lines is paired by its net value ('TAK') or not ('NIE')
--   7 longest pairing search in minutes; 8 keep a match found when the time ran out ('TAK'/'NIE')
CREATE TABLE IF NOT EXISTS pm_vt_procfakconfig (
	id bigint PRIMARY KEY,
	configid bigint,
	configval text,
	opis text
);
INSERT INTO pm_vt_procfakconfig (id, configid, configval, opis) VALUES
	(1, 1, 'Ksieguj', 'Po udanym parowaniu PZ: Ksieguj / Weryfikuj'),
	(2, 2, '5', 'Tolerancja ceny PZ [%]'),
	(3, 3, '1000', 'Limit tolerancji [PLN]'),
	(5, 5, 'Ilość i wartość', 'Parowanie PZ: Wartość / Ilość i wartość'),
	(6, 6, 'TAK', 'Faktura bez linii: parowanie po wartości netto TAK/NIE'),
	(7, 7, '5', 'Maksymalny czas parowania [min]'),
	(8, 8, 'NIE', 'Paruj pomimo przekroczenia czasu TAK/NIE')
ON CONFLICT (id) DO NOTHING;

-- kontaA_B: the account (code part A) booked with a cost centre (code part B) in a company.
CREATE TABLE IF NOT EXISTS pm_vt_kontaa_b (
	id bigint PRIMARY KEY,
	spolka text,
	segmentb text,
	segmenta text
);
INSERT INTO pm_vt_kontaa_b (id, spolka, segmentb, segmenta) VALUES
	(1, 'ZL', '100', '402-01'),
	(2, 'ZL', '200', '402-02'),
	(3, 'ZL', '300', '409-01')
ON CONFLICT (id) DO NOTHING;

-- ===== Forwarding orders in the shipping database (MySQL, values substituted escaped) =============
-- UPDATE2: frees the orders an invoice process holds (its whole orders are open again).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Tab linie faktur, zlecenie spedycyjne- mysql UPDATE2', '',
'UPDATE zlecenia_spedycyjne z JOIN zlecenia_spedycyjne p ON p.NR_ZLECENIA = z.NR_ZLECENIA AND p.PROCESSID = ''@processId@''
   SET z.STATUS_ZLECENIA = 0;
UPDATE zlecenia_spedycyjne SET STATUS = 0, PROCESSID = NULL, NR_FAKTURY = NULL, CENA_FAKTURY = NULL, ILOSC_FAKTURY = NULL
 WHERE PROCESSID = ''@processId@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- UPDATE1: a one-line order (ZS/123) invoiced by the process: the line and so the whole order.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Tab linie faktur, zlecenie spedycyjne- mysql UPDATE1', '',
'UPDATE zlecenia_spedycyjne SET STATUS = 2, STATUS_ZLECENIA = 1, PROCESSID = ''@processId@'', NR_FAKTURY = ''@nrfak@'',
       CENA_FAKTURY = NULLIF(''@price@'', ''''), ILOSC_FAKTURY = NULLIF(''@ilosc@'', '''')
 WHERE NR_FULL_ORDERS_LINE = ''@nrFullOrdersLine@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- UPDATE5: a line of a multi-line order (ZS/123/1) invoiced by the process.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Tab linie faktur, zlecenie spedycyjne- mysql UPDATE5', '',
'UPDATE zlecenia_spedycyjne SET STATUS = 2, PROCESSID = ''@processId@'', NR_FAKTURY = ''@nrfak@'',
       CENA_FAKTURY = NULLIF(''@price@'', ''''), ILOSC_FAKTURY = NULLIF(''@ilosc@'', '''')
 WHERE NR_FULL_ORDERS_LINE = ''@nrFullOrdersLine@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- UPDATE4: the order (ZS/123) of such lines is invoiced once all its lines are.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Tab linie faktur, zlecenie spedycyjne- mysql UPDATE4', '',
'UPDATE zlecenia_spedycyjne z
  JOIN (SELECT NR_ZLECENIA, MIN(STATUS) AS NAJMNIEJ FROM zlecenia_spedycyjne WHERE NR_ZLECENIA = ''@nrFullOrdersLine@''
         GROUP BY NR_ZLECENIA) o ON o.NR_ZLECENIA = z.NR_ZLECENIA
   SET z.STATUS_ZLECENIA = CASE WHEN o.NAJMNIEJ = 2 THEN 1 ELSE 0 END')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ===== Scheduled task UpdateOrderShippingInMySql ==================================================
-- Invoice processes (registered in pm_cust_processfakid, orders not yet freed) that ended without
-- booking the invoice: cancelled in the process.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zadanie zaplanowane, zlecenie spedycyjne- procesy anulowane', '',
'SELECT f.processid FROM pm_cust_processfakid f
  JOIN processes p ON p.id = f.processid
  LEFT JOIN pm_idx_zlom_fak i ON i.processid = f.processid
 WHERE f.data_wyczyszczenia IS NULL AND p.state = 1000003
   AND coalesce(i.fakturazaksiegowana, '''') <> ''Tak''
 ORDER BY f.processid')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ... aborted by the system (closed.aborted).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zadanie zaplanowane, zlecenie spedycyjne- procesy anulowane systemowo', '',
'SELECT f.processid FROM pm_cust_processfakid f
  JOIN processes p ON p.id = f.processid
 WHERE f.data_wyczyszczenia IS NULL AND p.state = 1000010
 ORDER BY f.processid')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ... deleted from the system.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zadanie zaplanowane, zlecenie spedycyjne- procesy usunięte', '',
'SELECT f.processid FROM pm_cust_processfakid f
 WHERE f.data_wyczyszczenia IS NULL AND NOT EXISTS (SELECT 1 FROM processes p WHERE p.id = f.processid)
 ORDER BY f.processid')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- MySQL: frees the orders held by those processes (@queryIn@ = 'pid1','pid2'); their whole orders are open again.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zadanie zaplanowane, zlecenie spedycyjne- update MySql', '',
'UPDATE zlecenia_spedycyjne z JOIN zlecenia_spedycyjne p ON p.NR_ZLECENIA = z.NR_ZLECENIA AND p.PROCESSID IN (@queryIn@)
   SET z.STATUS_ZLECENIA = 0;
UPDATE zlecenia_spedycyjne SET STATUS = 0, STATUS_ZLECENIA = 0, PROCESSID = NULL, NR_FAKTURY = NULL, CENA_FAKTURY = NULL,
       ILOSC_FAKTURY = NULL
 WHERE PROCESSID IN (@queryIn@)')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ===== Booking in IFS (WeryfikacjaIKsiegowanieFakturyWIfs, ImportPurInvoicesMethods) ==============
-- pseudokodyNieekspertowalne: pseudo codes of a company whose invoice lines are not posted (IFS books
-- them itself).
CREATE TABLE IF NOT EXISTS pm_vt_pseudokodynieekspertowalne (
	id bigint PRIMARY KEY,
	kol_spolka text,
	kol_pseudokod text
);
INSERT INTO pm_vt_pseudokodynieekspertowalne (id, kol_spolka, kol_pseudokod) VALUES
	(1, 'ZL', 'NIEEKSP'),
	(2, 'ZL', 'ROZN_KURS')
ON CONFLICT (id) DO NOTHING;

-- The invoice series of the invoice a correction refers to (both IFS versions).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Ksiegowanie w IFS, series ID', '',
'SELECT series_id FROM ifsapp.mpm_supplier_invoices_list
 WHERE company = ''@company@'' AND identity = ''@identity@'' AND invoice_no = ''@Nr_ref_faktury@''
 ORDER BY invoice_id DESC')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- IFS9: the receipt a paired PZ names is still open for matching (one row when it is).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Ksiegowanie w IFS, Parowanie PZ, RECEIPT_NO', '',
'SELECT receipt_no FROM ifsapp.mpm_po_match_to_pi
 WHERE order_no = ''@ORDER_NO@'' AND line_no = ''@LINE_NO@'' AND release_no = ''@RELEASE_NO@'' AND receipt_no = @RECEIPT_NO@')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ===== PZ pairing (UstalenieSposobuObslugiFaktury.autoMergerPz*, ParowanieDokumentowPZ, PZ module) ====
-- A PZ is a receipt of a purchase order line not yet fully invoiced (ifsapp.mpm_po_match_to_pi); its
-- number is order^line^release^receipt, its quantity the part not yet invoiced.
-- Open PZ of the supplier in the company and invoice currency that came with an advice (ADVICE_ID).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zad aut 1, automatyczne parowanie, dane do parowania - 1', '',
'SELECT advice_id, qty_to_match AS ilosc, buy_unit_price AS cenaj FROM ifsapp.mpm_po_match_to_pi
 WHERE vendor_no = ''@nr_dostawcy@'' AND company = ''@spolka@'' AND currency_code = ''@WALUTA_Z_FAKTURY@''
   AND advice_id IS NOT NULL
 ORDER BY advice_id, order_no, line_no, release_no, receipt_no')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The same by the supplier's delivery document (INV_DOC_NO).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zad aut 1, automatyczne parowanie, dane do parowania - 2', '',
'SELECT inv_doc_no, qty_to_match AS ilosc, buy_unit_price AS cenaj FROM ifsapp.mpm_po_match_to_pi
 WHERE vendor_no = ''@nr_dostawcy@'' AND company = ''@spolka@'' AND currency_code = ''@WALUTA_Z_FAKTURY@''
   AND inv_doc_no IS NOT NULL
 ORDER BY inv_doc_no, order_no, line_no, release_no, receipt_no')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The open PZ of the chosen advices (@inargs@ = 'a', 'b'); STATUS_ZATWIERDZENIA TRUE = blocked.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zad aut 1, automatyczne parowanie, pobierz pz po adviceId', '',
'SELECT CASE WHEN approval_blocked THEN ''TRUE'' ELSE ''FALSE'' END AS status_zatwierdzenia,
       order_no || ''^'' || line_no || ''^'' || release_no || ''^'' || receipt_no AS "nrZamowieniaZakupu",
       part_no AS "nrPoz", receipt_reference AS "nrWag", description AS "nazwaPoz", buy_unit_meas AS "jednostkaM",
       advice_id AS "idAwiza", qty_to_match AS "ilosc", buy_unit_price AS "cenaJ"
  FROM ifsapp.mpm_po_match_to_pi
 WHERE vendor_no = ''@nr_dostawcy@'' AND company = ''@spolka@'' AND advice_id IN (@inargs@)
 ORDER BY order_no, line_no, release_no, receipt_no')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The open PZ of the chosen delivery documents.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zad aut 1, automatyczne parowanie, pobierz pz po invDocNo', '',
'SELECT CASE WHEN approval_blocked THEN ''TRUE'' ELSE ''FALSE'' END AS status_zatwierdzenia,
       order_no || ''^'' || line_no || ''^'' || release_no || ''^'' || receipt_no AS "nrZamowieniaZakupu",
       part_no AS "nrPoz", receipt_reference AS "nrWag", description AS "nazwaPoz", buy_unit_meas AS "jednostkaM",
       advice_id AS "idAwiza", qty_to_match AS "ilosc", buy_unit_price AS "cenaJ"
  FROM ifsapp.mpm_po_match_to_pi
 WHERE vendor_no = ''@nr_dostawcy@'' AND company = ''@spolka@'' AND inv_doc_no IN (@inargs@)
 ORDER BY order_no, line_no, release_no, receipt_no')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- Every open PZ of the supplier in the company (PZ module, routing of an unpaired invoice).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Modul PZ, pobranie pz', '',
'SELECT order_no || ''^'' || line_no || ''^'' || release_no || ''^'' || receipt_no AS "nrZamowieniaZakupu",
       part_no AS "nrPoz", receipt_reference AS "nrWag", description AS "nazwaPoz", buy_unit_meas AS "jednostkaM",
       advice_id AS "idAwiza", qty_to_match AS "ilosc", buy_unit_price AS "cenaJ"
  FROM ifsapp.mpm_po_match_to_pi
 WHERE vendor_no = ''@nr_dostawcy@'' AND company = ''@spolka@''
 ORDER BY order_no, line_no, release_no, receipt_no')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The cost centre (B-MPK) of a purchase order: its authorisation code. IFS2003 keeps the code part
-- letter before the value (B100), which the caller drops; IFS9 holds the value alone.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Modul PZ, pobranie b-mpk', '',
'SELECT authorize_code FROM ifsapp.purchase_order WHERE order_no = ''@order_no@'' AND authorize_code IS NOT NULL')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Modul PZ, pobranie b-mpk', 'IFS2003',
'SELECT ''B'' || authorize_code AS authorize_code FROM ifsapp.purchase_order
 WHERE order_no = ''@order_no@'' AND authorize_code IS NOT NULL')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The IFS users who made the purchase orders of open PZ (@queryInEle@ = 'ord1', 'ord2').
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak',
'Zad aut 1, automatyczne parowanie, tworcy', '',
'SELECT DISTINCT created_by AS userid FROM ifsapp.purchase_order
 WHERE order_no IN (@queryInEle@) AND created_by IS NOT NULL
 ORDER BY 1')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- ===== Acceptance path after booking (PobranieDanychDotSciezkiAkcKsiegowej) ========================
-- pof_limity: an invoice mostly of forwarding orders skips acceptance when its other (NPZ) lines stay
-- within both limits of the company: their share of the net value in % and their PLN value.
CREATE TABLE IF NOT EXISTS pm_vt_pof_limity (
	id bigint PRIMARY KEY,
	spolka text,
	wartosc_procentowa numeric,
	wartosc_pln numeric
);
INSERT INTO pm_vt_pof_limity (id, spolka, wartosc_procentowa, wartosc_pln) VALUES
	(1, 'ZL', 5, 1000)
ON CONFLICT (id) DO NOTHING;

-- procFakAkceptujacy: who accepts for payment the invoices of a company not tied to a purchase order.
CREATE TABLE IF NOT EXISTS pm_vt_procfakakceptujacy (
	id bigint PRIMARY KEY,
	kol_spolka text,
	kol_login text
);
INSERT INTO pm_vt_procfakakceptujacy (id, kol_spolka, kol_login) VALUES
	(1, 'ZL', 'admin')
ON CONFLICT (id) DO NOTHING;

-- ===== Routing of an incoming invoice (UstalenieSposobuObslugiFaktury) ============================
-- procFakDefVatCode: the VAT code of a rate (whole percent) for an invoice type (series).
CREATE TABLE IF NOT EXISTS pm_vt_procfakdefvatcode (
	id bigint PRIMARY KEY,
	idfak text,
	vatrate text,
	vatcode text
);
INSERT INTO pm_vt_procfakdefvatcode (id, idfak, vatrate, vatcode) VALUES
	(1, 'FZ', '23', '23'), (2, 'FZ', '8', '8'), (3, 'FZ', '5', '5'), (4, 'FZ', '0', 'ZW'),
	(5, 'FZK', '23', '23'), (6, 'FZK', '8', '8'), (7, 'FZK', '0', 'ZW'),
	(8, 'FZI', '0', '223B'), (9, 'FZI', '23', '23')
ON CONFLICT (id) DO NOTHING;

-- typDostawy_idFaktury: the delivery type of the VAT line by invoice type and company.
CREATE TABLE IF NOT EXISTS pm_vt_typdostawy_idfaktury (
	id bigint PRIMARY KEY,
	idfaktury text,
	spolka text,
	typdostawy text
);
INSERT INTO pm_vt_typdostawy_idfaktury (id, idfaktury, spolka, typdostawy) VALUES
	(1, 'FZ', 'ZL', 'KRAJ'), (2, 'FZK', 'ZL', 'KRAJ'), (3, 'FZI', 'ZL', 'IMPORT')
ON CONFLICT (id) DO NOTHING;

-- The supplier's name by its NIP (dashes ignored); @spolka@ is the company or '%'; the supplier of
-- the invoice first when several share the NIP.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Zad aut 1, DOSTAWCA PO NIPIE', '',
'SELECT name FROM ifsapp.supplier_info
 WHERE replace(association_no, ''-'', '''') = replace(''@nipDostawcy@'', ''-'', '''')
   AND coalesce(company, ''@spolka@'') LIKE ''@spolka@''
 ORDER BY CASE WHEN supplier_id = ''@dostawca@'' THEN 0 ELSE 1 END, supplier_id')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- A correction's reference number names a supplier invoice booked in IFS (one row per such invoice).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Sprawdzenie korekty', '',
'SELECT company, identity, invoice_no FROM ifsapp.mpm_supplier_invoices_list WHERE upper(invoice_no) = ''@INVOICE_NO@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The supplier's country code by its NIP (invoice series of IFS9: Polish or foreign supplier).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_fak', 'Kraj po NIPie', '',
'SELECT country FROM ifsapp.supplier_info
 WHERE replace(association_no, ''-'', '''') = replace(''@nipDostawcy@'', ''-'', '''')
   AND coalesce(company, ''@spolka@'') = ''@spolka@''
 ORDER BY supplier_id')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;
