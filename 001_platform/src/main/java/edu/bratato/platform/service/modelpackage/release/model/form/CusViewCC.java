/*
 * Releases custom views (forms) from a package. The package data is mapped to view records, which
 * are taken last to first. Each record gets its v3 content from a file named by its oid, inside a
 * per-release archive unpacked beside the package, or null when no such file is read. Each record
 * is then converted to a view object and updated, or created if the update throws. On a duplicate
 * error it is either replaced through the transactional delete-and-create method, when listed for
 * override, or recorded as a clash under the release uuid. The unpacked directory is removed at
 * the end, even when the loop throws.
 */
package edu.bratato.platform.service.modelpackage.release.model.form;

import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CusViewCC implements FormCC {
    @Autowired
    CustomViewService customViewService;
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    @Autowired
    @Lazy
    CusViewCC self;

    @Override
    public int getOrder() {
        // Rank 4 places this step between the image library step (3) and the component step (5).
        return 4;
    }

    @Override
    public String getName() {
        return "customView";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<CustomViewDO> customViewDOList = new LinkedList<>();
        for(Map map : temp){
            CustomViewDO customViewDO = PackageConfig.getYamlMapper().convertValue(map, CustomViewDO.class);
            customViewDOList.add(customViewDO);
        }
        if(customViewDOList.isEmpty())
            return;

        // Views are handled from last to first, the reverse of their order in the package data.
        Collections.reverse(customViewDOList);

        // Archive and directory names come from the package directory and the release uuid: uuid u
        // gives <dir>/u_v3content.zip, unpacked into <dir>/u_v3content.
        File v3contentZipFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_v3content.zip");
        String v3contentDirName = PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_v3content";
        // Without the archive nothing is unpacked, and every view below gets null v3 content.
        if(v3contentZipFile.exists())
            ZipUtils.unZip(v3contentZipFile, v3contentDirName);


        for(CustomViewDO customViewDO : customViewDOList){
            customViewDO.setModifyTime(new Date());
            String v3content = null;
            File v3contentFile = new File(v3contentDirName + "/" + customViewDO.getOid());
            // The oid is joined onto the path, so the file is read only if its canonical path
            // stays under the extraction directory; an oid such as ../x leaves the view without
            // content.
            if(v3contentFile.exists() && isInsideDir(v3contentFile, v3contentDirName)){
                // FileReader decodes with the platform default charset.
                try (BufferedReader bf = new BufferedReader(new FileReader(v3contentFile))) {
                    StringBuffer buffer = new StringBuffer();
                    String s = null;
                    // Lines are rejoined with \n and the final \n is trimmed. A file holding a,
                    // CRLF, b, LF therefore reads as a\nb, with line endings normalized and a
                    // trailing newline dropped.
                    while((s = bf.readLine()) != null){
                        buffer.append(s);
                        buffer.append("\n");
                    }
                    // An empty file leaves nothing to trim, so this throws; the catch leaves the
                    // content null.
                    buffer.deleteCharAt(buffer.length()-1);
                    v3content = buffer.toString();
                }catch (Exception e){}
            }
            // Set for every view, so whatever value the record had is replaced, with null when no
            // file was read.
            customViewDO.setV3Content(v3content);
        }

        MetaViewBO metaViewBO;
        try {
        for(CustomViewDO customViewDO : customViewDOList) {
            printUtil.println("开始处理类" + customViewDO.getClassName() + "的表单" + customViewDO.getViewName(), releaseParam.getUuid());
            // The conversion sits outside the inner try, so an exception from it leaves
            // releaseModels; the directory cleanup still runs.
            metaViewBO = customViewService.convertCustomViewFromDOToBO(customViewDO, true);
            try {
                customViewService.updateCustomViewBO(metaViewBO);
                printUtil.printUpdate("类" + customViewDO.getClassName() + "的表单" + customViewDO.getViewName(), releaseParam.getUuid());
            }catch (Exception e){
                try {
                    customViewService.createViewBO(Collections.singletonList(metaViewBO), true);
                    printUtil.printCreate("类" + customViewDO.getClassName() + "的表单" + customViewDO.getViewName(), releaseParam.getUuid());
                }catch (Exception e1){
                    if(dupInfoUtil.isDupError(e1)){
                        // The key's first field joins class name and view name the same way
                        // addDupInfo does when it records the clash.
                        DupInfo dupInfo = new DupInfo("类" + metaViewBO.getClassName() + "的表单" +metaViewBO.getViewName(), "表单", null, null);
                        if(releaseParam.getOverrideInfo().contains(dupInfo)){
                            // 先删后建
                            try {
                                // Called through self so that the deletes and the create share one
                                // transaction.
                                self.deleteOldAndCreateNew(metaViewBO);
                                printUtil.printOverride("类" + customViewDO.getClassName() + "的表单" + customViewDO.getViewName(), releaseParam.getUuid());
                            }catch (Exception e2){
                                printUtil.printThreeErr("类" + customViewDO.getClassName() + "的表单" + customViewDO.getViewName(), e,e1,e2, releaseParam.getUuid());
                            }
                        }else {
                            addDupInfo(metaViewBO, releaseParam.getUuid());
                            printUtil.printTwoErr("类" + customViewDO.getClassName() + "的表单" + customViewDO.getViewName(), e,e1 , releaseParam.getUuid());
                        }
                    }else {
                        printUtil.printTwoErr("类" + customViewDO.getClassName() + "的表单" + customViewDO.getViewName(), e,e1 , releaseParam.getUuid());
                    }
                }
            }

        }
        } finally {
        try {
            // A failed delete is ignored, so any exception from the loop still propagates
            // unchanged.
            FileUtils.deleteDirectory(new File(v3contentDirName));
        }catch (Exception e){}
        }
    }

    /**
     * Replaces a view, in one transaction when reached through the proxy. With a class name other
     * than "*", every custom view sharing view name, class name and device type is deleted first.
     * With "*" only the create runs.
     */
    @Transactional
    public void deleteOldAndCreateNew(MetaViewBO metaViewBO){
        if(!metaViewBO.getClassName().equals("*")) {
            List<CustomViewDO> sameNameViews = customViewService.getCustomViewByViewName(
                    metaViewBO.getViewName(),
                    metaViewBO.getClassName(),
                    metaViewBO.getDeviceType()
            );
            if(sameNameViews != null && sameNameViews.size() > 0){
                for(CustomViewDO customViewDO : sameNameViews){
                    customViewService.deleteCustomView(customViewDO.getOid());
                }
            }
        }
        customViewService.createViewBO(Collections.singletonList(metaViewBO), true);
    }

    /**
     * True only when the file's canonical path lies strictly below the directory. Appending the
     * separator makes the directory itself fail, and also a sibling such as <dir>_x/f. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File file, String dirName) {
        try {
            String base = new File(dirName).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Records the clash with the class-and-view key and the view's display name as the shown name.
     */
    private void addDupInfo(MetaViewBO metaViewBO, String uuid){
        DupInfo dupInfo = new DupInfo(
                "类" + metaViewBO.getClassName() + "的表单" + metaViewBO.getViewName(), "表单", metaViewBO.getDisplayName(), "表单"
        );
        dupInfoUtil.put(uuid, dupInfo);
    }


}
