/*
 * Holds export settings as static state shared by the whole process. These are the
 * ModelPackageYAML output directory, resolved against the working directory, and two shared
 * Jackson mappers, one for YAML and one for plain JSON. The static block runs once at class load,
 * so the directory exists and the YAML mapper is fully configured before any getter can return
 * them.
 */
package edu.bratato.platform.service.modelpackage.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import edu.bratato.platform.service.modelpackage.create.datastruct.Header;

import java.io.File;
import java.text.SimpleDateFormat;

import org.springframework.stereotype.Component;

/**
 * 导出包配置信息
 * 设置导出的文件目录
 * 并重写MetaModel文件的ObjectMapper
 */
@Component
public class PackageConfig {

    /**
     * 导出路径
     */
    private static final File dir = new File("ModelPackageYAML");

    /**
     * 设置MetaModel文件独特专有的ObjectMapper
     */
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    /**
     * json格式的ObjectMapper
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    static {
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Registers every Jackson module found on the classpath. The YAML mapper then writes dates
        // as text in the pattern set below instead of as timestamps, and leaves null properties
        // out.
        yamlMapper.findAndRegisterModules();
        yamlMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        yamlMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
        yamlMapper.setDateFormat(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));
    }
    private PackageConfig() {
    }

    public static File getDir(Header header) {
        File packageFile = dir;
        // Recreates the directory with mkdir if it was removed after class load. The no-argument
        // getDir() does not do this.
        if (!packageFile.exists()) {
            packageFile.mkdir();
        }
        return packageFile;
    }
    public static File getDir() {
        return dir;
    }

    public static ObjectMapper getYamlMapper() {
        return yamlMapper;
    }

    public static ObjectMapper getJsonMapper() {
        return jsonMapper;
    }
}
