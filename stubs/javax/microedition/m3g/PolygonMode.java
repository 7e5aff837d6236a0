// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// Nothing is drawn, so the settings are accepted and not kept.
public class PolygonMode extends Object3D {

   public static final int CULL_NONE = 162;

   public void setCulling(int mode) {
   }

   public void setPerspectiveCorrectionEnable(boolean enable) {
   }

   Object3D copy() {
      return new PolygonMode();
   }
}
