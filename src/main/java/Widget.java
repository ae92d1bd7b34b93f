/**
 * An interface widget. id is group << 16 | index. A created child has its parent's id and its
 * place in the parent's children as childIndex; a static widget has childIndex -1.
 */
public class Widget {

   int id;
   // 0 is a container
   int type;
   /**
    * Each child line grows this array by one, and the new child's childIndex is its slot in it.
    */
   Widget[] children;
   int childIndex = -1;
   // the script id, then its arguments
   Object[] loadListener;
   Object[] closeListener;
}
