// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// Nothing is drawn, so a node's own pose is accepted and not kept.
public abstract class Transformable extends Object3D {

   public void setTranslation(float tx, float ty, float tz) {
   }

   public void setOrientation(float angle, float ax, float ay, float az) {
   }

   public void setScale(float sx, float sy, float sz) {
   }

   public void setTransform(Transform transform) {
   }
}
