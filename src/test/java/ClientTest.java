/*
 * Runs client.load on a small inline data file and checks that each kind of record ends up in its
 * table, grid, scene, square or widget. Standard output is captured to see the open group's load
 * script. A second test checks that an unknown record's error names its line.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import org.junit.jupiter.api.Test;

class ClientTest {

   /**
    * The data covers hex numbers, a trailing # comment, an underscore in a label, an enum ordinal,
    * an int[] list and a listener mixing numbers and text.
    */
   static final String DATA = String.join("\n",
      "background 0x203040  # a comment",
      "underlay 0 0x4a7a2a",
      "overlay 0 0x3366cc minimapColor=0x884422",
      "texture 0 0x6688aa perspective",
      "sprite 0 5 5 0xffff00",
      "element 0 sprite=0 label=Old_bank category=10 horizontalAlignment=2",
      "loc 0 clipType=1",
      "loc 1 transforms=-1,2 transformVar=9",
      "loc 2 mapObjectId=0",
      "square 50 50 0 50 50",
      "tile 0 1 1 0 0 0 0 7 16",
      "place 0 2 2 0 0 0",
      "place 0 3 3 1 10 0",
      "spawn 0 0 3210 3210",
      "var 9 1",
      "widget 300 0 0 load=1,2,x",
      "open 300",
      "");

   @Test
   void readsADataFileIntoEveryPart() throws Exception {
      // This repeats main's setup, because load needs the palette and a TextureLoader to be
      // present.
      SceneRegion.resetCaches();
      SoftwareRasterizer.buildDefaultPalette(0.8D);
      SoftwareRasterizer.setTextureSource(new TextureLoader());
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Output is captured so the script line printed by the open group can be compared below.
      System.setOut(new PrintStream(printed, true));
      try {
         client.load(new StringReader(DATA));
      } finally {
         // The original stream is restored even if load throws.
         System.setOut(out);
      }

      assertEquals(0x884422, FloorDefinitions.get(0).minimapColor);
      assertEquals(0x4a7a2a, UnderlayTable.get(0).rgb);
      assertNotNull(SoftwareRasterizer.textureSource.getPixels(0));
      ObjectDef element = ObjectDefinitions.get(0);
      assertEquals("Old bank", element.label);
      assertEquals(HorizontalAlign.RIGHT, element.horizontalAlignment);
      assertArrayEquals(new int[]{-1, 2}, LocDefinitions.get(1).transforms);
      // The height and settings come from the tile line's eighth and ninth words, and square 50 is
      // the base, so world tile 3201 lands at scene (1, 1).
      assertEquals(7, SceneData.tileHeights[0][1][1]);
      assertEquals(16, SceneData.tileSettings[0][1][1]);
      // place 0 2 2 0 0 0 puts loc 0 as shape 0 at (2, 2), which becomes a wall whose tag holds id
      // 0.
      assertEquals(0, WidgetRef.tagToId(client.scene.getWallTag(0, 2, 2)));
      assertEquals(1, client.collisionMap.flags[2][2]);
      assertEquals(1, client.squares.size());
      SceneRegion square = (SceneRegion)client.squares.get(0);
      // var 9 1 picks transforms[1] = 2, and loc 2 has mapObjectId 0, so element 0 appears at
      // local (3, 3). The spawn adds the second object.
      assertEquals(2, square.getAllObjects().size());
      assertEquals(0, ((SceneObject)square.objectsByPosition.get(new Position3D(0, 3, 3))).objectId);
      // Opening group 300 runs widget 300:0's load listener, whose script id is 1 and whose
      // arguments are 2 and "x".
      assertEquals("script 1 widget 300:0 args [2, x]", printed.toString().trim());
      assertEquals(10, ClientConfig.state);
   }

   @Test
   void namesTheLineOfAnUnknownRecord() {
      Exception e = assertThrows(IllegalArgumentException.class, () -> client.load(new StringReader("background 0x1\n\nbogus 1\n")));
      assertTrue(e.getMessage().startsWith("line 3: bogus 1"), e.getMessage());
   }
}
