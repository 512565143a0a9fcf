/*
 * Runs a package's optional UUID_afterRel.sql against the configured PostgreSQL database by
 * launching psql, as release step 2. Standard output and error are collected into the package's
 * PrintUtil log. Error output is logged under an "Exception:" marker, which HeaderReleaser
 * searches for to mark the release as partly successful. Failures are logged, not thrown, so the
 * release goes on to later steps.
 */
package edu.bratato.platform.service.modelpackage.release;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.utils.CommandExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 *
 * 模型包释放后的Sql脚本释放器
 *
 */
@Component
public class AfterRelSqlScriptReleaser implements FileReleaser {
    /**
     * These connection settings become psql command-line options; pgPath is the directory that
     * contains the psql executable.
     */
    @Value("${datasource.ip}")
    String ip;

    @Value("${datasource.port}")
    String port;

    @Value("${datasource.database}")
    String databaseName;

    @Value("${spring.datasource.username}")
    String username;

    @Value("${spring.datasource.password}")
    String password;

    @Value("${pgPath}")
    String pgPath;

    @Autowired
    CommandExecutor commandExecutor;

    @Autowired
    PrintUtil printUtil;

    @Override
    public int getOrder(){
        // ReleaseManager sorts ascending, so this runs after ModelReleaser (1) and before
        // HeaderReleaser (3).
        return 2;
    }

    @Override
    public void releaseFile(ReleaseParam releaseParam) throws Exception{
        File afterRelSqlScriptFile = new File(
                PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_afterRel.sql"
        );
        // A package without an after-release script simply skips this step.
        if(!afterRelSqlScriptFile.exists()){
            return;
        }

        printUtil.println("开始执行释放后sql脚本",releaseParam.getUuid());


        try{
            // 通过psql执行释放后sql脚本，密码经环境变量传入
            String[] envp = {"PGPASSWORD="+password};
            // Because envp is given, the child process gets only PGPASSWORD as its environment. -f
            // makes psql run the script copied at upload.
            Process p = Runtime.getRuntime().exec(pgPath+"/psql -h "+ip+" -p "+port+" -U "+username+" -d "+databaseName+" -f "+afterRelSqlScriptFile.getAbsolutePath(),envp);
            BufferedReader br1 = new BufferedReader(new InputStreamReader(p.getErrorStream()), 4096*100);
            StringBuffer sb1 = new StringBuffer();
            // Error output is drained on its own thread so both pipes are read at once. Otherwise
            // psql could block on a full error pipe while this thread waits on standard output.
            Thread errThread = new Thread(() -> {
                try{
                    String line1 = null;
                    int i1=0;
                    while((line1 = br1.readLine()) != null){
                        // Lines are joined with CRLF, with no separator before the first, and each
                        // line is indented by two tabs.
                        if(0!=i1){
                            sb1.append("\r\n");
                        }
                        i1++;
                        sb1.append("\t\t" + line1);
                    }
                }catch(Exception e){
                    sb1.append("\t\t" + ExceptionUtils.getRootCauseMessage(e));
                }
            });
            errThread.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()), 4096*100);
            StringBuffer sb = new StringBuffer();
            String line = null;
            int i=0;
            while((line = br.readLine()) != null){
                if(0!=i){
                    sb.append("\r\n");
                }
                i++;
                sb.append("\t\t" + line);
            }
            printUtil.println("\t正常部分返回结果：\r\n"+sb.toString(),releaseParam.getUuid());

            // Joining first ensures sb1 holds all error output before it is checked; waitFor then
            // waits for psql to exit.
            errThread.join();
            p.waitFor();
            // Only non-empty error output writes the "Exception:" marker that HeaderReleaser
            // checks for.
            if(sb1.length()>0){
                printUtil.println("\t出错部分返回结果Exception:\r\n"+sb1.toString(),releaseParam.getUuid());
            }

            printUtil.println("\t释放后sql脚本执行完毕",releaseParam.getUuid());
        }catch(Exception e){
            // Logs the root cause and returns normally, so ReleaseManager still runs
            // HeaderReleaser.
            printUtil.println("\t释放后sql脚本执行失败\n\t\t执行时"+ExceptionUtils.getRootCauseMessage(e),releaseParam.getUuid());
        }
    }
}
