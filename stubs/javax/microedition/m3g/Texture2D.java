// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

   public static final int FILTER_BASE_LEVEL = 208;
   public static final int FILTER_NEAREST = 210;
   public static final int FUNC_REPLACE = 228;
   public static final int WRAP_CLAMP = 240;

   private Image2D image;

   public Texture2D(Image2D image) {
      // Unlike M3G, the image is not checked.
      this.image = image;
   }

   public Image2D getImage() {
      return this.image;
   }

   // Nothing is drawn, so the sampling settings are accepted and not kept.
   public void setFiltering(int levelFilter, int imageFilter) {
   }

   public void setWrapping(int wrapS, int wrapT) {
   }

   public void setBlending(int func) {
   }

   Object3D copy() {
      return new Texture2D(this.image);
   }
}
