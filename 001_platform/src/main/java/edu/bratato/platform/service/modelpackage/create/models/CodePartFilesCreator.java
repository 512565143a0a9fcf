/*
 * Builds the codePart section: it finds each CodePart item among the package's picked nodes and
 * describes it from the catalogue partPath/assemble-all.yaml. It then bundles the matching package
 * files from partPath/zipfiles into one archive. getPackageName resolves the file by rereading the
 * catalogue through getAssembleStatus. A part whose lookup throws, or whose package file is
 * missing, is left out of both the returned list and the archive.
 */
package edu.bratato.platform.service.modelpackage.create.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CodePartFilesCreator implements ModelCreator {
    /**
     * Base directory; paths are built by appending "/" and a name, e.g. partPath "parts" gives
     * "parts/assemble-all.yaml".
     */
    @Value("${partPath}")
    String partPath;

    @Override
    public int getOrder() {
        return 7;
    }

    @Override
    public String getName() {
        return "codePart";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        // "CodePart".equals also drops items whose type is null.
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(ModelFileCreator.getPickedNodes(packageParam.getWholeNodes()), (showUpItem) -> "CodePart".equals(showUpItem.getType()));
        List<File> fileList = new ArrayList<>();
        List<Map<String, Object>> res = new LinkedList<>();

        for (ShowUpItem showUpItem : itemList) {
            LinkedHashMap<String, Object> partInfo = new LinkedHashMap<>();
            String name = showUpItem.getKeyInType();
            partInfo.put("name", name);
            try {
                File yamlFile = null;
                try {
                    yamlFile = new File(partPath + "/assemble-all.yaml");
                    if (!yamlFile.exists()) {
                        throw new PlatformException("文件" + partPath + "/assemble-all.yaml不存在");
                    }
                    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
                    mapper.findAndRegisterModules();
                    Map<String, Object> assembleAll = mapper.readValue(yamlFile, LinkedHashMap.class);
                    Map<String, Object> allParts = (Map<String, Object>) assembleAll.get("Parts");
                    // A name absent from Parts, or a file without Parts, leaves only the name;
                    // fields absent inside a found entry are stored as null.
                    if (allParts != null && allParts.containsKey(name)) {
                        Map<String, Object> part = mapper.convertValue(allParts.get(name), LinkedHashMap.class);
                        partInfo.put("name", name);
                        partInfo.put("cname", part.get("cname"));
                        partInfo.put("note", part.get("note"));
                        partInfo.put("package", part.get("package"));
                    }
                } catch (Exception e) {
                    // 读取失败时仅保留插件名
                }
                // A PlatformException from getPackageName lands in the outer catch, so the part is
                // printed and skipped instead of failing the build.
                String packageName = getPackageName(name);
                File zipfile = new File(partPath + "/zipfiles/" + packageName);
                // fileList and res grow together, so every returned entry has a package file in
                // the archive.
                if (!zipfile.exists())
                    continue;
                fileList.add(zipfile);
                res.add(partInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No archive is written when nothing was found. Zip errors are rethrown as
        // PlatformException.
        if (!fileList.isEmpty())
            try {
                // The archive goes to the header's package directory, e.g. UUID "abc" gives
                // "abc_part.zip".
                ZipUtils.toZip(fileList, new FileOutputStream(new File(PackageConfig.getDir(packageParam.getHeader()) + "/" + packageParam.getHeader().getUUID() + "_part.zip")));
            } catch (Exception e) {
                e.printStackTrace();
                throw new PlatformException("打包插件文件失败：" + e.getMessage());
            }
        return res;
    }

    /**
     * The directory partPath/name is checked on each pass before matching, so a missing directory
     * fails at the first entry, while an empty parts list skips the check and reaches the final
     * throw. For name "p1" with entries p0→"pkgA" and p1→"pkgB", the second pass returns "pkgB".
     */
    private String getPackageName(String name) {
        if (name == null || name.isEmpty())
            throw new PlatformException("输入的插件名为空");
        JSONObject status = getAssembleStatus();
        List<Map> allParts = (List<Map>) status.get("parts");
        for (Map eachPart : allParts) {
            if (!new File(this.partPath + "/" + name).exists())
                throw new PlatformException("插件" + name + "不存在");
            if (name.equals(eachPart.get("name"))) {
                // A package value that is not text fails this cast with ClassCastException, which
                // getModels also absorbs.
                String packageName = (String) eachPart.get("package");
                if (packageName == null || packageName.isEmpty())
                    throw new PlatformException("插件" + name + "所属包名为空");
                else
                    return packageName;
            }
        }
        throw new PlatformException("插件" + name + "所属包不存在");
    }

    /**
     * Summarizes the catalogue: YAML "version" is exposed as "sdk", timestamps and status are
     * copied, and the Parts map becomes a list. Any failure, a missing file included, is rethrown
     * as PlatformException.
     */
    public JSONObject getAssembleStatus() {
        JSONObject result = new JSONObject();

        List<Object> parts = new ArrayList<>();
        try {
            File yamlFile = new File(partPath + "/assemble-all.yaml");
            if (!yamlFile.exists()) {
                throw new PlatformException("文件" + partPath + "/assemble-all.yaml不存在");
            }
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            mapper.findAndRegisterModules();
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            mapper.setDateFormat(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));
            Map<String, Object> assembleAll = mapper.readValue(yamlFile, LinkedHashMap.class);
            result.put("sdk", assembleAll.get("version"));
            result.put("lastAssembleTime", assembleAll.get("lastAssembleTime"));
            result.put("lastCompileTime", assembleAll.get("lastCompileTime"));
            result.put("lastModifyTime", assembleAll.get("lastModifyTime"));
            result.put("status", assembleAll.get("status"));

            Map<String, Object> allParts = (Map<String, Object>) assembleAll.get("Parts");
            if (allParts != null) {
                for (Map.Entry<String, Object> part : allParts.entrySet()) {
                    // Each parsed part map gains a "name" entry holding its key; a part whose
                    // value is not a map, or is empty in YAML, fails here.
                    Map<String, Object> partInfo = (Map<String, Object>) part.getValue();
                    partInfo.put("name", part.getKey());
                    parts.add(partInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new PlatformException("读取yaml文件失败：" + e.getMessage());
        }
        // Put outside the try, so a catalogue without Parts still yields an empty "parts" list.
        result.put("parts", parts);

        return result;
    }

}
