/*
 * Releases the relation classes of a model package, then their attributes, along the same path
 * ItemClassCC uses for entity classes. Raw YAML data is bound to relation-plus-attribute records,
 * which are walked last-to-first. Each relation tries an update, then an add, then a
 * delete-and-recreate through the proxied self when its name clash is listed in the override set.
 * Unlike ItemClassCC, any update failure goes straight to the add, with no already-exists
 * shortcut. Attributes are released only after the relation step succeeds, and outcomes are logged
 * per release uuid.
 */
package edu.bratato.platform.service.modelpackage.release.model.data;

import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.modelpackage.create.models.data.datastruct.RelationClassAndAttrs;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 对模型包中的关联类信息进行释放
 */
@Component
public class RelationClassCC implements DataCC {

  @Autowired
  MetaModelService metaModelService;
  @Autowired
  IMetaClassDao metaClassDao;
  @Autowired
  PrintUtil printUtil;
  @Autowired
  DupInfoUtil dupInfoUtil;
  @Autowired
  @Lazy
  RelationClassCC self;

  @Override
  public int getOrder() {
    // Reports 3, one above ItemClassCC's 2.
    return 3;
  }

  @Override
  public String getName() {
    return "metaRelationClass";
  }

  @Override
  public void releaseModels(ReleaseParam releaseParam, Object data) {
    // The raw data must be a list of maps, each bindable to RelationClassAndAttrs; a mismatch
    // throws before any relation is touched.
    List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
    List<RelationClassAndAttrs> relationClassAndAttrsList = new LinkedList<>();
    for (Map map : temp) {
      RelationClassAndAttrs relationClassAndAttrs = PackageConfig.getYamlMapper()
          .convertValue(map, RelationClassAndAttrs.class);
      relationClassAndAttrsList.add(relationClassAndAttrs);
    }
    // Reverses the records so the package's last relation is released first; for example, [R1, R2]
    // runs R2 and then R1.
    Collections.reverse(relationClassAndAttrsList);

    for (int i = 0; i < relationClassAndAttrsList.size(); ++i) {
      RelationClassAndAttrs relationClassAndAttrs = relationClassAndAttrsList.get(i);
      MetaRelationBO metaRelationBO = relationClassAndAttrs.getMetaRelationBO();
      printUtil.println("开始处理关联类" + metaRelationBO.getClassName(), releaseParam.getUuid());
      try {
        // The BO is passed as it is, without the DO conversion that ItemClassCC applies.
        metaModelService.updateRelationAndTransform(metaRelationBO);
        printUtil.printUpdate("关联类" + metaRelationBO.getClassName(), releaseParam.getUuid());
      } catch (Exception e) {
        // Every update failure, an already-exists one included, leads to this add attempt.
        try {
          metaModelService
              .addRelationsAndTransformWithoutNameCheck(Collections.singletonList(metaRelationBO),
                  true);
          printUtil.printCreate("关联类" + metaRelationBO.getClassName(), releaseParam.getUuid());
        } catch (Exception e1) {
          // An add failure that is not a name clash logs both errors and skips this relation's
          // attributes.
          if (dupInfoUtil.isDupError(e1)) {
            // The key for the override lookup carries only the name and the kind, with null in the
            // other two fields.
            DupInfo dupInfo = new DupInfo(metaRelationBO.getClassName(), "关联类", null, null);
            //重名时：如果要覆盖则删掉旧的再新增，否则和两种释放的错误一起报错
            if (!releaseParam.getOverrideInfo().contains(dupInfo)) {
              //是重名且不是要被覆盖的信息，记录重名信息
              addDupInfo(metaRelationBO, releaseParam.getUuid());
              printUtil.printTwoErr("关联类" + metaRelationBO.getClassName(), e, e1,
                  releaseParam.getUuid());
              // For an unresolved clash, this relation's attributes are skipped as well.
              continue;
            } else {
              //覆盖，先删除原有的旧类再新增
              try {
                // Through the proxy, the delete and the add share one transaction.
                self.deleteOldAndCreateNew(metaRelationBO);
                printUtil.printOverride("关联类" + metaRelationBO.getClassName(),
                    releaseParam.getUuid());
              } catch (Exception e2) {
                printUtil.printThreeErr("关联类" + metaRelationBO.getClassName(), e, e1, e2,
                    releaseParam.getUuid());
                // A failed override logs all three errors and skips the attributes.
                continue;
              }
            }
          } else {
            printUtil
                .printTwoErr("关联类" + metaRelationBO.getClassName(), e, e1, releaseParam.getUuid());
            continue;
          }
        }
      }
      //处理属性
      List<ClassToAttributeDO> classToAttributeDOList = relationClassAndAttrs.getAttributes();
      // A failed attribute is only logged and never halts the loop or later relations.
      for (ClassToAttributeDO classToAttributeDO : classToAttributeDOList) {
        // Each attribute gets the current time as its modify time before its update or add.
        classToAttributeDO.setModifyTime(new Date());
        printUtil.println(
            "开始处理关联类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                .getAttributeName(), releaseParam.getUuid());
        try {
          metaModelService
              .updateAttributeToClass(classToAttributeDO.getClassName(), classToAttributeDO);
          printUtil.println(
              "\t关联类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                  .getAttributeName() + "以更新方式释放",
              releaseParam.getUuid());
        } catch (Exception e) {
          if (PlatformException.isExistedError(e)) {
            //已存在，视为已释放，继续下个属性
            printUtil.println(
                "\t关联类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                    .getAttributeName() + "已释放",
                releaseParam.getUuid());
          } else {
            try {
              metaModelService
                  .addClassToAttributeDO(classToAttributeDO.getClassName(),
                      Collections.singletonList(classToAttributeDO));
              printUtil.println(
                  "\t关联类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                      .getAttributeName() + "以新增方式释放",
                  releaseParam.getUuid());
            } catch (Exception e1) {
              // The root causes of both failed attempts are logged together.
              printUtil.println(
                  "\t关联类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                      .getAttributeName() + "没能释放" + "\n\t\t-尝试更新方式释放时" +
                      ExceptionUtils.getRootCauseMessage(e) + "\n\t\t-尝试新增方式释放时" +
                      ExceptionUtils.getRootCauseMessage(e1),
                  releaseParam.getUuid());
            }
          }
        }
      }
    }
  }

  @Transactional
  public void deleteOldAndCreateNew(MetaRelationBO metaRelationBO) {
    // Matches any stored class by name, ignoring case, and deletes it under its stored spelling
    // through deleteClassAndTransform before adding the relation. For example, relation
    // "OrderItem" replaces stored "orderitem"; when nothing matches, only the add runs.
    MetaClassDO oldClass = metaClassDao.getMetaClassEnIgnoreCase(metaRelationBO.getClassName());
    if (oldClass != null) {
      //删除旧的
      metaModelService.deleteClassAndTransform(oldClass.getClassName(), true);
    }
    metaModelService.addRelationsAndTransformWithoutNameCheck(
        Collections.singletonList(metaRelationBO), true);
  }

  private void addDupInfo(MetaRelationBO metaRelationBO, String uuid) {
    // Stores the unresolved clash under the release uuid, with the relation name in both name
    // fields and "类" as the fourth field.
    DupInfo dupInfo = new DupInfo(metaRelationBO.getClassName(), "关联类",
        metaRelationBO.getClassName(), "类");
    dupInfoUtil.put(uuid, dupInfo);
  }

}
