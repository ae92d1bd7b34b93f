/**
 * Tile data of a map square or chunk, indexed [plane][x][y] by square-local tile. Floor ids are
 * stored plus one, so 0 means none.
 */
public class TileGrid {

   int planes;
   /**
    * Each floor id is stored as its id plus one, so id -1 is stored as 0, which means no floor.
    */
   short[][][] underlays;
   short[][][] overlays;
   byte[][][] overlayShapes;
   byte[][][] overlayRotations;
   /**
    * A slot stays null until a place line adds an entry. Each later entry grows the array by one,
    * so entries keep file order.
    */
   TileEntry[][][][] objects;

   /**
    * Every plane is fixed at 64x64 tiles, so local x and y must be 0 to 63.
    */
   TileGrid(int planes) {
      this.planes = planes;
      this.underlays = new short[planes][64][64];
      this.overlays = new short[planes][64][64];
      this.overlayShapes = new byte[planes][64][64];
      this.overlayRotations = new byte[planes][64][64];
      this.objects = new TileEntry[planes][64][64][];
   }
}
