// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

public class World extends Group {

   Object3D copy() {
      World copy = new World();
      this.copyChildren(copy);
      return copy;
   }
}
