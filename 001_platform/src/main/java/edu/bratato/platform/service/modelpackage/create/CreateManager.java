/*
 * Builds a new-format package. It first refuses any name already stored, then runs every injected
 * FileCreator in ascending getOrder, each step reading and updating the same PackageParam. It
 * returns the resulting header as JSON.
 */
package edu.bratato.platform.service.modelpackage.create;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.create.datastruct.Header;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CreateManager {
	private final List<FileCreator> fileCreatorList;

	@Autowired
	EntityManager em;

	@Autowired
	public CreateManager(List<FileCreator> fileCreatorList) {
		// Sorted once here, in place; the header step must come first because later steps read the
		// UUID it assigns.
		Collections.sort(fileCreatorList, Comparator.comparing(FileCreator::getOrder));
		this.fileCreatorList = fileCreatorList;
	}

	public String createPackage(PackageParam packageParam) {
		// The name check comes before any file is written, so a clash leaves no files behind.
		checkNameExists(packageParam.getHeader());
		LocalDateTime startTime = LocalDateTime.now();

		for (FileCreator fileCreator : fileCreatorList) {
			fileCreator.createFile(packageParam);
		}

		LocalDateTime endTime = LocalDateTime.now();
		Duration duration = Duration.between(startTime, endTime);
		// Milliseconds divided by 1e3, e.g. 1234 ms prints as 1.234 s.
		System.out.println(
				"create model package used " +duration.toMillis() / 1e3 + " s"
		);

		return JSONObject.fromObject(packageParam.getHeader().getMap()).toString();
	}

	public void checkNameExists(Header header){
		String sqlToCheckSameName = "select plt_header from plt_mdl_modelpackage";
		List<String> allHeaders = this.em.createNativeQuery(sqlToCheckSameName).getResultList();
		// String.valueOf turns a missing name into "null", so a header without ModelPackageName
		// matches a stored one that also lacks it.
		for (String existedHeader : allHeaders) {
			JSONObject tempHeaderObj = JSONObject.fromObject(existedHeader);
			if (String.valueOf(header.getMap().get("ModelPackageName")).trim().equals(
					String.valueOf(((Map) tempHeaderObj).get("ModelPackageName")).trim())) {
				throw new PlatformException("模型包不允许重名");
			}
		}
	}
}
