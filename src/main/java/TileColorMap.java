/**
 * The blended ground colour of each tile, as full-alpha RGB.
 */
public class TileColorMap {

   // Each tile blends the 5x5 tiles around it, clipped at the image edges.
   static final int RADIUS = 2;
   /**
    * Indexed [x][y] like TileImage. A tile keeps 0 when no tile in its window has an underlay, so
    * 0 is never a real blended colour, because every stored value has full alpha.
    */
   int[][] colors;

   void build(TileImage image) {
      this.colors = new int[image.width][image.height];

      for(int x = 0; x < image.width; ++x) {
         for(int y = 0; y < image.height; ++y) {
            int hue = 0;
            int saturation = 0;
            int lightness = 0;
            int weight = 0;

            // The window is clipped, not wrapped, so edge tiles average fewer tiles: tile (0, 0)
            // sums only the 3x3 tiles from (0, 0) to (2, 2), while an inner tile sums all 25.
            for(int sx = Math.max(0, x - RADIUS); sx <= Math.min(image.width - 1, x + RADIUS); ++sx) {
               for(int sy = Math.max(0, y - RADIUS); sy <= Math.min(image.height - 1, y + RADIUS); ++sy) {
                  hue += image.hues[sx][sy];
                  saturation += image.saturations[sx][sy];
                  lightness += image.lightnesses[sx][sy];
                  weight += image.weights[sx][sy];
               }
            }

            // A tile with no underlay in its window keeps 0.
            if(weight > 0) {
               // Packed as drawGroundTile packs a colour: hue/4 from bit 10, saturation/32 from
               // bit 7 and lightness/2 in the low 7 bits.
               int hsl = hue / weight / 4 << 10 | saturation / weight / 32 << 7 | lightness / weight / 2;
               // Each sum is divided by the total weight before scaling, which gives a weighted
               // mean. For example, two tiles of weight 1 with hues 40 and 80 give 120 / 2 / 4 =
               // 15 in the hue bits, and the palette entry at that packed index is stored with
               // alpha added.
               this.colors[x][y] = 0xff000000 | SoftwareRasterizer.palette[hsl];
            }
         }
      }

   }

   int getColor(int x, int y) {
      return this.colors[x][y];
   }
}
