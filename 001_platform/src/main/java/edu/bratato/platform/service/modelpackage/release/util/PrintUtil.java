/*
 * Collects release log text in memory per release uuid and can write it to release_<uuid>.log in a
 * releaseLogDir folder under the package directory. init creates or empties a uuid's buffer, and
 * println and the printXxx helpers append lines to it. getPrintString reads the buffer, and
 * printToFile writes it to disk. Every append needs init to have run for that uuid.
 */
package edu.bratato.platform.service.modelpackage.release.util;

import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

@Component
public class PrintUtil {

    /**
     * If a plain file already occupies releaseLogDir, it is deleted and replaced by a directory.
     * mkdir creates only this last level, so the package directory itself must already exist.
     */
    public PrintUtil() {
        dir = new File(PackageConfig.getDir() + "/releaseLogDir");
        if(!dir.exists()){
            dir.mkdir();
        }else if(!dir.isDirectory()){
            dir.delete();
            dir.mkdir();
        }
    }

    File dir;

    ConcurrentHashMap<String, StringWriter> printWriter = new ConcurrentHashMap<>();

    public void init(String uuid){
        if(printWriter.get(uuid) == null){
            printWriter.put(uuid,new StringWriter());
        }else{
            // Reusing a uuid empties its earlier log instead of appending to it.
            printWriter.get(uuid).getBuffer().setLength(0);
        }
    }

    public String getPrintString(String uuid){
        if(printWriter.get(uuid) == null){
            // An unknown uuid yields an empty string rather than null.
            return "";
        }else {
            return printWriter.get(uuid).toString();
        }
    }

    /**向printWriter中写信息，通过uuid标识写入信息的用户以及主体*/
    public void println(Object o,String uuid) {
        StringWriter stringWriter = printWriter.get(uuid);
        stringWriter.append(String.valueOf(o));
        stringWriter.append("\n");
    }

    /**将信息写入文件*/
    public void printToFile(String uuid){
        StringWriter stringWriter = printWriter.get(uuid);
        // Nothing is written when the uuid has no buffer. FileOutputStream overwrites any earlier
        // file for the same uuid.
        if (stringWriter != null) {
            String content = stringWriter.toString();
            try{
                //获取建在一个文件夹下的log文件
                File file = new File(dir+"/release_" + uuid + ".log");
                //创建printStream，并将信息写入printStream
                try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
                    ps.println(content);
                }
            }catch (Exception exc){
                // A write failure is only printed to stderr, and the caller gets no exception.
                exc.printStackTrace();
            }
        }
    }

    public File getFile(String uuid){
        // Builds the same path that printToFile writes to, and the file may not exist yet.
        File file = new File(dir+"/release_" + uuid + ".log");
        return file;
    }

    public void printUpdate(String obj,String uuid) {
        println("\t"+obj+"以更新方式释放",uuid);
    }

    public void printCreate(String obj,String uuid) {
        println("\t"+obj+"以新增方式释放",uuid);
    }

    public void printOverride(String obj,String uuid) {
        println("\t"+obj+"以覆盖方式释放",uuid);
    }

    public void printRelease(String obj,String uuid){
        println("\t"+obj+"已释放",uuid);
    }

    public void printTwoErr(String obj,Exception e,Exception e1,String uuid){
        // Writes one tab-indented header line followed by one double-indented line per failed
        // attempt, each holding that attempt's root-cause message.
        println("\t"+obj+"没能释放\n"
                +"\t\t-尝试更新方式释放时"+ExceptionUtils.getRootCauseMessage(e)+"\n"
                +"\t\t-尝试新增方式释放时"+ExceptionUtils.getRootCauseMessage(e1),uuid);
    }
    public void printThreeErr(String obj,Exception e,Exception e1,Exception e2,String uuid){
        // Same layout as printTwoErr, with a third line for the override attempt.
        println("\t"+obj+"没能释放\n"
                +"\t\t-尝试更新方式释放时"+ExceptionUtils.getRootCauseMessage(e)+"\n"
                +"\t\t-尝试新增方式释放时"+ExceptionUtils.getRootCauseMessage(e1)+"\n"
                +"\t\t-尝试覆盖方式释放时"+ExceptionUtils.getRootCauseMessage(e2),uuid);
    }

}
