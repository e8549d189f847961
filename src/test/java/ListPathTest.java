/*
 * Checks the records the list path keeps in g.lines and g.triangles, as vertex index pairs and
 * triples, for each shape kind, and how polygons are split and drawn from them. The overridden
 * frame() turns hints[2] on for each fresh renderer. lines() and triangles() flatten the records
 * into strings such as "0-1 1-2", so a whole expectation fits in one assertion. Without z_order
 * each shape's records start again from vertex 0; with z_order they gather across shapes and
 * drawing waits for endFrame().
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The list-based path (hints[2]): recorded lines and triangles, ear clipping, z_order, textures. */
class ListPathTest extends RendererTestBase {
    @Override
    @BeforeEach
    void frame() {
        // Replaces the base setup, so a frame() called mid-test also gives a renderer with the
        // list path on.
        super.frame();
        g.hints[2] = true;
    }

    String lines() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.lines_count; i++) {
            // The third slot of each line record must equal the line's position in the list.
            assertEquals(i, g.lines[i][2]);
            s.append(g.lines[i][0]).append('-').append(g.lines[i][1]).append(' ');
        }
        return s.toString().trim();
    }

    String triangles() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.triangles_count; i++) {
            // Only the three vertex indices are shown; the later slots of a record are left out.
            int[] t = g.triangles[i];
            s.append(t[0]).append('-').append(t[1]).append('-').append(t[2]).append(' ');
        }
        return s.toString().trim();
    }

    /** n points along a zig-zag, enough for the kinds that don't triangulate a polygon */
    static float[] zigzag(int n) {
        // Vertex i lies at x = 10 + 10i, with y alternating 10 and 20, so zigzag(3) gives (10,
        // 10), (20, 20), (30, 10).
        float[] xy = new float[2 * n];
        for (int i = 0; i < n; i++) {
            xy[2 * i] = 10 + 10 * i;
            xy[2 * i + 1] = 10 + 10 * (i % 2);
        }
        return xy;
    }

    @Test
    void linesAndTrianglesRecordedForEachKind() {
        // Each case is kind, vertex count, expected lines and expected triangles. Kinds 64 and 128
        // make separate triangles and quads, whose closing edges (0-2, 0-3) are listed after all
        // the side edges. Kinds 65 and 129 share vertices between neighbours, so 6 vertices of
        // kind 129 make the quads 0 to 3 and 2 to 5.
        Object[][] cases = {
            {16, 3, "0-0 1-1 2-2", ""},
            {32, 4, "0-1 2-3", ""},
            {33, 4, "0-1 1-2 2-3", ""},
            {34, 4, "0-1 1-2 2-3 3-0", ""},
            {64, 6, "0-1 1-2 3-4 4-5 0-2 3-5", "0-1-2 3-4-5"},
            {65, 5, "0-1 1-2 2-3 3-4 0-2 1-3 2-4", "0-1-2 1-2-3 2-3-4"},
            {128, 8, "0-1 1-2 2-3 4-5 5-6 6-7 0-3 4-7", "0-1-2 0-2-3 4-5-6 4-6-7"},
            {129, 6, "0-1 1-2 2-3 3-4 4-5 0-3 2-5", "0-1-2 0-2-3 2-3-4 2-4-5"}};
        for (Object[] c : cases) {
            shape((Integer) c[0], zigzag((Integer) c[1]));
            assertEquals(c[2], lines(), "kind " + c[0]);
            assertEquals(c[3], triangles(), "kind " + c[0]);
        }
        // A four-corner polygon records a closed loop of four edges and splits into two triangles.
        shape(256, 10, 10, 90, 10, 90, 90, 10, 90);
        assertEquals("0-1 1-2 2-3 3-0", lines());
        assertEquals(2, g.triangles_count);

        // with z_order shapes gather, and loops close back to their own first vertex
        frame();
        g.z_order = true;
        // With z_order the two-vertex strip takes indices 0-1, and the three-vertex loop at 2 to 4
        // closes with 4-2. The polygon at 5 to 7 closes with 7-5 and gives one triangle, listed as
        // 5-7-6.
        shape(33, zigzag(2));
        shape(34, zigzag(3));
        shape(256, 10, 10, 90, 10, 50, 90);
        assertEquals("0-1 2-3 3-4 4-2 5-6 6-7 7-5", lines());
        assertEquals("5-7-6", triangles());
    }

    @Test
    void concavePolygonIsTriangulatedByEarClippingInEitherWinding() {
        // An L shape: an 80 x 30 bar along the top and a 30 x 50 leg on the left, 3900 in area.
        float[] l = {10, 10, 90, 10, 90, 40, 40, 40, 40, 90, 10, 90};
        float[] reversed = new float[l.length];
        // Writes the vertex pairs back to front, which reverses the winding.
        for (int i = 0; i < l.length; i += 2) {
            reversed[l.length - 2 - i] = l[i];
            reversed[l.length - 1 - i] = l[i + 1];
        }
        for (float[] polygon : new float[][] {l, reversed}) {
            frame();
            g.fill(1, 0, 0, 1);
            shape(256, polygon);
            assertEquals(4, g.triangles_count);
            float area = 0;
            for (int i = 0; i < g.triangles_count; i++) {
                float[] a = g.vertices[g.triangles[i][0]];
                float[] b = g.vertices[g.triangles[i][1]];
                float[] c = g.vertices[g.triangles[i][2]];
                // Half the absolute cross product is each triangle's area. The sum matches the L
                // only if the four triangles cover it without overlapping.
                area += Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1])) / 2;
            }
            assertEquals(80 * 30 + 30 * 50, area, 0.01);
            assertEquals(RED, px(80, 20));
            assertEquals(RED, px(20, 80));
            // (70, 70) lies in the notch of the L, which must stay empty.
            assertEquals(0, px(70, 70));
        }
        // a polygon lying flat in 3D is triangulated where it shows on the screen
        frame();
        g.fill(1, 0, 0, 1);
        // Lifts the flat quad, which lies in the plane y = 0 and spans z from -40 to 40, to y =
        // 70.
        g.translate(0, 70, 0);
        g.beginShape(256);
        g.vertex(20, 0, -40);
        g.vertex(80, 0, -40);
        g.vertex(80, 0, 40);
        g.vertex(20, 0, 40);
        g.endShape();
        assertEquals(2, g.triangles_count);
        assertEquals(RED, px(50, 70));
    }

    @Test
    void drawnAtEndShapeOrWithZOrderAtEndFrame() {
        g.fill(1, 0, 0, 1);
        // Without z_order a shape is on screen as soon as endShape() returns.
        g.triangle(10, 10, 90, 10, 10, 90);
        assertEquals(RED, px(20, 20));

        frame();
        g.z_order = true;
        g.fill(0.5f, 0.5f, 0.5f, 1);
        g.forceGouraud = true;
        g.triangle(10, 10, 90, 10, 10, 90);
        g.forceGouraud = false;
        g.triangle(10, 95, 90, 95, 50, 99);
        // a triangle whose three vertices face away is left out
        g.lighting = true;
        g.normal(0, 0, -1);
        shape(64, 60, 60, 90, 60, 90, 90);
        // Before endFrame() none of the gathered shapes has been drawn.
        assertEquals(0, px(20, 20));
        g.endFrame();
        assertNotEquals(0, px(20, 20));
        // (85, 70) lies inside the back-facing triangle, which stays undrawn after endFrame().
        assertEquals(0, px(85, 70));
        // equal colours of a forced triangle are nudged apart, in the shared vertex
        assertEquals(0.51f, g.vertices[0][3], 1e-6);
        // Vertex 3 belongs to the second triangle, drawn without forceGouraud, so its red stays
        // 0.5.
        assertEquals(0.5f, g.vertices[3][3]);

        // an unlit shape drawn where a back-facing one stood before is not culled
        frame();
        g.lighting = true;
        g.normal(0, 0, -1);
        shape(64, 60, 60, 90, 60, 90, 90);
        g.lighting = false;
        g.fill(1, 0, 0, 1);
        g.triangle(10, 10, 90, 10, 10, 90);
        assertEquals(RED, px(20, 20));
    }

    @Test
    void sideTablesGrowPastTheirFirstSize() {
        g.z_order = true;
        // 520 vertices whose x wraps at 100 and whose y alternates between 0 and 10.
        float[] strip = new float[2 * 520];
        for (int i = 0; i < 520; i++) {
            strip[2 * i] = i % 100;
            strip[2 * i + 1] = 10 * (i % 2);
        }
        shape(65, strip);
        // A strip of n vertices yields n - 2 triangles, so 520 gives 518.
        assertEquals(518, g.triangles_count);
        g.lighting = true;
        g.forceGouraud = true;
        g.normal(0, 0, -1);
        shape(64, 10, 10, 20, 10, 10, 20);
        // Both side tables have grown to 1024. The new triangle has index 518 and its vertices are
        // 520 to 522, and all of these are flagged, while the entries of the earlier strip are
        // not.
        assertEquals(1024, g.forceGouraudTriangle.length);
        assertFalse(g.forceGouraudTriangle[517]);
        assertTrue(g.forceGouraudTriangle[518]);
        assertEquals(1024, g.verticesBackfacing.length);
        assertFalse(g.verticesBackfacing[519]);
        assertTrue(g.verticesBackfacing[520] && g.verticesBackfacing[522]);
    }

    @Test
    void texturesInEachPathAndNoLinesForAnAlphaTexture() {
        // Four opaque texels laid out red and green over blue and white; each quarter of the
        // textured square must show one of them.
        BImage image = new BImage(new int[] {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff}, 2, 2, 2);
        for (int path = 0; path < 2; path++) {
            frame();
            // Path 0 is the immediate path; path 1 uses the lists with z_order and is drawn at
            // endFrame().
            g.hints[2] = path == 1;
            g.z_order = path == 1;
            g.beginShape(256);
            g.texture(image);
            g.vertex(10, 10, 0, 0);
            g.vertex(90, 10, 1, 0);
            g.vertex(90, 90, 1, 1);
            g.vertex(10, 90, 0, 1);
            g.endShape();
            g.endFrame();
            assertEquals(RED, px(30, 30), "path " + path);
            assertEquals(0xff00ff00, px(70, 30), "path " + path);
            assertEquals(0xff0000ff, px(30, 70), "path " + path);
            assertEquals(0xffffffff, px(70, 70), "path " + path);
        }
        // Left over from the last pass: the square's closed loop of four edges.
        assertEquals(4, g.lines_count);

        frame();
        g.beginShape(256);
        g.texture(new BImage(new int[] {0xff000000}, 1, 1, 4));
        g.vertex(10, 10, 0, 0);
        g.vertex(90, 10, 1, 0);
        g.vertex(50, 90, 1, 1);
        g.endShape();
        // With this one-texel image, built with last argument 4, the triangle is recorded but no
        // lines are.
        assertEquals(0, g.lines_count);
        assertEquals(1, g.triangles_count);
    }
}
