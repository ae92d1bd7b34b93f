// Stand-in for the 3D renderer's scene renderable, which is not part of this project. The scene
// only keeps it.
public class Drawable {
}
