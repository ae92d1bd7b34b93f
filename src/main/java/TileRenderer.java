/**
 * A map-scene icon, drawn scaled onto the map.
 */
public class TileRenderer extends Sprite
{

    /**
     * client.fill sets every pixel to one colour, and client stores these icons in mapScenes by
     * map scene id.
     */
    public TileRenderer(int width, int height)
    {
        super(width, height);
    }
}
