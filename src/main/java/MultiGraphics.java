/**
 * Renders shapes in software: the vertices collected for a shape are transformed to screen space,
 * lit per vertex, and filled or stroked into the inherited pixel and depth buffers. endShape
 * either fills and strokes the polygon's vertices directly through fpolygon, spolygon and
 * draw_lines, or, when hints[2] is set, hands off to endShape_newgraphics. That path records
 * index-based lines and triangles (addLine, addTriangle, triangulate_polygon) and draws them at
 * once, or in endFrame when z_order is set. calc_lighting reads camLocX..Z, set by beginFrame or
 * lookat, and normMat, reset with the model matrix. The nested Matrix is a 4x4 matrix with a
 * 32-deep push/pop stack.
 */
public class MultiGraphics extends BGraphics {
    /**
     * Normal matrix for calc_lighting, which reads it by columns and adds row 3 as an offset.
     * resetMatrix sets it back to identity together with the model matrix.
     */
    Matrix normMat;
    /**
     * When set, calc_lighting flips a normal that points away from the camera and lights the
     * vertex, and it reports the vertex as front-facing instead of backfacing.
     */
    boolean surfaceModeNormals;
    /**
     * Camera position that calc_lighting subtracts each vertex from to get the view vector.
     * beginFrame sets it from eyeX, eyeY and eyeDist, and lookat replaces it with its eye point.
     */
    private float camLocX, camLocY, camLocZ;
    // per-vertex flag set by the lighting pass; triangles whose three
    // vertices all face away from the camera are not drawn
    boolean[] verticesBackfacing;
    /**
     * One flag per entry of the triangle buffer, copied from forceGouraud when the triangle is
     * added and read by endFrame to nudge equal vertex colors apart.
     */
    boolean[] forceGouraudTriangle;
    /**
     * Current setting that addTriangle copies into forceGouraudTriangle for every triangle added
     * while it holds.
     */
    boolean forceGouraud;

    /**
     * Writes the flag at index triangles_count before super.addTriangle runs, so the flag sits at
     * the count as it stood before the new triangle was added.
     */
    public void addTriangle(int v1, int v2, int v3) {
        if (hints[2]) {
            // Grows by doubling once the count reaches the array length. For example, at length
            // 256 and a count of 256, a 512-entry array is made and the first 256 flags are copied
            // over. Growth happens only when hints[2] is set.
            if (triangles_count >= forceGouraudTriangle.length) {
                boolean _forceGouraudTriangle[] = new boolean[triangles_count << 1];
                System.arraycopy(forceGouraudTriangle, 0, _forceGouraudTriangle, 0, triangles_count);
                forceGouraudTriangle = _forceGouraudTriangle;
                // Each growth is reported on standard output with the new length.
                System.out.println("allocating more force gouraud "+forceGouraudTriangle.length);
            }
        }
        forceGouraudTriangle[triangles_count] = forceGouraud;
        super.addTriangle(v1, v2, v3);
    }

    /**
     * Keeps verticesBackfacing at least one entry longer than vertex_count by doubling it, so
     * every vertex index endShape_newgraphics writes into is in range. For example, at
     * vertex_count 512 with length 512, the array becomes 1024 long with the first 512 flags kept.
     * Nothing grows unless hints[2] is set.
     */
    public void resizeBackfacing() {
        if (hints[2]) {
            if (vertex_count >= verticesBackfacing.length) {
                boolean _verticesBackfacing[] = new boolean[vertex_count << 1];
                System.arraycopy(verticesBackfacing, 0, _verticesBackfacing, 0, vertex_count);
                verticesBackfacing = _verticesBackfacing;
                System.out.println("allocating more vertices backfacing "+verticesBackfacing.length);
            }
        }
    }

    public void vertex(float x, float y) {
        // Each vertex overload adds the vertex through the superclass first, so vertex_count
        // already counts it when resizeBackfacing checks the array length.
        super.vertex(x, y);
        resizeBackfacing();
    }

    public void vertex(float x, float y, float u, float v) {
        super.vertex(x, y, u, v);
        resizeBackfacing();
    }

    public void vertex(float x, float y, float z) {
        super.vertex(x, y, z);
        resizeBackfacing();
    }

    public void vertex(float x, float y, float z, float u, float v) {
        super.vertex(x, y, z, u, v);
        resizeBackfacing();
    }
 
    public void beginFrame() {
        // The camera position for lighting is taken from the superclass eye values at the start of
        // every frame, which drops any position a lookat call set during the previous frame.
        super.beginFrame();
        camLocX = eyeX;
        camLocY = eyeY;
        camLocZ = eyeDist;
    }

    private final float mag(float a, float b, float c) {
        // Euclidean length. Callers divide by it only when it is nonzero, so a zero vector stays
        // zero instead of turning into NaN.
        return (float) Math.sqrt(a * a + b * b + c * c);
    }

    public void resetMatrix() {
        // normMat is reset together with the model matrix so that normals and positions start each
        // transform sequence from identity. Matrix.reset also empties normMat's push stack.
        super.resetMatrix();
        normMat.reset();
    }

    /**
     * Transforms, lights and draws the vertices collected since
     * beginShape().
     */
    public void endShape() {
        if (hints[2]) {
            // With hints[2] set, the index-based pipeline does all the work and the direct polygon
            // path below is skipped.
            endShape_newgraphics();
            return;
        }

        shape = false;
        float p_x, p_y, p_z, p_w, v_x, v_y, v_z, v_w;
        // Local count of vertices to draw. The closed-line case adds a vertex and increments this
        // count, while the other cases use the polygon's own count.
        int vertexCount = polygon.vertexCount;
        float vertices[][] = polygon.vertices;

        // vertexHidden[i] is false when the vertex is drawn: always without lighting, and with
        // lighting once calc_lighting reports it as front-facing. The fill loops for kinds 64, 65,
        // 128 and 129 render a primitive only when at least one of its vertices is in that state.
        boolean vertexHidden[] = new boolean[polygon.vertexCount];
        for (int i = 0; i < polygon.vertexCount; i++) {
            // Hidden starts true for every vertex when lighting is on and false when it is off.
            // Only the lighting loop below can clear it.
            vertexHidden[i] = lighting;
        }
        // Each branch writes screen x and y into slots 0 and 1 from the model coordinates in slots
        // 9 to 11. Only the two 3D-capable branches also write depth into slot 2 and switch on
        // depth interpolation for the fill and stroke polygons.
        if (camera_mode == 3 && dimensions == 0) {
            // model space coordinates are used as screen coordinates
            polygon.interpZ = false;
            spolygon.interpZ = false;
            for (int i = 0; i < vertexCount; i++) {
                vertices[i][0] = vertices[i][9];
                vertices[i][1] = vertices[i][10];
            }
        } else if (camera_mode == 3 && dimensions == 2) {
            // 2D using the affine part of the model matrix
            polygon.interpZ = false;
            spolygon.interpZ = false;
            for (int i = 0; i < vertexCount; i++) {
                vertices[i][0] = m00 * vertices[i][9] + m01 * vertices[i][10] + m03;
                vertices[i][1] = m10 * vertices[i][9] + m11 * vertices[i][10] + m13;
            }
        } else if (camera_mode == 2) {
            // oblique projection: x and y are offset by the depth
            polygon.interpZ = true;
            spolygon.interpZ = true;
            for (int i = 0; i < vertexCount; i++) {
                float coords[] = vertices[i];
                // Example: model point (10, 20, 4) becomes screen x = 10 - 4 = 6, y = -5 + 20 - 2
                // = 13, and depth 4.
                coords[0] = coords[9] - coords[11];
                coords[1] = -coords[9] / 2f + coords[10] - coords[11] / 2f;
                coords[2] = coords[11];//just zdepth value
            }
        } else {
            // model-view and projection transform into screen space
            polygon.interpZ = true;
            spolygon.interpZ = true;
            for (int i = 0; i < vertexCount; i++) {
                float[] vtx = vertices[i];
                // The model matrix gives p, and the projection matrix p00..p33 applied to p gives
                // the clip coordinates v. For an identity model matrix, p equals the model point
                // with w = 1.
                p_x = m00 * vtx[9] + m01 * vtx[10] + m02 * vtx[11] + m03;
                p_y = m10 * vtx[9] + m11 * vtx[10] + m12 * vtx[11] + m13;
                p_z = m20 * vtx[9] + m21 * vtx[10] + m22 * vtx[11] + m23;
                p_w = m30 * vtx[9] + m31 * vtx[10] + m32 * vtx[11] + m33;
                v_x = p00 * p_x + p01 * p_y + p02 * p_z + p03 * p_w;
                v_y = p10 * p_x + p11 * p_y + p12 * p_z + p13 * p_w;
                v_z = p20 * p_x + p21 * p_y + p22 * p_z + p23 * p_w;
                v_w = p30 * p_x + p31 * p_y + p32 * p_z + p33 * p_w;
                // The perspective divide is skipped when w is exactly zero, which leaves the
                // undivided values in place instead of producing infinities.
                if (v_w != 0) {
                    v_x = v_x / v_w;
                    v_y = v_y / v_w;
                    v_z = v_z / v_w;
                }
                // Maps x and y from the -1..1 range to pixels. For example, with width 200, v_x =
                // -1 gives 0, 0 gives 100 and 0.5 gives 150.
                vtx[0] = width * (1 + v_x) / 2.0f;
                vtx[1] = height * (1 + v_y) / 2.0f;
                // depth mapped from -1..1 to 0..1
                vtx[2] = ( v_z + 1.0f ) / 2.0f;
            }
        }
        /*
         * Check the clip codes. When all vertices lie outside the same
         * edge of the screen, skip any real work.
         */
        int clipTest = thin_flat_lineClipCode(vertices[0][0], vertices[0][1]);
        // clipTest stays nonzero only when every vertex has exactly the same outcode. Codes 8 and
        // 8 return early, but 8 and 9 reset it to 0 and the shape is processed. When the first
        // vertex is on screen (code 0), the shape is never skipped here.
        for (int i = 1; i < vertexCount; i++) {
            if (thin_flat_lineClipCode(vertices[i][0], vertices[i][1]) != clipTest) {
                clipTest = 0;
                break;
            }
        }
        // if all outside region, exit.
        if (clipTest != 0) {
            return;
        }
        // without per-vertex normals the current normal goes on the first vertex
        if (!normalChanged) {
            vertices[0][16] = normalX;
            vertices[0][17] = normalY;
            vertices[0][18] = normalZ;
        }
        // A textured polygon hands its image to fpolygon, because the triangle and quad loops
        // below render through fpolygon and copy u, v from slots 7 and 8.
        if (polygon.interpUV) {
            fpolygon.texture(polygon.timage);
        }
        // Lit colors overwrite fill slots 3..5 and stroke slots 12..14 in place. Points (kind 16)
        // keep their stroke unlit here, as their own branch below lights it.
        if (lighting) {
         // Lit colors differ per vertex, so both polygons are told to interpolate color.
         spolygon.interpRGBA= true;
         fpolygon.interpRGBA= true;
            // firstVertex is vertices[0], so the flat branch lights every vertex with the
            // first vertex's normal, the one set in slots 16..18 above.
            float[] firstVertex = polygon.vertices[0];
            for (int i = 0; i < vertexCount; i++) {
                float[] vtx = polygon.vertices[i];
                if (normalChanged ) {
                    // calc_lighting returns true for a front-facing vertex, or for any vertex when
                    // surfaceModeNormals is set, and that clears its hidden flag. When _fill is
                    // off the && skips the call entirely, so the fill color stays unlit and the
                    // vertex stays hidden.
                    if (_fill && calc_lighting(
                            vtx[3], vtx[4], vtx[5], vtx[9], vtx[10], vtx[11], // use model space vertex
                            vtx[16], vtx[17], vtx[18],
                            vtx, 3)) {
                        vertexHidden[i]=false;
                    }
                    // Stroke colors are lit too, but the result is ignored, so only fill lighting
                    // decides visibility.
                    if (_stroke && shapeKind != 16) {
                        calc_lighting(
                                vtx[12], vtx[13], vtx[14], vtx[9], vtx[10], vtx[11],
                                vtx[16], vtx[17], vtx[18],
                                vtx, 12);
                    }
                } else {//flat
                    if (_fill && calc_lighting(
                            vtx[3], vtx[4], vtx[5], vtx[9], vtx[10], vtx[11],
                            firstVertex[16], firstVertex[17], firstVertex[18],
                             vtx, 3)) {
                        vertexHidden[i]=false;
                    }
                    if (_stroke && shapeKind != 16) {
                        calc_lighting(
                                vtx[12], vtx[13], vtx[14], vtx[9], vtx[10], vtx[11],
                                firstVertex[16], firstVertex[17], firstVertex[18],
                                vtx, 12);
                    }
                }
            }
        } else {
            // Without lighting, color is interpolated only when stroke or fill colors changed
            // between vertices, so a single-color shape renders flat.
            spolygon.interpRGBA= strokeChanged;
            fpolygon.interpRGBA= fillChanged;
        }
        switch (shapeKind) {
            case 16:
                // Fast path: each point is a single pixel at the truncated integer screen position
                // with depth 0, through thin_point, which drops pixels outside the screen.
                if (dimensions == 0
                        && unchangedZ
                        && strokeWeight == 1.0f
                        && !lighting) {
                    if (!strokeChanged) {
                        for (int i = 0; i < vertexCount; i++) {
                            thin_point((int) vertices[i][0], (int) vertices[i][1], 0,
                                    stroke);
                        }
                    } else {
                        // each point gets its own stroke color
                        for (int i = 0; i < vertexCount; i++) {
                            // Each point takes its own stroke color from slots 12 to 14, packed
                            // opaque. For example, (1, 0.5, 0) packs to 0xFFFF7F00.
                            thin_point((int) vertices[i][0], (int) vertices[i][1], 0,
                                    float_color(vertices[i][12], vertices[i][13], vertices[i][14]));
                        }
                    }
                    break;
                }

                {
                    // The thick-point path stores each vertex's stroke color, run through
                    // calc_lighting with its own normal, into the first vertex's fill slots 3 to
                    // 5, and thick_point reads those slots for every point. After vertex 0, the
                    // result is recomputed only when lighting is on or stroke colors vary.
                    // Otherwise the first vertex's color is reused. Alpha comes from the first
                    // vertex's slot 15.
                    float[] firstVertex = vertices[0];
                    for (int i = 0; i < vertexCount; i++) {
                        float[] vtx = vertices[i];
                        if (i == 0 || lighting || strokeChanged) {
                            calc_lighting(vtx[12], vtx[13], vtx[14],
                                    vtx[9], vtx[10], vtx[11], vtx[16], vtx[17], vtx[18],
                                    firstVertex, 3);
                        }
                        thick_point(vtx[0], vtx[1], vtx[2],
                                firstVertex[3], firstVertex[4], firstVertex[5], firstVertex[15]);
                    }
                    break;
                }
            case 32:
            case 33:
            case 34:
                // Line kinds have no fill, so without stroke there is nothing to draw.
                if (!_stroke) {
                    return;
                }
                // a loop repeats the first vertex at the end
                if (shapeKind == 34) {
                    float[] firstVertex = polygon.vertices[0];
                    // nextVertex supplies a new row after the last one, and the screen position
                    // and stroke color of vertex 0 are copied into it so the chain ends where it
                    // began.
                    float[] vtx = polygon.nextVertex();
                    vertexCount++;
                    vtx[0] = firstVertex[0];
                    vtx[1] = firstVertex[1];
                    vtx[2] = firstVertex[2];
                    vtx[12] = firstVertex[12];
                    vtx[13] = firstVertex[13];
                    vtx[14] = firstVertex[14];
                }
                {
                    // The step passed to draw_lines is 2 for kind 32 and 1 otherwise. With 4
                    // vertices, kind 32 draws 0-1 and 2-3, while kinds 33 and 34 draw 0-1, 1-2 and
                    // 2-3 (plus 3-4 back to the start for kind 34's added vertex).
                    int mod_arg = 0;
                    if (shapeKind == 32) {
                        mod_arg = 1;
                    }
                    draw_lines(vertices, vertexCount - 1, 1, mod_arg + 1, 0);
                    break;
                }
            case 64:
            case 65:
                // Kind 64 takes vertices in separate groups of three, while kind 65 starts a
                // triangle at every vertex. With 5 vertices, kind 65 fills the triangles starting
                // at 0, 1 and 2, and kind 64 fills only 0-1-2.
                int tri_mod = (shapeKind == 64 ? 3 : 1);
                if (_fill) {
                    fpolygon.vertexCount = 3;
                    for (int i = 0; i < vertexCount - 2; i += tri_mod) {
                        // A triangle is rendered when at least one corner is not hidden. Without
                        // lighting no vertex is hidden, so every triangle renders.
                        boolean visible = false;
                        for (int j = 0; j < 3; j++) {
                            if (!vertexHidden[i + j]) {
                                visible = true;
                            }
                            // Copies color RGBA (3 to 6), screen position (0 to 2) and, for
                            // textured shapes, u and v (7 and 8) into fpolygon's scratch vertices.
                            // Depth and lit colors must already be final at this point.
                            fpolygon.vertices[j][3] = vertices[i + j][3];
                            fpolygon.vertices[j][4] = vertices[i + j][4];
                            fpolygon.vertices[j][5] = vertices[i + j][5];
                            fpolygon.vertices[j][6] = vertices[i + j][6];
                            fpolygon.vertices[j][0] = vertices[i + j][0];
                            fpolygon.vertices[j][1] = vertices[i + j][1];
                            fpolygon.vertices[j][2] = vertices[i + j][2];
                            if (polygon.interpUV) {
                                fpolygon.vertices[j][7] = vertices[i + j][7];
                                fpolygon.vertices[j][8] = vertices[i + j][8];
                            }

                        }
                        if (visible) {
                            fpolygon.render();
                        }
                    }
                }
                // Edges between consecutive vertices are drawn first, then edges from i to i+2.
                // For kind 64 with 6 vertices, skip 3 leaves out the edge ending at index 3,
                // giving 0-1, 1-2, 3-4 and 4-5. The second call then adds 0-2 and 3-5 to close
                // each triangle.
                if (_stroke) {
                    if (shapeKind == 65) {
                        draw_lines(vertices, vertexCount - 1, 1, 1, 0);
                    } else {
                        draw_lines(vertices, vertexCount - 1, 1, 1, 3);
                    }
                    draw_lines(vertices, vertexCount - 2, 2, tri_mod, 0);
                }
                break;
            case 128:
            case 129:
                // Kind 128 takes separate groups of four, and kind 129 starts a new quad every two
                // vertices. With 8 vertices, 128 fills the quads at 0 and 4, and 129 fills those
                // at 0, 2 and 4.
                int quad_mod = (shapeKind == 128 ? 4 : 2);
                if (_fill) {
                    fpolygon.vertexCount = 4;
                    for (int i = 0; i < vertexCount - 3; i += quad_mod) {
                        boolean visible = false;
                        for (int j = 0; j < 4; j++) {
                            if (!vertexHidden[i + j]) {
                                visible = true;
                            }
                            fpolygon.vertices[j][3] = vertices[i + j][3];
                            fpolygon.vertices[j][4] = vertices[i + j][4];
                            fpolygon.vertices[j][5] = vertices[i + j][5];
                            fpolygon.vertices[j][6] = vertices[i + j][6];
                            fpolygon.vertices[j][0] = vertices[i + j][0];
                            fpolygon.vertices[j][1] = vertices[i + j][1];
                            fpolygon.vertices[j][2] = vertices[i + j][2];
                            if (polygon.interpUV) {
                                fpolygon.vertices[j][7] = vertices[i + j][7];
                                fpolygon.vertices[j][8] = vertices[i + j][8];
                            }
                        }
                        if (visible) {
                            fpolygon.render();
                        }
                    }
                }
                // For kind 128 with 4 vertices, the first call walks i = 0..3 and its skip of 4
                // leaves out the edge ending at index 4, drawing 0-1, 1-2 and 2-3. The second
                // call, with step 4, adds the closing edge 0-3. Kind 129 draws every consecutive
                // edge, then an i to i+3 edge every two vertices.
                if (_stroke) {
                    if (shapeKind == 129) {
                        draw_lines(vertices, vertexCount - 1, 1, 1, 0);
                        draw_lines(vertices, vertexCount - 2, 3, quad_mod, 0);

                    } else {
                        draw_lines(vertices, vertexCount - 0, 1, 1, 4);
                        draw_lines(vertices, vertexCount - 2, 3, quad_mod, 0);
                    }
                }
                break;
            case 256:
            case 257:
            case 258:
                if (_fill) {
                    // Polygons are filled by the polygon object as a whole, with no per-vertex
                    // visibility test.
                    polygon.render();
                }
                if (_stroke) {
                    draw_lines(vertices, vertexCount - 1, 1, 1, 0);
                    // closing edge from the last vertex back to the first
                    svertices[0] = vertices[vertexCount - 1];
                    svertices[1] = vertices[0];
                    draw_lines(svertices, 1, 1, 1, 0);

                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the shape's lines and triangles and transforms and lights
     * its vertices. Unless z_order is set, the shape is drawn right away.
     */
    public void endShape_newgraphics() {
        // Clears the shape flag before drawing. This method builds index lists over vertices
        // vertex_start up to (but not including) vertex_end.
        shape = false;

        vertex_end = vertex_count;

        {
            // lines are skipped for alpha textures and when neither stroke nor smooth is on
            boolean lines_enabled = false;
            if (_stroke || smooth) {
                lines_enabled = true;
                // Format 4 textures draw no outlines, even when stroke or smooth is on.
                if (textureImage != null && textureImage.format == 4) {
                    lines_enabled = false;
                }
            }
            if (lines_enabled) {
                switch (shapeKind) {
                    case 16: {
                        for (int i = vertex_start; i < vertex_end; i++) {
                            // Each point becomes a zero-length line from the vertex to itself, so
                            // points go through the same line drawing as edges.
                            addLine(i, i);
                        }
                        break;
                    }
                    case 32:
                    case 33:
                    case 34: {
                        // lines_index remembers where this shape's lines begin, so the closing
                        // line of kind 34 can read its start vertex. With vertices 10 to 13, kind
                        // 33 gives 10-11, 11-12 and 12-13, kind 34 adds 13-10, and kind 32 gives
                        // 10-11 and 12-13.
                        int lines_index = lines_count;
                        int last_vertex_index = vertex_end - 1;
                        int extra_line = 0;
                        if (shapeKind == 32) {
                            extra_line = 1;
                        }
                        for (int i = vertex_start; i < last_vertex_index; i = i + 1 + extra_line) {
                            addLine(i, i + 1);
                        }
                        // close the loop back to the first vertex
                        if (shapeKind == 34) {
                            addLine(last_vertex_index, lines[lines_index][0]);
                        }
                        break;
                    }
                    case 64:
                    case 65: {
                        int last_vertex_index = vertex_end - 1;
                        // For kind 64 the extra i++ after the second edge of each triple skips the
                        // join between triangles. With vertices 0 to 5, this gives 0-1, 1-2, 3-4
                        // and 4-5. The second loop adds i to i+2 every 3 for kind 64 (0-2 and
                        // 3-5), or every 1 for kind 65.
                        for (int i = vertex_start; i < last_vertex_index; i++) {
                            addLine(i, i + 1);
                            // separate triangles are not joined to each other
                            if (shapeKind == 64 && (i - vertex_start) % 3 == 1) {
                                i++;
                            }
                        }
                        last_vertex_index = vertex_end - 2;
                        int extra_line = (shapeKind == 65 ? 1 : 3);
                        for (int i = vertex_start; i < last_vertex_index; i += extra_line) {
                            addLine(i, i + 2);
                        }
                        break;
                    }
                    case 128:
                    case 129: {
                        int last_vertex_index = vertex_end - 1;
                        // For kind 128 the skip after the third edge of each group of four leaves
                        // groups unjoined. With vertices 0 to 7, this gives 0-1, 1-2, 2-3, 4-5,
                        // 5-6 and 6-7. The second loop adds the closing edges i to i+3, here 0-3
                        // and 4-7, with a step of 2 for kind 129.
                        for (int i = vertex_start; i < last_vertex_index; i++) {
                            addLine(i, i + 1);
                            // separate quads are not joined to each other
                            if (shapeKind == 128 && (i - vertex_start) % 4 == 2) {
                                i++;
                            }
                        }
                        last_vertex_index = vertex_end - 2;
                        int extra_line = (shapeKind == 129 ? 2 : 4);
                        for (int i = vertex_start; i < last_vertex_index; i += extra_line) {
                            addLine(i, i + 3);
                        }
                        break;
                    }
                    case 256:
                    case 257:
                    case 258: {
                        // The chain runs through every vertex, and the closing edge goes from the
                        // last vertex to the first line's start vertex, which is vertex_start.
                        int lines_index = lines_count;
                        int last_vertex_index = vertex_end - 1;
                        for (int i = vertex_start; i < last_vertex_index; i++) {
                            addLine(i, i + 1);
                        }
                        addLine(last_vertex_index, lines[lines_index][0]);
                        break;
                    }
                    default:
                        break;
                }
            }
            // These branches put the screen position in slots 0 and 1 directly, while the last
            // branch only computes the model-view position into 19 to 22 and leaves projection
            // until after lighting.
            if (camera_mode == 3 && dimensions == 0) {
                // model space coordinates are used as screen coordinates
                for (int i = vertex_start; i < vertex_end; i++) {
                    vertices[i][0] = vertices[i][9];
                    vertices[i][1] = vertices[i][10];
                }
            } else if (camera_mode == 3 && dimensions == 2) {
                for (int i = vertex_start; i < vertex_end; i++) {
                    vertices[i][0] = m00 * vertices[i][9] + m01 * vertices[i][10] + m03;
                    vertices[i][1] = m10 * vertices[i][9] + m11 * vertices[i][10] + m13;
                }
            } else if (camera_mode == 2) {
                // oblique projection: x and y are offset by the depth
                for (int i = vertex_start; i < vertex_end; i++) {
                    float coords[] = vertices[i];
                    coords[0] = coords[9] - coords[11];
                    coords[1] = -coords[9] / 2f + coords[10] - coords[11] / 2f;
                    coords[2] = coords[11];//just zdepth value
                }
            } else {
                // model-view transform into slots 19..22
                for (int i = vertex_start; i < vertex_end; i++) {
                    float vtx[] = vertices[i];
                    vtx[19] = m00 * vtx[9] + m01 * vtx[10] + m02 * vtx[11] + m03;
                    vtx[20] = m10 * vtx[9] + m11 * vtx[10] + m12 * vtx[11] + m13;
                    vtx[21] = m20 * vtx[9] + m21 * vtx[10] + m22 * vtx[11] + m23;
                    vtx[22] = m30 * vtx[9] + m31 * vtx[10] + m32 * vtx[11] + m33;
                }
            }
            // without per-vertex normals the current normal goes on the first vertex
            if (!normalChanged) {
                vertices[vertex_start][16] = normalX;
                vertices[vertex_start][17] = normalY;
                vertices[vertex_start][18] = normalZ;
            }
            // verticesBackfacing is cleared for this shape's vertices, then set here with lighting
            // and fill both on, so no flag is left over from an earlier shape at the same index.
            // calc_lighting reads model coordinates 9..11, not slots 19..22.
            java.util.Arrays.fill(verticesBackfacing, vertex_start, vertex_end, false);
            if (lighting) {
                // In flat mode every vertex is lit with the normal stored on the shape's first
                // vertex, which is vertex_start here and not vertex 0.
                float[] firstVertex = vertices[vertex_start];
                for (int i = vertex_start; i < vertex_end; i++) {
                    float[] vtx = vertices[i];
                    if (normalChanged) {
                        if (_fill) {
                            // The flag is the negation of calc_lighting's result, so it is true
                            // only for a vertex found facing away from the camera while
                            // surfaceModeNormals is off.
                            verticesBackfacing[i] = !calc_lighting(
                                    vtx[3], vtx[4], vtx[5], vtx[9], vtx[10], vtx[11], // use model space vertex
                                    vtx[16], vtx[17], vtx[18],
                                    vtx, 3);
                        }
                        if (_stroke) {
                            // The stroke lighting result does not affect the backface flag.
                            calc_lighting(
                                    vtx[12], vtx[13], vtx[14], vtx[9], vtx[10], vtx[11],
                                    vtx[16], vtx[17], vtx[18],
                                    vtx, 12);
                        }
                    } else {//flat
                        if (_fill) {
                            verticesBackfacing[i] = !calc_lighting(
                                    vtx[3], vtx[4], vtx[5], vtx[9], vtx[10], vtx[11],
                                    firstVertex[16], firstVertex[17], firstVertex[18],
                                    vtx, 3);
                        }
                        if (_stroke) {
                            calc_lighting(
                                    vtx[12], vtx[13], vtx[14], vtx[9], vtx[10], vtx[11],
                                    firstVertex[16], firstVertex[17], firstVertex[18],
                                    vtx, 12);
                        }
                    }
                }
            }
            // projection of the transformed vertices into screen space
            if (camera_mode == 3 && dimensions == 3) {
                for (int i = vertex_start; i < vertex_end; i++) {
                    float[] vtx = vertices[i];
                    float v_x = p00 * vtx[19] + p01 * vtx[20] + p02 * vtx[21] + p03 * vtx[22];
                    float v_y = p10 * vtx[19] + p11 * vtx[20] + p12 * vtx[21] + p13 * vtx[22];
                    float v_z = p20 * vtx[19] + p21 * vtx[20] + p22 * vtx[21] + p23 * vtx[22];
                    float v_w = p30 * vtx[19] + p31 * vtx[20] + p32 * vtx[21] + p33 * vtx[22];
                    if (v_w != 0) {
                        v_x = v_x / v_w;
                        v_y = v_y / v_w;
                        v_z = v_z / v_w;
                    }
                    vtx[0] = width * (1 + v_x) / 2.0f;
                    vtx[1] = height * (1 + v_y) / 2.0f;
                    vtx[2] = (v_z + 1.0f) / 2.0f;
                }
            }
            // triangles are made once the vertices have the screen positions that the
            // triangulator reads
            if (_fill) {
                // Triangles reference vertices by index into the shared buffer, and drawing reads
                // the positions and colors stored above.
                switch (shapeKind) {
                    case 64:
                    case 65: {
                        int last_vertex_index = vertex_end - 2;
                        // Kind 64 steps 3 and kind 65 steps 1. With vertex_start 0 and vertex_end
                        // 5, kind 65 adds (0,1,2), (1,2,3) and (2,3,4).
                        int extra_tri = (shapeKind == 64 ? 3 : 1);
                        for (int i = vertex_start; i < last_vertex_index; i += extra_tri) {
                            addTriangle(i, i + 1, i + 2);
                        }
                        break;
                    }
                    case 128:
                    case 129: {
                        // Each quad is split along its diagonal into (i, i+1, i+2) and (i, i+2,
                        // i+3). With vertices 0 to 7, kind 128 splits the quads at 0 and 4.
                        int last_vertex_index = vertex_count - 3;
                        int extra_tri = (shapeKind == 128 ? 4 : 2);
                        for (int i = vertex_start; i < last_vertex_index; i += extra_tri) {
                            addTriangle(i, i + 1, i + 2);
                            addTriangle(i, i + 2, i + 3);
                        }
                        break;
                    }
                    case 256:
                    case 257:
                    case 258: {
                        triangulate_polygon();
                        break;
                    }
                    default:
                        break;
                }
            }
            // with z_order the shapes are drawn in endFrame()
            if (z_order) {
                return;
            }
            if (_fill) {
                // Walks every triangle in the buffer from index 0 to triangles_count, not only the
                // ones this shape added.
                for (int i = 0; i < triangles_count; i++) {
                    boolean drawit = false;

                    // A triangle is culled only when all three corners are flagged backfacing.
                    // Without lighting no flag is set, so every triangle is drawn.
                    if (verticesBackfacing[triangles[i][0]]
                            && verticesBackfacing[triangles[i][1]]
                            && verticesBackfacing[triangles[i][2]]) {
                        drawit = false;
                    } else {
                        drawit = true;
                    }

                    if (drawit) {
                        float[] p1 = vertices[triangles[i][0]];
                        float[] p2 = vertices[triangles[i][1]];
                        float[] p3 = vertices[triangles[i][2]];
                        int index = triangles[i][3];
                        // u and v come from slots 7 and 8 only when a texture image is set.
                        // Otherwise the triangle keeps whatever UV state it had.
                        if (textureImage != null) {
                            triangle.setUV(p1[7], p1[8], // u1, v1
                                    p2[7], p2[8], // u2, v2
                                    p3[7], p3[8]);
                        }
                        // colors are 3,4,5,6  rgba
                        triangle.setIntensities(
                                p1[3], p1[4], p1[5], p1[6],
                                p2[3], p2[4], p2[5], p2[6],
                                p3[3], p3[4], p3[5], p3[6]);
                        triangle.setVertices(
                                p1[0], p1[1], p1[2],
                                p2[0], p2[1], p2[2],
                                p3[0], p3[1], p3[2]);
                        triangle.setIndex(index);
                        triangle.render();
                    }
                }
            }
            if (_stroke || smooth) {
                // Like the triangle loop, this loop walks every stored line from index 0. Each
                // line uses stroke RGBA from slots 12 to 15 and the screen position from slots 0
                // to 2.
                for (int i = 0; i < lines_count; i++) {
                    int v1 = lines[i][0];
                    int v2 = lines[i][1];
                    float[] p1 = vertices[v1];
                    float[] p2 = vertices[v2];
                    int line_index = lines[i][2];
                    line.setIntensities(
                            p1[12], p1[13], p1[14], p1[15],
                            p2[12], p2[13], p2[14], p2[15]);
                    line.setVertices(
                            p1[0], p1[1], p1[2],
                            p2[0], p2[1], p2[2]);
                    line.setIndex(line_index);
                    line.draw();
                }
            }
        }
        // Resetting the kind means a later endShape without a new beginShape matches no case and
        // adds no lines or triangles.
        shapeKind = 0;
    }

    /**
     * Triangulates the polygon between vertex_start and vertex_end by ear
     * clipping.
     */
    private final void triangulate_polygon() {
        // Works on screen x and y (slots 0 and 1), so it must run after projection. vertex_order
        // holds absolute vertex indices for positions 0 to poly_size-1.
        int poly_size = vertex_end - vertex_start;
        // signed area decides the winding order
        float area = 0;
        // Shoelace sum of the projected polygon. For the square (0,0), (1,0), (1,1), (0,1) at
        // vertex_start 0, the terms are 0, 0, -1 and -1, so the area is -2 and the order is
        // reversed to 3, 2, 1, 0.
        for (int p = vertex_end - 1, q = vertex_start; q < vertex_end; p = q++) {
            area += vertices[q][0] * vertices[p][1] - vertices[p][0] * vertices[q][1];
        }
        if (0.0f < area) {
            for (int v = vertex_start; v < vertex_end; v++) {
                int i = v - vertex_start;
                vertex_order[i] = v;
            }
        } else {
            for (int v = vertex_start; v < vertex_end; v++) {
                int i = v - vertex_start;
                vertex_order[i] = (vertex_end - 1) - i;
            }
        }
        // gives up after 2 * poly_size tries without finding an ear
        int sentinel = poly_size + poly_size;
        int poly_index = poly_size - 1;
        for (int tri_count = 0; poly_size > 2;) {
            if ((sentinel--) <= 0) {
                break;
            }
            // i, poly_index and k are three consecutive positions that wrap around. With poly_size
            // 4 and poly_index 3, they become 3, 0 and 1, and the middle position 0 is the ear
            // candidate.
            int i = poly_index;
            if (poly_size <= i) {
                i = 0;
            }
            poly_index = i + 1;
            if (poly_size <= poly_index) {
                poly_index = 0;
            }
            int k = poly_index + 1;
            if (poly_size <= k) {
                k = 0;
            }
            // X is negated for all the test points, so the corner test accepts a corner only when
            // its cross product is at least 0.0001 in that mirrored space. This rejects reflex and
            // nearly collinear corners before the containment scan.
            float Qx = -vertices[vertex_order[i]][0];
            float Qy = vertices[vertex_order[i]][1];
            float Px = -vertices[vertex_order[poly_index]][0];
            float Py = vertices[vertex_order[poly_index]][1];
            float Rx = -vertices[vertex_order[k]][0];
            float Ry = vertices[vertex_order[k]][1];
            if (0.0001f > (((Px - Qx) * (Ry - Qy)) - ((Py - Qy) * (Rx - Qx)))) {
                continue;
            }
            boolean isEar = true;
            for (int j = 0; j < poly_size; j++) {
                if (j == i || j == poly_index || j == k) {
                    continue;
                }
                float Ax = -vertices[vertex_order[j]][0];
                float Ay = vertices[vertex_order[j]][1];
                // another vertex inside the triangle means it's not an ear
                if (((((Rx - Px) * (Ay - Py)) - ((Ry - Py) * (Ax - Px))) >= 0.0f)
                        && ((((Qx - Rx) * (Ay - Ry)) - ((Qy - Ry) * (Ax - Rx))) >= 0.0f)
                        && ((((Px - Qx) * (Ay - Qy)) - ((Py - Qy) * (Ax - Qx))) >= 0.0f)) {
                    isEar = false;
                }
            }
            if (isEar) {
                addTriangle(vertex_order[i], vertex_order[poly_index], vertex_order[k]);
                tri_count++;
                // remove the clipped vertex from vertex_order
                for (int s = poly_index, w = poly_index + 1; w < poly_size; s++, w++) {
                    vertex_order[s] = vertex_order[w];
                }
                poly_size--;
                sentinel = poly_size + poly_size;
            }
        }
    }

    /**
     * Sets a single pixel and its depth when inside the screen.
     */
    private final void thin_point(int X, int Y, float Z, int color) {
        // Bounds are inclusive of width1 and height1. The pixel index is row-major, so with width
        // 200, point (5, 3) is index 605.
        if (0 <= X && X <= width1 && 0 <= Y && Y <= height1) {
            int index = Y * width + X;
            pixels[index] = color;
            zbuffer[index] = Z;
        }
    }

    /**
     * Packs color components in 0..1 into an opaque ARGB int.
     */
    private static final int float_color(float R, float G, float B) {
        // Components are scaled by 255 and truncated. For example, (1, 0.5, 0) gives red 255,
        // green 127 and blue 0, packed with alpha 255.
        return 255 << 24 | ((int) (255 * R)) << 16 | ((int) (255 * G)) << 8 | ((int) (255 * B));
    }

    /**
     * Draws a point as a square of side strokeWeight centered on (x, y).
     */
    private final void thick_point(float x, float y, float Z, float R, float G, float B, float A) {
        // Only vertex 0 gets a color, and interpRGBA is turned off before the render. With
        // strokeWeight 4 at (10, 10), the corners are (8, 8), (12, 8), (12, 12) and (8, 12).
        spolygon.reset(4);
        spolygon.interpRGBA = false;
        float dx = (strokeWeight / 2.0f);
        float dy = (strokeWeight / 2.0f);
        float[] vtx = spolygon.vertices[0];
        vtx[0] = x - dx;
        vtx[1] = y - dy;
        vtx[2] = Z;
        vtx[3] = R;
        vtx[4] = G;
        vtx[5] = B;
        vtx[6] = A;
        float[] vtx1 = spolygon.vertices[1];
        vtx1[0] = x + dx;
        vtx1[1] = y - dy;
        vtx1[2] = Z;
        float[] vtx2 = spolygon.vertices[2];
        vtx2[0] = x + dx;
        vtx2[1] = y + dy;
        vtx2[2] = Z;
        float[] vtx3 = spolygon.vertices[3];
        vtx3[0] = x - dx;
        vtx3[1] = y + dy;
        vtx3[2] = Z;
        spolygon.render();
    }

    private final int thin_flat_lineClipCode(float X, float Y) {
        // Outcode with one bit per edge. With width1 and height1 at 199, point (-5, 300) gives 4 |
        // 2 = 6, and a point inside the screen gives 0.
        return ((Y < 0 ? 8 /* OUTCODE_TOP */ : 0)
                | (Y > height1 ? 4 /* OUTCODE_BOTTOM */ : 0)
                | (X < 0 ? 2 /* OUTCODE_LEFT */ : 0)
                | (X > width1 ? 1 /* OUTCODE_RIGHT */ : 0));

    }

    /**
     * Draws a line from vertices[i] to vertices[i + mod_arg] for every
     * mod-th i below vertexCount, leaving out those where (i + mod_arg) is
     * a multiple of skip (skip 0 keeps all).
     */
    private final void draw_lines(float[][] vertices, int vertexCount, int mod_arg, int mod, int skip) {
        // The strokeWeight decides the path: below 2, lines go through the line object with depth;
        // for flat shapes with a single z, through thick_flat_line; otherwise through
        // spatial_line. In every path, i steps by mod and the line runs from i to i + mod_arg.
        if (strokeWeight < 2) {
            for (int i = 0; i < vertexCount; i += mod) {
                if (skip == 0 || (i + mod_arg) % skip != 0) {
                    float v0[] = vertices[i + 0];
                    float v1[] = vertices[i + mod_arg];
                    line.reset();
                    line.setIntensities(v0[12], v0[13], v0[14], v0[15],
                            v1[12], v1[13], v1[14], v1[15]);
                    line.setVertices(v0[0], v0[1], v0[2], v1[0], v1[1], v1[2]);
                    line.draw();
                }
            }
        } else if (dimensions != 3 && unchangedZ) {
            // flat lines when all z's are the same
            if( strokeWeight < 2 && !lighting
                && !strokeChanged) {
                for ( int i = 0; i < vertexCount; i += mod) {
                    if ( skip == 0 || (i+mod_arg) % skip != 0 ) {
                        thin_flat_line( (int)vertices[i+0][0],(int) vertices[i+0][1],
                                     (int)vertices[i+mod_arg][0], (int)vertices[i+mod_arg][1]);
                    }
                }
            } else {
                // Each segment carries RGBA from slots 12 to 15 at both ends, and thick_flat_line
                // chooses between a thin line and a quad.
                for (int i = 0; i < vertexCount; i += mod) {
                    if (skip == 0 || (i + mod_arg) % skip != 0) {
                        float v0[] = vertices[i + 0];
                        float v1[] = vertices[i + mod_arg];
                        thick_flat_line(v0[0], v0[1], v0[12], v0[13], v0[14], v0[15],
                                v1[0], v1[1], v1[12], v1[13], v1[14], v1[15]);
                    }
                }
            }
        } else {
            for (int i = 0; i < vertexCount; i += mod) {
                if (skip == 0 || (i + mod_arg) % skip != 0) {
                    float v0[] = vertices[i + 0];
                    float v1[] = vertices[i + mod_arg];
                    spatial_line(v0[0], v0[1], v0[2], v0[12], v0[13], v0[14], // P0X,Y,Z
                            v1[0], v1[1], v1[2], v1[12], v1[13], v1[14]);

                }
            }
        }
    }

    /**
     * Draws a one pixel line in the stroke color between two integer
     * endpoints, clipped to the screen (Cohen-Sutherland).
     */
    private final void thin_flat_line( int P0X, int P0Y, int P1X, int P1Y) {
        int sentinel = 0, temp = 0, clipIter = 0;
        float Clip0t = 0.0f, Clip1t = 1.0f, t = 0.0f;
        int clipCode0 = thin_flat_lineClipCode(P0X, P0Y);
        int clipCode1 = thin_flat_lineClipCode(P1X, P1Y);
        // When both ends are outside the same edge, nothing can be visible and the line is dropped
        // without clipping.
        if ((clipCode0 & clipCode1) != 0) {
            return;
        }
        int clipAny = clipCode0 | clipCode1;
        if ( clipAny != 0) {
            // Bit clipIter of the outcode maps to edge clipIter + 1 of thin_flat_lineCrossing:
            // bit 1 right, 2 left, 4 bottom, 8 top. An edge the start point lies outside raises the
            // start parameter; any other edge lowers the end parameter.
            for (clipIter = 0; clipIter < 4; clipIter++) {
                if (((clipAny >> clipIter) % 2) == 1) {
                    t = thin_flat_lineCrossing(P0X, P0Y, P1X, P1Y, clipIter + 1);
                    if (((clipCode0 >> clipIter) % 2) == 1) {
                        Clip0t = Math.max(t, Clip0t);
                    } else {
                        Clip1t = Math.min(t, Clip1t);
                    }
                }
            }
            // An empty parameter interval means the line misses the screen. For example, from
            // (-10, 50) to (90, 50) with width1 199, only the left bit is set, t = 10/100 = 0.1,
            // and the start moves to x = 0.
            if (Clip0t > Clip1t) {
                return;
            }
            // else calculate the real endpoint
            int X0 = (int) (P0X + Clip0t * (P1X - P0X));
            int Y0 = (int) (P0Y + Clip0t * (P1Y - P0Y));
            int X1 = (int) (P0X + Clip1t * (P1X - P0X));
            int Y1 = (int) (P0Y + Clip1t * (P1Y - P0Y));
            P0X = X0;
            P1X = X1;
            P0Y = Y0;
            P1Y = Y1;
        }
        // Swapping makes dx the change along the major axis and dy the change along the minor
        // axis, so each step advances one pixel along the longer direction.
        boolean steep = false;
        int dy = P1Y-P0Y;
        int dx = P1X-P0X;
        if (Math.abs(dy) > Math.abs(dx)) {
            int swap = dy;
            dy = dx;
            dx = swap;
            steep = true;
        }
        // 16.16 fixed point slope
        int sloperat;
        if( dx == 0 ) {
            sloperat = 0;
        } else {
            // Minor-axis change per major step in 16.16 fixed point. For example, dy 3 and dx 10
            // give (3 << 16) / 10 = 19660, about 0.3 of a pixel.
            sloperat= (dy<<16)/dx;
        }
        if (P0X == P1X) {
            // Vertical lines walk down the pixel array one row (width entries) at a time from the
            // smaller y.
            if (P0Y > P1Y) {
                temp = P0Y;
                P0Y = P1Y;
                P1Y = temp;
            }
            // tmp pixel index
            int vpix = P0Y*width + P0X;
            for (int y = P0Y; y <= P1Y; y++) {
                thin_pointAtIndex (vpix, 0, stroke);
                vpix+=width;
            }
            return;
        } else if (P0Y == P1Y) {
            // Horizontal lines walk consecutive indices from the smaller x.
            if (P0X > P1X) {
                temp = P0X;
                P0X = P1X;
                P1X = temp;
            }
            // tmp pixel index
            int vpix = P0Y*width + P0X;
            for (int x = P0X; x <= P1X; x++) {
                thin_pointAtIndex ( vpix++, 0, stroke );
            }
            return;
        } else {
            if ( steep ) {
                if ( dx > 0 ) {
                    // The minor coordinate starts at P0X << 16 plus 32768, half a pixel, so
                    // shifting right by 16 rounds to the nearest pixel. When the major change is
                    // negative, the loop walks backward and subtracts the slope. Since sloperat
                    // already has the sign of dy/dx, the minor coordinate still moves by dy in
                    // total.
                    for ( sentinel = P0Y+dx, temp = 32768 + (P0X << 16); P0Y <= sentinel; P0Y++ ) {
                        thin_pointAt ( temp >> 16, P0Y, 0, stroke);
                        temp+=sloperat;
                    }
                }
                else {
                    for ( sentinel = P0Y+dx, temp = 32768 + (P0X << 16); P0Y >= sentinel; P0Y-- ) {
                        thin_pointAt ( temp >> 16, P0Y, 0, stroke);
                        temp-=sloperat;
                    }
                }
                return;
            } else {
                if ( dx > 0 ) {
                    for ( sentinel = P0X+dx, temp = 32768 + (P0Y << 16); P0X <= sentinel; P0X++ ) {
                        thin_pointAt( P0X, temp >> 16, 0, stroke);
                        temp+=sloperat;
                    }
                } else {
                    for ( sentinel = P0X+dx, temp = 32768 + (P0Y << 16); P0X >= sentinel; P0X-- ) {
                        thin_pointAt( P0X, temp >> 16, 0, stroke);
                        temp-=sloperat;
                    }
                }
                return;
            }
        }
    }
    
  /**
   * LINE CLIPPER SUPPORT
   */
    private final void thin_pointAt( int X, int Y, float Z, int color ) {
         // Unlike thin_point this does no bounds check. Its caller, thin_flat_line, clips the
         // endpoints to the screen before drawing.
         int index = Y*width + X;
         pixels[index] = color;
        zbuffer[index] = Z;
     }
     private final void thin_pointAtIndex( int index, float Z, int color ) {
          pixels[index] = color;
         zbuffer[index] = Z;
      }


    /**
     * Draws a line of width strokeWeight as a quad with interpolated depth,
     * or as a thin flat line when the color doesn't change and the stroke
     * is thin.
     */
    private final void spatial_line ( float P0X, float P0Y, float P0Z, float R0, float G0, float B0,
          float P1X, float P1Y, float P1Z, float R1, float G1, float B1 ) {
        // Color is interpolated only when the two ends differ. A single-color line goes to
        // try_thin_flat_line first.
        spolygon.interpRGBA = (R0 != R1 || G0 != G1 || B0 != B1);
        // With one color along the line and a stroke under 2, try_thin_flat_line draws it as a
        // one-pixel line and nothing more is done here.
        if ( !spolygon.interpRGBA &&
            try_thin_flat_line( P0X, P0Y, P1X, P1Y, R0, G0, B0 )) {
                return;
         }
         spolygon.interpZ = true;
         // 1) Compute the line offset information
         float dx = P1X-P0X + 0.0001f;
         float dy = P1Y-P0Y + 0.0001f;
         float d = sqrt(((dx*dx)) + ((dy*dy)));
         // 2) Compute the line vertex information
         float sc = strokeWeight / d;
         float dxw = sc * dy;// swap x and y data to construct an orthogonal vector
         float dyw = sc * dx;//
         // 3) Load the quad
         spolygon.reset(4);
         float[] vtx = spolygon.vertices[0];
         vtx[0] =P0X+dxw;vtx[1] =P0Y-dyw;
         vtx[2] = P0Z; vtx[3]=R0;vtx[4]=G0;vtx[5]=B0;
         vtx = spolygon.vertices[1];
         vtx[0] = P0X-dxw; vtx[1] =P0Y+dyw;
         vtx[2] = P0Z; vtx[3]=R0;vtx[4]=G0;vtx[5]=B0;
         vtx = spolygon.vertices[2];
         vtx[0] = P1X-dxw; vtx[1] =P1Y+dyw;
         vtx[2] = P1Z; vtx[3]=R1;vtx[4]=G1;vtx[5]=B1;
         vtx = spolygon.vertices[3];
         vtx[0] = P1X+dxw; vtx[1] =P1Y-dyw;
         vtx[2] = P1Z; vtx[3]=R1;vtx[4]=G1;vtx[5]=B1;
         spolygon.render();
    }

    private final float sqrt(float f) {
        return (float) Math.sqrt(f);
    }

    /**
     * Draws the line as a one pixel line in the given color when the stroke
     * is thinner than 2 and optimized strokes aren't disabled.
     * Returns true when the line was drawn.
     */
    private final boolean try_thin_flat_line(float x0, float y0, float x1, float y1, float R0, float G0, float B0) {
        // The stroke field is swapped for the packed line color only for the duration of the call,
        // because thin_flat_line draws with stroke. Restoring it keeps the caller's stroke for
        // later drawing. hints[0] turns this shortcut off.
        if ( strokeWeight < 2.0f && !hints[0] ) {
                int tempStroke = stroke;
                stroke = float_color( R0, G0, B0 );
                thin_flat_line( (int) x0, (int) y0, (int) x1, (int) y1 );
                stroke = tempStroke;
                return true;
         }
         return false;
    }
     /**
     * Returns the line parameter where the line crosses an edge:
     * 1) right, 2) left, 3) bottom, 4) top.
     */
    private final float thin_flat_lineCrossing( float P0X, float P0Y, float P1X, float P1Y, int Edge ) {
        // Returns the fraction along P0 to P1 where the edge is reached. For example, with width1
        // 199, P0X 100 and P1X 300, the right edge gives 99/200 = 0.495. Only edges that exactly
        // one endpoint lies outside are passed in, so the divisor is nonzero there.
        switch ( Edge ) {
              case 1: return (width1-P0X) / ( P1X-P0X);
              case 2: return (-P0X)  / ( P1X-P0X );
              case 3: return (height1-P0Y) / ( P1Y-P0Y);
              case 4: return(-P0Y) / ( P1Y-P0Y);
              default: return -1.0f;
        }
    }

    /**
     * A version of lookat that doesn't reset the matrix.<br><br>
     * Points the camera from the eye location at the target location,
     * using the given "up" direction vector, and remembers the eye
     * location for lighting.
     */
    public void lookat ( float camX, float camY, float camZ,
		          float centerX, float centerY, float centerZ,
		          float upx, float upy, float upz ) {
        // The eye point is stored before the matrix is changed, so calc_lighting measures view
        // vectors from the same position the camera looks from.
        camLocX = camX;
        camLocY = camY;
        camLocZ = camZ;
        // viewing direction, from target to eye
        float v0x = camLocX - centerX;
        float v0y = camLocY - centerY;
        float v0z = camLocZ - centerZ;
        float norm0 = sqrt((v0x*v0x) + (v0y*v0y) + (v0z*v0z));
        if (norm0 != 0) {
            v0x /= norm0;
            v0y /= norm0;
            v0z /= norm0;
        }
        float v1x = upx;
        float v1y = upy;
        float v1z = upz;
        // cross product
        float v2x = v1y * v0z - v1z * v0y;
        float v2y = -v1x * v0z + v1z * v0x;
        float v2z = v1x * v0y - v1y * v0x;
        // cross product
        float v1x0 = v0y * v2z - v0z * v2y;
        float v1y0 = -v0x * v2z + v0z * v2x;
        float v1z0 = v0x * v2y - v0y * v2x;
        float norm1 = sqrt((v2x*v2x) + (v2y*v2y) + (v2z*v2z));
        if (norm1 != 0) {
            v2x /= norm1;
            v2y /= norm1;
            v2z /= norm1;
        }
        float norm2 = sqrt((v1x0*v1x0) + (v1y0*v1y0) + (v1z0*v1z0));
        if (norm2 != 0) {
            v1x0 /= norm2;
            v1y0 /= norm2;
            v1z0 /= norm2;
        }
        // The rows hold the sideways, up and viewing axes. The translate that follows, by the
        // negated eye position, moves the eye to the origin.
        applyMatrix(v2x, v2y, v2z, 0,
                v1x0, v1y0, v1z0, 0,
                v0x, v0y, v0z, 0,
                0, 0, 0, 1);
        translate(-camLocX, -camLocY, -camLocZ);
    }

    /**
     * Counts calls where calc_lighting skipped diffuse lighting because the vertex faced too far
     * from the camera. initFields sets it to zero.
     */
    long backfacingCount;

    /**
     * Lights the color (r0, g0, b0) of the vertex (x0, y0, z0) with the
     * normal (nx0, ny0, nz0) and stores the result in nv[n..n+2].
     * Returns false when the normal faces away from the camera, unless
     * surfaceModeNormals is set.
     */
    private final boolean calc_lighting(float r0, float g0, float b0, float x0, float y0, float z0,
            float nx0, float ny0, float nz0, float[] nv, int n) {
        // Without lighting, the color passes through unchanged and the vertex always counts as
        // front-facing.
        if (!lighting) {
            nv[n + 0] = r0;
            nv[n + 1] = g0;
            nv[n + 2] = b0;
            return true;
        }
        float m = mag(nx0, ny0, nz0);
        if (m != 0) {
            nx0 /= m;
            ny0 /= m;
            nz0 /= m;
        }
        float R0 = 0, G0 = 0, B0 = 0;
        boolean backface = false;
        // normal transformed by normMat, vertex by the model matrix
        float nx1 = (normMat.m00 * nx0 + normMat.m10 * ny0 + normMat.m20 * nz0) + normMat.m30;
        float ny1 = (normMat.m01 * nx0 + normMat.m11 * ny0 + normMat.m21 * nz0) + normMat.m31;
        float nz1 = (normMat.m02 * nx0 + normMat.m12 * ny0 + normMat.m22 * nz0) + normMat.m32;
        float vx = (m00 * x0 + m01 * y0 + m02 * z0 + m03);
        float vy = (m10 * x0 + m11 * y0 + m12 * z0 + m13);
        float vz = (m20 * x0 + m21 * y0 + m22 * z0 + m23);
        // vector from the vertex to the camera
        float ex3d = camLocX - vx;
        float ey3d = camLocY - vy;
        float ez3d = camLocZ - vz;
        // The sign of the dot product with the vector to the eye decides facing: negative means
        // the normal points away. With surfaceModeNormals the normal is flipped so the vertex is
        // lit as if facing the camera.
        float d = (nx1 * ex3d + ny1 * ey3d + nz1 * ez3d);
        if (d < 0) {
            backface = true;
            if ( surfaceModeNormals ) {
                nx1 = -nx1;
                ny1 = -ny1;
                nz1 = -nz1;
             }
        }
        // Without surfaceModeNormals, the vertex gets diffuse light when the cosine between its
        // unit normal and the view vector is above -0.5, up to 120 degrees. At d = -0.3 the vertex
        // is lit, but it is still reported as backfacing.
        boolean lit = surfaceModeNormals;
        if ( !surfaceModeNormals ) {
            m = mag(nx1, ny1, nz1);
            if ( m != 0 ) {
                nx1 /= m;
                ny1 /= m;
                nz1 /= m;
            }
            m = mag(ex3d, ey3d, ez3d);
            if ( m != 0 ) {
                ex3d /= m;
                ey3d /= m;
                ez3d /= m;
            }
            d = (nx1 * ex3d + ny1 * ey3d + nz1 * ez3d);
            lit = d > -0.5;
        }
        if ( lit ) {
            // diffuse light from each light that is on (0 is the ambient light)
            for ( int i=1;i<10;i++ ) {
               if (lightKind[i] != 0 ) {
                    float lx = (lightX[i] - vx);
                    float ly = (lightY[i] - vy);
                    float lz = (lightZ[i] - vz);
                    m = mag( lx,ly,lz );
                    if ( m != 0 ) {
                        lx /= m;
                        ly /= m;
                        lz /= m;
                    }
                    // cosine of the angle between the light direction and the normal
                    d = (nx1 * lx + ny1 * ly + nz1 * lz);
                     if ( d > 0 ) {
                        R0+= lightR[i] * d;
                        G0+= lightG[i] * d;
                        B0+= lightB[i] * d;
                    }
                }
            }
        } else {
            backfacingCount++;
        }
        // ambient plus the diffuse light scaled by the surface color, clamped to 1
        nv[n + 0] = lightR[0] + r0 * R0;
        nv[n + 1] = lightG[0] + g0 * G0;
        nv[n + 2] = lightB[0] + b0 * B0;
        if (nv[n + 0] > 1) {
            nv[n + 0] = 1;
        }
        if (nv[n + 1] > 1) {
            nv[n + 1] = 1;
        }
        if (nv[n + 2] > 1) {
            nv[n + 2] = 1;
        }
        // The result is false only for a backfacing vertex when surfaceModeNormals is off. Lit
        // colors are written to nv even then.
        return !backface || surfaceModeNormals;
    }

    /**
     * Draws a flat line of width strokeWeight as a quad, or as a thin flat
     * line when the color doesn't change and the stroke is thin.
     */
    private final void thick_flat_line( float P0X, float P0Y, float R0, float G0, float B0, float A0,
             float P1X, float P1Y, float R1, float G1, float B1, float A1 ) {
        // Unlike spatial_line, alpha is compared as well, and depth is not interpolated, since
        // flat lines carry no z.
        spolygon.interpRGBA = (R0 != R1 || G0 != G1 || B0 != B1 || A0 != A1);
        spolygon.interpZ = false;
        if ( !spolygon.interpRGBA &&
              try_thin_flat_line( P0X, P0Y, P1X, P1Y, R0, G0, B0 )) {
              return;
        }
        // Same quad construction as spatial_line: an offset of strokeWeight on each side of the
        // line, with the 0.0001 keeping d nonzero.
        float dx = P1X-P0X+0.0001f;
        float dy = P1Y-P0Y+0.0001f;
        float d = sqrt(((dx*dx)) + ((dy*dy)));
        float sc = (strokeWeight)/d;
        float dxw = sc * dy ;
        float dyw = sc * dx ;
        spolygon.reset(4);
        float[] vtx=spolygon.vertices[0];
        vtx[0] = P0X+dxw; vtx[1]=P0Y-dyw; vtx[3]=R0;vtx[4]=G0;vtx[5]=B0;vtx[6]=A0;
        vtx = spolygon.vertices[1];
        vtx[0] = P0X-dxw; vtx[1]=P0Y+dyw; vtx[3]=R0;vtx[4]=G0;vtx[5]=B0;vtx[6]=A0;
        vtx = spolygon.vertices[2];
        vtx[0] = P1X-dxw; vtx[1]=P1Y+dyw; vtx[3]=R1;vtx[4]=G1;vtx[5]=B1;vtx[6]=A1;
        vtx = spolygon.vertices[3];
        vtx[0] = P1X+dxw; vtx[1]=P1Y-dyw; vtx[3]=R1;vtx[4]=G1;vtx[5]=B1;vtx[6]=A1;
        spolygon.render();
    }
    /**
     * Float wrappers over Math used by the Matrix rotations through MultiGraphics.this.
     */
    private final float sin(float d) {
        return ((float)Math.sin(d));
    }
    private final float cos(float d) {
        return ((float)Math.cos(d));
    }
    private final float tan(float d) {
        return ((float)Math.tan(d));
    }

    public void triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Drawn as a kind 64 shape of three 2D vertices, so it goes through endShape like any user
        // shape.
        beginShape(64);
        vertex(x1,y1);
        vertex(x2,y2);
        vertex(x3,y3);
        endShape();
    }

    public void quad(float x1, float y1, float x2, float y2,
            float x3, float y3, float x4, float y4) {

         // Drawn as a kind 128 shape of four 2D vertices, which endShape fills as one quad.
         beginShape(128);
         vertex(x1,y1);
         vertex(x2,y2);
         vertex(x3,y3);
         vertex(x4,y4);
         endShape();
     }
    public void ellipse(float x, float y, float w, float h) {
        // Afterwards (x, y) is the center and w, h are the radii. Mode 0 takes a corner and size,
        // so (10, 20, 40, 60) becomes center (30, 50) with radii 20 and 30. Mode 3 takes a center
        // and size, and mode 1 two corners, so (10, 110, 50, 150) becomes center (30, 130) with
        // radii 20. Other modes use the values as given.
        switch (ellipse_mode) {
            case 1:
                w -= x;
                h -= y;
                x += (w /= 2.0f);
                y += (h /= 2.0f);
                break;
            case 3:
                w /= 2.0f;
                h /= 2.0f;
                break;
            case 0:
                x += (w /= 2.0f);
                y += (h /= 2.0f);
                break;
            default:
                break;
        }
        // The vertex count grows with the square root of the radii sum. For example, radii 20 and
        // 20 give 4 + 6.32 * 3 = 22.97, truncated to 22.
        int number_points_per_ellipse = (int) (4 + (Math.sqrt(w + h)) * 3);
        boolean plainStyle = (!lighting && !smooth && strokeWeight == 1.0f
                && !fill_alpha && !stroke_alpha);
        // Unscaled means either dimensions is 0, or dimensions is 2 with m00 and m11 both exactly
        // 1. Only a plain-styled ellipse in unscaled space goes to the superclass.
        boolean ellipseIsInUnscaledSpace = ( dimensions == 0 || ( dimensions == 2 && m00 == m11 && m00 == 1.0f ));
        if ( !plainStyle || !ellipseIsInUnscaledSpace ) {
            // approximate the ellipse with a polygon
            float delta = 360.0f / number_points_per_ellipse;
            float a1 = 0;
            beginShape(256);
            for ( int i = 0; i < number_points_per_ellipse; i++) {
                vertex( x + (cosLUT[(int) (a1)] * w),     y +(sinLUT[(int) (a1)] * h));
                a1 += delta;
            }
            // Without hints[2], the first point is repeated to close the outline. With hints[2],
            // endShape_newgraphics adds the closing line for kind 256 itself.
            if ( !hints[2] ) {
                vertex( x + (cosLUT[0] * w),     y +(sinLUT[0] * h));
            }
            endShape();
        } else {
            super.ellipse( x, y, w, h );
        }
    }

    public void rect(float x1, float y1, float x2, float y2) {
        // Turns the arguments into two corners. Mode 0 (10, 20, 30, 40) gives (10, 20) to (40,
        // 60). Mode 2 treats x2 and y2 as half sizes around a center, so (50, 50, 10, 20) gives
        // (40, 30) to (60, 70). Mode 3 treats them as full sizes, so the same values give (45, 40)
        // to (55, 60).
        switch (rect_mode) {
            case 0:
                x2 += x1;
                y2 += y1;
                break;
            case 2:
            {
                float rw = x2;
                float rh = y2;
                x2 = x1 + rw;
                y2 = y1 + rh;
                x1 -= rw;
                y1 -= rh;
                break;
            }
            case 3:
            {
                float rw = x2 / 2.0f;
                float rh = y2 / 2.0f;
                x2 = x1 + rw;
                y2 = y1 + rh;
                x1 -= rw;
                y1 -= rh;
                break;
            }
            default:
                break;
        }
	// Only the unlit, opaque case with dimensions 0 uses the superclass fill. Every other case
	// becomes a kind 128 quad with normal (0, 0, 1), so lighting has a normal to use.
	if ( dimensions == 0 && !lighting && !fill_alpha ) {
	   super.rect(x1,y1,x2,y2);
	} else {
	 beginShape(128);
         normal(0,0,1);
         vertex(x1,y1);
         vertex(x2,y1);
         vertex(x2,y2);
         vertex(x1, y2);
	 normal(0,0,1);
         endShape();
	}
    }
    public void endFrame() {
        // with z_order the shapes collected during the frame are drawn here
        if (hints[2] && z_order) {
            for (int i = 0; i < triangles_count; i++) {
                boolean drawit = false;
                if (verticesBackfacing[triangles[i][0]]
                        && verticesBackfacing[triangles[i][1]]
                        && verticesBackfacing[triangles[i][2]]) {
                    drawit = false;
                } else {
                    drawit = true;
                }
                if (drawit) {
                    float[] p1 = vertices[triangles[i][0]];
                    float[] p2 = vertices[triangles[i][1]];
                    float[] p3 = vertices[triangles[i][2]];
                    int tex_index = triangles[i][4];
                    int index = triangles[i][3];
                    triangle.reset();
                    // A texture index of -1 means the triangle has none. Otherwise the stored
                    // texture and the UVs from slots 7 and 8 are applied.
                    if (tex_index > -1 && textures[tex_index] != null) {
                        triangle.setTexture(textures[tex_index]);
                        triangle.setUV(p1[7], p1[8], // u1, v1
                                p2[7], p2[8], // u2, v2
                                p3[7], p3[8] );
                    }
                    // colors are 3,4,5,6  rgba
                    // equal colors are nudged apart so a forced triangle is still gouraud shaded
                    if ( forceGouraudTriangle[i] &&
                        p1[3] == p2[3] && p2[3] == p3[3] &&
                        p1[4] == p2[4] && p2[4] == p3[4] &&
                        p1[5] == p2[5] && p2[5] == p3[5] ) {
                        // The 0.01 is added to the stored red of the first corner, so the change
                        // stays in the vertex buffer and is seen by any later triangle sharing
                        // that vertex.
                        p1[3] += 0.01;
                    }
                    triangle.setIntensities(p1[3], p1[4], p1[5], p1[6],
                            p2[3], p2[4], p2[5], p2[6],
                            p3[3], p3[4], p3[5], p3[6]);

                    triangle.setVertices(p1[0], p1[1], p1[2],
                            p2[0], p2[1], p2[2],
                            p3[0], p3[1], p3[2]);
                    triangle.setIndex(index);
                    triangle.render();
                }
            }
            // Lines draw after every triangle, using stroke RGBA from slots 12 to 15 and the
            // screen position from slots 0 to 2.
            for (int i = 0; i < lines_count; i++) {
                int v1 = lines[i][0];
                int v2 = lines[i][1];
                float[] p1 = vertices[v1];
                float[] p2 = vertices[v2];
                int index = lines[i][2];
                line.reset();
                line.setIntensities(p1[12], p1[13], p1[14], p1[15],
                        p2[12], p2[13], p2[14], p2[15]);

                line.setVertices(p1[0], p1[1], p1[2],
                        p2[0], p2[1], p2[2]);
                line.setIndex(index);
                line.draw();
            }
        }
    }

    private final void initFields() {
       surfaceModeNormals = false;
       // The starting capacities are 512 vertex flags and 256 triangle flags. resizeBackfacing and
       // addTriangle double them when hints[2] is set.
       verticesBackfacing = new boolean[ 256 * 2];
       // forced gouraud table
        forceGouraudTriangle = new boolean[(256)];
        backfacingCount = 0;
   }

   /**
         * Constructor for the MultiGraphics object.
         */
        public MultiGraphics(int w, int h) {
            // The flag arrays and normMat must exist before resize and defaults run, since those
            // superclass calls may reach overridden methods here.
            initFields();
            normMat = new Matrix();
            resize(w, h);
            defaults();
        }


 /**
  * Row-major 4x4 matrix, where mRC is row R and column C. applyMatrix multiplies on the right and
  * preApplyMatrix on the left, and push and pop save and restore all 16 values.
  */
 public class Matrix {

        /**
         * Maximum number of saved matrices. The stack array is allocated with this many 4x4 slots.
         */
        final int STACK_DEPTH = 32;
        float m00, m01, m02, m03;
        float m10, m11, m12, m13;
        float m20, m21, m22, m23;
        float m30, m31, m32,m33;
        float[][][] stack;
        int stackPointer;

        void reset() {
            set( 1, 0, 0, 0,
                 0, 1, 0, 0,
                 0, 0, 1, 0,
                 0, 0, 0, 1);

             stackPointer = 0;
        }

       void push() {
            // A push on a full stack (32 entries) is silently ignored, as is a pop on an empty
            // one, so unbalanced calls never throw.
            if (stackPointer == STACK_DEPTH) {
                return;
            }
            stack[stackPointer][0][0] = m00;
            stack[stackPointer][0][1] = m01;
            stack[stackPointer][0][2] = m02;
            stack[stackPointer][0][3] = m03;
            stack[stackPointer][1][0] = m10;
            stack[stackPointer][1][1] = m11;
            stack[stackPointer][1][2] = m12;
            stack[stackPointer][1][3] = m13;
            stack[stackPointer][2][0] = m20;
            stack[stackPointer][2][1] = m21;
            stack[stackPointer][2][2] = m22;
            stack[stackPointer][2][3] = m23;
            stack[stackPointer][3][0] = m30;
            stack[stackPointer][3][1] = m31;
            stack[stackPointer][3][2] = m32;
            stack[stackPointer][3][3] = m33;
            stackPointer++;
        }

        void pop() {
            if (stackPointer == 0) {
                return;
            }
            stackPointer--;
            m00 = stack[stackPointer][0][0];
            m01 = stack[stackPointer][0][1];
            m02 = stack[stackPointer][0][2];
            m03 = stack[stackPointer][0][3];
            m10 = stack[stackPointer][1][0];
            m11 = stack[stackPointer][1][1];
            m12 = stack[stackPointer][1][2];
            m13 = stack[stackPointer][1][3];
            m20 = stack[stackPointer][2][0];
            m21 = stack[stackPointer][2][1];
            m22 = stack[stackPointer][2][2];
            m23 = stack[stackPointer][2][3];
            m30 = stack[stackPointer][3][0];
            m31 = stack[stackPointer][3][1];
            m32 = stack[stackPointer][3][2];
            m33 = stack[stackPointer][3][3];
        }

        void set( float n00, float n01, float n02, float n03,
                float n10, float n11, float n12, float n13,
                float n20, float n21, float n22, float n23,
                float n30, float n31, float n32, float n33) {
            m00 = n00; m01 = n01; m02 = n02; m03 = n03;
            m10 = n10; m11 = n11; m12 = n12; m13 = n13;
            m20 = n20; m21 = n21; m22 = n22; m23 = n23;
            m30 = n30; m31 = n31; m32 = n32; m33 = n33;
        }

        public void translate(float x, float y) {
            translate(x, y, 0);
        }

        public void invTranslate(float x, float y) {
            invTranslate(x, y, 0);
        }

        public void translate(float x, float y, float z) {
            // Right-multiplies by a translation, adding x times column 0, y times column 1 and z
            // times column 2 into column 3. From identity, translate(5, 0, 0) sets m03 to 5.
            m03 += x * m00 + y * m01 + z * m02;
            m13 += x * m10 + y * m11 + z * m12;
            m23 += x * m20 + y * m21 + z * m22;
            m33 += x * m30 + y * m31 + z * m32;
        }

        public void invTranslate(float x, float y, float z) {
            // Left-multiplies by the opposite translation. Since (M T)^-1 = T^-1 M^-1, calling
            // invTranslate on an inverse copy after translate on M keeps that copy equal to M's
            // inverse.
            preApplyMatrix( 1, 0, 0,-x,
                            0, 1, 0,-y,
                            0, 0, 1,-z,
                            0, 0, 0, 1 );
        }

        public void rotateX(float angle) {
            float cos = MultiGraphics.this.cos(angle);
            float sin = MultiGraphics.this.sin(angle);
            // Standard rotation about x by angle radians, multiplied on the right. Each inv
            // version uses -angle and multiplies on the left, so the inverse stays in step.
            applyMatrix( 1,   0,    0, 0,
                0, cos,-sin, 0,
                     0, sin, cos, 0,
                     0,   0,    0, 1);
        }

        public void invRotateX(float angle) {
            float cos = MultiGraphics.this.cos(-angle);
            float sin = MultiGraphics.this.sin(-angle);
            preApplyMatrix(1,    0,    0, 0,
                           0, cos,-sin, 0,
                           0, sin, cos, 0,
                           0,   0,    0, 1);
        }


        public void rotateY(float angle) {
            float cos = MultiGraphics.this.cos(angle);
            float sin = MultiGraphics.this.sin(angle);
            applyMatrix( cos, 0, sin, 0,
                   0,   1,  0, 0,
                -sin, 0, cos, 0,
                   0,   0,    0, 1);
        }

        public void invRotateY(float angle) {
            float cos = MultiGraphics.this.cos(-angle);
            float sin = MultiGraphics.this.sin(-angle);
            preApplyMatrix( cos, 0, sin, 0,
                   0,   1,  0, 0,
                   -sin, 0, cos, 0,
                   0,   0,    0, 1);
        }


        public void rotate(float angle) {
            rotateZ(angle);
        }

        public void invRotate(float angle) {
            invRotateZ(angle);
        }

        public void rotateZ(float angle) {
            float cos = MultiGraphics.this.cos(angle);
            float sin = MultiGraphics.this.sin(angle);
            applyMatrix( cos, -sin, 0, 0,
                   sin, cos,   0, 0,
                      0,   0,    1, 0,
                      0,   0,    0, 1);
        }

        public void invRotateZ(float angle) {
            float cos = MultiGraphics.this.cos(-angle);
            float sin = MultiGraphics.this.sin(-angle);
            preApplyMatrix( cos, -sin, 0, 0,
                    sin, cos,   0, 0,
                      0,   0,    1, 0,
                      0,   0,    0, 1);
        }

        public void rotate(float angle, float v0, float v1, float v2) {
            float c = MultiGraphics.this.cos(angle);
            float s = MultiGraphics.this.sin(angle);
            float t = 1.0f - c;
            // Axis-angle rotation matrix with c = cos, s = sin and t = 1 - c. It is a pure
            // rotation only when (v0, v1, v2) has unit length, and the axis is not normalized
            // here.
            applyMatrix(c + t * v0 * v0, t * v0 * v1 - s * v2, t * v0 * v2 + s * v1, 0,
                    t * v0 * v1 + s * v2, c + t * v1 * v1, t * v1 * v2 - s * v0, 0,
                    t * v0 * v2 - s * v1, t * v1 * v2 + s * v0, c + t * v2 * v2, 0,
                    0, 0, 0, 1);
        }

        public void invRotate(float angle, float v0, float v1, float v2) {
            float c = MultiGraphics.this.cos(-angle);
            float s = MultiGraphics.this.sin(-angle);
            float t = 1.0f - c;
            preApplyMatrix(c + t * v0 * v0, t * v0 * v1 - s * v2, t * v0 * v2 + s * v1, 0,
                    t * v0 * v1 + s * v2, c + t * v1 * v1, t * v1 * v2 - s * v0, 0,
                    t * v0 * v2 - s * v1, t * v1 * v2 + s * v0, c + t * v2 * v2, 0,
                    0, 0, 0, 1);
        }


        public void scale(float s) {
            applyMatrix( s,   0,    0, 0,
                         0,   s,    0, 0,
                         0,   0,    s, 0,
                         0,   0,    0, 1);

        }

        public void invScale(float s) {
            // Divides by the scale factor, so a zero scale fills the diagonal with infinities.
            preApplyMatrix( 1/s,   0,    0, 0,
                            0,   1/s,    0, 0,
                            0,   0,    1/s, 0,
                            0,   0,    0, 1);
        }


        public void scale(float sx, float sy) {
            applyMatrix( sx,   0,  0, 0,
                      0,  sy,  0, 0,
                      0,   0,  1, 0,
                      0,   0,  0, 1);
        }

        public void invScale(float sx, float sy) {
            preApplyMatrix( 1/sx,   0,  0, 0,
                         0,  1/sy,  0, 0,
                         0,   0,  1, 0,
                         0,   0,  0, 1);
        }


        public void scale(float sx, float sy, float sz) {
            applyMatrix( sx,   0,  0, 0,
                          0,  sy,  0, 0,
                          0,   0, sz, 0,
                          0,   0,  0, 1);
        }

        public void invScale(float sx, float sy, float sz) {
            preApplyMatrix( 1/sx,    0,    0, 0,
                            0,  1/sy,    0, 0,
                            0,    0,  1/sz, 0,
                            0,    0,     0, 1);
        }

        public void transform(  float n00, float n01, float n02, float n03,
                                float n10, float n11, float n12, float n13,
                                float n20, float n21, float n22, float n23,
                                float n30, float n31, float n32, float n33) {
            // Same as applyMatrix, multiplying this matrix on the right.
            applyMatrix(n00, n01, n02, n03, n10, n11, n12, n13, n20, n21, n22, n23, n30, n31, n32, n33);
        }



        /**
         * Multiplies the given matrix by this one (given * this).
         */
        public void preApplyMatrix( float n00, float n01, float n02, float n03,
                                    float n10, float n11, float n12, float n13,
                                    float n20, float n21, float n22, float n23,
                                    float n30, float n31, float n32, float n33 ) {
            // All sixteen results are computed before any field is assigned, so every product
            // reads the old values.
            float r00 = n00 * m00 + n01 * m10 + n02 * m20 + n03 * m30;
            float r01 = n00 * m01 + n01 * m11 + n02 * m21 + n03 * m31;
            float r02 = n00 * m02 + n01 * m12 + n02 * m22 + n03 * m32;
            float r03 = n00 * m03 + n01 * m13 + n02 * m23 + n03 * m33;
            float r10 = n10 * m00 + n11 * m10 + n12 * m20 + n13 * m30;
            float r11 = n10 * m01 + n11 * m11 + n12 * m21 + n13 * m31;
            float r12 = n10 * m02 + n11 * m12 + n12 * m22 + n13 * m32;
            float r13 = n10 * m03 + n11 * m13 + n12 * m23 + n13 * m33;
            float r20 = n20 * m00 + n21 * m10 + n22 * m20 + n23 * m30;
            float r21 = n20 * m01 + n21 * m11 + n22 * m21 + n23 * m31;
            float r22 = n20 * m02 + n21 * m12 + n22 * m22 + n23 * m32;
            float r23 = n20 * m03 + n21 * m13 + n22 * m23 + n23 * m33;
            float r30 = n30 * m00 + n31 * m10 + n32 * m20 + n33 * m30;
            float r31 = n30 * m01 + n31 * m11 + n32 * m21 + n33 * m31;
            float r32 = n30 * m02 + n31 * m12 + n32 * m22 + n33 * m32;
            float r33 = n30 * m03 + n31 * m13 + n32 * m23 + n33 * m33;
            m00 = r00; m01 = r01; m02 = r02; m03 = r03;
            m10 = r10;  m11 = r11;  m12 = r12;  m13 = r13;
            m20 = r20;  m21 = r21;  m22 = r22;  m23 = r23;
            m30 = r30;  m31 = r31;  m32 = r32;  m33 = r33;
        }

        /**
         * Multiplies this matrix by the given one (this * given).
         */
        public void applyMatrix(float n00, float n01, float n02, float n03,
                    float n10, float n11, float n12, float n13,
                    float n20, float n21, float n22, float n23,
                    float n30, float n31, float n32, float n33 ) {
            // As in preApplyMatrix, every result is computed from the old values before any field
            // is overwritten.
            float r00 = m00 * n00 + m01 * n10 + m02 * n20 + m03 * n30;
            float r01 = m00 * n01 + m01 * n11 + m02 * n21 + m03 * n31;
            float r02 = m00 * n02 + m01 * n12 + m02 * n22 + m03 * n32;
            float r03 = m00 * n03 + m01 * n13 + m02 * n23 + m03 * n33;
            float r10 = m10 * n00 + m11 * n10 + m12 * n20 + m13 * n30;
            float r11 = m10 * n01 + m11 * n11 + m12 * n21 + m13 * n31;
            float r12 = m10 * n02 + m11 * n12 + m12 * n22 + m13 * n32;
            float r13 = m10 * n03 + m11 * n13 + m12 * n23 + m13 * n33;
            float r20 = m20 * n00 + m21 * n10 + m22 * n20 + m23 * n30;
            float r21 = m20 * n01 + m21 * n11 + m22 * n21 + m23 * n31;
            float r22 = m20 * n02 + m21 * n12 + m22 * n22 + m23 * n32;
            float r23 = m20 * n03 + m21 * n13 + m22 * n23 + m23 * n33;
            float r30 = m30 * n00 + m31 * n10 + m32 * n20 + m33 * n30;
            float r31 = m30 * n01 + m31 * n11 + m32 * n21 + m33 * n31;
            float r32 = m30 * n02 + m31 * n12 + m32 * n22 + m33 * n32;
            float r33 = m30 * n03 + m31 * n13 + m32 * n23 + m33 * n33;
            m00 = r00; m01 = r01; m02 = r02; m03 = r03;
            m10 = r10;  m11 = r11;  m12 = r12;  m13 = r13;
            m20 = r20;  m21 = r21;  m22 = r22;  m23 = r23;
            m30 = r30;  m31 = r31;  m32 = r32;  m33 = r33;
        }

        /**
         * Transforms the point in place by the current matrix and returns it.
         */
        float[] mult( float[] pt) {
            // Row 3 and the w component are ignored, so this is an affine transform with no
            // perspective divide.
            float rx = m00 * pt[0] + m01 * pt[1] + m02 * pt[2] + m03;
            float ry = m10 * pt[0] + m11 * pt[1] + m12 * pt[2] + m13;
            float rz = m20 * pt[0] + m21 * pt[1] + m22 * pt[2] + m23;
            pt[0] = rx;
            pt[1] = ry;
            pt[2] = rz;
            return pt;
        }

        public float determinant() {
            // Cofactor expansion along row 0, where each bracket is the 3x3 minor with row 0 and
            // one column removed.
            return(m00 * (m11 * m22 * m33 + m12 * m23 * m31 + m13 * m21 * m32 -
                          m13 * m22 * m31 - m11 * m23 * m32 - m12 * m21 * m33) -
                   m01 * (m10 * m22 * m33 + m12 * m23 * m30 + m13 * m20 * m32 -
                          m13 * m22 * m30 - m10 * m23 * m32 - m12 * m20 * m33) +
                   m02 * (m10 * m21 * m33 + m11 * m23 * m30 + m13 * m20 * m31 -
                          m13 * m21 * m30 - m10 * m23 * m31 - m11 * m20 * m33) -
                   m03 * (m10 * m21 * m32 + m11 * m22 * m30 + m12 * m20 * m31 -
                          m12 * m21 * m30 - m10 * m22 * m31 - m11 * m20 * m32));
        }

        private final float determinant3x3( float t00, float t01, float t02,
                                            float t10, float t11, float t12,
                                            float t20, float t21, float t22 ) {
            // Expansion along the first row of a 3x3 matrix.
            return(t00 * (t11 * t22 - t12 * t21) +
                   t01 * (t12 * t20 - t10 * t22) +
                   t02 * (t10 * t21 - t11 * t20));
        }


        public Matrix transpose() {
           // interchange rows and columns
           float dm2 = m01;
           m01 = m10;
           m10 = dm2;

           float dm3 = m02;
           m02 = m20;
           m20 = dm3;

           float dm4 = m03;
           m03 = m30;
           m30 = dm4;

           float dm5 = m12;
           m12 = m21;
           m21 = dm5;

           float dm6 = m13;
           m13 = m31;
           m31 = dm6;

           float dm7 = m23;
           m23 = m32;
           m32 = dm7;
           return this;
       }


         /**
          * Inverts this matrix in place; returns null when it is singular.
          */
         public Matrix invert() {
           float det = determinant();
            // A determinant of exactly zero returns null and leaves the matrix unchanged, while a
            // nearly singular matrix is still inverted.
            if( det == 0 )
                return null;

            float i = 1.0f / det;
            // All cofactors are computed from the original entries before any is written. They are
            // then stored transposed, as mXtmpY going into mYX (for example m01 = i * m1tmp0),
            // which gives the adjugate divided by the determinant.
            float m0tmp0 = determinant3x3(m11, m12, m13, m21, m22, m23, m31, m32, m33);
            float m0tmp1 = -determinant3x3(m10, m12, m13, m20, m22, m23, m30, m32, m33);
            float m0tmp2 = determinant3x3(m10, m11, m13, m20, m21, m23, m30, m31, m33);
            float m0tmp3 = -determinant3x3(m10, m11, m12, m20, m21, m22, m30, m31, m32);

            float m1tmp0 = -determinant3x3(m01, m02, m03, m21, m22, m23, m31, m32, m33);
            float m1tmp1 = determinant3x3( m00, m02, m03, m20, m22, m23, m30, m32, m33);
            float m1tmp2 = -determinant3x3(m00, m01, m03, m20, m21, m23, m30, m31, m33);
            float m1tmp3 = determinant3x3( m00, m01, m02, m20, m21, m22, m30, m31, m32);

            float m2tmp0 = determinant3x3( m01, m02, m03, m11, m12, m13, m31, m32, m33);
            float m2tmp1 = -determinant3x3(m00, m02, m03, m10, m12, m13, m30, m32, m33);
            float m2tmp2 = determinant3x3( m00, m01, m03, m10, m11, m13, m30, m31, m33);
            float m2tmp3 = -determinant3x3(m00, m01, m02, m10, m11, m12, m30, m31, m32);

            float m3tmp0 = -determinant3x3(m01, m02, m03, m11, m12, m13, m21, m22, m23);
            float m3tmp1 = determinant3x3( m00, m02, m03, m10, m12, m13, m20, m22, m23);
            float m3tmp2 = -determinant3x3(m00, m01, m03, m10, m11, m13, m20, m21, m23);
            float m3tmp3 = determinant3x3( m00, m01, m02, m10, m11, m12, m20, m21, m22);

            m00 = i * m0tmp0;
            m11 = i * m1tmp1;
            m22 = i * m2tmp2;
            m33 = i * m3tmp3;

            m01 = i * m1tmp0;
            m10 = i * m0tmp1;
            m20 = i * m0tmp2;

            m02 = i * m2tmp0;
            m12 = i * m2tmp1;
            m21 = i * m1tmp2;

            m03 = i * m3tmp0;
            m30 = i * m0tmp3;
            m13 = i * m3tmp1;
            m31 = i * m1tmp3;
            m32 = i * m2tmp3;
            m23 = i * m3tmp2;
            return this;
    }

        Matrix() {
            // Allocates the 32-slot stack, then starts as identity.
            initFields();
            set( 1, 0, 0, 0,
                 0, 1, 0, 0,
                 0, 0, 1, 0,
                 0, 0, 0, 1);

        }

        Matrix( float n00, float n01, float n02, float n03,
                float n10, float n11, float n12, float n13,
                float n20, float n21, float n22, float n23,
                float n30, float n31, float n32, float n33) {
                    // Allocates the stack, then loads the sixteen given values in row-major order.
                    initFields();
            set( n00, n01, n02,n03,
                 n10, n11, n12, n13,
                 n20, n21, n22, n23,
                 n30, n31, n32, n33);
        }

        private final void initFields() {
            // Called from both constructors, so every Matrix has its own stack with nothing
            // pushed.
            stack = new float[STACK_DEPTH][4][4];
             stackPointer = 0;
        }
    }
}
