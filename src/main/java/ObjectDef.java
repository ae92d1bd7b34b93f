/**
 * A map element: an icon, and a label in one of the SpriteKey sizes.
 */
public class ObjectDef {

   int id;
   String label;
   int labelSize;
   /**
    * 0xffffff, white.
    */
   int textColor = 16777215;
   int category;
   HorizontalAlign horizontalAlignment = HorizontalAlign.CENTRE;
   VerticalAlign verticalAlignment = VerticalAlign.MIDDLE;
   int sprite = -1;

   int getCategory() {
      return this.category;
   }

   /**
    * The flag is ignored; sprite -1, or an id with no stored sprite, gives null.
    */
   Sprite getSprite(boolean unused) {
      return (Sprite)ObjectDefinitions.sprites.get(this.sprite);
   }
}
