/**
 * The eight neighbours of a map square. The ids follow SceneRegion.addNeighbourBorders, and also
 * index the neighbours array that renderScene is given.
 */
public enum EdgeDirection {
   SOUTH_EAST(0),
   EAST(1),
   WEST(2),
   SOUTH_WEST(3),
   SOUTH(4),
   NORTH(5),
   NORTH_EAST(6),
   NORTH_WEST(7);

   /**
    * Here each id equals the constant's ordinal, but the id is what indexes arrays, so reordering
    * the constants leaves indices unchanged.
    */
   final int id;

   EdgeDirection(int id) {
      this.id = id;
   }

   int getIndex() {
      return this.id;
   }
}
