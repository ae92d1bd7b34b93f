/**
 * Packs a loc's tile, type, interactive flag and id into one long tag; x, y and type are masked so
 * they cannot overlap.
 */
public class ObjectHash {

   // x in bits 0-6, y in 7-13, type in 14-15, interactive at 16 and the id from 17
   static long computeTag(int x, int y, int type, boolean nonInteractive, int id) {
      long tag = (long)(x & 127) | (long)(y & 127) << 7 | (long)(type & 3) << 14 | (long)id << 17;
      if(!nonInteractive) {
         tag |= 65536L;
      }

      return tag;
   }
}
