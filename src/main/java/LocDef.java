/**
 * A loc definition: its footprint, how it joins the scene and collision map, its map icon and
 * element, and its ambient sound. A loc with transforms shows the variant that a var picks.
 */
public class LocDef {

   int sizeX = 1;
   int sizeY = 1;
   int interactType;
   int clipType;
   int renderFlag;
   boolean forceRender;
   boolean castsShadow;
   boolean occludes;
   boolean blocksProjectiles;
   /**
    * 16 matches the default wallDecorationOffset of SceneBuilder.Tile.
    */
   int decorationOffset = 16;
   int mapSceneId = -1;
   int mapObjectId = -1;
   int animationId = -1;
   int ambientSoundId = -1;
   int ambientSoundRange;
   int minAmbientDelay;
   int maxAmbientDelay;
   int[] ambientSoundIds;
   int[] transforms;
   int transformVar;
   // -1 means no model
   int modelHeight;

   /**
    * Reads client.vars at transformVar and looks up that entry of transforms; an index out of
    * range, a -1 entry or an id with no definition gives null. transforms must not be null here.
    */
   LocDef transform() {
      int index = client.vars[this.transformVar];
      if(index < 0 || index >= this.transforms.length || this.transforms[index] == -1) {
         return null;
      }

      return LocDefinitions.get(this.transforms[index]);
   }

   /**
    * Either a single sound or a list counts.
    */
   boolean hasAmbientSound() {
      return this.ambientSoundId != -1 || this.ambientSoundIds != null;
   }

   /**
    * Every argument is ignored: each call makes a new DynamicModel of modelHeight, or gives null
    * for -1.
    */
   Drawable getRenderable(int type, int rotation, int[][] heights, int sceneX, int height, int sceneY) {
      return this.modelHeight == -1?null:new DynamicModel(this.modelHeight);
   }
}
