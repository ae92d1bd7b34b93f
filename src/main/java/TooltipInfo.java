/**
 * A map element's label, measured in its font.
 */
public class TooltipInfo {

   String text;
   /**
    * width and height give the size in pixels of text in the font that fontKey picks.
    */
   int width;
   int height;
   SpriteKey fontKey;

   TooltipInfo(String text, int width, int height, SpriteKey fontKey) {
      this.text = text;
      this.width = width;
      this.height = height;
      this.fontKey = fontKey;
   }
}
