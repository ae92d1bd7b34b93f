/**
 * An underlay or overlay floor definition. hue, saturation and lightness are 0..255 and follow rgb.
 */
public class FloorDef {

   int rgb;
   // -1 means none
   int texture = -1;
   // -1 means none
   int minimapColor = -1;
   int hue;
   int saturation;
   int lightness;

   FloorDef(int rgb) {
      this.rgb = rgb;
      // Dividing by 256, not 255, keeps each channel below 1, so 255 becomes about 0.996 and the
      // later scaling by 256 stays within 0 to 255.
      double r = (double)(rgb >> 16 & 255) / 256.0D;
      double g = (double)(rgb >> 8 & 255) / 256.0D;
      double b = (double)(rgb & 255) / 256.0D;
      double min = Math.min(r, Math.min(g, b));
      double max = Math.max(r, Math.max(g, b));
      double h = 0.0D;
      double s = 0.0D;
      double l = (min + max) / 2.0D;
      if(min != max) {
         s = l < 0.5D?(max - min) / (max + min):(max - min) / (2.0D - max - min);
         if(r == max) {
            h = (g - b) / (max - min);
         } else if(g == max) {
            h = 2.0D + (b - r) / (max - min);
         } else {
            h = 4.0D + (r - g) / (max - min);
         }
      }

      // h is in sixths of a turn, from -1 to 5
      h /= 6.0D;
      if(h < 0.0D) {
         ++h;
      }

      // h now lies in [0, 1); pure blue gives 4/6, so hue 170.
      this.hue = (int)(h * 256.0D);
      // a fully saturated colour gives 256, one past the range
      this.saturation = Math.min(255, (int)(s * 256.0D));
      // White gives l of 255/256, so lightness 255.
      this.lightness = (int)(l * 256.0D);
   }
}
