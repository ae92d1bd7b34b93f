/**
 * One 8x8 chunk, shown in square (regionX, regionY) at chunk (chunkX, chunkY) and copied from
 * chunk (sourceChunkX, sourceChunkY) of square (sourceRegionX, sourceRegionY) on sourcePlane.
 */
public class MapRegion extends TileGrid {

   int regionX;
   int regionY;
   int chunkX;
   int chunkY;
   int sourcePlane;
   int sourceRegionX;
   int sourceRegionY;
   int sourceChunkX;
   int sourceChunkY;

   MapRegion(int planes, int regionX, int regionY, int chunkX, int chunkY, int sourcePlane, int sourceRegionX, int sourceRegionY, int sourceChunkX, int sourceChunkY) {
      super(planes);
      this.regionX = regionX;
      this.regionY = regionY;
      this.chunkX = chunkX;
      this.chunkY = chunkY;
      this.sourcePlane = sourcePlane;
      this.sourceRegionX = sourceRegionX;
      this.sourceRegionY = sourceRegionY;
      this.sourceChunkX = sourceChunkX;
      this.sourceChunkY = sourceChunkY;
   }

   int getRegionX() {
      return this.regionX;
   }

   int getRegionY() {
      return this.regionY;
   }

   int getChunkX() {
      return this.chunkX;
   }

   int getChunkY() {
      return this.chunkY;
   }

   /**
    * Offset in chunks from shown to source: chunk 3 copied from source chunk 5 gives 2.
    */
   int getChunkOffsetX() {
      return this.sourceChunkX - this.chunkX;
   }

   int getChunkOffsetY() {
      return this.sourceChunkY - this.chunkY;
   }

   /**
    * x and y are tiles in the square; >> 3 turns them into chunks, so tile 27 is in chunk 3. The
    * square itself is not compared.
    */
   boolean containsTile(int x, int y) {
      return x >> 3 == this.chunkX && y >> 3 == this.chunkY;
   }

   /**
    * Reads plane 0 only; stored values are one above the id, so a stored 0 returns -1.
    */
   int getUnderlayId(int x, int y) {
      return this.underlays[0][x][y] - 1;
   }
}
