/*
 * Stand-in for the base renderer that MultiGraphics extends; not this project's own code.
 * An image of ARGB pixels; format 4 is an alpha-only image.
 */
public class BImage {
    public int width, height;
    public int[] pixels;
    public int format;

    public BImage(int[] pixels, int width, int height, int format) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.format = format;
    }
}
