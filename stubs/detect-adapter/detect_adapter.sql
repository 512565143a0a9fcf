-- Stand-in for the data-connection adapter (an outside foreign-data wrapper that no registry
-- serves): it provides the foreign tables plt_default_detect_tables / plt_default_detect_columns
-- that MetaModelService.getDataSourceAllTablesByOid / getDataSourceAllColumnsByOid re-point with
-- "alter foreign table ... options(set host, port, database, user, password, type, table, ...)"
-- and then read in the same transaction (data-service/datasources-detect-*, datasources-check).
--
-- How it works: the two foreign tables belong to a wrapper with no handler, so they only keep
-- their options. After each such ALTER an event trigger connects (dblink) to the source the
-- options name and reads its tables or columns into a temporary table of the same name, dropped
-- at commit; pg_temp comes first in the search path, so the following select reads it. Only
-- PostgreSQL sources can be probed; other types raise an error, which the code answers with its
-- own message. Install it once into the programs' database (repeatable):
--
--     psql -h 127.0.0.1 -U postgres -d dwf -f stubs/detect-adapter/detect_adapter.sql

create extension if not exists dblink;

do $$
begin
    if not exists (select 1 from pg_foreign_data_wrapper where fdwname = 'plt_detect_adapter') then
        create foreign data wrapper plt_detect_adapter;
    end if;
    if not exists (select 1 from pg_foreign_server where srvname = 'plt_detect_adapter') then
        create server plt_detect_adapter foreign data wrapper plt_detect_adapter;
    end if;
end $$;

create foreign table if not exists public.plt_default_detect_tables (
    plt_oid varchar, plt_createtime varchar, plt_type varchar, plt_version varchar,
    plt_datasource_oid varchar, plt_datasource_name varchar, plt_database varchar, plt_host varchar,
    plt_port varchar, plt_user varchar, plt_table_schema varchar, plt_table_name varchar
) server plt_detect_adapter options (host '', port '', database '', "user" '', password '', type '',
    "table" '', version '', datasource_oid '', datasource_name '');

create foreign table if not exists public.plt_default_detect_columns (
    plt_oid varchar, plt_createtime varchar, plt_datasource_oid varchar, plt_datasource_name varchar,
    plt_database varchar, plt_table_schema varchar, plt_table_name varchar, plt_column_name varchar,
    plt_data_type varchar, plt_is_nullable varchar, plt_primary_key varchar, plt_foreign_key varchar
) server plt_detect_adapter options (host '', port '', database '', "user" '', password '', type '',
    "table" '', version '', datasource_oid '', datasource_name '');

-- A second probe in the same transaction must find the foreign table again, not the last result.
create or replace function plt_detect_adapter_reset() returns event_trigger language plpgsql as $$
begin
    drop table if exists pg_temp.plt_default_detect_tables;
    drop table if exists pg_temp.plt_default_detect_columns;
end $$;

create or replace function plt_detect_adapter_probe() returns event_trigger language plpgsql as $$
declare
    cmd record;
    rel text;
    o jsonb;
    conn text;
begin
    for cmd in select * from pg_event_trigger_ddl_commands() loop
        select c.relname into rel from pg_class c join pg_namespace n on n.oid = c.relnamespace
        where c.oid = cmd.objid and n.nspname = 'public'
          and c.relname in ('plt_default_detect_tables', 'plt_default_detect_columns');
        continue when rel is null;
        select jsonb_object_agg(split_part(x, '=', 1), substr(x, strpos(x, '=') + 1)) into o
        from pg_foreign_table t, unnest(t.ftoptions) x where t.ftrelid = cmd.objid;
        if o->>'type' <> 'postgresql' then
            raise exception 'the detect adapter stand-in probes only postgresql sources, not %', o->>'type';
        end if;
        -- libpq values: single-quoted, with backslash before quote and backslash
        select string_agg(k || '=''' || regexp_replace(coalesce(o->>v, ''), '([\\''])', '\\\1', 'g') || '''', ' ')
        into conn from (values ('host', 'host'), ('port', 'port'), ('dbname', 'database'), ('user', 'user'),
                               ('password', 'password')) kv(k, v);
        if rel = 'plt_default_detect_tables' then
            create temp table plt_default_detect_tables on commit drop as
            select upper(md5(o->>'datasource_oid' || '.' || s || '.' || t))::varchar as plt_oid,
                   now()::varchar as plt_createtime, (o->>'type')::varchar as plt_type,
                   (o->>'version')::varchar as plt_version, (o->>'datasource_oid')::varchar as plt_datasource_oid,
                   (o->>'datasource_name')::varchar as plt_datasource_name, (o->>'database')::varchar as plt_database,
                   (o->>'host')::varchar as plt_host, (o->>'port')::varchar as plt_port, (o->>'user')::varchar as plt_user,
                   s::varchar as plt_table_schema, t::varchar as plt_table_name
            from dblink(conn, format('select table_schema, table_name from %s
                                      where table_schema not in (''information_schema'', ''pg_catalog'')
                                      order by 1, 2', o->>'table')) as r(s text, t text);
        else
            create temp table plt_default_detect_columns on commit drop as
            select upper(md5(o->>'datasource_oid' || '.' || s || '.' || t || '.' || c))::varchar as plt_oid,
                   now()::varchar as plt_createtime, (o->>'datasource_oid')::varchar as plt_datasource_oid,
                   (o->>'datasource_name')::varchar as plt_datasource_name, (o->>'database')::varchar as plt_database,
                   s::varchar as plt_table_schema, t::varchar as plt_table_name, c::varchar as plt_column_name,
                   ty::varchar as plt_data_type, nl::varchar as plt_is_nullable, pk::varchar as plt_primary_key,
                   fk::varchar as plt_foreign_key
            from dblink(conn, format('select c.table_schema, c.table_name, c.column_name,
                                             format_type(a.atttypid, a.atttypmod),
                                             case c.is_nullable when ''YES'' then ''Y'' else ''N'' end,
                                             case when exists (select 1 from pg_index i where i.indrelid = a.attrelid
                                                  and i.indisprimary and a.attnum = any(i.indkey)) then ''Y'' else ''N'' end,
                                             case when exists (select 1 from pg_constraint k where k.conrelid = a.attrelid
                                                  and k.contype = ''f'' and a.attnum = any(k.conkey)) then ''Y'' else ''N'' end
                                      from %s c
                                      join pg_attribute a on a.attname = c.column_name
                                       and a.attrelid = (quote_ident(c.table_schema) || ''.'' || quote_ident(c.table_name))::regclass
                                      where c.table_schema not in (''information_schema'', ''pg_catalog'')
                                      order by 1, 2, c.ordinal_position', o->>'table'))
                 as r(s text, t text, c text, ty text, nl text, pk text, fk text);
        end if;
    end loop;
end $$;

drop event trigger if exists plt_detect_adapter_reset;
create event trigger plt_detect_adapter_reset on ddl_command_start when tag in ('ALTER FOREIGN TABLE')
    execute function plt_detect_adapter_reset();
drop event trigger if exists plt_detect_adapter_probe;
create event trigger plt_detect_adapter_probe on ddl_command_end when tag in ('ALTER FOREIGN TABLE')
    execute function plt_detect_adapter_probe();
