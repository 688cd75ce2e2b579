-- Configuration rows of the credit-limit process (kredyt) on the platform database: the stored
-- queries that P0031DataChooserNip runs on IFS (one row each for both
-- versions; the IFS stand-in is PostgreSQL with the customer tables of ifsapp.sql) and the virtual
-- table tab_limit_kredyt read by P0031GetWindykator. Idempotent: applied on every start.

-- Customers whose NIP starts with the typed text (@warunek@ is '' or a WHERE on association_no),
-- rows @lowerLimit@..@upperLimit@ (1-based) by NIP, with the total number of matches on every row.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('kredyt', 'Dane kontrahentów', '',
'SELECT nip, nazwakontrahenta, kraj, kodkontrahenta, adres1, adres2, kodpocztowy, miasto, ilosc FROM (
	SELECT k.association_no AS nip, k.name AS nazwakontrahenta, c.description AS kraj, k.customer_id AS kodkontrahenta,
		k.address1 AS adres1, k.address2 AS adres2, k.zip_code AS kodpocztowy, k.city AS miasto,
		count(*) OVER () AS ilosc, row_number() OVER (ORDER BY k.association_no, k.customer_id) AS nr
	FROM (SELECT * FROM ifsapp.customer_info @warunek@) k LEFT JOIN ifsapp.iso_country c ON c.country_code = k.country
) x WHERE nr BETWEEN @lowerLimit@ AND @upperLimit@ ORDER BY nr')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- One row: the customer's credit limit in the company, its open balance and the part of it past due.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('kredyt', 'Limit kredytu', '',
'SELECT (SELECT ci.credit_limit FROM ifsapp.customer_credit_info ci WHERE ci.company = ''@spolka@'' AND ci.identity = ''@koddostawcy@'') AS aktualnylimit,
	sum(li.open_dom_amount) AS aktualnesaldo,
	sum(CASE WHEN li.due_date < current_date THEN li.open_dom_amount END) AS saldoprzeterminowane
FROM ifsapp.ledger_item li
WHERE li.company = ''@spolka@'' AND li.party_type = ''CUSTOMER'' AND li.identity = ''@koddostawcy@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;


-- Virtual table tab_limit_kredyt: per company the collection limit and the company's limit over
-- the insurance above which the holding board accepts.
CREATE TABLE IF NOT EXISTS pm_vt_tab_limit_kredyt (
	id bigserial PRIMARY KEY,
	kol_spolka text,
	kol_parametr bigint,
	kol_parametr2 bigint
);
