/*
 * Collects the operations attached to picked entity classes, found under funcModel > EntityOpr.
 * Each child node names a class, which is loaded through MetaModelService and has its attributes
 * cleared. Its own children name query operations, which are loaded, detached and stripped of
 * their condition expressions. The stripped expressions are written to temporary files named by
 * oid and zipped into UUID_itemClassOpr.zip. The returned list holds one ClassOprs per class that
 * was found.
 */
package edu.bratato.platform.service.modelpackage.create.models.app;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.app.datastruct.ClassOprs;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemClassOprComp implements AppComponent {
	@Autowired
	MetaModelService metaModelService;
	@Autowired
	OperationService operationService;
	@Autowired
	EntityManager em;

	@Override
	public int getOrder() {
		// Order 2: after applications, before relation-class operations.
		return 2;
	}

	@Override
	public String getName() {
		return "itemClassOpr";
	}

	@Override
	public Object getModels(PackageParam packageParam) {
		ShowUpItem showUpItem = getMyShowUpItem(ModelFileCreator.getPickedNodes(packageParam
				.getWholeNodes()));
		if (showUpItem == null) {
			// If the EntityOpr category was not picked, an empty list is returned and no directory
			// is touched.
			return new LinkedList<>();
		}
		List<ClassOprs> res = new LinkedList<>();
		// A per-package temporary directory (UUID plus _itemClassOpr) holds one expression file
		// per operation.
		File dir = new File(PackageConfig.getDir(packageParam.getHeader()) + "/"
				+ packageParam.getHeader().getUUID() + "_itemClassOpr");
		List<File> fileList = new LinkedList<>();
		if (!dir.exists()) {
			dir.mkdir();
		} else {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		}
		// Each child is a class node, and its own children are that class's operation nodes.
		for (ShowUpItem item : showUpItem.getChildren()) {
			MetaClassBO metaClassBO = metaModelService.getClassByName(item.getKeyInType());
			if (metaClassBO == null) {
				// A class name that resolves to nothing is skipped, together with all its
				// operation nodes.
				continue;
			}
			ClassOprs classOprs = new ClassOprs();
			// The attributes are dropped, so the packaged class object carries only the class
			// itself.
			metaClassBO.setAttributes(null);
			classOprs.setMetaClassBO(metaClassBO);
			for (ShowUpItem oprItem : item.getChildren()) {
				QueryOprConfig queryOprConfig = operationService.getQueryOprById(oprItem
						.getKeyInType());
				if (queryOprConfig == null) {
					// Operation ids that resolve to nothing are skipped silently.
					continue;
				}
				// Detaching keeps the later setConditionExpre(null) from reaching the stored
				// operation.
				em.detach(queryOprConfig);
				String conditionExpre = queryOprConfig.getConditionExpre();
				if (null != conditionExpre) {
					try {
						File file = new File(dir + "/" + queryOprConfig.getOid());
						PrintStream ps = new PrintStream(new FileOutputStream(file));
						ps.println(conditionExpre);
						ps.close();
						fileList.add(file);
					} catch (Exception e) {
						// If the write fails, the error is printed and the expression is still
						// cleared, so it is lost from both outputs.
						e.printStackTrace();
					}
				}
				queryOprConfig.setConditionExpre(null);
				classOprs.getOprs().add(queryOprConfig);
			}
			// A class is added even when none of its operations resolved, leaving its operation
			// list as ClassOprs built it.
			res.add(classOprs);
		}
		if (!fileList.isEmpty()) {
			try {
				// The set removes duplicate File entries, for example two operations with one oid,
				// while keeping order.
				ZipUtils.toZip(new LinkedList<File>(new LinkedHashSet<File>(fileList)),
						new FileOutputStream(new File(PackageConfig.getDir(packageParam
								.getHeader()) + "/" + packageParam.getHeader().getUUID()
								+ "_itemClassOpr.zip")));
				for (File file : fileList) {
					file.delete();
				}
				dir.delete();
			} catch (Exception e) {
				for (File file : fileList) {
					file.delete();
				}
				dir.delete();
				// Cleanup runs before the unchecked rethrow, so no temporary files outlive a
				// failed zip.
				throw new RuntimeException("Failed to write the itemClassOpr zip", e);
			}
		} else {
			dir.delete();
		}
		return res;
	}

	/**
	 * Returns the first Category child keyed EntityOpr under a top-level Category keyed funcModel,
	 * or null when there is none.
	 */
	ShowUpItem getMyShowUpItem(List<ShowUpItem> pickedNodes) {
		for (ShowUpItem item : pickedNodes) {
			if ("Category".equals(item.getType())
					&& "funcModel".equals(item.getKeyInType())) {
				for (ShowUpItem child : item.getChildren()) {
					if ("Category".equals(child.getType())
							&& "EntityOpr".equals(child.getKeyInType())) {
						return child;
					}
				}
			}
		}
		return null;
	}

}
