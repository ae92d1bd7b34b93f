/**
 * Decides which loc shapes are wall shapes; every other shape, including negative ones, returns
 * false.
 */
public class WallCheck {

   // shapes 0 to 3 are straight, diagonal-corner, L and corner walls, 9 a diagonal wall
   static boolean isWall(int type) {
      return type >= 0 && type <= 3 || type == 9;
   }
}
