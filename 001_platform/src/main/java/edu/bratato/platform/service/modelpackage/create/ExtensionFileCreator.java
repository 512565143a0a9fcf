/*
 * Fourth creation step: reduces the package tree to its checked nodes via
 * ModelFileCreator.getPickedNodes, serializes them as a JSON array, and writes that array to
 * <UUID>_extension.dat in the package directory.
 */
package edu.bratato.platform.service.modelpackage.create;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import net.sf.json.JSONArray;

import org.springframework.stereotype.Component;

@Component
public class ExtensionFileCreator implements FileCreator{
    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public void createFile(PackageParam packageParam) {
    	String nodesStr=JSONArray.fromObject(ModelFileCreator.getPickedNodes(packageParam.getWholeNodes())).toString();
        if (nodesStr == null || nodesStr.trim().length() == 0)return;
    	// Uses PackageConfig.getDir() without the header, unlike the header and model steps, which
    	// pass it.
    	File file=new File(PackageConfig.getDir()
				+ "/" + packageParam.getHeader().getUUID() +"_extension.dat");
    	
    	try (PrintStream ps=new PrintStream(new FileOutputStream(file));){
    		ps.println(nodesStr);
		} catch (Exception e) {
			throw new RuntimeException("Failed to write extension file: " + file.getPath(), e);
		}
    }
}
