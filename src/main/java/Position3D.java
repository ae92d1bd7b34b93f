/**
 * A tile position on a plane. It is a HashMap key, so a stored key must not be changed.
 */
public class Position3D {

   int plane;
   int x;
   int y;

   Position3D() {
   }

   Position3D(int plane, int x, int y) {
      this.set(plane, x, y);
   }

   /**
    * Copies the values, so changing this copy leaves other, perhaps a stored key, untouched.
    */
   Position3D(Position3D other) {
      this.set(other.plane, other.x, other.y);
   }

   void set(int plane, int x, int y) {
      this.plane = plane;
      this.x = x;
      this.y = y;
   }

   public boolean equals(Object o) {
      if(!(o instanceof Position3D)) {
         return false;
      }

      Position3D p = (Position3D)o;
      return this.plane == p.plane && this.x == p.x && this.y == p.y;
   }

   public int hashCode() {
      // Plane from bit 28, x from bit 14, y in the low bits; with plane under 16 and x and y under
      // 16384 no two positions share a hash.
      return (this.plane << 28) + (this.x << 14) + this.y;
   }
}
