// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

   Node parent;

   public Node getParent() {
      return this.parent;
   }

   /**
    * The flag is dropped, unlike M3G, which keeps it.
    */
   public void setRenderingEnable(boolean enable) {
   }
}
