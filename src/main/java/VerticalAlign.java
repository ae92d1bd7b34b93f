/**
 * Vertical label alignments. setField picks an enum constant by its ordinal, which here equals
 * value.
 */
public enum VerticalAlign {
   BOTTOM(0),
   MIDDLE(1),
   TOP(2);

   final int value;

   VerticalAlign(int value) {
      this.value = value;
   }
}
