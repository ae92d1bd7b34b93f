/**
 * Keeps the client's run state in one static field shared by all code.
 */
public class ClientConfig {

   // 1 while the client loads, 10 when it runs
   static int state;
}
