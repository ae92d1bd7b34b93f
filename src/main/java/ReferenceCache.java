/*
 * Caches values by long key, dropping the least recently used: the LinkedHashMap keeps access
 * order, so get and put count as use, and each put drops the eldest once size passes capacity. put
 * takes the value before the key.
 */
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache by long key that drops the least recently used entry once it holds more than capacity.
 */
public class ReferenceCache {

   final int capacity;
   final LinkedHashMap entries;

   ReferenceCache(int capacity, int buckets) {
      this.capacity = capacity;
      this.entries = new LinkedHashMap(buckets, 0.75F, true) {
         protected boolean removeEldestEntry(Map.Entry eldest) {
            return this.size() > ReferenceCache.this.capacity;
         }
      };
   }

   Object get(long key) {
      return this.entries.get(key);
   }

   void put(Object value, long key) {
      this.entries.put(key, value);
   }

   void clear() {
      this.entries.clear();
   }
}
