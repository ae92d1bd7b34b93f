/**
 * The scene's collision map, one int of flags per tile. Edges use SceneData.wallRotations and
 * corners SceneData.cornerRotations; the same bits shifted by 8 block projectiles.
 */
public class MinimapListener {

   /**
    * Bit 16 blocks the whole tile; it sits above the edge and corner bits 1 to 128 and their
    * projectile copies 256 to 32768.
    */
   static final int BLOCKED = 65536;
   static final int BLOCKED_PROJECTILE = 131072;
   /**
    * Indexed [x][y]; coordinates outside 0 to 103 are dropped by setFlag, so a wall on the rim
    * marks only the inside tile.
    */
   final int[][] flags = new int[104][104];

   /**
    * Shape 0 marks one edge, 2 two neighbouring edges, 1 and 3 a corner; any other shape marks
    * nothing. With shape 2 and rotation 3, rotation + 1 & 3 wraps to 0, marking south and west.
    */
   void addWall(int x, int y, int shape, int rotation, boolean blocksProjectiles) {
      if(shape == 0) {
         this.addEdge(x, y, rotation, blocksProjectiles);
      } else if(shape == 2) {
         this.addEdge(x, y, rotation, blocksProjectiles);
         this.addEdge(x, y, rotation + 1 & 3, blocksProjectiles);
      } else if(shape == 1 || shape == 3) {
         // the corner's neighbour lies away from the tile, against diagonalOffset
         this.setFlag(x, y, SceneData.cornerRotations[rotation], blocksProjectiles);
         // Rotation 0, the north-west corner of (10, 10), also marks the south-east corner, 64, of
         // (9, 11).
         this.setFlag(x - SceneData.diagonalOffsetX[rotation], y - SceneData.diagonalOffsetY[rotation], SceneData.cornerRotations[rotation + 2 & 3], blocksProjectiles);
      }

   }

   void addEdge(int x, int y, int rotation, boolean blocksProjectiles) {
      // the facing tile lies away from the tile, against decorationOffset
      this.setFlag(x, y, SceneData.wallRotations[rotation], blocksProjectiles);
      // rotation + 2 & 3 is the opposite edge: rotation 0 at (10, 10) sets west on it and east, 4,
      // on (9, 10).
      this.setFlag(x - SceneData.decorationOffsetX[rotation], y - SceneData.decorationOffsetY[rotation], SceneData.wallRotations[rotation + 2 & 3], blocksProjectiles);
   }

   void addGameObject(int x, int y, int w, int h, boolean blocksProjectiles) {
      for(int tx = x; tx < x + w; ++tx) {
         for(int ty = y; ty < y + h; ++ty) {
            this.setFlag(tx, ty, BLOCKED, blocksProjectiles);
         }
      }

   }

   /**
    * Floor decorations stop movement only, never projectiles.
    */
   void blockFloorDecoration(int x, int y) {
      this.setFlag(x, y, BLOCKED, false);
   }

   void setFlag(int x, int y, int flag, boolean blocksProjectiles) {
      if(x >= 0 && y >= 0 && x < 104 && y < 104) {
         this.flags[x][y] |= flag;
         if(blocksProjectiles) {
            // BLOCKED has its own projectile bit; edge and corner bits shift up 8, so north, 2,
            // also sets 512. Flags are only ever added here, never cleared.
            this.flags[x][y] |= flag == BLOCKED?BLOCKED_PROJECTILE:flag << 8;
         }
      }

   }
}
