/*
 * Tests TilePainter.paint on a 16x16 tile drawn at (8, 8) in a 32x32 sprite that starts filled
 * with BACK. For shapes 1 to 3 and each rotation, it checks every corner pixel's colour and how
 * many pixels each colour covers. It also checks that an under colour of 0 leaves the under part
 * of the tile unpainted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TilePainterTest {

   static final int BACK = 0xff123456;
   static final int UNDER = 0xff00ff00;
   static final int OVER = 0xffff0000;
   // The corner pixels of a 16x16 tile at (8, 8): north-west, north-east, south-east, south-west.
   static final int[][] CORNERS = {{8, 8}, {23, 8}, {23, 23}, {8, 23}};

   static Sprite paint(int under, int shape, int rotation) {
      Sprite sprite = new Sprite(32, 32);
      Arrays.fill(sprite.pixels, BACK);
      sprite.setRaster();
      // The tile spans pixels 8 to 23 in both directions, 256 pixels in all.
      new TilePainter().paint(8, 8, under, OVER, 16, 16, shape, rotation);
      return sprite;
   }

   static int count(Sprite sprite, int colour) {
      int n = 0;
      for(int i = 0; i < sprite.pixels.length; ++i) {
         if(sprite.pixels[i] == colour) {
            ++n;
         }
      }

      return n;
   }

   @Test
   void shapesTurnClockwise() {
      // Corners at rotation 0: o is overColour, u underColour, and ? lies on a half's diagonal.
      String[] corners = {null, "?u?o", "ouuu", "uooo"};
      // Overcolour pixels per rotation. A half below its diagonal loses that diagonal's pixels.
      int[][] areas = {null, {120, 136, 136, 120}, {64, 64, 64, 64}, {192, 192, 192, 192}};

      for(int shape = 1; shape <= 3; ++shape) {
         for(int rotation = 0; rotation < 4; ++rotation) {
            Sprite sprite = paint(UNDER, shape, rotation);
            String at = "shape " + shape + " rotation " + rotation;

            for(int c = 0; c < 4; ++c) {
               // Each quarter turn moves the pattern one corner clockwise.
               char e = corners[shape].charAt((c - rotation + 4) % 4);
               if(e != '?') {
                  assertEquals(e == 'o'?OVER:UNDER, sprite.pixels[CORNERS[c][0] + CORNERS[c][1] * 32], at + " corner " + c);
               }
            }

            // A diagonal half that includes its diagonal has 16 * 17 / 2 = 136 pixels, and one
            // without it has 16 * 15 / 2 = 120. Shapes 2 and 3 cover a quarter and three quarters,
            // 64 and 192 pixels.
            assertEquals(areas[shape][rotation], count(sprite, OVER), at);
            assertEquals(256 - areas[shape][rotation], count(sprite, UNDER), at);
         }
      }

   }

   @Test
   void underColourZeroKeepsPixels() {
      // Shape 2 at rotation 1 puts its over quarter at the north-east corner.
      Sprite sprite = paint(0, 2, 1);
      assertEquals(OVER, sprite.pixels[CORNERS[1][0] + CORNERS[1][1] * 32]);
      assertEquals(BACK, sprite.pixels[CORNERS[0][0] + CORNERS[0][1] * 32]);
      assertEquals(BACK, sprite.pixels[CORNERS[3][0] + CORNERS[3][1] * 32]);
      // Only the 64 over pixels change, so the rest of the 1024-pixel sprite stays BACK.
      assertEquals(32 * 32 - 64, count(sprite, BACK));
   }
}
