import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The net across the middle of the table: a strip of COLUMNS columns, HALF_WIDTH either side of
 * its centre and HEIGHT high. A ball stopped at the net bulges it around the hit, away from the
 * side the ball came from, and the bulge swings and settles over SHAKE_TIME ms.
 */
public class Renderer {
   private static final int COLUMNS = 11;
   private static final float HALF_WIDTH = 105.0F;
   private static final float HEIGHT = 15.0F;
   // positions are stored in quarter units
   private static final float UNIT = 0.25F;
   private static final float BULGE = 6.0F;
   private static final float BULGE_RADIUS = 50.0F;
   private static final int SHAKE_TIME = 600;
   private static final int SWING_TIME = 150;
   private short[] positions;
   private VertexArray positionArray;
   private Appearance appearance;
   private Mesh netMesh;
   private Transform transform;
   private float hitX;
   private float direction;
   private int shakeLeft;

   public Renderer() {
      // Three shorts per vertex and two vertices (bottom, top) per column: 11 columns give 66
      // values.
      this.positions = new short[COLUMNS * 2 * 3];
      short[] texCoords = new short[COLUMNS * 2 * 2];
      // column by column, bottom then top, so the whole net is one strip; the texture spans it once
      for (int i = 0; i < COLUMNS; i++) {
         texCoords[i * 4] = (short) i;
         // Bottom vertices get t = 10 and top ones 0. With the 1/(COLUMNS - 1) scale, s and t both
         // run 0 to 1, so the image's top edge lies on the net's top.
         texCoords[i * 4 + 1] = COLUMNS - 1;
         texCoords[i * 4 + 2] = (short) i;
         texCoords[i * 4 + 3] = 0;
      }

      VertexArray texArray = new VertexArray(COLUMNS * 2, 2, 2);
      texArray.set(0, COLUMNS * 2, texCoords);
      // Positions are 16-bit. The UNIT scale on setPositions means 105 is stored as 420, and every
      // stored value must fit in a short.
      this.positionArray = new VertexArray(COLUMNS * 2, 3, 2);
      VertexBuffer vb = new VertexBuffer();
      vb.setPositions(this.positionArray, UNIT, null);
      vb.setTexCoords(0, texArray, 1.0F / (COLUMNS - 1), null);
      this.appearance = new Appearance();
      // One strip of 22 vertices makes 20 triangles.
      this.netMesh = new Mesh(vb, new TriangleStripArray(0, new int[]{COLUMNS * 2}), this.appearance);
      this.transform = new Transform();
   }

   public final void setTexture(Texture2D texture) {
      this.appearance.setTexture(0, texture);
   }

   // side true: the ball came toward the player's end (+y); x is world x
   public final void advance(boolean side, float x) {
      this.hitX = x;
      this.direction = side ? 1.0F : -1.0F;
      // A new hit restarts the full shake and drops any shake still running.
      this.shakeLeft = SHAKE_TIME;
   }

   public final void update(int dt) {
      if (this.shakeLeft > 0) {
         this.shakeLeft -= dt;
         // Clamped so a large dt ends the shake at 0, and setOffset then draws the net flat.
         if (this.shakeLeft < 0) {
            this.shakeLeft = 0;
         }
      }
   }

   // Shapes the net for the shake, places its centre at x, y, z and draws it.
   public final void setOffset(float x, float y, float z) {
      float depth = 0.0F;
      if (this.shakeLeft > 0) {
         int elapsed = SHAKE_TIME - this.shakeLeft;
         // Swings with period SWING_TIME and shrinks linearly to 0. At elapsed 75 the cosine is
         // -1, so the net is pulled back 6 × 525 / 600 = 5.25 units.
         depth = this.direction * BULGE * this.shakeLeft / SHAKE_TIME * (float) Math.cos(elapsed * 6.2832F / SWING_TIME);
      }

      for (int i = 0; i < COLUMNS; i++) {
         // Columns are 21 units apart, from -105 to 105.
         float localX = -HALF_WIDTH + 2.0F * HALF_WIDTH * i / (COLUMNS - 1);
         // the bulge fades with the distance from the hit and is held at the posts
         float near = 1.0F - Math.abs(x + localX - this.hitX) / BULGE_RADIUS;
         float dy = near > 0.0F ? depth * near * (1.0F - Math.abs(localX) / HALF_WIDTH) : 0.0F;
         for (int row = 0; row < 2; row++) {
            int at = (i * 2 + row) * 3;
            this.positions[at] = (short) (localX / UNIT);
            this.positions[at + 1] = (short) (dy / UNIT);
            this.positions[at + 2] = (short) (row * HEIGHT / UNIT);
         }
      }

      // Refilled on every draw, so once the shake ends the net is flat again.
      this.positionArray.set(0, COLUMNS * 2, this.positions);
      this.transform.setIdentity();
      this.transform.postTranslate(x, y, z);
      Renderer3D.getGraphics3D().render(this.netMesh, this.transform);
   }
}
