-- Stand-in of the host platform's workflow and archive tables (PostgreSQL, idempotent):
-- process instances, their activities, variables and comments; document classes, their
-- indexes, archived files, index values, files attached to processes, class actions, templates.

create table if not exists processes (
    oid bigserial primary key,
    id text not null unique,
    name text,
    processdefinitionid text not null,
    packageid text,
    state integer not null,
    initiator text,
    created timestamp not null default now(),
    closed timestamp
);

create table if not exists activities (
    oid bigserial primary key,
    id text not null unique,
    processid text not null references processes (id),
    activitydefinitionid text not null,
    name text,
    state integer not null,
    assignedusers text,
    action text,
    created timestamp not null default now(),
    closed timestamp
);
create index if not exists activities_processid on activities (processid);

create table if not exists processdata (
    oid bigserial primary key,
    process bigint not null references processes (oid),
    variabledefinitionid text not null,
    variabletype text,
    variablevaluevchar text,
    variablevaluelong bigint,
    variablevaluedbl double precision,
    variablevaluebool boolean,
    variablevaluedate timestamp,
    unique (process, variabledefinitionid)
);
create index if not exists processdata_vchar on processdata (variablevaluevchar);

create table if not exists comments (
    id bigserial primary key,
    processid text not null,
    activityid text,
    userid text,
    comment text,
    commenttime bigint not null
);
create index if not exists comments_processid on comments (processid);

create table if not exists archive_classes (
    id bigserial primary key,
    name text not null unique
);

create table if not exists archive_indexes (
    id bigserial primary key,
    documentclassid bigint not null references archive_classes (id),
    name text not null,
    unique (documentclassid, name)
);

create table if not exists archive_files (
    id bigserial primary key,
    documentclassid bigint not null references archive_classes (id),
    filename text not null,
    path text not null,
    description text,
    uploader text,
    uploaded timestamp not null default now()
);

create table if not exists archive_index_values (
    fileid bigint not null references archive_files (id) on delete cascade,
    indexid bigint not null references archive_indexes (id),
    value text,
    primary key (fileid, indexid)
);

create table if not exists archive_process_files (
    fileid bigint not null references archive_files (id) on delete cascade,
    processid text not null,
    activityid text,
    userid text,
    attached timestamp not null default now(),
    primary key (fileid, processid)
);

-- statements run on an archive event of a class; each takes the file id as its one parameter
create table if not exists archive_class_actions (
    id bigserial primary key,
    documentclassid bigint not null references archive_classes (id),
    eventtype text not null,
    query text not null
);

-- templatepath: absolute, or relative to the engine's WorkingDirectory
create table if not exists document_templates (
    id bigserial primary key,
    name text not null unique,
    templatepath text not null
);
