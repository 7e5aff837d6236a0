import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * A mesh with the transform it is drawn with. The moves build the transform left to right, each
 * applied in the space the earlier ones leave, as M3G's post* calls do.
 */
public class MeshHolder {

   public Mesh mesh;
   public Transform transform;

   public MeshHolder(Mesh mesh) {
      this.mesh = mesh;
      this.transform = new Transform();
   }

   // Clears the pose the mesh was loaded with, so transform alone places it.
   public final void prepare() {
      this.mesh.setTranslation(0.0F, 0.0F, 0.0F);
      this.mesh.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      this.mesh.setScale(1.0F, 1.0F, 1.0F);
   }

   // Sets the mesh's rendering enable flag.
   public final void setVisible(boolean on) {
      this.mesh.setRenderingEnable(on);
   }

   public final void resetTransform() {
      // Moves pile up on the transform until this runs, so call it before building each frame's
      // pose.
      this.transform.setIdentity();
   }

   public final void translate(float x, float y, float z) {
      this.transform.postTranslate(x, y, z);
   }

   // The angle is in turns: 0.25 is a quarter turn.
   public final void rotate(float turns, float ax, float ay, float az) {
      // postRotate takes degrees, so 0.25 turns becomes 90.
      this.transform.postRotate(turns * 360.0F, ax, ay, az);
   }

   public final void scale(float x, float y, float z) {
      this.transform.postScale(x, y, z);
   }

   public final void setOrientation(float qx, float qy, float qz, float qw) {
      // Multiplies the quaternion rotation after the earlier moves rather than replacing them.
      this.transform.postRotateQuat(qx, qy, qz, qw);
   }

   // Sets the time of the mesh's own animation.
   public final void setFrame(int frame) {
      this.mesh.animate(frame);
   }

   public final void render() {
      Renderer3D.getGraphics3D().render(this.mesh, this.transform);
   }
}
