/**
 * An interface group opened inside a widget.
 */
public class WidgetRef {

   int group;

   WidgetRef(int group) {
      this.group = group;
   }

   // the id part of an ObjectHash tag
   static int tagToId(long tag) {
      // The unsigned shift drops the low 17 bits whatever the sign. For example, tag 0x40000 gives
      // 2.
      return (int)(tag >>> 17);
   }
}
