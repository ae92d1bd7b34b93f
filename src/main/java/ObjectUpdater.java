/**
 * Runs the scripts of a loaded interface group for a key; an unloaded group does nothing.
 */
public class ObjectUpdater {

   // key 0 runs the group's load listeners and key 1 its close listeners
   static void runGroupScripts(int group, int key) {
      Widget[] widgets = (Widget[])GameContext.cache.get(group);
      if(widgets != null) {
         SceneRegion.runWidgetScripts(widgets, key);
      }

   }
}
