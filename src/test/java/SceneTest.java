/*
 * Tests how a loc placed by SceneRegion.addLocation, using its definition from
 * LocDefinitions.cache, lands on a SceneBuilder tile and in the MinimapListener collision flags,
 * shadows, occlusion flags and ambient sounds. Shadows and occlusion flags are static arrays and
 * the sounds a static list, all shared between tests, so reset runs before and after each test.
 * Further tests check the wall bits set on both tiles a wall separates, the bounds and per-tile
 * limit of addGameObject, and how ObjectHash.computeTag packs its fields.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SceneTest {

   // Per rotation: the tile's bit, the neighbour's offset, and the bit facing back from it.
   static final int[][] EDGES = {{1, -1, 0, 4}, {2, 0, 1, 8}, {4, 1, 0, 1}, {8, 0, -1, 2}};
   /**
    * These are for diagonal walls: the corner bit on the wall's tile, the diagonal neighbour's
    * offset, and the opposite corner bit set there. Rotation 0 sets 16 on (50, 50) and 64 on (49,
    * 51).
    */
   static final int[][] CORNERS = {{16, -1, 1, 64}, {32, 1, 1, 128}, {64, 1, -1, 16}, {128, -1, -1, 32}};
   SceneBuilder scene = new SceneBuilder();
   MinimapListener map = new MinimapListener();

   @BeforeEach
   @AfterEach
   void reset() {
      SceneData.tileSettings = new byte[4][104][104];
      SceneData.tileHeights = new int[4][105][105];
      SceneData.shadows = new byte[4][105][105];
      SceneData.minPlane = 99;
      CollisionData.occlusionFlags = new int[4][105][105];
      GroundEffect.sounds.clear();
      LocDefinitions.cache.clear();
      // The array is large enough for var 100, which the floor loc's transform reads.
      client.vars = new int[2000];
      client.lowMemory = false;
   }

   /**
    * Registers an empty definition under id, so a test sets only the fields its case needs.
    */
   static LocDef loc(int id) {
      LocDef def = new LocDef();
      LocDefinitions.cache.put(id, def);
      return def;
   }

   @Test
   void addLocationFillsTheScene() {
      LocDef wall = loc(1);
      wall.clipType = 1;
      wall.castsShadow = true;
      wall.occludes = true;
      wall.decorationOffset = 24;
      loc(2);
      LocDef floor = loc(3);
      floor.clipType = 1;
      floor.ambientSoundId = 5;
      // With var 100 set to 1 the floor loc becomes transforms[1] = 4, and loc 4's sound 9 is
      // registered. With var 100 at 0 it resolves to -1.
      floor.transforms = new int[]{-1, 4};
      floor.transformVar = 100;
      loc(4).ambientSoundId = 9;
      LocDef big = loc(5);
      big.sizeX = 2;
      big.sizeY = 3;
      big.clipType = 1;
      big.castsShadow = true;
      big.modelHeight = 200;
      LocDef small = loc(6);
      small.castsShadow = true;
      small.modelHeight = 80;
      client.vars[100] = 1;
      // plane, x, y, id, rotation, shape
      SceneRegion.addLocation(0, 20, 20, 1, 0, 0, this.scene, this.map);
      SceneRegion.addLocation(0, 20, 20, 2, 0, 5, this.scene, this.map);
      SceneRegion.addLocation(0, 30, 30, 3, 0, 22, this.scene, this.map);
      SceneRegion.addLocation(0, 40, 40, 5, 1, 10, this.scene, this.map);
      SceneRegion.addLocation(0, 50, 50, 6, 0, 10, this.scene, this.map);

      SceneBuilder.Tile tile = this.scene.tiles[0][20][20];
      assertEquals(1, WidgetRef.tagToId(tile.wallTag));
      assertEquals(1, tile.wallOrientation);
      assertEquals(24, tile.wallDecorationOffset);
      assertEquals(2, WidgetRef.tagToId(tile.decorationTag));
      // the decoration sits the wall's offset east of the west wall
      assertEquals(24, tile.decorationOffsetX);
      assertEquals(0, tile.decorationOffsetY);
      assertEquals(3, WidgetRef.tagToId(this.scene.tiles[0][30][30].floorTag));
      // turned a quarter, the 2x3 loc covers x 40-42, y 40-41
      for(int x = 39; x <= 43; ++x) {
         for(int y = 39; y <= 42; ++y) {
            boolean in = x >= 40 && x <= 42 && y >= 40 && y <= 41;
            assertEquals(in?1:0, this.scene.getTile(0, x, y).objectCount, x + "," + y);
            assertEquals(in?MinimapListener.BLOCKED:0, this.map.flags[x][y], x + "," + y);
         }
      }

      byte[][] shadows = SceneData.shadows[0];
      // The wall casts its shadow on its own tile and on the tile north of it.
      assertEquals(50, shadows[20][20]);
      assertEquals(50, shadows[20][21]);
      // height 200 / 4 is capped at 30, over the footprint and its far edge
      assertEquals(30, shadows[40][40]);
      assertEquals(30, shadows[43][42]);
      assertEquals(0, shadows[44][42]);
      assertEquals(0, shadows[43][43]);
      // 80 / 4 = 20 reaches (51, 51), one tile past the 1x1 footprint in both directions.
      assertEquals(20, shadows[51][51]);
      assertEquals(585, CollisionData.occlusionFlags[0][20][20]);
      assertEquals(1, this.map.flags[20][20]);
      // Matches EDGES[0]: bit 1 on the wall's tile and bit 4 on its west neighbour.
      assertEquals(4, this.map.flags[19][20]);
      assertEquals(MinimapListener.BLOCKED, this.map.flags[30][30]);

      assertEquals(1, GroundEffect.sounds.size());
      GroundEffect sound = (GroundEffect)GroundEffect.sounds.get(0);
      assertEquals(30 * 128, sound.x);
      // The sound's bounds are in 128-unit tile steps: tile 30 starts at 3840, and the far edge of
      // the tile is 31 * 128.
      assertEquals(31 * 128, sound.maxY);
      assertEquals(9, sound.soundId);
      client.vars[100] = 0;
      sound.update();
      assertEquals(-1, sound.soundId);
   }

   @Test
   void lowMemorySkipsLocOnFlaggedTile() {
      loc(1).clipType = 1;
      client.lowMemory = true;
      // In low-memory mode a setting of 16 on the loc's own tile drops it, so no wall tag and no
      // collision bit are written.
      SceneData.tileSettings[1][20][20] = 16;
      SceneRegion.addLocation(1, 20, 20, 1, 0, 0, this.scene, this.map);
      assertEquals(0L, this.scene.getWallTag(1, 20, 20));
      assertEquals(0, this.map.flags[20][20]);
      // bit 2 of the plane-0 setting keeps it
      SceneData.tileSettings[0][20][20] = 2;
      // Placed again with plane 1 still at 16, the wall is now kept.
      SceneRegion.addLocation(1, 20, 20, 1, 0, 0, this.scene, this.map);
      assertEquals(1, WidgetRef.tagToId(this.scene.getWallTag(1, 20, 20)));
   }

   @Test
   void wallCollisionMarksBothSides() {
      for(int shape = 0; shape <= 3; ++shape) {
         for(int r = 0; r < 4; ++r) {
            for(int p = 0; p < 2; ++p) {
               MinimapListener m = new MinimapListener();
               m.addWall(50, 50, shape, r, p == 1);
               int[][] expected = new int[104][104];
               // Shapes 1 and 3 use a corner entry. Shapes 0 and 2 use an edge entry, and shape 2
               // also uses the next rotation's edge, so rotation 3 pairs with rotation 0.
               if(shape == 1 || shape == 3) {
                  mark(expected, CORNERS[r], p == 1);
               } else {
                  mark(expected, EDGES[r], p == 1);
                  if(shape == 2) {
                     mark(expected, EDGES[r + 1 & 3], p == 1);
                  }
               }

               assertArrayEquals(expected, m.flags, "shape " + shape + " rotation " + r + " projectiles " + p);
            }
         }
      }
   }

   static void mark(int[][] flags, int[] side, boolean projectiles) {
      // the projectile bits are the same bits 8 places up
      int shift = projectiles?8:0;
      // For EDGES[0] with projectiles, this is 1 | 256 on the wall's tile and 4 | 1024 on (49,
      // 50). With a shift of 0 the second term adds nothing.
      flags[50][50] |= side[0] | side[0] << shift;
      flags[50 + side[1]][50 + side[2]] |= side[3] | side[3] << shift;
   }

   @Test
   void addGameObjectRefusesLeavingTheSceneOrAFullTile() {
      Drawable d = new Drawable();
      // A 2-wide footprint from x 103 would reach x 104, beyond the 104-tile scene. A 2x2
      // footprint from 102 just fits.
      assertFalse(this.scene.addGameObject(0, 103, 50, 0, 2, 1, d, 0, 1L, 0));
      assertFalse(this.scene.addGameObject(0, 50, 103, 0, 1, 2, d, 0, 1L, 0));
      assertTrue(this.scene.addGameObject(0, 102, 102, 0, 2, 2, d, 0, 1L, 0));
      for(int i = 0; i < 5; ++i) {
         assertTrue(this.scene.addGameObject(0, 60, 60, 0, 1, 1, d, 0, 1L, 0));
      }

      // The 2x2 footprint covers (60, 60), which already holds five objects. It is refused without
      // leaving a count on (59, 59).
      assertFalse(this.scene.addGameObject(0, 59, 59, 0, 2, 2, d, 0, 1L, 0));
      assertEquals(0, this.scene.getTile(0, 59, 59).objectCount);
      assertEquals(5, this.scene.getTile(0, 60, 60).objectCount);
   }

   @Test
   void tagPacksItsFieldsAndGivesBackTheId() {
      // The first value fills bits 0-6, the second bits 7-13 and the third bits 14-15. Bit 16 is
      // set only when the flag is false, and the id starts at bit 17.
      assertEquals(5L | 9L << 7 | 2L << 14 | 1L << 16 | 1234L << 17, ObjectHash.computeTag(5, 9, 2, false, 1234));
      assertEquals(5L | 9L << 7 | 2L << 14 | 1234L << 17, ObjectHash.computeTag(5, 9, 2, true, 1234));
      int[] ids = {0, 1, 70000, Integer.MAX_VALUE};
      for(int id : ids) {
         // Even Integer.MAX_VALUE needs only bits 17 to 47, so it survives the round trip.
         assertEquals(id, WidgetRef.tagToId(ObjectHash.computeTag(127, 127, 3, false, id)));
      }
   }
}
