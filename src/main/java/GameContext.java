/*
 * Shares loaded interface groups in one static map, read by ObjectUpdater.runGroupScripts.
 */
import java.util.HashMap;

public class GameContext {

   // the loaded interface groups, from group id to Widget[]
   static HashMap cache = new HashMap();
}
