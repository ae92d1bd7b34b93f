/**
 * Holds one static grid of occlusion flags: 4 planes of 105 by 105.
 */
public class CollisionData {

   static int[][][] occlusionFlags = new int[4][105][105];
}
