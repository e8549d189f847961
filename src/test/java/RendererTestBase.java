import org.junit.jupiter.api.BeforeEach;

/** What the tests share: a 100 x 100 frame begun as the host begins it, its pixels, plain shapes. */
abstract class RendererTestBase {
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

    void shape(int kind, float... xy) {
        g.beginShape(kind);
        for (int i = 0; i < xy.length; i += 2) {
            g.vertex(xy[i], xy[i + 1]);
        }
        g.endShape();
    }
}
