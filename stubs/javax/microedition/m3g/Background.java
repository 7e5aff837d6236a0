// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// Nothing is drawn, so the clear settings are accepted and not kept.
public class Background extends Object3D {

   public void setColorClearEnable(boolean enable) {
   }

   public void setDepthClearEnable(boolean enable) {
   }

   Object3D copy() {
      return new Background();
   }
}
