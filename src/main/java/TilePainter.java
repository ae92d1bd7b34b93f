/**
 * Paints one map tile: an under colour, then an overlay shape of triangles over it.
 */
public class TilePainter {

   /**
    * Triangles per shape, as x, y pairs in half tiles (0 to 2), x east and y down the screen. At
    * rotation 0, shape 1 is the half below the diagonal from the north-west to the south-east
    * corner, shape 2 is the north-west quarter and shape 3 all but it. Shape 0 is the whole tile.
    */
   static final int[][][] SHAPES = new int[][][]{{{0, 0, 2, 0, 2, 2}, {0, 0, 2, 2, 0, 2}}, {{0, 0, 0, 2, 2, 2}}, {{0, 0, 1, 0, 1, 1}, {0, 0, 1, 1, 0, 1}}, {{1, 0, 2, 0, 2, 2}, {1, 0, 2, 2, 1, 2}, {0, 1, 1, 1, 1, 2}, {0, 1, 1, 2, 0, 2}}};

   /**
    * Each rotation turns the shape a quarter clockwise on screen, as wall rotations go from the
    * west edge to the north one, so the quarter of shape 2 moves from the north-west corner to the
    * north-east, south-east and south-west. An underColour of 0 leaves the pixels under the shape
    * as they are.
    */
   void paint(int x, int y, int underColour, int overColour, int w, int h, int shape, int rotation) {
      // The under colour fills the whole w by h rectangle before any overlay triangle is drawn, so
      // the triangles end up on top of it.
      if(underColour != 0) {
         Rasterizer.fillRectangle(x, y, w, h, underColour);
      }

      // An unknown shape still gets its under colour but no overlay.
      if(shape < 0 || shape >= SHAPES.length) {
         return;
      }

      // The triangles are drawn in viewport pixels, and renderDefault puts the viewport on the
      // raster's clip rectangle.
      SoftwareRasterizer.renderDefault();
      int[][] triangles = SHAPES[shape];

      // Shapes 0 and 2 use two triangles and shape 3 uses four. Every triangle is filled with the
      // same overColour, so together they paint one solid region.
      for(int t = 0; t < triangles.length; ++t) {
         int[] px = new int[3];
         int[] py = new int[3];

         for(int v = 0; v < 3; ++v) {
            // Coordinates are in half tiles, so 1 is the tile's centre line and 2 its far edge.
            int tx = triangles[t][v * 2];
            int ty = triangles[t][v * 2 + 1];
            // A clockwise quarter turn takes (tx, ty) to (2 - ty, tx).
            for(int r = 0; r < (rotation & 3); ++r) {
               // Tracing the turn: the north-west corner (0, 0) goes to (2, 0), the north-east
               // corner, and a second turn takes that to (2, 2). Only the low two bits of rotation
               // count, so rotation 5 turns the shape once.
               int turned = 2 - ty;
               ty = tx;
               tx = turned;
            }

            // Multiplying before dividing maps 0, 1 and 2 to the left edge, the integer middle and
            // the right edge. For example, with w 5 and tx 1 the offset is 2. Subtracting clipLeft
            // and clipTop moves the point into viewport pixels.
            px[v] = x + tx * w / 2 - Rasterizer.clipLeft;
            py[v] = y + ty * h / 2 - Rasterizer.clipTop;
         }

         // fillTriangle takes the three y values before the three x values.
         SoftwareRasterizer.fillTriangle(py[0], py[1], py[2], px[0], px[1], px[2], overColour);
      }

   }
}
