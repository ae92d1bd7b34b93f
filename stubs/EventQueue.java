import java.util.Arrays;

// Stand-in for the client-script interpreter, which is not part of this project. It runs no
// script: it prints one line for each script that a widget asks for.
public class EventQueue {

   static void runScript(ScriptEvent event) {
      ScriptEvent previous = ScriptState.current;
      ScriptState.current = event;
      Object[] args = event.args;
      System.out.println("script " + args[0] + " widget " + (event.widget.id >> 16) + ":" + (event.widget.id & 65535) + " args " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
      ScriptState.current = previous;
   }
}
