package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;

/**
 * Persistence contract for resource files. Creation needs the caller's Environment.
 * deleteFileByOid marks a file invalid, and getFileByOid returns null when the file is absent.
 */
public interface IFileDao {
	/*
	 * 新建一个资源文件
	 * @return 创建的资源文件
	 */
	public FileDO createFile(FileDO fileEntity, Environment env);
	
	/*
	 * 通过文件id查询一个文件
	 * @param fileId 文件id
	 * @return 通过文件id查询到的资源 文件 如果找到就返回相应的资源文件否则返回null
	 */
	public FileDO getFileByOid(String fileId);
	
	/*
	 * 通过所属文件库的id查询文件库下的所有的资源文件
	 * @param libId 文件库Id 
	 * @return 文件库中的所有文件资源
	 */
	public List<FileDO> getFilesByLibraryId(String libId);
	
	/*
	 * 查询所有的资源文件获得所有文件资源的List
	 * @return 所有文件资源
	 */
	public List<FileDO> getAllFiles();
	
	/*
	 * 根据指定文件id,把指定文件设为无效
	 * @param uid 文件id
	 */
	public boolean deleteFileByOid(String uid);
	
}
