/*
 * A static wrapper around M3G Graphics3D. init creates the mesh cache, a Background that clears
 * only depth, and the camera through configure; beginFrame binds an lcdui Graphics and endFrame
 * releases it. Meshes come from resource files named by number, are found by user ID in the loaded
 * World, wrapped in MeshHolder and cached by ID. setZoom builds the projection, lookAt places the
 * camera and transformVertices projects points. The fields stay null until init runs.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class Renderer3D {

    private static Graphics3D graphics3D;

    private static Camera camera;
    /**
     * Shared slot: setZoom leaves the edited projection here, lookAt overwrites it with the camera
     * pose, and TexturedQuad reads it.
     */
    private static Transform cameraTransform;
    private static Hashtable meshCache; 
    private static Background background;
    private static Transform viewTransform;
    /**
     * Scratch matrix used by both setZoom and lookAt.
     */
    private static float[] matrixBuffer;
    private static int logicalWidth;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * The screen ratio is blended 70% with 1; a 240x320 screen gives aspectX 0.825 and aspectY
     * about 1.233.
     */
    private static float aspectX;
    private static float aspectY;
    private static float zoom;

    private Renderer3D() {
    }

    public final static void init(int maxTextureSize, int screenW, int screenH) {
        meshCache = new Hashtable();
        graphics3D = Graphics3D.getInstance();
        background = new Background();
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        configure(maxTextureSize, screenW, screenH);
    }

    public final static Graphics3D getGraphics3D() {
        return graphics3D;
    }

    // binds the given graphics as 3d target and clears the depth buffer
    public static final void beginFrame(Graphics graphics) {
        setFullClip(graphics);
        graphics3D.bindTarget(graphics, true, 0);
        graphics3D.clear(background);
        graphics3D.resetLights();
    }

    // ends the 3d rendering
    public static final void endFrame() {
        graphics3D.releaseTarget();
    }

    private static void setFullClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * IDs already cached are skipped; a load failure or a missing World adds nothing and raises no
     * error.
     */
    public final static void loadMeshes(int ids[], int file) {
        World scene = null;

        try {
            // Resources are named by number at the jar root; for example, file 3 loads "/3".
            Object3D objs[] = Loader.load("/" + file);
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof World) {
                    scene = (World) objs[i];
                    break;
                }
            }
        } catch (IOException _ex) {
        }

        if (scene == null) return;

        for (int i = 0; i < ids.length; i++) {
            if (meshCache.get(new Integer(ids[i])) != null) continue;
            Mesh mesh = (Mesh) scene.find(ids[i]);

            if (mesh != null) {
                MeshHolder holder = new MeshHolder(mesh);
                holder.prepare();
                meshCache.put(new Integer(ids[i]), holder);
            }
        }
    }

    /**
     * With cache false only an already cached holder is returned, or null; on a miss the whole
     * file is reloaded.
     */
    public final static MeshHolder getOrLoadMesh(int id, int file, boolean cache) {
        MeshHolder holder = (MeshHolder) meshCache.get(new Integer(id));

        if (holder == null && cache) {
            World scene = null;
            try {
                Object3D[] objs = Loader.load("/" + file);
                for (int i = 0; i < objs.length; i++)
                    if (objs[i] instanceof World) {
                        scene = (World) objs[i];
                        break;
                    }
            } catch (IOException _ex) {
            }
            if (scene == null) return null;
            Mesh mesh = (Mesh) scene.find(id);
            if (mesh == null) {
                return null;
            }
            holder = new MeshHolder(mesh);
            holder.prepare();
            meshCache.put(new Integer(id), holder);
        }

        return holder;
    }

    private static void configure(int maxTextureSize, int screenW, int screenH) {
        logicalWidth = maxTextureSize;
        screenWidth = screenW;
        screenHeight = screenH;
        Renderer3D.aspectX = (float) screenWidth / screenHeight * 0.7F + 0.3F;
        Renderer3D.aspectY = (float) screenHeight / screenWidth * 0.7F + 0.3F;
        Renderer3D.camera = new Camera();
        Renderer3D.cameraTransform = new Transform();
        Renderer3D.viewTransform = new Transform();
        Renderer3D.matrixBuffer = new float[16];

        setZoom(60.0F);
    }

    public final static void transformVertices(float[] vertices) {
        // Moves points into view space with the inverted camera pose, then applies the camera
        // projection; Transform.transform works on packed 4-component vectors.
        viewTransform.set(cameraTransform);
        viewTransform.invert();
        viewTransform.transform(vertices);
        camera.getProjection(viewTransform);
        viewTransform.transform(vertices);
    }

    public final static void setZoom(float zoomLevel) {
        zoom = zoomLevel;
        // The field of view scales with aspectY, and aspectX serves as the width/height ratio.
        camera.setPerspective(zoom * aspectY, aspectX, 8.0F, 8000.0F);
        camera.getProjection(cameraTransform);
        cameraTransform.get(matrixBuffer);
        // Row 1, column 2 of the row-major projection is replaced with logicalWidth / screenHeight
        // before it is installed as a generic projection.
        matrixBuffer[6] = (float) logicalWidth / screenHeight;
        cameraTransform.set(matrixBuffer);
        camera.setGeneric(cameraTransform);
    }

    public final static Transform getCameraTransform() {
        return cameraTransform;
    }

    public final static void lookAt(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ) {
        // Near-zero look components are snapped to zero.
        if (lookX < 0.0001F && lookX > -0.0001F) lookX = 0.0F;
        if (lookY < 0.0001F && lookY > -0.0001F) lookY = 0.0F;
        if (lookZ < 0.0001F && lookZ > -0.0001F) lookZ = 0.0F;
        // right = look × up, normalized; then trueUp = right × look.
        float crossX = lookY * upZ - lookZ * upY;
        float crossY = lookZ * upX - lookX * upZ;
        float crossZ = lookX * upY - lookY * upX;
        float invLen = 1.0F / (float)Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ);
        float rightX = crossX * invLen;
        float rightY = crossY * invLen;
        float rightZ = crossZ * invLen;
        float trueUpX = rightY * lookZ - rightZ * lookY;
        float trueUpY = rightZ * lookX - rightX * lookZ;
        float trueUpZ = rightX * lookY - rightY * lookX;
        // The columns are right, up, -look and eye; an M3G camera looks down its -Z axis, so it
        // faces along look.
        matrixBuffer[0] = rightX;
        matrixBuffer[1] = trueUpX;
        matrixBuffer[2] = -lookX;
        matrixBuffer[3] = eyeX;
        matrixBuffer[4] = rightY;
        matrixBuffer[5] = trueUpY;
        matrixBuffer[6] = -lookY;
        matrixBuffer[7] = eyeY;
        matrixBuffer[8] = rightZ;
        matrixBuffer[9] = trueUpZ;
        matrixBuffer[10] = -lookZ;
        matrixBuffer[11] = eyeZ;
        matrixBuffer[12] = 0.0F;
        matrixBuffer[13] = 0.0F;
        matrixBuffer[14] = 0.0F;
        matrixBuffer[15] = 1.0F;
        cameraTransform.set(matrixBuffer);
        getGraphics3D().setCamera(camera, cameraTransform);
    }
}
