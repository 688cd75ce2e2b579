-- Configuration of the mail register (inoutMail: processes poczta_wy / poczta_wch) on the platform
-- database (PostgreSQL). Applied after schema.sql and data.sql on every start; idempotent: tables
-- are created when missing, rows only added when missing.

-- Stored query 'Dane kontrahentów' (read directly by processid + name): contractors of IFS (customers
-- and suppliers) by NIP prefix, name and number patterns, one page of rows (1-based, inclusive),
-- the total repeated in ILOSC on every row. Runs on the IFS stand-in (PostgreSQL).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('poczta_wy', 'Dane kontrahentów', '',
'SELECT NIP, NAZWAKONTRAHENTA, KRAJ, KODKRAJU, KODKONTRAHENTA, ADRESKONTRAHENTA, KODPOCZTOWY, MIASTO, ADRES1, ADRES2, ILOSC
  FROM (SELECT coalesce(association_no, '''') AS NIP, name AS NAZWAKONTRAHENTA, coalesce(country_desc, '''') AS KRAJ,
               coalesce(country, '''') AS KODKRAJU, contractor_id AS KODKONTRAHENTA,
               concat_ws('' '', address1, address2) AS ADRESKONTRAHENTA, zip_code AS KODPOCZTOWY, city AS MIASTO,
               address1 AS ADRES1, address2 AS ADRES2, count(*) OVER () AS ILOSC,
               row_number() OVER (ORDER BY upper(name), contractor_id) AS LP
          FROM ifsapp.mpm_contractor_mail_list
         WHERE coalesce(association_no, '''') LIKE ''@numerNip@''
           AND upper(name) LIKE upper(''@nazwa@'')
           AND upper(contractor_id) LIKE upper(''@numer@'')) k
 WHERE LP BETWEEN @lowerLimit@ AND @upperLimit@
 ORDER BY LP')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- Virtual table tab_formy_wysylki: the shipping forms offered on the mail forms.
CREATE TABLE IF NOT EXISTS pm_vt_tab_formy_wysylki (
	id bigint PRIMARY KEY,
	kol_forma_wysylki text
);
INSERT INTO pm_vt_tab_formy_wysylki (id, kol_forma_wysylki) VALUES
	(1, 'List zwykły'), (2, 'List polecony'), (3, 'List polecony za potwierdzeniem odbioru'), (4, 'Kurier'),
	(5, 'Paczka'), (6, 'Odbiór osobisty'), (7, 'E-mail')
ON CONFLICT (id) DO NOTHING;

-- Virtual table tab_kategorie_dokumentow: document categories per company ('Wszystkie' = every
-- company) and mail type ('Wychodząca' / 'Przychodząca'), with their scanning and archiving rules.
CREATE TABLE IF NOT EXISTS pm_vt_tab_kategorie_dokumentow (
	id bigint PRIMARY KEY,
	kol_spolka text,
	kol_typ_poczty text,
	kol_rodzaj_dokumentu text,
	kol_scan text,
	kol_arch text,
	kol_dest text,
	kol_forw text,
	kol_kat_arch text,
	kol_klas_rwa text,
	kol_rok_brak text
);
INSERT INTO pm_vt_tab_kategorie_dokumentow (id, kol_spolka, kol_typ_poczty, kol_rodzaj_dokumentu, kol_scan, kol_arch,
	kol_dest, kol_forw, kol_kat_arch, kol_klas_rwa, kol_rok_brak) VALUES
	(1, 'Wszystkie', 'Wychodząca', 'Faktura', 'Nie', 'Tak', 'Nie', 'Nie', 'B5', '3100', '5'),
	(2, 'Wszystkie', 'Wychodząca', 'Pismo ogólne', 'Nie', 'Tak', 'Nie', 'Nie', 'B2', '0100', '2'),
	(3, 'Wszystkie', 'Przychodząca', 'Faktura', 'Tak', 'Tak', 'Nie', 'Tak', 'B5', '3100', '5'),
	(4, 'Wszystkie', 'Przychodząca', 'Pismo ogólne', 'Tak', 'Tak', 'Nie', 'Tak', 'B2', '0100', '2')
ON CONFLICT (id) DO NOTHING;

-- Virtual table tab_auto_korespondencja: documents sent automatically (DocIds), by document symbol:
-- the category (kol_dotyczy, a kol_rodzaj_dokumentu above) and the shipping form.
CREATE TABLE IF NOT EXISTS pm_vt_tab_auto_korespondencja (
	id bigint PRIMARY KEY,
	kol_symbol text,
	kol_dotyczy text,
	kol_forma_przesylki text
);
INSERT INTO pm_vt_tab_auto_korespondencja (id, kol_symbol, kol_dotyczy, kol_forma_przesylki) VALUES
	(1, 'FV', 'Faktura', 'List zwykły'),
	(2, 'WEZ', 'Pismo ogólne', 'List polecony za potwierdzeniem odbioru')
ON CONFLICT (id) DO NOTHING;

-- Participant of the outgoing-mail process: the office staff (P0031InitDataInMail lists the
-- holders of this role in the company).
INSERT INTO pm_roles (roleid, packageid, processdefinitionid, name)
SELECT 'pwKancelaria', 'poczta_wy', 'poczta_wy', 'Pracownik Kancelarii'
 WHERE NOT EXISTS (SELECT 1 FROM pm_roles WHERE roleid = 'pwKancelaria' AND packageid = 'poczta_wy'
                   AND processdefinitionid = 'poczta_wy');
