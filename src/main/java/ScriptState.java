/**
 * Shares the running script's event through one static field.
 */
public class ScriptState {

   // the script that runs now, or null
   static ScriptEvent current;
}
