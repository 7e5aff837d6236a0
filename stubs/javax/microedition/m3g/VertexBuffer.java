// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// Nothing is drawn, so the arrays are accepted and not kept.
public class VertexBuffer extends Object3D {

   public void setPositions(VertexArray positions, float scale, float[] bias) {
   }

   public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
   }

   Object3D copy() {
      return new VertexBuffer();
   }
}
