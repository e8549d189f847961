/*
 * Checks what the immediate path and the convenience shapes put into pixels and zbuffer on the 100
 * x 100 frame that RendererTestBase begins before each test. Each test sets drawing state on g,
 * draws through shape() or a convenience call, then reads colours back with px(), where 0 marks a
 * pixel nothing was drawn to. Calling frame() mid-test swaps in a new renderer, so modes, matrices
 * and strokes set earlier do not carry into the next case.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The immediate path (hints[2] off) and the convenience shapes, drawn as the host draws. */
class DrawingTest extends RendererTestBase {
    @Test
    void hostDrawsAFrame() {
        g.fill(1, 0, 0, 1);
        // A kind 256 square from 20 to 80: the inside takes the red fill, the top edge row y = 20
        // takes the black stroke, and x = 10 lies left of the shape.
        shape(256, 20, 20, 80, 20, 80, 80, 20, 80);
        g.endFrame();
        assertEquals(RED, px(50, 50));
        assertEquals(BLACK, px(50, 20));
        assertEquals(0, px(10, 50));
    }

    @Test
    void pointsArePixelsOrSquares() {
        // The second point at (20.7, 30.2) lands on pixel (20, 30), and the point at (10, 10)
        // stores depth 0 at its pixel.
        shape(16, 10, 10, 20.7f, 30.2f);
        assertEquals(BLACK, px(10, 10));
        assertEquals(BLACK, px(20, 30));
        assertEquals(0f, g.zbuffer[10 * 100 + 10]);

        // The stroke changes between the two vertices, so each point keeps the stroke colour that
        // was current when its vertex was given.
        g.beginShape(16);
        g.stroke(1, 0, 0, 1);
        g.vertex(40, 10);
        g.stroke(0, 1, 0, 1);
        g.vertex(41, 10);
        g.endShape();
        assertEquals(RED, px(40, 10));
        assertEquals(0xff00ff00, px(41, 10));

        g.strokeWeight = 4;
        g.stroke(0, 0, 1, 1);
        // At weight 4 each point reaches from x - 2 to x + 1 and from y - 2 to y + 1, so (50, 50)
        // covers 48 to 51; (53, 50) and (60, 50) stay empty because the two points are not joined.
        shape(16, 50, 50, 70, 50);
        for (int[] p : new int[][] {{48, 48}, {51, 51}, {68, 49}, {71, 51}}) {
            assertEquals(0xff0000ff, px(p[0], p[1]));
        }
        assertEquals(0, px(53, 50));
        assertEquals(0, px(60, 50));
    }

    @Test
    void linesPairUpClipWidenAndClose() {
        // Kind 32 pairs vertices 0-1 and 2-3. The first line starts at x = -20 and is cut at the
        // left edge, so pixel (0, 10) is drawn, and it stops at its end x = 50. The second line
        // lies wholly left of the screen, so row 30 stays empty.
        shape(32, -20, 10, 50, 10, -20, 30, -5, 30);
        assertEquals(BLACK, px(0, 10));
        assertEquals(BLACK, px(50, 10));
        assertEquals(0, px(51, 10));
        // kind 32 doesn't join 1 to 2
        assertEquals(0, px(15, 20));
        for (int x = 0; x < 100; x++) {
            assertEquals(0, px(x, 30));
        }

        g.strokeWeight = 3;
        // With weight 3 the horizontal line at y = 60 reaches from y = 57 to y = 62 but not to y =
        // 64.
        shape(33, 10, 60, 90, 60);
        assertEquals(BLACK, px(50, 57));
        assertEquals(BLACK, px(50, 62));
        assertEquals(0, px(50, 64));

        // in perspective, z = 0 lands on its own pixel and the wide line carries depth
        g.applyMatrix(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
        shape(33, 10, 80, 90, 80);
        assertEquals(BLACK, px(50, 78));
        assertEquals(0, px(50, 85));
        // Unlike the 2D point, whose stored depth was 0, this depth must lie strictly between 0
        // and 1.
        float z = g.zbuffer[78 * 100 + 50];
        assertTrue(z > 0 && z < 1, "depth " + z);

        g.resetMatrix();
        g.strokeWeight = 1;
        // Kind 34 adds an edge from the last vertex (90, 50) back to (10, 40); at x = 50 that edge
        // passes y = 45.
        shape(34, 10, 40, 90, 40, 90, 50);
        // the closing edge back to the first vertex
        assertEquals(BLACK, px(50, 45));
    }

    /** Model point (26, 24) lies inside each shape below; where it lands in each projection. */
    @Test
    void filledKindsInEachProjection() {
        // Each row is a kind followed by its x, y pairs. landing gives the pixel where model point
        // (26, 24) must show red in each projection: unchanged, moved 30 right by the translate,
        // moved to (26, 11) under camera_mode 2, and unchanged under an identity matrix in
        // perspective.
        float[][] shapes = {
            {64, 20, 20, 40, 20, 20, 40},
            {65, 20, 20, 40, 20, 20, 40, 40, 40},
            {128, 20, 20, 40, 20, 40, 40, 20, 40},
            {129, 20, 20, 40, 20, 40, 40, 20, 40},
            {256, 20, 20, 40, 20, 40, 40, 20, 40}};
        int[][] landing = {{26, 24}, {56, 24}, {26, 11}, {26, 24}};
        for (int projection = 0; projection < 4; projection++) {
            for (float[] points : shapes) {
                // A fresh renderer for each shape, so the translate, camera_mode or matrix of one
                // run does not stack onto the next.
                frame();
                if (projection == 1) {
                    g.translate(30, 0, 0);
                } else if (projection == 2) {
                    g.camera_mode = 2;
                } else if (projection == 3) {
                    g.applyMatrix(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
                }
                g.fill(1, 0, 0, 1);
                shape((int) points[0], Arrays.copyOfRange(points, 1, points.length));
                assertEquals(RED, px(landing[projection][0], landing[projection][1]),
                        "kind " + points[0] + " projection " + projection);
            }
        }
        // after a 2D shape, oblique polygons still test depth: the far one drawn last stays behind
        frame();
        shape(256, 0, 0, 2, 0, 2, 2);
        g.camera_mode = 2;
        for (int z = 0; z <= 10; z += 10) {
            // z / 10 is integer division: the z = 0 square is red and the z = 10 square is blue. A
            // red pixel at (60, 25) therefore means the later square lost where the two overlap.
            g.fill(z == 0 ? 1 : 0, 0, z / 10, 1);
            g.beginShape(256);
            g.vertex(40, 40, z);
            g.vertex(80, 40, z);
            g.vertex(80, 80, z);
            g.vertex(40, 80, z);
            g.endShape();
        }
        assertEquals(RED, px(60, 25));
    }

    @Test
    void shapeBeyondOneEdgeIsSkipped() {
        // the lighting pass writes the ambient colour into every vertex that it reaches
        g.lighting = true;
        // The fill is black, so a vertex red channel of 0.5 can only come from this ambient value,
        // while 0 means the lighting pass never reached the vertex.
        g.lightR[0] = 0.5f;
        g.fill(0, 0, 0, 1);
        // One triangle wholly past each edge in turn: left (all x < 0), right (all x >= 100), top
        // and bottom.
        float[][] beyond = {{-30, 10, -1, 10, -20, 30}, {100, 10, 130, 10, 120, 30},
            {10, -30, 30, -1, 20, -20}, {10, 100, 30, 130, 20, 120}};
        for (float[] t : beyond) {
            g.triangle(t[0], t[1], t[2], t[3], t[4], t[5]);
            assertEquals(0f, g.polygon.vertices[0][3]);
        }
        // off screen but beyond different edges: drawn
        g.triangle(-30, -30, 10, -10, -20, 5);
        assertEquals(0.5f, g.polygon.vertices[0][3]);
        // one vertex on the last column is inside
        g.triangle(99, 10, 130, 10, 120, 30);
        // x = 99 is the last column, width - 1, so this triangle is kept even though its other two
        // vertices lie past x = 100.
        assertEquals(0.5f, g.polygon.vertices[0][3]);
    }

    @Test
    void separateTrianglesAndQuadsAreNotJoined() {
        g._fill = false;
        // With fill off, only outlines show. (20, 20) lies on the long edge of the first triangle.
        // (35, 45) lies on the segment from its last vertex (10, 30) to the next triangle's first
        // vertex (60, 60), which must not be drawn.
        shape(64, 10, 10, 30, 10, 10, 30, 60, 60, 80, 60, 60, 80);
        for (int[] p : new int[][] {{20, 10}, {20, 20}, {10, 20}, {70, 60}, {70, 70}, {60, 70}}) {
            assertEquals(BLACK, px(p[0], p[1]));
        }
        assertEquals(0, px(35, 45));

        frame();
        g._fill = false;
        // (35, 45) again tests the join from the first quad's last vertex to the second quad's
        // first. The first quad's centre (20, 20) stays empty, so no diagonal is drawn.
        shape(128, 10, 10, 30, 10, 30, 30, 10, 30, 60, 60, 80, 60, 80, 80, 60, 80);
        for (int[] p : new int[][] {{20, 10}, {30, 20}, {20, 30}, {10, 20}, {70, 60}, {60, 70}}) {
            assertEquals(BLACK, px(p[0], p[1]));
        }
        assertEquals(0, px(35, 45));
        assertEquals(0, px(20, 20));
    }

    @Test
    void triangleAndQuadAreFilledWithoutLighting() {
        g.fill(1, 0, 0, 1);
        g.triangle(10, 10, 90, 10, 50, 80);
        assertEquals(RED, px(50, 30));
        g.fill(0, 0, 1, 1);
        g.quad(10, 85, 90, 85, 90, 95, 10, 95);
        assertEquals(0xff0000ff, px(50, 90));
        // rect() after a translate takes the quad path
        g.translate(0, 0, 0);
        g.fill(0, 1, 0, 1);
        // The translate moves nothing, so the rectangle drawn on the quad path must cover the same
        // pixels as one drawn without it.
        g.rect(60, 40, 20, 20);
        assertEquals(0xff00ff00, px(70, 50));
    }

    @Test
    void ellipseModeOneTakesTwoCorners() {
        g.ellipse_mode = 1;
        g.fill(1, 0, 0, 1);
        // With ellipse_mode 1 the corners (10, 10) and (50, 50) give centre (30, 30) and radius
        // 20. So (55, 30) lies past the right end at x = 50, and the corner pixel (8, 8) lies
        // outside the circle.
        g.ellipse(10, 10, 50, 50);
        assertEquals(RED, px(30, 30));
        assertEquals(0, px(8, 8));
        assertEquals(0, px(55, 30));
    }

    @Test
    void rectModesOnThePixelAndQuadPaths() {
        // Each row gives the same square from 20 to 40 in its mode: mode 0 as corner and size,
        // mode 1 as two corners, mode 2 as centre and half sizes, mode 3 as centre and size.
        float[][] box = {{20, 20, 20, 20}, {20, 20, 40, 40}, {30, 30, 10, 10}, {30, 30, 20, 20}};
        for (int path = 0; path < 2; path++) {
            for (int mode = 0; mode < 4; mode++) {
                frame();
                if (path == 1) {
                    // Path 1 reaches the quad path through a zero translate, as in the test above.
                    g.translate(0, 0, 0);
                }
                g.rect_mode = mode;
                g.fill(1, 0, 0, 1);
                g.rect(box[mode][0], box[mode][1], box[mode][2], box[mode][3]);
                String at = "mode " + mode + " path " + path;
                // (30, 20) is on the top edge and takes the black stroke; (42, 30) and (18, 30)
                // lie just outside the square.
                assertEquals(RED, px(22, 22), at);
                assertEquals(RED, px(38, 38), at);
                assertEquals(BLACK, px(30, 20), at);
                assertEquals(0, px(42, 30), at);
                assertEquals(0, px(18, 30), at);
            }
        }
    }

    @Test
    void ellipseModesOnThePixelAndPolygonPaths() {
        float[][] box = {{20, 20, 20, 20}, {20, 20, 40, 40}, {30, 30, 10, 10}, {30, 30, 20, 20}};
        for (int path = 0; path < 2; path++) {
            for (int mode = 0; mode < 4; mode++) {
                frame();
                // The same four boxes are drawn with stroke weight 1 and then 2. In every case
                // they must give the same circle of radius 10 about (30, 30).
                g.strokeWeight = path == 0 ? 1 : 2;
                g.ellipse_mode = mode;
                g.fill(1, 0, 0, 1);
                g.ellipse(box[mode][0], box[mode][1], box[mode][2], box[mode][3]);
                String at = "mode " + mode + " path " + path;
                assertEquals(RED, px(30, 30), at);
                assertEquals(RED, px(25, 30), at);
                assertEquals(RED, px(30, 35), at);
                // (30, 39) is the bottom row inside the radius and takes the stroke. (44, 30) is
                // past the right side at x = 40, and (18, 18) is beyond the box corner.
                assertEquals(BLACK, px(30, 39), at);
                assertEquals(0, px(18, 18), at);
                assertEquals(0, px(44, 30), at);
            }
        }
    }
}
