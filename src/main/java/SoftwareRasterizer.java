/**
 * CPU-only triangle rasterizer drawing flat, shaded and textured triangles
 * into the shared pixel buffer. Each triangle is split at its middle vertex
 * and walked row by row along its edges; every row is handed to a span
 * renderer that fills the pixels between the left and right edge.
 */
public class SoftwareRasterizer extends Rasterizer
{

    /**
     * Set by setClipping for the current triangle. While false, the span methods write from begin
     * to end exactly as given, so every edge x must already lie within 0..width. While true they
     * first clamp end to width and begin to 0.
     */
    static boolean clipEnabled = false;

    /**
     * Column of the projection centre, counted from the viewport's left edge. updateClipBounds
     * puts it at width / 2 and setOrigin can move it. The textured spans measure each span start
     * as begin - centerX when they place u, v and w on the first pixel.
     */
    static int centerX;
    /**
     * Row of the projection centre within the viewport. The textured triangle methods take
     * rowFromCenter = first drawn row - centerY to evaluate u, v and w for that row, then step
     * them down one row at a time.
     */
    static int centerY;

    /**
     * Blend weight of the pixel already in the buffer, out of 256. At 0 the colour spans store
     * colours directly. Otherwise they write colour × (256 - alpha) / 256 plus old pixel × alpha /
     * 256 per channel, so alpha = 64 keeps a quarter of the old pixel. fillSpan treats 0xFE as
     * leave-unchanged. The textured span methods do not read it.
     */
    static int alpha = 0;

    /**
     * Written by both textured triangle methods from textureSource for the texture being drawn,
     * then read by the span methods they call. When true every texel is written. When false,
     * texels whose value is 0 are skipped and the pixel underneath stays.
     */
    static boolean filtered = false;
    /**
     * Also set per texture before any span is drawn. It picks the texel layout in both textured
     * span methods: true means 64 texels per row, depth taken as w >> 12 and U read in 64ths of a
     * column; false means 128 texels per row, w >> 14 and U read in 128ths.
     */
    static boolean perspective = false;

    /**
     * When true, drawShadedSpan reads the palette once per 4 pixels instead of every pixel.
     */
    public static boolean unrolled = true;

    /**
     * One full turn is split into 2048 steps. Each entry holds sine or cosine scaled by 65536
     * (16.16 fixed point), filled in the static block and truncated toward zero. Index 512 is a
     * quarter turn, where the sine entry is at its peak of about 65536.
     */
    public static int[]     sinTable = new int[2048],
                            cosTable = new int[2048];
    /**
     * The x and y components of the texture planes are shifted left by 14 and divided by this
     * value when a textured triangle is set up, so a change takes effect from the next triangle
     * on. The base terms are not divided.
     */
    public static int unitScale = 512; //divisor for the texture gradients

    /**
     * rowPointers[i] is the index in pixels of the viewport's left column on row i. setViewport
     * fills the first height entries. The triangle methods read only the entry for the first
     * visible row and then add pixelWidth per row, so the array must hold at least height entries.
     */
    static int[] rowPointers = new int[1024];

    /**
     * Colour lookup for shaded spans. buildPalette stores 128 lightness steps per colour group, so
     * entry group × 128 + lightness is an RGB value with 8 bits per channel. drawShadedSpan
     * indexes it with the integer part of the interpolated shade.
     */
    public static int[] palette = new int[65536];

    /**
     * smallReciprocals[i] = 32768 / i, which is 1 / i with 15 fractional bits, truncated:
     * smallReciprocals[3] = 10922. Entry 0 stays 0 because the fill loop starts at 1.
     */
    static int[] smallReciprocals = new int[512];
    /**
     * reciprocals[i] = 65536 / i, which is 1 / i in 16.16 fixed point: reciprocals[3] = 21845, and
     * the last entry, 65536 / 2047, is 32. Entry 0 stays 0.
     */
    static int[] reciprocals = new int[2048];

    /**
     * Supplies texels, a flat brightness and the perspective and filtered flags by texture id.
     * Both textured triangle methods call it before anything else, so it must be set through
     * setTextureSource before either is used.
     */
    public static TextureSource textureSource;

    /**
     * viewLeft, viewRight, viewTop and viewBottom are the viewport edges measured from the
     * projection centre, negative on the left and top. updateClipBounds and setOrigin both
     * recompute them from width, height and the centre, keeping the four in step.
     */
    static int viewRight;
    static int viewLeft;
    static int viewTop;
    /**
     * Viewport width in pixels, set by setViewport. The spans clamp end to it when clipEnabled is
     * set, and setClipping tests the three vertex x values against 0..width.
     */
    static int width;
    static int viewBottom;
    /**
     * Viewport height in rows, set by setViewport. Every triangle method returns when its top
     * vertex is at or below this row and clamps the other two rows to it. This keeps all row loops
     * inside the first height entries of rowPointers.
     */
    static int height;

    static
    {
        // Integer division truncates, so once i grows past about 181 (the square root of 32768)
        // neighbouring entries can share a value: 32768 / 400 and 32768 / 401 both give 81.
        for (int i = 1; i < 512; i++)
        {
            smallReciprocals[i] = 32768 / i;
        }
        // Same pattern with a 16-bit scale. For i below 512, reciprocals[i] is about twice
        // smallReciprocals[i], give or take truncation: 21845 against 10922 at i = 3.
        for (int i = 1; i < 2048; i++)
        {
            reciprocals[i] = 65536 / i;
        }
        // The angle step 0.0030679615 is 2π / 2048 rounded, so i runs through one full turn.
        // Multiplying by 65536 before the int cast gives 16.16 fixed point, and the cast truncates
        // toward zero, so no entry lies farther from zero than the exact value.
        for (int i = 0; i < 2048; i++)
        {
            sinTable[i] = (int) (65536.0 * Math.sin(i * 0.0030679615));
            cosTable[i] = (int) (65536.0 * Math.cos(i * 0.0030679615));
        }
    }

    /**
     * Dot product of (v1, v2) and (v3, v4) with the second pair in 16.16 fixed point, scaled back
     * by >> 16. Example: fixedDotSum(100, 50, 65536, 32768) = (6553600 + 1638400) >> 16 = 125,
     * which is 100 × 1.0 + 50 × 0.5. Both products and their sum must fit in an int. The shift
     * rounds negative results toward minus infinity.
     */
    static final int fixedDotSum(int v1, int v2, int v3, int v4)
    {
        return (v1*v3 + v2*v4) >> 16;
    }

    /**
     * Returns (v2 × v3 - v1 × v4) >> 16, the cross term that pairs with fixedDotSum. With v3 and
     * v4 as a 16.16 cosine and sine, the two give a rotation of (v1, v2). Example:
     * fixedDotDiff(100, 50, 65536, 32768) = (3276800 - 3276800) >> 16 = 0.
     */
    static final int fixedDotDiff(int v1, int v2, int v3, int v4)
    {
        return (v3*v2 - v4*v1) >> 16;
    }

    /**
     * Applies a power curve to each 8-bit channel of a packed RGB colour. Each channel is scaled
     * to a fraction of 256, raised to gamma and scaled back with truncation. Example: 0x808080
     * with gamma 0.5 gives 0.5^0.5 = 0.7071, × 256 = 181, so the result is 0xB5B5B5.
     */
    static int applyGamma(int color, double gamma)
    {
        // Red is taken as color >> 16 with no mask, so the input is expected to carry nothing
        // above bit 23.
        double red = (color >> 16) / 256.0;
        double green = ((color >> 8) & 255) / 256.0;
        double blue = (color & 255) / 256.0;

        double gammaRed = Math.pow(red, gamma);
        double gammaGreen = Math.pow(green, gamma);
        double gammaBlue = Math.pow(blue, gamma);

        // Each fraction is below 1, and a positive gamma keeps it below 1. Each channel therefore
        // stays under 256 after truncation and cannot carry into its neighbour when the three are
        // added back together.
        return (int)(gammaBlue*256.0) + ((int)(gammaGreen*256.0) << 8) + ((int)(gammaRed*256.0) << 16);
    }

    /**
     * Fills a flat-coloured triangle given as three y values, then three x values, in viewport
     * pixels. It picks the topmost vertex, with ties going to vertex 0, then vertex 1. Rows above
     * 0 are clipped by pre-advancing the edges and rows below height by clamping. Every row goes
     * to fillSpan with color unchanged, so alpha decides whether it replaces or blends.
     */
    public static final void fillTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int color)
    {
        // Edge slopes are x change per row with 14 fractional bits; the shift applies after the
        // subtraction. Example: x0 = 0, y0 = 0, x1 = 10, y1 = 20 gives slope01 = 163840 / 20 =
        // 8192, half a pixel per row. A horizontal edge gets 0, which is harmless because the loop
        // that would step along it runs zero rows.
        int slope01 = 0;
        if (y0 != y1)
        {
            slope01 = (x1 - x0 << 14) / (y1 - y0);
        }
        int slope12 = 0;
        if (y2 != y1)
        {
            slope12 = (x2 - x1 << 14) / (y2 - y1);
        }
        int slope02 = 0;
        if (y0 != y2)
        {
            // Written as (x0 - x2) / (y0 - y2), which equals (x2 - x0) / (y2 - y0), so like the
            // other two it is the step per row moving down the screen.
            slope02 = (x0 - x2 << 14) / (y0 - y2);
        }

        // Case 1: vertex 0 is on top. Each case follows the same plan: reject if the top row is at
        // or below height, clamp the other rows to height, pick the middle vertex, clip the top,
        // then choose which edge is on the left.
        if (y0 <= y1 && y0 <= y2)
        {
            if (y0 >= height)
                return;
            // Clamping the lower rows to height caps the row counts computed below, so the loops
            // stop at the last viewport row without any per-row test.
            if (y1 > height)
                y1 = height;
            if (y2 > height)
                y2 = height;
            // Vertex 1 is the middle vertex when it is strictly above vertex 2. On a tie, the
            // second layout below, with vertex 2 as the middle, is used.
            if (y1 < y2)
            {
                int edge01;
                // The two edges leaving the top vertex both start at x0, with 14 fractional bits.
                int edge02 = edge01 = x0 << 14;
                // Rows above the viewport are skipped by advancing the edges -y0 rows at once.
                // Example: y0 = -3 with slope 8192 adds 24576, 1.5 pixels, to the edge, and
                // drawing starts at row 0.
                if (y0 < 0)
                {
                    edge02 -= y0 * slope02;
                    edge01 -= y0 * slope01;
                    y0 = 0;
                }
                // The short lower edge starts at the middle vertex. If that vertex is above the
                // viewport it is advanced the same way. With y0 and y1 both clamped to 0, the
                // upper part then has no rows.
                int edge12 = x1 << 14;
                if (y1 < 0)
                {
                    edge12 -= slope12 * y1;
                    y1 = 0;
                }
                // Choose which edge is on the left. Both upper edges leave x0, so the one with the
                // smaller slope lies to the left. With no upper rows (a flat top, or both rows
                // clamped to 0), edges 02 and 12 converge below, so the left one has the larger
                // slope. The test uses the clamped rows.
                if (y0 != y1 && slope02 < slope01 || y0 == y1 && slope02 > slope12)
                {
                    // Row counts for the two parts. The upper part runs from the top to the middle
                    // vertex and the lower part from the middle to the bottom, both from clamped
                    // values.
                    int lowerRows = y2 - y1;
                    int upperRows = y1 - y0;
                    // offset indexes the viewport's left column on the current row; adding
                    // pixelWidth moves it one row down.
                    int offset = rowPointers[y0];
                    // The pre-decrement test runs the body exactly upperRows times, and not at all
                    // when the count is zero.
                    while (--upperRows >= 0)
                    {
                        // Edge positions are truncated to whole pixels with >> 14. The left edge
                        // gives begin and the right edge gives end, and fillSpan writes from begin
                        // up to but not including end.
                        fillSpan(pixels, offset, color, 0, edge02 >> 14, edge01 >> 14);
                        edge02 += slope02;
                        edge01 += slope01;
                        offset += pixelWidth;
                    }
                    // The long edge from vertex 0 to vertex 2 keeps stepping across the split.
                    // Only the right edge switches, from 01 to 12, which was prepared at the
                    // middle vertex.
                    while (--lowerRows >= 0)
                    {
                        fillSpan(pixels, offset, color, 0, edge02 >> 14, edge12 >> 14);
                        edge02 += slope02;
                        edge12 += slope12;
                        offset += pixelWidth;
                    }
                    return;
                }
                // Mirror layout: edge 02 is on the right, so the same rows are drawn with begin
                // and end swapped.
                int lowerRows = y2 - y1;
                int upperRows = y1 - y0;
                int offset = rowPointers[y0];
                while (--upperRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge01 >> 14, edge02 >> 14);
                    edge02 += slope02;
                    edge01 += slope01;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge12 >> 14, edge02 >> 14);
                    edge02 += slope02;
                    edge12 += slope12;
                    offset += pixelWidth;
                }
                return;
            }
            // Vertex 2 is the middle vertex (y2 <= y1). The short edge starts at x2 and uses
            // slope12 moving down toward vertex 1. Because slope12 is a plain dx / dy ratio, the
            // same value serves whichever end the walk starts from.
            int edge01;
            int edge02 = edge01 = x0 << 14;
            if (y0 < 0)
            {
                edge02 -= y0 * slope02;
                edge01 -= y0 * slope01;
                y0 = 0;
            }
            int edge12 = x2 << 14;
            if (y2 < 0)
            {
                edge12 -= slope12 * y2;
                y2 = 0;
            }
            // The same left-edge choice with vertex 2 as the middle. Flat-top example: x0 = 0 and
            // x2 = 10 on row 0, x1 = 5 on row 10. This gives slope01 = 8192 and slope12 = -8192,
            // so the test fails and edge01, starting at x0 = 0, becomes the left edge, as it
            // should.
            if (y0 != y2 && slope02 < slope01 || y0 == y2 && slope12 > slope01)
            {
                // Here the long edge is 01, from the top vertex down to vertex 1. It stays on the
                // right through both parts while the left edge switches from 02 to 12.
                int lowerRows = y1 - y2;
                int upperRows = y2 - y0;
                int offset = rowPointers[y0];
                while (--upperRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge02 >> 14, edge01 >> 14);
                    edge02 += slope02;
                    edge01 += slope01;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge12 >> 14, edge01 >> 14);
                    edge12 += slope12;
                    edge01 += slope01;
                    offset += pixelWidth;
                }
                return;
            }
            // Mirror: edge 01 is on the left for the whole height, and the right side switches
            // from 02 to 12 at the middle row.
            int lowerRows = y1 - y2;
            int upperRows = y2 - y0;
            int offset = rowPointers[y0];
            while (--upperRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge01 >> 14, edge02 >> 14);
                edge02 += slope02;
                edge01 += slope01;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge01 >> 14, edge12 >> 14);
                edge12 += slope12;
                edge01 += slope01;
                offset += pixelWidth;
            }
            return;
        }
        // Case 2: vertex 1 is on top. Reaching this point means y0 > y1 strictly, because y0 <= y1
        // together with y1 <= y2 would have chosen case 1.
        if (y1 <= y2)
        {
            if (y1 >= height)
                return;
            if (y2 > height)
                y2 = height;
            if (y0 > height)
                y0 = height;
            // Vertex 2 is the middle vertex when it is strictly above vertex 0; otherwise vertex 0
            // is the middle.
            if (y2 < y0)
            {
                int edge12;
                // Both edges leaving the top vertex start at x1. slope01 was computed from vertex
                // 0 to vertex 1, but as a ratio of differences it is still the correct step per
                // row going down from vertex 1.
                int edge01 = edge12 = x1 << 14;
                if (y1 < 0)
                {
                    edge01 -= slope01 * y1;
                    edge12 -= slope12 * y1;
                    y1 = 0;
                }
                int edge02 = x2 << 14;
                if (y2 < 0)
                {
                    edge02 -= slope02 * y2;
                    y2 = 0;
                }
                // Left-edge choice for a top at vertex 1. The flat-top clause covers y2 == y1,
                // where edges 01 and 02 meet at vertex 0 below, so the left one has the larger
                // slope.
                if (y2 != y1 && slope01 < slope12 || y2 == y1 && slope01 > slope02)
                {
                    // The long edge 01 runs from vertex 1 down to vertex 0 on the left. The right
                    // edge switches from 12 to 02 at the middle vertex 2.
                    int lowerRows = y0 - y2;
                    int upperRows = y2 - y1;
                    int offset = rowPointers[y1];
                    while (--upperRows >= 0)
                    {
                        fillSpan(pixels, offset, color, 0, edge01 >> 14, edge12 >> 14);
                        edge01 += slope01;
                        edge12 += slope12;
                        offset += pixelWidth;
                    }
                    while (--lowerRows >= 0)
                    {
                        fillSpan(pixels, offset, color, 0, edge01 >> 14, edge02 >> 14);
                        edge01 += slope01;
                        edge02 += slope02;
                        offset += pixelWidth;
                    }
                    return;
                }
                int lowerRows = y0 - y2;
                int upperRows = y2 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge12 >> 14, edge01 >> 14);
                    edge01 += slope01;
                    edge12 += slope12;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge02 >> 14, edge01 >> 14);
                    edge01 += slope01;
                    edge02 += slope02;
                    offset += pixelWidth;
                }
                return;
            }
            // Vertex 0 is the middle vertex. Since y0 > y1 here, the upper part has at least one
            // row before clipping, so the choice below needs no flat-top clause.
            int edge12;
            int edge01 = edge12 = x1 << 14;
            if (y1 < 0)
            {
                edge01 -= slope01 * y1;
                edge12 -= slope12 * y1;
                y1 = 0;
            }
            int edge02 = x0 << 14;
            if (y0 < 0)
            {
                edge02 -= y0 * slope02;
                y0 = 0;
            }
            // edge01 on the left in the upper part means vertex 0 lies on the left. After the
            // split, edge02, starting at x0, takes over as the left edge and edge12 stays on the
            // right.
            if (slope01 < slope12)
            {
                int lowerRows = y2 - y0;
                int upperRows = y0 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge01 >> 14, edge12 >> 14);
                    edge01 += slope01;
                    edge12 += slope12;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge02 >> 14, edge12 >> 14);
                    edge02 += slope02;
                    edge12 += slope12;
                    offset += pixelWidth;
                }
                return;
            }
            int lowerRows = y2 - y0;
            int upperRows = y0 - y1;
            int offset = rowPointers[y1];
            while (--upperRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge12 >> 14, edge01 >> 14);
                edge01 += slope01;
                edge12 += slope12;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge12 >> 14, edge02 >> 14);
                edge02 += slope02;
                edge12 += slope12;
                offset += pixelWidth;
            }
            return;
        }

        // Case 3: vertex 2 is strictly the highest, since any tie at the top would already have
        // been taken by case 1 or case 2.
        if (y2 >= height)
            return;
        if (y0 > height)
            y0 = height;
        if (y1 > height)
            y1 = height;
        // Vertex 0 is the middle vertex when it is strictly above vertex 1; otherwise vertex 1 is.
        if (y0 < y1)
        {
            int edge02;
            // Edges 12 and 02 both leave the top vertex at x2 and are pre-advanced together when
            // it lies above the viewport.
            int edge12 = edge02 = x2 << 14;
            if (y2 < 0)
            {
                edge12 -= slope12 * y2;
                edge02 -= slope02 * y2;
                y2 = 0;
            }
            // edge01 starts at the middle vertex x0 and is pre-advanced on its own if that vertex
            // is also above the viewport.
            int edge01 = x0 << 14;
            if (y0 < 0)
            {
                edge01 -= y0 * slope01;
                y0 = 0;
            }
            // With vertex 2 alone on top, edge12 is on the left when its slope is smaller. Edge12
            // is the long edge here, reaching vertex 1 at the bottom, so it stays on the same side
            // for the whole height.
            if (slope12 < slope02)
            {
                int lowerRows = y1 - y0;
                int upperRows = y0 - y2;
                int offset = rowPointers[y2];
                while (--upperRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge12 >> 14, edge02 >> 14);
                    edge12 += slope12;
                    edge02 += slope02;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    fillSpan(pixels, offset, color, 0, edge12 >> 14, edge01 >> 14);
                    edge12 += slope12;
                    edge01 += slope01;
                    offset += pixelWidth;
                }
                return;
            }
            int lowerRows = y1 - y0;
            int upperRows = y0 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge02 >> 14, edge12 >> 14);
                edge12 += slope12;
                edge02 += slope02;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge01 >> 14, edge12 >> 14);
                edge12 += slope12;
                edge01 += slope01;
                offset += pixelWidth;
            }
            return;
        }
        // Vertex 1 is the middle vertex (y1 <= y0). The long edge is 02, from vertex 2 down to
        // vertex 0, and edge01 starts at x1 to replace edge12 in the lower part.
        int edge02;
        int edge12 = edge02 = x2 << 14;
        if (y2 < 0)
        {
            edge12 -= slope12 * y2;
            edge02 -= slope02 * y2;
            y2 = 0;
        }
        int edge01 = x1 << 14;
        if (y1 < 0)
        {
            edge01 -= slope01 * y1;
            y1 = 0;
        }
        // Edge02 is on the right when slope12 is smaller. After the split, edge01 from the middle
        // vertex takes over the left side.
        if (slope12 < slope02)
        {
            int lowerRows = y0 - y1;
            int upperRows = y1 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge12 >> 14, edge02 >> 14);
                edge12 += slope12;
                edge02 += slope02;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                fillSpan(pixels, offset, color, 0, edge01 >> 14, edge02 >> 14);
                edge01 += slope01;
                edge02 += slope02;
                offset += pixelWidth;
            }
            return;
        }
        int lowerRows = y0 - y1;
        int upperRows = y1 - y2;
        int offset = rowPointers[y2];
        while (--upperRows >= 0)
        {
            fillSpan(pixels, offset, color, 0, edge02 >> 14, edge12 >> 14);
            edge12 += slope12;
            edge02 += slope02;
            offset += pixelWidth;
        }
        while (--lowerRows >= 0)
        {
            fillSpan(pixels, offset, color, 0, edge02 >> 14, edge01 >> 14);
            edge01 += slope01;
            edge02 += slope02;
            offset += pixelWidth;
        }
    }

    /**
     * Draws a smoothly shaded triangle whose three shades are palette indices. It fits a plane to
     * the shades, then walks rows exactly like fillTriangle. It carries a shade with 8 fractional
     * bits that moves by shadeStepY each row. drawShadedSpan then steps it by shadeStepX per pixel
     * and looks the colours up in palette.
     */
    static final void fillShadedTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int shade0, int shade1, int shade2)
    {
        // Edge vectors from vertex 0 to vertices 1 and 2, and the shade differences along them,
        // feed both the area test and the shade gradients below.
        int dx01 = x1 - x0;
        int dy01 = y1 - y0;
        int dx02 = x2 - x0;
        int dy02 = y2 - y0;
        int dShade01 = shade1 - shade0;
        int dShade02 = shade2 - shade0;
        int slope12;
        if (y2 != y1)
            slope12 = (x2 - x1 << 14) / (y2 - y1);
        else
            slope12 = 0;
        int slope01;
        if (y0 != y1)
            slope01 = (dx01 << 14) / dy01;
        else
            slope01 = 0;
        int slope02;
        if (y0 != y2)
            slope02 = (dx02 << 14) / dy02;
        else
            slope02 = 0;
        // Cross product of the two edge vectors, which is twice the signed area. Zero means the
        // vertices are collinear. The method returns before dividing by it, so such triangles draw
        // nothing.
        int area = dx01 * dy02 - dx02 * dy01;
        if (area == 0)
            return;
        // The shade plane's gradients by Cramer's rule, with 8 fractional bits (shift after the
        // subtraction). Example: vertices (0, 0), (10, 0), (0, 10) with shades 0, 10, 20 give area
        // 100, shadeStepX = (100 << 8) / 100 = 256, one shade per pixel, and shadeStepY = (200 <<
        // 8) / 100 = 512, two per row.
        int shadeStepX = (dShade01 * dy02 - dShade02 * dy01 << 8) / area;
        int shadeStepY = (dShade02 * dx01 - dShade01 * dx02 << 8) / area;

        if (y0 <= y1 && y0 <= y2)
        {
            if (y0 >= height)
                return;
            if (y1 > height)
                y1 = height;
            if (y2 > height)
                y2 = height;
            // Shade at column 0 of the top vertex's row: the top shade carried back x0 steps, plus
            // one extra shadeStepX. drawShadedSpan then adds begin × shadeStepX. With the steps
            // above and top vertex (0, 0) at shade 0, the start is 256, so column 0 reads palette
            // index 1.
            int shade = shadeStepX + ((shade0 << 8) - x0 * shadeStepX);
            if (y1 < y2)
            {
                int edge01;
                int edge02 = edge01 = x0 << 14;
                if (y0 < 0)
                {
                    edge02 -= y0 * slope02;
                    edge01 -= y0 * slope01;
                    // Skipped rows also advance the shade, by -y0 rows of shadeStepY, matching the
                    // edge advance.
                    shade -= y0 * shadeStepY;
                    y0 = 0;
                }
                int edge12 = x1 << 14;
                if (y1 < 0)
                {
                    edge12 -= slope12 * y1;
                    y1 = 0;
                }
                // The left-edge test and the row split are exactly those of fillTriangle. Shading
                // adds nothing to the choice, because the shade plane is the same on both sides of
                // the split.
                if (y0 != y1 && slope02 < slope01 || y0 == y1 && slope02 > slope12)
                {
                    int lowerRows = y2 - y1;
                    int upperRows = y1 - y0;
                    int offset = rowPointers[y0];
                    while (--upperRows >= 0)
                    {
                        // The two zero arguments fill drawShadedSpan's unused count and inc slots.
                        // The current row's shade and the per-pixel step come last.
                        drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge01 >> 14, shade, shadeStepX);
                        edge02 += slope02;
                        edge01 += slope01;
                        // The shade moves by shadeStepY each row wherever the left edge lies,
                        // because it is the plane value at column 0 rather than at an edge.
                        shade += shadeStepY;
                        offset += pixelWidth;
                    }
                    while (--lowerRows >= 0)
                    {
                        drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge12 >> 14, shade, shadeStepX);
                        edge02 += slope02;
                        edge12 += slope12;
                        shade += shadeStepY;
                        offset += pixelWidth;
                    }
                    return;
                }
                int lowerRows = y2 - y1;
                int upperRows = y1 - y0;
                int offset = rowPointers[y0];
                while (--upperRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge02 >> 14, shade, shadeStepX);
                    edge02 += slope02;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge02 >> 14, shade, shadeStepX);
                    edge02 += slope02;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                return;
            }
            int edge01;
            int edge02 = edge01 = x0 << 14;
            if (y0 < 0)
            {
                edge02 -= y0 * slope02;
                edge01 -= y0 * slope01;
                shade -= y0 * shadeStepY;
                y0 = 0;
            }
            int edge12 = x2 << 14;
            if (y2 < 0)
            {
                edge12 -= slope12 * y2;
                y2 = 0;
            }
            // Vertex 2 is the middle here. The shade keeps stepping unchanged through both parts,
            // since only the edges differ above and below the split.
            if (y0 != y2 && slope02 < slope01 || y0 == y2 && slope12 > slope01)
            {
                int lowerRows = y1 - y2;
                int upperRows = y2 - y0;
                int offset = rowPointers[y0];
                while (--upperRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge01 >> 14, shade, shadeStepX);
                    edge02 += slope02;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge01 >> 14, shade, shadeStepX);
                    edge12 += slope12;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                return;
            }
            int lowerRows = y1 - y2;
            int upperRows = y2 - y0;
            int offset = rowPointers[y0];
            while (--upperRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge02 >> 14, shade, shadeStepX);
                edge02 += slope02;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge12 >> 14, shade, shadeStepX);
                edge12 += slope12;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            return;
        }
        if (y1 <= y2)
        {
            if (y1 >= height)
                return;
            if (y2 > height)
                y2 = height;
            if (y0 > height)
                y0 = height;
            // With vertex 1 on top, the shade starts from shade1 at x1. The plane is the same, so
            // any vertex gives the same value on a row; only the base differs.
            int shade = shadeStepX + ((shade1 << 8) - shadeStepX * x1);
            if (y2 < y0)
            {
                int edge12;
                int edge01 = edge12 = x1 << 14;
                if (y1 < 0)
                {
                    edge01 -= slope01 * y1;
                    edge12 -= slope12 * y1;
                    shade -= shadeStepY * y1;
                    y1 = 0;
                }
                // Only the top vertex's clip adjusts the shade. The middle vertex's clip just
                // below moves only its own edge, because the shade belongs to the row, not to an
                // edge.
                int edge02 = x2 << 14;
                if (y2 < 0)
                {
                    edge02 -= slope02 * y2;
                    y2 = 0;
                }
                // Same choice as fillTriangle's case 2. The flat-top clause compares slope01 with
                // slope02, the two edges that meet at vertex 0.
                if (y2 != y1 && slope01 < slope12 || y2 == y1 && slope01 > slope02)
                {
                    int lowerRows = y0 - y2;
                    int upperRows = y2 - y1;
                    int offset = rowPointers[y1];
                    while (--upperRows >= 0)
                    {
                        drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge12 >> 14, shade, shadeStepX);
                        edge01 += slope01;
                        edge12 += slope12;
                        shade += shadeStepY;
                        offset += pixelWidth;
                    }
                    while (--lowerRows >= 0)
                    {
                        drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge02 >> 14, shade, shadeStepX);
                        edge01 += slope01;
                        edge02 += slope02;
                        shade += shadeStepY;
                        offset += pixelWidth;
                    }
                    return;
                }
                int lowerRows = y0 - y2;
                int upperRows = y2 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge01 >> 14, shade, shadeStepX);
                    edge01 += slope01;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge01 >> 14, shade, shadeStepX);
                    edge01 += slope01;
                    edge02 += slope02;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                return;
            }
            int edge12;
            int edge01 = edge12 = x1 << 14;
            if (y1 < 0)
            {
                edge01 -= slope01 * y1;
                edge12 -= slope12 * y1;
                shade -= shadeStepY * y1;
                y1 = 0;
            }
            int edge02 = x0 << 14;
            if (y0 < 0)
            {
                edge02 -= y0 * slope02;
                y0 = 0;
            }
            // Vertex 0 is the middle and strictly below the top, so as in fillTriangle the upper
            // edges alone decide the sides.
            if (slope01 < slope12)
            {
                int lowerRows = y2 - y0;
                int upperRows = y0 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge12 >> 14, shade, shadeStepX);
                    edge01 += slope01;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge12 >> 14, shade, shadeStepX);
                    edge02 += slope02;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                return;
            }
            int lowerRows = y2 - y0;
            int upperRows = y0 - y1;
            int offset = rowPointers[y1];
            while (--upperRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge01 >> 14, shade, shadeStepX);
                edge01 += slope01;
                edge12 += slope12;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge02 >> 14, shade, shadeStepX);
                edge02 += slope02;
                edge12 += slope12;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            return;
        }
        // Case 3, vertex 2 strictly on top: same rejection and clamping as the other cases.
        if (y2 >= height)
            return;
        if (y0 > height)
            y0 = height;
        if (y1 > height)
            y1 = height;
        // The shade starts from shade2 at x2, the top vertex, carried back to column 0 plus one
        // horizontal step.
        int shade = shadeStepX + ((shade2 << 8) - x2 * shadeStepX);
        if (y0 < y1)
        {
            int edge02;
            int edge12 = edge02 = x2 << 14;
            if (y2 < 0)
            {
                edge12 -= slope12 * y2;
                edge02 -= slope02 * y2;
                shade -= shadeStepY * y2;
                y2 = 0;
            }
            int edge01 = x0 << 14;
            if (y0 < 0)
            {
                edge01 -= y0 * slope01;
                y0 = 0;
            }
            // Edge12 is the long edge from the top vertex to vertex 1 and stays on one side for
            // the whole height; the other side switches from 02 to 01.
            if (slope12 < slope02)
            {
                int lowerRows = y1 - y0;
                int upperRows = y0 - y2;
                int offset = rowPointers[y2];
                while (--upperRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge02 >> 14, shade, shadeStepX);
                    edge12 += slope12;
                    edge02 += slope02;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                while (--lowerRows >= 0)
                {
                    drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge01 >> 14, shade, shadeStepX);
                    edge12 += slope12;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                }
                return;
            }
            int lowerRows = y1 - y0;
            int upperRows = y0 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge12 >> 14, shade, shadeStepX);
                edge12 += slope12;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge12 >> 14, shade, shadeStepX);
                edge12 += slope12;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            return;
        }
        int edge02;
        int edge12 = edge02 = x2 << 14;
        if (y2 < 0)
        {
            edge12 -= slope12 * y2;
            edge02 -= slope02 * y2;
            shade -= shadeStepY * y2;
            y2 = 0;
        }
        int edge01 = x1 << 14;
        if (y1 < 0)
        {
            edge01 -= slope01 * y1;
            y1 = 0;
        }
        // Vertex 1 is the middle. Edge02 is the long edge, and edge01 from x1 replaces edge12
        // after the split.
        if (slope12 < slope02)
        {
            int lowerRows = y0 - y1;
            int upperRows = y1 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge12 >> 14, edge02 >> 14, shade, shadeStepX);
                edge12 += slope12;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            while (--lowerRows >= 0)
            {
                drawShadedSpan(pixels, offset, 0, 0, edge01 >> 14, edge02 >> 14, shade, shadeStepX);
                edge01 += slope01;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
            }
            return;
        }
        int lowerRows = y0 - y1;
        int upperRows = y1 - y2;
        int offset = rowPointers[y2];
        while (--upperRows >= 0)
        {
            drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge12 >> 14, shade, shadeStepX);
            edge12 += slope12;
            edge02 += slope02;
            shade += shadeStepY;
            offset += pixelWidth;
        }
        while (--lowerRows >= 0)
        {
            // Last part of the last layout: the same shade and offset carry on from the upper loop
            // without any reset.
            drawShadedSpan(pixels, offset, 0, 0, edge02 >> 14, edge01 >> 14, shade, shadeStepX);
            edge01 += slope01;
            edge02 += slope02;
            shade += shadeStepY;
            offset += pixelWidth;
        }
    }

    /**
     * Resets the viewport to the rectangle clipLeft, clipTop, clipRight, clipBottom, which
     * recomputes rowPointers and recentres the projection.
     */
    public static final void renderDefault()
    {
        setViewport(clipLeft, clipTop, clipRight, clipBottom);
    }

    /**
     *
     * @param x left edge of viewport
     * @param y top edge of viewport
     * @param x2 right edge of viewport
     * @param y2 bottom edge of viewport
     */
    static final void setViewport(int x, int y, int x2, int y2)
    {
        // Width and height count from the top-left corner to x2 and y2, so column x2 and row y2
        // themselves lie outside the viewport.
        width = x2-x;
        height = y2-y;

        // The centre and the view bounds are reset to the middle of the new size, overwriting any
        // centre set earlier through setOrigin.
        updateClipBounds();

        // rowPointers only ever grows. When too short it is replaced by a new array whose size
        // PixelBufferPool.allocate(height) returns; the old contents are not needed, because every
        // entry used is rewritten just below.
        if (rowPointers.length < height)
        {
            rowPointers = new int[PixelBufferPool.allocate(height)];
        }

        // Buffer index of the viewport's top-left pixel; each later row is one pixelWidth further
        // on. Example: a viewport at (4, 4) with pixelWidth 765 gives rowPointers[0] = 3064 and
        // rowPointers[1] = 3829.
        int vidCursor = x + pixelWidth * y;

        for (int i = 0; i < height; i++)
        {
            rowPointers[i] = vidCursor;
            vidCursor += pixelWidth;
        }

    }

    /**
     * Puts the projection centre at the middle of the viewport and the four view bounds around it.
     * Example: width 512 and height 334 give centerX 256, centerY 167, viewLeft -256, viewRight
     * 256, viewTop -167 and viewBottom 167. For an odd width the extra column falls on the right:
     * width 5 gives -2 and 3.
     */
    public static final void updateClipBounds()
    {
        centerX = width / 2;
        centerY = height / 2;
        viewLeft = -centerX;
        viewRight = width - centerX;
        viewTop = -centerY;
        viewBottom = height - centerY;
    }

    /**
     * Draws a textured triangle, dividing by depth every 8 pixels through drawPerspectiveSpan. The
     * texture is placed by three 3D points: originX/Y/Z, the m point and the n point. Without
     * texture pixels it falls back to a shaded triangle. Shades carry 9 fractional bits, so after
     * the span's >> 8 the brightness is twice the shade value.
     */
    static final void drawTexturedTriangle(int y0, int y1, int y2, int x0, int x1, int x2, int shade0, int shade1, int shade2, int originX, int mX, int nX, int originY, int mY, int nY, int originZ, int mZ, int nZ, int textureId)
    {
        // getPixels returning null selects the fallback. The texture's brightness is treated as a
        // palette index, its lightness is scaled by each vertex shade through clampShade, and the
        // result is drawn by fillShadedTriangle; nothing below runs.
        int[] array = textureSource.getPixels(textureId);
        if(array == null)
        {
            int brightness = textureSource.getBrightness(textureId);
            fillShadedTriangle(y0, y1, y2, x0, x1, x2, clampShade(brightness, shade0), clampShade(brightness, shade1), clampShade(brightness, shade2));
            return;
        }
        // These shared flags must be set before any span is drawn, because drawPerspectiveSpan
        // reads them instead of taking them as arguments.
        perspective = textureSource.isPerspective(textureId);
        filtered = textureSource.isFiltered(textureId);

        int dx01 = x1 - x0;
        int dy01 = y1 - y0;
        int dx02 = x2 - x0;
        int dy02 = y2 - y0;
        int dShade01 = shade1 - shade0;
        int dShade02 = shade2 - shade0;
        int slope01 = 0;
        if (y0 != y1)
        {
            slope01 = (x1 - x0 << 14) / (y1 - y0);
        }
        int slope12 = 0;
        if (y2 != y1)
        {
            slope12 = (x2 - x1 << 14) / (y2 - y1);
        }
        int slope02 = 0;
        if (y0 != y2)
        {
            slope02 = (x0 - x2 << 14) / (y0 - y2);
        }

        // The same degenerate-triangle test as in fillShadedTriangle. It must come before the
        // gradient divisions below.
        int area = dx01 * dy02 - dx02 * dy01;
        if(area == 0)
            return;

        // Gradients as in fillShadedTriangle, but with 9 fractional bits, so a shade of 64 becomes
        // brightness 128 in the span, which is half intensity.
        int shadeStepX = (dShade01 * dy02 - dShade02 * dy01 << 9) / area;
        int shadeStepY = (dShade02 * dx01 - dShade01 * dx02 << 9) / area;

        // Axis vectors of the texture. mD points from the m point to the origin and nD from the
        // origin to the n point; these directions fix which way v and u run across the face.
        int mDx = originX - mX;
        int mDy = originY - mY;
        int mDz = originZ - mZ;
        int nDx = nX - originX;
        int nDy = nY - originY;
        int nDz = nZ - originZ;

        // Three planes over the screen: u from nD × origin, v from mD × origin and w from nD × mD.
        // Each cross product's z component is the base value at the projection centre, its x
        // component the step per column and its y component the step per row. Dividing u and v by
        // w at each pixel gives perspective-correct texture coordinates.
        int uBase = nDx * originY - originX * nDy << 14;
        // The extra << 3 makes the column steps cover 8 pixels, the stride at which
        // drawPerspectiveSpan divides; it shifts them back by 3 for single pixels. The long cast
        // keeps the shifted value from overflowing before the division by unitScale.
        int uStepX = (int) (((long) (originZ * nDy - nDz * originY) << 3 << 14) / unitScale);
        // Row steps stay per single row, because the triangle loop adds them once per row.
        int uStepY = (int) (((long) (nDz * originX - nDx * originZ) << 14) / unitScale);
        int vBase = mDx * originY - mDy * originX << 14;
        int vStepX = (int) (((long) (mDy * originZ - mDz * originY) << 3 << 14) / unitScale);
        int vStepY = (int) (((long) (mDz * originX - mDx * originZ) << 14) / unitScale);
        int wBase = mDy * nDx - mDx * nDy << 14;
        int wStepX = (int) (((long) (mDz * nDy - mDy * nDz) << 3 << 14) / unitScale);
        int wStepY = (int) (((long) (nDz * mDx - nDx * mDz) << 14) / unitScale);

        if(y0 <= y1 && y0 <= y2)
        {
            if(y0 >= height)
                return;
            if(y1 > height)
                y1 = height;
            if(y2 > height)
                y2 = height;
            // Shade at column 0 of the top vertex's row with 9 fractional bits, plus one
            // shadeStepX as in the other shaded paths.
            int shade = shadeStepX + ((shade0 << 9) - x0 * shadeStepX);
            if(y1 < y2)
            {
                int edge01;
                int edge02 = edge01 = x0 << 14;
                if(y0 < 0)
                {
                    edge02 -= y0 * slope02;
                    edge01 -= y0 * slope01;
                    shade -= y0 * shadeStepY;
                    y0 = 0;
                }
                int edge12 = x1 << 14;
                if(y1 < 0)
                {
                    edge12 -= slope12 * y1;
                    y1 = 0;
                }
                // u, v and w are evaluated for the first drawn row, after clipping, at
                // rowFromCenter rows from the centre. The column part is added later by the span
                // from begin - centerX.
                int rowFromCenter = y0 - centerY;
                int u = uBase + uStepY * rowFromCenter;
                int v = vBase + vStepY * rowFromCenter;
                int w = wBase + wStepY * rowFromCenter;
                if(y0 != y1 && slope02 < slope01 || y0 == y1 && slope02 > slope12)
                {
                    int lowerRows = y2 - y1;
                    int upperRows = y1 - y0;
                    int offset = rowPointers[y0];
                    while(--upperRows >= 0)
                    {
                        // The two zeros are the span's unused base and count, and offset is the
                        // row start. u, v and w, with their per-8-pixel column steps, describe
                        // this row's planes.
                        drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge02 += slope02;
                        edge01 += slope01;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        // The three planes advance one row together with the edges, shade and
                        // offset, so all of them stay on the same row.
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    while(--lowerRows >= 0)
                    {
                        drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge02 += slope02;
                        edge12 += slope12;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    return;
                }
                int lowerRows = y2 - y1;
                int upperRows = y1 - y0;
                int offset = rowPointers[y0];
                while(--upperRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while(--lowerRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int edge01;
            int edge02 = edge01 = x0 << 14;
            if(y0 < 0)
            {
                edge02 -= y0 * slope02;
                edge01 -= y0 * slope01;
                shade -= y0 * shadeStepY;
                y0 = 0;
            }
            int edge12 = x2 << 14;
            if(y2 < 0)
            {
                edge12 -= slope12 * y2;
                y2 = 0;
            }
            // Vertex 2 is the middle. The planes are evaluated at the first drawn row just as
            // above, because they depend only on the row, not on which vertex is on top.
            int rowFromCenter = y0 - centerY;
            int u = uBase + uStepY * rowFromCenter;
            int v = vBase + vStepY * rowFromCenter;
            int w = wBase + wStepY * rowFromCenter;
            // Same left-edge choice as in fillTriangle; the texture planes do not affect it.
            if (y0 != y2 && slope02 < slope01 || y0 == y2 && slope12 > slope01)
            {
                int lowerRows = y1 - y2;
                int upperRows = y2 - y0;
                int offset = rowPointers[y0];
                while (--upperRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge12 += slope12;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int lowerRows = y1 - y2;
            int upperRows = y2 - y0;
            int offset = rowPointers[y0];
            while (--upperRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge02 += slope02;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        if(y1 <= y2)
        {
            if(y1 >= height)
                return;
            if(y2 > height)
                y2 = height;
            if(y0 > height)
                y0 = height;
            // With vertex 1 on top, the shade base comes from shade1 at x1, with 9 fractional
            // bits.
            int shade = shadeStepX + ((shade1 << 9) - shadeStepX * x1);
            if (y2 < y0)
            {
                int edge12;
                int edge01 = edge12 = x1 << 14;
                if(y1 < 0)
                {
                    edge01 -= slope01 * y1;
                    edge12 -= slope12 * y1;
                    shade -= shadeStepY * y1;
                    y1 = 0;
                }
                int edge02 = x2 << 14;
                if(y2 < 0)
                {
                    edge02 -= slope02 * y2;
                    y2 = 0;
                }
                // The row is taken after y1 has been clamped to 0, so the planes start at the
                // first visible row, not at the vertex.
                int rowFromCenter = y1 - centerY;
                int u = uBase + uStepY * rowFromCenter;
                int v = vBase + vStepY * rowFromCenter;
                int w = wBase + wStepY * rowFromCenter;
                // Flat-top case for a top at vertex 1: the sides are chosen by the edges that meet
                // at vertex 0 below.
                if (y2 != y1 && slope01 < slope12 || y2 == y1 && slope01 > slope02)
                {
                    int lowerRows = y0 - y2;
                    int upperRows = y2 - y1;
                    int offset = rowPointers[y1];
                    while (--upperRows >= 0)
                    {
                        drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge01 += slope01;
                        edge12 += slope12;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    while (--lowerRows >= 0)
                    {
                        drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge01 += slope01;
                        edge02 += slope02;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    return;
                }
                int lowerRows = y0 - y2;
                int upperRows = y2 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge01 += slope01;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge01 += slope01;
                    edge02 += slope02;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int edge12;
            int edge01 = edge12 = x1 << 14;
            if(y1 < 0)
            {
                edge01 -= slope01 * y1;
                edge12 -= slope12 * y1;
                shade -= shadeStepY * y1;
                y1 = 0;
            }
            int edge02 = x0 << 14;
            if(y0 < 0)
            {
                edge02 -= y0 * slope02;
                y0 = 0;
            }
            // Vertex 0 is the middle. The planes again start at the top vertex's clipped row.
            int rowFromCenter = y1 - centerY;
            int u = uBase + uStepY * rowFromCenter;
            int v = vBase + vStepY * rowFromCenter;
            int w = wBase + wStepY * rowFromCenter;
            // Upper edges 01 and 12 decide the sides. Edge12 is the long edge and keeps its side
            // through both loops.
            if (slope01 < slope12)
            {
                int lowerRows = y2 - y0;
                int upperRows = y0 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge01 += slope01;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int lowerRows = y2 - y0;
            int upperRows = y0 - y1;
            int offset = rowPointers[y1];
            while (--upperRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge01 += slope01;
                edge12 += slope12;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge02 += slope02;
                edge12 += slope12;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        if(y2 >= height)
            return;
        if(y0 > height)
            y0 = height;
        if(y1 > height)
            y1 = height;
        // The same start as the other cases, written in another order: shade2 at x2 carried back
        // to column 0, plus one step.
        int shade = (shade2 << 9) - x2 * shadeStepX + shadeStepX;
        if (y0 < y1)
        {
            int edge02;
            int edge12 = edge02 = x2 << 14;
            if(y2 < 0)
            {
                edge12 -= slope12 * y2;
                edge02 -= slope02 * y2;
                shade -= shadeStepY * y2;
                y2 = 0;
            }
            int edge01 = x0 << 14;
            if(y0 < 0)
            {
                edge01 -= y0 * slope01;
                y0 = 0;
            }
            // Vertex 2 is alone on top, so the planes start at its clipped row.
            int rowFromCenter = y2 - centerY;
            int u = uBase + uStepY * rowFromCenter;
            int v = vBase + vStepY * rowFromCenter;
            int w = wBase + wStepY * rowFromCenter;
            // Edge12 is the long edge to the bottom vertex 1, and edge02 gives way to edge01 after
            // the middle row.
            if (slope12 < slope02)
            {
                int lowerRows = y1 - y0;
                int upperRows = y0 - y2;
                int offset = rowPointers[y2];
                while (--upperRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge12 += slope12;
                    edge02 += slope02;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge12 += slope12;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int lowerRows = y1 - y0;
            int upperRows = y0 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        int edge02;
        int edge12 = edge02 = x2 << 14;
        if(y2 < 0)
        {
            edge12 -= slope12 * y2;
            edge02 -= slope02 * y2;
            shade -= shadeStepY * y2;
            y2 = 0;
        }
        int edge01 = x1 << 14;
        if(y1 < 0)
        {
            edge01 -= slope01 * y1;
            y1 = 0;
        }
        // Vertex 1 is the middle. The planes start at the clipped row of vertex 2, the top.
        int rowFromCenter = y2 - centerY;
        int u = uBase + uStepY * rowFromCenter;
        int v = vBase + vStepY * rowFromCenter;
        int w = wBase + wStepY * rowFromCenter;
        // Edge02 is the long edge here, and edge12 gives way to edge01 after the split.
        if (slope12 < slope02)
        {
            int lowerRows = y0 - y1;
            int upperRows = y1 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawPerspectiveSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge01 += slope01;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        int lowerRows = y0 - y1;
        int upperRows = y1 - y2;
        int offset = rowPointers[y2];
        while (--upperRows >= 0)
        {
            drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
            edge12 += slope12;
            edge02 += slope02;
            shade += shadeStepY;
            offset += pixelWidth;
            u += uStepY;
            v += vStepY;
            w += wStepY;
        }
        while (--lowerRows >= 0)
        {
            // Final loop of the last layout. It ends the method without a return, as every other
            // layout returns after its lower loop.
            drawPerspectiveSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
            edge01 += slope01;
            edge02 += slope02;
            shade += shadeStepY;
            offset += pixelWidth;
            u += uStepY;
            v += vStepY;
            w += wStepY;
        }
    }

    /**
     * Fills the pixels begin..end of one row in target[] with color,
     * or blends color over them when alpha is set.
     *
     * @param target target pixels
     * @param cursor offset of the row in target
     * @param color color to fill row with
     * @param left unused
     * @param begin start x
     * @param end end x
     */
    static final void fillSpan(int[] target, int cursor, int color, int left, int begin, int end)
    {
        // Spans are clamped only while clipEnabled is set. Otherwise begin and end must already
        // lie within 0..width.
        if (clipEnabled)
        {
            if (end > width)
                end = width;

            if (begin < 0)
                begin = 0;
        }
        // An empty or inverted span, including one clipped away entirely, draws nothing.
        if (begin >= end)
            return;
        int dest = begin + cursor;
        // wide counts whole groups of four pixels, and a second loop writes the 0 to 3 left over.
        // Example: begin 3 and end 13 write two groups of four, then 2 single pixels.
        int wide = (end - begin) >> 2;
        // At alpha 0 the colour is stored directly, with no read of the old pixel.
        if(alpha == 0x00)
        {
            while (--wide >= 0)
            {
                target[dest++] = color;
                target[dest++] = color;
                target[dest++] = color;
                target[dest++] = color;
            }
            for (wide = (end - begin) & 0x03; --wide >= 0;)
                target[dest++] = color;
        }
        else if(alpha == 0xFE)
        {
            // Alpha 0xFE leaves the span as it was. The left index is taken before dest++ on the
            // right moves on, so each pixel is copied onto itself and nothing past end is read.
            while (--wide >= 0)
                {
                    target[dest] = target[dest++];
                    target[dest] = target[dest++];
                    target[dest] = target[dest++];
                    target[dest] = target[dest++];
                }
                for (wide = (end - begin) & 0x03; --wide >= 0;)
                    target[dest] = target[dest++];
        }
        else
        {
            // frac1 scales the existing pixel and frac2 the fill colour. The fill colour's share,
            // res, is the same for every pixel of the span, so it is computed once.
            int frac1 = alpha;
            int frac2 = 256-alpha;
            int color2 = (color&0xFF00);
            int color3 = (color&0xFF00FF);
            int res = (frac2*color2 >> 8) & 0xFF00;
            res += (frac2*color3 >> 8) & 0xFF00FF;

            while (--wide >= 0)
            {
                //render instruction A
                int color4 = target[dest];
                int color5 = color4&0xFF00;
                int color6 = color4&0xFF00FF;

                // Green and red/blue are scaled in separate masked words, so no channel overflows
                // into its neighbour. Example: with alpha 64, an old pixel 0xFFFFFF contributes
                // 255 × 64 >> 8 = 63 per channel, 0x3F3F3F.
                target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);

                //render instruction B
                color4 = target[dest];
                color5 = color4&0xFF00;
                color6 = color4&0xFF00FF;

                target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);

                //render instruction C
                color4 = target[dest];
                color5 = color4&0xFF00;
                color6 = color4&0xFF00FF;

                target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);

                //render instruction D
                color4 = target[dest];
                color5 = color4&0xFF00;
                color6 = color4&0xFF00FF;

                target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);
            
            }
            // Leftover pixels get the same blend one at a time.
            for (wide = (end - begin) & 0x03; --wide >= 0;)
            {
            	int color4 = target[dest];
                int color5 = color4&0xFF00;
                int color6 = color4&0xFF00FF;

                target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);
            }
        }
    }

    /**
     * Scales the lightness (low 7 bits) of a palette colour by shade / 128,
     * keeping the result between 2 and 126.
     */
    static final int clampShade(int hsl, int shade)
    {
        // Example: hsl = 300 has group 256 and lightness 44. With shade = 64 the lightness becomes
        // 44 × 64 >> 7 = 22, giving 278. The clamp keeps the result inside hsl's group of 128
        // palette entries.
        int lightness = ((hsl&127)*shade)>>7;
        // A shade of 128 leaves the lightness unchanged and larger shades brighten it. The clamp
        // then stops the sum at the edges of the 128-entry group.
        if(lightness < 2)
            lightness = 2;
        else
        if(lightness > 126)
            lightness = 126;
        // hsl & 65408 keeps bits 7..15, the group, and drops anything at bit 16 or above, so the
        // result is always an index inside the 65536-entry palette.
        return (hsl&65408) + lightness;
    }

    /**
     * Same arithmetic as fixedDotSum: (v1 × v3 + v2 × v4) >> 16, with the same int range limits.
     */
    static final int fixedDotSumB(int v1, int v2, int v3, int v4)
    {
        return (v1*v3 + v2*v4) >> 16;
    }

    /**
     * Same set-up and row walk as drawTexturedTriangle, but the column steps are per pixel and
     * each row goes to drawAffineSpan. That span divides by depth only at its two ends and
     * interpolates linearly between them.
     */
    static final void drawTexturedTriangleSmooth(int y0, int y1, int y2, int x0, int x1, int x2, int shade0, int shade1, int shade2, int originX, int mX, int nX, int originY, int mY, int nY, int originZ, int mZ, int nZ, int textureId)
    {
        // A null texture again falls back to a shaded triangle using the texture's brightness as a
        // palette index.
        int[] array = textureSource.getPixels(textureId);
        if(array == null)
        {
            int brightness = textureSource.getBrightness(textureId);
            fillShadedTriangle(y0, y1, y2, x0, x1, x2, clampShade(brightness, shade0), clampShade(brightness, shade1), clampShade(brightness, shade2));
            return;
        }
        // The flags are set before the row walk, because drawAffineSpan reads the same shared
        // fields.
        perspective = textureSource.isPerspective(textureId);
        filtered = textureSource.isFiltered(textureId);

        int dx01 = x1 - x0;
        int dy01 = y1 - y0;
        int dx02 = x2 - x0;
        int dy02 = y2 - y0;
        int dShade01 = shade1 - shade0;
        int dShade02 = shade2 - shade0;
        int slope01 = 0;
        if (y0 != y1)
        {
            slope01 = (x1 - x0 << 14) / (y1 - y0);
        }
        int slope12 = 0;
        if (y2 != y1)
        {
            slope12 = (x2 - x1 << 14) / (y2 - y1);
        }
        int slope02 = 0;
        if (y0 != y2)
        {
            slope02 = (x0 - x2 << 14) / (y0 - y2);
        }

        int area = dx01 * dy02 - dx02 * dy01;
        if(area == 0)
            return;

        int shadeStepX = (dShade01 * dy02 - dShade02 * dy01 << 9) / area;
        int shadeStepY = (dShade02 * dx01 - dShade01 * dx02 << 9) / area;

        int mDx = originX - mX;
        int mDy = originY - mY;
        int mDz = originZ - mZ;
        int nDx = nX - originX;
        int nDy = nY - originY;
        int nDz = nZ - originZ;

        int uBase = nDx * originY - originX * nDy << 14;
        // Without the << 3 used in drawTexturedTriangle, these are steps per single column, the
        // unit drawAffineSpan multiplies by the span length.
        int uStepX = (int) (((long) (originZ * nDy - nDz * originY) << 14) / unitScale);
        int uStepY = (int) (((long) (nDz * originX - nDx * originZ) << 14) / unitScale);
        int vBase = mDx * originY - mDy * originX << 14;
        int vStepX = (int) (((long) (mDy * originZ - mDz * originY) << 14) / unitScale);
        int vStepY = (int) (((long) (mDz * originX - mDx * originZ) << 14) / unitScale);
        int wBase = mDy * nDx - mDx * nDy << 14;
        int wStepX = (int) (((long) (mDz * nDy - mDy * nDz) << 14) / unitScale);
        int wStepY = (int) (((long) (nDz * mDx - nDx * mDz) << 14) / unitScale);

        if(y0 <= y1 && y0 <= y2)
        {
            if(y0 >= height)
                return;
            if(y1 > height)
                y1 = height;
            if(y2 > height)
                y2 = height;
            int shade = shadeStepX + ((shade0 << 9) - x0 * shadeStepX);
            if(y1 < y2)
            {
                int edge01;
                int edge02 = edge01 = x0 << 14;
                if(y0 < 0)
                {
                    edge02 -= y0 * slope02;
                    edge01 -= y0 * slope01;
                    shade -= y0 * shadeStepY;
                    y0 = 0;
                }
                int edge12 = x1 << 14;
                if(y1 < 0)
                {
                    edge12 -= slope12 * y1;
                    y1 = 0;
                }
                // The first row's planes come from its distance to centerY after clipping, so the
                // row steps that follow stay aligned.
                int rowFromCenter = y0 - centerY;
                int u = uBase + uStepY * rowFromCenter;
                int v = vBase + vStepY * rowFromCenter;
                int w = wBase + wStepY * rowFromCenter;
                if(y0 != y1 && slope02 < slope01 || y0 == y1 && slope02 > slope12)
                {
                    int lowerRows = y2 - y1;
                    int upperRows = y1 - y0;
                    int offset = rowPointers[y0];
                    while(--upperRows >= 0)
                    {
                        // drawAffineSpan takes u, v and w at this row plus per-pixel column steps;
                        // xs and ys are unused slots filled with 0.
                        drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge02 += slope02;
                        edge01 += slope01;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    while(--lowerRows >= 0)
                    {
                        drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge02 += slope02;
                        edge12 += slope12;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    return;
                }
                int lowerRows = y2 - y1;
                int upperRows = y1 - y0;
                int offset = rowPointers[y0];
                while(--upperRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while(--lowerRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int edge01;
            int edge02 = edge01 = x0 << 14;
            if(y0 < 0)
            {
                edge02 -= y0 * slope02;
                edge01 -= y0 * slope01;
                shade -= y0 * shadeStepY;
                y0 = 0;
            }
            int edge12 = x2 << 14;
            if(y2 < 0)
            {
                edge12 -= slope12 * y2;
                y2 = 0;
            }
            int rowFromCenter = y0 - centerY;
            int u = uBase + uStepY * rowFromCenter;
            int v = vBase + vStepY * rowFromCenter;
            int w = wBase + wStepY * rowFromCenter;
            // Vertex 2 is the middle vertex. The flat-top clause compares slope12 with slope01,
            // the edges that meet at vertex 1.
            if (y0 != y2 && slope02 < slope01 || y0 == y2 && slope12 > slope01)
            {
                int lowerRows = y1 - y2;
                int upperRows = y2 - y0;
                int offset = rowPointers[y0];
                while (--upperRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge12 += slope12;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int lowerRows = y1 - y2;
            int upperRows = y2 - y0;
            int offset = rowPointers[y0];
            while (--upperRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge02 += slope02;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        if(y1 <= y2)
        {
            if(y1 >= height)
                return;
            if(y2 > height)
                y2 = height;
            if(y0 > height)
                y0 = height;
            // With vertex 1 on top, the shade starts from shade1 at x1, with 9 fractional bits.
            int shade = shadeStepX + ((shade1 << 9) - shadeStepX * x1);
            if (y2 < y0)
            {
                int edge12;
                int edge01 = edge12 = x1 << 14;
                if(y1 < 0)
                {
                    edge01 -= slope01 * y1;
                    edge12 -= slope12 * y1;
                    shade -= shadeStepY * y1;
                    y1 = 0;
                }
                int edge02 = x2 << 14;
                if(y2 < 0)
                {
                    edge02 -= slope02 * y2;
                    y2 = 0;
                }
                int rowFromCenter = y1 - centerY;
                int u = uBase + uStepY * rowFromCenter;
                int v = vBase + vStepY * rowFromCenter;
                int w = wBase + wStepY * rowFromCenter;
                // Flat top at vertex 1: the side is chosen by edges 01 and 02, which converge at
                // vertex 0.
                if (y2 != y1 && slope01 < slope12 || y2 == y1 && slope01 > slope02)
                {
                    int lowerRows = y0 - y2;
                    int upperRows = y2 - y1;
                    int offset = rowPointers[y1];
                    while (--upperRows >= 0)
                    {
                        drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge01 += slope01;
                        edge12 += slope12;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    while (--lowerRows >= 0)
                    {
                        drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                        edge01 += slope01;
                        edge02 += slope02;
                        shade += shadeStepY;
                        offset += pixelWidth;
                        u += uStepY;
                        v += vStepY;
                        w += wStepY;
                    }
                    return;
                }
                int lowerRows = y0 - y2;
                int upperRows = y2 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge01 += slope01;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge01 += slope01;
                    edge02 += slope02;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int edge12;
            int edge01 = edge12 = x1 << 14;
            if(y1 < 0)
            {
                edge01 -= slope01 * y1;
                edge12 -= slope12 * y1;
                shade -= shadeStepY * y1;
                y1 = 0;
            }
            int edge02 = x0 << 14;
            if(y0 < 0)
            {
                edge02 -= y0 * slope02;
                y0 = 0;
            }
            // Vertex 0 is the middle. The planes start at vertex 1's clipped row.
            int rowFromCenter = y1 - centerY;
            int u = uBase + uStepY * rowFromCenter;
            int v = vBase + vStepY * rowFromCenter;
            int w = wBase + wStepY * rowFromCenter;
            if (slope01 < slope12)
            {
                int lowerRows = y2 - y0;
                int upperRows = y0 - y1;
                int offset = rowPointers[y1];
                while (--upperRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge01 += slope01;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge02 += slope02;
                    edge12 += slope12;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int lowerRows = y2 - y0;
            int upperRows = y0 - y1;
            int offset = rowPointers[y1];
            while (--upperRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge01 += slope01;
                edge12 += slope12;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge02 += slope02;
                edge12 += slope12;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        if(y2 >= height)
            return;
        if(y0 > height)
            y0 = height;
        if(y1 > height)
            y1 = height;
        // shade2 at x2 is carried back to column 0, plus one step, as in the other layouts.
        int shade = (shade2 << 9) - x2 * shadeStepX + shadeStepX;
        if (y0 < y1)
        {
            int edge02;
            int edge12 = edge02 = x2 << 14;
            if(y2 < 0)
            {
                edge12 -= slope12 * y2;
                edge02 -= slope02 * y2;
                shade -= shadeStepY * y2;
                y2 = 0;
            }
            int edge01 = x0 << 14;
            if(y0 < 0)
            {
                edge01 -= y0 * slope01;
                y0 = 0;
            }
            // Vertex 2 is alone on top, and the planes start at its clipped row.
            int rowFromCenter = y2 - centerY;
            int u = uBase + uStepY * rowFromCenter;
            int v = vBase + vStepY * rowFromCenter;
            int w = wBase + wStepY * rowFromCenter;
            if (slope12 < slope02)
            {
                int lowerRows = y1 - y0;
                int upperRows = y0 - y2;
                int offset = rowPointers[y2];
                while (--upperRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge12 += slope12;
                    edge02 += slope02;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                while (--lowerRows >= 0)
                {
                    drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                    edge12 += slope12;
                    edge01 += slope01;
                    shade += shadeStepY;
                    offset += pixelWidth;
                    u += uStepY;
                    v += vStepY;
                    w += wStepY;
                }
                return;
            }
            int lowerRows = y1 - y0;
            int upperRows = y0 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge01 += slope01;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        int edge02;
        int edge12 = edge02 = x2 << 14;
        if(y2 < 0)
        {
            edge12 -= slope12 * y2;
            edge02 -= slope02 * y2;
            shade -= shadeStepY * y2;
            y2 = 0;
        }
        int edge01 = x1 << 14;
        if(y1 < 0)
        {
            edge01 -= slope01 * y1;
            y1 = 0;
        }
        // Vertex 1 is the middle of the last layout. The planes start at the clipped top row of
        // vertex 2.
        int rowFromCenter = y2 - centerY;
        int u = uBase + uStepY * rowFromCenter;
        int v = vBase + vStepY * rowFromCenter;
        int w = wBase + wStepY * rowFromCenter;
        // Edge12 on the left while its slope is smaller; edge02 is the long right edge through
        // both parts.
        if (slope12 < slope02)
        {
            int lowerRows = y0 - y1;
            int upperRows = y1 - y2;
            int offset = rowPointers[y2];
            while (--upperRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge12 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge12 += slope12;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            while (--lowerRows >= 0)
            {
                drawAffineSpan(pixels, array, 0, 0, offset, edge01 >> 14, edge02 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
                edge01 += slope01;
                edge02 += slope02;
                shade += shadeStepY;
                offset += pixelWidth;
                u += uStepY;
                v += vStepY;
                w += wStepY;
            }
            return;
        }
        int lowerRows = y0 - y1;
        int upperRows = y1 - y2;
        int offset = rowPointers[y2];
        while (--upperRows >= 0)
        {
            drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge12 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
            edge12 += slope12;
            edge02 += slope02;
            shade += shadeStepY;
            offset += pixelWidth;
            u += uStepY;
            v += vStepY;
            w += wStepY;
        }
        while (--lowerRows >= 0)
        {
            // Lower part with edge02 on the left and edge01 from the middle vertex on the right;
            // u, v, w and shade keep stepping by row.
            drawAffineSpan(pixels, array, 0, 0, offset, edge02 >> 14, edge01 >> 14, shade, shadeStepX, u, v, w, uStepX, vStepX, wStepX);
            edge01 += slope01;
            edge02 += slope02;
            shade += shadeStepY;
            offset += pixelWidth;
            u += uStepY;
            v += vStepY;
            w += wStepY;
        }
    }

    /**
     * Same arithmetic as fixedDotDiff, (v2 × v3 - v1 × v4) >> 16. Example: fixedCrossB(0, 100,
     * 65536, 0) = 100.
     */
    static final int fixedCrossB(int v1, int v2, int v3, int v4)
    {
        return (v3*v2 - v4*v1) >> 16;
    }

    /**
     * Draws a span whose colours are looked up in the palette by a shade
     * interpolated along the span.
     * @param target target pixels
     * @param base offset of the row in target
     * @param count unused
     * @param inc unused
     * @param begin start x
     * @param end end x
     * @param shade shade at x = 0, 8 fractional bits
     * @param shadeStep shade increment per pixel
     */
    static final void drawShadedSpan(int[] target, int base, int count, int inc, int begin, int end, int shade, int shadeStep)
    {
        // Only begin and end are clamped. shadeAcc below is derived from the clamped begin, so a
        // span cut at the left edge still gets the shade of the column where it starts.
        if (clipEnabled)
        {
            if (end > width)
                end = width;

            if (begin < 0)
                begin = 0;
        }
        // An empty or inverted span returns here, which also guarantees at least one pixel for the
        // do-while loops below.
        if (begin >= end)
            return;

        int dest = begin + base;
        // shade holds the value at column 0 of this row. Adding begin steps gives the value at the
        // first drawn pixel, still with 8 fractional bits.
        int shadeAcc = begin * shadeStep + shade;

        if(unrolled)
        {
            //first phase with counts

            int count2 = (end - begin) >> 2;
            // Four pixels share one palette read, so the accumulator moves four steps at a time.
            // Example: shade 10 × 256 with shadeStep 64, a quarter per pixel, gives index 10 for
            // the first four pixels and 11 for the next four.
            int inc2 = shadeStep << 2;

            if(alpha == 0x00)
            {
                // count2 is 0 for spans under four pixels, so the do-while needs this guard.
                if(count2 > 0) {
                    do
                    {
                        int paletteIndex = shadeAcc >> 8;
                        shadeAcc = inc2 + shadeAcc;
                        // process 4 pixels per iteration
                        int v0 = palette[paletteIndex];
                        target[dest++] = v0;
                        target[dest++] = v0;
                        target[dest++] = v0;
                        target[dest++] = v0;
                    }
                    while (--count2 > 0);
                }

                // process leftover pixels
                int count3 = (end - begin) & 0x03;
                // The 1 to 3 leftover pixels all take the colour at the current accumulator.
                if(count3 > 0) {
                    int v0 = palette[shadeAcc >> 8];
                    do {
                        target[dest++] = v0;
                    }
                    while (--count3 > 0);
                }
            }
            else
            {
                // alpha != 0
                int frac1 = alpha;
                // frac1 weights the pixel already in the buffer and frac2 the palette colour.
                int frac2 = 256-alpha;

                if(count2 > 0) {
                    do
                    {
                        int paletteIndex = shadeAcc >> 8;
                        shadeAcc = inc2 + shadeAcc;
                        // process 4 pixels per iteration

                        int color = palette[paletteIndex];
                        // Green is split from red and blue so that each product keeps room for its
                        // channel. Red and blue are 16 bits apart, so multiplying by a weight up
                        // to 256 and shifting by 8 cannot spill one into the other, and the masks
                        // drop the bits shifted below each channel.
                        int color2 = (color&0xFF00);
                        int color3 = (color&0xFF00FF);
                        // res is the palette colour's share. It is computed once per group of
                        // four, since all four pixels use the same colour.
                        int res = (frac2*color2 >> 8) & 0xFF00;
                        res += (frac2*color3 >> 8) & 0xFF00FF;

                        //render instruction A
                        int color4 = target[dest];
                        int color5 = color4&0xFF00;
                        int color6 = color4&0xFF00FF;

                        // Each pixel adds the scaled old value to res. Example with alpha 128: old
                        // 0x000000 and colour 0x00FF00 give green 255 × 128 >> 8 = 127, so the
                        // pixel becomes 0x007F00.
                        target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);

                        //render instruction B
                        color4 = target[dest];
                        color5 = color4&0xFF00;
                        color6 = color4&0xFF00FF;

                        target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);

                        //render instruction C
                        color4 = target[dest];
                        color5 = color4&0xFF00;
                        color6 = color4&0xFF00FF;

                        target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);

                        //render instruction D
                        color4 = target[dest];
                        color5 = color4&0xFF00;
                        color6 = color4&0xFF00FF;

                        target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);
                    }
                    while (--count2 > 0);
                }

                // process leftover pixels
                int count3 = (end - begin) & 0x03;
                if(count3 > 0) {
                    // Leftover pixels also share one colour, so its share is computed once,
                    // outside the loop.
                    int color = palette[shadeAcc >> 8];
                    int color2 = (color&0xFF00);
                    int color3 = (color&0xFF00FF);
                    int res = (frac2*color2 >> 8) & 0xFF00;
                    res += (frac2*color3 >> 8) & 0xFF00FF;
                    do {
                        //render instruction Z
                        int color4 = target[dest];
                        int color5 = color4&0xFF00;
                        int color6 = color4&0xFF00FF;

                        target[dest++] = res + ((frac1*color5 >> 8) & 0xFF00) + ((frac1*color6 >> 8) & 0xFF00FF);
                    }
                    while (--count3 > 0);
                }
            }

        }
        else {
            // Without unrolling there is one palette read per pixel. count is reused as the pixel
            // count; begin < end makes it at least 1, as the do-while needs.
            count = end - begin;

            if (alpha == 0x00) {
                do {
                    // The palette index is the integer part of the accumulator, so here the colour
                    // can change at every pixel.
                    target[dest++] = palette[shadeAcc >> 8];
                    shadeAcc = shadeStep + shadeAcc;
                }
                while (--count > 0);
            }
            else
            {
                int frac1 = alpha;
                int frac2 = 256 - alpha;
                do
                {
                    // Both shares are recomputed for each pixel, since the palette colour can
                    // change at every step.
                    int paletteIndex = shadeAcc >> 8;
                    shadeAcc = shadeStep + shadeAcc;

                    int color = palette[paletteIndex];
                    int color2 = (color & 0xFF00);
                    int color3 = (color & 0xFF00FF);
                    int res = (frac2 * color2 >> 8) & 0xFF00;
                    res += (frac2 * color3 >> 8) & 0xFF00FF;

                    //render instruction A
                    int color4 = target[dest];
                    int color5 = color4 & 0xFF00;
                    int color6 = color4 & 0xFF00FF;

                    target[dest++] = res + ((frac1 * color5 >> 8) & 0xFF00) + ((frac1 * color6 >> 8) & 0xFF00FF);
                }
                while (--count > 0);
            }
        }
    }

    /**
     * Returns (v1 × v3 - v2 × v4) >> 16. With v3 a 16.16 cosine and v4 a sine, this is the x of
     * (v1, v2) rotated. Example: fixedCrossA(100, 0, 32768, 65536) = 3276800 >> 16 = 50.
     */
    static final int fixedCrossA(int v1, int v2, int v3, int v4)
    {
        return (v1*v3 - v2*v4) >> 16;
    }

    /**
     * Returns (v1 × v4 + v2 × v3) >> 16, the companion of fixedCrossA for the other rotated
     * component. Example: fixedCrossA2(100, 0, 32768, 65536) = 6553600 >> 16 = 100.
     */
    static final int fixedCrossA2(int v1, int v2, int v3, int v4)
    {
        return (v4*v1 + v3*v2) >> 16;
    }

    /**
     * Stores the shared texture provider used by both textured triangle methods. It is static, so
     * one source serves all callers.
     */
    public static final void setTextureSource(TextureSource textureSource)
    {
        SoftwareRasterizer.textureSource = textureSource;
    }

    /**
     * Fills 128 palette entries for each index in [from, to) with
     * HSL-derived colours, gamma corrected.
     */
   static void buildPalette(double gamma, int from, int to)
   {
      // Each group owns 128 consecutive entries, so a palette index is group × 128 + lightness.
      int p = from * 128;
      // Groups outside [from, to) keep their earlier entries, so a range can be rebuilt without
      // touching the rest.
      for (int group = from; group < to; group++) {
         // The group splits in two. Its top bits (>> 3, 0..63) set the hue. Its low 3 bits set
         // the saturation, which runs from 0.0625 to 0.9375.
         double hue = 0.0078125D + (group >> 3) / 64.0D;
         double saturation = 0.0625D + (group & 7) / 8.0D;

         // The usual HSL-to-RGB formula is applied. r, g and b are sampled at hue + 1/3, hue and
         // hue - 1/3, each wrapped into 0..1.
         for (int lightness = 0; lightness < 128; lightness++) {
            // Lightness runs from 0 to 127/128, so full white is never reached; step 127 maps to
            // 0.992.
            double lightnessDecimal = lightness / 128.0D;
            double r = lightnessDecimal;
            double g = lightnessDecimal;
            double b = lightnessDecimal;
            if (saturation != 0.0D) {
               double peak;
               if (lightnessDecimal < 0.5D) {
                  // peak is the larger of the two helper values of HSL conversion: L × (1 + S) in
                  // the dark half and L + S - L × S in the light half. Example: L = 0.25 and S =
                  // 0.5625 give peak 0.390625 and low 2 × 0.25 - 0.390625 = 0.109375.
                  peak = lightnessDecimal * (1.0D + saturation);
               } else {
                  peak = lightnessDecimal + saturation - lightnessDecimal * saturation;
               }

               double low = 2.0D * lightnessDecimal - peak;
               double redHue = hue + 1.0D / 3.0D;
               if (redHue > 1.0D) {
                  --redHue;
               }

               double greenHue = hue;
               double blueHue = hue - 1.0D / 3.0D;
               if (blueHue < 0.0D) {
                  ++blueHue;
               }

               // Piecewise ramp for each channel: rising over the first sixth of the hue circle,
               // at peak up to one half, falling until two thirds, then low. Example: red hue 0.6
               // falls in the third band, giving low + (peak - low) × (2/3 - 0.6) × 6 = low + 0.4
               // × (peak - low).
               if (6.0D * redHue < 1.0D) {
                  r = low + (peak - low) * 6.0D * redHue;
               } else if (2.0D * redHue < 1.0D) {
                  r = peak;
               } else if (3.0D * redHue < 2.0D) {
                  r = low + (peak - low) * (2.0D / 3.0D - redHue) * 6.0D;
               } else {
                  r = low;
               }

               if (6.0D * greenHue < 1.0D) {
                  g = low + (peak - low) * 6.0D * greenHue;
               } else if (2.0D * greenHue < 1.0D) {
                  g = peak;
               } else if (3.0D * greenHue < 2.0D) {
                  g = low + (peak - low) * (2.0D / 3.0D - greenHue) * 6.0D;
               } else {
                  g = low;
               }

               if (6.0D * blueHue < 1.0D) {
                  b = low + (peak - low) * 6.0D * blueHue;
               } else if (2.0D * blueHue < 1.0D) {
                  b = peak;
               } else if (3.0D * blueHue < 2.0D) {
                  b = low + (peak - low) * (2.0D / 3.0D - blueHue) * 6.0D;
               } else {
                  b = low;
               }
            }

            // Channels become 0..255 through × 256 with truncation, are packed as 0xRRGGBB and are
            // passed through applyGamma.
            int rgb = applyGamma((int)(b * 256.0D) + ((int)(g * 256.0D) << 8) + ((int)(r * 256.0D) << 16), gamma);
            // A result of 0 is replaced by 1, so no palette entry equals 0, the value the
            // non-filtered texture spans skip as transparent.
            if (rgb == 0) {
               rgb = 1;
            }

            // p is not reset per group. It advances 128 per group from from × 128, which keeps the
            // group × 128 + lightness layout for any starting group.
            palette[p++] = rgb;
         }
      }

   }

    /**
     * Fills all 512 groups: 512 × 128 = 65536 entries, exactly the palette's size.
     */
    public static final void buildDefaultPalette(double gamma)
    {
        buildPalette(gamma,0,512);
    }

    /**
     * Moves the projection centre to a point given in whole-buffer coordinates. The viewport's
     * top-left corner is recovered from rowPointers[0] as quotient and remainder by pixelWidth,
     * then subtracted. Example: viewport at (4, 4), pixelWidth 765 and arguments 260, 170 give
     * 3064, yt 4 and xt 4, so centerX 256 and centerY 166. setViewport must run first.
     */
    public static final void setOrigin(int screenWidth, int screenHeight)
    {
        int origin = rowPointers[0];
        int yt = origin / pixelWidth;
        int xt = origin - yt * pixelWidth;
        centerX = screenWidth - xt;
        centerY = screenHeight - yt;
        viewLeft = -centerX;
        viewRight = width - centerX;
        viewTop = -centerY;
        viewBottom = height - centerY;
    }

   /**
    * Draws a shaded textured span, dividing the texture coordinates by depth
    * once every 8 pixels and stepping linearly in between.
    * @param target target pixels
    * @param texture source texels
    * @param base unused
    * @param count unused
    * @param offset offset of the row in target
    * @param begin start x
    * @param end end x
    * @param shade shade at x = 0
    * @param shadeStep shade increment per pixel
    * @param u u numerator at the centre column
    * @param v v numerator at the centre column
    * @param w depth at the centre column
    * @param du u increment per 8 pixels
    * @param dv v increment per 8 pixels
    * @param dw depth increment per 8 pixels
    */
    static final void drawPerspectiveSpan(int[] target, int[] texture, int base, int count, int offset, int begin, int end, int shade, int shadeStep, int u, int v, int w, int du, int dv, int dw)
    {
        // Clamping begin also shifts xz below, so the texture coordinates start at the clipped
        // column rather than at the edge.
        if (clipEnabled)
        {
            if (end > width)
                end = width;

            if (begin < 0)
                begin = 0;
        }
        if (begin >= end)
            return;

        int dest = begin + offset;
        // Shade at the first pixel. From the textured triangle methods it carries 9 fractional
        // bits, so >> 8 later gives brightness at twice the shade.
        int shadeAcc = begin * shadeStep + shade;
        int length = end - begin;

        if (perspective)
        {
            // 64 texels per row
            int xz = begin - centerX;
            // du, dv and dw are per 8 columns, so >> 3 gives single-column steps for placing u, v
            // and w on the first pixel.
            int uStart = xz * (du >> 3) + u;
            int vStart = v + (dv >> 3) * xz;
            int wStart = w + xz * (dw >> 3);
            // In this layout depth is w >> 12. A z of 0 would divide by zero, so both coordinates
            // fall back to 0 instead.
            int z = wStart >> 12;
            int texU;
            int texV;
            if (z != 0)
            {
                texU = uStart / z;
                texV = vStart / z;
                // U is clamped to 0..4032 (column 63 with no fraction), so positions past either
                // side repeat the edge column. V is not clamped; its row wraps through the mask
                // when the texel is fetched.
                if (texU < 0)
                    texU = 0;
                else if (texU > 4032)
                    texU = 4032;
            }
            else
            {
                texU = 0;
                texV = 0;
            }
            // Values one full du, dv, dw step on, 8 pixels ahead, where the next exact division is
            // made.
            int uEnd = uStart + du;
            int vEnd = dv + vStart;
            int wEnd = wStart + dw;
            int zEnd = wEnd >> 12;
            int nextU;
            int nextV;
            if (zEnd != 0)
            {
                nextU = uEnd / zEnd;
                nextV = vEnd / zEnd;
                if (nextU < 0)
                    nextU = 0;
                else if (nextU > 4032)
                    nextU = 4032;
            }
            else
            {
                nextU = 0;
                nextV = 0;
            }
            // position packs U into the top bits and V into the low bits, so one add moves both.
            // The fetch index is (position >>> 26) + (position & 0xfc0): the top 6 bits give
            // column U >> 6, and bits 6..11 give row × 64. Example: U = 130 and V = 200 give
            // column 2, row 3, index 194.
            int position = (texU << 20) + texV;
            // The per-pixel step is an eighth of the distance to the next exact sample in each
            // coordinate, each shifted into its half of the packed word. Example: texU 0 and nextU
            // 512 give 64 << 20 per pixel, one column per pixel.
            int step = (nextV - texV >> 3) + (nextU - texU >> 3 << 20);
            int blocks = length >> 3;
            // Brightness stays fixed for each block of 8 pixels and moves by eight shade steps
            // between blocks.
            int shadeStep8 = shadeStep << 3;
            int brightness = shadeAcc >> 8;
            if (filtered)
            {
                if (blocks > 0)
                {
                    do
                    {
                        int texel = texture[(position >>> 26) + (position & 0xfc0)];
                        // Multiplies each channel by brightness and keeps the top byte of each
                        // product, green in one word and red and blue together, then shifts by 8.
                        // Example: brightness 128 turns green 0x80 into 0x40, half.
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        // Next block: the old target becomes the start, and a fresh division 8
                        // columns further on gives the new target.
                        int prevU = nextU;
                        int prevV = nextV;
                        uEnd += du;
                        vEnd = dv + vEnd;
                        wEnd += dw;
                        zEnd = wEnd >> 12;
                        if (zEnd != 0)
                        {
                            nextU = uEnd / zEnd;
                            nextV = vEnd / zEnd;
                            if (nextU < 0)
                                nextU = 0;
                            else if (nextU > 4032)
                                nextU = 4032;
                        }
                        else
                        {
                            nextU = 0;
                            nextV = 0;
                        }
                        // Resetting position from the exact prevU and prevV drops the rounding
                        // built up over eight truncated steps.
                        position = (prevU << 20) + prevV;
                        step = (nextV - prevV >> 3) + (nextU - prevU >> 3 << 20);
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                // The last 0 to 7 pixels keep the final step and brightness; no further division
                // is made.
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
            else
            {
                // zero texels are transparent
                if (blocks > 0)
                {
                    do
                    {
                        int texel;
                        // Zero texels leave the pixel underneath. dest still advances, so the
                        // following texels land in their own columns.
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        int prevU = nextU;
                        int prevV = nextV;
                        uEnd += du;
                        vEnd = dv + vEnd;
                        wEnd += dw;
                        zEnd = wEnd >> 12;
                        if (zEnd != 0)
                        {
                            nextU = uEnd / zEnd;
                            nextV = vEnd / zEnd;
                            if (nextU < 0)
                                nextU = 0;
                            else if (nextU > 4032)
                                nextU = 4032;
                        }
                        else
                        {
                            nextU = 0;
                            nextV = 0;
                        }
                        // Same reset to exact coordinates as in the filtered loop, so skipped
                        // texels do not change the stepping.
                        position = (prevU << 20) + prevV;
                        step = (nextV - prevV >> 3) + (nextU - prevU >> 3 << 20);
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
        }
        else
        {
            // 128 texels per row
            int xz = begin - centerX;
            // The 128-texel layout places the start values the same way from per-8-pixel steps
            // shifted down by 3.
            int uStart = xz * (du >> 3) + u;
            int vStart = v + (dv >> 3) * xz;
            int wStart = w + xz * (dw >> 3);
            // Depth is w >> 14 here, with the same fallback to 0 when z is 0.
            int z = wStart >> 14;
            int texU;
            int texV;
            if (z != 0)
            {
                texU = uStart / z;
                texV = vStart / z;
                // Clamped to 0..16256, column 127 with no fraction, so the edge column repeats
                // past either side.
                if (texU < 0)
                    texU = 0;
                else if (texU > 16256)
                    texU = 16256;
            }
            else
            {
                texU = 0;
                texV = 0;
            }
            int uEnd = uStart + du;
            int vEnd = dv + vStart;
            int wEnd = wStart + dw;
            int zEnd = wEnd >> 14;
            int nextU;
            int nextV;
            if (zEnd != 0)
            {
                nextU = uEnd / zEnd;
                nextV = vEnd / zEnd;
                if (nextU < 0)
                    nextU = 0;
                else if (nextU > 16256)
                    nextU = 16256;
            }
            else
            {
                nextU = 0;
                nextV = 0;
            }
            // Packing for 128 texels: U sits from bit 18 and position >>> 25 reads column U >> 7,
            // while position & 0x3f80 takes bits 7..13 of V as row × 128. Example: U = 300 and V =
            // 400 give column 2, row 3, index 386.
            int position = (texU << 18) + texV;
            int step = (nextV - texV >> 3) + (nextU - texU >> 3 << 18);
            int blocks = length >> 3;
            int shadeStep8 = shadeStep << 3;
            int brightness = shadeAcc >> 8;
            if (filtered)
            {
                if (blocks > 0)
                {
                    do
                    {
                        // Same shading as the 64-texel loop, using the 128-texel index.
                        int texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        int prevU = nextU;
                        int prevV = nextV;
                        uEnd += du;
                        vEnd = dv + vEnd;
                        wEnd += dw;
                        zEnd = wEnd >> 14;
                        if (zEnd != 0)
                        {
                            nextU = uEnd / zEnd;
                            nextV = vEnd / zEnd;
                            if (nextU < 0)
                                nextU = 0;
                            else if (nextU > 16256)
                                nextU = 16256;
                        }
                        else
                        {
                            nextU = 0;
                            nextV = 0;
                        }
                        // Reset to the exact coordinates with this layout's 18-bit U offset.
                        position = (prevU << 18) + prevV;
                        step = (nextV - prevV >> 3) + (nextU - prevU >> 3 << 18);
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
            else
            {
                // zero texels are transparent
                if (blocks > 0)
                {
                    do
                    {
                        int texel;
                        // Zero texels are skipped here as in the 64-texel layout; only the fetch
                        // index differs.
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        int prevU = nextU;
                        int prevV = nextV;
                        uEnd += du;
                        vEnd = dv + vEnd;
                        wEnd += dw;
                        zEnd = wEnd >> 14;
                        if (zEnd != 0)
                        {
                            nextU = uEnd / zEnd;
                            nextV = vEnd / zEnd;
                            if (nextU < 0)
                                nextU = 0;
                            else if (nextU > 16256)
                                nextU = 16256;
                        }
                        else
                        {
                            nextU = 0;
                            nextV = 0;
                        }
                        position = (prevU << 18) + prevV;
                        step = (nextV - prevV >> 3) + (nextU - prevU >> 3 << 18);
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                // Leftover pixels without a final division, still skipping zero texels.
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
        }
    }

    /**
     * Turns span clamping on only when one of the triangle's three x values lies outside 0..width,
     * so triangles fully inside skip the per-span clamp. The flag stays until the next call, so it
     * must be set before each triangle. Example: width 512 with x values 10, 600 and 300 turns
     * clipping on.
     */
    public static void setClipping(int x0, int x1, int x2)
    {
        clipEnabled = x0 < 0 || x0 > width || x1 < 0 || x1 > width || x2 < 0 || x2 > width;
    }

    /**
     * Draws a shaded textured span, dividing the texture coordinates by depth
     * only at both ends of the span and stepping linearly in between.
     * @param target target pixels
     * @param texture source texels
     * @param xs unused
     * @param ys unused
     * @param offset offset of the row in target
     * @param begin start x
     * @param end end x
     * @param shade shade at x = 0
     * @param shadeStep shade increment per pixel
     * @param u u numerator at the centre column
     * @param v v numerator at the centre column
     * @param w depth at the centre column
     * @param du u increment per pixel
     * @param dv v increment per pixel
     * @param dw depth increment per pixel
     */
    static final void drawAffineSpan(int[] target, int[] texture, int xs, int ys, int offset, int begin, int end, int shade, int shadeStep, int u, int v, int w, int du, int dv, int dw)
    {
        // Same clamp as the other spans; begin feeds both shadeAcc and xz below.
        if (clipEnabled)
        {
            if (end > width)
                end = width;

            if (begin < 0)
                begin = 0;
        }
        if (begin >= end)
            return;

        int dest = begin + offset;
        int shadeAcc = begin * shadeStep + shade;
        int length = end - begin;

        if (perspective)
        {
            // 64 texels per row
            int xz = begin - centerX;
            // du, dv and dw are per column here, so no >> 3 is needed to place u, v and w on the
            // first pixel.
            int uStart = xz * du + u;
            int vStart = v + dv * xz;
            int wStart = xz * dw + w;
            // Exact division at the first pixel, guarded against z = 0. Unlike
            // drawPerspectiveSpan, U is not clamped here, so the column wraps through the top-bit
            // fetch.
            int z = wStart >> 12;
            int texU;
            int texV;
            if (z != 0)
            {
                texU = uStart / z;
                texV = vStart / z;
            }
            else
            {
                texU = 0;
                texV = 0;
            }
            // End values one full span length on, at column end, where the second and last exact
            // division is made; zEnd shifts after the sum.
            int uEnd = length * du + uStart;
            int vEnd = vStart + dv * length;
            int zEnd = length * dw + wStart >> 12;
            int endU;
            int endV;
            if (zEnd != 0)
            {
                endU = uEnd / zEnd;
                endV = vEnd / zEnd;
            }
            else
            {
                endU = 0;
                endV = 0;
            }
            int position = (texU << 20) + texV;
            // Linear step per pixel from the start to the end coordinates. length is at least 1
            // after the empty-span return, so the division is defined. Example: length 10, texU 0
            // and endU 640 give 64 per pixel, one column per pixel in the 64-texel layout.
            int step = (endV - texV) / length + ((endU - texU) / length << 20);
            // Blocks of 8 here only batch the writes and the brightness update; no division
            // happens between blocks.
            int blocks = length >> 3;
            int shadeStep8 = shadeStep << 3;
            int brightness = shadeAcc >> 8;
            if (filtered)
            {
                if (blocks > 0)
                {
                    do
                    {
                        int texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        // Brightness is refreshed every 8 pixels, as in drawPerspectiveSpan.
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                // The remaining 0 to 7 pixels keep the last brightness.
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel = texture[(position >>> 26) + (position & 0xfc0)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
            else
            {
                // zero texels are transparent
                if (blocks > 0)
                {
                    do
                    {
                        int texel;
                        // Zero texels leave the pixel underneath, while dest and position still
                        // advance.
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel;
                        if ((texel = texture[(position >>> 26) + (position & 0xfc0)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
        }
        else
        {
            // 128 texels per row
            int xz = begin - centerX;
            // 128-texel layout: start values are placed with per-column steps, and depth below is
            // w >> 14.
            int uStart = xz * du + u;
            int vStart = v + dv * xz;
            int wStart = xz * dw + w;
            int z = wStart >> 14;
            int texU;
            int texV;
            if (z != 0)
            {
                texU = uStart / z;
                texV = vStart / z;
            }
            else
            {
                texU = 0;
                texV = 0;
            }
            int uEnd = length * du + uStart;
            int vEnd = vStart + dv * length;
            int zEnd = length * dw + wStart >> 14;
            int endU;
            int endV;
            if (zEnd != 0)
            {
                endU = uEnd / zEnd;
                endV = vEnd / zEnd;
            }
            else
            {
                endU = 0;
                endV = 0;
            }
            // U sits from bit 18, so position >>> 25 gives column U >> 7 and position & 0x3f80
            // gives row × 128.
            int position = (texU << 18) + texV;
            // Same linear step as the 64-texel branch, with U shifted into bit 18.
            int step = (endV - texV) / length + ((endU - texU) / length << 18);
            int blocks = length >> 3;
            int shadeStep8 = shadeStep << 3;
            int brightness = shadeAcc >> 8;
            if (filtered)
            {
                if (blocks > 0)
                {
                    do
                    {
                        int texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position += step;
                        // Brightness moves eight shade steps per block, as in the other loops.
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel = texture[(position & 0x3f80) + (position >>> 25)];
                        target[dest++] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
            else
            {
                // zero texels are transparent
                if (blocks > 0)
                {
                    do
                    {
                        int texel;
                        // Transparent texels in the 128 layout: zero values are skipped, with the
                        // index taken from the low row bits and the top column bits.
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position += step;
                        shadeAcc = shadeStep8 + shadeAcc;
                        brightness = shadeAcc >> 8;
                    } while (--blocks > 0);
                }
                // Final 0 to 7 pixels, still skipping zero texels, which ends the span.
                int remaining = end - begin & 7;
                if (remaining > 0)
                {
                    do
                    {
                        int texel;
                        if ((texel = texture[(position & 0x3f80) + (position >>> 25)]) != 0)
                            target[dest] = (brightness * (texel & 0xff00) & 0xff0000) + ((texel & 0xff00ff) * brightness & ~0xff00ff) >> 8;
                        dest++;
                        position = step + position;
                    } while (--remaining > 0);
                }
            }
        }
    }
}
