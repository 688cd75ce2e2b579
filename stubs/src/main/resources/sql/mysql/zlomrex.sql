-- Stand-in of the shipping system's MySQL database "zlomrex" (MariaDB here, JNDI MySqlZlomrex):
-- the forwarding orders (zlecenia spedycyjne) that purchase invoices of carriers are booked against.
-- The stored queries of the extension pack (pm_cust_zlomrex_queries, 'zlom_fak', 'Tab linie faktur,
-- zlecenie spedycyjne- mysql ...') read and UPDATE this table.
-- Column names are upper case: the MariaDB driver reports a column's own name (not the alias) as
-- its name, and the callers read the result keys in upper case (DESCRIPTION, PSEUDOKOD, ...).
-- No column name contains INSERT or UPDATE: IntegrationIFS.executeQuery sends any such text to
-- executeUpdate.
-- Idempotent: applied as ONE multi-statement execute by host.HostDatabase.prepare() on every start.

CREATE TABLE IF NOT EXISTS zlecenia_spedycyjne (
    ID                  INT AUTO_INCREMENT PRIMARY KEY,
    NR_ZLECENIA         VARCHAR(50)   NOT NULL,           -- order number, e.g. ZS/123
    NR_LINII            INT           NULL,               -- line of the order, NULL for a one-line order
    NR_FULL_ORDERS_LINE VARCHAR(60)   NOT NULL,           -- ZS/123/1 (or ZS/123 without line)
    SPOLKA              VARCHAR(20)   NOT NULL,           -- company
    DOSTAWCA            VARCHAR(50)   NOT NULL,           -- carrier = IFS supplier id
    NAZWA_DOSTAWCY      VARCHAR(200)  NULL,
    DESCRIPTION         VARCHAR(500)  NULL,               -- route / cargo
    PSEUDOKOD           VARCHAR(50)   NULL,               -- IFS posting pseudo code
    DATA_ZLECENIA       DATE          NULL,
    CENA                DECIMAL(15,2) NULL,               -- ordered price
    ILOSC               DECIMAL(15,3) NULL,               -- ordered quantity
    WALUTA              VARCHAR(3)    NOT NULL DEFAULT 'PLN',
    JEDNOSTKA           VARCHAR(10)   NULL,
    NR_FAKTURY          VARCHAR(100)  NULL,               -- invoice the line is booked on
    CENA_FAKTURY        DECIMAL(15,2) NULL,               -- invoiced amount
    ILOSC_FAKTURY       DECIMAL(15,3) NULL,               -- invoiced quantity
    PROCESSID           VARCHAR(100)  NULL,               -- invoice process holding the line
    STATUS              TINYINT       NOT NULL DEFAULT 0, -- 0 free, 1 taken by a process, 2 invoiced
    STATUS_ZLECENIA     TINYINT       NOT NULL DEFAULT 0, -- whole order: 0 open, 1 invoiced
    DATA_ZMIANY         TIMESTAMP     NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY zlecenia_spedycyjne_line_uk (NR_FULL_ORDERS_LINE),
    KEY zlecenia_spedycyjne_order_ix (NR_ZLECENIA),
    KEY zlecenia_spedycyjne_supplier_ix (SPOLKA, DOSTAWCA, STATUS),
    KEY zlecenia_spedycyjne_process_ix (PROCESSID)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
