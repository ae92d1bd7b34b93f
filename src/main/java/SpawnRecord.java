/**
 * A map element placed at an absolute tile.
 */
public class SpawnRecord {

   int objectId;
   Position3D position;

   /**
    * Keeps the given position itself, not a copy.
    */
   SpawnRecord(int objectId, Position3D position) {
      this.objectId = objectId;
      this.position = position;
   }
}
