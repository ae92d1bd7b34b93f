/**
 * Tells from a loc type number alone whether it is a decoration.
 */
public class DecorCheck {

   // 4 to 8 are wall decorations, 22 a floor decoration
   static boolean isDecoration(int type) {
      return type >= 4 && type <= 8 || type == 22;
   }
}
