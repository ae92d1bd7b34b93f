/*
 * Tests the software triangle rasterizer by drawing into a 64x64 sprite and reading its pixels
 * back. Each draw starts from target, which makes a fresh sprite the raster and clears it. The
 * clip, alpha and texture-source fields are static and are set just before drawing.
 * fillsAndClipsTriangles checks flat colour, blending, shading, both texture paths, viewport
 * clipping and alpha 254. The parameterized test draws each triangle in all six vertex orders and
 * checks that they give identical pixels.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RasterizerTest
{
    /**
     * Each row permutes the three vertices. For example, {1, 0, 2} makes the triangle's second
     * vertex come first.
     */
    static final int[][] ORDERS = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};

    // x0, y0, x1, y1, x2, y2: distinct rows both ways round, a shared top, a shared bottom, and
    // triangles crossing the left, top (two vertices above it), right and bottom edges.
    static final int[][] TRIANGLES = {
        {10, 5, 40, 20, 20, 45}, {40, 5, 10, 20, 30, 45}, {10, 5, 40, 5, 25, 40}, {25, 5, 10, 40, 40, 40},
        {-10, -8, 50, 20, 20, 60}, {-5, -20, 70, -10, 30, 50}, {30, 10, 70, 50, -10, 90}};

    // Texels vary with column and row, so a wrong u, v or w shows as a wrong colour.
    static final TextureSource PATTERN = new TextureSource()
    {
        // Texture 0 is 64 texels square and texture 1 is 128. Only texture 0 is perspective and
        // only texture 1 is filtered, so between them the two textured kinds reach both paths.
        public int[] getPixels(int id)
        {
            int size = id == 0 ? 64 : 128;
            int[] texels = new int[size * size];
            for (int i = 0; i < texels.length; i++)
                texels[i] = (i % size * 255 / size) << 16 | (i / size * 255 / size) << 8 | 64;
            return texels;
        }

        public int getBrightness(int id)
        {
            return 0;
        }

        public boolean isPerspective(int id)
        {
            return id == 0;
        }

        public boolean isFiltered(int id)
        {
            return id == 1;
        }
    };

    @BeforeAll
    static void palette()
    {
        // The palette is built once for the class, and fillsAndClipsTriangles compares a shaded
        // pixel with palette[50].
        SoftwareRasterizer.buildDefaultPalette(0.8);
    }

    @AfterEach
    void opaque()
    {
        // Alpha is static and outlives a test, so it is reset even after a failed assertion.
        SoftwareRasterizer.alpha = 0;
    }

    /**
     * Gives a fresh 64x64 raster in which every pixel holds the background colour. The sprite is
     * returned so its pixels can be read.
     */
    static Sprite target(int background)
    {
        Sprite sprite = new Sprite(64, 64);
        sprite.setRaster();
        Rasterizer.fillRectangle(0, 0, 64, 64, background);
        SoftwareRasterizer.renderDefault();
        return sprite;
    }

    @Test
    void fillsAndClipsTriangles()
    {
        TextureLoader textures = new TextureLoader();
        textures.add(1, 0x808080, true, false);
        textures.add(2, 0x808080, false, true);
        SoftwareRasterizer.setTextureSource(textures);
        Sprite sprite = target(0x204060);
        // These triangles lie wholly inside the 64x64 raster, so they are drawn with clipping off.
        SoftwareRasterizer.clipEnabled = false;
        // Arguments are the three y values, then the three x values. This triangle is (0, 0), (20,
        // 0), (0, 20), so (5, 5) is inside it and (18, 18) is not.
        SoftwareRasterizer.fillTriangle(0, 0, 20, 0, 20, 0, 0xff0000);
        SoftwareRasterizer.alpha = 128;
        SoftwareRasterizer.fillTriangle(0, 0, 20, 30, 50, 30, 0xff0000);
        SoftwareRasterizer.alpha = 0;
        SoftwareRasterizer.fillShadedTriangle(30, 30, 50, 0, 20, 0, 50, 50, 50);
        // Shade 64 is brightness 128, which halves each texel channel.
        SoftwareRasterizer.drawTexturedTriangle(30, 30, 50, 30, 50, 30, 64, 64, 64, 0, 100, 0, 0, 0, 100, 500, 500, 500, 1);
        SoftwareRasterizer.drawTexturedTriangleSmooth(52, 52, 63, 30, 50, 30, 64, 64, 64, 0, 100, 0, 0, 0, 100, 500, 500, 500, 2);
        int[] p = sprite.pixels;
        assertEquals(0xff0000, p[5 * 64 + 5]);
        assertEquals(0x204060, p[18 * 64 + 18]);
        // Alpha 128 averages with the background 0x204060. Red is (0xff + 0x20) / 2 = 0x8f, green
        // is 0x40 / 2 = 0x20 and blue is 0x60 / 2 = 0x30.
        assertEquals(0x8f2030, p[5 * 64 + 35]);
        assertEquals(SoftwareRasterizer.palette[50], p[35 * 64 + 5]);
        assertEquals(0x404040, p[35 * 64 + 35]);
        assertEquals(0x404040, p[54 * 64 + 35]);

        // A viewport at (10, 10) to (30, 30), and a triangle that covers it and crosses its edges.
        sprite = target(0);
        Rasterizer.clipLeft = Rasterizer.clipTop = 10;
        Rasterizer.clipRight = Rasterizer.clipBottom = 30;
        // renderDefault runs again after the clip fields change.
        SoftwareRasterizer.renderDefault();
        // These x values fall outside the viewport, and the assertion shows that setClipping then
        // turns clipping on.
        SoftwareRasterizer.setClipping(-15, 60, -15);
        assertTrue(SoftwareRasterizer.clipEnabled);
        // This test expects coordinates to count from the viewport's corner. Counted that way, the
        // hypotenuse x + y = 45 passes beyond the viewport's last pixel (19, 19). In raster
        // coordinates it would miss (29, 29).
        SoftwareRasterizer.fillTriangle(-15, -15, 60, -15, 60, -15, 0xffffff);
        for (int i = 0; i < p.length; i++)
        {
            boolean inside = i % 64 >= 10 && i % 64 < 30 && i / 64 >= 10 && i / 64 < 30;
            assertEquals(inside, sprite.pixels[i] != 0, "pixel " + i);
        }

        // Alpha 254 leaves what is under the triangle as it was.
        sprite = target(0);
        for (int i = 0; i < p.length; i++)
            sprite.pixels[i] = i + 1;
        SoftwareRasterizer.alpha = 254;
        SoftwareRasterizer.fillTriangle(0, 0, 40, 0, 40, 0, 0xffffff);
        for (int i = 0; i < p.length; i++)
            assertEquals(i + 1, sprite.pixels[i]);
    }

    /**
     * Each vertex order takes its own branch of the walk, and all must give the same pixels. The
     * texture points are not per vertex, so they stay fixed. A shade of x + y has exact gradients,
     * so the colours must match too.
     */
    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3, 4, 5})
    void sixVertexOrdersFillTheSamePixels(int kind)
    {
        SoftwareRasterizer.setTextureSource(PATTERN);
        for (int[] t : TRIANGLES)
        {
            int[] first = null;
            for (int[] o : ORDERS)
            {
                int[] x = {t[o[0] * 2], t[o[1] * 2], t[o[2] * 2]};
                int[] y = {t[o[0] * 2 + 1], t[o[1] * 2 + 1], t[o[2] * 2 + 1]};
                // Each vertex's shade is its own x + y, so every order describes the same linear
                // shade field.
                int[] s = {x[0] + y[0], x[1] + y[1], x[2] + y[2]};
                Sprite sprite = target(0);
                // Clipping is decided from this order's x values for every draw.
                SoftwareRasterizer.setClipping(x[0], x[1], x[2]);
                if (kind == 0)
                    SoftwareRasterizer.fillTriangle(y[0], y[1], y[2], x[0], x[1], x[2], 0xffffff);
                else if (kind == 1)
                    SoftwareRasterizer.fillShadedTriangle(y[0], y[1], y[2], x[0], x[1], x[2], s[0], s[1], s[2]);
                else if (kind < 4)
                    SoftwareRasterizer.drawTexturedTriangle(y[0], y[1], y[2], x[0], x[1], x[2], s[0], s[1], s[2], -100, 100, -100, -100, -100, 100, 300, 500, 400, kind - 2);
                else
                    SoftwareRasterizer.drawTexturedTriangleSmooth(y[0], y[1], y[2], x[0], x[1], x[2], s[0], s[1], s[2], -100, 100, -100, -100, -100, 100, 300, 500, 400, kind - 4);
                // The first order's pixels are the reference, and every later order must match
                // them exactly.
                if (first == null)
                    first = sprite.pixels;
                else
                    assertArrayEquals(first, sprite.pixels, "kind " + kind + ", triangle " + Arrays.toString(t) + ", order " + Arrays.toString(o));
            }
        }
    }
}
