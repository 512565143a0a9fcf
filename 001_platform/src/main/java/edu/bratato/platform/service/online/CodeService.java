/*
 * Writes user-submitted front-end code to disk and copies stored results from one id to another.
 * compile either merges HTML, CSS and JS into one page under codePath, or writes a Vue component
 * under nodePath/src/components and runs a python3 script on it, returning the script's output as
 * the URL. copy duplicates stored files from id to new_id. Every path built from an id passes
 * through checkInside before use, and any failure is logged and rethrown as a PlatformException.
 */
package edu.bratato.platform.service.online;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.utils.CommandExecutor;
import edu.bratato.platform.utils.FileOperator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CodeService {

    /**
     * Directory for generated html pages; copy also reads from and writes to it in both of its
     * branches.
     */
    @Value("${codePath}")
    private String codePath;

    /**
     * Root of the node project; Vue components are written into its src/components subdirectory.
     */
    @Value("${nodePath}")
    private String nodePath;

    @Value("${scriptPath}")
    private String scriptPath;

    static Logger logger = LoggerFactory.getLogger(CodeService.class);

    /**
     * Returns the script output for type "vue" and an empty string for "html" or any other type; a
     * null type throws inside the try and surfaces as PlatformException.
     */
    public String compile(String type, String html, String css, String js, String vue, String id) {
        String url = "";
        logger.info("online code service " + type + "," + js);
        System.out.println(type + "," + js);
        try {
            if (type.equals("html")) {
                // The css/js appended to <style>/<script> become DataNodes, which jsoup writes without entity escaping
                Document doc = Jsoup.parse(html);
                Element ecss = doc.head().appendElement("style");
                ecss.attr("type", "text/css").append(css);
                Element ejs = doc.body().appendElement("script");
                ejs.append(js);
                // Rejects ids that lead out of codePath: id "../x" resolves into the parent of
                // codePath and throws.
                String path = checkInside(codePath, codePath + File.separator + id + ".html");
                try (FileWriter writer = new FileWriter(path)) {
                    writer.write(doc.html());
                }
            }
            if (type.equals("vue")) {
                String componentsPath = nodePath + File.separator + "src" + File.separator + "components";
                String path = checkInside(componentsPath, componentsPath + File.separator + id + ".vue");
                try (FileWriter writer = new FileWriter(path)) {
                    writer.write(vue);
                }

                // The script receives the literal argument "node" and the written component path;
                // whatever exeCmd returns becomes the url.
                String[] args=new String[]{"python3",scriptPath,"node",path};
                url = new CommandExecutor().exeCmd(args);

            }

            return url;
        } catch (Exception e) {
            logger.error("online code service", e);
            throw new PlatformException("代码编译失败");
        }

    }

    public void copy(String type, String id, String new_id) {
        try {
            if (type.equals("html")) {
                String path = checkInside(codePath, codePath + File.separator + id + ".html");
                String newPath = checkInside(codePath, codePath + File.separator + new_id + ".html");
                File file = new File(path);
                File newFile = new File(newPath);
                FileOperator.CopyFile(file, newFile);
            }
            if (type.equals("vue")) {
                // This branch reads the id's html file, replaces every occurrence of id in its
                // text with new_id, writes the result under new_id, then copies the matching .js
                // file unchanged.
                String path = checkInside(codePath, codePath + File.separator + id + ".html");
                String newPath = checkInside(codePath, codePath + File.separator + new_id + ".html");
                File file = new File(path);
                File newFile = new File(newPath);

                byte[] fileBytes = FileOperator.getBytesFromFile(file);
                // String(byte[]) and getBytes() both use the platform default charset, so the
                // decode and the encode match each other.
                String content = new String(fileBytes).replace(id, new_id);
                byte[] newBytes = content.getBytes();

                try (FileOutputStream out = new FileOutputStream(newFile)) {
                    out.write(newBytes, 0, newBytes.length);
                }

                path = checkInside(codePath, codePath + File.separator + id + ".js");
                newPath = checkInside(codePath, codePath + File.separator + new_id + ".js");
                file = new File(path);
                newFile = new File(newPath);

                FileOperator.CopyFile(file, newFile);
            }
        } catch (Exception e) {
        	logger.error("online code service", e);
            throw new PlatformException("编译结果复制失败");
        }

    }

    /**
     * Compares canonical forms, so "..", "." and symbolic links are resolved before the prefix
     * test. Path.startsWith matches whole name elements, so base /a/code does not accept
     * /a/code2/x. The base directory itself is rejected, and the original, non-canonical path is
     * returned.
     */
    private static String checkInside(String base, String path) throws IOException {
        File dir = new File(base + File.separator).getCanonicalFile();
        File file = new File(path).getCanonicalFile();
        if (!file.toPath().startsWith(dir.toPath()) || file.equals(dir)) {
            throw new IOException("Invalid file path: " + path);
        }
        return path;
    }

}
