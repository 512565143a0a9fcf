/*
 * Drives one package release. It sorts every FileReleaser bean by getOrder: ModelReleaser 1,
 * AfterRelSqlScriptReleaser 2, HeaderReleaser 3. It runs them in turn for a UUID, then returns the
 * duplicate records gathered by DupInfoUtil. PrintUtil and DupInfoUtil keep per-UUID state:
 * release initialises both first, writes the log to file, and reads the duplicates before calling
 * finish. getReleaseLog later streams that log file to the client.
 */
package edu.bratato.platform.service.modelpackage.release;

import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * 模型包释放总管理类
 *
 */

@Component
public class ReleaseManager {
    @Autowired
    PrintUtil printUtil;

    @Autowired
    DupInfoUtil dupInfoUtil;

    private final List<FileReleaser> fileReleaserList;

    /**
     * 注入fileReleaser列表
     */
    @Autowired
    public ReleaseManager(List<FileReleaser> fileReleaserList){
        Collections.sort(fileReleaserList, Comparator.comparing(FileReleaser::getOrder));
        this.fileReleaserList = fileReleaserList;
    }

    /**
     * 释放模型包中对应的各文件
     */
    public List<DupInfo> release(ReleaseParam releaseParam) throws Exception{
        // Both helpers are initialised before any step runs, because each releaser logs through
        // printUtil with this UUID.
        printUtil.init(releaseParam.getUuid());
        dupInfoUtil.init(releaseParam.getUuid());
        LocalDateTime startTime = LocalDateTime.now();
        try{
            // The first step to throw stops the remaining steps. The exception's stack trace goes
            // into the log and is not rethrown.
            for(FileReleaser fileReleaser:fileReleaserList){
                fileReleaser.releaseFile(releaseParam);
            }
        }catch(Exception e){
            printUtil.println("模型包释放时"+ ExceptionUtils.getStackTrace(e),releaseParam.getUuid());
        }finally{
            // Runs even after a failure. The elapsed time is logged in seconds, so 1534 ms gives
            // "1.534 s", before the log is written to file.
            LocalDateTime endTime = LocalDateTime.now();
            Duration duration = Duration.between(startTime,endTime);
            printUtil.println("运行了： " + duration.toMillis()/1000.0 + " s",releaseParam.getUuid());
            printUtil.printToFile(releaseParam.getUuid());
        }
        // The duplicates are read before finish is called on the same UUID.
        List<DupInfo> res = dupInfoUtil.getDupInfo(releaseParam.getUuid());
        dupInfoUtil.finish(releaseParam.getUuid());
        return res;
    }

    public void getReleaseLog(String UUID,HttpServletResponse res) {
        try{
            //设置响应类型
            res.setHeader("Content-disposition", "attachment;fileName="+UUID+".log");
            res.setContentType("application/octet-stream;charset=UTF-8");
            File cfgFile = printUtil.getFile(UUID);
            try (FileInputStream input = new FileInputStream(cfgFile)) {
                // Content-Length is taken from the file's channel size, and the body is then
                // copied in 2048-byte chunks.
                res.setHeader("Content-Length", String.valueOf(input.getChannel().size()));
                OutputStream out = res.getOutputStream();
                byte[] b = new byte[2048];
                int len;
                while ((len = input.read(b)) != -1) {
                    out.write(b, 0, len);
                }
            }
            System.out.println("失败数据下载完成");
        }catch (Exception ex){
            // Failures are only printed, so the caller never sees an exception.
            ex.printStackTrace();
            System.out.println("失败数据下载失败！");
        }
    }
}
