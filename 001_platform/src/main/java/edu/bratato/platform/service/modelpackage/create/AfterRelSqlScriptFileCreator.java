/*
 * Third creation step: writes the package's initialization script, unchanged, to
 * <UUID>_afterRel.sql in the package directory. It skips the step when the script is null or
 * blank, and relies on the UUID set by the header step.
 */
package edu.bratato.platform.service.modelpackage.create;

import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.springframework.stereotype.Component;

@Component
public class AfterRelSqlScriptFileCreator implements FileCreator{
    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public void createFile(PackageParam packageParam) {
        String sqlStr =packageParam.getScript();
        System.out.println(sqlStr);
        if (sqlStr == null || sqlStr.trim().length() == 0)return;
        File file = new File(PackageConfig.getDir()
                + "/" + packageParam.getHeader().getUUID() + "_afterRel.sql");
        // FileOutputStream creates or truncates the file; failures to open it are rethrown with
        // the file path.
        try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
            ps.println(sqlStr);// 往文件里写入字符串
        } catch (Exception e) {
            throw new RuntimeException("Failed to write after-release SQL script: " + file.getPath(), e);
        }
    }
}
