// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// One texture unit, so index 0 is the only texture index.
public class Appearance extends Object3D {

   private Texture2D[] textures = new Texture2D[1];

   public Texture2D getTexture(int index) {
      return this.textures[index];
   }

   public void setTexture(int index, Texture2D texture) {
      this.textures[index] = texture;
   }

   // Nothing is drawn, so the modes are accepted and not kept.
   public void setCompositingMode(CompositingMode mode) {
   }

   public void setPolygonMode(PolygonMode mode) {
   }

   // As in M3G, the copy shares the texture.
   Object3D copy() {
      Appearance copy = new Appearance();
      copy.textures[0] = this.textures[0];
      return copy;
   }
}
