// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

   private int firstIndex;
   private int[] stripLengths;

   /**
    * Unlike M3G, nothing is validated.
    */
   public TriangleStripArray(int firstIndex, int[] stripLengths) {
      this.firstIndex = firstIndex;
      this.stripLengths = stripLengths;
   }

   Object3D copy() {
      return new TriangleStripArray(this.firstIndex, this.stripLengths);
   }
}
