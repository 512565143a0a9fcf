package edu.bratato.platform.service.modelpackage.create;

import edu.bratato.platform.service.modelpackage.create.datastruct.Header;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.datastruct.ReleaseStatus;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.utils.UUIDGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class HeaderFileCreator implements FileCreator{
    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public void createFile(PackageParam packageParam) {
        Header header = packageParam.getHeader();
        header.setStart(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        header.setUUID(UUIDGenerator.getUUID());
        header.setPackageMetaVersion("2020");
        header.setReleaseStatus(ReleaseStatus.ToDo);
        try {
            File file=new File(PackageConfig.getDir(packageParam.getHeader())
                    + "/" + header.getUUID() + "_header.yml");
            // A file ending in _header.yml is what BalanceCode looks for to treat a package as the
            // newer format.
            PackageConfig.getYamlMapper().writeValue(file,header.getMap());
        }catch (Exception e){
            throw new RuntimeException("Failed to write header file", e);
        }
    }
}
