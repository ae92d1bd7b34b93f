/**
 * Carries one script run's widget and arguments.
 */
public class ScriptEvent {

   Widget widget;
   Object[] args;
}
