/**
 * The 2D raster: a shared pixel target with a clip rectangle. Right and bottom clip edges are
 * exclusive.
 */
public class Rasterizer
{

    /**
     * Row-major: pixel (x, y) is at y * pixelWidth + x.
     */
    public static int[] pixels;
    public static int pixelWidth;
    public static int pixelHeight;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;

    /**
     * The clip resets to the whole target, so any earlier clip is lost.
     */
    public static void setRaster(int[] pixels, int width, int height)
    {
        Rasterizer.pixels = pixels;
        pixelWidth = width;
        pixelHeight = height;
        clipLeft = 0;
        clipTop = 0;
        clipRight = width;
        clipBottom = height;
    }

    /**
     * Clamps to the clip, then stores colour as given, top byte included; x = -10, w = 30 fills
     * columns 0 to 19, and w or h of 0 or less draws nothing.
     */
    public static void fillRectangle(int x, int y, int w, int h, int colour)
    {
        int left = Math.max(x, clipLeft);
        int right = Math.min(x + w, clipRight);
        int top = Math.max(y, clipTop);
        int bottom = Math.min(y + h, clipBottom);
        for (int row = top; row < bottom; row++)
        {
            int offset = row * pixelWidth;
            for (int col = left; col < right; col++)
            {
                pixels[offset + col] = colour;
            }
        }
    }

    /**
     * One pixel tall, so clipping is as in fillRectangle.
     */
    public static void drawHorizontalLine(int x, int y, int length, int colour)
    {
        fillRectangle(x, y, length, 1, colour);
    }

    public static void drawVerticalLine(int x, int y, int length, int colour)
    {
        fillRectangle(x, y, 1, length, colour);
    }

    /**
     * alpha weighs colour out of 256: each channel becomes (old * (256 - alpha) + new * alpha) >>
     * 8. Alpha 128 of white over black gives 127; alpha 0 leaves pixels unchanged.
     */
    public static void fillCircleAlpha(int x, int y, int radius, int colour, int alpha)
    {
        int keep = 256 - alpha;
        int red = (colour >> 16 & 255) * alpha;
        int green = (colour >> 8 & 255) * alpha;
        int blue = (colour & 255) * alpha;
        int top = Math.max(y - radius, clipTop);
        int bottom = Math.min(y + radius + 1, clipBottom);
        int left = Math.max(x - radius, clipLeft);
        // The + 1 makes the box cover the full diameter, 2 * radius + 1 pixels, before clipping.
        int right = Math.min(x + radius + 1, clipRight);
        for (int row = top; row < bottom; row++)
        {
            int dy = row - y;
            for (int col = left; col < right; col++)
            {
                int dx = col - x;
                // Squared distances avoid a square root; radius 0 touches the centre only.
                if (dx * dx + dy * dy > radius * radius)
                    continue;
                int index = row * pixelWidth + col;
                int old = pixels[index];
                int r = (old >> 16 & 255) * keep + red >> 8;
                int g = (old >> 8 & 255) * keep + green >> 8;
                int b = (old & 255) * keep + blue >> 8;
                // The old top byte is kept, so blending never changes it.
                pixels[index] = old & 0xff000000 | r << 16 | g << 8 | b;
            }
        }
    }
}
