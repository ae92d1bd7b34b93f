// Stand-in for the 3D renderer's animated loc, which is not part of this project. It keeps its
// constructor's values.
public class DynamicLoc extends Drawable {

   int id;
   int type;
   int rotation;
   int plane;
   int x;
   int y;
   int animationId;
   boolean randomFrame;
   Drawable model;

   DynamicLoc(int id, int type, int rotation, int plane, int x, int y, int animationId, boolean randomFrame, Drawable model) {
      this.id = id;
      this.type = type;
      this.rotation = rotation;
      this.plane = plane;
      this.x = x;
      this.y = y;
      this.animationId = animationId;
      this.randomFrame = randomFrame;
      this.model = model;
   }
}
