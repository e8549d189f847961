import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Per-vertex lighting and the camera it measures facing from. */
class LightingTest extends RendererTestBase {
    @Override
    @BeforeEach
    void frame() {
        super.frame();
        g.lighting = true;
        g._stroke = false;
        g.lightR[0] = g.lightG[0] = g.lightB[0] = 0.2f;
        g.fill(0.5f, 0.5f, 0.5f, 1);
    }

    void light(int i, float x, float y, float z, float r, float gr, float b) {
        g.lightKind[i] = 1;
        g.lightX[i] = x;
        g.lightY[i] = y;
        g.lightZ[i] = z;
        g.lightR[i] = r;
        g.lightG[i] = gr;
        g.lightB[i] = b;
    }

    /** A quad whose first vertex sits under the eye, with one normal; returns that vertex. */
    float[] quad(float nx, float ny, float nz) {
        g.beginShape(128);
        g.normal(nx, ny, nz);
        g.vertex(50, 50);
        g.vertex(70, 50);
        g.vertex(70, 70);
        g.vertex(50, 70);
        g.endShape();
        return g.polygon.vertices[0];
    }

    boolean drawn() {
        return px(60, 60) != 0;
    }

    @Test
    void ambientPlusDiffuseFromEachLightClampedAtOne() {
        assertEquals(0.2f, quad(0, 0, 1)[3], 1e-6);
        assertTrue(drawn());
        light(1, 50, 50, 100, 1, 1, 0);
        assertEquals(0.7f, quad(0, 0, 1)[3], 1e-6);
        light(9, 50, 50, 100, 1, 0, 0);
        float[] v = quad(0, 0, 1);
        assertArrayEquals(new float[] {1, 0.7f, 0.2f}, new float[] {v[3], v[4], v[5]}, 1e-6f);
        // a light behind the surface or switched off adds nothing
        g.lightKind[9] = 0;
        light(1, 50, 50, -100, 1, 1, 1);
        assertEquals(0.2f, quad(0, 0, 1)[3], 1e-6);
        assertEquals(0, g.backfacingCount);
    }

    @Test
    void backFacingVerticesAreUnlitCountedAndCulled() {
        light(1, 50, 50, -100, 1, 1, 1);
        assertEquals(0.2f, quad(0, 0, -1)[3], 1e-6);
        assertEquals(4, g.backfacingCount);
        assertFalse(drawn());

        // facing a little away: lit, yet culled as back-facing
        frame();
        light(1, 150, 50, 0, 1, 1, 1);
        assertTrue(quad(1, 0, -0.3f)[3] > 0.6f);
        assertEquals(0, g.backfacingCount);
        assertFalse(drawn());

        // surfaceModeNormals flips the normal toward the eye
        frame();
        light(1, 50, 50, 100, 1, 1, 1);
        g.surfaceModeNormals = true;
        assertEquals(0.7f, quad(0, 0, -1)[3], 1e-6);
        assertEquals(0, g.backfacingCount);
        assertTrue(drawn());

        // normMat turns the normals before lighting
        frame();
        light(1, 50, 50, 100, 1, 1, 1);
        g.normMat.rotateY((float) Math.PI);
        assertEquals(0.7f, quad(0, 0, -1)[3], 1e-5);
        assertTrue(drawn());
    }

    @Test
    void aWidePointIsLitWhereTheModelMatrixPutsIt() {
        light(1, 60, 50, 20, 1, 1, 1);
        g.lightR[0] = g.lightG[0] = g.lightB[0] = 0;
        g._stroke = true;
        g.stroke(1, 1, 1, 1);
        g.strokeWeight = 3;
        g.translate(10, 0, 0);
        g.normal(0, 0, 1);
        shape(16, 50, 50);
        assertEquals(0xffffffff, px(60, 50));
        // lit once, as a line with the same stroke is: 0.2 + 0.5 * 1
        g.lightR[0] = g.lightG[0] = g.lightB[0] = 0.2f;
        g.stroke(0.5f, 0.5f, 0.5f, 1);
        shape(16, 50, 50);
        assertEquals(0xffb2b2b2, px(60, 50));
    }

    float[] view(float x, float y, float z) {
        return new float[] {g.m00 * x + g.m01 * y + g.m02 * z + g.m03,
            g.m10 * x + g.m11 * y + g.m12 * z + g.m13, g.m20 * x + g.m21 * y + g.m22 * z + g.m23};
    }

    @Test
    void lookatBuildsTheViewAndMovesTheEyeUntilTheNextFrame() {
        g.lookat(0, 0, -10, 0, 0, 0, 0, 1, 1);
        assertArrayEquals(new float[] {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, -10},
                new float[] {g.m00, g.m01, g.m02, g.m03, g.m10, g.m11, g.m12, g.m13,
                    g.m20, g.m21, g.m22, g.m23}, 1e-6f);
        assertEquals(3, g.dimensions);
        // any view puts the eye at the origin and the target straight ahead on -z, up above
        g.resetMatrix();
        g.lookat(3, 4, 5, 1, 1, 1, 0, 1, 0);
        assertArrayEquals(new float[] {0, 0, 0}, view(3, 4, 5), 1e-5f);
        assertArrayEquals(new float[] {0, 0, -(float) Math.sqrt(29)}, view(1, 1, 1), 1e-5f);
        assertTrue(view(1, 2, 1)[1] > 0);

        // the eye now stands behind the z = 0 plane
        g.resetMatrix();
        g.lookat(50, 50, -100, 50, 50, 0, 0, 1, 0);
        g.normMat.rotateZ(1);
        g.normMat.push();
        g.resetMatrix();
        assertEquals(0, g.normMat.stackPointer);
        assertEquals(1, g.normMat.m00);
        quad(0, 0, 1);
        assertEquals(4, g.backfacingCount);

        g.beginFrame();
        quad(0, 0, 1);
        assertEquals(4, g.backfacingCount);
        assertTrue(drawn());
    }
}
