/*
 * Renders a test picture: it sets up SoftwareRasterizer's palette and a source of two solid-colour
 * textures, makes a 320x200 sprite the shared Rasterizer target, paints the background, and then
 * draws flat, half-blended, shaded and textured triangles, the last one clipped at the right edge.
 * The draw calls write through static state, so the set-up must come first, and the static alpha
 * is raised only around the blended triangle. Finally the sprite's pixels, read row by row with
 * stride width, go into a BufferedImage written as PNG to the file named by args[0].
 */
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Draws each kind of triangle into a sprite and writes it as a PNG. Run it with the output file name.
 */
public class Triangles
{

    public static void main(String[] args) throws Exception
    {
        SoftwareRasterizer.buildDefaultPalette(0.8);
        TextureLoader textures = new TextureLoader();
        // Texture 1 has the perspective flag, so its rows are 64 texels; texture 2 lacks it, so
        // 128, and is filtered.
        textures.add(1, 0xd09040, true, false);
        textures.add(2, 0x40a0d0, false, true);
        SoftwareRasterizer.setTextureSource(textures);

        Sprite sprite = new Sprite(320, 200);
        sprite.setRaster();
        Rasterizer.fillRectangle(0, 0, 320, 200, 0x203040);
        SoftwareRasterizer.renderDefault();

        // Flat, then a white one blended half over it.
        SoftwareRasterizer.fillTriangle(10, 80, 90, 10, 90, 30, 0xd03030);
        SoftwareRasterizer.alpha = 128;
        SoftwareRasterizer.fillTriangle(40, 40, 95, 50, 100, 50, 0xffffff);
        SoftwareRasterizer.alpha = 0;

        // Shades are palette indices: one hue and saturation, lightness 20 to 110.
        int green = 20 << 10 | 6 << 7;
        SoftwareRasterizer.fillShadedTriangle(10, 60, 95, 120, 200, 130, green | 20, green | 110, green | 60);

        // Vertex shades are 0..127; the texture points are fixed in view space.
        SoftwareRasterizer.drawTexturedTriangle(105, 110, 190, 10, 100, 40, 30, 120, 80, -100, 100, -100, -100, -100, 100, 300, 500, 400, 1);
        SoftwareRasterizer.drawTexturedTriangleSmooth(105, 150, 190, 120, 210, 130, 120, 60, 30, -100, 100, -100, -100, -100, 100, 300, 500, 400, 2);

        // Crosses the right edge, so spans must be clipped; the texture is centred on it.
        SoftwareRasterizer.setOrigin(280, 80);
        SoftwareRasterizer.setClipping(230, 360, 300);
        SoftwareRasterizer.drawTexturedTriangle(10, 60, 180, 230, 360, 300, 120, 90, 40, -100, 100, -100, -100, -100, 100, 300, 500, 400, 1);

        BufferedImage image = new BufferedImage(sprite.width, sprite.height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, sprite.width, sprite.height, sprite.pixels, 0, sprite.width);
        ImageIO.write(image, "png", new File(args[0]));
    }
}
