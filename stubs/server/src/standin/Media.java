/*
 * Stand-in server (not part of the app): the bytes of a plain generated picture for a media URL,
 * one solid colour taken from its name, so that different pictures look different.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class Media {
    private Media() {
    }

    /** A picture of the given size; format "png", "jpg" or "gif". */
    public static byte[] image(String name, int width, int height, String format) {
        BufferedImage img = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = name.hashCode();
        g.setColor(new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg".equals(format) ? "jpeg" : format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Answers a picture named by the request's path, in the format its ending names. */
    public static void send(Exchange ex, int width, int height) throws IOException {
        String path = ex.path().toLowerCase();
        String format = path.endsWith(".png") ? "png" : path.endsWith(".gif") ? "gif" : "jpg";
        String type = "jpg".equals(format) ? "image/jpeg" : "image/" + format;
        ex.send(200, type, image(ex.host() + ex.path(), width, height, format));
    }
}
