/*
 * Writes a byte array to an HTTP servlet response after setting its content type: PNG images are
 * sent inline and other files as a download attachment. Both public methods end in the private
 * write, which closes the response stream and wraps I/O errors in PlatformException.
 */
package edu.bratato.platform.controller;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.utils.FileOperator;

/**
 * 把字节数据写入 HTTP 响应.
 */
public class ByteResponseUtil {

    public static void writePng(byte[] bytes, HttpServletResponse response) {
        response.setContentType("image/png");
        write(bytes, response);
    }

    public static void writeFile(Byte[] bytes, HttpServletResponse response, String fileName) {
        response.setContentType("application/octet-stream");
        // The file name is URL-encoded as UTF-8, and a null name becomes "file". URLEncoder turns
        // spaces into '+', so "a b.txt" reaches the client as "a+b.txt".
        response.setHeader("Content-Disposition",
                "attachment;filename=" + URLEncoder.encode(fileName == null ? "file" : fileName, StandardCharsets.UTF_8));
        write(FileOperator.toPrimitives(bytes), response);
    }

    private static void write(byte[] bytes, HttpServletResponse response) {
        // A null array writes no body, but the content type and header already set stay on the
        // response.
        if (bytes == null) {
            return;
        }
        // try-with-resources closes the servlet stream after the flush, so nothing more can be
        // written to this response afterwards.
        try (OutputStream out = response.getOutputStream()) {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            throw new PlatformException(e);
        }
    }
}
