/*
 * Stand-in for the base renderer that MultiGraphics extends; not this project's own code.
 * It holds the state MultiGraphics reads and writes, and a plain drawing of its own:
 * no anti-aliasing, no smoothing, nearest texel.
 */
import java.util.Arrays;

public class BGraphics {
    public int width, height, width1, height1;
    public int[] pixels;
    public float[] zbuffer;
    public float eyeX, eyeY, eyeDist;

    // projection
    public float p00, p01, p02, p03;
    public float p10, p11, p12, p13;
    public float p20, p21, p22, p23;
    public float p30, p31, p32, p33;

    // model matrix
    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;
    // 0 untransformed, 2 flat transform, 3 spatial
    public int dimensions;

    // hints[0] turns off the one-pixel line shortcut, hints[2] selects the list-based path
    public boolean[] hints = new boolean[3];
    public boolean z_order, smooth;

    public boolean _fill, _stroke, fill_alpha, stroke_alpha;
    public float fillR, fillG, fillB, fillA;
    public float strokeR, strokeG, strokeB, strokeA;
    public int stroke;
    public float strokeWeight;
    public int rect_mode, ellipse_mode, camera_mode;
    public boolean lighting;
    public float normalX, normalY, normalZ;

    // the shape between beginShape() and endShape()
    public boolean shape;
    public int shapeKind;
    public boolean fillChanged, strokeChanged, normalChanged, unchangedZ;
    public BImage textureImage;

    public BPolygon polygon = new BPolygon(this);
    public BPolygon fpolygon = new BPolygon(this);
    public BPolygon spolygon = new BPolygon(this);
    public BLine line = new BLine(this);
    public BTriangle triangle = new BTriangle(this);
    public float[][] svertices = new float[2][];

    // the list-based path: a vertex is a float[23], see vertex()
    public float[][] vertices = new float[256][];
    public int vertex_count, vertex_start, vertex_end;
    public int[] vertex_order = new int[256];
    // {v1, v2, index}
    public int[][] lines = new int[256][3];
    public int lines_count;
    // {v1, v2, v3, index, texture index}
    public int[][] triangles = new int[256][5];
    public int triangles_count;
    public BImage[] textures = new BImage[16];
    public int textures_count;

    // light 0 is the ambient light; a light is on when its kind is not 0
    public int[] lightKind = new int[10];
    public float[] lightX = new float[10], lightY = new float[10], lightZ = new float[10];
    public float[] lightR = new float[10], lightG = new float[10], lightB = new float[10];

    // one entry a degree
    public float[] cosLUT = new float[360], sinLUT = new float[360];

    {
        for (int i = 0; i < 360; i++) {
            cosLUT[i] = (float) Math.cos(Math.toRadians(i));
            sinLUT[i] = (float) Math.sin(Math.toRadians(i));
        }
    }

    public void resize(int w, int h) {
        width = w;
        height = h;
        width1 = w - 1;
        height1 = h - 1;
        pixels = new int[w * h];
        zbuffer = new float[w * h];
        eyeX = w / 2f;
        eyeY = h / 2f;
        float f = 1 / (float) Math.tan(Math.toRadians(30));
        eyeDist = eyeY * f;
        // 60 degree perspective from (eyeX, eyeY, eyeDist) toward (eyeX, eyeY, 0), y down
        float near = eyeDist / 10, far = eyeDist * 10;
        p00 = f * h / w;
        p03 = -p00 * eyeX;
        p11 = f;
        p13 = -f * eyeY;
        p22 = (far + near) / (near - far);
        p23 = -p22 * eyeDist + 2 * far * near / (near - far);
        p32 = -1;
        p33 = eyeDist;
    }

    public void defaults() {
        fill(1, 1, 1, 1);
        stroke(0, 0, 0, 1);
        _fill = true;
        _stroke = true;
        strokeWeight = 1;
        rect_mode = 0;
        ellipse_mode = 0;
        camera_mode = 3;
        lighting = false;
        resetMatrix();
    }

    public void resetMatrix() {
        m00 = m11 = m22 = m33 = 1;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = m30 = m31 = m32 = 0;
        dimensions = 0;
    }

    public void translate(float x, float y, float z) {
        m03 += x * m00 + y * m01 + z * m02;
        m13 += x * m10 + y * m11 + z * m12;
        m23 += x * m20 + y * m21 + z * m22;
        m33 += x * m30 + y * m31 + z * m32;
        dimensions = Math.max(dimensions, z != 0 ? 3 : 2);
    }

    public void applyMatrix(float n00, float n01, float n02, float n03,
                            float n10, float n11, float n12, float n13,
                            float n20, float n21, float n22, float n23,
                            float n30, float n31, float n32, float n33) {
        float[] m = {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33};
        float[] n = {n00, n01, n02, n03, n10, n11, n12, n13, n20, n21, n22, n23, n30, n31, n32, n33};
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    r[i * 4 + j] += m[i * 4 + k] * n[k * 4 + j];
                }
            }
        }
        m00 = r[0]; m01 = r[1]; m02 = r[2]; m03 = r[3];
        m10 = r[4]; m11 = r[5]; m12 = r[6]; m13 = r[7];
        m20 = r[8]; m21 = r[9]; m22 = r[10]; m23 = r[11];
        m30 = r[12]; m31 = r[13]; m32 = r[14]; m33 = r[15];
        dimensions = 3;
    }

    public void beginFrame() {
        resetMatrix();
        vertex_count = 0;
        lines_count = 0;
        triangles_count = 0;
        textures_count = 0;
        Arrays.fill(zbuffer, Float.MAX_VALUE);
    }

    public void beginShape(int kind) {
        shape = true;
        shapeKind = kind;
        polygon.vertexCount = 0;
        fillChanged = false;
        strokeChanged = false;
        normalChanged = false;
        unchangedZ = true;
        textureImage = null;
        polygon.interpUV = false;
        fpolygon.interpUV = false;
        triangle.reset();
        // a shape drawn at endShape() is drawn once
        if (hints[2] && !z_order) {
            vertex_count = 0;
            lines_count = 0;
            triangles_count = 0;
        }
        vertex_start = vertex_count;
    }

    public void vertex(float x, float y) {
        addVertex(x, y, 0, 0, 0);
    }

    public void vertex(float x, float y, float z) {
        addVertex(x, y, z, 0, 0);
    }

    public void vertex(float x, float y, float u, float v) {
        addVertex(x, y, 0, u, v);
    }

    public void vertex(float x, float y, float z, float u, float v) {
        addVertex(x, y, z, u, v);
    }

    private void addVertex(float x, float y, float z, float u, float v) {
        float[] vtx;
        float[] first;
        if (hints[2]) {
            if (vertex_count == vertices.length) {
                vertices = Arrays.copyOf(vertices, vertex_count << 1);
                vertex_order = Arrays.copyOf(vertex_order, vertex_count << 1);
            }
            if (vertices[vertex_count] == null) {
                vertices[vertex_count] = new float[23];
            }
            vtx = vertices[vertex_count++];
            first = vertices[vertex_start];
        } else {
            vtx = polygon.nextVertex();
            first = polygon.vertices[0];
        }
        vtx[0] = vtx[9] = x;
        vtx[1] = vtx[10] = y;
        vtx[2] = vtx[11] = z;
        vtx[3] = fillR;
        vtx[4] = fillG;
        vtx[5] = fillB;
        vtx[6] = fillA;
        vtx[7] = u;
        vtx[8] = v;
        vtx[12] = strokeR;
        vtx[13] = strokeG;
        vtx[14] = strokeB;
        vtx[15] = strokeA;
        vtx[16] = normalX;
        vtx[17] = normalY;
        vtx[18] = normalZ;
        if (z != first[11]) {
            unchangedZ = false;
        }
        if (z != 0) {
            dimensions = 3;
        }
    }

    public void fill(float r, float g, float b, float a) {
        fillR = r;
        fillG = g;
        fillB = b;
        fillA = a;
        fill_alpha = a < 1;
        if (shape) {
            fillChanged = true;
        }
    }

    public void stroke(float r, float g, float b, float a) {
        strokeR = r;
        strokeG = g;
        strokeB = b;
        strokeA = a;
        stroke = 0xff000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
        stroke_alpha = a < 1;
        if (shape) {
            strokeChanged = true;
        }
    }

    public void normal(float x, float y, float z) {
        normalX = x;
        normalY = y;
        normalZ = z;
        if (shape) {
            normalChanged = true;
        }
    }

    public void texture(BImage image) {
        textureImage = image;
        polygon.texture(image);
        triangle.setTexture(image);
        if (textures_count == textures.length) {
            textures = Arrays.copyOf(textures, textures_count << 1);
        }
        textures[textures_count++] = image;
    }

    public void addLine(int v1, int v2) {
        if (lines_count == lines.length) {
            lines = grow(lines, 3);
        }
        int[] l = lines[lines_count];
        l[0] = v1;
        l[1] = v2;
        l[2] = lines_count++;
    }

    public void addTriangle(int v1, int v2, int v3) {
        if (triangles_count == triangles.length) {
            triangles = grow(triangles, 5);
        }
        int[] t = triangles[triangles_count];
        t[0] = v1;
        t[1] = v2;
        t[2] = v3;
        t[3] = triangles_count++;
        t[4] = textureImage != null ? textures_count - 1 : -1;
    }

    private static int[][] grow(int[][] list, int width) {
        int[][] longer = new int[list.length << 1][width];
        System.arraycopy(list, 0, longer, 0, list.length);
        return longer;
    }

    // fills the pixels between two corners, then a one-pixel outline
    public void rect(float x1, float y1, float x2, float y2) {
        // Unlike Processing's rect(), which in its default mode reads the last two arguments as a
        // width and a height and draws through the current transform, this stub takes them as the
        // opposite corner and reads neither rect_mode, strokeWeight nor the model matrix.
        int l = (int) Math.floor(Math.min(x1, x2)), r = (int) Math.floor(Math.max(x1, x2));
        int t = (int) Math.floor(Math.min(y1, y2)), b = (int) Math.floor(Math.max(y1, y2));
        for (int y = t; y <= b; y++) {
            for (int x = l; x <= r; x++) {
                paint(x, y, x == l || x == r || y == t || y == b);
            }
        }
    }

    // centre and radii; fills, then a one-pixel outline
    public void ellipse(float x, float y, float rx, float ry) {
        // Of the model matrix only a flat transform's translation is applied here; Processing
        // draws an ellipse through the whole transform, and this stub leaves out rotation, scale
        // and every spatial transform, and does not read ellipse_mode.
        if (dimensions == 2) {
            x += m03;
            y += m13;
        }
        for (int py = (int) Math.floor(y - ry); py <= y + ry; py++) {
            for (int px = (int) Math.floor(x - rx); px <= x + rx; px++) {
                if (inside(px, py, x, y, rx, ry)) {
                    paint(px, py, !inside(px - 1, py, x, y, rx, ry) || !inside(px + 1, py, x, y, rx, ry)
                            || !inside(px, py - 1, x, y, rx, ry) || !inside(px, py + 1, x, y, rx, ry));
                }
            }
        }
    }

    private static boolean inside(int px, int py, float x, float y, float rx, float ry) {
        float dx = (px + 0.5f - x) / rx, dy = (py + 0.5f - y) / ry;
        return dx * dx + dy * dy <= 1;
    }

    private void paint(int x, int y, boolean edge) {
        if (edge && _stroke) {
            plot(x, y, 0, false, 0, strokeR, strokeG, strokeB, 1);
        } else if (_fill) {
            plot(x, y, 0, false, 0, fillR, fillG, fillB, 1);
        }
    }

    /**
     * Sets one pixel when on screen; with depth, only where z <= zbuffer + slack, and the nearer
     * of the two stays in zbuffer. Alpha below 1 blends with the pixel.
     */
    void plot(int x, int y, float z, boolean depth, float slack,
              float r, float g, float b, float a) {
        if (x < 0 || x > width1 || y < 0 || y > height1) {
            return;
        }
        int i = y * width + x;
        if (depth) {
            if (z > zbuffer[i] + slack) {
                return;
            }
            zbuffer[i] = Math.min(z, zbuffer[i]);
        }
        if (a < 1) {
            int p = pixels[i];
            r = a * r + (1 - a) * ((p >> 16 & 255) / 255f);
            g = a * g + (1 - a) * ((p >> 8 & 255) / 255f);
            b = a * b + (1 - a) * ((p & 255) / 255f);
        }
        pixels[i] = 0xff000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float c) {
        return Math.max(0, Math.min(255, (int) (c * 255)));
    }
}
