// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a plain text model file instead of an M3G file: the user ids of its meshes, one per line.
 * It returns one World holding a blank Mesh for each id, each with a texture over a blank image.
 */
public class Loader {

   private Loader() {
   }

   public static Object3D[] load(String name) throws IOException {
      InputStream in = Loader.class.getResourceAsStream(name);
      if (in == null) {
         throw new IOException(name);
      }

      World world = new World();
      try {
         int id = -1;
         int c;
         do {
            c = in.read();
            if (c >= '0' && c <= '9') {
               id = (id < 0 ? 0 : id * 10) + c - '0';
            } else if (id >= 0) {
               world.addChild(blankMesh(id));
               id = -1;
            }
         } while (c != -1);
      } finally {
         in.close();
      }

      return new Object3D[]{world};
   }

   private static Mesh blankMesh(int id) {
      Appearance appearance = new Appearance();
      appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 8, 8)));
      Mesh mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[]{3}), appearance);
      mesh.userID = id;
      return mesh;
   }
}
