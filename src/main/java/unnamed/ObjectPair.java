/*
 * Holds two object arrays side by side as a simple pair.
 */
package unnamed;

public final class ObjectPair {
 Object[] first;
 Object[] second;

 public ObjectPair(Object[] first, Object[] second) {
  this.first = first;
  this.second = second;
 }
}
