/**
 * Horizontal alignments, whose value 0, 1 or 2 SceneObject reads to place icons.
 */
public enum HorizontalAlign {
   LEFT(0),
   CENTRE(1),
   RIGHT(2);

   final int value;

   HorizontalAlign(int value) {
      this.value = value;
   }
}
