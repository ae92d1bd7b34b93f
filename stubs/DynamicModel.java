// Stand-in for the 3D renderer's model, which is not part of this project: a placeholder that
// holds only its height.
public class DynamicModel extends Drawable {

   int height;

   DynamicModel(int height) {
      this.height = height;
   }

   int getHeight() {
      return this.height;
   }
}
