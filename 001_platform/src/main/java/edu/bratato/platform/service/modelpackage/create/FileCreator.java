/*
 * One step of package creation, run by CreateManager in ascending getOrder against a shared
 * PackageParam.
 */
package edu.bratato.platform.service.modelpackage.create;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

public interface FileCreator {
	
	public int getOrder();
	public void createFile(PackageParam packageParam);
}
