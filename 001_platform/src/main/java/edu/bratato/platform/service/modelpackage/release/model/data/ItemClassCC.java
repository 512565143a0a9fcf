/*
 * Releases the entity classes in a model package into the meta model, then releases their
 * attributes. releaseModels binds the raw YAML data to class-plus-attribute records and walks them
 * last-to-first. For each class it tries an update, then an add, then a delete-and-recreate
 * through the proxied self, which it does only for name clashes listed in the release's override
 * set. A class's attributes are processed only after its own step succeeds or reports
 * already-exists, and each attribute gets the same update-then-add fallback. Every outcome is
 * logged per release uuid through PrintUtil, and unresolved clashes are stored through
 * DupInfoUtil.
 */
package edu.bratato.platform.service.modelpackage.release.model.data;

import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.models.data.datastruct.ItemClassAndAttrs;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.utils.ModelerConvertor;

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
 * @Description: 对模型包中的实体类信息进行释放
 */
@Component
public class ItemClassCC implements DataCC {

  @Autowired
  PrintUtil printUtil;
  @Autowired
  DupInfoUtil dupInfoUtil;
  @Autowired
  MetaModelService metaModelService;
  @Autowired
  IMetaClassDao metaClassDao;
  @Autowired
  @Lazy
  ItemClassCC self;

  @Override
  public int getOrder() {
    // Fixed position of this handler among DataCC implementations; RelationClassCC reports 3.
    return 2;
  }

  @Override
  public String getName() {
    return "metaItemClass";
  }

  @Override
  public void releaseModels(ReleaseParam releaseParam, Object data) {
    // The conversion has two steps: the raw data is read as a list of maps, then each map is bound
    // to ItemClassAndAttrs. An element of the wrong shape makes convertValue throw out of this
    // method before any class is processed.
    List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
    List<ItemClassAndAttrs> itemClassAndAttrsList = new LinkedList<>();
    for (Map map : temp) {
      ItemClassAndAttrs itemClassAndAttrs = PackageConfig.getYamlMapper()
          .convertValue(map, ItemClassAndAttrs.class);
      itemClassAndAttrsList.add(itemClassAndAttrs);
    }
    //按倒序处理模型列表
    Collections.reverse(itemClassAndAttrsList);
    // With package entries [A, B, C], the loop handles C first and A last.
    for (int i = 0; i < itemClassAndAttrsList.size(); ++i) {
      ItemClassAndAttrs itemClassAndAttrs = itemClassAndAttrsList.get(i);
      printUtil
          .println("开始处理实体类" + itemClassAndAttrs.getMetaClassBO().getClassName(),
              releaseParam.getUuid());

      MetaClassBO metaClassBO = itemClassAndAttrs.getMetaClassBO();
      try {
        // The first attempt treats the class as already present and updates it; any exception
        // falls through to the catch.
        metaModelService.updateClassAndTransform(ModelerConvertor.metaClassBOToDO(metaClassBO));
        printUtil.printUpdate("实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
      } catch (Exception e) {
        // An already-exists failure from the update counts as released. The add is skipped and
        // processing goes straight on to the attributes.
        if (PlatformException.isExistedError(e)) {
          //已存在，视为已释放
          printUtil.printRelease("实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
        } else {
          //不是已存在的错误，尝试新增
          try {
            metaModelService.addClassesAndTransformWithoutNameCheck(
                Collections.singletonList(ModelerConvertor.metaClassBOToDO(metaClassBO)), true);
            printUtil.printCreate("实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
          } catch (Exception e1) {
            // Only a name-clash error from the add can lead to an override; any other add failure
            // logs both errors and skips this class.
            if (dupInfoUtil.isDupError(e1)) {
              //是重名则，判断是否是要覆盖(删除然后新增)的信息
              DupInfo dupInfo = new DupInfo(metaClassBO.getClassName(), "实体类", null, null);
              // The key checked against the override set holds only the class name and the kind,
              // with null in the other two fields.
              if (!releaseParam.getOverrideInfo().contains(dupInfo)) {
                //是重名且不是要被覆盖的信息，记录重名信息
                addDupInfo(metaClassBO, releaseParam.getUuid());
                printUtil.printTwoErr("实体类" + metaClassBO.getClassName(), e, e1,
                    releaseParam.getUuid());
                // Skipping here also leaves this class's attributes unreleased.
                continue;
              } else {
                //覆盖，先删除原有的旧类再新增
                try {
                  // Called through self, so the delete and the add run in one transaction.
                  self.deleteOldAndCreateNew(metaClassBO);
                  printUtil.printOverride("实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
                } catch (Exception e2) {
                  printUtil
                      .printThreeErr("实体类" + metaClassBO.getClassName(), e, e1, e2,
                          releaseParam.getUuid());
                  continue;
                }
              }
            } else {
              printUtil
                  .printTwoErr("实体类" + metaClassBO.getClassName(), e, e1,
                      releaseParam.getUuid());
              continue;
            }
          }
        }
      }
      //处理属性
      List<ClassToAttributeDO> classToAttributeDOList = itemClassAndAttrs.getAttributes();
      // A failed attribute is only logged; it never stops later attributes or classes.
      for (ClassToAttributeDO classToAttributeDO : classToAttributeDOList) {
        // Each attribute is stamped with the current time before it is written, whether by update
        // or by add.
        classToAttributeDO.setModifyTime(new Date());
        printUtil.println(
            "开始处理实体类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                .getAttributeName(), releaseParam.getUuid());
        try {
          metaModelService
              .updateAttributeToClass(classToAttributeDO.getClassName(), classToAttributeDO);
          printUtil.println(
              "\t实体类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                  .getAttributeName() + "以更新方式释放",
              releaseParam.getUuid());
        } catch (Exception e) {
          // Already-exists on update counts as released, so no add is tried.
          if (PlatformException.isExistedError(e)) {
            //已存在，视为已释放，继续下个属性
            printUtil.println(
                "\t实体类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                    .getAttributeName() + "已释放",
                releaseParam.getUuid());
          } else {
            try {
              metaModelService
                  .addClassToAttributeDO(classToAttributeDO.getClassName(),
                      Collections.singletonList(classToAttributeDO));
              printUtil.println(
                  "\t实体类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
                      .getAttributeName() + "以新增方式释放",
                  releaseParam.getUuid());
            } catch (Exception e1) {
              // The root causes of both failed attempts are logged, so each reason can be seen.
              printUtil.println(
                  "\t实体类 " + classToAttributeDO.getClassName() + "的属性" + classToAttributeDO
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

  /**
   * Finds the stored class by name, ignoring case, and deletes it under its stored spelling before
   * adding the package's version. For example, package class "Order" against stored "ORDER"
   * deletes "ORDER" and adds "Order". When nothing matches, only the add runs.
   */
  @Transactional
  public void deleteOldAndCreateNew(MetaClassBO metaClassBO) {
    MetaClassDO oldClass = metaClassDao.getMetaClassEnIgnoreCase(metaClassBO.getClassName());
    if (oldClass != null) {
      //删除旧的
      metaModelService.deleteClassAndTransform(oldClass.getClassName(), true);
    }
    metaModelService.addClassesAndTransformWithoutNameCheck(
        Collections.singletonList(ModelerConvertor.metaClassBOToDO(metaClassBO)), true);
  }

  /**
   * Records an unresolved clash under this release's uuid, with the class name in both name fields
   * and "类" as the fourth field.
   */
  private void addDupInfo(MetaClassBO metaClassBO, String uuid) {
    DupInfo dupInfo = new DupInfo(metaClassBO.getClassName(), "实体类", metaClassBO.getClassName(),
        "类");
    dupInfoUtil.put(uuid, dupInfo);
  }

}
