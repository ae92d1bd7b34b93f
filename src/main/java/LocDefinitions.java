/*
 * Keeps loc definitions in one static map; get gives null for unknown ids.
 */
import java.util.HashMap;

/**
 * The loc definitions, by id.
 */
public class LocDefinitions {

   static final HashMap cache = new HashMap();

   static LocDef get(int id) {
      return (LocDef)cache.get(id);
   }
}
