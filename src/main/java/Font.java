/*
 * Wraps a java.awt.Font for drawing labels into the shared Rasterizer target. The constructor
 * measures with FontMetrics from a throwaway image; splitLines cuts text at <br> and, when widths
 * are given, word-wraps each part; drawLines splits without wrapping, wraps Rasterizer.pixels in
 * an ARGB BufferedImage so Java2D writes straight into that array, and draws each line aligned in
 * the box after an optional shadow. Rasterizer.setRaster must have set the target before
 * drawLines, which also clips to Rasterizer's clip rectangle.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

/**
 * A label font: a java.awt.Font drawn straight into Rasterizer.pixels. Text breaks into lines at
 * <br>.
 */
public class Font {

   final java.awt.Font font;
   final FontMetrics metrics;
   /**
    * Set from the metrics here; drawLines takes its own lineHeight argument and does not read this
    * field.
    */
   int lineHeight;

   Font(java.awt.Font font) {
      this.font = font;
      // A scratch image gives metrics without a screen, so this works headless.
      Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      setHints(g);
      this.metrics = g.getFontMetrics(font);
      g.dispose();
      this.lineHeight = this.metrics.getHeight();
   }

   static void setHints(Graphics2D g) {
      // Antialiasing off, so every text pixel is the plain colour.
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
   }

   int stringWidth(String s) {
      return this.metrics.stringWidth(s);
   }

   /**
    * One width applies to every line, and lines is null, so only the count is made.
    */
   int lineCount(String text, int width) {
      return this.splitLines(text, new int[]{width}, null);
   }

   /**
    * Fills lines, when not null, and returns the count. Line i wraps at widths[i], or at the last
    * width past the end of widths. A word wider than its line stays whole.
    */
   int splitLines(String text, int[] widths, String[] lines) {
      ArrayList out = new ArrayList();
      // Limit -1 keeps trailing empty parts, so "a<br>" gives two lines, the second empty.
      String[] parts = text.split("<br>", -1);

      for(int i = 0; i < parts.length; ++i) {
         String rest = parts[i];
         // With widths null nothing wraps: each <br> part is one line, which is how drawLines
         // calls it.
         while(widths != null) {
            // The index is the number of lines made so far, across all parts: with widths {100,
            // 60} the first line fits in 100 and every later one in 60.
            int width = widths[Math.min(out.size(), widths.length - 1)];
            if(this.stringWidth(rest) <= width) {
               break;
            }

            int cut = -1;
            // Keeps the last space whose prefix still fits, giving the longest line; space > 0
            // never cuts at a leading space.
            for(int space = rest.indexOf(' '); space > 0; space = rest.indexOf(' ', space + 1)) {
               if(this.stringWidth(rest.substring(0, space)) > width) {
                  break;
               }

               cut = space;
            }

            // Not even the first word fits: cut after it anyway so it stands alone; with no usable
            // space the rest is added whole, however wide.
            if(cut == -1) {
               cut = rest.indexOf(' ');
               if(cut <= 0) {
                  break;
               }
            }

            out.add(rest.substring(0, cut));
            // cut + 1 drops only the one space at the break; any further spaces start the next
            // line.
            rest = rest.substring(cut + 1);
         }

         out.add(rest);
      }

      if(lines != null) {
         // Copies only as many lines as both hold; extra lines still count in the result.
         for(int i = 0; i < lines.length && i < out.size(); ++i) {
            lines[i] = (String)out.get(i);
         }
      }

      return out.size();
   }

   /**
    * xAlign 0 is left, 1 centres each line in width, and 2 is right. yAlign 0 starts at the top,
    * 1 centres the lines in height, and 2 ends them at the bottom. shadow -1 means none.
    */
   void drawLines(String text, int x, int y, int width, int height, int colour, int shadow, int xAlign, int yAlign, int lineHeight) {
      // The first pass counts, the second fills an array of exactly that size.
      String[] lines = new String[this.splitLines(text, null, null)];
      this.splitLines(text, null, lines);
      // ARGB over the live array: drawing an opaque colour writes 0xff in the top byte, so black
      // text is not 0, which sprites skip as transparent.
      DataBufferInt buffer = new DataBufferInt(Rasterizer.pixels, Rasterizer.pixelWidth * Rasterizer.pixelHeight);
      DirectColorModel model = (DirectColorModel)ColorModel.getRGBdefault();
      // Stride pixelWidth gives the same y * pixelWidth + x layout as Rasterizer, so drawn text
      // lands in place.
      WritableRaster raster = Raster.createPackedRaster(buffer, Rasterizer.pixelWidth, Rasterizer.pixelHeight, Rasterizer.pixelWidth, model.getMasks(), null);
      Graphics2D g = new BufferedImage(model, raster, false, null).createGraphics();
      setHints(g);
      g.setFont(this.font);
      // The clip is Rasterizer's, whose exclusive right and bottom match Java2D's width and
      // height.
      g.setClip(Rasterizer.clipLeft, Rasterizer.clipTop, Rasterizer.clipRight - Rasterizer.clipLeft, Rasterizer.clipBottom - Rasterizer.clipTop);
      int top = y;
      if(yAlign == 1) {
         // Integer halving: height 50 with 3 lines of 12 starts 7 below y; text taller than height
         // starts above y.
         top = y + (height - lines.length * lineHeight) / 2;
      } else if(yAlign != 0) {
         // Every yAlign other than 0 or 1 aligns to the bottom.
         top = y + height - lines.length * lineHeight;
      }

      for(int i = 0; i < lines.length; ++i) {
         int left = x;
         if(xAlign == 1) {
            left = x + (width - this.stringWidth(lines[i])) / 2;
         } else if(xAlign != 0) {
            left = x + width - this.stringWidth(lines[i]);
         }

         // drawString takes the baseline, so the ascent is added below the line's top.
         int baseline = top + i * lineHeight + this.metrics.getAscent();
         if(shadow != -1) {
            g.setColor(new Color(shadow));
            // The shadow goes first, one pixel right and down, so the text covers it where they
            // overlap.
            g.drawString(lines[i], left + 1, baseline + 1);
         }

         // Color(int) ignores the alpha byte, so the text is always opaque.
         g.setColor(new Color(colour));
         g.drawString(lines[i], left, baseline);
      }

      // Only the Graphics is released; the text stays in Rasterizer.pixels, the array the buffer
      // wraps.
      g.dispose();
   }
}
