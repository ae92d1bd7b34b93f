/*
 * Holds the underlay FloorDefs by id. client.load fills them from underlay lines, and get reads
 * them, giving null for an unknown id.
 */
import java.util.HashMap;

/**
 * The underlay definitions, by id. They are FloorDefs with ids of their own.
 */
public class UnderlayTable {

   static final HashMap cache = new HashMap();

   static FloorDef get(int id) {
      return (FloorDef)cache.get(id);
   }
}
