// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

// A 4x4 float matrix, row-major as M3G's get and set; post* multiply on the right.
public class Transform {

   private float[] m = new float[16];
   private float[] temp = new float[16];

   public Transform() {
      this.setIdentity();
   }

   public void setIdentity() {
      for (int i = 0; i < 16; i++) {
         this.m[i] = i % 5 == 0 ? 1.0F : 0.0F;
      }
   }

   public void set(Transform transform) {
      System.arraycopy(transform.m, 0, this.m, 0, 16);
   }

   /**
    * An array shorter than 16 fails here with ArrayIndexOutOfBoundsException from
    * System.arraycopy, while M3G throws IllegalArgumentException.
    */
   public void set(float[] matrix) {
      System.arraycopy(matrix, 0, this.m, 0, 16);
   }

   public void get(float[] matrix) {
      System.arraycopy(this.m, 0, matrix, 0, 16);
   }

   // Gauss-Jordan elimination with partial pivoting; a singular matrix throws, as in M3G.
   public void invert() {
      float[] a = this.temp;
      System.arraycopy(this.m, 0, a, 0, 16);
      this.setIdentity();
      for (int col = 0; col < 4; col++) {
         int pivot = col;
         for (int row = col + 1; row < 4; row++) {
            if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
               pivot = row;
            }
         }

         if (a[pivot * 4 + col] == 0.0F) {
            throw new ArithmeticException();
         }

         swapRows(a, col, pivot);
         swapRows(this.m, col, pivot);
         float scale = 1.0F / a[col * 4 + col];
         for (int k = 0; k < 4; k++) {
            a[col * 4 + k] *= scale;
            this.m[col * 4 + k] *= scale;
         }

         for (int row = 0; row < 4; row++) {
            float factor = a[row * 4 + col];
            if (row != col && factor != 0.0F) {
               for (int k = 0; k < 4; k++) {
                  a[row * 4 + k] -= factor * a[col * 4 + k];
                  this.m[row * 4 + k] -= factor * this.m[col * 4 + k];
               }
            }
         }
      }
   }

   private static void swapRows(float[] a, int r1, int r2) {
      for (int k = 0; k < 4; k++) {
         float t = a[r1 * 4 + k];
         a[r1 * 4 + k] = a[r2 * 4 + k];
         a[r2 * 4 + k] = t;
      }
   }

   // Multiplies every 4-component column vector in the array by this matrix, in place.
   public void transform(float[] vectors) {
      // A length that is not a multiple of 4 leaves the trailing entries untouched in this stub,
      // while M3G throws IllegalArgumentException.
      for (int i = 0; i + 3 < vectors.length; i += 4) {
         float x = vectors[i];
         float y = vectors[i + 1];
         float z = vectors[i + 2];
         float w = vectors[i + 3];
         for (int row = 0; row < 4; row++) {
            vectors[i + row] = this.m[row * 4] * x + this.m[row * 4 + 1] * y + this.m[row * 4 + 2] * z + this.m[row * 4 + 3] * w;
         }
      }
   }

   public void postTranslate(float tx, float ty, float tz) {
      for (int row = 0; row < 4; row++) {
         this.m[row * 4 + 3] += this.m[row * 4] * tx + this.m[row * 4 + 1] * ty + this.m[row * 4 + 2] * tz;
      }
   }

   public void postScale(float sx, float sy, float sz) {
      for (int row = 0; row < 4; row++) {
         this.m[row * 4] *= sx;
         this.m[row * 4 + 1] *= sy;
         this.m[row * 4 + 2] *= sz;
      }
   }

   // Angle in degrees, counterclockwise about the axis, which need not be unit length.
   public void postRotate(float angle, float ax, float ay, float az) {
      if (angle == 0.0F) {
         return;
      }

      // A zero axis with a nonzero angle divides by zero here and fills the matrix with NaN, while
      // M3G throws IllegalArgumentException.
      float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
      ax /= len;
      ay /= len;
      az /= len;
      double radians = Math.toRadians(angle);
      float c = (float) Math.cos(radians);
      float s = (float) Math.sin(radians);
      float t = 1.0F - c;
      this.postRotation(
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c);
   }

   // The quaternion is normalized first.
   public void postRotateQuat(float qx, float qy, float qz, float qw) {
      // All-zero components give an infinite scale and NaN entries in this stub, while M3G throws
      // IllegalArgumentException.
      float inv = 1.0F / (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
      qx *= inv;
      qy *= inv;
      qz *= inv;
      qw *= inv;
      this.postRotation(
            1.0F - 2.0F * (qy * qy + qz * qz), 2.0F * (qx * qy - qz * qw), 2.0F * (qx * qz + qy * qw),
            2.0F * (qx * qy + qz * qw), 1.0F - 2.0F * (qx * qx + qz * qz), 2.0F * (qy * qz - qx * qw),
            2.0F * (qx * qz - qy * qw), 2.0F * (qy * qz + qx * qw), 1.0F - 2.0F * (qx * qx + qy * qy));
   }

   // Multiplies on the right by a 3x3 rotation given row by row.
   private void postRotation(float r00, float r01, float r02, float r10, float r11, float r12, float r20, float r21, float r22) {
      for (int row = 0; row < 4; row++) {
         float a = this.m[row * 4];
         float b = this.m[row * 4 + 1];
         float c = this.m[row * 4 + 2];
         this.m[row * 4] = a * r00 + b * r10 + c * r20;
         this.m[row * 4 + 1] = a * r01 + b * r11 + c * r21;
         this.m[row * 4 + 2] = a * r02 + b * r12 + c * r22;
      }
   }
}
