package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.MultiFileDO;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;

/**
 * Persistence contract for multi-file resources. Creation needs the caller's Environment, and
 * deletion marks the entry invalid.
 */
public interface IMultiFileDao {
	/*
	 * 新建一个资源文件
	 * @return 创建的资源文件
	 */
	public MultiFileDO createMultiFile(MultiFileDO fileEntity, Environment env);
	
	/*
	 * 通过文件id查询一个文件
	 * @param multiFileId 文件id
	 * @return 通过文件id查询到的资源 文件 如果找到就返回相应的资源文件否则返回null
	 */
	public MultiFileDO getMultiFileByOid(String multiFileId);
		
	/*
	 * 查询所有的资源文件获得所有文件资源的List
	 * @return 所有文件资源
	 */
	public List<MultiFileDO> getAllMultiFiles();
	
	/*
	 * 根据指定文件id,把指定文件设为无效
	 * @param uid 文件id
	 */
	public boolean deleteMultiFileByOid(String uid);
}
