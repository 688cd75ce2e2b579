-- Tables of the extension P0031 on the platform database (PostgreSQL, JNDI PlusWorkflowResource).
-- Idempotent: applied on every start, creates only what is missing and keeps the data.

-- Company mapping workflow -> IFS and the dates from which a company is booked in IFS9
-- (dates as 'yyyy-MM-dd' text: ifs/Tools compares them with a date bound as a string).
CREATE TABLE IF NOT EXISTS pm_cust_cognor_companies (
	wf_company text PRIMARY KEY,
	ifs_company text,
	invoice_change_date text,
	credit_change_date text,
	nip text,
	pk_type text,
	cash_account text
);

-- Invoice series per company, line/correction kind, supplier country and IFS version ('OLD'/'NEW').
CREATE TABLE IF NOT EXISTS pm_cust_cognor_invoice_series (
	wf_company text NOT NULL,
	invoice_lines text NOT NULL,
	country text NOT NULL,
	is_correct text NOT NULL,
	ifs text NOT NULL,
	invoice_series text,
	PRIMARY KEY (wf_company, invoice_lines, country, is_correct, ifs)
);

-- Stored SQL read by P00031Util.getQueryFromDB(processid, name, version): the row of the asked
-- version ('IFS2003', 'IFS9', 'PWFL') wins over the row with the empty version ''.
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_queries (
	processid text NOT NULL,
	name text NOT NULL,
	version text NOT NULL DEFAULT '',
	query text,
	PRIMARY KEY (processid, name, version)
);

-- Posting and payment-authorisation status of an invoice process (values 'Tak').
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_fak_stat (
	processid text,
	nr_fak text,
	fak_zaksiegowana text,
	ifs_load_id text,
	fak_zautoryzowana_do_plat text
);

-- Export status of a delegation settlement ('Tak' once sent to IFS).
CREATE TABLE IF NOT EXISTS pm_cust_zlomrex_roz_del_stat (
	processid text,
	id_roz text,
	przeslanodanedoifs text
);

-- Invoice processes and when their shipping orders were cleared in MySQL (epoch ms).
CREATE TABLE IF NOT EXISTS pm_cust_processfakid (
	processid text PRIMARY KEY,
	data_wyczyszczenia bigint
);

-- Purchase orders sent to IFS and the answer.
CREATE TABLE IF NOT EXISTS pm_cust_zamowienia_zakupow (
	id serial PRIMARY KEY,
	nr_zamowienia text,
	status text
);

-- Advance requests registered in IFS (voucher type and number).
CREATE TABLE IF NOT EXISTS pm_cust_wnioski_zal_del (
	id serial PRIMARY KEY,
	id_wniosku text,
	typ_pk text,
	nr_pk text
);

-- Countries of foreign per-diems (chooser P0031DataChooserKraj).
CREATE TABLE IF NOT EXISTS delzagranicznediety (
	panstwo text PRIMARY KEY
);

-- Index tables of the processes: one row per process (processid), one text column per indexed
-- variable (its id lower-cased). Only the variables the code reads, searches on or rewrites.
-- invoices
CREATE TABLE IF NOT EXISTS pm_idx_zlom_fak (
	processid text PRIMARY KEY,
	spolka text,
	dostawca text,
	nrfak text,
	datfak text,
	fakturazaksiegowana text,
	weryfikujacy1 text,
	weryfikujacy2 text,
	weryfikujacy3 text,
	akceptacjaautomatyczna text,
	akceptujacy text,
	assignment text,
	autoryzacjaautomatyczna text,
	autoryzujacy text,
	kierwysylki text,
	kodpracownika text,
	ksiegowy text,
	listaodbior text,
	oldassignment text,
	zapytanienrzad text,
	t2zautory text
);

-- delegation settlements
CREATE TABLE IF NOT EXISTS pm_idx_zlom_rdel (
	processid text PRIMARY KEY,
	akceptujacy text,
	allakceptujacy text,
	allautoryzujacy text,
	allksiegowi text,
	allprzelozeni text,
	autoryzujacy text,
	idpracd text,
	idskladajacego text,
	ksiegowy text,
	listaksiegowych text,
	listaksiegowychchooser text,
	nadawcazapytania text,
	nazwiskod text,
	nazwiskos text,
	odbiorcazap text,
	odbiorcazapytaniabuf text,
	przelozony text,
	wnioskujacy text
);

-- delegation and advance requests
CREATE TABLE IF NOT EXISTS pm_idx_wniosekzaldel (
	processid text PRIMARY KEY,
	status text,
	idwniosku text,
	idpracownika text,
	spolka text,
	odbiorcazapytania text,
	danepracownika text,
	daneskladajacego text,
	idskladajacego text,
	odbiorcazapytaniadane text,
	t1_osobazastepujacadane text,
	idpracownika2 text,
	t1_osobazastepujaca text
);

-- purchase orders
CREATE TABLE IF NOT EXISTS pm_idx_zamzakupu (
	processid text PRIMARY KEY,
	status text,
	nrzz text,
	osobyktorezaakceptowaly text,
	odbiorca text,
	tworcazapytania text,
	adresatzapytania text,
	zatwierdzenie text,
	sporzadzil text
);

-- incoming mail
CREATE TABLE IF NOT EXISTS pm_idx_poczta_wch (
	processid text PRIMARY KEY,
	idpoczty text,
	osobarejestrujaca text,
	odbiorcapocztyosobaid text,
	nadawca_poczty_osoba text,
	idodbiorcy text,
	nadawca text,
	osoba_kancelaria text,
	nadawca_poczty_osoba_login text
);

-- outgoing mail
CREATE TABLE IF NOT EXISTS pm_idx_poczta_wy (
	processid text PRIMARY KEY,
	nadawca_poczty_osoba_login text,
	osoba_kancelaria text,
	nadawca text,
	nadawca_poczty_osoba text,
	pracownik_kancelarii text,
	idodbiorcy text
);

-- leave requests
CREATE TABLE IF NOT EXISTS pm_idx_wniosekurl (
	processid text PRIMARY KEY,
	przelozony text,
	osobazastepujacadane text,
	idpracownika2 text,
	odbiorcazapytania text,
	osobazastepujaca text,
	idskladajacego text,
	idpracownika text,
	odbiorcazapytaniadane text
);

-- credit limit requests
CREATE TABLE IF NOT EXISTS pm_idx_kredyt (
	processid text PRIMARY KEY,
	akceptujacywstepnie text,
	akceptujacyostatecznie text,
	akceptujacyholding text,
	kierownikwindykacji text,
	kierownikwindykacjizlomrex text,
	akceptujacydzialhandlowylogin text,
	akceptujacydzialhandlowy text,
	idpracownika text,
	daneprzelozonego text,
	pracownikwindykacji text
);

-- archive intake
CREATE TABLE IF NOT EXISTS pm_idx_arch_przyjecie (
	processid text PRIMARY KEY,
	osoba_przygotowujaca_dokumenty text,
	rejestrujacy_pudlo text
);

-- Tables of the Hibernate entities (mapping hibernate/p0031.hbm.xml).
-- PZ lines attached to an invoice process (PZ module).
CREATE TABLE IF NOT EXISTS pzdata (
	id bigserial PRIMARY KEY,
	processid text,
	nrdostawcy text,
	nrzamowienia text,
	nrpozycji text,
	nrwagonu text,
	nazwapoz text,
	jmiary text,
	idawiza text,
	ilosc text,
	nowailosc text,
	cenajd text,
	nowacenajd text,
	wartoscnowailosnowacena text,
	przekroczonatolerancja boolean NOT NULL DEFAULT false
);
CREATE INDEX IF NOT EXISTS pzdata_processid ON pzdata (processid);

-- Delegations: basic data (key: delegation number), route legs and expenses; kraj = domestic, zagra = foreign.
CREATE TABLE IF NOT EXISTS db_del_kraj_dane_podst (
	nr_del text PRIMARY KEY,
	cel text,
	data_odjazdu text,
	data_powrotu text,
	miasto_docelowe text,
	doby_sr_miejskie text,
	sr_lokomocji text,
	marka_pojazdu text,
	nr_rej text,
	rachunki_paliwo text,
	ilosc_niezap_nocleg text,
	ilosc_sniadan text,
	ilosc_obiadow text,
	ilosc_kolacji text
);

CREATE TABLE IF NOT EXISTS db_del_kraj_trasa (
	id bigserial PRIMARY KEY,
	nr_del text,
	wyjazd_miejscowowsc text,
	wyjazd_data text,
	wyjazd_godzina text,
	przyjazd_miejscowowsc text,
	przyjazd_data text,
	przyjazd_godzina text,
	sr_trans text,
	km text
);
CREATE INDEX IF NOT EXISTS db_del_kraj_trasa_nr_del ON db_del_kraj_trasa (nr_del);

CREATE TABLE IF NOT EXISTS db_del_kraj_wydatki (
	id bigserial PRIMARY KEY,
	nr_del text,
	wydatek text,
	koszt text
);
CREATE INDEX IF NOT EXISTS db_del_kraj_wydatki_nr_del ON db_del_kraj_wydatki (nr_del);

CREATE TABLE IF NOT EXISTS db_del_zagra_dane_podst (
	nr_del text PRIMARY KEY,
	cel text,
	data_odjazdu text,
	data_powrotu text,
	kraj_docelowy text,
	miasto_docelowe text,
	sr_lokomocji text,
	marka_pojazdu text,
	nr_rej text,
	rachunki_paliwo text,
	doby_sr_miejskie_kraj text,
	ilosc_niezap_nocleg_kraj text,
	ilosc_zap_wyzywienie_kraj text,
	ilosc_sniadan_kraj text,
	ilosc_obiadow_kraj text,
	ilosc_kolacji_kraj text,
	doby_sr_miejskie_zagra text,
	ilosc_niezap_nocleg_zagra text,
	ilosc_niezap_dworzec_zagra text,
	ilosc_sniadan_zagra text,
	ilosc_obiadow_zagra text,
	ilosc_kolacji_zagra text
);

CREATE TABLE IF NOT EXISTS db_del_zagra_trasa (
	id bigserial PRIMARY KEY,
	nr_del text,
	wyjazd_kraj text,
	wyjazd_miejscowowsc text,
	wyjazd_data text,
	wyjazd_godzina text,
	przyjazd_kraj text,
	przyjazd_miejscowowsc text,
	przyjazd_data text,
	przyjazd_godzina text,
	data_przekroczenia_granicy text,
	godzina_przekroczenia_granicy text,
	sr_trans text,
	km text
);
CREATE INDEX IF NOT EXISTS db_del_zagra_trasa_nr_del ON db_del_zagra_trasa (nr_del);

CREATE TABLE IF NOT EXISTS db_del_zagra_wydatki (
	id bigserial PRIMARY KEY,
	nr_del text,
	wydatek text,
	koszt text,
	waluta text,
	data text
);
CREATE INDEX IF NOT EXISTS db_del_zagra_wydatki_nr_del ON db_del_zagra_wydatki (nr_del);
