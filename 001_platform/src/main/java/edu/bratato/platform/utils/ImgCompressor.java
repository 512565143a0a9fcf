package edu.bratato.platform.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Shrinks images (app icons, logos) until their encoded size is at most MAX_BYTES, by scaling
 * width and height down step by step. Images already small enough are returned unchanged.
 */
public class ImgCompressor {

    /** Largest encoded size kept, in bytes. */
    private static final int MAX_BYTES = 100 * 1024;
    /** Each step scales both sides by this factor. */
    private static final double SCALE_STEP = 0.8;
    private static final int MIN_SIDE = 16;

    /**
     * base64 image in, base64 image (same format) out.
     */
    public static String compress2fixedSize(String base64Img, String formatName) throws IOException {
        return Base64.getEncoder().encodeToString(compress2fixedSizeByte(base64Img, formatName));
    }

    /**
     * base64 image in, image bytes (same format) out. Throws IOException when the image or
     * format cannot be handled by ImageIO (e.g. svg or ico).
     */
    public static byte[] compress2fixedSizeByte(String base64Img, String formatName) throws IOException {
        byte[] original = Base64.getMimeDecoder().decode(base64Img);
        if (original.length <= MAX_BYTES) {
            return original;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(original));
        if (image == null) {
            throw new IOException("无法解析图片");
        }
        String format = formatName == null ? "png" : formatName.toLowerCase();
        if ("jpeg".equals(format)) {
            format = "jpg";
        }
        byte[] result = original;
        int width = image.getWidth();
        int height = image.getHeight();
        while (result.length > MAX_BYTES && width > MIN_SIDE && height > MIN_SIDE) {
            width = Math.max(MIN_SIDE, (int) (width * SCALE_STEP));
            height = Math.max(MIN_SIDE, (int) (height * SCALE_STEP));
            result = write(scale(image, width, height, format), format);
        }
        return result;
    }

    private static BufferedImage scale(BufferedImage image, int width, int height, String format) {
        // jpg has no alpha channel
        boolean keepAlpha = image.getColorModel().hasAlpha() && !"jpg".equals(format) && !"bmp".equals(format);
        BufferedImage scaled = new BufferedImage(width, height,
                keepAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, width, height, null);
        } finally {
            g.dispose();
        }
        return scaled;
    }

    private static byte[] write(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("不支持的图片格式: " + format);
        }
        return out.toByteArray();
    }
}
