/**
 * Finds a widget by id: the high 16 bits pick the group array in GameContext.cache and the low 16
 * bits the index. A group that was never loaded gives null.
 */
public class WidgetRegistry {

   static Widget getWidget(int id) {
      Widget[] group = (Widget[])GameContext.cache.get(id >> 16);
      return group == null?null:group[id & 65535];
   }
}
