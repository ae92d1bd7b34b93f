/**
 * The scene's tile store, [plane][x][y]. It keeps what addLocation gives each tile for the 3D
 * renderer.
 */
public class SceneBuilder {

   /**
    * Tiles are made on first use by getTile, so a null entry means nothing was added there.
    */
   final Tile[][][] tiles = new Tile[4][104][104];

   /**
    * Creates the tile when absent; a plane, x or y outside the arrays throws
    * ArrayIndexOutOfBoundsException.
    */
   Tile getTile(int plane, int x, int y) {
      if(this.tiles[plane][x][y] == null) {
         this.tiles[plane][x][y] = new Tile();
      }

      return this.tiles[plane][x][y];
   }

   /**
    * A tile holds one wall, two models with their orientations; a later call replaces every field.
    */
   void addWall(int plane, int x, int y, int height, Drawable model, Drawable model2, int orientation, int orientation2, long tag, int flags) {
      Tile tile = this.getTile(plane, x, y);
      tile.wallHeight = height;
      tile.wall = model;
      tile.wall2 = model2;
      tile.wallOrientation = orientation;
      tile.wallOrientation2 = orientation2;
      tile.wallTag = tag;
      tile.wallFlags = flags;
   }

   /**
    * One decoration per tile, replaced by a later call; offsetX and offsetY are kept as given.
    */
   void addWallDecoration(int plane, int x, int y, int height, Drawable model, Drawable model2, int orientation, int orientation2, int offsetX, int offsetY, long tag, int flags) {
      Tile tile = this.getTile(plane, x, y);
      tile.decorationHeight = height;
      tile.decoration = model;
      tile.decoration2 = model2;
      tile.decorationOrientation = orientation;
      tile.decorationOrientation2 = orientation2;
      tile.decorationOffsetX = offsetX;
      tile.decorationOffsetY = offsetY;
      tile.decorationTag = tag;
      tile.decorationFlags = flags;
   }

   /**
    * Separate from addWallDecoration, so it may come before or after it and neither overwrites the
    * other.
    */
   void setWallDecorationOffset(int plane, int x, int y, int offset) {
      this.getTile(plane, x, y).wallDecorationOffset = offset;
   }

   /**
    * One floor decoration per tile, replaced by a later call.
    */
   void addFloorDecoration(int plane, int x, int y, int height, Drawable model, long tag, int flags) {
      Tile tile = this.getTile(plane, x, y);
      tile.floorHeight = height;
      tile.floorDecoration = model;
      tile.floorTag = tag;
      tile.floorFlags = flags;
   }

   /**
    * Puts the same model, tag, height, orientation and flags in every tile of the footprint and
    * returns true; returns false, adding nothing, if the footprint leaves the grid or any tile
    * already holds 5 objects. plane is not range checked.
    */
   boolean addGameObject(int plane, int x, int y, int height, int sizeX, int sizeY, Drawable model, int orientation, long tag, int flags) {
      // A footprint may end on the far edge: size 2 at x 102 fits, at x 103 it does not.
      if(x < 0 || y < 0 || x + sizeX > 104 || y + sizeY > 104) {
         return false;
      }

      // every tile is checked first, so a full tile leaves the others untouched
      for(int tx = x; tx < x + sizeX; ++tx) {
         for(int ty = y; ty < y + sizeY; ++ty) {
            // getTile here also creates each tile, so the second pass can index tiles without null
            // checks; after a failure the tiles checked so far stay, empty.
            if(this.getTile(plane, tx, ty).objectCount >= 5) {
               return false;
            }
         }
      }

      for(int tx = x; tx < x + sizeX; ++tx) {
         for(int ty = y; ty < y + sizeY; ++ty) {
            Tile tile = this.tiles[plane][tx][ty];
            tile.objects[tile.objectCount] = model;
            tile.objectTags[tile.objectCount] = tag;
            tile.objectHeights[tile.objectCount] = height;
            tile.objectOrientations[tile.objectCount] = orientation;
            // The count rises only after the last write, keeping the five arrays in step.
            tile.objectFlags[tile.objectCount++] = flags;
         }
      }

      return true;
   }

   long getWallTag(int plane, int x, int y) {
      Tile tile = this.tiles[plane][x][y];
      // A missing tile and a tile with no wall both give 0.
      return tile == null?0L:tile.wallTag;
   }

   /**
    * One square's contents; the five object arrays are parallel, filled from 0 to objectCount - 1,
    * at most 5.
    */
   static class Tile {

      Drawable wall;
      Drawable wall2;
      int wallHeight;
      int wallOrientation;
      int wallOrientation2;
      long wallTag;
      int wallFlags;
      int wallDecorationOffset = 16;
      Drawable decoration;
      Drawable decoration2;
      int decorationHeight;
      int decorationOrientation;
      int decorationOrientation2;
      int decorationOffsetX;
      int decorationOffsetY;
      long decorationTag;
      int decorationFlags;
      Drawable floorDecoration;
      int floorHeight;
      long floorTag;
      int floorFlags;
      int objectCount;
      Drawable[] objects = new Drawable[5];
      long[] objectTags = new long[5];
      int[] objectHeights = new int[5];
      int[] objectOrientations = new int[5];
      int[] objectFlags = new int[5];
   }
}
