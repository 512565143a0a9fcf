/*
 * Works out the directory the application runs from and the paths of the application.properties
 * files it may read: one beside the jar or build output, and one under each of three module
 * resource folders below the working directory.
 */
package edu.bratato.platform.utils;

import java.io.File;

public class PropPathUtil {
    //路径分隔符与配置文件名称
    private static String sep = File.separator;
    private static String properties = "application.properties";
    //资源目录路径（相对于各项目而言）
    private static final String resourcePath = "src" + sep + "main" + sep + "resources";

    public static String userDir = System.getProperty("user.dir");
    public static String javaClassPath = System.getProperty("java.class.path");

    /**
     * Static fields initialise in textual order, so this line must stay below sep and
     * javaClassPath; moved above them, getJarPath would read null.
     */
    public static String jarPath = getJarPath();

    //各配置文件路径
    public static String propServer = jarPath + sep + properties;
    public static String propCommon = userDir + sep + "001_platform"  + sep + resourcePath + sep + "config" + sep + properties;
    public static String propModeler = userDir + sep + "002_platform" + sep + resourcePath + sep + properties;
    public static String propApp = userDir + sep + "003_platform" + sep + resourcePath + sep + properties;

    /**
     * 获取jar包路径
     * @return jar包路径
     */
    private static String getJarPath() {
        //从java.class.path中获取jar包路径
        String path = javaClassPath;
        // For a jar, "/opt/app/platform.jar" gives "/opt/app", and with several entries the last
        // ".jar" wins. From an IDE build, ".../001_platform/target/classes" becomes
        // ".../001_platform".
        if (path.contains(".jar")) {
            path = path.substring(0, path.lastIndexOf(".jar"));
            return path.substring(0, path.lastIndexOf(sep));
        } else {
            if (path.endsWith(sep)) {
                path = path.substring(0, path.lastIndexOf(sep));
            }
            return path.replace(sep + "target" + sep + "classes", "");
        }
    }
}
