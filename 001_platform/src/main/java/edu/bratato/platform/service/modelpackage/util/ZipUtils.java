/*
 * Packs files and directories into a zip stream and extracts a zip file into a directory, both
 * with UTF-8 entry names. toZip walks each source recursively through addToZip, which shares one
 * set of entry names across the whole archive. Any IOException in either direction is rethrown as
 * RuntimeException.
 */
package edu.bratato.platform.service.modelpackage.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩/解压 zip 文件. Failures surface as RuntimeException.
 */
public class ZipUtils {

    /**
     * Writes the files into one zip on out, each at the top level under its own name (a
     * directory is added with its content under its name). A name already in the archive is
     * skipped. out is closed afterwards.
     */
    public static void toZip(List<File> srcFiles, OutputStream out) throws RuntimeException {
        // Closing zos in try-with-resources also closes out, so the caller's stream cannot be used
        // afterwards.
        try (ZipOutputStream zos = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            // Shared by every source and its recursion, so the first entry with a given path wins:
            // two files both named a.txt give one entry a.txt holding the first.
            Set<String> names = new HashSet<>();
            for (File file : srcFiles) {
                addToZip(zos, file, file.getName(), names);
            }
        } catch (IOException e) {
            throw new RuntimeException("zip error from ZipUtils", e);
        }
    }

    private static void addToZip(ZipOutputStream zos, File file, String name, Set<String> names) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // A null listing, as from an unreadable directory, is handled like an empty one and
            // becomes a bare name/ entry; dir holding an empty sub gives dir/sub/.
            if (children == null || children.length == 0) {
                if (names.add(name + "/")) {
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    zos.closeEntry();
                }
                return;
            }
            for (File child : children) {
                // Paths nest by joining with '/', so dir containing b.txt yields the entry
                // dir/b.txt.
                addToZip(zos, child, name + "/" + child.getName(), names);
            }
            return;
        }
        if (!names.add(name)) {
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

    /**
     * Extracts the zip into destDirPath, creating it and any sub directories.
     */
    public static void unZip(File srcFile, String destDirPath) throws RuntimeException {
        if (srcFile == null || !srcFile.exists()) {
            throw new RuntimeException(srcFile + "所指文件不存在");
        }
        // The absolute, normalized form lets the startsWith test below compare like with like.
        Path destDir = new File(destDirPath).toPath().toAbsolutePath().normalize();
        try (ZipFile zipFile = new ZipFile(srcFile, StandardCharsets.UTF_8)) {
            Files.createDirectories(destDir);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Path target = destDir.resolve(entry.getName()).normalize();
                // An entry whose resolved path lands outside destDir, such as ../x, stops
                // extraction with an IOException; files already written stay on disk.
                if (!target.startsWith(destDir)) {
                    throw new IOException("invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parents are created for every file because an archive need not list its
                // directory entries first.
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("unzip error from ZipUtils", e);
        }
    }
}
