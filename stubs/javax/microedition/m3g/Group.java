// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

   private Vector children = new Vector();

   // As in M3G, a node that already has a parent is rejected.
   public void addChild(Node child) {
      // Unlike M3G, a World, this group or its ancestor is accepted.
      if (child.parent != null) {
         throw new IllegalArgumentException();
      }

      child.parent = this;
      this.children.addElement(child);
   }

   public void removeChild(Node child) {
      if (this.children.removeElement(child)) {
         child.parent = null;
      }
   }

   public Object3D find(int userID) {
      Object3D found = super.find(userID);
      for (int i = 0; found == null && i < this.children.size(); i++) {
         found = ((Node) this.children.elementAt(i)).find(userID);
      }

      return found;
   }

   Object3D copy() {
      Group copy = new Group();
      this.copyChildren(copy);
      return copy;
   }

   // Like M3G's duplicate, children are copied too.
   void copyChildren(Group to) {
      for (int i = 0; i < this.children.size(); i++) {
         to.addChild((Node) ((Node) this.children.elementAt(i)).duplicate());
      }
   }
}
