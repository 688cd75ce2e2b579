-- Configuration rows of the leave requests (wniosekUrl) and the advance / trip requests
-- (wnioskiZalDel, process wniosekZalDel) on the platform database. Idempotent: applied on every
-- start; stored queries are rewritten, other rows only added when missing.

-- The leave balances of an employee (IFS user number @userNumber@) in company @company@ for the
-- year @rokWniosku@: exactly one row (wniosekUrl/P0031PreprocessData).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('wniosekUrl', 'Dostępne urlopy', '',
'SELECT b.overdue_days AS urlopzalegly, b.current_days AS urlopbiezacy, b.on_demand_days AS urlopnazadanie,
	b.occasional_days AS urlopokolicznosciowy
FROM ifsapp.emp_leave_balance b
WHERE b.emp_no = ''@userNumber@'' AND b.company = ''@company@'' AND b.leave_year = @rokWniosku@')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The employee's advances (series DZ-PR1..3) not yet settled: series, open amount in the domestic
-- currency (negative: owed by the employee) and date, oldest first. @login@ is the user number.
-- Read by wnioskiZalDel/P0031PreprocessData (both IFS versions) and the servlet P0031DynamicTableData.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('wnioskiZalDel', 'Nierozliczone zaliczki', '',
'SELECT a.ledger_item_series_id AS seriazaliczki, a.open_dom_amount AS kwotaotwarta,
	to_char(a.voucher_date, ''YYYY-MM-DD'') AS datazaliczki
FROM ifsapp.mpm_unreconc_employee_advances a
WHERE a.identity = ''@login@'' AND a.company = ''@company@''
	AND a.ledger_item_series_id IN (''DZ-PR1'', ''DZ-PR2'', ''DZ-PR3'')
ORDER BY a.voucher_date, a.ledger_item_id')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- Participants of the request process: the company's accountant (advances to approve) and the
-- vehicle dispatcher (an unassigned company car).
INSERT INTO pm_roles (roleid, packageid, processdefinitionid, name)
SELECT 'wdKsiegowy', 'wniosekZalDel', 'wniosekZalDel', 'Księgowy'
 WHERE NOT EXISTS (SELECT 1 FROM pm_roles WHERE roleid = 'wdKsiegowy' AND packageid = 'wniosekZalDel'
                   AND processdefinitionid = 'wniosekZalDel');
INSERT INTO pm_roles (roleid, packageid, processdefinitionid, name)
SELECT 'wdDyspozytorPojazdow', 'wniosekZalDel', 'wniosekZalDel', 'Dyspozytor pojazdów'
 WHERE NOT EXISTS (SELECT 1 FROM pm_roles WHERE roleid = 'wdDyspozytorPojazdow' AND packageid = 'wniosekZalDel'
                   AND processdefinitionid = 'wniosekZalDel');

-- Countries of foreign business trips (P0031DataChooserKraj).
INSERT INTO delzagranicznediety (panstwo) VALUES
	('Austria'), ('Belgia'), ('Białoruś'), ('Bułgaria'), ('Chiny'), ('Chorwacja'), ('Czechy'), ('Dania'),
	('Estonia'), ('Finlandia'), ('Francja'), ('Grecja'), ('Hiszpania'), ('Holandia'), ('Irlandia'), ('Japonia'),
	('Litwa'), ('Luksemburg'), ('Łotwa'), ('Niemcy'), ('Norwegia'), ('Portugalia'), ('Rumunia'), ('Serbia'),
	('Słowacja'), ('Słowenia'), ('Stany Zjednoczone Ameryki'), ('Szwajcaria'), ('Szwecja'), ('Turcja'),
	('Ukraina'), ('Węgry'), ('Wielka Brytania'), ('Włochy')
ON CONFLICT (panstwo) DO NOTHING;
