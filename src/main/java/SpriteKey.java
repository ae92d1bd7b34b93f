/**
 * The label font sizes. Each shows from a least zoom, in pixels per tile, so the larger labels
 * stay when the map is zoomed out.
 */
public enum SpriteKey {
   SMALL(0, 4.0F),
   MEDIUM(1, 2.0F),
   LARGE(2, 1.0F);

   final int id;
   final float minZoom;

   SpriteKey(int id, float minZoom) {
      this.id = id;
      this.minZoom = minZoom;
   }

   /**
    * Searches by id, not ordinal; an unknown id gives null.
    */
   static SpriteKey forId(int id) {
      SpriteKey[] keys = values();

      for(int i = 0; i < keys.length; ++i) {
         if(keys[i].id == id) {
            return keys[i];
         }
      }

      return null;
   }

   /**
    * Zoom 2.0 shows MEDIUM and LARGE but not SMALL; the bound is inclusive.
    */
   boolean isVisibleAt(float zoom) {
      return zoom >= this.minZoom;
   }
}
