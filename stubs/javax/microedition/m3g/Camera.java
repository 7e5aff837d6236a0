// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

public class Camera extends Node {

   public static final int GENERIC = 48;
   public static final int PERSPECTIVE = 50;

   private Transform projection = new Transform();
   private int type = GENERIC;

   // M3G's perspective matrix: fovy in degrees, aspect is width over height.
   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
      // Unlike M3G, which rejects bad arguments, none are checked.
      float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
      float w = aspectRatio * h;
      float d = far - near;
      float[] m = new float[16];
      m[0] = 1.0F / w;
      m[5] = 1.0F / h;
      m[10] = -(near + far) / d;
      m[11] = -2.0F * near * far / d;
      m[14] = -1.0F;
      this.projection.set(m);
      this.type = PERSPECTIVE;
   }

   public void setGeneric(Transform transform) {
      this.projection.set(transform);
      this.type = GENERIC;
   }

   public int getProjection(Transform transform) {
      transform.set(this.projection);
      return this.type;
   }

   Object3D copy() {
      Camera copy = new Camera();
      copy.projection.set(this.projection);
      copy.type = this.type;
      return copy;
   }
}
