/*
 * Builds SceneRegions from hand-made RegionTemplates, MapRegions and spawns against definitions
 * reset before each test. It renders them and checks pixels of the cached sprite or of a 256x256
 * screen raster: floor colours and overlay shapes, blending across a square edge, scaled drawing,
 * element icons, labels, hiding, highlighting, hit tests, var-driven transforms, object order and
 * wall lines. The sprite and scene caches are cleared before each test, so no test can read
 * another's cached render. The last two tests check ReferenceCache eviction and Position3D as a
 * map key.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MapSquareTest {

   /**
    * The squares' background 0x203040 with full alpha, which is what a tile without any floor
    * shows.
    */
   static final int TINT = 0xff203040;
   /**
    * These are the colours the wall test expects for an ordinary loc and for loc 1, whose
    * interactType is 1.
    */
   static final int GREY = -3355444;
   static final int RED = -3407872;
   /**
    * ICON fills the map scene icon and YELLOW the element sprite, both without alpha.
    */
   static final int ICON = 0x404040;
   static final int YELLOW = 0xffff00;
   TileRenderer[] icons;
   HashMap fonts = new HashMap();

   @BeforeAll
   static void palette() {
      // The palette is built once, because TintTable and the floor blending index it.
      SoftwareRasterizer.buildDefaultPalette(0.8D);
   }

   @BeforeEach
   void definitions() {
      SceneRegion.spriteCache.clear();
      SceneRegion.sceneCache.clear();
      // Grids store floor ids plus one, so a grid value of 1 means underlay 0 and a value of 2
      // means underlay 1.
      UnderlayTable.cache.put(0, new FloorDef(0x4a7a2a));
      UnderlayTable.cache.put(1, new FloorDef(0xc2b280));
      FloorDefinitions.cache.put(0, new FloorDef(0x3366cc));
      // The locs are: 0 plain, 1 interactType 1, 2 map scene 0, 3 element 0, 4 element 1, and 5
      // switching between 3 and 4 by var 7.
      LocDefinitions.cache.put(0, new LocDef());
      LocDef door = new LocDef();
      door.interactType = 1;
      LocDefinitions.cache.put(1, door);
      LocDef sign = new LocDef();
      sign.mapSceneId = 0;
      LocDefinitions.cache.put(2, sign);
      LocDef bank = new LocDef();
      bank.mapObjectId = 0;
      LocDefinitions.cache.put(3, bank);
      LocDef gate = new LocDef();
      gate.transforms = new int[]{3, 4};
      gate.transformVar = 7;
      LocDefinitions.cache.put(5, gate);
      LocDef mine = new LocDef();
      mine.mapObjectId = 1;
      LocDefinitions.cache.put(4, mine);
      // The elements get categories 10, 11 and 12, and only element 0 has a label.
      for(int id = 0; id < 3; ++id) {
         ObjectDef element = new ObjectDef();
         element.id = id;
         element.sprite = 0;
         element.category = 10 + id;
         element.label = id == 0?"Bank":null;
         ObjectDefinitions.cache.put(id, element);
      }

      ObjectDefinitions.sprites.put(0, fill(new Sprite(5, 5), YELLOW));
      this.icons = new TileRenderer[]{(TileRenderer)fill(new TileRenderer(2, 2), ICON)};
      this.fonts.put(SpriteKey.SMALL, new Font(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11)));
      // vars is static, so var 7 is reset after refreshFollowsTheVar changes it.
      client.vars[7] = 0;
   }

   static Sprite fill(Sprite sprite, int colour) {
      Arrays.fill(sprite.pixels, colour);
      return sprite;
   }

   SceneRegion square(int mapX, RegionTemplate template, List spawns) {
      SceneRegion square = new SceneRegion(mapX, 50, 0x203040, this.fonts);
      square.setRegion(template, spawns);
      return square;
   }

   Sprite render(SceneRegion square, int tileSize, SceneRegion[] neighbours) {
      square.renderScene(tileSize, new TilePainter(), neighbours, this.icons);
      // For example, mapX 50 at tileSize 4 gives 12850 | 262144 = 274994.
      return (Sprite)SceneRegion.spriteCache.get((long)(square.mapX << 8 | square.mapY | tileSize << 16));
   }

   // pixel (dx, dy) of tile (x, y), whose top-left is at tileSize * x, tileSize * (63 - y)
   static int at(Sprite sprite, int x, int y, int dx, int dy) {
      // Rows are flipped, so tile y 63 is at the top. For example, at tileSize 4, tile (0, 0)
      // starts at row 252.
      int tileSize = sprite.width / 64;
      return sprite.pixels[(tileSize * (63 - y) + dy) * sprite.width + tileSize * x + dx];
   }

   @Test
   void templateSquarePaints() {
      // A two-plane template, so an overlay on plane 1 can be tested too.
      RegionTemplate t = new RegionTemplate(2, 0, 50, 50);
      for(int x = 0; x < 64; ++x) {
         for(int y = 30; y <= 40; ++y) {
            // Stored 1 is underlay 0, used west of x 32, and stored 2 is underlay 1, used from x
            // 32 on.
            t.underlays[0][x][y] = (short)(x < 32?1:2);
         }
      }

      // Stored 1 is overlay 0, which covers all of tile (10, 35).
      t.overlays[0][10][35] = 1;
      t.overlays[0][12][35] = 1;
      // Shape 2 covers only the north-west quarter, so pixel (0, 0) of tile (12, 35) is overlay
      // while (3, 3) is still underlay.
      t.overlayShapes[0][12][35] = 2;
      // The overlay on plane 1 is painted as well, at tile (14, 35).
      t.overlays[1][14][35] = 1;
      // Loc 0 as shape 0 at rotation 0 draws a grey west edge.
      t.objects[0][20][35] = new TileEntry[]{new TileEntry(0, 0, 0)};
      // Loc 2 has map scene 0, so this draws the 2x2 icon, which reaches from tile (40, 35) to
      // (41, 34).
      t.objects[0][40][35] = new TileEntry[]{new TileEntry(2, 4, 0)};
      Sprite s = this.render(this.square(50, t, new LinkedList()), 4, new SceneRegion[8]);
      int overlay = TintTable.getColor(0, TINT);
      int green = at(s, 5, 35, 0, 0);
      // Tile (0, 0) has no underlay, so it shows the tint.
      assertEquals(TINT, at(s, 0, 0, 0, 0));
      assertNotEquals(0, green);
      // Tile 31's blending window reaches the other underlay at x 32 and 33, so it differs from
      // tile 5.
      assertNotEquals(green, at(s, 31, 35, 0, 0));
      // Tile 32 blends with tiles 30 and 31, while tile 58 sees only its own underlay.
      assertNotEquals(at(s, 58, 35, 0, 0), at(s, 32, 35, 0, 0));
      assertEquals(overlay, at(s, 10, 35, 3, 3));
      assertEquals(overlay, at(s, 12, 35, 0, 0));
      assertEquals(green, at(s, 12, 35, 3, 3));
      assertEquals(overlay, at(s, 14, 35, 2, 2));
      for(int d = 0; d < 4; ++d) {
         // The wall line is the tile's left pixel column, dx 0, on all four rows.
         assertEquals(GREY, at(s, 20, 35, 0, d));
      }

      // Pixels off the wall line keep the floor colour.
      assertEquals(green, at(s, 20, 35, 1, 1));
      assertEquals(ICON, at(s, 40, 35, 0, 0));
      assertEquals(ICON, at(s, 41, 34, 3, 3));
   }

   @Test
   void chunkSquareBlendsWithItsNeighbour() {
      // The west square has underlay 0 in its last eight columns, x 56 to 63.
      RegionTemplate west = new RegionTemplate(1, 0, 50, 50);
      for(int x = 56; x < 64; ++x) {
         for(int y = 10; y < 30; ++y) {
            west.underlays[0][x][y] = 1;
         }
      }

      MapRegion chunk = new MapRegion(1, 51, 50, 0, 2, 0, 40, 40, 2, 3);
      // This chunk names square 52, so the setRegionObjects call below leaves it out of square 51.
      MapRegion elsewhere = new MapRegion(1, 52, 50, 0, 2, 0, 40, 40, 2, 3);
      for(int x = 0; x < 8; ++x) {
         for(int y = 16; y < 24; ++y) {
            // Stored 2 is underlay 1, set on the chunk's tiles.
            chunk.underlays[0][x][y] = 2;
         }
      }

      HashSet chunks = new HashSet();
      chunks.add(chunk);
      chunks.add(elsewhere);
      SceneRegion east = new SceneRegion(51, 50, 0x203040, this.fonts);
      east.setRegionObjects(chunks, new LinkedList());
      assertEquals(1, east.regions.size());
      Sprite alone = this.render(east, 1, new SceneRegion[8]);
      // On its own, the chunk gives tiles 0 and 7 the same colour, and tile 8 is outside the chunk
      // and stays 0.
      assertEquals(at(alone, 7, 20, 0, 0), at(alone, 0, 20, 0, 0));
      assertEquals(0, at(alone, 8, 20, 0, 0));
      // The caches are cleared before rendering again, so the sprite read back comes from the
      // render with the neighbour.
      SceneRegion.spriteCache.clear();
      SceneRegion.sceneCache.clear();
      SceneRegion[] neighbours = new SceneRegion[8];
      neighbours[EdgeDirection.WEST.getIndex()] = this.square(50, west, new LinkedList());
      Sprite blended = this.render(east, 1, neighbours);
      // Tile 0's window reaches x -2 and -1, which are the west square's columns 62 and 63, so its
      // colour changes. Tile 7's window, 5 to 9, stays inside the square.
      assertNotEquals(at(alone, 0, 20, 0, 0), at(blended, 0, 20, 0, 0));
      assertEquals(at(alone, 7, 20, 0, 0), at(blended, 7, 20, 0, 0));
   }

   @Test
   void cachedSquareDrawsUnscaledAndScaled() {
      RegionTemplate t = new RegionTemplate(1, 0, 50, 50);
      t.underlays[0][3][60] = 1;
      t.objects[0][5][50] = new TileEntry[]{new TileEntry(0, 0, 1)};
      SceneRegion square = this.square(50, t, new LinkedList());
      // At tileSize 1 the sprite is 64x64, one pixel per tile.
      Sprite s = this.render(square, 1, new SceneRegion[8]);
      int[] screen = new int[128 * 128];
      Rasterizer.setRaster(screen, 128, 128);
      // The first copy is drawn at 64 pixels, one to one; the second at 32, which keeps every
      // second pixel.
      square.drawCachedImage(0, 0, 64);
      square.drawCachedImage(64, 64, 32);
      for(int y = 0; y < 32; ++y) {
         for(int x = 0; x < 32; ++x) {
            assertEquals(s.pixels[y * 64 + x], screen[y * 128 + x]);
            assertEquals(s.pixels[2 * y * 64 + 2 * x], screen[(64 + y) * 128 + 64 + x]);
         }
      }

      // Pixel (100, 100) lies outside both copies, which end at 64 and at 96, so it stays 0.
      assertEquals(0, screen[100 * 128 + 100]);
   }

   // A bank from a loc on tile (10, 10), a spawned element 1 at (20, 20) and a spawned element 2 at
   // (30, 30), drawn at 4 pixels a tile.
   SceneRegion elements() {
      RegionTemplate t = new RegionTemplate(1, 0, 50, 50);
      // Loc 3 gives the bank, element 0. The spawn at 3300 is outside square 50, whose tiles run
      // from 3200 to 3263, so it is dropped.
      t.objects[0][10][10] = new TileEntry[]{new TileEntry(3, 10, 0)};
      LinkedList spawns = new LinkedList();
      spawns.add(new SpawnRecord(1, new Position3D(0, 3220, 3220)));
      spawns.add(new SpawnRecord(2, new Position3D(0, 3230, 3230)));
      spawns.add(new SpawnRecord(2, new Position3D(0, 3300, 3230)));
      return this.square(50, t, spawns);
   }

   int[] screen() {
      int[] screen = new int[256 * 256];
      Rasterizer.setRaster(screen, 256, 256);
      return screen;
   }

   @Test
   void drawsElementsWithLabelsLeavingOutHiddenOnes() {
      SceneRegion square = this.elements();
      int[] screen = this.screen();
      // Hiding 2 leaves out element 2 by its id, while the bank and element 1 are still drawn.
      square.drawObjectsExcept(0, 0, 256, set(2));
      // the bank is centred on 10 * 4 - 2 and 256 - 10 * 4 - 2
      assertEquals(YELLOW, screen[214 * 256 + 38]);
      assertEquals(YELLOW, screen[172 * 256 + 80]);
      // Element 2 at tile 30 would be here, but it is hidden.
      assertEquals(0, screen[132 * 256 + 120]);
      boolean label = false;
      // Some pixels of the "Bank" label are white in this box around and below the icon.
      for(int y = 214; y < 230; ++y) {
         for(int x = 20; x < 56; ++x) {
            label |= screen[y * 256 + x] == 0xffffffff;
         }
      }

      assertTrue(label);
      screen = this.screen();
      // the tile objects are left out by category, the spawned ones by id
      square.drawObjectsExcept(0, 0, 256, set(10));
      assertEquals(0, screen[214 * 256 + 38]);
      // Element 2 is back, since 10 matches only the bank's category.
      assertEquals(YELLOW, screen[132 * 256 + 120]);
   }

   static HashSet set(int value) {
      HashSet set = new HashSet();
      set.add(value);
      return set;
   }

   @Test
   void highlightsBlinkInTheFirstHalfOfTheInterval() {
      SceneRegion square = this.elements();
      int[] screen = this.screen();
      // A null hidden set leaves nothing out.
      square.drawObjectsExcept(0, 0, 256, null);
      HashSet highlighted = set(0);
      // 0 matches the bank's element id and 11 matches element 1's category. Element 2 matches
      // neither, so it stays yellow.
      highlighted.add(11);
      square.drawAllHighlights(highlighted, 24, 50);
      assertEquals(0xffffff, screen[214 * 256 + 38] & 0xffffff);
      assertEquals(0xffffff, screen[172 * 256 + 80] & 0xffffff);
      assertEquals(YELLOW, screen[132 * 256 + 120]);
      screen = this.screen();
      // At cycle 25, in the second half of the interval, the icon is drawn plain and nothing
      // around it, so x 30 stays 0.
      square.drawAllHighlights(highlighted, 25, 50);
      assertEquals(YELLOW, screen[214 * 256 + 38]);
      assertEquals(0, screen[214 * 256 + 30]);
   }

   @Test
   void findsObjectsOnlyInsideTheSquare() {
      SceneRegion square = this.elements();
      this.screen();
      square.drawObjectsExcept(0, 0, 256, null);
      // The point is the bank icon's centre, so it hits only the bank.
      List found = square.getObjectsAt(0, 0, 256, 38, 214);
      assertEquals(1, found.size());
      assertEquals(0, ((SceneObject)found.get(0)).objectId);
      // the label box, below the icon
      assertEquals(1, square.getObjectsAt(0, 0, 256, 45, 216).size());
      assertEquals(1, square.getObjectsAt(0, 0, 256, 80, 172).size());
      assertTrue(square.getObjectsAt(0, 0, 256, 60, 150).isEmpty());
      // With the square's origin moved to x 40, the same point lies left of the square and finds
      // nothing.
      assertTrue(square.getObjectsAt(40, 0, 256, 38, 214).isEmpty());
   }

   @Test
   void refreshFollowsTheVar() {
      // The loc comes from template square 40, 40, so its source tile is 40 * 64 + 6 = 2566. It
      // still appears at square-local (6, 6).
      RegionTemplate t = new RegionTemplate(2, 1, 40, 40);
      t.objects[1][6][6] = new TileEntry[]{new TileEntry(5, 10, 0)};
      SceneRegion square = this.square(50, t, new LinkedList());
      SceneObject bank = (SceneObject)square.objectsByPosition.get(new Position3D(0, 6, 6));
      // var 7 = 0 picks transforms[0] = 3, the bank loc, which gives element 0.
      assertEquals(0, bank.objectId);
      assertEquals(new Position3D(2, 2566, 2566), bank.sourcePosition);
      client.vars[7] = 1;
      square.refreshObjects();
      SceneObject mine = (SceneObject)square.objectsByPosition.get(new Position3D(0, 6, 6));
      // var 7 = 1 picks loc 4, which gives element 1 at world tile 50 * 64 + 6 = 3206.
      assertEquals(1, mine.objectId);
      assertEquals(new Position3D(1, 3206, 3206), mine.position);
      client.vars[7] = 5;
      square.refreshObjects();
      // var 7 = 5 is past the end of transforms, so the object is removed.
      assertTrue(square.objectsByPosition.isEmpty());
   }

   @Test
   void listsSpawnedThenTileObjects() {
      List all = this.elements().getAllObjects();
      // Three objects remain, because the spawn at 3300 was dropped, and spawned objects come
      // before tile objects in the list.
      assertEquals(3, all.size());
      assertEquals(1, ((SceneObject)all.get(0)).objectId);
      assertEquals(2, ((SceneObject)all.get(1)).objectId);
      assertEquals(0, ((SceneObject)all.get(2)).objectId);
   }

   @Test
   void wallsDrawOnTheirEdgeOrCorner() {
      // These are the TileType ids, which are the wall shapes drawn as lines.
      int[] types = new int[]{0, 2, 3, 9};
      for(int type = 0; type < types.length; ++type) {
         for(int rotation = 0; rotation < 4; ++rotation) {
            // Loc 0 draws grey lines and loc 1, whose interactType is 1, draws red ones.
            for(int loc = 0; loc < 2; ++loc) {
               SceneRegion.spriteCache.clear();
               RegionTemplate t = new RegionTemplate(1, 0, 50, 50);
               t.objects[0][1][1] = new TileEntry[]{new TileEntry(loc, types[type], rotation)};
               Sprite s = this.render(this.square(50, t, new LinkedList()), 4, new SceneRegion[8]);
               for(int dx = 0; dx < 4; ++dx) {
                  for(int dy = 0; dy < 4; ++dy) {
                     // An L wall draws its own edge plus the next edge clockwise. For example,
                     // rotation 0 draws the west and north edges.
                     boolean line = onWall(types[type], rotation, dx, dy) || types[type] == 2 && onWall(0, rotation + 1 & 3, dx, dy);
                     assertEquals(line?(loc == 1?RED:GREY):TINT, at(s, 1, 1, dx, dy), "type " + types[type] + " rotation " + rotation + " at " + dx + "," + dy);
                  }
               }
            }
         }
      }

   }

   // rotation 0 is the west edge or north-west corner, and the turns go clockwise
   static boolean onWall(int type, int rotation, int dx, int dy) {
      // The edges are indexed by rotation: 0 west (dx 0), 1 north (dy 0, the top row), 2 east and
      // 3 south. A corner needs a pixel on both its edge and the next one, so rotation 0 marks
      // only pixel (0, 0).
      int[] edge = new int[]{dx, dy, 3 - dx, 3 - dy};
      switch(type) {
      case 0:
      case 2:
         return edge[rotation] == 0;
      case 3:
         return edge[rotation] == 0 && edge[rotation + 1 & 3] == 0;
      default:
         // Even rotations draw the diagonal where dx + dy = 3, from bottom-left to top-right, and
         // odd rotations draw the one where dx = dy.
         return rotation % 2 == 0?dx + dy == 3:dx == dy;
      }
   }

   @Test
   void cacheDropsTheLeastRecentlyUsed() {
      ReferenceCache cache = new ReferenceCache(2, 4);
      cache.put("a", 1L);
      cache.put("b", 2L);
      // Reading a makes it the most recent, so b is the least recently used when c is added, and b
      // is dropped.
      cache.get(1L);
      cache.put("c", 3L);
      assertEquals("a", cache.get(1L));
      assertNull(cache.get(2L));
      assertEquals("c", cache.get(3L));
   }

   @Test
   void positionIsAMapKey() {
      HashMap map = new HashMap();
      Position3D key = new Position3D(1, 3200, 3201);
      // The map holds a copy, so changing key afterwards doesn't change the stored key.
      map.put(new Position3D(key), "x");
      key.set(0, 3200, 3201);
      // After set, key is plane 0 and no longer matches, while a fresh equal position still finds
      // the entry.
      assertNull(map.get(key));
      assertEquals("x", map.get(new Position3D(1, 3200, 3201)));
      // x and y are compared separately, so swapping them gives a different position.
      assertNotEquals(new Position3D(0, 3201, 3200), new Position3D(0, 3200, 3201));
   }
}
