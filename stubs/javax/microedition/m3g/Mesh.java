// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// One submesh, so index 0 is the only appearance index.
public class Mesh extends Node {

   private VertexBuffer vertices;
   private IndexBuffer triangles;
   private Appearance[] appearances = new Appearance[1];

   public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
      // Unlike M3G, null buffers are not rejected.
      this.vertices = vertices;
      this.triangles = triangles;
      this.appearances[0] = appearance;
   }

   public Appearance getAppearance(int index) {
      return this.appearances[index];
   }

   public void setAppearance(int index, Appearance appearance) {
      this.appearances[index] = appearance;
   }

   // As in M3G, the copy shares the buffers and the appearance.
   Object3D copy() {
      return new Mesh(this.vertices, this.triangles, this.appearances[0]);
   }
}
