/*
 * Keeps overlay definitions in one static map; get gives null for an id never stored.
 */
import java.util.HashMap;

/**
 * The overlay definitions, by id.
 */
public class FloorDefinitions {

   static final HashMap cache = new HashMap();

   static FloorDef get(int id) {
      return (FloorDef)cache.get(id);
   }
}
