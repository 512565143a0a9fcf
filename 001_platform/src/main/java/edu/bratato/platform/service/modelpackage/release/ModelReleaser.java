/*
 * First release step (order 1). It reads UUID_model.yml into a map and hands each SubModelReleaser
 * the section stored under that releaser's getName() key, in ascending getOrder. A missing model
 * file ends the step quietly.
 */
package edu.bratato.platform.service.modelpackage.release;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.model.SubModelReleaser;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * 模型释放器
 *
 */
@Component
public class ModelReleaser implements FileReleaser {
    private List<SubModelReleaser> subModelReleaserList;

    @Autowired
    public ModelReleaser(List<SubModelReleaser> subModelReleaserList){
        // Sorts the injected list in place once, so every release uses the same sub-releaser
        // order.
        Collections.sort(subModelReleaserList, Comparator.comparing(SubModelReleaser::getOrder));
        this.subModelReleaserList = subModelReleaserList;
    }

    @Override
    public int getOrder(){
        return 1;
    }

    @Override
    public void releaseFile(ReleaseParam releaseParam) throws Exception{
        File modelFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_model.yml");
        LinkedHashMap<String, Object> modelMap = null;
        if(modelFile.exists() && !modelFile.isDirectory()){
            modelMap = PackageConfig.getYamlMapper().readValue(modelFile, LinkedHashMap.class);
        }
        if(modelMap == null){
            return;
        }

        for(SubModelReleaser subModelReleaser:subModelReleaserList){
            // When the model map has no key for a releaser's name, null is passed on as the
            // section.
            subModelReleaser.releaseModels(releaseParam,modelMap.get(subModelReleaser.getName()));
        }
    }
}
