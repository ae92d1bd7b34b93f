/*
 * Keeps map element definitions and their sprites in two static maps by id; get gives null for
 * unknown ids.
 */
import java.util.HashMap;

/**
 * The map element definitions and their sprites, by id.
 */
public class ObjectDefinitions {

   static final HashMap cache = new HashMap();
   static final HashMap sprites = new HashMap();

   static ObjectDef get(int id) {
      return (ObjectDef)cache.get(id);
   }
}
