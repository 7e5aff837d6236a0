/*
 * Builds one textured square mesh and draws it as a sprite facing the camera. render copies the
 * rotation from Renderer3D's camera transform, swaps in the translation built up in offset, scales
 * by scale in X and Y, and renders. translate adds to offset across calls, and only resetOffset
 * clears it, so renderer setup through Renderer3D must come before render.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TexturedQuad {

    private float[] matrix;
    private float[] offsetMatrix;
    private Mesh quadMesh;
    private Transform offset;
    private Transform scaledTransform;
    private int scale;

    public TexturedQuad(Image2D image, int scale) {
        this.scale = scale;
        this.scaledTransform = new Transform();
        this.matrix = new float[16];
        this.offsetMatrix = new float[16];
        this.offset = new Transform();
        this.offset.setIdentity();

        // Corners at ±1, with a position scale of 0.5 below, give a unit square centred on the
        // origin, so scale sets its world size.
        short vertices[] = new short[12];
        vertices[0] = 1;
        vertices[1] = 1;
        vertices[2] = 0;
        vertices[3] = -1;
        vertices[4] = 1;
        vertices[5] = 0;
        vertices[6] = 1;
        vertices[7] = -1;
        vertices[8] = 0;
        vertices[9] = -1;
        vertices[10] = -1;
        vertices[11] = 0;

        VertexArray posArray = new VertexArray(vertices.length / 3, 3, 2);
        posArray.set(0, vertices.length / 3, vertices);

        // Corner (1,1) maps to u=1, v=0, so image row 0 is at the top.
        short texCoords[] = new short[8];
        texCoords[0] = 1;
        texCoords[1] = 0;
        texCoords[2] = 0;
        texCoords[3] = 0;
        texCoords[4] = 1;
        texCoords[5] = 1;
        texCoords[6] = 0;
        texCoords[7] = 1;

        VertexArray texArray = new VertexArray(texCoords.length / 2, 2, 2);
        texArray.set(0, texCoords.length / 2, texCoords);

        // One strip of four vertices forms the two triangles of the square.
        int stripLengths[] = new int[]{4};
        TriangleStripArray strip = new TriangleStripArray(0, stripLengths);

        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(posArray, 0.5F, null);
        vb.setTexCoords(0, texArray, 1.0F, null);

        Texture2D texture = new Texture2D(image);
        texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        // Texel colour replaces the vertex colour, and nearest filtering with clamping avoids edge
        // bleeding.
        texture.setBlending(Texture2D.FUNC_REPLACE);

        CompositingMode cm = new CompositingMode();
        cm.setBlending(CompositingMode.ALPHA);

        PolygonMode pm = new PolygonMode();
        // Culling is off, so the quad shows from either side.
        pm.setCulling(PolygonMode.CULL_NONE);
        pm.setPerspectiveCorrectionEnable(false);

        Appearance app = new Appearance();
        app.setTexture(0, texture);
        app.setPolygonMode(pm);
        app.setCompositingMode(cm);

        this.quadMesh = new Mesh(vb, strip, app);
    }


    // renders the quad facing the camera, placed at the offset translation
    public final void render() {
        Renderer3D.getCameraTransform().get(matrix);
        offset.get(offsetMatrix);
        // Transform.get is row-major, so elements 3, 7 and 11 are the translation column.
        matrix[3] = offsetMatrix[3];
        matrix[7] = offsetMatrix[7];
        matrix[11] = offsetMatrix[11];
        scaledTransform.set(matrix);
        scaledTransform.postScale(scale, scale, 1.0F);
        Renderer3D.getGraphics3D().render(quadMesh, scaledTransform);
    }

    public final void resetOffset() {
        offset.setIdentity();
    }

    public final void translate(float x, float y, float z) {
        offset.postTranslate(x, y, z);
    }

}
