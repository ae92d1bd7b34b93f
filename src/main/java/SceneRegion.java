/*
 * Renders and tracks one 64x64-tile map square at region coordinates mapX, mapY. It paints ground
 * colours, overlays, wall lines and map scenes into a tileSize * 64 image, and keeps map objects
 * for drawing, labels, hit tests and blinking highlights. Tile data comes either from one
 * RegionTemplate covering the whole square or from a list of 8x8 MapRegion chunks. setRegion or
 * setRegionObjects fills that source and collects objects, so one of them must run before
 * renderScene, refreshObjects or the object draws do anything useful. renderScene sets tileSize,
 * which the tile drawing and drawCachedImage's cache key both depend on. The static methods at the
 * end run widget load and close scripts and place one location's models, shadows, occlusion and
 * collision into the 3D scene.
 */
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.runelite.mapping.ObfuscatedGetter;
import net.runelite.mapping.ObfuscatedSignature;

public class SceneRegion {

   /**
    * Shared cache of TileColorMap objects keyed by mapX << 8 | mapY, filled by getCachedScene and
    * created in the static initializer at the end of the class.
    */
   static ReferenceCache sceneCache;
   /**
    * Shared image cache read by renderScene and drawCachedImage with key (mapX << 8 | mapY) |
    * tileSize << 16, so one square drawn at two tile sizes uses two separate entries.
    */
   static ReferenceCache spriteCache = new ReferenceCache(37748736, 256);
   /**
    * Objects built from spawn records by addObjects. Nothing in this class clears this list:
    * setRegion and setRegionObjects clear only objectsByPosition, and refreshObjects leaves it
    * alone.
    */
   List staticObjects = new LinkedList();
   /**
    * Chunks that belong to this square, appended by setRegionObjects. The lookup and draw paths
    * read it only when template is null.
    */
   LinkedList regions = new LinkedList();
   /**
    * At most one object per local tile, keyed by a Position3D with plane 0 and local x, y in
    * 0..63, so objects found on different planes of one tile share a single entry. collectObjects
    * and updateObjectAt write it.
    */
   HashMap objectsByPosition;
   /**
    * Region coordinate of the square; a local tile x becomes world x mapX * 64 + x in
    * collectObjects and updateObjectAt.
    */
   @ObfuscatedGetter(
      intValue = -510316149
   )
   int mapX;
   /**
    * Whole-square tile source. When non-null it wins over regions in every method here that checks
    * both.
    */
   RegionTemplate template;
   /**
    * Pixel size of one tile in the rendered image. renderScene sets it, and the tile drawing
    * methods and drawCachedImage read it, so renderScene must run first.
    */
   @ObfuscatedGetter(
      intValue = -1503482807
   )
   int tileSize;
   /**
    * Region coordinate on the other axis; world y is mapY * 64 + local y, and addObjects matches
    * it against y >> 6.
    */
   @ObfuscatedGetter(
      intValue = 92467027
   )
   int mapY;
   /**
    * Fonts keyed by SpriteKey, used to size and draw labels. When null, buildLabel returns null,
    * so no object gets a label.
    */
   final HashMap fonts;
   /**
    * Fill colour for tiles with no underlay, used by drawGroundTile and getTileColor.
    */
   @ObfuscatedGetter(
      intValue = -281458697
   )
   int tint;
   // reused key for lookups in objectsByPosition
   static final Position3D lookupKey;


   /**
    * objectsByPosition starts empty, regions and staticObjects come from their initializers, and
    * template stays null until setRegion runs.
    */
   SceneRegion(int mapX, int mapY, int tint, HashMap fonts) {
      this.objectsByPosition = new HashMap();
      this.mapX = mapX;
      this.mapY = mapY;
      // The constant is ORed in, so the stored tint has those bits set whatever the caller passes,
      // and every fill that uses tint gets them too.
      this.tint = tint | -16777216;
      this.fonts = fonts;
   }

   /**
    * Draws line walls on one local tile across all planes: straight walls as one edge, L walls as
    * two adjacent edges, corner walls as one pixel at a tile corner, and diagonals as a staircase
    * of one-pixel segments. The image row is 63 - y because row 0 is the top while tile y grows
    * north. The colour depends only on whether the definition's interactType is 0.
    */
   @ObfuscatedSignature(
      signature = "(IILh;I)V",
      garbageValue = "181333957"
   )
   void drawWallOverlays(int x, int y, TileGrid tileGrid) {
      for(int plane = 0; plane < tileGrid.planes; ++plane) {
         TileEntry[] tiles = tileGrid.objects[plane][x][y];
         if(tiles != null && tiles.length != 0) {
            for(int index = 0; index < tiles.length; ++index) {
               TileEntry location = tiles[index];
               // Types whose ids fall from STRAIGHT_WALL to CORNER_WALL, plus DIAGONAL_WALL, count
               // as line walls; every other type draws nothing here.
               boolean isLine = location.type >= TileType.STRAIGHT_WALL.id && location.type <= TileType.CORNER_WALL.id || location.type == TileType.DIAGONAL_WALL.id;
               if(isLine) {
                  int color = LocDefinitions.get(location.id).interactType != 0?-3407872:-3355444;
                  if(location.type == TileType.STRAIGHT_WALL.id) {
                     this.drawWallEdge(x, y, location.rotation, color);
                  }

                  if(location.type == TileType.L_WALL.id) {
                     this.drawWallEdge(x, y, location.rotation, color);
                     this.drawWallEdge(x, y, location.rotation + 1, color);
                  }

                  if(location.type == TileType.CORNER_WALL.id) {
                     // Each rotation picks one corner pixel of the tile's cell: 0 top-left, 1
                     // top-right, 2 bottom-right, 3 bottom-left.
                     if(location.rotation == 0) {
                        Rasterizer.drawHorizontalLine(this.tileSize * x, this.tileSize * (63 - y), 1, color);
                     }

                     if(location.rotation == 1) {
                        Rasterizer.drawHorizontalLine(this.tileSize * x + this.tileSize - 1, this.tileSize * (63 - y), 1, color);
                     }

                     if(location.rotation == 2) {
                        Rasterizer.drawHorizontalLine(this.tileSize - 1 + this.tileSize * x, this.tileSize * (63 - y) + this.tileSize - 1, 1, color);
                     }

                     if(location.rotation == 3) {
                        Rasterizer.drawHorizontalLine(this.tileSize * x, this.tileSize * (63 - y) + this.tileSize - 1, 1, color);
                     }
                  }

                  if(location.type == TileType.DIAGONAL_WALL.id) {
                     int c;
                     // Even rotations run from bottom-left to top-right: with tileSize 4 at tile
                     // (0, 63), c = 0 draws at (0, 3) and c = 3 at (3, 0). Odd rotations run from
                     // top-left to bottom-right, (c, c) inside the cell.
                     if(location.rotation % 2 == 0) {
                        for(c = 0; c < this.tileSize; ++c) {
                           Rasterizer.drawHorizontalLine(c + this.tileSize * x, (64 - y) * this.tileSize - 1 - c, 1, color);
                        }
                     } else {
                        for(c = 0; c < this.tileSize; ++c) {
                           Rasterizer.drawHorizontalLine(c + this.tileSize * x, c + this.tileSize * (63 - y), 1, color);
                        }
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Positions each collected tile object for a square drawn at xTranslate, yTranslate with side
    * scale pixels. It stores the result in screenX and screenY, then draws the object unless its
    * category is excluded. ratio is pixels per tile, and the half-tile subtraction shifts the
    * anchor back by half a tile on both axes.
    */
   @ObfuscatedSignature(
      signature = "(IILjava/util/HashSet;II)V",
      garbageValue = "1985874821"
   )
   void drawTileObjects(int xTranslate, int yTranslate, HashSet excluded, int scale) {
      float ratio = scale / 64.0F;
      float halfRatio = ratio / 2.0F;
      Iterator iterator = this.objectsByPosition.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         Position3D pos = (Position3D)entry.getKey();
         // For example, scale 256 gives ratio 4 and halfRatio 2, so local tile (10, 20) lands at x
         // = xTranslate + 38 and y = yTranslate + 256 - 80 - 2 = yTranslate + 174; y is measured
         // up from the bottom edge.
         int x = (int)(xTranslate + pos.x * ratio - halfRatio);
         int y = (int)(yTranslate + scale - pos.y * ratio - halfRatio);
         SceneObject sceneObject = (SceneObject)entry.getValue();
         if(sceneObject != null) {
            // Screen coordinates are stored even when the filter below skips the object, so
            // drawAllHighlights, which reads them, still places its marker correctly.
            sceneObject.screenX = x;
            sceneObject.screenY = y;
            ObjectDef objectDef = ObjectDefinitions.get(sceneObject.objectId);
            // This filter checks the object's category, while drawStaticObjects checks the same
            // set against object ids.
            if(!excluded.contains(objectDef.getCategory())) {
               this.drawObject(sceneObject, x, y, ratio);
            }
         }
      }

   }

   /**
    * For wall and decoration entries whose definition names a map scene, draws that scene's
    * renderer with its top-left at the tile's cell, scaled to two tiles square. mapSceneId indexes
    * tileRenderer directly, so the array must be long enough for every id used.
    */
   @ObfuscatedSignature(
      signature = "(IILh;[Lli;B)V",
      garbageValue = "-78"
   )
   void drawLocOverlays(int x, int y, TileGrid tileGrid, TileRenderer[] tileRenderer) {
      for(int plane = 0; plane < tileGrid.planes; ++plane) {
         TileEntry[] tiles = tileGrid.objects[plane][x][y];
         if(tiles != null && tiles.length != 0) {
            for(int index = 0; index < tiles.length; ++index) {
               TileEntry location = tiles[index];
               boolean wall = WallCheck.isWall(location.type) || DecorCheck.isDecoration(location.type);
               if(wall) {
                  LocDef locDef = LocDefinitions.get(location.id);
                  if(locDef.mapSceneId != -1) {
                     // Scene ids 46 and 52 are drawn one pixel larger in each dimension, 2 *
                     // tileSize + 1.
                     if(locDef.mapSceneId != 46 && locDef.mapSceneId != 52) {
                        tileRenderer[locDef.mapSceneId].drawScaled(this.tileSize * x, this.tileSize * (63 - y), this.tileSize * 2, this.tileSize * 2);
                     } else {
                        tileRenderer[locDef.mapSceneId].drawScaled(this.tileSize * x, this.tileSize * (63 - y), this.tileSize * 2 + 1, this.tileSize * 2 + 1);
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Works like drawTileObjects but for spawn-record objects, whose positions are world tiles: %
    * 64 gives the local tile, the y flip uses 63 - ry, and there is no half-tile shift. For
    * example, scale 128 gives ratio 2, and world tile (3210, 3456) becomes local (10, 0), so
    * screenX = xTranslate + 20 and screenY = yTranslate + 126. Unlike drawTileObjects, the filter
    * here is tested against the object id.
    */
   @ObfuscatedSignature(
      signature = "(IILjava/util/HashSet;IB)V",
      garbageValue = "122"
   )
   void drawStaticObjects(int xTranslate, int yTranslate, HashSet excluded, int scale) {
      float ratio = scale / 64.0F;
      Iterator iterator = this.staticObjects.iterator();

      while(iterator.hasNext()) {
         SceneObject obj = (SceneObject)iterator.next();
         int rx = obj.position.x % 64;
         int ry = obj.position.y % 64;
         obj.screenX = (int)(ratio * rx + xTranslate);
         obj.screenY = (int)(ratio * (63 - ry) + yTranslate);
         if(!excluded.contains(obj.objectId)) {
            this.drawObject(obj, obj.screenX, obj.screenY, ratio);
         }
      }

   }

   /**
    * Paints plane 0 of one tile. Stored ids are one higher than table ids, so a stored 0 becomes
    * -1, meaning none. An overlay with shape 0 fills the whole tile. Otherwise the underlay colour
    * from getTileColor either fills the tile or goes with the overlay colour to tilePainter, which
    * draws the shape at its rotation.
    */
   @ObfuscatedSignature(
      signature = "(IILh;Lab;Lz;I)V",
      garbageValue = "-378654210"
   )
   void drawGroundTile(int x, int y, TileGrid tileGrid, TilePainter tilePainter, TileColorMap tileColor) {
      int underlayId = tileGrid.underlays[0][x][y] - 1;
      int overlayId = tileGrid.overlays[0][x][y] - 1;
      // With neither layer present the tile is filled with tint. Execution continues: overlayId is
      // -1, so the underlay branch below fills the tile again with getTileColor, which also
      // returns tint because the stored underlay is 0.
      if(underlayId == -1 && overlayId == -1) {
         Rasterizer.fillRectangle(this.tileSize * x, this.tileSize * (63 - y), this.tileSize, this.tileSize, this.tint);
      }

      // Default colour; when overlayId is -1 the branches below never read it.
      int overlayColor = 16711935;
      if(overlayId != -1) {
         overlayColor = TintTable.getColor(overlayId, this.tint);
      }

      if(overlayId > -1 && tileGrid.overlayShapes[0][x][y] == 0) {
         Rasterizer.fillRectangle(this.tileSize * x, this.tileSize * (63 - y), this.tileSize, this.tileSize, overlayColor);
      } else {
         int underlayColor = this.getTileColor(x, y, tileGrid, tileColor);
         if(overlayId == -1) {
            Rasterizer.fillRectangle(this.tileSize * x, this.tileSize * (63 - y), this.tileSize, this.tileSize, underlayColor);
         } else {
            tilePainter.paint(this.tileSize * x, this.tileSize * (63 - y), underlayColor, overlayColor, this.tileSize, this.tileSize, tileGrid.overlayShapes[0][x][y], tileGrid.overlayRotations[0][x][y]);
         }
      }

   }

   /**
    * Draws the definition's sprite anchored at x, y according to its two alignments. Nothing is
    * drawn when getSprite returns null.
    */
   @ObfuscatedSignature(
      signature = "(Lii;III)V",
      garbageValue = "2112207294"
   )
   void drawSpriteAt(ObjectDef objectDef, int x, int y) {
      Sprite sprite = objectDef.getSprite(false);
      if(sprite != null) {
         sprite.drawTransparent(this.getHorizontalOffset(sprite, objectDef.horizontalAlignment) + x, y + this.getVerticalOffset(sprite, objectDef.verticalAlignment));
      }

   }

   /**
    * Value 0 puts the left edge at x, 1 centres the sprite, and any other value puts the right
    * edge at x. For a sprite 15 wide these give 0, -7 and -15, because integer division truncates
    * toward zero.
    */
   @ObfuscatedSignature(
      signature = "(Lls;Ljq;I)I",
      garbageValue = "-393719013"
   )
   int getHorizontalOffset(Sprite sprite, HorizontalAlign align) {
      switch(align.value) {
      case 0:
         return 0;
      case 1:
         return -sprite.width / 2;
      default:
         return -sprite.width;
      }
   }

   /**
    * Answers from the template when present, otherwise from the first chunk in list order that
    * contains the tile. It returns -1 when no source covers the tile, and applyUnderlayRegion
    * treats -1 as no underlay.
    */
   @ObfuscatedSignature(
      signature = "(III)I",
      garbageValue = "-1843727904"
   )
   int getUnderlayId(int localX, int localY) {
      if(this.template != null) {
         return this.template.getUnderlayId(localX, localY);
      } else if(!this.regions.isEmpty()) {
         Iterator iterator = this.regions.iterator();

         while(iterator.hasNext()) {
            MapRegion region = (MapRegion)iterator.next();
            if(region.containsTile(localX, localY)) {
               return region.getUnderlayId(localX, localY);
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Builds the colour map for this square. It paints underlays from the template (all 64x64
    * tiles) or from each chunk's 8x8 block, adds border strips taken from neighbouring squares,
    * and then TileColorMap.build turns the image into the colours getTileColor reads per tile.
    */
   @ObfuscatedSignature(
      signature = "([Ly;I)Lz;",
      garbageValue = "2088723965"
   )
   TileColorMap buildTileMap(SceneRegion[] sceneRegions) {
      TileImage tileImage = new TileImage(64, 64);
      if(this.template != null) {
         this.paintUnderlayTiles(0, 0, 64, 64, this.template, tileImage);
      } else {
         Iterator iterator = this.regions.iterator();

         while(iterator.hasNext()) {
            MapRegion region = (MapRegion)iterator.next();
            // Chunk coordinates count in 8-tile units, so chunk (3, 5) covers local x 24..31 and y
            // 40..47.
            this.paintUnderlayTiles(region.getChunkX() * 8, region.getChunkY() * 8, 8, 8, region, tileImage);
         }
      }

      this.addNeighbourBorders(sceneRegions, tileImage);
      TileColorMap tileColorMap = new TileColorMap();
      tileColorMap.build(tileImage);
      return tileColorMap;
   }

   /**
    * Second drawing pass for one tile: wall lines are drawn first and map scenes after them, so
    * the scenes cover the lines where they overlap.
    */
   @ObfuscatedSignature(
      signature = "(IILh;Lab;[Lli;I)V",
      garbageValue = "-1918314592"
   )
   void drawTile(int baseX, int baseY, TileGrid tileGrid, TilePainter tilePainter, TileRenderer[] tileRenderer) {
      this.drawWallOverlays(baseX, baseY, tileGrid);
      this.drawLocOverlays(baseX, baseY, tileGrid, tileRenderer);
   }

   /**
    * Returns null when the definition has no label, fonts is null, the SMALL font is missing,
    * labelSize maps to no SpriteKey, or that font is absent. Otherwise it splits the label into
    * lines and records the widest line's pixel width and a height of half the line height per
    * line; 3 lines with lineHeight 12 give a height of 18.
    */
   @ObfuscatedSignature(
      signature = "(Lii;I)Ls;",
      garbageValue = "166000646"
   )
   TooltipInfo buildLabel(ObjectDef objectDef) {
      if(objectDef.label != null && this.fonts != null && this.fonts.get(SpriteKey.SMALL) != null) {
         SpriteKey fontKey = SpriteKey.forId(objectDef.labelSize);
         if(fontKey == null) {
            return null;
         }

         Font font = (Font)this.fonts.get(fontKey);
         if(font == null) {
            return null;
         }

         // lineCount runs first so the array that splitLines fills has exactly one slot per line.
         String[] lines = new String[font.lineCount(objectDef.label, 1000000)];
         font.splitLines(objectDef.label, null, lines);
         int height = lines.length * font.lineHeight / 2;
         int maxLength = 0;

         for(int index = 0; index < lines.length; ++index) {
            String line = lines[index];
            int lineLen = font.stringWidth(line);
            if(lineLen > maxLength) {
               maxLength = lineLen;
            }
         }

         return new TooltipInfo(objectDef.label, maxLength, height, fontKey);
      } else {
         return null;
      }
   }

   /**
    * Draws blinking markers at the stored screen positions of static objects whose category is in
    * highlighted. Those positions come from the last drawStaticObjects call, so that call must
    * come first for them to be current.
    */
   @ObfuscatedSignature(
      signature = "(Ljava/util/HashSet;III)V",
      garbageValue = "-256903629"
   )
   void drawStaticHighlights(HashSet highlighted, int cycle, int interval) {
      Iterator iterator = this.staticObjects.iterator();

      while(iterator.hasNext()) {
         SceneObject sceneObject = (SceneObject)iterator.next();
         ObjectDef objectDef = ObjectDefinitions.get(sceneObject.objectId);
         if(objectDef != null && highlighted.contains(objectDef.getCategory())) {
            this.drawBlinkingMarker(objectDef, sceneObject.screenX, sceneObject.screenY, cycle, interval);
         }
      }

   }

   /**
    * Scans a dx by dy block of local tiles and stores one SceneObject per tile: the first entry,
    * by plane and then array order, whose definition maps to a map object. position is the world
    * tile in this square, and origin is the matching tile in the source region, including the
    * source plane and the chunk offset. Tiles with no match get no new entry, and existing entries
    * for them are not removed here.
    */
   @ObfuscatedSignature(
      signature = "(IIIILh;I)V",
      garbageValue = "-865879683"
   )
   void collectObjects(int minX, int minY, int dx, int dy, TileGrid tileGrid) {
      for(int tx = minX; tx < minX + dx; ++tx) {
         for(int ty = minY; ty < minY + dy; ++ty) {
            // The key always uses plane 0, so a tile keeps a single object whatever plane the
            // match came from.
            Position3D key = new Position3D(0, tx, ty);

            planes:
            for(int plane = 0; plane < tileGrid.planes; ++plane) {
               TileEntry[] tiles = tileGrid.objects[plane][tx][ty];
               if(tiles != null && tiles.length != 0) {
                  for(int index = 0; index < tiles.length; ++index) {
                     TileEntry location = tiles[index];
                     ObjectDef objectDef = this.getLocObject(location.id);
                     if(objectDef != null) {
                        Position3D position = new Position3D(plane, this.mapX * 64 + tx, this.mapY * 64 + ty);
                        Position3D origin = null;
                        if(this.template != null) {
                           origin = new Position3D(plane + this.template.sourcePlane, this.template.sourceRegionX * 64 + tx, this.template.sourceRegionY * 64 + ty);
                        } else {
                           // Without a template the grid passed in must be a MapRegion; any other
                           // TileGrid would fail this cast.
                           MapRegion region = (MapRegion)tileGrid;
                           // For example, sourceRegionX 50, tx 26 and chunk offset x 2 give an
                           // origin x of 50 * 64 + 26 + 2 * 8 = 3242.
                           origin = new Position3D(plane + region.sourcePlane, region.sourceRegionX * 64 + tx + region.getChunkOffsetX() * 8, region.sourceRegionY * 64 + ty + region.getChunkOffsetY() * 8);
                        }

                        SceneObject sceneObject = new SceneObject(objectDef.id, origin, position, this.buildLabel(objectDef));
                        this.objectsByPosition.put(key, sceneObject);
                        // Leaving the plane loop at the first match means later planes and entries
                        // cannot replace it.
                        break planes;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Keeps only records whose world tile lies in this square; x >> 6 is the region coordinate, so
    * x 3242 gives 50 and matches only mapX 50. Each match becomes a static object whose origin and
    * display position are the same tile. Duplicate records are not checked and are added twice.
    */
   @ObfuscatedSignature(
      signature = "(Ljava/util/List;I)V",
      garbageValue = "439873852"
   )
   void addObjects(List objects) {
      Iterator iterator = objects.iterator();

      while(iterator.hasNext()) {
         SpawnRecord spawnRecord = (SpawnRecord)iterator.next();
         if(spawnRecord.position.x >> 6 == this.mapX && spawnRecord.position.y >> 6 == this.mapY) {
            SceneObject obj = new SceneObject(spawnRecord.objectId, spawnRecord.position, spawnRecord.position, this.createObjectLabel(spawnRecord.objectId));
            this.staticObjects.add(obj);
         }
      }

   }

   /**
    * Brings one tile's object entry in line with the grid's current entries; refreshObjects calls
    * it for each tile. The first mappable entry, by plane and then array order, decides the
    * result. An existing object with a different id is replaced but keeps its positions, and
    * either way its display plane becomes the plane found. If no entry maps, the tile's object is
    * removed.
    */
   @ObfuscatedSignature(
      signature = "(IILh;I)V",
      garbageValue = "-238497050"
   )
   void updateObjectAt(int localX, int localY, TileGrid tileGrid) {
      // lookupKey is reused for get and remove, so no key object is allocated for lookups; stored
      // keys are copies made below.
      lookupKey.set(0, localX, localY);

      for(int plane = 0; plane < tileGrid.planes; ++plane) {
         TileEntry[] tiles = tileGrid.objects[plane][localX][localY];
         if(tiles != null && tiles.length != 0) {
            for(int index = 0; index < tiles.length; ++index) {
               TileEntry location = tiles[index];
               ObjectDef objectDef = this.getLocObject(location.id);
               if(objectDef != null) {
                  SceneObject sceneObject = (SceneObject)this.objectsByPosition.get(lookupKey);
                  if(sceneObject != null) {
                     if(sceneObject.objectId != objectDef.id) {
                        SceneObject replacement = new SceneObject(objectDef.id, sceneObject.sourcePosition, sceneObject.position, this.buildLabel(objectDef));
                        // The key is copied before put, because storing lookupKey itself would let
                        // the next set call change a key already inside the map.
                        this.objectsByPosition.put(new Position3D(lookupKey), replacement);
                        sceneObject = replacement;
                     }

                     // This keeps the gap between the source plane and the displayed plane when
                     // the object moves to this plane. For example, source plane 2 and plane 1 give
                     // a delta of 1, and moving to plane 0 makes the source plane 1.
                     int planeDelta = sceneObject.sourcePosition.plane - sceneObject.position.plane;
                     sceneObject.position.plane = plane;
                     sceneObject.sourcePosition.plane = planeDelta + plane;
                  } else {
                     // No existing object: positions are built the same way as in collectObjects,
                     // except that for chunk data the first chunk containing the tile supplies the
                     // source.
                     Position3D position = new Position3D(plane, this.mapX * 64 + localX, this.mapY * 64 + localY);
                     Position3D origin = null;
                     if(this.template != null) {
                        origin = new Position3D(this.template.sourcePlane + plane, this.template.sourceRegionX * 64 + localX, localY + this.template.sourceRegionY * 64);
                     } else {
                        Iterator iterator = this.regions.iterator();

                        while(iterator.hasNext()) {
                           MapRegion region = (MapRegion)iterator.next();
                           if(region.containsTile(localX, localY)) {
                              origin = new Position3D(plane + region.sourcePlane, region.sourceRegionX * 64 + localX + region.getChunkOffsetX() * 8, region.sourceRegionY * 64 + localY + region.getChunkOffsetY() * 8);
                              break;
                           }
                        }
                     }

                     // If no chunk contains the tile, this entry is skipped and the search moves
                     // on to the next entry and plane. If nothing succeeds, the removal at the end
                     // runs.
                     if(origin == null) {
                        continue;
                     }

                     SceneObject created = new SceneObject(objectDef.id, origin, position, this.buildLabel(objectDef));
                     this.objectsByPosition.put(new Position3D(lookupKey), created);
                  }

                  // Returning here skips the removal below, so the entry just stored or updated is
                  // kept.
                  return;
               }
            }
         }
      }

      // No plane had a mappable entry, so any stale object for this tile is dropped; removing a
      // key that is absent changes nothing.
      this.objectsByPosition.remove(lookupKey);
   }

   /**
    * Copies plane-0 underlays of a block into the image at the same local coordinates. A stored 0
    * means none and is skipped, and any other value is looked up in UnderlayTable as the stored
    * value minus one.
    */
   @ObfuscatedSignature(
      signature = "(IIIILh;Laz;I)V",
      garbageValue = "1934378079"
   )
   void paintUnderlayTiles(int minLocalX, int minLocalY, int width, int height, TileGrid tileGrid, TileImage tile) {
      for(int x = minLocalX; x < minLocalX + width; ++x) {
         for(int y = minLocalY; y < minLocalY + height; ++y) {
            int underlayId = tileGrid.underlays[0][x][y] - 1;
            if(underlayId != -1) {
               tile.addUnderlay(x, y, 5, UnderlayTable.get(underlayId));
            }
         }
      }

   }

   /**
    * Draws the precomputed label centred horizontally on baseX, in the definition's text colour
    * with the constant's bits ORed in. It draws only when the object has a label and the label's
    * font reports itself visible at this ratio.
    */
   @ObfuscatedSignature(
      signature = "(Lax;Lii;IIFB)V",
      garbageValue = "-83"
   )
   void drawNameLabel(SceneObject obj, ObjectDef objectDef, int baseX, int baseY, float ratio) {
      if(obj.label == null) {
         return;
      }

      if(!obj.label.fontKey.isVisibleAt(ratio)) {
         return;
      }

      Font font = (Font)this.fonts.get(obj.label.fontKey);
      font.drawLines(obj.label.text, baseX - obj.label.width / 2, baseY, obj.label.width, obj.label.height, -16777216 | objectDef.textColor, 0, 1, 0, font.lineHeight / 2);
   }

   /**
    * Paints the overlays of planes above 0 on one tile. Plane 0 is left to drawGroundTile, which
    * blends it with the underlay; upper planes have no underlay here, so tilePainter gets 0 in
    * place of an underlay colour.
    */
   @ObfuscatedSignature(
      signature = "(IILh;Lab;I)V",
      garbageValue = "-227086239"
   )
   void drawOverlays(int x, int y, TileGrid tileGrid, TilePainter tilePainter) {
      for(int plane = 1; plane < tileGrid.planes; ++plane) {
         int overlayId = tileGrid.overlays[plane][x][y] - 1;
         if(overlayId > -1) {
            int color = TintTable.getColor(overlayId, this.tint);
            if(tileGrid.overlayShapes[plane][x][y] == 0) {
               Rasterizer.fillRectangle(this.tileSize * x, this.tileSize * (63 - y), this.tileSize, this.tileSize, color);
            } else {
               tilePainter.paint(this.tileSize * x, this.tileSize * (63 - y), 0, color, this.tileSize, this.tileSize, tileGrid.overlayShapes[plane][x][y], tileGrid.overlayRotations[plane][x][y]);
            }
         }
      }

   }

   /**
    * Value 1 centres the sprite, 2 puts the top edge at y, and any other value, including 0, puts
    * the bottom edge at y. This order differs from getHorizontalOffset; for a sprite 9 high the
    * results are -4, 0 and -9.
    */
   @ObfuscatedSignature(
      signature = "(Lls;Lix;B)I",
      garbageValue = "-1"
   )
   int getVerticalOffset(Sprite sprite, VerticalAlign alignment) {
      switch(alignment.value) {
      case 1:
         return -sprite.height / 2;
      case 2:
         return 0;
      default:
         return -sprite.height;
      }
   }

   /**
    * surroundings is indexed by EdgeDirection.getIndex(), and each neighbour that is present adds
    * a block of its underlays to this square's image. sourceX and sourceY pick where to read in
    * the neighbour, and x and y pick where to write here. An id outside 0..7 leaves the defaults,
    * copying the full 64x64 area from (0, 0) to (0, 0).
    */
   @ObfuscatedSignature(
      signature = "([Ly;Laz;B)V",
      garbageValue = "-111"
   )
   void addNeighbourBorders(SceneRegion[] surroundings, TileImage tile) {
      EdgeDirection[] directions = new EdgeDirection[]{EdgeDirection.NORTH_WEST, EdgeDirection.NORTH, EdgeDirection.NORTH_EAST, EdgeDirection.EAST, EdgeDirection.SOUTH_EAST, EdgeDirection.SOUTH, EdgeDirection.SOUTH_WEST, EdgeDirection.WEST};
      for(int index = 0; index < directions.length; ++index) {
         EdgeDirection direction = directions[index];
         if(surroundings[direction.getIndex()] != null) {
            int x = 0;
            int y = 0;
            int width = 64;
            int height = 64;
            int sourceX = 0;
            int sourceY = 0;
            // copies a 5 tile wide border strip of the neighbouring region
            switch(direction.id) {
            // For id 0 a 5 by 5 block is read at the neighbour's (0, 59) and written at (59, 0).
            // For id 1, the neighbour's columns 0..4 over all 64 rows go to columns 59..63 here.
            case 0:
               sourceY = 59;
               height = 5;
               x = 59;
               width = 5;
               break;
            case 1:
               x = 59;
               width = 5;
               break;
            case 2:
               sourceX = 59;
               width = 5;
               break;
            case 3:
               sourceX = 59;
               sourceY = 59;
               width = 5;
               height = 5;
               break;
            case 4:
               sourceY = 59;
               height = 5;
               break;
            case 5:
               y = 59;
               height = 5;
               break;
            case 6:
               y = 59;
               height = 5;
               x = 59;
               width = 5;
               break;
            case 7:
               y = 59;
               height = 5;
               sourceX = 59;
               width = 5;
               break;
            default:
               break;
            }

            this.applyUnderlayRegion(sourceX, sourceY, x, y, width, height, surroundings[direction.getIndex()], tile);
         }
      }

   }

   /**
    * Returns the shared colour map for square x, y, building it with buildTileMap on a miss. The
    * map is built from this instance's own data, so callers pass this instance's mapX and mapY, as
    * renderScene does. y fills the low 8 bits of the key, so x 50 and y 53 give 12853.
    */
   @ObfuscatedSignature(
      signature = "(II[Ly;I)Lz;",
      garbageValue = "1775981142"
   )
   TileColorMap getCachedScene(int x, int y, SceneRegion[] surroundings) {
      int key = x << 8 | y;
      TileColorMap tileColorMap = (TileColorMap)sceneCache.get(key);
      if(tileColorMap == null) {
         tileColorMap = this.buildTileMap(surroundings);
         sceneCache.put(tileColorMap, key);
      }

      return tileColorMap;
   }

   /**
    * A stored underlay of 0 means none and yields tint; any other value yields the blended colour
    * from the map.
    */
   @ObfuscatedSignature(
      signature = "(IILh;Lz;I)I",
      garbageValue = "1397575589"
   )
   int getTileColor(int x, int y, TileGrid tileGrid, TileColorMap tileColor) {
      return tileGrid.underlays[0][x][y] == 0?this.tint:tileColor.getColor(x, y);
   }

   /**
    * Resolves a location id to its map object definition, applying transforms first. It returns
    * null when the transform yields nothing or mapObjectId is -1, and collectObjects and
    * updateObjectAt skip such entries.
    */
   @ObfuscatedSignature(
      signature = "(II)Lii;",
      garbageValue = "1582513249"
   )
   ObjectDef getLocObject(int locId) {
      LocDef locDef = LocDefinitions.get(locId);
      if(locDef.transforms != null) {
         locDef = locDef.transform();
         if(locDef == null) {
            return null;
         }
      }

      return locDef.mapObjectId != -1?ObjectDefinitions.get(locDef.mapObjectId):null;
   }

   /**
    * Returns a new list with static objects first and then positional ones in HashMap iteration
    * order, which is unspecified. Changing the returned list does not change this square's
    * collections.
    */
   @ObfuscatedSignature(
      signature = "(I)Ljava/util/List;",
      garbageValue = "-1441129299"
   )
   List getAllObjects() {
      LinkedList out = new LinkedList();
      out.addAll(this.staticObjects);
      out.addAll(this.objectsByPosition.values());
      return out;
   }

   /**
    * Label lookup by object id for spawn records; it returns null under the same conditions as
    * buildLabel.
    */
   @ObfuscatedSignature(
      signature = "(II)Ls;",
      garbageValue = "-1617354438"
   )
   TooltipInfo createObjectLabel(int objectId) {
      ObjectDef objectDef = ObjectDefinitions.get(objectId);
      return this.buildLabel(objectDef);
   }

   /**
    * Draws the sprite centred on baseX, baseY, plus two filled circles during the first half of
    * each interval. With interval 20, cycle values whose remainder is 0..9 show the circles and
    * 10..19 do not. interval must not be 0, because int % 0 throws ArithmeticException.
    */
   @ObfuscatedSignature(
      signature = "(Lii;IIIII)V",
      garbageValue = "-1301589807"
   )
   void drawBlinkingMarker(ObjectDef objectDef, int baseX, int baseY, int cycle, int interval) {
      Sprite sprite = objectDef.getSprite(false);
      if(sprite == null) {
         return;
      }

      sprite.drawTransparent(baseX - sprite.width / 2, baseY - sprite.height / 2);
      if(cycle % interval < interval / 2) {
         Rasterizer.fillCircleAlpha(baseX, baseY, 15, 16776960, 128);
         Rasterizer.fillCircleAlpha(baseX, baseY, 7, 16777215, 256);
      }

   }

   /**
    * Draws each chunk's 8x8 tiles in two passes: ground and overlays for every chunk first, then
    * walls and map scenes for every chunk. Map scenes are drawn two tiles square and can reach
    * into the next chunk, so finishing all ground first keeps a later chunk's ground from painting
    * over them.
    */
   @ObfuscatedSignature(
      signature = "(Lab;[Lli;Lz;I)V",
      garbageValue = "-1552107898"
   )
   void drawChunkTiles(TilePainter tilePainter, TileRenderer[] tileRenderer, TileColorMap tileColor) {
      MapRegion region;
      Iterator iterator;
      int x;
      iterator = this.regions.iterator();

      while(iterator.hasNext()) {
         region = (MapRegion)iterator.next();

         for(x = region.getChunkX() * 8; x < region.getChunkX() * 8 + 8; ++x) {
            for(int y = region.getChunkY() * 8; y < region.getChunkY() * 8 + 8; ++y) {
               this.drawGroundTile(x, y, region, tilePainter, tileColor);
               this.drawOverlays(x, y, region, tilePainter);
            }
         }
      }

      iterator = this.regions.iterator();

      while(iterator.hasNext()) {
         region = (MapRegion)iterator.next();

         for(x = region.getChunkX() * 8; x < region.getChunkX() * 8 + 8; ++x) {
            for(int y = region.getChunkY() * 8; y < region.getChunkY() * 8 + 8; ++y) {
               this.drawTile(x, y, region, tilePainter, tileRenderer);
            }
         }
      }

   }

   /**
    * Same two-pass order as drawChunkTiles, over all 64x64 tiles of the template, so no ground
    * fill covers a two-tile map scene drawn earlier.
    */
   @ObfuscatedSignature(
      signature = "(Lab;[Ly;[Lli;Lz;B)V",
      garbageValue = "37"
   )
   void drawTemplateTiles(TilePainter tilePainter, SceneRegion[] sceneRegions, TileRenderer[] tileRenderer, TileColorMap tileColor) {
      int x;
      for(x = 0; x < 64; ++x) {
         for(int y = 0; y < 64; ++y) {
            this.drawGroundTile(x, y, this.template, tilePainter, tileColor);
            this.drawOverlays(x, y, this.template, tilePainter);
         }
      }

      for(x = 0; x < 64; ++x) {
         for(int y = 0; y < 64; ++y) {
            this.drawTile(x, y, this.template, tilePainter, tileRenderer);
         }
      }

   }

   /**
    * Looks the definition up again by object id, then draws the sprite and then the label at the
    * same anchor, so the label lies on top of the sprite.
    */
   @ObfuscatedSignature(
      signature = "(Lax;IIFS)V",
      garbageValue = "-10117"
   )
   void drawObject(SceneObject obj, int x, int y, float ratio) {
      ObjectDef objectDef = ObjectDefinitions.get(obj.objectId);
      this.drawSpriteAt(objectDef, x, y);
      this.drawNameLabel(obj, objectDef, x, y, ratio);
   }

   /**
    * Re-syncs objectsByPosition with the current grid data through updateObjectAt, for all 64x64
    * tiles of the template or each chunk's 8x8 block. Static objects are left untouched.
    */
   @ObfuscatedSignature(
      signature = "(B)V",
      garbageValue = "-26"
   )
   void refreshObjects() {
      Iterator iterator;
      int x;
      int y;
      if(this.template != null) {
         for(x = 0; x < 64; ++x) {
            for(y = 0; y < 64; ++y) {
               this.updateObjectAt(x, y, this.template);
            }
         }
      } else {
         iterator = this.regions.iterator();

         while(iterator.hasNext()) {
            MapRegion region = (MapRegion)iterator.next();

            for(x = region.getChunkX() * 8; x < region.getChunkX() * 8 + 8; ++x) {
               for(y = region.getChunkY() * 8; y < region.getChunkY() * 8 + 8; ++y) {
                  this.updateObjectAt(x, y, region);
               }
            }
         }
      }

   }

   /**
    * Marker positions come from the last drawTileObjects and drawStaticObjects pass, so this
    * should follow the object drawing in a frame.
    */
   @ObfuscatedSignature(
      signature = "(Ljava/util/HashSet;IIB)V",
      garbageValue = "72"
   )
   void drawAllHighlights(HashSet highlighted, int cycle, int interval) {
      // Positional objects are matched by object id here. Static objects are matched by category
      // in drawStaticHighlights.
      Iterator iterator = this.objectsByPosition.values().iterator();

      while(iterator.hasNext()) {
         SceneObject object = (SceneObject)iterator.next();
         if(highlighted.contains(object.objectId)) {
            this.drawBlinkingMarker(ObjectDefinitions.get(object.objectId), object.screenX, object.screenY, cycle, interval);
         }
      }

      this.drawStaticHighlights(highlighted, cycle, interval);
   }

   /**
    * Draws one full edge of the tile's cell: edge 0 left, 1 top, 2 right, 3 bottom. Taking
    * rotation % 4 lets L walls pass rotation + 1, so rotation 3 plus 1 wraps to edge 0.
    */
   @ObfuscatedSignature(
      signature = "(IIIIB)V",
      garbageValue = "-75"
   )
   void drawWallEdge(int x, int y, int rotation, int color) {
      int edge = rotation % 4;
      if(edge == 0) {
         Rasterizer.drawVerticalLine(this.tileSize * x, this.tileSize * (63 - y), this.tileSize, color);
      }

      if(edge == 1) {
         Rasterizer.drawHorizontalLine(this.tileSize * x, this.tileSize * (63 - y), this.tileSize, color);
      }

      if(edge == 2) {
         Rasterizer.drawVerticalLine(this.tileSize + this.tileSize * x - 1, this.tileSize * (63 - y), this.tileSize, color);
      }

      if(edge == 3) {
         Rasterizer.drawHorizontalLine(this.tileSize * x, this.tileSize * (63 - y) + this.tileSize - 1, this.tileSize, color);
      }

   }

   /**
    * Draws all objects: a null filter becomes an empty set, then positional objects are drawn
    * before static ones, so static sprites cover them where they overlap. The same set is tested
    * against categories in one pass and object ids in the other.
    */
   @ObfuscatedSignature(
      signature = "(IIILjava/util/HashSet;I)V",
      garbageValue = "431492400"
   )
   void drawObjectsExcept(int xTranslate, int yTranslate, int scale, HashSet excluded) {
      if(excluded == null) {
         excluded = new HashSet();
      }

      this.drawTileObjects(xTranslate, yTranslate, excluded, scale);
      this.drawStaticObjects(xTranslate, yTranslate, excluded, scale);
   }

   /**
    * Returns the objects whose containsPoint accepts x, y, positional ones first. A point outside
    * [mapLeft, mapLeft + mapSize) by [mapBottom, mapBottom + mapSize) returns an empty list
    * without testing any object.
    */
   @ObfuscatedSignature(
      signature = "(IIIIII)Ljava/util/List;",
      garbageValue = "1735993427"
   )
   List getObjectsAt(int mapLeft, int mapBottom, int mapSize, int x, int y) {
      LinkedList out = new LinkedList();
      if(x >= mapLeft && y >= mapBottom) {
         if(x < mapLeft + mapSize && y < mapBottom + mapSize) {
            Iterator iterator = this.objectsByPosition.values().iterator();

            while(iterator.hasNext()) {
               SceneObject obj = (SceneObject)iterator.next();
               if(obj.containsPoint(x, y)) {
                  out.add(obj);
               }
            }

            iterator = this.staticObjects.iterator();

            while(iterator.hasNext()) {
               SceneObject obj = (SceneObject)iterator.next();
               if(obj.containsPoint(x, y)) {
                  out.add(obj);
               }
            }

            return out;
         } else {
            return out;
         }
      } else {
         return out;
      }
   }

   /**
    * Copies a width by height block of underlays from another square: it reads that square at
    * (sourceX + x, sourceY + y), writes at (destX + x, destY + y), and skips -1.
    */
   @ObfuscatedSignature(
      signature = "(IIIIIILy;Laz;I)V",
      garbageValue = "-1853577400"
   )
   void applyUnderlayRegion(int sourceX, int sourceY, int destX, int destY, int width, int height, SceneRegion region, TileImage tile) {
      for(int x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            int underlayId = region.getUnderlayId(x + sourceX, y + sourceY);
            if(underlayId != -1) {
               tile.addUnderlay(destX + x, y + destY, 5, UnderlayTable.get(underlayId));
            }
         }
      }

   }

   /**
    * Stores tileSize. Then, if the square has tile data and nothing is cached under the
    * size-specific key, it gets the colour map and draws the tiles into a new image. tileSize
    * occupies bit 16 and up, so tileSize 4 for square (50, 53) gives 12853 | 262144 = 275109.
    */
   @ObfuscatedSignature(
      signature = "(ILab;[Ly;[Lli;I)V",
      garbageValue = "-2006576570"
   )
   void renderScene(int tileSize, TilePainter tilePainter, SceneRegion[] sceneRegions, TileRenderer[] tileRenderer) {
      this.tileSize = tileSize;
      if(this.template != null || !this.regions.isEmpty()) {
         int regionKey = this.mapX << 8 | this.mapY;
         int key = regionKey | tileSize << 16;
         Sprite sprite = (Sprite)spriteCache.get(key);
         if(sprite == null) {
            TileColorMap tileColorMap = this.getCachedScene(this.mapX, this.mapY, sceneRegions);
            Sprite image = new Sprite(this.tileSize * 64, this.tileSize * 64);
            image.setRaster();
            if(this.template != null) {
               this.drawTemplateTiles(tilePainter, sceneRegions, tileRenderer, tileColorMap);
            } else {
               this.drawChunkTiles(tilePainter, tileRenderer, tileColorMap);
            }

            // The finished image is passed to RegionTemplate.storeSprite with the square and tile
            // size; drawCachedImage reads spriteCache with a key computed from those same three
            // values.
            RegionTemplate.storeSprite(image, this.mapX, this.mapY, this.tileSize);
         }
      }
   }

   /**
    * Draws the cached image at its own size when size equals tileSize * 64 and scaled otherwise;
    * on a cache miss nothing is drawn. It uses the tileSize set by the last renderScene.
    */
   @ObfuscatedSignature(
      signature = "(IIII)V",
      garbageValue = "114823708"
   )
   void drawCachedImage(int x, int y, int size) {
      int key = this.mapX << 8 | this.mapY;
      key |= this.tileSize << 16;
      Sprite image = (Sprite)spriteCache.get(key);
      if(image != null) {
         if(size == this.tileSize * 64) {
            image.drawAt(x, y);
         } else {
            image.drawScaled(x, y, size, size);
         }
      }

   }

   /**
    * Switches the square to a whole template: it clears positional objects, collects them over all
    * 64x64 tiles, and then adds spawn-record objects. staticObjects is not cleared, so a second
    * call with the same records adds them again.
    */
   @ObfuscatedSignature(
      signature = "(Lp;Ljava/util/List;B)V",
      garbageValue = "23"
   )
   void setRegion(RegionTemplate template, List objects) {
      this.objectsByPosition.clear();
      this.template = template;
      this.collectObjects(0, 0, 64, 64, this.template);
      this.addObjects(objects);
   }

   /**
    * Picks from regions the chunks whose region coordinates equal this square, appends each to
    * this.regions and collects its objects. this.regions is only appended to, so repeating the
    * call lists the same chunks twice, and a template that is already set still takes priority.
    */
   @ObfuscatedSignature(
      signature = "(Ljava/util/HashSet;Ljava/util/List;I)V",
      garbageValue = "2030058438"
   )
   void setRegionObjects(HashSet regions, List objects) {
      this.objectsByPosition.clear();
      Iterator iterator = regions.iterator();

      while(iterator.hasNext()) {
         MapRegion region = (MapRegion)iterator.next();
         if(region.getRegionX() == this.mapX && region.getRegionY() == this.mapY) {
            this.regions.add(region);
            this.collectObjects(region.getChunkX() * 8, region.getChunkY() * 8, 8, 8, region);
         }
      }

      this.addObjects(objects);
   }

   /**
    * Clears the shared GameContext cache, sets ClientConfig.state to 1 and drops the current
    * script state; it touches no SceneRegion fields.
    */
   @ObfuscatedSignature(
      signature = "(B)V",
      garbageValue = "1"
   )
   public static void resetCaches() {
      GameContext.cache.clear();
      ClientConfig.state = 1;
      ScriptState.current = null;
   }

   /**
    * Walks a widget tree depth-first. A type-0 widget first recurses into its children, then runs
    * the scripts of any attached sub-interface group, and only then handles its own listener. key
    * 0 runs load listeners and key 1 runs close listeners; any other key only recurses.
    */
   @ObfuscatedSignature(
      signature = "([Lhn;II)V",
      garbageValue = "1644708717"
   )
   static final void runWidgetScripts(Widget[] widgets, int key) {
      for(int i = 0; i < widgets.length; ++i) {
         Widget w = widgets[i];
         if(w != null) {
            if(w.type == 0) {
               if(w.children != null) {
                  runWidgetScripts(w.children, key);
               }

               WidgetRef ref = (WidgetRef)client.subInterfaces.get(w.id);
               if(ref != null) {
                  ObjectUpdater.runGroupScripts(ref.group, key);
               }
            }

            if(key == 0 && w.loadListener != null) {
               ScriptEvent scriptEvent = new ScriptEvent();
               scriptEvent.widget = w;
               scriptEvent.args = w.loadListener;
               EventQueue.runScript(scriptEvent);
            }

            if(key == 1 && w.closeListener != null) {
               if(w.childIndex >= 0) {
                  Widget parent = WidgetRegistry.getWidget(w.id);
                  // A close listener on a widget with a non-negative childIndex runs only while
                  // the widget still sits at that index in its parent's children; otherwise
                  // continue skips it. Widgets with a negative childIndex skip this check.
                  if(parent == null || parent.children == null || w.childIndex >= parent.children.length || w != parent.children[w.childIndex]) {
                     continue;
                  }
               }

               ScriptEvent closeEvent = new ScriptEvent();
               closeEvent.widget = w;
               closeEvent.args = w.closeListener;
               EventQueue.runScript(closeEvent);
            }
         }
      }

   }

   /**
    * Places one location at local tile x, y. It computes the footprint (sizes swapped for
    * rotations 1 and 3), a height from four samples around the footprint's centre, a tag and
    * flags, and registers any ambient sound. By shape it then adds a floor decoration (22), walls
    * (0-3), wall decorations (4-8) or game objects (9, 10, 11, and 12 and up), updating shadows,
    * occlusion flags and collision as each shape needs.
    */
   @ObfuscatedSignature(
      signature = "(IIIIIILde;Lfn;B)V",
      garbageValue = "17"
   )
   static final void addLocation(int plane, int x, int y, int id, int rotation, int shape, SceneBuilder sceneBuilder, MinimapListener collisionMap) {
      // In low-memory mode a location is dropped when its own plane's tile setting has bit value
      // 16 set and plane 0 at that tile has bit value 2 clear.
      if(client.lowMemory && (SceneData.tileSettings[0][x][y] & 2) == 0 && (SceneData.tileSettings[plane][x][y] & 16) != 0) {
         return;
      }

      // Tracks the lowest plane that has received a location.
      if(plane < SceneData.minPlane) {
         SceneData.minPlane = plane;
      }

      LocDef locdef = LocDefinitions.get(id);
      int lengthY = 0;
      int lengthX;
      if(rotation == 1 || rotation == 3) {
         lengthX = locdef.sizeY;
         lengthY = locdef.sizeX;
      } else {
         lengthX = locdef.sizeX;
         lengthY = locdef.sizeY;
      }

      int minX;
      int maxX;
      // Heights are sampled at the footprint's centre: x 10 with lengthX 3 gives minX 11 and maxX
      // 12. When the footprint would pass 104, the single tile pair x, x + 1 is used instead.
      if(x + lengthX <= 104) {
         minX = x + (lengthX >> 1);
         maxX = x + (lengthX + 1 >> 1);
      } else {
         minX = x;
         maxX = x + 1;
      }

      int minY;
      int maxY;
      if(y + lengthY <= 104) {
         minY = y + (lengthY >> 1);
         maxY = y + (lengthY + 1 >> 1);
      } else {
         minY = y;
         maxY = y + 1;
      }

      int[][] heights = SceneData.tileHeights[plane];
      // The four corner samples are summed and shifted right by 2, an integer average.
      int height = heights[minX][minY] + heights[maxX][minY] + heights[minX][maxY] + heights[maxX][maxY] >> 2;
      // Scene coordinates use 128 units per tile and point at the footprint's centre: x 10 with
      // lengthX 3 gives 1280 + 192 = 1472.
      int sceneX = (x << 7) + (lengthX << 6);
      int sceneY = (y << 7) + (lengthY << 6);
      long tag = ObjectHash.computeTag(x, y, 2, locdef.interactType == 0, id);
      // Shape takes the low six bits and rotation sits above them, plus 256 when renderFlag is 1;
      // shape 10 with rotation 2 gives 10 + 128 = 138.
      int flags = shape + (rotation << 6);
      if(locdef.renderFlag == 1) {
         flags += 256;
      }

      // The sound area spans the rotated footprint in 128-unit scene coordinates from the tile's
      // corner, and its range is scaled to the same units.
      if(locdef.hasAmbientSound()) {
         GroundEffect sound = new GroundEffect();
         sound.plane = plane;
         sound.x = x * 128;
         sound.y = y * 128;
         int soundSizeX = locdef.sizeX;
         int soundSizeY = locdef.sizeY;
         if(rotation == 1 || rotation == 3) {
            soundSizeX = locdef.sizeY;
            soundSizeY = locdef.sizeX;
         }

         sound.maxX = (x + soundSizeX) * 128;
         sound.maxY = (y + soundSizeY) * 128;
         sound.soundId = locdef.ambientSoundId;
         sound.range = locdef.ambientSoundRange * 128;
         sound.minDelay = locdef.minAmbientDelay;
         sound.maxDelay = locdef.maxAmbientDelay;
         sound.soundIds = locdef.ambientSoundIds;
         if(locdef.transforms != null) {
            sound.locDef = locdef;
            sound.update();
         }

         GroundEffect.sounds.add(sound);
         // A random first delay in [minDelay, maxDelay) is set only for sounds that have a sound
         // id list; when the two bounds are equal the delay is minDelay.
         if(sound.soundIds != null) {
            sound.delay = sound.minDelay + (int)(Math.random() * (sound.maxDelay - sound.minDelay));
         }
      }

      Drawable model;
      // Floor decorations are skipped in low-memory mode unless they are interactive, have clip
      // type 1 or are forced to render.
      if(shape == 22) {
         if(!client.lowMemory || locdef.interactType != 0 || locdef.clipType == 1 || locdef.forceRender) {
            // Locations with no animation and no transforms get a renderable built here; the
            // others get a DynamicLoc built from the id and placement. The same choice repeats for
            // every shape below.
            if(locdef.animationId == -1 && locdef.transforms == null) {
               model = locdef.getRenderable(22, rotation, heights, sceneX, height, sceneY);
            } else {
               model = new DynamicLoc(id, 22, rotation, plane, x, y, locdef.animationId, true, null);
            }

            sceneBuilder.addFloorDecoration(plane, x, y, height, model, tag, flags);
            if(locdef.clipType == 1 && collisionMap != null) {
               collisionMap.blockFloorDecoration(x, y);
            }

         }
      } else if(shape != 10 && shape != 11) {
         // Shapes 12 and up (22 is handled above) are added as single-tile game objects, but
         // collision still covers the full footprint.
         if(shape >= 12) {
            if(locdef.animationId == -1 && locdef.transforms == null) {
               model = locdef.getRenderable(shape, rotation, heights, sceneX, height, sceneY);
            } else {
               model = new DynamicLoc(id, shape, rotation, plane, x, y, locdef.animationId, true, null);
            }

            sceneBuilder.addGameObject(plane, x, y, height, 1, 1, model, 0, tag, flags);
            // Shapes 12 to 17, except 13, on planes above 0 add the constant's occlusion bits to
            // the tile.
            if(shape >= 12 && shape <= 17 && shape != 13 && plane > 0) {
               CollisionData.occlusionFlags[plane][x][y] |= 2340;
            }

            if(locdef.clipType != 0 && collisionMap != null) {
               collisionMap.addGameObject(x, y, lengthX, lengthY, locdef.blocksProjectiles);
            }

         } else {
            // Shape 0 is a straight wall. Rotation picks the side of the tile, and the shadow and
            // occlusion writes follow that side; several of them reach x + 1 or y + 1, so those
            // indices must be inside the arrays.
            if(shape == 0) {
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(0, rotation, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 0, rotation, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWall(plane, x, y, height, model, null, SceneData.wallRotations[rotation], 0, tag, flags);
               if(rotation == 0) {
                  if(locdef.castsShadow) {
                     SceneData.shadows[plane][x][y] = 50;
                     SceneData.shadows[plane][x][y + 1] = 50;
                  }

                  if(locdef.occludes) {
                     CollisionData.occlusionFlags[plane][x][y] |= 585;
                  }
               } else if(rotation == 1) {
                  if(locdef.castsShadow) {
                     SceneData.shadows[plane][x][y + 1] = 50;
                     SceneData.shadows[plane][x + 1][y + 1] = 50;
                  }

                  if(locdef.occludes) {
                     CollisionData.occlusionFlags[plane][x][y + 1] |= 1170;
                  }
               } else if(rotation == 2) {
                  if(locdef.castsShadow) {
                     SceneData.shadows[plane][x + 1][y] = 50;
                     SceneData.shadows[plane][x + 1][y + 1] = 50;
                  }

                  if(locdef.occludes) {
                     CollisionData.occlusionFlags[plane][x + 1][y] |= 585;
                  }
               } else if(rotation == 3) {
                  if(locdef.castsShadow) {
                     SceneData.shadows[plane][x][y] = 50;
                     SceneData.shadows[plane][x + 1][y] = 50;
                  }

                  if(locdef.occludes) {
                     CollisionData.occlusionFlags[plane][x][y] |= 1170;
                  }
               }

               if(locdef.clipType != 0 && collisionMap != null) {
                  collisionMap.addWall(x, y, shape, rotation, locdef.blocksProjectiles);
               }

               // Only offsets other than 16 are stored; shape 5 below falls back to 16 when no
               // wall tag is found, so the two agree.
               if(locdef.decorationOffset != 16) {
                  sceneBuilder.setWallDecorationOffset(plane, x, y, locdef.decorationOffset);
               }

            } else if(shape == 1) {
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(1, rotation, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 1, rotation, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWall(plane, x, y, height, model, null, SceneData.cornerRotations[rotation], 0, tag, flags);
               if(locdef.castsShadow) {
                  if(rotation == 0) {
                     SceneData.shadows[plane][x][y + 1] = 50;
                  } else if(rotation == 1) {
                     SceneData.shadows[plane][x + 1][y + 1] = 50;
                  } else if(rotation == 2) {
                     SceneData.shadows[plane][x + 1][y] = 50;
                  } else if(rotation == 3) {
                     SceneData.shadows[plane][x][y] = 50;
                  }
               }

               if(locdef.clipType != 0 && collisionMap != null) {
                  collisionMap.addWall(x, y, shape, rotation, locdef.blocksProjectiles);
               }

            } else if(shape == 2) {
               // Shape 2 is an L wall made of two models: one at rotation + 4 and one at the next
               // rotation, with & 3 wrapping 3 to 0.
               int nextRotation = rotation + 1 & 3;
               Drawable model2;
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(2, 4 + rotation, heights, sceneX, height, sceneY);
                  model2 = locdef.getRenderable(2, nextRotation, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 2, rotation + 4, plane, x, y, locdef.animationId, true, null);
                  model2 = new DynamicLoc(id, 2, nextRotation, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWall(plane, x, y, height, model, model2, SceneData.wallRotations[rotation], SceneData.wallRotations[nextRotation], tag, flags);
               if(locdef.occludes) {
                  if(rotation == 0) {
                     CollisionData.occlusionFlags[plane][x][y] |= 585;
                     CollisionData.occlusionFlags[plane][x][y + 1] |= 1170;
                  } else if(rotation == 1) {
                     CollisionData.occlusionFlags[plane][x][y + 1] |= 1170;
                     CollisionData.occlusionFlags[plane][x + 1][y] |= 585;
                  } else if(rotation == 2) {
                     CollisionData.occlusionFlags[plane][x + 1][y] |= 585;
                     CollisionData.occlusionFlags[plane][x][y] |= 1170;
                  } else if(rotation == 3) {
                     CollisionData.occlusionFlags[plane][x][y] |= 1170;
                     CollisionData.occlusionFlags[plane][x][y] |= 585;
                  }
               }

               if(locdef.clipType != 0 && collisionMap != null) {
                  collisionMap.addWall(x, y, shape, rotation, locdef.blocksProjectiles);
               }

               if(locdef.decorationOffset != 16) {
                  sceneBuilder.setWallDecorationOffset(plane, x, y, locdef.decorationOffset);
               }

            } else if(shape == 3) {
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(3, rotation, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 3, rotation, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWall(plane, x, y, height, model, null, SceneData.cornerRotations[rotation], 0, tag, flags);
               if(locdef.castsShadow) {
                  if(rotation == 0) {
                     SceneData.shadows[plane][x][y + 1] = 50;
                  } else if(rotation == 1) {
                     SceneData.shadows[plane][x + 1][y + 1] = 50;
                  } else if(rotation == 2) {
                     SceneData.shadows[plane][x + 1][y] = 50;
                  } else if(rotation == 3) {
                     SceneData.shadows[plane][x][y] = 50;
                  }
               }

               if(locdef.clipType != 0 && collisionMap != null) {
                  collisionMap.addWall(x, y, shape, rotation, locdef.blocksProjectiles);
               }

            } else if(shape == 9) {
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(shape, rotation, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, shape, rotation, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addGameObject(plane, x, y, height, 1, 1, model, 0, tag, flags);
               if(locdef.clipType != 0 && collisionMap != null) {
                  collisionMap.addGameObject(x, y, lengthX, lengthY, locdef.blocksProjectiles);
               }

               if(locdef.decorationOffset != 16) {
                  sceneBuilder.setWallDecorationOffset(plane, x, y, locdef.decorationOffset);
               }

            } else if(shape == 4) {
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(4, rotation, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 4, rotation, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWallDecoration(plane, x, y, height, model, null, SceneData.wallRotations[rotation], 0, 0, 0, tag, flags);
            } else if(shape == 5) {
               // Offset decorations take their offset from the wall already on the tile, found
               // through its tag. With no wall (tag 0), shape 5 uses 16, while shapes 6 and 8 use
               // 8, half of that default.
               int off = 16;
               long wallTag = sceneBuilder.getWallTag(plane, x, y);
               if(wallTag != 0L) {
                  off = LocDefinitions.get(WidgetRef.tagToId(wallTag)).decorationOffset;
               }

               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(4, rotation, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 4, rotation, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWallDecoration(plane, x, y, height, model, null, SceneData.wallRotations[rotation], 0, off * SceneData.decorationOffsetX[rotation], off * SceneData.decorationOffsetY[rotation], tag, flags);
            } else if(shape == 6) {
               int off = 8;
               long wallTag = sceneBuilder.getWallTag(plane, x, y);
               if(wallTag != 0L) {
                  // Diagonal decorations use half of the wall's offset.
                  off = LocDefinitions.get(WidgetRef.tagToId(wallTag)).decorationOffset / 2;
               }

               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(4, rotation + 4, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 4, rotation + 4, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWallDecoration(plane, x, y, height, model, null, 256, rotation, off * SceneData.diagonalOffsetX[rotation], off * SceneData.diagonalOffsetY[rotation], tag, flags);
            } else if(shape == 7) {
               // Shape 7 faces the opposite corner: rotation + 2 & 3 maps 0 to 2, 1 to 3, 2 to 0
               // and 3 to 1.
               int oppositeRotation = rotation + 2 & 3;
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(4, oppositeRotation + 4, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 4, oppositeRotation + 4, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWallDecoration(plane, x, y, height, model, null, 256, oppositeRotation, 0, 0, tag, flags);
            } else if(shape == 8) {
               int off = 8;
               long wallTag = sceneBuilder.getWallTag(plane, x, y);
               if(0L != wallTag) {
                  off = LocDefinitions.get(WidgetRef.tagToId(wallTag)).decorationOffset / 2;
               }

               // Shape 8 places the near and the opposite diagonal pieces together as two models
               // in one decoration.
               int oppositeRotation = rotation + 2 & 3;
               Drawable model2;
               if(locdef.animationId == -1 && locdef.transforms == null) {
                  model = locdef.getRenderable(4, 4 + rotation, heights, sceneX, height, sceneY);
                  model2 = locdef.getRenderable(4, oppositeRotation + 4, heights, sceneX, height, sceneY);
               } else {
                  model = new DynamicLoc(id, 4, rotation + 4, plane, x, y, locdef.animationId, true, null);
                  model2 = new DynamicLoc(id, 4, oppositeRotation + 4, plane, x, y, locdef.animationId, true, null);
               }

               sceneBuilder.addWallDecoration(plane, x, y, height, model, model2, 256, rotation, off * SceneData.diagonalOffsetX[rotation], off * SceneData.diagonalOffsetY[rotation], tag, flags);
            }

         }
      } else {
         // Shapes 10 and 11 are footprint-sized objects, both built with model type 10; shape 11
         // differs only by passing 256 to addGameObject.
         if(locdef.animationId == -1 && locdef.transforms == null) {
            model = locdef.getRenderable(10, rotation, heights, sceneX, height, sceneY);
         } else {
            model = new DynamicLoc(id, 10, rotation, plane, x, y, locdef.animationId, true, null);
         }

         // A null model adds nothing to the scene, but collision below is still applied.
         if(model != null) {
            boolean added = sceneBuilder.addGameObject(plane, x, y, height, lengthX, lengthY, model, shape == 11?256:0, tag, flags);
            if(added && locdef.castsShadow) {
               // Shadow strength is 15, or a quarter of a DynamicModel's height capped at 30; a
               // height of 100 gives 25. Each tile from the footprint's corner to its far edge,
               // lengthX + 1 by lengthY + 1, keeps the larger of its old shadow and this one.
               int shadow = 15;
               if(model instanceof DynamicModel) {
                  shadow = ((DynamicModel)model).getHeight() / 4;
                  if(shadow > 30) {
                     shadow = 30;
                  }
               }

               for(int cx = 0; cx <= lengthX; ++cx) {
                  for(int cy = 0; cy <= lengthY; ++cy) {
                     if(shadow > SceneData.shadows[plane][x + cx][y + cy]) {
                        SceneData.shadows[plane][x + cx][y + cy] = (byte)shadow;
                     }
                  }
               }
            }
         }

         if(locdef.clipType != 0 && collisionMap != null) {
            collisionMap.addGameObject(x, y, lengthX, lengthY, locdef.blocksProjectiles);
         }

      }
   }

   static {
      // Both statics are created here: the colour-map cache and the shared key that updateObjectAt
      // reuses for lookups.
      sceneCache = new ReferenceCache(256, 256);
      lookupKey = new Position3D();
   }
}
