// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

public abstract class Object3D {

   int userID;

   // Searches this object and, for groups, what they hold.
   public Object3D find(int userID) {
      // Unlike M3G, it skips referenced appearances.
      return this.userID == userID ? this : null;
   }

   public final Object3D duplicate() {
      Object3D copy = this.copy();
      copy.userID = this.userID;
      return copy;
   }

   abstract Object3D copy();

   // The stand-in has no animation tracks: nothing changes and the result is valid forever.
   public int animate(int time) {
      return Integer.MAX_VALUE;
   }
}
