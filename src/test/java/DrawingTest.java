import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The immediate path (hints[2] off) and the convenience shapes, drawn as the host draws. */
class DrawingTest {
    static final int RED = 0xffff0000, BLACK = 0xff000000;
    MultiGraphics g;

    @BeforeEach
    void frame() {
        g = new MultiGraphics(100, 100);
        g.beginFrame();
    }

    int px(int x, int y) {
        return g.pixels[y * g.width + x];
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
        g.rect(60, 40, 20, 20);
        assertEquals(0xff00ff00, px(70, 50));
    }

    @Test
    void ellipseModeOneTakesTwoCorners() {
        g.ellipse_mode = 1;
        g.fill(1, 0, 0, 1);
        g.ellipse(10, 10, 50, 50);
        assertEquals(RED, px(30, 30));
        assertEquals(0, px(8, 8));
        assertEquals(0, px(55, 30));
    }
}
