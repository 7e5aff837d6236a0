// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// Nothing is drawn, so the values are accepted and not kept.
public class VertexArray extends Object3D {

   private int vertexCount;
   private int componentCount;
   private int componentSize;

   /**
    * Sizes unchecked, unlike M3G, which throws.
    */
   public VertexArray(int numVertices, int numComponents, int componentSize) {
      this.vertexCount = numVertices;
      this.componentCount = numComponents;
      this.componentSize = componentSize;
   }

   public void set(int firstVertex, int numVertices, short[] values) {
   }

   Object3D copy() {
      return new VertexArray(this.vertexCount, this.componentCount, this.componentSize);
   }
}
