-- Configuration rows of the business-trip settlement (RozliczenieDelegacji, stored queries under
-- processid 'zlom_roz_del') on the platform database: the stored queries run on IFS (one row with
-- version '' for both IFS versions: the IFS stand-in is PostgreSQL), the virtual tables
-- tab_limit_wniosek and tab_czlon_zarz (also read by the advance requests), the document classes and
-- the settlement document templates. Idempotent: applied on every start.

-- DATA_CHOOSER_id_zal: the employee's unsettled advances in IFS. The chooser appends
-- " where ( ( voucher_type = 'T' and VOUCHER_NO = n ) or ... ) and COMPANY = '...' and
-- Ledger_Item_series_id in (...)", so the query ends where a WHERE clause can follow.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_roz_del', 'Formularz, dane zaliczki', '',
'SELECT voucher_no AS nrpk, voucher_type AS typpk, open_curr_amount AS kwota, currency AS waluta,
	ledger_item_series_id AS seriazaliczki
FROM ifsapp.mpm_unreconc_employee_advances')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- DelegacjeServerImp: the accounts (code parts A..J) of the generated expense rows (per-diem,
-- lump sums); @pseudokody@ is a quoted list such as 'DKR_DIETY', @spolka@ the (IFS) company.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_roz_del', 'Tabela wydatki, konta po pseudokodzie', '',
'SELECT code_a, code_b, code_c, code_d, code_e, code_f, code_g, code_h, code_i, code_j
FROM ifsapp.posting_pseudo_code
WHERE company = ''@spolka@'' AND pseudo_code IN (@pseudokody@) AND user_name = ''*''
ORDER BY pseudo_code')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- MixPaymentsMethods (IFS9 settlement): the ledger item of a settled advance by its voucher.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_roz_del', 'Ksiegowanie, LEDGER_ITEM_ID', '',
'SELECT ledger_item_id
FROM ifsapp.mpm_unreconc_employee_advances
WHERE lower(voucher_type) = lower(''@typPk@'') AND voucher_no::text = ''@nrPk@'' AND company = ''@spolka@''
	AND ledger_item_series_id IN (''DZ-PR1'', ''DZ-PR2'', ''DZ-PR3'')
ORDER BY ledger_item_id')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- MixPaymentsMethods (IFS9 settlement): the series of a supplier invoice paid by the employee.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zlom_roz_del', 'Ksiegowanie, InvoiceSeriesId', '',
'SELECT series_id
FROM ifsapp.mpm_supplier_invoices_list
WHERE company = ''@spolka@'' AND identity = ''@idDostawcy@'' AND invoice_no = ''@nrFaktury@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- Virtual table "Limity kwotowe wniosków": per company the amount above which the superior's
-- superior authorises (kol_limit_przel) and a board member accepts (kol_limit_cz), in PLN.
CREATE TABLE IF NOT EXISTS pm_vt_tab_limit_wniosek (
	id bigserial PRIMARY KEY,
	kol_spolka text,
	kol_limit_przel bigint,
	kol_limit_cz bigint
);

-- Virtual table "Członkowie zarządu": the board members (logins) who accept for a company.
CREATE TABLE IF NOT EXISTS pm_vt_tab_czlon_zarz (
	id bigserial PRIMARY KEY,
	kol_spolka text,
	kol_login text
);

-- Document classes: the purchase invoices (settled by a trip settlement) with the indexes the
-- settlement reads and sets, and the settlement documents the trip screen generates.
INSERT INTO archive_classes (name) VALUES ('Faktury zakupu'), ('Dokumenty rozliczenia delegacji')
ON CONFLICT (name) DO NOTHING;
INSERT INTO archive_indexes (documentclassid, name)
SELECT c.id, i.name FROM archive_classes c,
	(VALUES ('Kod pracownika'), ('Faktura zaksięgowana'), ('Faktura rozliczona'), ('Spółka'), ('Dostawca'),
		('Nazwa dostawcy'), ('Data faktury'), ('Kwota brutto'), ('Waluta'), ('Nr faktury')) AS i (name)
WHERE c.name = 'Faktury zakupu'
ON CONFLICT (documentclassid, name) DO NOTHING;

-- Templates of the settlement documents (class-path resources of the extension, relative paths).
INSERT INTO document_templates (name, templatepath) VALUES
	('Rozliczenie delegacji krajowej xml', 'templates/delegacje/rozliczenie_delegacji_krajowej.xml'),
	('Rozliczenie delegacji zagranicznej xml', 'templates/delegacje/rozliczenie_delegacji_zagranicznej.xml'),
	('Szablon ewidencji pojazdu xml', 'templates/delegacje/ewidencja_pojazdu.xml')
ON CONFLICT (name) DO UPDATE SET templatepath = EXCLUDED.templatepath;

-- Participants of the settlement process (process definition zlom_rdel, package zlom_rdel): the
-- accounting of trip settlements and the process administrators; holders are given by position.
INSERT INTO pm_roles (roleid, packageid, processdefinitionid, name)
SELECT r.roleid, 'zlom_rdel', 'zlom_rdel', r.name
FROM (VALUES ('rDelKsiegowosc', 'Księgowość delegacji'), ('adminProc', 'Administrator procesu')) AS r (roleid, name)
WHERE NOT EXISTS (SELECT 1 FROM pm_roles p WHERE p.roleid = r.roleid AND p.packageid = 'zlom_rdel' AND p.processdefinitionid = 'zlom_rdel');
