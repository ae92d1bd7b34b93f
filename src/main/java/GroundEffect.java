/*
 * Holds one ambient sound emitter: its plane, rectangle and sound settings, which update copies
 * from the loc's current transform variant.
 */
import java.util.LinkedList;

/**
 * An ambient sound emitter over a loc's footprint, in scene units. Playback is a device and is not
 * part of this project.
 */
public class GroundEffect {

   static LinkedList sounds = new LinkedList();
   int plane;
   int x;
   int y;
   int maxX;
   int maxY;
   int soundId;
   int range;
   int minDelay;
   int maxDelay;
   int[] soundIds;
   int delay;
   LocDef locDef;

   // takes the sound of the loc's current variant
   void update() {
      LocDef variant = this.locDef.transform();
      if(variant != null) {
         this.soundId = variant.ambientSoundId;
         // Tiles to scene units: a range of 5 becomes 640.
         this.range = variant.ambientSoundRange * 128;
         this.minDelay = variant.minAmbientDelay;
         this.maxDelay = variant.maxAmbientDelay;
         this.soundIds = variant.ambientSoundIds;
      } else {
         // A null variant clears soundId and soundIds; range and delays keep their last values.
         this.soundId = -1;
         this.soundIds = null;
      }

   }
}
