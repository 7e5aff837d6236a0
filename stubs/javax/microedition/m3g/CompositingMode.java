// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// Nothing is drawn, so the settings are accepted and not kept.
public class CompositingMode extends Object3D {

   public static final int ALPHA = 64;

   public void setBlending(int mode) {
   }

   public void setDepthTestEnable(boolean enable) {
   }

   Object3D copy() {
      return new CompositingMode();
   }
}
