/**
 * A map element shown in a square. screenX and screenY are set each time it is drawn.
 */
public class SceneObject {

   int objectId;
   Position3D sourcePosition;
   Position3D position;
   /**
    * Its width and height give the label's hit area.
    */
   TooltipInfo label;
   int screenX;
   int screenY;

   SceneObject(int objectId, Position3D sourcePosition, Position3D position, TooltipInfo label) {
      this.objectId = objectId;
      this.sourcePosition = sourcePosition;
      this.position = position;
      this.label = label;
   }

   /**
    * Tests the icon first, then the label; objectId must have a definition.
    */
   boolean containsPoint(int x, int y) {
      ObjectDef def = ObjectDefinitions.get(this.objectId);
      Sprite sprite = def.getSprite(false);
      if(sprite != null) {
         // placed as SceneRegion.drawSpriteAt places it
         int left = this.screenX - (def.horizontalAlignment.value == 0?0:def.horizontalAlignment.value == 1?sprite.width / 2:sprite.width);
         // Value 2 puts the top at screenY, 1 centres it, any other value puts the bottom there.
         int top = this.screenY - (def.verticalAlignment.value == 2?0:def.verticalAlignment.value == 1?sprite.height / 2:sprite.height);
         if(x >= left && x < left + sprite.width && y >= top && y < top + sprite.height) {
            return true;
         }
      }

      // The label is centred on screenX and hangs below screenY; width 11 covers screenX - 5 to
      // screenX + 4.
      return this.label != null && x >= this.screenX - this.label.width / 2 && x < this.screenX + this.label.width / 2 && y >= this.screenY && y < this.screenY + this.label.height;
   }
}
