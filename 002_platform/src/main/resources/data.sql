-- Rows the code looks up by a fixed name or oid. Run at every start of the modeller after
-- schema.sql; each insert adds only the rows that are missing. Seeded oids are
-- upper(md5('<table>:<name>')) unless the code fixes them.

-- System classes: IdItem is the parent of entity classes (MetaClassDaoImpl, ItemClassAccessService.isAncestor, QuickStart ClassInfo), Relation of relation classes (getAllRelationClassNameAndDisplayName, getTreeByRoot), getClassByName("ItemClass"/"Relation") in DataAccessControlComp/ObjAuthRuleComp, getOffspring("Operation") in OperationService, Module is the parent AppInfoService gives module classes, Root is the parent PostgreSQLTransformer.onUpdateAttribute skips
insert into plt_mdl_metaclass (plt_oid, plt_classname, plt_displayname, plt_classtype, plt_classcategory, plt_parentclass, plt_issystem, plt_state, plt_modifytime)
select upper(md5('PLT_MDL_MetaClass:' || v.name)), v.name, v.display, v.type, v.category, v.parent, true, 0, now()
from (values
    ('Root',      '根类',     'PersistentClass', 'Root',           null),
    ('ItemClass', '实体类',   'PersistentClass', 'ItemClass',      'Root'),
    ('IdItem',    '编号实体', 'PersistentClass', 'ItemClass',      'ItemClass'),
    ('Relation',  '关联类',   'PersistentClass', 'RelationClass',  'Root'),
    ('Operation', '操作',     'DynamicClass',    'OperationClass', 'Root'),
    ('Module',    '模块',     'DynamicClass',    'ModuleClass',    'Root')
) as v(name, display, type, category, parent)
where not exists (select 1 from plt_mdl_metaclass c where c.plt_classname = v.name);

-- System attributes every object table gets: ItemClassAccessService/RelationAccessService put oid, id (IdItem only), creator, lastModifier, leftClass/rightClass/leftOid/rightOid, ObjectAccessService.addObjectCore writes plt_createtime/plt_lastmodifytime; oids are those MetaModelService.isSysAttrByOid lists
insert into plt_mdl_metaattribute (plt_oid, plt_attributename, plt_displayname, plt_valuetype, plt_valuelength, plt_nullable, plt_attributecategory, plt_isprimarykey, plt_isidentity, plt_modifytime)
select v.oid, v.name, v.display, v.type, v.length, v.name <> 'oid', 'Variable', v.name = 'oid', false, now()
from (values
    ('9FFF098856DA2343A876BAF211D9980C', 'oid',            '对象标识',     'String', 32),
    ('BB5875755869D9479418491A54AA6495', 'id',             '编号',         'String', 100),
    ('CD07BB3F4972C6428E01F4FB60FB043F', 'creator',        '创建者',       'String', 32),
    ('858ED67DB814E942B44253D56CB978E4', 'createTime',     '创建时间',     'Date',   6),
    ('CBF8B1C49FCC644EBEE876B0F7173947', 'lastModifier',   '最后修改者',   'String', 32),
    ('0A47385CAB7DCE42BCE79A76CC8BB166', 'lastModifyTime', '最后修改时间', 'Date',   6),
    ('0E8587E286CA3F459FD6EADE03C5C445', 'leftClass',      '左类',         'String', 100),
    ('459E62CC99A51A4AB44ECCC6CDC37A0A', 'leftOid',        '左对象标识',   'String', 32),
    ('A9E28B75BD8C534AA8FD17B9BF7EF641', 'rightClass',     '右类',         'String', 100),
    ('8764B9061B3A144B8627B35FAB104B64', 'rightOid',       '右对象标识',   'String', 32)
) as v(oid, name, display, type, length)
where not exists (select 1 from plt_mdl_metaattribute a where a.plt_attributename = v.name);

-- Their bindings, inherited through MetaModelService.getAllAttrSql by every class under ItemClass/IdItem/Relation, so PostgreSQLTransformer.onCreateClass gives its table the plt_<attribute> columns
insert into plt_mdl_r_class2attribute (plt_oid, plt_classname, plt_attributename, plt_displayname, plt_valuetype, plt_valuelength, plt_nullable, plt_attributecategory, plt_isprimarykey, plt_isidentity,
                                       plt_visible, plt_editable, plt_isunique, plt_isinform, plt_isintable, plt_isinquerybox, plt_order, plt_modifytime)
select upper(md5('PLT_MDL_R_Class2Attribute:' || v.class || '.' || a.plt_attributename)), v.class, a.plt_attributename, a.plt_displayname, a.plt_valuetype, a.plt_valuelength, a.plt_nullable, a.plt_attributecategory, a.plt_isprimarykey, a.plt_isidentity,
       true, false, false, false, false, false, v.ord, now()
from (values
    ('ItemClass', 'oid', 1), ('ItemClass', 'creator', 6), ('ItemClass', 'createTime', 7), ('ItemClass', 'lastModifier', 8), ('ItemClass', 'lastModifyTime', 9),
    ('IdItem', 'id', 2),
    ('Relation', 'oid', 1), ('Relation', 'leftClass', 2), ('Relation', 'leftOid', 3), ('Relation', 'rightClass', 4), ('Relation', 'rightOid', 5),
    ('Relation', 'creator', 6), ('Relation', 'createTime', 7), ('Relation', 'lastModifier', 8), ('Relation', 'lastModifyTime', 9)
) as v(class, attribute, ord)
join plt_mdl_metaattribute a on a.plt_attributename = v.attribute
where not exists (select 1 from plt_mdl_r_class2attribute r where r.plt_classname = v.class and r.plt_attributename = v.attribute);

-- Relation's PLT_MDL_MetaRelation row under its class oid: MetaModelService.getRelationByName reads it for every RelationClass (getAllMetaClass, ObjectAccessService.checkClassExists); getAllRelations hides it
insert into plt_mdl_metarelation (plt_oid, plt_classname, plt_modifytime)
select c.plt_oid, c.plt_classname, now()
from plt_mdl_metaclass c
where c.plt_classname = 'Relation'
  and not exists (select 1 from plt_mdl_metarelation r where r.plt_classname = 'Relation');

-- MetaDataSet, the external class over plt_mdl_metadataset on the default data source: OmfEntityController dataset/dataset-count call getByOid(env, "MetaDataSet", oid); packagePath lists the exposed columns under the key getAttributesOfExternalItemClass reads
insert into plt_mdl_metaclass (plt_oid, plt_classname, plt_displayname, plt_classtype, plt_classcategory, plt_parentclass, plt_issystem, plt_state, plt_packagepath, plt_zonename, plt_primarykey, plt_modifytime)
select upper(md5('PLT_MDL_MetaClass:MetaDataSet')), 'MetaDataSet', '数据集', 'PersistentClass', 'ExternalItemClass', 'IdItem', true, 0,
       '{"默认PG数据源__attributes":["plt_oid","plt_datasourceid","plt_filterstring","plt_creator","plt_createtime","plt_lastmodifier","plt_lastmodifytime"]}',
       'public.plt_mdl_metadataset', 'plt_oid', now()
where not exists (select 1 from plt_mdl_metaclass c where c.plt_classname = 'MetaDataSet');

-- Schema-N (heterogeneous) data source = this database, whose schemas hold the data-service foreign tables: MetaModelService.checkAndCreateForeignTable binds those external classes to oid 9046E69473A6B748BF2B551F90B00984 and getSchemaNDataSourceByOid/getDataSourceByOid require its row (reads use the entity manager, writes connect with these fields)
insert into plt_mdl_metadatasource (plt_oid, plt_datasourcename, plt_datasourcetype, plt_serverip, plt_serverport, plt_databasename, plt_username, plt_description, plt_creator, plt_createtime, plt_lastmodifier, plt_lastmodifytime)
select '9046E69473A6B748BF2B551F90B00984', 'heterogeneous', 'POSTGRESQL', coalesce(host(inet_server_addr()), '127.0.0.1'), coalesce(inet_server_port(), 5432), current_database(), current_user,
       '本数据库(外部数据表所在)', '9C92E891E9AE534DB685737DE467A9D0', now(), '9C92E891E9AE534DB685737DE467A9D0', now()
where not exists (select 1 from plt_mdl_metadatasource d where d.plt_oid = '9046E69473A6B748BF2B551F90B00984');

-- Class event actions: ScriptExecuterService looks scripts up by DefaultAction name, ScriptCodeService.checkScriptActionExists refuses scripts-update for an action without a row, deleteClass walks getAllScriptActions
insert into plt_mdl_scriptaction (plt_oid, plt_action, plt_displayname)
select upper(md5('PLT_MDL_ScriptAction:' || v.action)), v.action, v.display
from (values
    ('BeforeCreate', '创建前'), ('AfterCreate', '创建后'),
    ('BeforeUpdate', '更新前'), ('AfterUpdate', '更新后'),
    ('BeforeDelete', '删除前'), ('AfterDelete', '删除后')
) as v(action, display)
where not exists (select 1 from plt_mdl_scriptaction s where s.plt_action = v.action);

-- Condition AlwaysTrue: MetaClassDaoImpl/QueryOprConfigDao grant modules and operations by plt_conditionid = 'AlwaysTrue', MetaModelService.getClassByName treats it as unrestricted, RuleService refuses to delete it
insert into plt_rul_condition (plt_oid, plt_conditionid, plt_conditionexpre, plt_modifytime)
select upper(md5('PLT_RUL_Condition:AlwaysTrue')), 'AlwaysTrue', 'true', now()
where not exists (select 1 from plt_rul_condition c where c.plt_conditionid = 'AlwaysTrue');

-- Authority items RuleDao.canDo* is asked for (AuthConst): RuleDao.filterRules matches a rule only through a PLT_MDL_AuthorityItem row and RuleService.checkRuleLegal refuses rules on a missing item
insert into plt_mdl_authorityitem (plt_oid, plt_authorityid, plt_displayname, plt_modifytime)
select upper(md5('PLT_MDL_AuthorityItem:' || v.name)), v.name, v.display, now()
from (values
    ('CommonOpAuth', '查询对象'), ('CreateObjects', '新增对象'), ('EditObjects', '编辑对象'), ('DeleteObj', '删除对象'),
    ('SaveModules', '新增模块'), ('EditModules', '编辑模块'), ('DeleteModules', '删除模块'),
    ('SaveOperations', '新增操作'), ('EditOperations', '编辑操作'), ('DeleteOperations', '删除操作')
) as v(name, display)
where not exists (select 1 from plt_mdl_authorityitem a where a.plt_authorityid = v.name);

-- Admin user (Environment.ADMIN_ENV oid, admin.name, md5 of admin.password): EnvironmentBuilder builds no environment unless the signed-in name is a PLT_ORG_User row with isFrozen false
insert into plt_org_user (plt_oid, plt_name, plt_password, plt_displayname, plt_isfrozen, plt_creator, plt_createtime, plt_lastmodifier, plt_lastmodifytime)
select '9C92E891E9AE534DB685737DE467A9D0', 'admin', md5('admin'), '管理员', false, '9C92E891E9AE534DB685737DE467A9D0', now(), '9C92E891E9AE534DB685737DE467A9D0', now()
where not exists (select 1 from plt_org_user u where u.plt_oid = '9C92E891E9AE534DB685737DE467A9D0' or u.plt_name = 'admin');

-- Component views are CustomViewDO rows of the system class Component (ComponentService; CustomViewService.checkViewLegal refuses views of a missing class; ItemClassAccessService.sysClass); its relation rows live in ComponentDO's plt_comp_component, i.e. zone comp
insert into plt_mdl_metaclass (plt_oid, plt_classname, plt_displayname, plt_classtype, plt_classcategory, plt_parentclass, plt_issystem, plt_state, plt_zonename, plt_modifytime)
select upper(md5('PLT_MDL_MetaClass:Component')), 'Component', '组件', 'PersistentClass', 'ItemClass', 'ItemClass', true, 0, 'comp', now()
where not exists (select 1 from plt_mdl_metaclass c where c.plt_classname = 'Component');

-- Default component group Uncategorized: get-uncategorized-components reads it by this oid, ComponentService.checkCompGroup says it already exists and refuses to create, change or delete it
insert into plt_mdl_componentgroup (plt_oid, plt_name, plt_displayname, plt_createtime, plt_lastmodifytime)
select '7968920CE1734273A6C65A91667AB15E', 'Uncategorized', '未分类', now(), now()
where not exists (select 1 from plt_mdl_componentgroup g where g.plt_oid = '7968920CE1734273A6C65A91667AB15E' or g.plt_name = 'Uncategorized');

-- Operation icons served by icons / icons/{name} (IconService reads OperationIconDO and nothing in the code adds any): 16x16 PNGs for the common operations
insert into plt_mdl_operationicon (plt_oid, plt_name, plt_data)
select upper(md5('PLT_MDL_OperationIcon:' || v.name)), v.name, decode(v.png, 'base64')
from (values
    ('add', 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAJElEQVR42mNgGNTAIaHhPwiPGkCkATDFxGLqGzAaCzQygC4AAG3FXVVpIRI5AAAAAElFTkSuQmCC'),
    ('delete', 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAQElEQVR42mNgGDTAIaHhPwiTrQ4mgc8QgmrwKSDGApwKidaMTQPJmnEZQnasUMV2sv1PlRigShogSg3FSXnAAACGjYfBXCsphQAAAABJRU5ErkJggg=='),
    ('edit', 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAJUlEQVR42mNgGHLAIaHhPwhTpJksA0Y1j2qmfRJFdwExmGqZCwAFd2GTj1EecwAAAABJRU5ErkJggg=='),
    ('save', 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAKklEQVR42mNgGDTAIaHhPykYqwGEDMOmdpAaQEx4DXIDRnIsUJSUBwwAABl0qbEKR+ptAAAAAElFTkSuQmCC'),
    ('refresh', 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAOklEQVR42mNgGLTAIaHhPwyTrZFkA8iyEd0Aiv1McwNwqht4A4gNRLxqCLmCKFdiS0gUJSqKo5fmAAAzIVs2NnZesAAAAABJRU5ErkJggg=='),
    ('search', 'iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAALklEQVR42mNgGHTAIaHhPzqmSDPRhuBTSJQhowYQjgWio5MqhhAyeHAYMngyHwCqyXbJkIPwsQAAAABJRU5ErkJggg==')
) as v(name, png)
where not exists (select 1 from plt_mdl_operationicon i where i.plt_name = v.name);
