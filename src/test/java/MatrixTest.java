/*
 * Checks the Matrix class nested in MultiGraphics, built through g.new Matrix() and starting as
 * the identity. entries() reads the sixteen fields in row order, and multiply() feeds such an
 * array to applyMatrix, so results are compared as flat arrays, with a tolerance where rounding
 * builds up.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** MultiGraphics.Matrix, the renderer's own 4x4 matrix. */
class MatrixTest {
    /**
     * Serves only as the outer instance that g.new Matrix() needs.
     */
    final MultiGraphics g = new MultiGraphics(10, 10);

    static float[] entries(MultiGraphics.Matrix m) {
        return new float[] {m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13,
            m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33};
    }

    static void multiply(MultiGraphics.Matrix m, float[] n) {
        m.applyMatrix(n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7],
                n[8], n[9], n[10], n[11], n[12], n[13], n[14], n[15]);
    }

    static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    // determinant 20
    static final float[] M = {2, 0, 1, 0, 1, 3, 2, 1, 1, 1, 2, 1, 0, 2, 1, 4};

    /**
     * Applying n to the identity leaves a matrix equal to n.
     */
    MultiGraphics.Matrix matrix(float[] n) {
        MultiGraphics.Matrix m = g.new Matrix();
        multiply(m, n);
        return m;
    }

    @Test
    void eachTransformIsUndoneByItsInverseForm() {
        MultiGraphics.Matrix a = g.new Matrix(), b = g.new Matrix();
        a.translate(1, 2, 3);
        a.translate(5, 6);
        a.rotateX(0.3f);
        a.rotateY(0.4f);
        a.rotateZ(0.5f);
        a.rotate(0.6f);
        a.rotate(0.7f, 0, 0.6f, 0.8f);
        a.scale(2);
        a.scale(2, 3);
        a.scale(2, 3, 4);
        // The inverse forms are given in the same order as the forward ones. a times b is the
        // identity only if each inverse form multiplies on the side opposite to applyMatrix, so
        // that b holds the inverses in reverse order. The axis (0, 0.6, 0.8) has length 1.
        b.invTranslate(1, 2, 3);
        b.invTranslate(5, 6);
        b.invRotateX(0.3f);
        b.invRotateY(0.4f);
        b.invRotateZ(0.5f);
        b.invRotate(0.6f);
        b.invRotate(0.7f, 0, 0.6f, 0.8f);
        b.invScale(2);
        b.invScale(2, 3);
        b.invScale(2, 3, 4);
        // Makes sure a is not itself the identity, which would let the final check pass trivially.
        assertNotEquals(IDENTITY[3], a.m03);
        multiply(a, entries(b));
        assertArrayEquals(IDENTITY, entries(a), 1e-5f);
    }

    @Test
    void applyMultipliesAfterAndPreApplyBefore() {
        MultiGraphics.Matrix after = g.new Matrix(), before = g.new Matrix();
        after.translate(10, 0, 0);
        after.applyMatrix(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1);
        before.translate(10, 0, 0);
        before.preApplyMatrix(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1);
        // after scales first, so (1, 1, 0) becomes (2, 2, 0) and then moves by 10 to (12, 2, 0).
        // before translates first to (11, 1, 0) and then scales to (22, 2, 0).
        assertArrayEquals(new float[] {12, 2, 0}, after.mult(new float[] {1, 1, 0}));
        assertArrayEquals(new float[] {22, 2, 0}, before.mult(new float[] {1, 1, 0}));
        MultiGraphics.Matrix transformed = g.new Matrix();
        transformed.translate(10, 0, 0);
        transformed.transform(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1);
        // transform() must give exactly the result of applyMatrix.
        assertArrayEquals(entries(after), entries(transformed));
    }

    @Test
    void pushAndPopWithinStackDepth() {
        MultiGraphics.Matrix m = g.new Matrix();
        // Popping an empty stack leaves the matrix as it is.
        m.pop();
        assertArrayEquals(IDENTITY, entries(m));
        // Pushes STACK_DEPTH + 1 times, with m03 set to the loop index before each push.
        for (int i = 0; i <= m.STACK_DEPTH; i++) {
            m.m03 = i;
            m.push();
        }
        m.m03 = 99;
        // the push beyond STACK_DEPTH was ignored
        m.pop();
        // The top saved entry is the one from i = STACK_DEPTH - 1, so STACK_DEPTH - 1 more pops
        // reach the first saved value, 0.
        assertEquals(m.STACK_DEPTH - 1, m.m03);
        for (int i = 1; i < m.STACK_DEPTH; i++) {
            m.pop();
        }
        assertEquals(0, m.m03);
        m.m03 = 7;
        // One pop past the bottom of the stack keeps m03 at 7.
        m.pop();
        assertEquals(7, m.m03);
    }

    @Test
    void multDeterminantTransposeAndInvert() {
        MultiGraphics.Matrix m = matrix(M);
        float[] pt = {1, 1, 1, 5};
        assertSame(pt, m.mult(pt));
        // mult() writes back into pt and uses the translation column as if w were 1: the second
        // row gives 1 + 3 + 2 + 1 = 7, not 11, and the fourth entry 5 stays.
        assertArrayEquals(new float[] {3, 7, 5, 5}, pt);
        assertEquals(20, m.determinant(), 1e-4);

        MultiGraphics.Matrix t = matrix(M).transpose();
        float[] e = entries(t);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                // Entry (r, c) of the transpose must be entry (c, r) of M.
                assertEquals(M[c * 4 + r], e[r * 4 + c]);
            }
        }

        MultiGraphics.Matrix inverse = matrix(M).invert();
        multiply(m, entries(inverse));
        assertArrayEquals(IDENTITY, entries(m), 1e-5f);

        // The second row is twice the first, so the determinant is 0; invert() returns null and
        // leaves s unchanged.
        float[] singular = {1, 2, 3, 4, 2, 4, 6, 8, 0, 1, 0, 1, 1, 0, 0, 1};
        MultiGraphics.Matrix s = matrix(singular);
        assertNull(s.invert());
        assertArrayEquals(singular, entries(s));
    }
}
