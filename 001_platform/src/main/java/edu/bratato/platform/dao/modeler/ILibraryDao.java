package edu.bratato.platform.dao.modeler;

import edu.bratato.platform.domain.modeler.LibraryDO;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;

/**
 * Persistence contract for file libraries, keyed by library name. Create and update need the
 * caller's Environment. getLibraryByName returns null when the library is absent.
 */
public interface ILibraryDao {
	/*
	 * 新建一个文件库
	 * @return 创建的文件库
	 */
	public LibraryDO createLibrary(LibraryDO libEntity, Environment env);
	
	/*
	 * 通过文件库名查询一个文件库
	 * @param libName 文件库名称
	 * @return 通过文件库名查询到的文件库 如果找到就返回相应的文件库否则返回null
	 */
	public LibraryDO getLibraryByName(String libName);
	/*
	 * 查询所有的文件库获得所有文件库的List
	 * @return 文件库列表
	 */
	public List<LibraryDO> getAllLibraries();
	
	/*
	 * 修改文件库信息
	 * @param libEntity 获得修改后的文件库
	 */
	public LibraryDO updateLibrary(LibraryDO libEntity, Environment env);
	
	/*
	 * 根据文件库名删除文件库
	 * @param libName 文件库名称
	 */
	public boolean deleteLibraryByName(String libName);
	
}
