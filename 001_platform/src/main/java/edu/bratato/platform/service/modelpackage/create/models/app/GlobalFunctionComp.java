/*
 * Collects the global-function operations picked under funcModel > GlobalFunction. Each one is
 * loaded by id and detached, and its condition expression is written to a temporary file named by
 * its oid. The expression is then cleared on the object. The files are zipped into
 * UUID_globalFunction.zip beside the package and the temporary files are removed, and the list of
 * stripped operations is returned.
 */
package edu.bratato.platform.service.modelpackage.create.models.app;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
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
public class GlobalFunctionComp implements AppComponent {

	@Autowired
	OperationService operationService;
	@Autowired
	EntityManager em;

	@Override
	public int getOrder() {
		// Highest order of the four components in this package, so global functions are output
		// last.
		return 4;
	}

	@Override
	public String getName() {
		return "globalFunction";
	}

	@Override
	public Object getModels(PackageParam packageParam) {
		ShowUpItem showUpItem = getMyShowUpItem(ModelFileCreator.getPickedNodes(packageParam
				.getWholeNodes()));
		// An empty list, not null, is returned when the GlobalFunction category was not picked.
		if (showUpItem == null) {
			return new LinkedList<>();
		}
		List<QueryOprConfig> res = new LinkedList<>();
		// The temporary directory name is the package UUID plus _globalFunction. A plain file at
		// that path is replaced; an existing directory is reused.
		File dir = new File(PackageConfig.getDir(packageParam.getHeader()) + "/"
				+ packageParam.getHeader().getUUID() + "_globalFunction");
		List<File> fileList = new LinkedList<>();
		if (!dir.exists()) {
			dir.mkdir();
		} else {
			if (!dir.isDirectory()) {
				dir.delete();
				dir.mkdir();
			}
		}
		List<ShowUpItem> itemList = showUpItem.getChildren();
		for (ShowUpItem item : itemList) {
			QueryOprConfig queryOprConfig = operationService.getQueryOprById(item.getKeyInType());
			if (null != queryOprConfig) {
				// Detached first so that setConditionExpre(null) below affects only the package
				// copy.
				em.detach(queryOprConfig);
				String conditionExpre = queryOprConfig.getConditionExpre();
				if (null != conditionExpre) {
					try {
						// The file is named by oid, so operations sharing an oid overwrite one
						// another's file.
						File file = new File(dir + "/" + queryOprConfig.getOid());
						PrintStream ps = new PrintStream(new FileOutputStream(file));
						ps.println(conditionExpre);
						ps.close();
						fileList.add(file);
					} catch (Exception e) {
						// A write failure is printed and skipped, but the expression is still
						// cleared below.
						e.printStackTrace();
					}
				}
				// The expression now travels only in the zip; the operation in the returned list
				// has none.
				queryOprConfig.setConditionExpre(null);
				res.add(queryOprConfig);
			}
		}
		if (!fileList.isEmpty()) {
			try {
				// Deduplicates file entries while keeping order before zipping.
				ZipUtils.toZip(new LinkedList<File>(new LinkedHashSet<File>(fileList)),
						new FileOutputStream(new File(PackageConfig.getDir(packageParam
								.getHeader()) + "/" + packageParam.getHeader().getUUID()
								+ "_globalFunction.zip")));
				for (File file : fileList) {
					file.delete();
				}
				dir.delete();
			} catch (Exception e) {
				for (File file : fileList) {
					file.delete();
				}
				dir.delete();
				// Temporary files and the directory are cleaned up before the failure is rethrown.
				throw new IllegalStateException("Failed to write the global function zip", e);
			}
		} else {
			dir.delete();
		}
		return res;
	}

	/**
	 * Returns the first Category child keyed GlobalFunction under a top-level Category keyed
	 * funcModel, or null.
	 */
	ShowUpItem getMyShowUpItem(List<ShowUpItem> pickedNodes) {
		for (ShowUpItem item : pickedNodes) {
			if ("Category".equals(item.getType())
					&& "funcModel".equals(item.getKeyInType())) {
				for (ShowUpItem child : item.getChildren()) {
					if ("Category".equals(child.getType())
							&& "GlobalFunction".equals(child.getKeyInType())) {
						return child;
					}
				}
			}
		}
		return null;
	}

}
