/*
 * Supplies solid-colour textures by id to the software rasterizer: add builds a texel array filled
 * with one colour, sized by the perspective flag, and the getters look the texture up, giving
 * null, 0 or false for an unknown id.
 */
import java.util.Arrays;
import java.util.HashMap;

/**
 * Placeholder textures of one colour each.
 */
public class TextureLoader implements TextureSource
{

    private final HashMap<Integer, Texture> textures = new HashMap<>();

    private static class Texture
    {
        int rgb;
        boolean perspective;
        boolean filtered;
        int[] texels;
    }

    public void add(int id, int rgb, boolean perspective, boolean filtered)
    {
        Texture texture = new Texture();
        // Drops the top byte, so texels are plain 0xRRGGBB.
        texture.rgb = rgb & 0xffffff;
        texture.perspective = perspective;
        texture.filtered = filtered;
        // The span code reads rows 64 texels wide when perspective is set and 128 when not.
        int size = perspective ? 64 : 128;
        texture.texels = new int[size * size];
        Arrays.fill(texture.texels, texture.rgb);
        // A second add with the same id replaces the first.
        textures.put(id, texture);
    }

    public int[] getPixels(int id)
    {
        Texture texture = textures.get(id);
        return texture == null ? null : texture.texels;
    }

    public int getBrightness(int id)
    {
        Texture texture = textures.get(id);
        // An unknown texture is drawn shaded from palette group 0, the least saturated.
        if (texture == null)
            return 0;
        FloorDef hsl = new FloorDef(texture.rgb);
        // Hue / 4 sits from bit 10, saturation / 32 in bits 7 to 9, lightness / 2 in the low 7
        // bits: 0xd09040 gives hue 23, saturation 153, lightness 136, so 5 << 10 | 4 << 7 | 68.
        return hsl.hue / 4 << 10 | hsl.saturation / 32 << 7 | hsl.lightness / 2;
    }

    public boolean isPerspective(int id)
    {
        Texture texture = textures.get(id);
        return texture != null && texture.perspective;
    }

    public boolean isFiltered(int id)
    {
        Texture texture = textures.get(id);
        return texture != null && texture.filtered;
    }
}
