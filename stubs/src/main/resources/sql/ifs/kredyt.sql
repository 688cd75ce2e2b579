-- Stand-in of the IFS ERP database, credit-limit part (kredyt): the employees who may accept a
-- customer's credit limit alone (read by the stored query "Uprawnienia samodzielnej akceptacji").
-- Idempotent: runs after ifsapp.sql on every start.
CREATE TABLE IF NOT EXISTS ifsapp.credit_self_approval (
    company text NOT NULL,
    emp_no  text NOT NULL,             -- the employee's user number in the workflow
    PRIMARY KEY (company, emp_no)
);
