/*
 * Stand-in for the base renderer that MultiGraphics extends; not this project's own code.
 * A triangle filled through a BPolygon of its three vertices.
 */
public class BTriangle {
    private final BPolygon polygon;
    private BImage texture;

    public BTriangle(BGraphics parent) {
        polygon = new BPolygon(parent);
    }

    public void reset() {
        texture = null;
    }

    public void setTexture(BImage image) {
        texture = image;
    }

    public void setUV(float u1, float v1, float u2, float v2, float u3, float v3) {
        set(7, u1, v1, u2, v2, u3, v3);
    }

    public void setIntensities(float r1, float g1, float b1, float a1,
                               float r2, float g2, float b2, float a2,
                               float r3, float g3, float b3, float a3) {
        set(3, r1, g1, b1, a1, r2, g2, b2, a2, r3, g3, b3, a3);
    }

    public void setVertices(float x1, float y1, float z1, float x2, float y2, float z2,
                            float x3, float y3, float z3) {
        set(0, x1, y1, z1, x2, y2, z2, x3, y3, z3);
    }

    // triangles are drawn in call order; the index is not needed here
    public void setIndex(int index) {
    }

    public void render() {
        polygon.reset(3);
        polygon.timage = texture;
        polygon.interpUV = texture != null;
        polygon.render();
    }

    // the values of the three vertices in turn, written to slots from.. of each
    private void set(int from, float... values) {
        int per = values.length / 3;
        for (int i = 0; i < values.length; i++) {
            polygon.vertices[i / per][from + i % per] = values[i];
        }
    }
}
