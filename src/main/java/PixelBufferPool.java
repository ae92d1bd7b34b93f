/**
 * Sizes the rasterizer's row table.
 */
public class PixelBufferPool
{

    /**
     * Returns size rounded up to a power of two, so the row table grows in few steps.
     */
    public static int allocate(int size)
    {
        // Starting at 1 makes a size of 0 or less give 1; 300 gives 512.
        int length = 1;
        while (length < size)
            length <<= 1;
        return length;
    }
}
