/*
 * Abstract base for DataModelPlugin implementations that gives each callback it declares an empty
 * body or a null result. A subclass such as ObjChangeEventTriggerPlugin can therefore override
 * only the hooks it reacts to. Class, attribute, object, query and operation hooks all do nothing
 * here. A plugin built on this base claims no data types and alters no values unless it overrides
 * those members.
 */
package edu.bratato.platform.service.omf.subscribe.obj;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.plugins.datatype.DataModelPlugin;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.util.Pair;

public abstract class ObjectChangeEventAdapter implements DataModelPlugin {
	/**
	 * Fixed priority of 100, inherited by every subclass that does not override it.
	 */
	@Override
	public Integer getPriority() {
		return 100;
	}

	/**
	 * Returns a new empty list on each call, so the plugin declares support for no data type
	 * pairs.
	 */
	@Override
	public List<Pair<String, String>> getSupportTypes() {
		return new ArrayList<>();
	}

	@Override
	public void onCreateClass(MetaClassBO metaClassBO) {
	}

	@Override
	public void onUpdateClass(MetaClassDO oldClassDO, MetaClassDO newClassDO) {
	}

	@Override
	public void onDeleteClass(MetaClassBO metaClassBO) {
	}

	@Override
	public void onBindAttrToClass(MetaAttributeDO attributeDO, MetaClassDO metaClassDO) {
	}

	@Override
	public void onUntieAttr(MetaAttributeDO metaAttributeDO, MetaClassDO metaClassDO) {
	}

	@Override
	public void onUpdateAttribute(MetaClassDO metaClassDO, MetaAttributeDO oldAttrDO, MetaAttributeDO newAttrDO) {
	}

	/**
	 * Returns null without touching any stored value.
	 */
	@Override
	public Object onDeleteSingleValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
		return null;
	}

	@Override
	public void onUpdateByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid,
										byte[] payload, String realName) {
	}

	@Override
	public void beforeUpdateObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
	}

	@Override
	public void beforeInsertObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
	}

	@Override
	public void beforeDeleteObject(MetaClassBO metaClassBO, String oid) {
	}

	@Override
	public void beforeQueryExecute(MetaClassBO metaClassBO, StringBuilder queryBuilder) {
	}

	@Override
	public void onQueryObject(MetaClassBO metaClassBO, Map<String, Object> obj) {
	}

	@Override
	public Object onQueryCharacterStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO, String oid) {
		return null;
	}

	/**
	 * Returns null rather than an empty pair, so callers receive null from any subclass that keeps
	 * this default.
	 */
	@Override
	public Pair<Byte[], String> onQueryByteStreamValue(MetaClassDO metaClassDO, MetaAttributeDO metaAttributeDO,
													   String oid) {
		return null;
	}

	@Override
	public void onExecuteOperation(String oprName, Object oprResult) {
	}

	@Override
	public void onExecuteInstance(String instanceId, String oprName, Object oprResult) {
	}
}
