/*
 * Stand-in for the base renderer that MultiGraphics extends; not this project's own code.
 * A polygon of screen-space vertices, filled by an even-odd scanline rule.
 */
import java.util.Arrays;
import java.util.Comparator;

public class BPolygon {
    // vertices in the renderer's float[23] layout; one slot past vertexCount is always free
    public float[][] vertices = new float[16][];
    public int vertexCount;
    public boolean interpZ = true, interpRGBA = true, interpUV;
    public BImage timage;
    private final BGraphics parent;

    public BPolygon(BGraphics parent) {
        this.parent = parent;
        fill(0);
    }

    private void fill(int from) {
        for (int i = from; i < vertices.length; i++) {
            vertices[i] = new float[23];
            vertices[i][6] = 1;
            vertices[i][15] = 1;
        }
    }

    public void reset(int n) {
        vertexCount = n;
    }

    public float[] nextVertex() {
        if (vertexCount + 2 > vertices.length) {
            int n = vertices.length;
            vertices = Arrays.copyOf(vertices, n << 1);
            fill(n);
        }
        return vertices[vertexCount++];
    }

    public void texture(BImage image) {
        timage = image;
        interpUV = true;
    }

    public void render() {
        int n = vertexCount;
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, vertices[i][1]);
            bottom = Math.max(bottom, vertices[i][1]);
        }
        int y0 = Math.max(0, (int) Math.ceil(top - 0.5f));
        int y1 = Math.min(parent.height1, (int) Math.ceil(bottom - 0.5f) - 1);
        float[][] cross = new float[n][];
        for (int py = y0; py <= y1; py++) {
            // where the edges cross the pixel centres of this row, with slots 0..8 interpolated
            float ys = py + 0.5f;
            int k = 0;
            for (int i = 0; i < n; i++) {
                float[] a = vertices[i], b = vertices[(i + 1) % n];
                if ((a[1] <= ys) != (b[1] <= ys)) {
                    cross[k++] = lerp(a, b, (ys - a[1]) / (b[1] - a[1]));
                }
            }
            Arrays.sort(cross, 0, k, Comparator.comparingDouble(c -> c[0]));
            for (int j = 0; j + 1 < k; j += 2) {
                float[] l = cross[j], r = cross[j + 1];
                int x0 = Math.max(0, (int) Math.ceil(l[0] - 0.5f));
                int x1 = Math.min(parent.width1, (int) Math.ceil(r[0] - 0.5f) - 1);
                for (int px = x0; px <= x1; px++) {
                    span(px, py, lerp(l, r, (px + 0.5f - l[0]) / (r[0] - l[0])));
                }
            }
        }
    }

    private void span(int px, int py, float[] v) {
        float[] c = interpRGBA ? v : vertices[0];
        float r = c[3], g = c[4], b = c[5], a = c[6];
        // The image format is not read here: in Processing an alpha-only image tints the fill
        // colour by its alpha, whereas this stub takes every texel as ARGB colour.
        if (interpUV && timage != null) {
            int tx = Math.max(0, Math.min(timage.width - 1, (int) (v[7] * timage.width)));
            int ty = Math.max(0, Math.min(timage.height - 1, (int) (v[8] * timage.height)));
            int texel = timage.pixels[ty * timage.width + tx];
            r = (texel >> 16 & 255) / 255f;
            g = (texel >> 8 & 255) / 255f;
            b = (texel & 255) / 255f;
            a = (texel >>> 24) / 255f;
        }
        parent.plot(px, py, v[2], interpZ, 0, r, g, b, a);
    }

    private static float[] lerp(float[] a, float[] b, float t) {
        float[] v = new float[9];
        for (int i = 0; i < 9; i++) {
            v[i] = a[i] + t * (b[i] - a[i]);
        }
        return v;
    }
}
