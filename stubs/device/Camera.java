package device;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera. The host the app runs on here (Robolectric) has no camera: the QR scan
 * asks this stand-in for a frame, and it hands over the picture in an image file, named by the
 * scan's "frame" extra or else by the naoban.camera.frame setting, as ARGB pixels.
 */
public class Camera {

    /**
     * One frame: width, height and the ARGB pixels row by row.
     */
    public static class Frame {
        public final int width;
        public final int height;
        public final int[] pixels;

        Frame(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /**
     * The frame in the given file, or in the file the setting names when path is null.
     */
    public static Frame takeFrame(String path) throws IOException {
        if (path == null) {
            path = System.getProperty("naoban.camera.frame");
        }
        if (path == null) {
            throw new IOException("no camera frame (naoban.camera.frame is not set)");
        }
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("not an image: " + path);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        return new Frame(width, height, image.getRGB(0, 0, width, height, null, 0, width));
    }
}
