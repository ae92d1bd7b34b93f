/**
 * The loaded scene's tile data, and the tables that place walls, corners and decorations.
 */
public class SceneData {

   static byte[][][] tileSettings = new byte[4][104][104];
   /**
    * Starts above every plane index 0 to 3, so any real plane compares lower.
    */
   static int minPlane = 99;
   // the far edge is included, so 105
   static int[][][] tileHeights = new int[4][105][105];
   /**
    * 105 like tileHeights, including the far edge.
    */
   static byte[][][] shadows = new byte[4][105][105];
   // the west, north, east and south edges
   static final int[] wallRotations = new int[]{1, 2, 4, 8};
   // the north-west, north-east, south-east and south-west corners
   static final int[] cornerRotations = new int[]{16, 32, 64, 128};
   // from the wall into the tile
   static final int[] decorationOffsetX = new int[]{1, 0, -1, 0};
   static final int[] decorationOffsetY = new int[]{0, -1, 0, 1};
   // from the corner into the tile
   static final int[] diagonalOffsetX = new int[]{1, -1, -1, 1};
   /**
    * Index r and r + 2 & 3 point opposite ways: (1, -1) and (-1, 1).
    */
   static final int[] diagonalOffsetY = new int[]{-1, -1, 1, 1};
}
