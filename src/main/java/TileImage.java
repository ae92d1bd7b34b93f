/**
 * Weighted sums of underlay hue, saturation and lightness per tile, which TileColorMap blends.
 * Tiles are square-local, x east and y north.
 */
public class TileImage {

   /**
    * width and height bound both the arrays and TileColorMap's clipped 5x5 window.
    */
   int width;
   int height;
   int[][] hues;
   int[][] saturations;
   int[][] lightnesses;
   int[][] weights;

   TileImage(int w, int h) {
      this.width = w;
      this.height = h;
      this.hues = new int[w][h];
      this.saturations = new int[w][h];
      this.lightnesses = new int[w][h];
      this.weights = new int[w][h];
   }

   /**
    * Multiplying by weight lets TileColorMap divide the sums back out to get a weighted mean. For
    * example, hue 40 at weight 3 adds 120 to hues and 3 to weights. Repeated calls on the same
    * tile accumulate, so several underlays mix in proportion to their weights.
    */
   void addUnderlay(int x, int y, int weight, FloorDef def) {
      // An id with no definition adds nothing.
      if(def != null) {
         this.hues[x][y] += def.hue * weight;
         this.saturations[x][y] += def.saturation * weight;
         this.lightnesses[x][y] += def.lightness * weight;
         this.weights[x][y] += weight;
      }
   }
}
