/*
 * Does the host's part: creates a MultiGraphics, draws one frame and writes its pixels to the
 * PNG file named on the command line.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class MultiGraphicsExample {
    public static void main(String[] args) throws Exception {
        int w = 320, h = 240;
        MultiGraphics g = new MultiGraphics(w, h);
        Arrays.fill(g.pixels, 0xffffffff);
        g.beginFrame();

        g.fill(1, 0, 0, 1);
        g.triangle(20, 20, 100, 20, 60, 100);
        g.fill(0, 0, 1, 1);
        g.rect(120, 20, 80, 80);
        g.fill(0, 0.6f, 0, 1);
        g.ellipse(220, 20, 80, 80);

        // a quad turned about y in perspective, lit by ambient light and a light at the eye
        g.lighting = true;
        g.lightR[0] = g.lightG[0] = g.lightB[0] = 0.1f;
        g.lightKind[1] = 1;
        g.lightX[1] = g.eyeX;
        g.lightY[1] = g.eyeY;
        g.lightZ[1] = g.eyeDist;
        g.lightR[1] = g.lightG[1] = g.lightB[1] = 1;
        g.fill(1, 0.8f, 0.2f, 1);
        g.translate(80, 170, 0);
        float c = (float) Math.cos(0.6), s = (float) Math.sin(0.6);
        g.applyMatrix(c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1);
        g.beginShape(128);
        g.normal(0, 0, 1);
        g.vertex(-50, -40);
        g.vertex(50, -40);
        g.vertex(50, 40);
        g.vertex(-50, 40);
        g.endShape();
        g.resetMatrix();
        g.lighting = false;

        // a concave arrow through the list path, triangulated by ear clipping
        g.hints[2] = true;
        g.fill(0.5f, 0, 0.8f, 1);
        g.beginShape(256);
        g.vertex(180, 140);
        g.vertex(250, 140);
        g.vertex(250, 120);
        g.vertex(300, 170);
        g.vertex(250, 220);
        g.vertex(250, 200);
        g.vertex(180, 200);
        g.vertex(210, 170);
        g.endShape();
        g.hints[2] = false;

        g.endFrame();

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, g.pixels, 0, w);
        ImageIO.write(image, "png", new File(args[0]));
    }
}
