-- Tables and functions that native SQL uses and no JPA entity maps. Run at every start of the
-- modeller after Hibernate's update (spring.jpa.defer-datasource-initialization=true), so every
-- statement must be repeatable.

-- Model packages: ToSqlCreator, CreateManager, PackageOtherService, OldVersionModelPackageUploadService, HeaderReleaser, PartService, PerformanceDetectionService (oid from UUIDGenerator, the rest JSON read back as strings)
create table if not exists plt_mdl_modelpackage (
    plt_oid varchar(32) primary key,
    plt_header text,
    plt_extention text,
    plt_initscript text
);

-- Data sets, the table of the system external class MetaDataSet (data.sql): OmfEntityController dataset/dataset-count read plt_datasourceid and plt_filterstring; ItemClassAccessService and ObjectAccessService write plt_creator/plt_lastmodifier and leave the times to the defaults or set plt_lastmodifytime
create table if not exists plt_mdl_metadataset (
    plt_oid varchar(32) primary key,
    plt_datasourceid varchar(32),
    plt_filterstring text,
    plt_creator varchar(32),
    plt_createtime timestamp default now(),
    plt_lastmodifier varchar(32),
    plt_lastmodifytime timestamp default now()
);

-- Object event procedures: ProcedureExecuterService runs select cast(PLT_OMF_PROCEDURE.<before|after>_<itemclass|relation>_<create|update|delete>(className, tableName, oid, user) as text) on object and organisation writes; created empty only when missing, so a deployment may replace them
create schema if not exists plt_omf_procedure;
do 'declare n text;
begin
    foreach n in array array[''before_itemclass_create'', ''after_itemclass_create'', ''before_itemclass_update'', ''after_itemclass_update'',
                             ''before_itemclass_delete'', ''after_itemclass_delete'', ''before_relation_create'', ''after_relation_create'',
                             ''before_relation_update'', ''after_relation_update'', ''before_relation_delete'', ''after_relation_delete''] loop
        if to_regprocedure(''plt_omf_procedure.'' || n || ''(text, text, text, text)'') is null then
            execute format(''create function plt_omf_procedure.%I(text, text, text, text) returns void language sql as %L'', n, ''select null'');
        end if;
    end loop;
end';

-- Data service: data-service/datasources-create makes a postgres_fdw server for a POSTGRESQL source (MetaModelService.getCreateDataSourceSql); the extension ships with PostgreSQL (contrib). Where it cannot be had, the create answers with the code's own message.
do 'begin
    create extension if not exists postgres_fdw;
exception when others then
    raise notice ''postgres_fdw: %'', sqlerrm;
end';

-- Sign-in address of the system log (SystemLogDO.ip): Hibernate's update does not widen a column that an older start made varchar(20)
alter table if exists plt_sys_log alter column plt_ip type varchar(45);
