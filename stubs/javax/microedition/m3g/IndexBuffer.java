// Stand-in for the M3G API (JSR-184) used because no registry serves an implementation.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
