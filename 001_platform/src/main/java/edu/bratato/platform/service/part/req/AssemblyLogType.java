/*
 * Lists the log kinds, each with a file name used as its external key and a display label.
 */
package edu.bratato.platform.service.part.req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum  AssemblyLogType {
    CODE_ASSEMBLY("codeAssembly","代码装配日志"),
    SDK_ASSEMBLE("sdkAssemble","sdk升级日志"),
    COMPILE("pluginCompile","编译日志"),
    ASSEMBLE("pluginAssemble","装配日志"),
    UNINSTALL("pluginUninstall","卸载日志"),
    NPM_APP("npm-app-web","app-web编译日志"),
    NPM_MODELER("npm-modeler-web","modeler-web编译日志"),
    MVN_APP("mvn-dwf-app","dwf-app编译日志"),
    MVN_MODELER("mvn-dwf-modeler","dwf-modeler编译日志"),
    MVN_COMMON("mvn-dwf-common","dwf-common编译日志"),
    DWF_MODELER("dwf-modeler","后端modeler运行日志"),
    DWF_APP("dwf-app","后端app运行日志"),
    DWF_MONITOR("dwf-monitor","后端monitor运行日志")
    ;
    private String fileName;
    private String displayName;

    AssemblyLogType(String fileName,String displayName){
        this.fileName=fileName;
        this.displayName = displayName;
    }


    public String getFileName() {
        return fileName;
    }


    public String getDisplayName() {
        return displayName;
    }

    /**
     * Matches against fileName, not the constant name: "pluginCompile" gives true and "COMPILE"
     * gives false. Null or empty gives false. It scans every constant and ignores this, yet it is
     * an instance method, so a caller needs some constant to invoke it.
     */
    public boolean typeExists(String type){
        if(type==null || type.isEmpty()) return false;
        List<AssemblyLogType> result = new ArrayList<>();
        Arrays.stream(AssemblyLogType.values()).forEach(each->{
            if(each.fileName.equals(type))
                result.add(each);
        });
        return result.size() > 0;
    }
}
