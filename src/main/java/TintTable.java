/**
 * The map colour of an overlay: its minimap colour, its texture's average, the square's tint, or
 * its own colour with very light colours made paler.
 */
public class TintTable {

   /**
    * The cases are checked in order, so an overlay with a minimap colour uses that colour even if
    * it also has a texture.
    */
   static int getColor(int overlayId, int tint) {
      FloorDef overlayDef = FloorDefinitions.get(overlayId);
      int color;
      if(overlayDef == null) {
         // An overlay id with no definition takes the square's tint.
         color = tint;
      } else if(overlayDef.minimapColor >= 0) {
         // A negative minimapColor means there is none, so the check falls through to the texture.
         color = 0xff000000 | overlayDef.minimapColor;
      } else if(overlayDef.texture >= 0) {
         // The texture's brightness is clamped in the same way as the packed colour below and then
         // looked up in the palette.
         int clamp = SoftwareRasterizer.clampShade(SoftwareRasterizer.textureSource.getBrightness(overlayDef.texture), 96);
         color = 0xff000000 | SoftwareRasterizer.palette[clamp];
      } else if(overlayDef.rgb == 16711935) {
         // magenta overlays fall back to the background tint
         color = tint;
      } else {
         // These come from the definition, and the saturation copy is reduced below without
         // changing the definition itself.
         int hue = overlayDef.hue;
         int saturation = overlayDef.saturation;
         int lightness = overlayDef.lightness;
         // The thresholds stack, so very light colours lose more saturation. For example,
         // lightness 250 halves four times, and saturation 200 becomes 12.
         if(lightness > 179) {
            saturation /= 2;
         }

         if(lightness > 192) {
            saturation /= 2;
         }

         if(lightness > 217) {
            saturation /= 2;
         }

         if(lightness > 243) {
            saturation /= 2;
         }

         // This packs hue/4 from bit 10, saturation/32 into bits 7 to 9, and lightness/2 into
         // the low 7 bits. For example, hue 128, saturation 96 and lightness 100 give 32768 +
         // 384 + 50 = 33202.
         int hsl = (saturation / 32 << 7) + lightness / 2 + (hue / 4 << 10);
         // The packed value is clamped before the palette lookup, just as a texture's brightness
         // is.
         hsl = SoftwareRasterizer.clampShade(hsl, 96);
         color = 0xff000000 | SoftwareRasterizer.palette[hsl];
      }

      return color;
   }
}
