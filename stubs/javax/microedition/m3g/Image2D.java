// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// A blank image: only its format and size are kept.
public class Image2D extends Object3D {

   public static final int RGB = 99;

   private int format;
   private int width;
   private int height;

   public Image2D(int format, int width, int height) {
      // Unlike M3G, sizes go unchecked.
      this.format = format;
      this.width = width;
      this.height = height;
   }

   Object3D copy() {
      return new Image2D(this.format, this.width, this.height);
   }
}
