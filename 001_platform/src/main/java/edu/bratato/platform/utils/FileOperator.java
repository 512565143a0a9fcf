package edu.bratato.platform.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOperator {
    private static final Logger logger = LoggerFactory.getLogger(FileOperator.class);

    /**
     * Whole content of the file, or null if it cannot be read.
     */
    public static byte[] getBytesFromFile(File file) {
        if (file == null) {
            return null;
        }
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            logger.error("cannot read file " + file.getAbsolutePath(), e);
            return null;
        }
    }

    public static byte[] getFileBytes(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    /**
     * Content of a text file read as UTF-8, or "" if it cannot be read.
     */
    public static String readFileContent(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.error("cannot read file " + file.getAbsolutePath(), e);
            return "";
        }
    }

    /**
     * Copies src to dest, overwriting dest and creating its parent directories.
     */
    public static void CopyFile(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest);
    }

    /**
     * Deletes a file, or a directory with everything in it. Failures are ignored.
     */
    public static void deleteFile(File file) {
        FileUtils.deleteQuietly(file);
    }

    /**
     * Unboxes the bytes; null gives null (a null element becomes 0).
     */
    public static byte[] toPrimitives(Byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[i] == null ? 0 : bytes[i];
        }
        return result;
    }

    /**
     * Streams a pdf file to the response for display in the browser (inline), under fileName.
     */
    public static void onlinePreview(String filePath, String fileName, HttpServletResponse response) throws IOException {
        File file = Paths.get(filePath).toFile();
        if (!file.isFile()) {
            throw new IOException("文件不存在");
        }
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition",
                "inline;filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()));
        response.setContentLengthLong(file.length());
        try (InputStream in = Files.newInputStream(file.toPath())) {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.flush();
        }
    }
}
