/*
 * Builds and animates a small M3G scene: a car body with a side mesh driven by keyframes, three
 * mesh groups, markers placed from DCTable3D.ball, a flash effect and a camera, all positioned
 * from the shared DCTable3D state. load() reads keyframe streams and the body, side and texture
 * meshes. setupNodes() loads the remaining meshes and groups, and reset() picks a group and
 * animation set and resets state. Each tick, update() advances the animation state machine, pitch
 * and roll, camera and flash, and render() draws everything between Renderer3D.beginFrame and
 * endFrame, with interpolateFrame writing posX..posZ and quatX..quatW for each render helper to
 * read right after the call. renderFrame is a separate path that draws the selected body and side
 * mesh with a clock-driven wobble and its own fixed camera.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

public class RaceScene {
    /**
     * Mesh ids of the two bodies; index 0 is loaded with second argument 3 and index 1 with 4, in
     * loadNodes and again in loadTextures, where their own textures become textures[0] and
     * textures[1].
     */
    private static final int[] groupIds = {400, 410};
    private static final int groupCount = groupIds.length;
    /**
     * sideIds and sideModes are parallel; entry i uses body sideModes[i].
     */
    private static final int[] sideIds = {404, 401, 405, 402, 406, 403};
    /**
     * Each value indexes bodyNodes and sideVertices in selectGroup, so it must stay below
     * groupCount.
     */
    private static final int[] sideModes = {0, 1, 0, 1, 0, 1};
    /**
     * Also sizes sideNodes and textures, which selectGroup indexes with the same i as sideModes,
     * so these arrays must keep the same length.
     */
    private static final int sideCount = sideIds.length;
    private MeshHolder shadowNode;
    private MeshHolder skyNode;
    private MeshHolder tailNode;
    private MeshHolder carNode;
    private MeshHolder wheelNode;
    private MeshHolder dashNode;
    private MeshHolder[] bodyNodes;
    private MeshHolder[] sideNodes;
    /**
     * Per body, the x, y, z origin subtracted from every keyframe position of sideVertices in
     * loadModels; both rows hold the same values.
     */
    private float[][] sideOffsets;
    /**
     * Keyframes per body read from streams in loadModels, 7 floats each; selectGroup exposes one
     * of them as activeVertices.
     */
    private float[][] sideVertices;
    private TexturedQuad billboard;
    /**
     * activeBody, activeVertices and activeSide are set only by selectGroup; renderCar and
     * renderFrame dereference them, so reset or renderFrame must have selected a group first.
     */
    private MeshHolder activeBody;
    private float[] activeVertices;
    private MeshHolder activeSide;
    /**
     * Pitch and roll in degrees, eased by updateAngles and divided by 360 in renderCar before
     * rotating the side mesh.
     */
    private float pitchAngle;
    private float rollAngle;
    private Texture2D[] textures;
    /**
     * One row per group of buildGroups, allocated with the number of meshes found for that group.
     */
    private MeshHolder[][] groupNodes;
    /**
     * Created when buildGroups adds its first mesh; render draws groups[groupIndex], so at least
     * one of ids 500..529 must load.
     */
    private Group[] groups;
    private int groupIndex;
    private int screenWidth;
    private int screenHeight;
    /**
     * Milliseconds left on the flash: setFlash sets 300, tickFlash counts down and renderFlash
     * draws only while it is above 0.
     */
    private float flashTimer;
    private float flashX;
    private float flashY;
    private float flashZ;
    /**
     * Camera position and view direction passed to Renderer3D.lookAt by render, written by
     * updateCamera or followCar.
     */
    private float cameraX;
    private float cameraY;
    private float cameraZ;
    private float camDirX;
    private float camDirY;
    private float camDirZ;
    /**
     * screenX and screenY come from computeScreenPos; flashScreenX and flashScreenY are the pixel
     * projection of the non-mirrored point in renderSide.
     */
    public int screenX;
    public int screenY;
    public int flashScreenX;
    public int flashScreenY;
    /**
     * Scratch homogeneous vector x, y, z, w handed to Renderer3D.transformVertices in renderSide.
     */
    private float[] clipCoords;
    private boolean loaded;
    private boolean ready;
    private AnimationState animState;
    /**
     * Inline keyframes in the same 7-float layout; renderSide uses vertexesB when the animation
     * state is mirrored and vertexesA otherwise.
     */
    private float[] vertexesA;
    private float[] vertexesB;
    /**
     * Span used by followCar: the camera blend reaches the pose reset() sets when
     * DCTable3D.counters[26] reaches this value.
     */
    public int targetAngle;
    private Renderer renderer;
    /**
     * Group last selected by renderFrame; the -1 from invalidateFrame forces the next renderFrame
     * to call selectGroup.
     */
    private int lastFrame;
    /**
     * Animation state 0..7 set by setState; updateFrame turns it into frame each tick.
     */
    private int state;
    /**
     * Milliseconds since the last accepted setState; states 4 and 5 wrap it back to 0 after 1000.
     */
    private int stateTime;
    /**
     * setState ignores every request while this is false; resetState, the end of state 3's slide
     * and a frame function returning -1 set it back to true.
     */
    private boolean stateDone;
    private int stateDuration;
    /**
     * Current animation frame, at most 559: renderCar passes frame * 50 to setFrame and uses frame
     * / 20 as the keyframe index into activeVertices.
     */
    private int frame;
    /**
     * Picks the body's side: offsetX rests at 10 when true and -70 when false, and states other
     * than 3, 6 and 7 add 200 to the frame.
     */
    private boolean reversed;
    /**
     * Offsets added to the opponent's world position for the body; offsetXVel and offsetZVel ease
     * toward the sway targets of state 5.
     */
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    private float offsetXVel;
    private float offsetZVel;
    /**
     * Milliseconds in an 800 ms loop; above 400 the sway targets of state 5 switch sign.
     */
    private int cycleTime;
    /**
     * Results of interpolateFrame, an orientation quaternion and a position, overwritten by every
     * call.
     */
    private float quatX;
    private float quatY;
    private float quatZ;
    private float quatW;
    private float posX;
    private float posY;
    private float posZ;

    /**
     * Passes the speed to the renderer in world units, with the same 0.000325 factor that scales x
     * positions elsewhere here.
     */
    public final void advance(boolean isNight, float speed)
    {
        renderer.advance(isNight, speed * 0.000325F);
    }

    /**
     * Only allocates state and sets up the 3D context for the screen size; no mesh is loaded until
     * load() and setupNodes(). stateDone starts false, so setState accepts nothing until reset()
     * runs resetState.
     */
    public RaceScene()
    {
        bodyNodes = new MeshHolder[groupCount];
        sideNodes = new MeshHolder[sideCount];
        sideOffsets = new float[][] {
                {-0.0014782F, -16.408F, 0.040458F},
                {-0.0014782F, -16.408F, 0.040458F}
        };
        sideVertices = new float[groupCount][];
        pitchAngle = 0.0F;
        rollAngle = 0.0F;
        textures = null;
        groupNodes = new MeshHolder[3][];
        groups = null;
        groupIndex = 0;
        flashTimer = 0.0F;
        flashX = 0.0F;
        flashY = 0.0F;
        flashZ = 0.0F;
        cameraX = 0.0F;
        cameraY = 0.0F;
        cameraZ = 0.0F;
        camDirX = 0.0F;
        camDirY = 0.0F;
        camDirZ = 0.0F;
        screenX = 0;
        screenY = 0;
        flashScreenX = 0;
        flashScreenY = 0;
        clipCoords = new float[4];
        loaded = false;
        ready = false;
        animState = new AnimationState(false);
        vertexesA = new float[] {
                29.4017F, -37.3393F, 12.3138F, 0.816806F, -0.252548F, -0.246764F, 0.45624F,
                7.79218F, -23.6439F, 2.56111F, 0.964701F, -0.125683F, 0.00166754F, 0.231414F,
                0.281476F, 0.00686344F, -0.0325017F, 1.0F, 0.0F,
                0.0F, 0.0F, 12.4405F, 26.6504F, 3.29214F,
                0.928562F, 0.0650988F, 0.0658801F, -0.359437F, 30.2182F, 42.3028F,
                19.1572F, 0.785242F, 0.232056F, 0.0565512F, -0.571268F,
                -29.2427F, -38.438F, 9.57859F, -0.436289F, -0.0338821F,
                -0.215881F, -0.872868F, -7.66268F, -22.6392F, 0.0F,
                -0.22056F, 0.00372589F, -0.0697456F, -0.972869F, 0.0F,
                0.0F, 0.0F, 0.0F, 0.0F,
                0.0F, -1.0F, -12.2258F, 29.2245F, 0.0F,
                0.269392F, -0.045069F, 0.158731F, -0.948789F, -30.5346F,
                42.3689F, 0.0F, 0.460721F, -0.0585957F,
                0.180301F, -0.867061F, 0.0F, 0.0F, -5.0F,
                0.951723F, 0.0929098F, 0.147841F, 0.252456F, 0.0F,
                0.0F, -5.0F, -0.318265F, 0.00938826F,
                0.20543F, -0.925428F, 0.0F, 0.0F, -5.0F,
                0.70536F, -0.0298889F, 0.0502663F, 0.706433F, 0.0F,
                0.0F, -1.98282F, 0.548839F, -0.503234F,
                -0.349575F, 0.56862F, 0.0F, 0.0F, 1.6846399F,
                -0.0151057F, -0.707679F, -0.705783F, 0.0288673F, 0.0F,
                0.0F, -0.74776983F, 0.554479F, 0.370938F,
                0.502197F, 0.550232F, 0.0F, 0.0F, -5.0F,
                0.705521F, -0.0322151F, 0.0479432F, 0.706331F
        };
        vertexesB = new float[] {
                29.2427F, 38.438F, 9.57859F, -0.872868F, -0.215881F,
                0.0338821F, 0.436289F, 7.66267F, 22.6392F, 0.0F,
                -0.972869F, -0.0697456F, -0.00372589F, 0.22056F, 0.0F,
                1.90735e-06F, 0.0F, -1.0F, 0.0F, 0.0F,
                0.0F, 12.2258F, -29.2244F, 0.0F, -0.948789F,
                0.158731F, 0.045069F, -0.269392F, 30.5347F, -42.3689F,
                0.0F, -0.867061F, 0.180301F, 0.0585958F, -0.460721F,
                -29.4017F, 37.3393F, 12.3138F, 0.45624F, -0.246764F,
                0.252548F, -0.816806F, -7.79219F, 23.6439F, 2.56111F,
                0.231414F, 0.00166753F, 0.125683F, -0.964701F, -0.281477F,
                -0.00686078F, -0.0325017F, 1.19209e-07F, 0.0F, 0.0F,
                -1.0F, -12.4405F, -26.6504F, 3.29214F, -0.359436F,
                0.0658802F, -0.0650988F, -0.928562F, -30.2182F, -42.3028F,
                19.1572F, -0.571268F, 0.0565512F, -0.232056F, -0.785242F,
                0.0F, 1.90735e-06F, 0.0F, -0.925428F, 0.20543F,
                -0.00938824F, 0.318265F, 0.0F, 1.90735e-06F, 0.0F,
                0.252456F, 0.147841F, -0.0929097F, -0.951723F, 0.0F,
                1.90735e-06F, 0.0F, 0.706433F, 0.0502662F, 0.0298889F,
                -0.70536F, 0.0F, 1.90735e-06F, 3.01718F, 0.56862F,
                -0.349575F, 0.503234F, -0.548839F, 0.0F, 1.90735e-06F,
                6.68464F, 0.0288673F, -0.705783F, 0.707679F, 0.0151057F,
                0.0F, 1.90735e-06F, 4.25223F, 0.550232F, 0.502197F,
                -0.370938F, -0.554479F, 0.0F, 1.90735e-06F, 2.38419e-07F,
                0.706331F, 0.0479432F, 0.0322152F, -0.705521F
        };
        targetAngle = 0;
        renderer = new Renderer();
        state = 5;
        stateTime = 0;
        offsetZ = 0.0F;
        offsetXVel = 0.0F;
        offsetZVel = 0.0F;
        cycleTime = 0;
        screenWidth = DeviceBridge.getWidth();
        screenHeight = DeviceBridge.getHeight();
        Renderer3D.init(0, screenWidth, screenHeight);
        Renderer3D.setZoom(45F);
    }

    /**
     * Loads meshes 500..529 and splits them into three Groups of ids 500+i*10 to 509+i*10, so
     * group 1 gets 510..519. Each mesh first gets its holder transform (z -75, then a rotation
     * about x), and that transform is then copied onto the M3G node so the Group can render it
     * directly.
     */
    private void buildGroups()
    {
        int meshIds[] = {
                500, 501, 502, 503, 504, 505, 506, 507, 508, 509,
                510, 511, 512, 513, 514, 515, 516, 517, 518, 519,
                520, 521, 522, 523, 524, 525, 526, 527, 528, 529
        };
        int extraIds[] = {
                501, 503, 505, 506, 508, 509, 512, 513, 514, 516,
                517, 518, 519, 521, 522, 525, 527, 528, 529
        };
        Renderer3D.loadMeshes(meshIds, 2);
        Vector vector = new Vector(10);
        for(int i = 0; i < 3; i++)
        {
            // The same Vector collects each group's meshes in turn, so it is emptied before each
            // pass.
            vector.removeAllElements();
            for(int j = 0; j < 10; j++)
            {
                int meshId = 500 + i * 10 + j;
                MeshHolder meshholder;
                // Ids that return null are skipped, so a group can hold fewer than 10 meshes.
                if((meshholder = Renderer3D.getOrLoadMesh(meshId, 2, false)) == null)
                    continue;
                meshholder.setVisible(false);
                meshholder.resetTransform();
                meshholder.translate(0.0F, 0.0F, -75F);
                meshholder.rotate(0.25F, 1.0F, 0.0F, 0.0F);
                vector.addElement(meshholder);
            }

            groupNodes[i] = new MeshHolder[vector.size()];
            for(int l = 0; l < vector.size(); l++)
            {
                if(groups == null)
                {
                    groups = new Group[3];
                    for(int index = 0; index < groups.length; index++)
                        groups[index] = new Group();

                }
                MeshHolder holder = (MeshHolder)vector.elementAt(l);
                Mesh mesh = holder.mesh;
                // M3G composes a node's translation, orientation and scale with its general
                // transform, so these three are reset to identity to make holder.transform the
                // whole local transform.
                mesh.setTranslation(0.0F, 0.0F, 0.0F);
                mesh.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                mesh.setScale(1.0F, 1.0F, 1.0F);
                Node node;
                // An M3G node can have only one parent and addChild rejects a node that already
                // has one, so it is detached first; this also lets the method run again on meshes
                // already in a group.
                if((node = mesh.getParent()) != null)
                    ((Group)node).removeChild(mesh);
                mesh.setTransform(holder.transform);
                groups[i].addChild(mesh);
            }

        }

    }

    /**
     * Returns texture unit 0 of submesh 0, or null when the holder has no mesh or that submesh has
     * no appearance.
     */
    private static Texture2D textureOf(MeshHolder meshholder) {
        Mesh mesh;
        if((mesh = meshholder.mesh) == null)
            return null;
        Appearance appearance;
        if((appearance = mesh.getAppearance(0)) == null)
            return null;
        else
            return appearance.getTexture(0);
    }

    /**
     * Fills one texture per sideModes entry. Entries 0 and 1 are each body's own texture, read
     * here before selectGroup replaces the body texture, so this must run first; entries 2 to 5
     * come from meshes 604 down to 601. Mesh 600 is loaded here too and read later by setupNodes
     * for the billboard.
     */
    private void loadTextures()
    {
        textures = new Texture2D[sideCount];
        int textureIds[] = {
                600,
                601,
                602,
                603,
                604
        };
        Renderer3D.loadMeshes(textureIds, 1);
        textures[0] = textureOf(Renderer3D.getOrLoadMesh(groupIds[0], 3, false));
        textures[1] = textureOf(Renderer3D.getOrLoadMesh(groupIds[1], 4, false));
        textures[2] = textureOf(Renderer3D.getOrLoadMesh(604, 1, false));
        textures[3] = textureOf(Renderer3D.getOrLoadMesh(603, 1, false));
        textures[4] = textureOf(Renderer3D.getOrLoadMesh(602, 1, false));
        textures[5] = textureOf(Renderer3D.getOrLoadMesh(601, 1, false));
    }

    /**
     * Loads both bodies and all side meshes, hiding each, then reads textures; loadTextures needs
     * the body meshes already loaded.
     */
    private void loadNodes()
    {
        Renderer3D.loadMeshes(new int[] {
                groupIds[0]
        }, 3);
        Renderer3D.loadMeshes(new int[] {
                groupIds[1]
        }, 4);
        bodyNodes[0] = Renderer3D.getOrLoadMesh(groupIds[0], 3, false);
        bodyNodes[1] = Renderer3D.getOrLoadMesh(groupIds[1], 4, false);
        bodyNodes[0].setVisible(false);
        bodyNodes[1].setVisible(false);
        // Side meshes load in sideIds order, so sideNodes[i] lines up with sideModes[i] and
        // textures[i].
        Renderer3D.loadMeshes(sideIds, 5);
        for(int i = 0; i < sideNodes.length; i++)
        {
            sideNodes[i] = Renderer3D.getOrLoadMesh(sideIds[i], 5, false);
            sideNodes[i].setVisible(false);
        }

        loadTextures();
    }

    /**
     * Runs once; the loaded flag also keeps offsetVertices from subtracting the offsets from the
     * keyframes a second time.
     */
    public final void load()
    {
        if(loaded)
        {
            return;
        } else
        {
            loadModels();
            loadNodes();
            loaded = true;
            return;
        }
    }

    /**
     * Duplicates submesh 0's appearance first, so the change reaches only this mesh and not others
     * that may share the appearance object. The new CompositingMode replaces the old one, so its
     * other settings go back to the M3G defaults.
     */
    private static void disableDepthTest(MeshHolder meshholder)
    {
        CompositingMode compositingmode = new CompositingMode();
        compositingmode.setDepthTestEnable(false);
        Appearance appearance = (Appearance)meshholder.mesh.getAppearance(0).duplicate();
        appearance.setCompositingMode(compositingmode);
        meshholder.mesh.setAppearance(0, appearance);
    }

    /**
     * Runs once, guarded by ready. It loads the group meshes and ids 100..106 and 111 with second
     * argument 0, hides the meshes that are drawn only where placed, and fixes the wheel transform
     * a single time; render later draws the wheel with that transform unchanged.
     */
    public final void setupNodes() {
        if(ready)
        {
            return;
        }
        buildGroups();
        int meshIds[] = {
                101,
                100,
                102,
                103,
                104,
                105,
                106,
                111
        };
        Renderer3D.loadMeshes(meshIds, 0);
        skyNode = Renderer3D.getOrLoadMesh(106, 0, false);
        tailNode = Renderer3D.getOrLoadMesh(111, 0, false);
        tailNode.setVisible(false);
        shadowNode = Renderer3D.getOrLoadMesh(105, 0, false);
        shadowNode.setVisible(false);
        carNode = Renderer3D.getOrLoadMesh(101, 0, false);
        carNode.setVisible(false);
        // Without depth testing this mesh paints over everything rendered before it; render draws
        // it last, through renderSide.
        disableDepthTest(carNode);
        wheelNode = Renderer3D.getOrLoadMesh(102, 0, false);
        dashNode = Renderer3D.getOrLoadMesh(103, 0, false);
        dashNode.setVisible(false);
        MeshHolder meshholder = Renderer3D.getOrLoadMesh(104, 0, false);
        // Mesh 104 only supplies the renderer's texture and is not kept.
        renderer.setTexture(meshholder.mesh.getAppearance(0).getTexture(0));
        wheelNode.resetTransform();
        // The same point renderer.setOffset receives in render.
        wheelNode.translate(97.5F, 137.5F, 0.0F);
        wheelNode.rotate(0.5F, 0.0F, 0.0F, 1.0F);
        wheelNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
        meshholder = Renderer3D.getOrLoadMesh(600, 1, false);
        Texture2D texture2d = textureOf(meshholder);
        // The billboard takes its image from the texture of mesh 600.
        billboard = new TexturedQuad(texture2d.getImage(), 10);
        ready = true;
    }

    public final void invalidateFrame()
    {
        lastFrame = -1;
    }

    /**
     * Takes a time in 0..8191 ms. Below 6144 it is a triangle wave with a 1024 ms period: t = 0
     * gives 20, t = 512 gives 40 and t = 1023 gives 21. From 6144 it climbs linearly from 40; at
     * 7168 it is 40 + 1024 * 140 / 2048 = 110, and just under 8192 it is 179.
     */
    private static int wobbleAngle(int time) {
        int result = 0;
        if(time < 6144) {
            int t;
            if((t = time & 0x3ff) < 512) {
                result = 20 + (t * 20) / 512;
            } else {
                result = 60 - (t * 20) / 512;
            }
        } else {
            result = 40 + ((time - 6144) * 140) / 2048;
        }
        return result;
    }

    /**
     * Draws one group's body and side mesh with its own fixed camera, apart from update(); time
     * comes from the clock, so the motion continues without ticks.
     */
    public final void renderFrame(Graphics graphics, int group)
    {
        // Only masked low bits of this value are used, so the int cast wrapping or going negative
        // does not matter.
        int time = (int)System.currentTimeMillis();
        // phase runs 0..1 and repeats every 4096 ms, since time is doubled before masking with
        // 0x1fff.
        float phase = ((2 * time) & 0x1fff) / 8192F;
        Renderer3D.beginFrame(graphics);
        if(lastFrame != group)
        {
            selectGroup(group);
            lastFrame = group;
        }
        // Sway of up to 0.08 either way, added to the rotation about z of both meshes.
        float sway = 0.08F * (float)Math.sin(phase * 6.2832F);

        int angle = wobbleAngle(time & 0x1fff);

        Renderer3D.lookAt(0.0F, 480F, 0.0F, 0.0F, -1F, 0.0F, 0.0F, 0.0F, 1.0F);
        activeBody.resetTransform();
        activeBody.rotate(0.5F + sway, 0.0F, 0.0F, 1.0F);
        activeBody.rotate(0.25F, 1.0F, 0.0F, 0.0F);
        activeBody.setFrame(angle * 50);
        activeBody.render();
        // Every 20 angle units is one keyframe, so angle 110 gives key 5 at blend 0.5. Past the
        // last pair the index is held at keyCount - 2 with blend 1, which shows the last keyframe.
        int key = angle / 20;
        float blend = (angle % 20) / 20F;
        int keyCount = activeVertices.length / 7;
        if(key > keyCount - 2)
        {
            key = keyCount - 2;
            blend = 1.0F;
        }
        interpolateFrame(activeVertices, key, key + 1, blend);
        activeSide.resetTransform();
        activeSide.rotate(0.5F + sway, 0.0F, 0.0F, 1.0F);
        activeSide.translate(posX, posY, posZ);
        activeSide.setOrientation(quatX, quatY, quatZ, quatW);
        activeSide.translate(-5F, 0.0F, 0.0F);
        activeSide.rotate(0.25F, 1.0F, 0.0F, 0.0F);
        activeSide.render();
        Renderer3D.endFrame();
    }

    /**
     * An index past sideModes falls back to 0. For i = 3, sideModes[3] = 1, so body 1 and
     * sideVertices[1] are used with sideNodes[3] and textures[3], which came from mesh 603. The
     * texture is written into the body's appearance and stays there until the next selectGroup.
     */
    private void selectGroup(int i)
    {
        if(i >= sideModes.length)
            i = 0;
        int j = sideModes[i];
        activeBody = bodyNodes[j];
        activeVertices = sideVertices[j];
        activeSide = sideNodes[i];
        Texture2D texture2d = textures[i];
        activeBody.mesh.getAppearance(0).setTexture(0, texture2d);
    }

    public final void reset(int group, int mode)
    {
        // 0 and 1 swap and 2 is kept; groupIndex picks one of the three Groups in render.
        if(group != 2)
            group = 1 - group;
        groupIndex = group;
        // Puts the camera at the start pose without normalising; the direction length is
        // sqrt(0.917² + 0.4²), about 1.0004.
        updateCamera(0.0F);
        computeScreenPos();
        // resetState sets stateDone, without which setState would accept nothing.
        resetState();
        animState.reset();
        pitchAngle = 0.0F;
        rollAngle = 0.0F;
        flashTimer = 0.0F;
        selectGroup(mode);
    }

    /**
     * Moves value toward target by at most max and snaps to target once within max: approach(5, 2,
     * 0) gives 3 and approach(1, 2, 0) gives 0.
     */
    public static float approach(float value, float max, float target)
    {
        float diff = value - target;
        if(Math.abs(diff) < max)
            return target;
        else
            return value + (diff > 0.0F ? -max : max);
    }

    /**
     * t = 0 gives a and t = 1 gives b; t is not clamped.
     */
    private static float lerp(float a, float b, float t)
    {
        return a * (1.0F - t) + b * t;
    }

    /**
     * Maps i against max onto 0..1 with an S-curve: t = (i - max/2) / (max/2) is clamped to -1..1,
     * t - t³/3 then lies in -2/3..2/3, and the shift and 0.75 scale bring it to 0..1. i = 0 gives
     * 0, i = max/2 gives 0.5, and i at or above max gives 1.
     */
    private static float smoothstep(int i, int max)
    {
        float t;
        if((t = (float)(i - (max >> 1)) / (max >> 1)) < -1F)
            t = -1F;
        if(t > 1.0F)
            t = 1.0F;
        float smooth = t - (t * t * t) / 3F;
        smooth = 0.75F * (smooth + 0.6666667F);
        return smooth;
    }

    /**
     * t = 0 is the start pose (x -220, heading -1.571) and t = 1 the end pose (x 180, heading
     * -1.721); height 450 and the z component -0.4 stay fixed, and the horizontal part of the
     * direction has length 0.917.
     */
    private void updateCamera(float t)
    {
        cameraX = lerp(-220F, 180F, t);
        cameraY = 450F;
        cameraZ = 165F;
        float angle = lerp(-1.571F, -1.721F, t);
        camDirX = 0.917F * (float)Math.cos(angle);
        camDirY = 0.917F * (float)Math.sin(angle);
        camDirZ = -0.4F;
    }

    /**
     * When DCTable3D.state is not 1 the camera follows the ball: x moves from 45 at 40% of the
     * ball's world x, and y is 492.5 plus a tenth of its world y, looking along -y. Otherwise it
     * blends between the updateCamera poses by the counter. Either way the direction is normalised
     * before computeScreenPos.
     */
    private void followCar()
    {
        if(DCTable3D.state != 1)
        {
            cameraX = 45F + 0.000325F * DCTable3D.ball.position * 0.4F;
            cameraY = 472.5F + 0.00025F * DCTable3D.ball.secondaryPosition * 0.1F + 20F;
            cameraZ = 165F;
            camDirX = 0.0F;
            camDirY = -0.917F;
            camDirZ = -0.4F;
        } else
        {
            int dist = 0;
            // counters[26] equal to targetAngle gives t = 0, the pose reset() uses; counters[26]
            // of -1500 or less gives t = 1.
            float t = 1.0F - smoothstep(DCTable3D.counters[26] + 1500, targetAngle + 1500);
            updateCamera(t);
        }
        float invLen = invLength3(camDirX, camDirY, camDirZ);
        camDirX *= invLen;
        camDirY *= invLen;
        camDirZ *= invLen;
        computeScreenPos();
    }

    /**
     * For a 240 by 320 screen at the reset pose, cameraX -220 and camDirX about -0.0002 give
     * horizontal about 17700 + 7.5, so screenX is 73. vertical = (450 - 525) * 16 = -1200, so
     * screenY is -3, as the int cast truncates toward zero.
     */
    private void computeScreenPos() {
        float horizontal = (cameraX - 75F) * -60F + -40000F * camDirX;
        float vertical = (cameraY - 525F) * 16F;
        screenX = (int)(horizontal / screenWidth);
        screenY = (int)(vertical / screenHeight);
    }

    /**
     * Order matters: updateAngles aims from the body position that includes the offsetX
     * updateFrame has just set, and followCar then refreshes the camera and screen position for
     * this tick.
     */
    public final void update(int deltaTime)
    {
        animState.advance(DCTable3D.player, deltaTime);
        chooseState();
        updateFrame(deltaTime);
        updateAngles(deltaTime);
        followCar();
        tickFlash(deltaTime);
        renderer.update(deltaTime);
    }

    /**
     * Eases pitchAngle toward the direction from the body to the ball, or to the player while the
     * ball is reversing, and rollAngle toward 10 or 0.
     */
    private void updateAngles(int dt)
    {
        ReelMotion ball = DCTable3D.ball;
        AiCar opponent = DCTable3D.opponent;
        AiCar player = DCTable3D.player;
        float dx;
        float dy;
        float targetRoll;
        if(ball.reversing)
        {
            // World positions use 0.000325 for x and 0.00025 for y throughout; opponent plus
            // offsetX/offsetY is where renderCar places the body.
            dx = player.posX * 0.000325F - (opponent.posX * 0.000325F + offsetX);
            dy = player.posY * 0.00025F - (opponent.posY * 0.00025F + offsetY);
            targetRoll = 0.0F;
        } else
        {
            dx = ball.position * 0.000325F - (opponent.posX * 0.000325F + offsetX);
            dy = ball.secondaryPosition * 0.00025F - (opponent.posY * 0.00025F + offsetY);
            targetRoll = 10F;
        }
        float targetPitch = 0.0F;
        float maxPitch = 30F;
        // A dy at or below -30 leaves the target pitch at 0; otherwise dy is raised to at least
        // 10.
        if(dy > -maxPitch)
        {
            if(dy < 10F)
                dy = 10F;
            // Example: dx = 5 and dy = 10 give ratio 0.5 and series 0.5 - 0.0416 + 0.0063, about
            // 0.4646, which is about 26.6 degrees after the 360 / 6.28 conversion, so the target
            // is -26.6.
            if(dy > Math.abs(dx))
            {
                float ratio;
                float cube;
                // series approximation of atan(ratio)
                cube = (ratio = dx / dy) * ratio * ratio;
                float series = ratio - cube * 0.333F + (cube * ratio * ratio) * 0.2F;
                targetPitch = -(series * 360F) / 6.28F;
                if(targetPitch > maxPitch)
                    targetPitch = maxPitch;
                if(targetPitch < -maxPitch)
                    targetPitch = -maxPitch;
            } else
            {
                // When |dx| reaches dy the target is held at the limit: -30 for dx at or above 0
                // and +30 for dx below 0.
                targetPitch = -maxPitch;
                if(dx < 0.0F)
                    targetPitch *= -1F;
            }
        }
        // Pitch moves at most dt / 8 degrees per tick and roll at most dt / 30; with dt = 40 that
        // is 5 and about 1.33.
        pitchAngle = approach(pitchAngle, dt / 8F, targetPitch);
        rollAngle = approach(rollAngle, dt / 30F, targetRoll);
    }

    /**
     * Draws the opponent's body at its world position plus the offsets, then the side mesh at the
     * keyframe for frame / 20. In states 6 and 7 the side uses the interpolated orientation;
     * otherwise it gets pitch and roll rotations and a fixed orientation quaternion, with values
     * under 0.0001 after dividing by 360 zeroed.
     */
    private void renderCar()
    {
        float currentFrame = frame;
        activeBody.resetTransform();
        activeBody.translate(DCTable3D.opponent.posX * 0.000325F + offsetX, DCTable3D.opponent.posY * 0.00025F + offsetY, -23F + offsetZ);
        activeBody.rotate(0.5F, 0.0F, 0.0F, 1.0F);
        activeBody.rotate(0.25F, 1.0F, 0.0F, 0.0F);
        activeBody.setFrame((int)(currentFrame * 50F));
        activeBody.render();
        activeSide.resetTransform();
        activeSide.translate(DCTable3D.opponent.posX * 0.000325F + offsetX, DCTable3D.opponent.posY * 0.00025F + offsetY, -23F + offsetZ);
        activeSide.rotate(0.5F, 0.0F, 0.0F, 1.0F);
        // frame can reach 559, so key can pass the keyframe count; it is then held at the last
        // pair with blend 1.
        int key = frame / 20;
        float blend = (frame % 20) / 20F;
        int keyCount = activeVertices.length / 7;
        if(key > keyCount - 2)
        {
            key = keyCount - 2;
            blend = 1.0F;
        }
        interpolateFrame(activeVertices, key, key + 1, blend);
        activeSide.translate(posX, posY, posZ);
        if(state == 7 || state == 6)
        {
            activeSide.setOrientation(quatX, quatY, quatZ, quatW);
        } else
        {
            float pitch;
            if(Math.abs(pitch = pitchAngle / 360F) < 0.0001F)
                pitch = 0.0F;
            activeSide.rotate(pitch, 0.0F, 0.0F, 1.0F);
            float roll;
            if(Math.abs(roll = rollAngle / 360F) < 0.0001F)
                roll = 0.0F;
            activeSide.rotate(roll, 1.0F, 0.0F, 0.0F);
            activeSide.setOrientation(0.5F, -0.5F, 0.5F, 0.5F);
        }
        activeSide.translate(-5F, 0.0F, 0.0F);
        activeSide.rotate(0.25F, 1.0F, 0.0F, 0.0F);
        activeSide.render();
    }

    /**
     * Picks two keyframes and a blend from the animation state's mode, then places the car mesh at
     * the player's world position with z 20 and y shifted by +20, or by -20 with a 1.2 scale when
     * mirrored.
     */
    private void renderSide(AnimationState state, AiCar car)
    {
        float blend;
        int from;
        int to;
        float[] vertices;
        vertices = state.mirrored ? vertexesB : vertexesA;
        if(state.mode == 1)
        {
            float shifted;
            float phase;
            // phase -1..1 maps to 0..1, then to four segments; phase 1 gives segment 4, clamped to
            // 3 with blend 1. car.forehand selects keys 5..9 instead of 0..4.
            shifted = state.phase + 1.0F;
            if((phase = shifted * 0.5F) > 1.0F)
                phase = 1.0F;
            if(phase < 0.0F)
                phase = 0.0F;
            float scaled = phase * 4F;
            int seg = (int)scaled;
            if(seg > 3)
                seg = 3;
            blend = scaled - seg;
            from = seg + ((car.forehand) ? 5 : 0);
            to = from + 1;
        } else
        if(state.mode == 0)
        {
            // progress 0..1 blends key 2 into 10, 1..2 key 10 into 11, and from 2 key 11 into 7;
            // progress 1.5, for example, gives keys 10 and 11 at blend 0.5.
            if(state.progress < 1.0F)
            {
                from = 2;
                to = 10;
                blend = state.progress;
            } else
            if(state.progress < 2.0F)
            {
                from = 10;
                to = 11;
                blend = state.progress - 1.0F;
            } else
            {
                from = 11;
                to = 7;
                blend = state.progress - 2.0F;
            }
        } else
        {
            // amount is clamped to 0..1 and spread over state.count keys from state.start: count 4
            // and amount 0.5 give scaled 1.5, keys start+1 and start+2 at blend 0.5, and amount 1
            // ends on start+3 with blend 1.
            float amount;
            if((amount = state.amount) > 1.0F)
                amount = 1.0F;
            if(amount < 0.0F)
                amount = 0.0F;
            float scaledAmount = amount * (state.count - 1);
            int keyIndex = (int)scaledAmount;
            if(keyIndex > state.count - 2)
                keyIndex = state.count - 2;
            blend = scaledAmount - keyIndex;
            from = keyIndex + state.start;
            to = from + 1;
        }
        interpolateFrame(vertices, from, to, blend);
        carNode.resetTransform();
        float worldX = car.posX * 0.000325F;
        float worldY = car.posY * 0.00025F + (state.mirrored ? -20 : 20);
        float worldZ = 20F;
        if(!state.mirrored)
        {
            clipCoords[0] = worldX;
            clipCoords[1] = worldY;
            clipCoords[2] = worldZ;
            clipCoords[3] = 1.0F;
            Renderer3D.transformVertices(clipCoords);
            float w;
            // A w at or below 0.01 leaves the previous flashScreenX and flashScreenY unchanged.
            if((w = clipCoords[3]) > 0.01F)
            {
                // + binds tighter than >>, so this is (pixel offset + width) / 2: a normalised x
                // of 0.5 on a 240-wide screen gives (120 + 240) >> 1 = 180. The y line negates
                // first, so 0.5 on a 320-high screen gives 80.
                flashScreenX = (int)(screenWidth * clipCoords[0] / w) + screenWidth >> 1;
                flashScreenY = (int)((-1F * screenHeight * clipCoords[1]) / w) + screenHeight >> 1;
            }
        }
        carNode.translate(worldX, worldY, worldZ);
        carNode.translate(posX, posY, posZ);
        carNode.setOrientation(quatX, quatY, quatZ, quatW);
        carNode.rotate(0.25F, 0.0F, 1.0F, 0.0F);
        carNode.rotate(-0.25F, 1.0F, 0.0F, 0.0F);
        if(state.mirrored)
            carNode.scale(1.2F, 1.2F, 1.2F);
        carNode.render();
    }

    /**
     * Strict bounds, so a point exactly on 0, 195 or 275 counts as outside.
     */
    private static boolean inBounds(float x, float y)
    {
        return x > 0.0F && y > 0.0F && x < 195F && y < 275F;
    }

    /**
     * Converts x and y with the same 0.000325 and 0.00025 scales as other world positions and
     * restarts the 300 ms flash.
     */
    public final void setFlash(int x, int y)
    {
        flashTimer = 300F;
        flashX = x * 0.000325F;
        flashY = y * 0.00025F;
        flashZ = 20F;
    }

    private void tickFlash(int dt)
    {
        // The timer stops just below 0 and then stays there.
        if(flashTimer >= 0.0F)
            flashTimer -= dt;
    }

    private void renderFlash() {
        if(flashTimer > 0.0F) {
            // Grows from 0.5 at the start to 2.0 as the timer runs out; with 150 ms left the scale
            // is 1.25.
            float scale = 0.5F + 1.5F * (300F - flashTimer) / 300F;
            if(tailNode == null) {
                return;
            }
            tailNode.resetTransform();
            tailNode.translate(flashX, flashY, flashZ);
            tailNode.scale(scale, scale, scale);
            tailNode.rotate(-0.25F, 1.0F, 0.0F, 0.0F);
            tailNode.render();
        }
    }

    private void renderSpinners()
    {
        float x = DCTable3D.cameraX * 0.000325F;
        float y = 30F;
        if(shadowNode == null)
            return;
        // spin runs 0..1 and wraps every 1024 ms; the second mesh turns the opposite way and is
        // drawn only while the ball's nudgeState is nonzero or its nudgeTimer is positive.
        float spin = (System.currentTimeMillis() & 0x3ffL) / 1024F;
        shadowNode.resetTransform();
        shadowNode.translate(x, y, 2.0F);
        shadowNode.rotate(spin, 0.0F, 0.0F, 1.0F);
        shadowNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
        shadowNode.render();
        if(skyNode == null) {
            return;
        }
        if(DCTable3D.ball.nudgeState != 0 || DCTable3D.ball.nudgeTimer > 0)
        {
            skyNode.resetTransform();
            skyNode.translate(x, y, 2.0F);
            skyNode.rotate(-spin, 0.0F, 0.0F, 1.0F);
            skyNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
            skyNode.render();
        }
    }

    /**
     * Draws in a fixed order: body and side, the current Group, the wheel, the markers, the
     * billboard, spinners while collision is active, the flash, then renderSide. The finally block
     * calls endFrame even if a step throws.
     */
    public final void render(Graphics graphics) {
        Renderer3D.beginFrame(graphics);
        try {
            Renderer3D.lookAt(cameraX, cameraY, cameraZ, camDirX, camDirY, camDirZ, 0.0F, 0.0F, 1.0F);
            renderCar();
            Group group = groups[groupIndex];
            // Graphics3D.render with a null transform draws the Group with the node transforms
            // buildGroups set.
            Renderer3D.getGraphics3D().render(group, null);
            wheelNode.render();
            renderer.setOffset(97.5F, 137.5F, 0.0F);
            ReelMotion ball = DCTable3D.ball;
            // lift is the ball's timer in world units; the marker shifts by -0.3 times lift in
            // both x and y, so a lift of 10 moves it by -3 on each axis.
            float lift = ball.timer * 0.00025F;
            float x = ball.position * 0.000325F + lift * -0.3F;
            float y = ball.secondaryPosition * 0.00025F + lift * -0.3F;
            // Outside 0..195 by 0..275, or with lift below -0.1, the marker moves to depth -77
            // with its offset shifted by 80.
            if(lift < -0.1F || !inBounds(x, y))
            {
                x = ball.position * 0.000325F + (lift + 80F) * -0.3F;
                y = ball.secondaryPosition * 0.00025F + (lift + 80F) * -0.3F;
                dashNode.resetTransform();
                dashNode.translate(x, y, -77F);
                dashNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
                dashNode.render();
            } else
            {
                dashNode.resetTransform();
                dashNode.translate(x, y, 3F);
                dashNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
                dashNode.render();
            }
            // A second marker at the last home position, drawn when that position is nonzero and
            // the timer is not negative.
            if(ball.lastHomePosition != 0 && ball.timer >= 0)
            {
                x = ball.lastHomePosition * 0.000325F;
                y = ball.lastHomeSecondary * 0.00025F;
                dashNode.resetTransform();
                dashNode.translate(x, y, 3F);
                dashNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
                dashNode.render();
            }
            billboard.resetOffset();
            // The billboard sits 4 above the ball's lift height.
            billboard.translate(DCTable3D.ball.position * 0.000325F, DCTable3D.ball.secondaryPosition * 0.00025F, DCTable3D.ball.timer * 0.00025F + 4F);
            billboard.render();
            if(DCTable3D.isCollisionActive())
                renderSpinners();
            renderFlash();
            renderSide(animState, DCTable3D.player);
        } finally {
            Renderer3D.endFrame();
        }
    }

    /**
     * Start values for update: idle state 5 with frame 240, which is frame 40 plus the 200 added
     * while reversed, and offsetX 10, the rest value for reversed. stateDone true lets chooseState
     * switch state on the next tick.
     */
    private void resetState() {
        state = 5;
        stateTime = 0;
        stateDone = true;
        stateDuration = 1000;
        frame = 240;
        reversed = true;
        offsetX = 10F;
        offsetY = -40F;
        offsetZ = 0.0F;
        offsetXVel = 0.0F;
        offsetZVel = 0.0F;
        cycleTime = 0;
    }

    /**
     * Picks a state and duration each tick by priority: the side switch, then charging, then
     * counters[18] above 0, then paused, else idle state 5.
     */
    private void chooseState()
    {
        AiCar opponent = DCTable3D.opponent;
        ReelMotion ball = DCTable3D.ball;
        int duration;
        // When reversed equals opponent.forehand the slide of state 3 runs first; setState(3)
        // then sets reversed to the opposite of forehand.
        if(reversed == opponent.forehand)
        {
            setState(3, 350);
            return;
        }
        if(opponent.charging)
        {
            // Example: turbo without accelerating and strength 1100 give 500 + 4 * 600 / 3 = 1300
            // ms, inside 900..1400, so state 1. Durations are clamped to 600..2300, and above 1400
            // means state 2, below 900 state 0.
            if(ball.turbo && !ball.accelerating)
                duration = 500 + (4 * (opponent.strength - 500)) / 3;
            else
                duration = ball.steps * 2;
            if(duration < 600)
                duration = 600;
            if(duration > 2300)
                duration = 2300;
            if(duration > 1400)
            {
                setState(2, duration);
                return;
            }
            if(duration < 900)
            {
                setState(0, duration);
                return;
            } else
            {
                setState(1, duration);
                return;
            }
        }
        if(DCTable3D.counters[18] > 0)
        {
            setState(DCTable3D.flags[1] ? 7 : 6, 2000);
            return;
        }
        if(ball.paused)
        {
            setState(4, 1000);
            return;
        } else
        {
            setState(5, 1000);
            return;
        }
    }

    private void setState(int newState, int duration)
    {
        // A repeat request for the current state is ignored unless reversed equals
        // opponent.forehand, so stateTime is not restarted every tick.
        if(newState == state && reversed != DCTable3D.opponent.forehand)
            return;
        // No request is accepted while the current state still holds stateDone false.
        if(!stateDone)
            return;
        // States 0 to 3, 6 and 7 lock further changes until updateFrame sets stateDone again; 4
        // and 5 do not lock. State 3 sets the side opposite to forehand, so the next chooseState
        // stops asking for state 3.
        switch(newState) {
            case 0:
            case 1:
            case 2:
                state = newState;
                stateDuration = duration;
                stateDone = false;
                break;

            case 3:
                reversed = !DCTable3D.opponent.forehand;
                state = newState;
                stateDuration = duration;
                stateDone = false;
                break;

            case 6:
            case 7:
                state = newState;
                stateDuration = duration;
                stateDone = false;
                break;

            default:
                state = newState;
                stateDuration = duration;
                break;
        }
        // Every accepted change restarts stateTime.
        stateTime = 0;
    }

    /**
     * Piecewise-linear map of progress in thousandths: 0..400 to 0..300, 400..700 to 300..850,
     * 700..1000 to 850..1000. For 550: 300 + 150 * 550 / 300 = 575. Inputs above 1000 map above
     * 1000, which the frame functions turn into -1.
     */
    private static int remap(int i) {
        if(i > 700) {
            return 850 + ((i - 700) * 150) / 300;
        }
        if(i > 400) {
            return 300 + ((i - 400) * 550) / 300;
        } else {
            return (i * 300) / 400;
        }
    }

    /**
     * Progress t = stateTime * 1000 / stateDuration is remapped, then frames run 40 to 60, 100 to
     * 80, 80 to 140, 140 to 120 and 160 to 180 over remapped bounds 150, 300, 700, 850 and 1000.
     * Remapped 500 gives 80 + 200 * 60 / 400 = 110. Past 1000 it returns -1, which ends the state.
     */
    private int computeFrameA() {
        int remapped;
        int frame;
        int t = stateTime * 1000 / stateDuration;
        if((remapped = remap(t)) <= 150) {
            frame = 40 + (remapped * 20) / 150;
        } else {
            if(remapped <= 300) {
                frame = 100 - ((remapped - 150) * 20) / 150;
            } else {
                if(remapped <= 700) {
                    frame = 80 + ((remapped - 300) * 60) / 400;
                } else {
                    if(remapped <= 850) {
                        frame = 140 - ((remapped - 700) * 20) / 150;
                    } else {
                        if(remapped <= 1000) {
                            frame = 160 + ((remapped - 850) * 20) / 150;
                        } else {
                            frame = -1;
                        }
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Same bounds as computeFrameA with narrower middle ranges: 100 to 90, 90 to 130 and 130 to
     * 120.
     */
    private int computeFrameB() {
        int remapped;
        int frame;
        int t = (stateTime * 1000) / stateDuration;
        if((remapped = remap(t)) <= 150) {
            frame = 40 + (remapped * 20) / 150;
        } else {
            if(remapped <= 300) {
                frame = 100 - ((remapped - 150) * 10) / 150;
            } else {
                if(remapped <= 700) {
                    frame = 90 + ((remapped - 300) * 40) / 400;
                } else {
                    if(remapped <= 850) {
                        frame = 130 - ((remapped - 700) * 10) / 150;
                    } else {
                        if(remapped <= 1000) {
                            frame = 160 + ((remapped - 850) * 20) / 150;
                        } else {
                            frame = -1;
                        }
                    }
                }
            }
        }
        return frame;
    }

    /**
     * Three ranges: 40 to 60 up to 300, 100 to 120 up to 700, 160 to 180 up to 1000, and -1 past
     * that.
     */
    private int computeFrameC() {
        int remapped;
        int frame;
        int t = (stateTime * 1000) / stateDuration;
        if((remapped = remap(t)) <= 300) {
            frame = 40 + (remapped * 20) / 300;
        } else {
            if(remapped <= 700) {
                frame = 100 + ((remapped - 300) * 20) / 400;
            } else {
                if(remapped <= 1000) {
                    frame = 160 + ((remapped - 700) * 20) / 300;
                } else {
                    frame = -1;
                }
            }
        }
        return frame;
    }

    /**
     * Advances both clocks and turns the current state into frame, offsetX and offsetZ.
     */
    private void updateFrame(int dt) {
        stateTime += dt;
        cycleTime += dt;
        if(cycleTime > 800) {
            cycleTime = 0;
        }
        boolean flip = cycleTime > 400;
        int newFrame = 40;
        // Rest offsetX for the current side; state 3 overrides it below, and the eased velocity is
        // added afterwards.
        offsetX = reversed ? 10F : -70F;
        float vx = 0.0F;
        float vz = 0.0F;

        switch(state) {
            case 0:
                newFrame = computeFrameC();
                break;

            case 1:
                newFrame = computeFrameB();
                break;

            case 2:
                newFrame = computeFrameA();
                break;

            case 3:
                // t counts 0..20 over the duration and runs backwards when reversed; t = 0 gives
                // offsetX 10 and t = 20 gives -70. With duration 350 and stateTime 175, t = 10,
                // offsetX = -30 and frame 390.
                int t = (stateTime * 20) / stateDuration;
                if(t > 20) {
                    t = 20;
                    stateDone = true;
                }
                if(reversed) {
                    t = 20 - t;
                }
                float mix = t * 0.05F;
                offsetX = -70F * mix + 10F * (1.0F - mix);
                newFrame = 380 + t;
                break;

            case 4:
                // State 4 loops every 1000 ms: pulse folds to 0..500, so frame goes from 40 down
                // to 20 and back.
                if(stateTime > 1000) {
                    stateTime = 0;
                }
                int pulse = stateTime;
                if(pulse > 500) {
                    pulse = 1000 - pulse;
                }
                newFrame = 40 - (2 * pulse) / 50;
                break;

            case 5:
                if(stateTime > 1000) {
                    stateTime = 0;
                }

                // The sway targets of ±10 and ±7 switch sign every 400 ms of cycleTime.
                if(flip) {
                    vx = 10F;
                    vz = 7F;
                } else {
                    vx = -10F;
                    vz = -7F;
                }
                int swing = stateTime;
                if(swing > 500) {
                    swing = 1000 - swing;
                }
                newFrame = 40 - (2 * swing) / 50;
                break;

            case 6:
                // Plays 420..500 over the duration, then the same 40-to-20 idle as state 4 driven
                // by stateTime & 0x3ff; a phase above 1000, such as 1010, folds negative and is
                // clamped to 0.
                newFrame = 420 + (stateTime * 80) / stateDuration;
                if(newFrame > 500) {
                    int idlePhase = stateTime & 0x3ff;
                    if(idlePhase > 500) {
                        idlePhase = 1000 - idlePhase;
                    }
                    if(idlePhase < 0) {
                        idlePhase = 0;
                    }
                    newFrame = 40 - (2 * idlePhase) / 50;
                }
                break;

            case 7:
                // Same as state 6 with frames 500..560.
                newFrame = 500 + (stateTime * 60) / stateDuration;
                if(newFrame > 560) {
                    int idleLoop = stateTime & 0x3ff;
                    if(idleLoop > 500) {
                        idleLoop = 1000 - idleLoop;
                    }
                    if(idleLoop < 0) {
                        idleLoop = 0;
                    }
                    newFrame = 40 - (2 * idleLoop) / 50;
                }
                break;
        }

        // Velocities ease toward their targets at 20 units per second; offsetX accumulates its
        // velocity while offsetZ is set to it directly.
        offsetXVel = approach(offsetXVel, (20 * dt) / 1000F, vx);
        offsetZVel = approach(offsetZVel, (20 * dt) / 1000F, vz);
        offsetX += offsetXVel;
        offsetZ = offsetZVel;
        // -1 ends the state: frame returns to 40 and stateDone lets setState accept the next
        // state.
        if(newFrame < 0) {
            newFrame = 40;
            stateDone = true;
        }
        // The reversed side adds 200, so state 5 at frame 40 becomes 240.
        if(reversed && state != 3 && state != 6 && state != 7) {
            newFrame += 200;
        }
        if(newFrame >= 560) {
            newFrame = 559;
        }
        frame = newFrame;
    }

    /**
     * Components under 0.0001 are zeroed before the length; if all three are, float division gives
     * Infinity rather than throwing.
     */
    private static float invLength3(float x, float y, float z) {
        if(Math.abs(x) < 0.0001F) {
            x = 0.0F;
        }
        if(Math.abs(y) < 0.0001F) {
            y = 0.0F;
        }
        if(Math.abs(z) < 0.0001F) {
            z = 0.0F;
        }
        return 1.0F / (float)Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Same as invLength3 with a fourth component.
     */
    private static float invLength4(float x, float y, float z, float w) {
        if(Math.abs(x) < 0.0001F) {
            x = 0.0F;
        }
        if(Math.abs(y) < 0.0001F) {
            y = 0.0F;
        }
        if(Math.abs(z) < 0.0001F) {
            z = 0.0F;
        }
        if(Math.abs(w) < 0.0001F) {
            w = 0.0F;
        }
        return 1.0F / (float)Math.sqrt(x * x + y * y + z * z + w * w);
    }

    // Each keyframe holds 7 floats: position x, y, z followed by a quaternion w, x, y, z.
    private void interpolateFrame(float[] vertices, int from, int to, float t) {
        // Positions blend linearly; quaternion components blend the same way and are then
        // normalised.
        float alpha = 1.0F - t;
        int a0 = from * 7;
        int a1 = to * 7;
        posX = alpha * vertices[a0 + 0] + t * vertices[a1 + 0];
        posY = alpha * vertices[a0 + 1] + t * vertices[a1 + 1];
        posZ = alpha * vertices[a0 + 2] + t * vertices[a1 + 2];
        float qaw = vertices[a0 + 3];
        float qax = vertices[a0 + 4];
        float qay = vertices[a0 + 5];
        float qaz = vertices[a0 + 6];
        float qbw = vertices[a1 + 3];
        float qbx = vertices[a1 + 4];
        float qby = vertices[a1 + 5];
        float qbz = vertices[a1 + 6];

        float dot = qax * qbx + qay * qby + qaz * qbz + qaw * qbw;
        // q and -q are the same rotation, so a negative dot flips the second quaternion's weight
        // to blend along the shorter arc while alpha keeps its value. With t = 0.25 the result is
        // 0.75 qa - 0.25 qb before normalising.
        if(dot < 0.0F) {
            t *= -1F;
        }
        quatW = alpha * qaw + t * qbw;
        quatX = alpha * qax + t * qbx;
        quatY = alpha * qay + t * qby;
        quatZ = alpha * qaz + t * qbz;

        // Normalising gives the unit quaternion setOrientation receives.
        float invLen = invLength4(quatW, quatX, quatY, quatZ);
        quatW *= invLen;
        quatX *= invLen;
        quatY *= invLen;
        quatZ *= invLen;
    }

    /**
     * Works in place: subtracts the origin from each keyframe position and zeroes quaternion
     * components under 0.001. With a zero origin, as for vertexesA and vertexesB, only the zeroing
     * has effect.
     */
    private static void offsetVertices(float[] vertices, float ox, float oy, float oz) {
        int count = vertices.length / 7;
        for(int i = 0; i < count; i++) {
            vertices[i * 7 + 0] -= ox;
            vertices[i * 7 + 1] -= oy;
            vertices[i * 7 + 2] -= oz;
            for(int k = 0; k < 4; k++) {
                float v;
                if(Math.abs(v = vertices[i * 7 + 3 + k]) < 0.001F) {
                    v = 0.0F;
                }
                vertices[i * 7 + 3 + k] = v;
            }
        }
    }

    private void loadModels()
    {
        // Stream ids are resolved by DeviceBridge.openStream; positions are shifted by sideOffsets
        // once, since load() runs this only once.
        sideVertices[0] = loadVertices(65606);
        sideVertices[1] = loadVertices(65607);
        offsetVertices(sideVertices[0], sideOffsets[0][0], sideOffsets[0][1], sideOffsets[0][2]);
        offsetVertices(sideVertices[1], sideOffsets[1][0], sideOffsets[1][1], sideOffsets[1][2]);
        offsetVertices(vertexesA, 0.0F, 0.0F, 0.0F);
        offsetVertices(vertexesB, 0.0F, 0.0F, 0.0F);

    }

    // Reads a little-endian 16-bit value.
    private static short readShort(DataInputStream stream) throws IOException {
        short value = 0;
        for(int i = 0; i < 16; i += 8) {
            // Bytes 0x34 then 0x12 give 0x1234; the compound |= narrows to short, so values from
            // 0x8000 up come out negative.
            value |= (stream.readByte() & 0xff) << i;
        }
        return value;
    }

    /**
     * Stream layout: a 16-bit keyframe count, then per keyframe three positions divided by 16 and
     * four quaternion components divided by 32000, so raw 160 is 10.0 and raw 32000 is 1.0. Any
     * exception ends reading: the result is null if it came before allocation, such as a count
     * read as negative, otherwise the array with unread entries left at 0.
     */
    private static float[] loadVertices(int id)
    {
        float vertices[] = null;
        try {
            DataInputStream stream;
            short count;
            int i;
            vertices = new float[(count = readShort(stream = DeviceBridge.openStream(id))) * 7];
            for(i = 0; i < count; i++) {
                for(int k = 0; k < 3; k++) {
                    vertices[i * 7 + k] = readShort(stream) / 16F;
                }

                for(int l = 3; l < 7; l++) {
                    vertices[i * 7 + l] = readShort(stream) / 32000F;
                }

            }

            stream.close();
        } catch(Throwable throwable) { }
        return vertices;
    }
}
