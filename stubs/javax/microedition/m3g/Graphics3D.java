// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// Draws nothing: binding, clearing, lighting and rendering are accepted and ignored.
public class Graphics3D {

   private static Graphics3D instance;

   private Graphics3D() {
   }

   public static Graphics3D getInstance() {
      if (instance == null) {
         instance = new Graphics3D();
      }

      return instance;
   }

   public void bindTarget(Object target, boolean depthBuffer, int hints) {
   }

   public void releaseTarget() {
   }

   public void clear(Background background) {
   }

   public void resetLights() {
   }

   public void setCamera(Camera camera, Transform transform) {
   }

   /**
    * Unlike M3G, rendering without a bound target does not throw.
    */
   public void render(Node node, Transform transform) {
   }
}
