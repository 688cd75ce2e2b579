-- Stand-in of the host platform's administration tables (users and organizational structure)
-- on the platform database (PostgreSQL). Idempotent: creates what is missing, keeps the data.

-- Users: userid is the login, number the employee number.
CREATE TABLE IF NOT EXISTS usertable (
    objectid bigserial PRIMARY KEY,
    userid varchar(255) NOT NULL UNIQUE,
    firstname varchar(255),
    lastname varchar(255),
    active boolean NOT NULL DEFAULT true,
    number varchar(255)
);

-- Group names of a user (usertable.objectid).
CREATE TABLE IF NOT EXISTS pm_usergroups (
    userid bigint NOT NULL REFERENCES usertable (objectid) ON DELETE CASCADE,
    groupname varchar(255) NOT NULL,
    PRIMARY KEY (userid, groupname)
);

-- Organizational units; the company is the unit above a department.
CREATE TABLE IF NOT EXISTS pm_organizationalunits (
    id bigserial PRIMARY KEY,
    organizationalunitsymbol varchar(255),
    organizationalunitname varchar(255),
    higherorganizationalunitid bigint REFERENCES pm_organizationalunits (id)
);

-- Positions: userid is the holder (usertable.objectid), null when vacant.
CREATE TABLE IF NOT EXISTS pm_positions (
    id bigserial PRIMARY KEY,
    name varchar(255),
    symbol varchar(255),
    userid bigint REFERENCES usertable (objectid) ON DELETE SET NULL,
    organizationalunitid bigint REFERENCES pm_organizationalunits (id),
    higherpositionid bigint REFERENCES pm_positions (id) ON DELETE SET NULL
);

-- Roles: participants of process definitions; roleid is the participant id.
CREATE TABLE IF NOT EXISTS pm_roles (
    id bigserial PRIMARY KEY,
    roleid varchar(255) NOT NULL,
    packageid varchar(255),
    processdefinitionid varchar(255),
    name varchar(255)
);

-- Roles given to positions (pm_positions.id, pm_roles.id).
CREATE TABLE IF NOT EXISTS pm_position_roles (
    position_id bigint NOT NULL REFERENCES pm_positions (id) ON DELETE CASCADE,
    role_id bigint NOT NULL REFERENCES pm_roles (id) ON DELETE CASCADE,
    PRIMARY KEY (position_id, role_id)
);

-- The platform's administrator.
INSERT INTO usertable (userid, firstname, lastname, active)
VALUES ('admin', 'Administrator', '', true)
ON CONFLICT (userid) DO NOTHING;
