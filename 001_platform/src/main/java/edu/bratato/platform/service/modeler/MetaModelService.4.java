package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.dwf3s.DataSourceUtils;
import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.dao.modeler.IAuthGro2GroDao;
import edu.bratato.platform.dao.modeler.IAuthItem2GroDao;
import edu.bratato.platform.dao.modeler.IAuthItemGroDao;
import edu.bratato.platform.dao.modeler.IAuthorityItemDao;
import edu.bratato.platform.domain.dwf3s.ColumnSchema;
import edu.bratato.platform.domain.dwf3s.DataSchema;
import edu.bratato.platform.domain.dwf3s.valuetype.DataSourceType;
import edu.bratato.platform.domain.modeler.AuthGro2GroDO;
import edu.bratato.platform.domain.modeler.AuthItem2GroDO;
import edu.bratato.platform.domain.modeler.AuthItemGroDO;
import edu.bratato.platform.domain.modeler.AuthorityItemDO;
import edu.bratato.platform.domain.modeler.DataSourceDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.exception.PlatformException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaModelService {
	@PersistenceContext
	EntityManager em;

	@Autowired
	IAuthorityItemDao authorityItemDao;
	@Autowired
	IAuthItemGroDao authItemGroDao;
	@Autowired
	IAuthItem2GroDao authItem2GroDao;
	@Autowired
	IAuthGro2GroDao authGro2GroDao;

	@Autowired
	QueryOprConfigDao queryOprConfigDao;

	// 批量删除权限组
	@Transactional
	public boolean DeleteAuthorityGroupList(List<String> names) {
		for (String name : names) {
			if (!DeleteAuthorityGroup(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 删除权限组
	 *
	 * @param name
	 * 权限组ID
	 */
	@Transactional
	public boolean DeleteAuthorityGroup(String name) {
		// 删除权限组包含的子权限组，并递归的将子组的子组删除
		List<AuthGro2GroDO> list = authGro2GroDao.getChildGro(name);
		if (list != null) {
			for (AuthGro2GroDO temp : list) {
				authGro2GroDao.deleteGro2Gro(temp.getParentId(), temp.getChildId());
				DeleteAuthorityGroup(temp.getChildId());
			}
		}
		// 删除为其子组的权限组的组关系
		List<AuthGro2GroDO> list2 = authGro2GroDao.getParentGro(name);
		if (list2 != null) {
			for (AuthGro2GroDO temp : list2) {
				authGro2GroDao.deleteGro2Gro(temp.getParentId(), temp.getChildId());
			}
		}
		// 删除该组与权限项的关联
		IAuthItem2GroDao ai2gMg = authItem2GroDao;
		List<AuthorityItemDO> list3 = ai2gMg.getAuthItemByGro(name);
		if (list3 != null) {
			for (AuthorityItemDO temp : list3) {
				ai2gMg.deleteAuthItem2Gro(name, temp.getAuthorityId());
			}
		}
		// 删除组
		return authItemGroDao.deleteAuthGro(name);
	}

	// 删除权限项
	@Transactional
	public boolean DeleteAuthorityItem(String name) {

		// All three guards run before any delete, so a rejected name leaves its group links
		// untouched.
		MetaClassDO mce = this.getClassDOByName(name);
		if (mce != null && mce.getClassCategory().equals(ClassCategory.OperationClass)) {
			throw new PlatformException(String.format("授权项%s是操作授权项，不允许删除", name));
		}

		// Matching is exact and case-sensitive, so "Save" is not protected by this set.
		Set<String> basicOpr = new HashSet<>(Arrays.asList("save", "edit", "delete", "refresh"));
		if (basicOpr.contains(name)) {
			throw new PlatformException(String.format("授权项%s是基础操作授权项，不允许删除", name));
		}

		// 查询要删除的权限名称是否是快速查询授权项
		if (!queryOprConfigDao.findByAuthority(name).isEmpty()) {
			throw new PlatformException(String.format("授权项%s是快速查询操作授权项，不允许删除", name));
		}

		// 删除该权限项所对应的权限组中的对应表项
		IAuthItem2GroDao ai2ge = authItem2GroDao;
		List<AuthItem2GroDO> list2 = ai2ge.getAI2GByAI(name);
		if (list2 != null) {
			for (AuthItem2GroDO temp : list2) {
				ai2ge.deleteAuthItem2Gro(temp.getGroupId(), temp.getAuthorityId());
			}
		}

		return authorityItemDao.deleteAuthItem(name);
	}

	// delete authItem by Oper
	public void delAuthItemByOper(String name) {
		// 删除该权限项所对应的权限组中的对应表项
		IAuthItem2GroDao ai2ge = authItem2GroDao;
		List<AuthItem2GroDO> list2 = ai2ge.getAI2GByAI(name);
		if (list2 != null) {
			for (AuthItem2GroDO temp : list2) {
				ai2ge.deleteAuthItem2Gro(temp.getGroupId(), temp.getAuthorityId());
			}
		}
		authorityItemDao.deleteAuthItem(name);
	}

	// 获取所有权限组关系
	public List<AuthGro2GroDO> getAllAuthGro2Gro() {
		return authGro2GroDao.getAllAuthGro2Gro();
	}

	// 新增权限组关系
	public AuthGro2GroDO addGro2Gro(AuthGro2GroDO xx) {
		String parentName = xx.getParentId();
		String childName = xx.getChildId();
		// Rejects the link when the child already sits above the parent, which would otherwise
		// close a cycle in the group hierarchy.
		if (!authGro2GroDao.checkValidSubgroup(parentName, childName)) {
			throw new PlatformException(String.format("新增失败: 授权组%s已经位于授权组%s的上级，前者不可作为后者的子组", childName, parentName));
		}
		return authGro2GroDao.addGro2Gro(xx);
	}

	// 删除权限组关系
	public boolean deleteGro2Gro(String parentName, String childName) {
		return authGro2GroDao.deleteGro2Gro(parentName, childName);
	}

	// 获取所有权限组
	public List<AuthItemGroDO> getAllAuthGro() {
		return authItemGroDao.getAllAuthGro();
	}

	// 获取所有权限项
	public List<AuthorityItemDO> getAllAuthItem() {
		return authorityItemDao.getAllAuthItem();
	}

	// 通过权限组名称获取权限组
	public AuthItemGroDO getAuthGroByName(String name) {
		return authItemGroDao.getAuthGroByName(name);
	}

	// 通过权限名称获取权限项
	public AuthorityItemDO getAuthItemByName(String name) {
		return authorityItemDao.getAuthItemByName(name);
	}

	// 通过权限组名称获取父权限组
	public AuthItemGroDO getParentAuthGro(String name) {
		return authItemGroDao.getParentAuthGro(name);
	}

	// 获取子权限组
	public List<AuthItemGroDO> getChildGroByParent(String groName) {
		return authItemGroDao.getChildAuthGro(groName);
	}

	// 获取子权限项
	public List<AuthorityItemDO> getChildItemByGro(String groName) {
		return authItem2GroDao.getAuthItemByGro(groName);
	}

	// 判断权限项是否存在
	public boolean hasAuth(String name) {
		return authorityItemDao.hasAuth(name);
	}

	// 判断权限组是否存在
	public boolean hasAuthGro(String name) {
		return authItemGroDao.hasAuth(name);
	}

	public boolean hasAuthByGro(String authName, String groName) {
		return authItem2GroDao.hasAuthItem(authName, groName);
	}

	// 更新权限组
	public boolean updateAuthGroList(List<AuthItemGroDO> authItemGroDOList) {
		for (AuthItemGroDO xx : authItemGroDOList) {
			xx.setId(this.getAuthGroByName(xx.getGroupId()).getId());
			if (!this.updateAuthGro(xx)) {
				return false;
			}
		}
		return true;
	}

	public boolean updateAuthGro(AuthItemGroDO xx) {
		// The id is looked up from groupId, so callers need not supply it. A groupId with no
		// matching group fails here, before any update.
		xx.setId(this.getAuthGroByName(xx.getGroupId()).getId());
		return authItemGroDao.updateAuthGro(xx);
	}

	// 更新权限项
	public boolean updateAuthItem(AuthorityItemDO xx) {
		return authorityItemDao.updateAuthItem(xx);
	}

	// 组查询
	public List<AuthItemGroDO> getAuthGroByCondition(String condition) {
		return authItemGroDao.getAuthGroByCondition(condition);
	}

	// 项查询
	public List<AuthorityItemDO> getAuthItemByCondition(String condition) {
		return authorityItemDao.getAuthItemByCondition(condition);
	}

	// 项查询(分页)
	public List<AuthorityItemDO> getAuthItemByCondition(String condition, int startIndex, int pageSize) {
		return authorityItemDao.getAuthItemByCondition(condition, startIndex, pageSize);
	}

	/**
	 * Only PostgreSQL sources are accepted. The two system schemas are left out and the rest is
	 * returned in alphabetical order.
	 */
	public List<String> getExtSchema(String dataSourceOid) {
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
			Statement statement = connection.createStatement();
			statement.executeQuery(
					"SELECT distinct table_schema FROM information_schema.tables where table_schema<>'information_schema' and table_schema<>'pg_catalog'");
			ResultSet rs = statement.getResultSet();
			List<String> schemaList = new ArrayList<>();
			while (rs.next()) {
				String schema = rs.getString(1);
				schemaList.add(schema);
			}
			rs.close();
			statement.close();
			connection.close();

			if (schemaList.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'不存在或不存在任何模式", dataSource.getDataSourceName()));
			}
			Collections.sort(schemaList);
			return schemaList;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}


	public List<String> getExtTablesBySchema(String dataSourceOid, String schema) {
		// This check sits outside the try block, so its message reaches the caller without the
		// connection-error prefix.
		if ("information_schema".equals(schema) || "pg_catalog".equals(schema)) {
			throw new PlatformException("不允许查询模式" + schema);
		}
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
			PreparedStatement statement = connection.prepareStatement(
					"SELECT table_name FROM information_schema.tables where table_schema=?");
			statement.setString(1, schema);
			ResultSet rs = statement.executeQuery();
			List<String> tablenames = new ArrayList<>();
			while (rs.next()) {
				tablenames.add(rs.getString(1));
			}
			rs.close();
			statement.close();
			connection.close();

			if (tablenames.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'中不存在模式'%s'或模式中不存在任何表", dataSource.getDataSourceName(), schema));
			}
			Collections.sort(tablenames);
			return tablenames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}

	public List<String> getExtTablesBySchema(DataSourceDO dataSource, String schema) {
		if ("information_schema".equals(schema) || "pg_catalog".equals(schema)) {
			throw new PlatformException("不允许查询模式" + schema);
		}
		try {
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
			PreparedStatement statement = connection.prepareStatement(
					"SELECT table_name FROM information_schema.tables where table_schema=?");
			statement.setString(1, schema);
			ResultSet rs = statement.executeQuery();
			List<String> tablenames = new ArrayList<>();
			while (rs.next()) {
				tablenames.add(rs.getString(1));
			}
			rs.close();
			statement.close();
			connection.close();

			if (tablenames.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'中不存在模式'%s'或模式中不存在任何表", dataSource.getDataSourceName(), schema));
			}
			Collections.sort(tablenames);
			return tablenames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}

	public List<String> getExtTables(String dataSourceOid) {
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			if (dataSource.getDataSourceType() != DataSourceType.POSTGRESQL) {
				throw new PlatformException(String.format("数据源'%s'不是POSTGRESQL数据库", dataSource.getDataSourceName()));
			}

			Connection connection = DataSourceUtils.getDataSourceConnection(dataSource);
			Statement statement = connection.createStatement();
			statement.executeQuery(
					"SELECT table_name, table_schema FROM information_schema.tables where table_schema<>'information_schema' and table_schema<>'pg_catalog'");
			ResultSet rs = statement.getResultSet();
			List<String> tablenames = new ArrayList<>();
			while (rs.next()) {
				// Entries take the form "schema.table", for example "sales.orders", which
				// getExtTableColumns and getExtTableSchema split apart again.
				tablenames.add(rs.getString(2) + "." + rs.getString(1));
			}
			rs.close();
			statement.close();
			connection.close();

			if (tablenames.isEmpty()) {
				throw new PlatformException(String.format("数据源'%s'不存在或不存在任何表", dataSource.getDataSourceName()));
			}
			Collections.sort(tablenames);
			return tablenames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错: %s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}


	public String getExtTableNameFromClassName(String className) {
		return getExtTableNameFromClassName(className, null);
	}

	/**
	 * A null or empty dataSourceOid drops the data source filter, so the class name alone selects
	 * the row.
	 */
	private String getExtTableNameFromClassName(String className, String dataSourceOid) {
		String sqlstr = "select plt_zonename from plt_mdl_metaclass where plt_parentclass = 'IdItem' and plt_classcategory = 'ExternalItemClass' and plt_classname = ?1";
		boolean withDataSource = dataSourceOid != null && !dataSourceOid.isEmpty();
		if (withDataSource) {
			sqlstr = sqlstr + " and plt_datasourceoid = ?2 ";
		}
		Query query = em.createNativeQuery(sqlstr);
		query.setParameter(1, className);
		if (withDataSource) {
			query.setParameter(2, dataSourceOid);
		}
		// JPA getSingleResult throws when there is no row or more than one, so the branch below
		// only handles a row whose zone name is null or empty.
		String tableName = (String)query.getSingleResult();
		if (tableName != null && !tableName.isEmpty()) {
			return tableName;
		} else {
			throw new PlatformException(String.format("外部实体类%s不存在", className));
		}
	}

	public List<String> getExtTableColumns(String dataSourceOid, String tableName) {
		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		try {
			String schema = "public";
			// The split happens at the first dot: "sales.orders" gives schema "sales" and table
			// "orders", "a.b.c" gives schema "a" and table "b.c", and a name without a dot uses
			// "public".
			if (tableName.contains(".")) {
				schema = tableName.substring(0, tableName.indexOf("."));
				tableName = tableName.substring(tableName.indexOf(".")+1);
			}

			Connection connection = DataSourceUtils.getDataSourceConnection(dataSource, schema);
			// Only the table name is lower-cased; the schema must match exactly. plt_oid is left
			// out, and rows come back in database order, unsorted.
			PreparedStatement statement = connection.prepareStatement("select column_name from information_schema.columns where table_name = lower(?) and column_name <> 'plt_oid' and table_schema = ?");
			statement.setString(1, tableName);
			statement.setString(2, schema);
			ResultSet rs = statement.executeQuery();
			List<String> columnnames = new ArrayList<>();
			while (rs.next()) {
				columnnames.add(rs.getString(1));
			}
			rs.close();
			statement.close();
			connection.close();

			if (columnnames.isEmpty()) {
				throw new PlatformException(String.format("数据表%s不存在或不存在任何列", tableName));
			}
			return columnnames;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错：%s", dataSource.getDataSourceName(), e.getMessage()));
		}
	}

	public DataSchema getExtTableSchema(String dataSourceOid, String tableName) {
		String schema = "public";
		if (tableName.contains(".")) {
			schema = tableName.substring(0, tableName.indexOf("."));
			tableName = tableName.substring(tableName.indexOf(".")+1);
		}

		MetaDataSourceDO dataSource = this.getDataSourceByOid(dataSourceOid);
		// The connection is opened outside the try block, so a failure here is not wrapped with
		// the data source name.
		Connection connection = DataSourceUtils.getDataSourceConnection(dataSource, schema);
		try {
			String sql = getExtTableSchemaSql(false);
			// The placeholders are replaced as text, not bound. quoteReplacement is needed because
			// replaceAll treats $ and \ in a replacement string specially.
			sql = sql.replaceAll(":tableName", Matcher.quoteReplacement(escapeSqlLiteral(tableName)))
					.replaceAll(":schemaName", Matcher.quoteReplacement(escapeSqlLiteral(schema)));
			Statement statement = connection.createStatement();
			statement.executeQuery(sql);
			ResultSet rs = statement.getResultSet();
			List<ColumnSchema> csList = new ArrayList<>();
			while (rs.next()) {
				ColumnSchema cs = new ColumnSchema();
				String columnName = rs.getString("name");
				cs.setColumnName(columnName);
				AttributeValueType attributeValueType = AttributeValueType.convertType(rs.getString("typ"),
						rs.getString("typ")!=null && "UUID".equals(rs.getString("typ").toUpperCase()));
				cs.setAttributeValueType(attributeValueType);
				cs.setDefaultValue(rs.getString("default"));
				// The database reports notnull, while ColumnSchema stores the opposite,
				// nullability.
				cs.setNull(!rs.getBoolean("notnull"));
				cs.setPrimaryKey(rs.getBoolean("primary_key"));
				cs.setRemark(rs.getString("comment"));
				cs.setIdentity(rs.getBoolean("is_identity"));
				cs.setLength(AttributeValueType.getLengthByType(attributeValueType, rs.getInt("length")));
				csList.add(cs);
			}
			DataSchema ds = new DataSchema();
			ds.setDataSource(dataSource);
			ds.setTableName(tableName);
			ds.setColumnSchemaList(csList);

			rs.close();
			statement.close();
			connection.close();
			// The connection is closed before this check, so an empty table raises no leak. The
			// message is then wrapped by the catch below.
			if (ds.getColumnSchemaList().isEmpty()) {
				throw new PlatformException("数据源" + dataSource.getDataSourceName() + "中不存在名为" + tableName + "的数据表或表中不存在任何属性");
			}
			return ds;
		} catch (Exception e) {
			throw new PlatformException(String.format("数据源'%s'连接出错：%s", dataSource.getDataSourceName(), e.getMessage()));
		}

	}

	/**
	 * Doubles backslashes and single quotes for use inside a quoted SQL literal. For example,
	 * a\b'c becomes a\\b''c. Null returns null.
	 */
	private static String escapeSqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}


}
