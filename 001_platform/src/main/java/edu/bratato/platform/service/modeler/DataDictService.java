/*
 * Manages data dictionary records through IDataDictDao. A record with both key and label null acts
 * as a dictionary header identified by its type; a record with a key or label set is a key-value
 * entry under that type. Each create, update and delete first calls checkLegality and, where it
 * applies, checks the record exists and which kind it is. Only after that is the DAO called, with
 * the creator and modifier fields filled in by defaultPadding.
 */
package edu.bratato.platform.service.modeler;

import edu.bratato.platform.dao.modeler.IDataDictDao;
import edu.bratato.platform.domain.modeler.DataDictDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataDictService {

    @Autowired
    IDataDictDao iDataDictDao;

    //获取所有数据字典
    public List<DataDictDO> getDataDicts() {
        return iDataDictDao.getDataDicts();
    }

    //根据数据字典type获取数据字典
    public DataDictDO getDataDictByType(String type) {
        // A null or empty type and an unknown type both raise PlatformException rather than
        // returning null.
        if (type == null || type.isEmpty()) {
            throw new PlatformException("类型为空");
        }

        DataDictDO dataDictDO = iDataDictDao.getDataDictByType(type);
        if(dataDictDO == null) {
            throw new PlatformException("不存在类型为" + type + "的数据字典");
        }

        return dataDictDO;
    }

    //根据数据字典type获取键值对
    public List<DataDictDO> getKeyValuesByType(String type) {
        if (type == null || type.isEmpty()) {
            throw new PlatformException("类型为空");
        }

        // Checking the header first makes an unknown type raise an error, which an empty key-value
        // list would not.
        DataDictDO dataDictDO = iDataDictDao.getDataDictByType(type);
        if(dataDictDO == null) {
            throw new PlatformException("不存在类型为" + type + "的数据字典");
        }

        return iDataDictDao.getKeyValuesByType(type);
    }

    //分页查询
    public List<DataDictDO> getPagedDataDicts(List<DataDictDO> dataDicts,
                                              Integer pageIndex, Integer pageSize) {
        // Paging happens in memory over the list given. With 25 items, pageIndex 2 and pageSize
        // 10, i runs from 20 to 24 and returns 5 items. A null or zero pageSize means the whole
        // list as one page, so any pageIndex above 0 then returns an empty list.
        if (pageIndex == null) pageIndex = 0;
        if (pageSize == null || pageSize == 0) pageSize = dataDicts.size();

        List<DataDictDO> res = new ArrayList<>();
        for (int i = pageIndex * pageSize; i < pageIndex * pageSize + pageSize && i < dataDicts.size(); ++i) {
            res.add(dataDicts.get(i));
        }
        return res;
    }

    //删除type对应的数据字典
    public boolean delDataDictByType(String type) {
        if (type == null || type.isEmpty()) {
            throw new PlatformException("类型为空");
        }

        DataDictDO dataDictDO = iDataDictDao.getDataDictByType(type);
        if(dataDictDO == null) {
            throw new PlatformException("不存在类型为" + type + "的数据字典");
        }

        return iDataDictDao.delDataDictByType(type);
    }

    //新建数据字典
    public DataDictDO createDataDict(Environment env, DataDictDO dataDictDO) {
        checkLegality(dataDictDO, true, true);
        // Clearing label, key and order makes the new record a header and not a key-value entry.
        dataDictDO.setLabel(null); dataDictDO.setKey(null); dataDictDO.setOrder(null);
        defaultPadding(env, dataDictDO, true);
        iDataDictDao.createDataDict(dataDictDO);
        return dataDictDO;
    }

    //数据字典增、改 参数填充
    private void defaultPadding(Environment env, DataDictDO dataDictDO, boolean isCreate) {
        if(isCreate) {
            // A null env leaves creator or modifier null. On create, modifier and modify time copy
            // the creation values, so both start out equal.
            dataDictDO.setCreator(env == null ? null :env.getUserOid());
            dataDictDO.setCreateTime(new Date());
            dataDictDO.setLastModifier(dataDictDO.getCreator());
            dataDictDO.setLastModifyTime(dataDictDO.getCreateTime());
        } else {
            dataDictDO.setLastModifier(env == null ? null :env.getUserOid());
            dataDictDO.setLastModifyTime(new Date());
        }
    }

    //更新数据字典desc
    public DataDictDO updateDataDict(Environment env, DataDictDO dataDictDO) {
        // This check requires a non-empty type but does not test uniqueness. Only desc is taken
        // from the argument; its other fields are ignored.
        checkLegality(dataDictDO, false, true); //只能更新desc
        DataDictDO oldDataDictDO = iDataDictDao.getDataDictByType(dataDictDO.getType());
        if (oldDataDictDO == null) {
            throw new PlatformException("不存在类型为" + dataDictDO.getType() + "的数据字典");
        }

        // The row is written only if desc changed. Old "a" with new "a", or null with null, leaves
        // the row and its modifier fields untouched; old "a" with new null clears desc.
        if ((oldDataDictDO.getDesc() != null && !oldDataDictDO.getDesc().equals(dataDictDO.getDesc())) //desc不相等
                || oldDataDictDO.getDesc() == null && dataDictDO.getDesc() != null) {
            oldDataDictDO.setDesc(dataDictDO.getDesc());
            defaultPadding(env, oldDataDictDO, false);
            iDataDictDao.updateDataDict(oldDataDictDO);
        }

        return oldDataDictDO;
    }

    //新建键值对(键值对对应的数据字典必须已存在)
    public DataDictDO createKeyValue(Environment env, DataDictDO dataDictDO) {
        // Creating an entry requires a type and a key or label, and the header for that type must
        // already exist.
        checkLegality(dataDictDO, true, false);
        DataDictDO dataDict = iDataDictDao.getDataDictByType(dataDictDO.getType());
        if(dataDict == null) {
            throw new PlatformException("不存在类型为" + dataDictDO.getType() + "的数据字典，请先新增数据字典");
        }
        defaultPadding(env, dataDictDO, true);

        iDataDictDao.createDataDict(dataDictDO);
        return dataDictDO;
    }

    //更新键值对
    public DataDictDO updateKeyValue(Environment env, DataDictDO dataDictDO) {
        checkLegality(dataDictDO, false, false);
        // The type is never copied from the argument, so updating an entry cannot move it to
        // another dictionary. order, desc, key and label are all replaced, so passing null clears
        // them.
        DataDictDO oldDataDictDO = iDataDictDao.getDataDictByOid(dataDictDO.getOid());
        if(oldDataDictDO == null) {
            throw new PlatformException("不存在oid为" + dataDictDO.getOid() + "的键值");
        }
        checkIsKeyValue(oldDataDictDO);

        oldDataDictDO.setOrder(dataDictDO.getOrder()); oldDataDictDO.setDesc(dataDictDO.getDesc());
        oldDataDictDO.setKey(dataDictDO.getKey()); oldDataDictDO.setLabel(dataDictDO.getLabel());
        defaultPadding(env, oldDataDictDO, false);
        iDataDictDao.updateDataDict(oldDataDictDO);

        return oldDataDictDO;
    }

    //根据oid删除键值对(不能删除数据字典)
    public boolean delKeyValueByOid(String oid) {
        if (oid == null || oid.isEmpty()) {
            throw new PlatformException("oid为空");
        }

        DataDictDO oldDataDictDO = iDataDictDao.getDataDictByOid(oid);
        if(oldDataDictDO == null) {
            throw new PlatformException("不存在oid为" + oid + "的键值");
        }
        // This check rejects a header's oid, so headers can only be removed through
        // delDataDictByType.
        checkIsKeyValue(oldDataDictDO);

        return iDataDictDao.deleteDataDict(oid);
    }

    //校验dataDict是否为键值对
    private void checkIsKeyValue(DataDictDO dataDictDO) {
        if (dataDictDO == null) {
            throw new PlatformException("对象不存在");
        }
        // A record counts as a key-value entry if either key or label is set.
        if (dataDictDO.getKey() == null && dataDictDO.getLabel() == null) {
            throw new PlatformException("键值/标签为空");
        }
    }

    //校验数据字典对象是否合法
    private void checkLegality(DataDictDO dataDictDO, boolean isCreate, boolean isDataDict) {
        if (dataDictDO.getType() != null) {
            // The * in the pattern accepts an empty string. An empty type is therefore rejected
            // only in the branch below, when creating or handling a header.
            if(!dataDictDO.getType().matches("^[a-zA-Z]*$")) {
                throw new PlatformException("类型只允许为英文字母");
            } else if (dataDictDO.getType().length() > 50) {
                throw new PlatformException("类型超出长度限制(50)");
            }
        }
        if (dataDictDO.getDesc() != null && dataDictDO.getDesc().length() > 200) {
            throw new PlatformException("描述超出长度限制(200)");
        }

        if((isCreate || isDataDict) && (dataDictDO.getType() == null || dataDictDO.getType().isEmpty())) {
            throw new PlatformException("类型为空");
        }

        if(isDataDict) { //数据字典
            if(isCreate) {
                // Header types must be unique on create.
                if(iDataDictDao.getDataDictByType(dataDictDO.getType()) != null) {
                    throw new PlatformException("当前类型(" + dataDictDO.getType() + ")的数据字典已存在");
                }
            }
        } else { //键值(isDataDict=false)
            // An update of an entry must name its oid, because that is how the stored row is
            // found.
            if(!isCreate && dataDictDO.getOid() == null) {
                throw new PlatformException("oid为空");
            }
            checkIsKeyValue(dataDictDO);

            if (dataDictDO.getLabel() != null && dataDictDO.getLabel().length() > 50) {
                throw new PlatformException("标签超出长度限制(50)");
            }
            if (dataDictDO.getKey() != null && dataDictDO.getKey().length() > 50) {
                throw new PlatformException("键值超出长度限制(50)");
            }
            // The limit counts characters of order's string form, so a value printed as
            // "1234567890" (10 characters) is rejected. A minus sign also counts.
            if (dataDictDO.getOrder() != null && dataDictDO.getOrder().toString().length() > 9) {
                throw new PlatformException("排序超出长度限制(9)");
            }
        }
    }

}
