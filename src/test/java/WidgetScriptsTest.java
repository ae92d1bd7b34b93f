/*
 * Tests ObjectUpdater.runGroupScripts, which runs the load or close listeners of a widget group
 * held in GameContext.cache, and SceneRegion.resetCaches. The listener scripts are observed
 * through what they print, so each test sends System.out into a buffer and restores it afterwards.
 * The widget cache, sub-interface map, current script and config state are static, so reset clears
 * them on both sides of every test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WidgetScriptsTest {

   PrintStream stdout;
   ByteArrayOutputStream out = new ByteArrayOutputStream();

   @BeforeEach
   void capture() {
      reset();
      this.stdout = System.out;
      System.setOut(new PrintStream(this.out, true));
   }

   @AfterEach
   void restore() {
      System.setOut(this.stdout);
      reset();
   }

   static void reset() {
      GameContext.cache.clear();
      client.subInterfaces.clear();
      ScriptState.current = null;
      ClientConfig.state = 0;
   }

   static Widget widget(int id, int type, int childIndex, int script) {
      Widget w = new Widget();
      w.id = id;
      w.type = type;
      w.childIndex = childIndex;
      // The listener carries the script number and an event argument, so each printed line shows
      // which widget ran which event.
      w.loadListener = new Object[]{script, "load"};
      w.closeListener = new Object[]{script, "close"};
      return w;
   }

   String[] printed() {
      // The buffer is emptied after splitting, so the next call sees only new output.
      String[] lines = this.out.toString().split("\\R");
      this.out.reset();
      return lines;
   }

   @Test
   void listenersRunThroughChildrenAndSubInterfaces() {
      // 10:0 holds a created child, a child moved from index 0 and one past the end, and
      // has group 20 opened inside it.
      Widget parent = widget(10 << 16, 0, -1, 100);
      parent.children = new Widget[]{widget(10 << 16, 1, 0, 101), widget(10 << 16, 1, 0, 102), widget(10 << 16, 1, 7, 103)};
      GameContext.cache.put(10, new Widget[]{parent, widget(10 << 16 | 1, 1, -1, 110)});
      GameContext.cache.put(20, new Widget[]{widget(20 << 16, 1, -1, 200)});
      client.subInterfaces.put(10 << 16, new WidgetRef(20));

      // The expected order is children 101 to 103, then group 20 opened inside the parent, then
      // the parent's own listener 100, then its sibling 110.
      ObjectUpdater.runGroupScripts(10, 0);
      assertArrayEquals(new String[]{"script 101 widget 10:0 args [load]", "script 102 widget 10:0 args [load]", "script 103 widget 10:0 args [load]", "script 200 widget 20:0 args [load]", "script 100 widget 10:0 args [load]", "script 110 widget 10:1 args [load]"}, this.printed());
      // on close the stale children are skipped
      ObjectUpdater.runGroupScripts(10, 1);
      // Only 101 sits at the position its childIndex names. 102 claims 0 from position 1, and 103
      // claims 7 in a three-child array.
      assertArrayEquals(new String[]{"script 101 widget 10:0 args [close]", "script 200 widget 20:0 args [close]", "script 100 widget 10:0 args [close]", "script 110 widget 10:1 args [close]"}, this.printed());
   }

   @Test
   void resetCachesDropsInterfaceState() {
      GameContext.cache.put(10, new Widget[1]);
      ClientConfig.state = 10;
      ScriptState.current = new ScriptEvent();
      // After resetCaches the widget cache is empty, the current script event is null and
      // ClientConfig.state is 1.
      SceneRegion.resetCaches();
      assertTrue(GameContext.cache.isEmpty());
      assertEquals(1, ClientConfig.state);
      assertNull(ScriptState.current);
   }

   @Test
   void runGroupScriptsIgnoresAGroupNotLoaded() {
      // Group 99 was never put in the cache, so no listener runs and nothing is printed.
      ObjectUpdater.runGroupScripts(99, 0);
      assertEquals("", this.out.toString());
   }
}
