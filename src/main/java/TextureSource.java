/**
 * Texels and flags of each texture, by id.
 */
public interface TextureSource
{

    int[] getPixels(int id);

    /**
     * The value is treated as a packed colour: TintTable clamps it with clampShade and looks it up
     * in SoftwareRasterizer.palette to colour a textured overlay.
     */
    int getBrightness(int id);

    boolean isPerspective(int id);

    boolean isFiltered(int id);
}
