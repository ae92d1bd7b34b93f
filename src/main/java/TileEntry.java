/**
 * One loc on a map tile: the loc id, its shape and its rotation.
 */
public class TileEntry {

   int id;
   /**
    * type is the loc shape number that WallCheck and TileType test. rotation is read with
    * TileType-style walls to pick an edge or corner.
    */
   int type;
   int rotation;

   TileEntry(int id, int type, int rotation) {
      this.id = id;
      this.type = type;
      this.rotation = rotation;
   }
}
