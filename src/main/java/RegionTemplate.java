/**
 * A whole map square drawn from one source square and plane.
 */
public class RegionTemplate extends TileGrid {

   int sourcePlane;
   int sourceRegionX;
   int sourceRegionY;

   RegionTemplate(int planes, int sourcePlane, int sourceRegionX, int sourceRegionY) {
      super(planes);
      this.sourcePlane = sourcePlane;
      this.sourceRegionX = sourceRegionX;
      this.sourceRegionY = sourceRegionY;
   }

   /**
    * Reads plane 0 only; stored values are one above the id, so a stored 0 returns -1.
    */
   int getUnderlayId(int x, int y) {
      return this.underlays[0][x][y] - 1;
   }

   static void storeSprite(Sprite sprite, int mapX, int mapY, int tileSize) {
      // the key layout of SceneRegion.renderScene and drawCachedImage
      SceneRegion.spriteCache.put(sprite, (long)(mapX << 8 | mapY | tileSize << 16));
   }
}
