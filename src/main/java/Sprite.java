/**
 * A picture of width x height colours that can be drawn into the Rasterizer target, or become it.
 */
public class Sprite
{

    /**
     * Row-major, width per row; a 0 entry is skipped by drawTransparent and drawScaled.
     */
    public int[] pixels;
    public int width;
    public int height;

    public Sprite(int width, int height)
    {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * Later Rasterizer drawing writes into these pixels, and the clip becomes the whole sprite.
     */
    public void setRaster()
    {
        Rasterizer.setRaster(pixels, width, height);
    }

    public void drawAt(int x, int y)
    {
        draw(x, y, width, height, false);
    }

    public void drawTransparent(int x, int y)
    {
        draw(x, y, width, height, true);
    }

    /**
     * Always skips 0 pixels, like drawTransparent.
     */
    public void drawScaled(int x, int y, int w, int h)
    {
        draw(x, y, w, h, true);
    }

    /**
     * Clips the target rectangle, then maps each target pixel back to the source; when w or h is 0
     * the clipped range is empty, so nothing is divided.
     */
    private void draw(int x, int y, int w, int h, boolean skipZero)
    {
        int left = Math.max(x, Rasterizer.clipLeft);
        int right = Math.min(x + w, Rasterizer.clipRight);
        int top = Math.max(y, Rasterizer.clipTop);
        int bottom = Math.min(y + h, Rasterizer.clipBottom);
        for (int row = top; row < bottom; row++)
        {
            // Nearest neighbour; at w == width and h == height this is a plain copy.
            int sourceRow = (row - y) * height / h * width;
            int offset = row * Rasterizer.pixelWidth;
            for (int col = left; col < right; col++)
            {
                // A 16 wide sprite drawn 32 wide reads source column (col - x) * 16 / 32, using
                // each column twice.
                int colour = pixels[sourceRow + (col - x) * width / w];
                if (colour != 0 || !skipZero)
                    Rasterizer.pixels[offset + col] = colour;
            }
        }
    }
}
