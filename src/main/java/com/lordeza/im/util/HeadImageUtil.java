/*
 * Builds a group avatar from member head-image URLs. Each path is fetched with timeouts and
 * decoded, and any path that cannot be read is dropped. getCombinationOfHead collects images
 * through readImage, derives the grid from how many succeeded, draws them as equal square tiles
 * and returns the encoded bytes. It keeps no state between calls.
 */
package com.lordeza.im.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group avatar: the members' head images laid out in a square grid (up to 3 x 3, so at most the first
 * 9 images) on a white square, written as JPEG.
 */
public class HeadImageUtil {

    private static final Logger log = LoggerFactory.getLogger(HeadImageUtil.class);

    /** side of the composed image, px */
    private static final int SIZE = 300;
    /** space between and around the tiles, px */
    private static final int GAP = 6;
    private static final int MAX_IMAGES = 9;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    static {
        // no display on the server
        System.setProperty("java.awt.headless", "true");
    }

    private HeadImageUtil() {
    }

    /**
     * 合成群头像。取不到的头像被跳过；一个都取不到时抛出 IOException
     */
    public static ByteArrayOutputStream getCombinationOfHead(List<String> paths) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        for (String path : paths) {
            // The loop stops once nine images have decoded, so later URLs are never fetched.
            // Failed paths don't count toward the nine, so a later path can fill the slot.
            if (images.size() >= MAX_IMAGES) {
                break;
            }
            BufferedImage image = readImage(path);
            if (image != null) {
                images.add(image);
            }
        }
        if (images.isEmpty()) {
            throw new IOException("no head image could be read");
        }

        int count = images.size();
        // One image gets one column, two to four get two, and five to nine get three. With 5
        // images: cols 3, rows 2, cell (300 - 6*4)/3 = 92, top (300 - 184 - 6)/2 = 55.
        int cols = count == 1 ? 1 : (count <= 4 ? 2 : 3);
        int rows = (count + cols - 1) / cols;
        int cell = (SIZE - GAP * (cols + 1)) / cols;
        int top = (SIZE - rows * cell - (rows - 1) * GAP) / 2;

        BufferedImage canvas = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, SIZE, SIZE);
            // the first row takes the remainder, so a partial row sits on top, centred
            int firstRowCount = count - (rows - 1) * cols;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                // With 5 images the first row holds 5 - 3 = 2 tiles from left (300 - 184 - 6)/2 =
                // 55. The second row holds 3 tiles from left (300 - 276 - 12)/2 = 6.
                int inRow = row == 0 ? firstRowCount : cols;
                int left = (SIZE - inRow * cell - (inRow - 1) * GAP) / 2;
                int y = top + row * (cell + GAP);
                for (int col = 0; col < inRow; col++) {
                    int x = left + col * (cell + GAP);
                    // drawImage scales each source to cell x cell, so a non-square head image is
                    // stretched, not cropped.
                    g.drawImage(images.get(index++), x, y, cell, cell, null);
                }
            }
        } finally {
            // Releases the graphics context even when drawing throws.
            g.dispose();
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The canvas is TYPE_INT_RGB, without alpha, a form the JPEG writer accepts. write returns
        // false instead of throwing when no writer fits.
        if (!ImageIO.write(canvas, "jpg", out)) {
            throw new IOException("no JPEG writer available");
        }
        return out;
    }

    private static BufferedImage readImage(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        try {
            URLConnection connection = new URL(path.trim()).openConnection();
            // The connect wait is bounded at 5 s and each read at 10 s, so one slow host cannot
            // stall the avatar indefinitely.
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                BufferedImage image = ImageIO.read(in);
                // ImageIO.read returns null rather than throwing when no reader recognises the
                // bytes. The null goes back to the caller, which skips it.
                if (image == null) {
                    log.info("头像不是可识别的图片:{}", path);
                }
                return image;
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or a network error, is logged and becomes
            // null, so one bad path never fails the whole avatar.
            log.info("头像读取失败:{},{}", path, e.getMessage());
            return null;
        }
    }
}
