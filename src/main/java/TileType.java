/**
 * The loc shapes that the map draws as wall lines.
 */
public enum TileType {
   STRAIGHT_WALL(0),
   L_WALL(2),
   CORNER_WALL(3),
   DIAGONAL_WALL(9);

   /**
    * id is the loc type number as it appears in TileEntry.type. It is not the enum's ordinal.
    */
   final int id;

   TileType(int id) {
      this.id = id;
   }
}
