-- Configuration rows of the purchase-order process (zamZakupu) on the platform database: the stored
-- queries P0031GetAcceptancePath runs on IFS (both versions; the IFS stand-in is PostgreSQL with the
-- purchase_order tables of ifsapp.sql). Idempotent: applied on every start.

-- One row per order: supplier, its name, net value of the order lines, currency, the IFS user who
-- made the order, company and site. @numerZZ@ is the order number.
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zamZakupu', 'Pełne dane zamówienia', '',
'SELECT po.vendor_no AS dostawca, s.name AS nazwadostawcy,
	(SELECT coalesce(sum(l.buy_qty_due * l.buy_unit_price), 0) FROM ifsapp.purchase_order_line l WHERE l.order_no = po.order_no) AS wartosc,
	po.currency_code AS waluta, po.created_by AS koduzytkownika, po.company AS spolka, po.contract AS umiejscowienie
FROM ifsapp.purchase_order po LEFT JOIN ifsapp.supplier_info s ON s.supplier_id = po.vendor_no
WHERE po.order_no = ''@numerZZ@''')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;

-- The approval route of the order: one row per approver, ordered by step (the same step = alternatives).
INSERT INTO pm_cust_zlomrex_queries (processid, name, version, query) VALUES ('zamZakupu', 'Ścieżka akceptacji', '',
'SELECT a.step_no AS krok, a.authorize_id AS uzytkownik
FROM ifsapp.purchase_order_approval a
WHERE a.order_no = ''@orderNumber@''
ORDER BY a.step_no, a.authorize_id')
ON CONFLICT (processid, name, version) DO UPDATE SET query = EXCLUDED.query;
