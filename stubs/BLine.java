/*
 * Stand-in for the base renderer that MultiGraphics extends; not this project's own code.
 * A one-pixel line with colour and depth interpolated.
 */
public class BLine {
    private final BGraphics parent;
    private float r0, g0, b0, a0, r1, g1, b1, a1;
    private float x0, y0, z0, x1, y1, z1;
    // a line lying on a surface samples depth at other points than the fill did; this margin
    // lets it pass the depth test in those near ties, so outlines show whole over their own
    // fills, while the depth it leaves is never nearer than its own
    private static final float DEPTH_MARGIN = 1e-3f;

    public BLine(BGraphics parent) {
        this.parent = parent;
    }

    // each draw takes all it needs from the setters, so there is nothing to forget
    public void reset() {
    }

    public void setIntensities(float r0, float g0, float b0, float a0,
                               float r1, float g1, float b1, float a1) {
        this.r0 = r0; this.g0 = g0; this.b0 = b0; this.a0 = a0;
        this.r1 = r1; this.g1 = g1; this.b1 = b1; this.a1 = a1;
    }

    public void setVertices(float x0, float y0, float z0, float x1, float y1, float z1) {
        this.x0 = x0; this.y0 = y0; this.z0 = z0;
        this.x1 = x1; this.y1 = y1; this.z1 = z1;
    }

    // lines are drawn in call order; the index is not needed here
    public void setIndex(int index) {
    }

    public void draw() {
        // from end pixel to end pixel, one pixel per step along the longer axis
        int xa = (int) Math.floor(x0), ya = (int) Math.floor(y0);
        int xb = (int) Math.floor(x1), yb = (int) Math.floor(y1);
        int steps = Math.max(Math.abs(xb - xa), Math.abs(yb - ya));
        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0 : (float) i / steps;
            parent.plot(xa + Math.round(t * (xb - xa)), ya + Math.round(t * (yb - ya)),
                    z0 + t * (z1 - z0), true, DEPTH_MARGIN,
                    r0 + t * (r1 - r0), g0 + t * (g1 - g0), b0 + t * (b1 - b0), a0 + t * (a1 - a0));
        }
    }
}
