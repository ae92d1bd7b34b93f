/*
 * Reads a line-based data file record by record into the global definition tables, tile grids,
 * widget groups and pending world records. Then it places tile heights and locs into the scene
 * relative to the lowest square corner, builds one SceneRegion per square, applies vars, refreshes
 * objects and runs the open groups' scripts with event 0. main prints every object and then calls
 * show, which redraws all squares in an AWT window forever, puts the objects under the mouse in
 * the title, and runs event 1 scripts on close. All state is static: load replaces the lists and
 * sets each time, but it only adds to the definition caches and GameContext.cache. show needs load
 * to have run first.
 */
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The start. It reads a data file into the scene, the collision map, the world map squares and the
 * interfaces, then shows the squares in a window. Run: client [data file] [zoom] [lowmem].
 */
public class client {

   static boolean lowMemory;
   // widget id to the WidgetRef of the interface opened inside it
   static HashMap subInterfaces = new HashMap();
   /**
    * Vars are indexed by id. load sets them only after the squares are built and before
    * refreshObjects, so the objects follow them. A var id of 2000 or more throws after parsing has
    * finished, so the error carries no line number.
    */
   static int[] vars = new int[2000];
   static SceneBuilder scene;
   /**
    * addLocation writes collision flags here. ClientTest expects a loc with clipType 1 at (2, 2)
    * to leave flag 1 there.
    */
   static MinimapListener collisionMap;
   /**
    * There is one SceneRegion for each square or chunk key, in HashSet iteration order.
    */
   static List squares;
   /**
    * Grown to the highest mapscene id plus one, and passed to every renderScene call. Ids without
    * a mapscene line stay null.
    */
   static TileRenderer[] mapScenes;
   /**
    * Holds numbers from highlight lines. MapSquareTest shows such a number can match either an
    * element id or a category.
    */
   static HashSet highlighted;
   /**
    * Holds numbers from hide lines. drawObjectsExcept leaves out tile objects whose category is
    * listed and spawned objects whose id is listed.
    */
   static HashSet hidden;
   /**
    * Lists groups from open lines. Their scripts run with event 0 at the end of load and with
    * event 1 when the window closes.
    */
   static List openGroups;
   // the neighbour of a square in each EdgeDirection, by id
   static final int[] neighbourX = new int[]{1, 1, -1, -1, 0, 0, 1, -1};
   static final int[] neighbourY = new int[]{-1, 0, 0, -1, -1, 1, 1, 1};

   public static void main(String[] args) throws Exception {
      lowMemory = args.length > 2 && args[2].equals("lowmem");
      // zoom is the number of pixels per square side. The default 256 gives 4 pixels per tile.
      int zoom = args.length > 1?Integer.parseInt(args[1]):256;
      // The caches are reset before load adds to them, because load never clears them itself.
      SceneRegion.resetCaches();
      SoftwareRasterizer.buildDefaultPalette(0.8D);
      // The palette and texture source must exist before load, since texture lines cast
      // textureSource to TextureLoader.
      SoftwareRasterizer.setTextureSource(new TextureLoader());
      // With no path given, the bundled /sample.map resource is read instead.
      load(args.length > 0?new FileReader(args[0]):new InputStreamReader(client.class.getResourceAsStream("/sample.map")));
      Iterator iterator = squares.iterator();

      while(iterator.hasNext()) {
         SceneRegion square = (SceneRegion)iterator.next();
         Iterator objects = square.getAllObjects().iterator();

         while(objects.hasNext()) {
            SceneObject obj = (SceneObject)objects.next();
            String label = obj.label == null?"-":obj.label.text;
            System.out.println("object " + obj.objectId + " " + label + " at " + obj.position.plane + "," + obj.position.x + "," + obj.position.y);
         }
      }

      // show never returns; the process ends only through the window's close handler.
      show(zoom);
   }

   // Reads the data file, then does what a game server would send once the map has loaded.
   static void load(Reader reader) throws Exception {
      // Every call starts fresh lists and sets, so a second load replaces the squares, icons and
      // groups of the first.
      scene = new SceneBuilder();
      collisionMap = new MinimapListener();
      squares = new ArrayList();
      mapScenes = new TileRenderer[0];
      highlighted = new HashSet();
      hidden = new HashSet();
      openGroups = new ArrayList();
      // The background colour defaults to 0 when there is no background line. Every square gets it
      // as its tint.
      int background = 0;
      // Keyed by squareX << 8 | squareY, the same key that show and the neighbour lookup use.
      HashMap templates = new HashMap();
      HashSet chunks = new HashSet();
      // Spawns are kept with world coordinates, and every square later gets the whole list.
      List spawns = new LinkedList();
      // Tiles and places are kept with world coordinates until every square is known and the base
      // corner can be found.
      List tiles = new ArrayList();
      List places = new ArrayList();
      List varValues = new ArrayList();
      // A tile or place line before any square or chunk line fails with a NullPointerException,
      // which is reported with its line number.
      TileGrid grid = null;
      int gridX = 0;
      int gridY = 0;
      BufferedReader in = new BufferedReader(reader);
      int lineNumber = 0;

      String line;
      while((line = in.readLine()) != null) {
         ++lineNumber;
         // Everything from # onward is dropped. A blank or comment-only line therefore splits into
         // a single empty word and matches case "".
         String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
         // Any failure in a record, such as a missing word, a bad number or an unknown field, is
         // rethrown below with its line number and text.
         try {
            switch(w[0]) {
            case "":
               break;
            case "background":
               // Integer.decode accepts 0x and # hexadecimal and reads a leading 0 as octal, so
               // 010 gives 8. The same applies to every number in the file.
               background = Integer.decode(w[1]);
               break;
            case "underlay":
               UnderlayTable.cache.put(Integer.decode(w[1]), new FloorDef(Integer.decode(w[2])));
               break;
            case "overlay":
               // An overlay takes its rgb from the third word, and any key=value words after that
               // set fields of the FloorDef.
               FloorDef overlay = new FloorDef(Integer.decode(w[2]));
               setFields(overlay, w, 3);
               FloorDefinitions.cache.put(Integer.decode(w[1]), overlay);
               break;
            case "texture":
               // The flag words may appear anywhere on the line. Any flag that is absent leaves
               // that property false.
               List flags = Arrays.asList(w);
               ((TextureLoader)SoftwareRasterizer.textureSource).add(Integer.decode(w[1]), Integer.decode(w[2]), flags.contains("perspective"), flags.contains("filtered"));
               break;
            case "sprite":
               // The words are id, width, height and fill colour. The sprite is solid, since fill
               // paints every pixel.
               ObjectDefinitions.sprites.put(Integer.decode(w[1]), fill(new Sprite(Integer.decode(w[2]), Integer.decode(w[3])), Integer.decode(w[4])));
               break;
            case "mapscene":
               int sceneId = Integer.decode(w[1]);
               // The array grows to exactly the new id plus one and never shrinks.
               if(sceneId >= mapScenes.length) {
                  mapScenes = Arrays.copyOf(mapScenes, sceneId + 1);
               }

               mapScenes[sceneId] = (TileRenderer)fill(new TileRenderer(Integer.decode(w[2]), Integer.decode(w[3])), Integer.decode(w[4]));
               break;
            case "element":
               ObjectDef element = new ObjectDef();
               element.id = Integer.decode(w[1]);
               setFields(element, w, 2);
               ObjectDefinitions.cache.put(element.id, element);
               break;
            case "loc":
               LocDef loc = new LocDef();
               setFields(loc, w, 2);
               LocDefinitions.cache.put(Integer.decode(w[1]), loc);
               break;
            case "square":
               gridX = Integer.decode(w[1]);
               gridY = Integer.decode(w[2]);
               // The new grid becomes the target of the following tile and place lines until the
               // next square or chunk line. Each template has 4 planes.
               grid = new RegionTemplate(4, Integer.decode(w[3]), Integer.decode(w[4]), Integer.decode(w[5]));
               // For example, square 50 50 gives the key 50 << 8 | 50 = 12850.
               templates.put(gridX << 8 | gridY, grid);
               break;
            case "chunk":
               gridX = Integer.decode(w[1]);
               gridY = Integer.decode(w[2]);
               grid = new MapRegion(4, gridX, gridY, Integer.decode(w[3]), Integer.decode(w[4]), Integer.decode(w[5]), Integer.decode(w[6]), Integer.decode(w[7]), Integer.decode(w[8]), Integer.decode(w[9]));
               // Chunks are stored only in the set. Each one later joins the square that its
               // getRegionX and getRegionY name.
               chunks.add(grid);
               break;
            case "tile":
               int plane = Integer.decode(w[1]);
               int x = Integer.decode(w[2]);
               int y = Integer.decode(w[3]);
               // Adding one turns floor id 0 into the stored value 1, because a stored 0 means no
               // floor; a file id of -1 is stored as 0.
               grid.underlays[plane][x][y] = (short)(Integer.decode(w[4]) + 1);
               grid.overlays[plane][x][y] = (short)(Integer.decode(w[5]) + 1);
               // The shape and rotation words are optional and default to 0.
               grid.overlayShapes[plane][x][y] = (byte)(w.length > 6?Integer.decode(w[6]):0);
               grid.overlayRotations[plane][x][y] = (byte)(w.length > 7?Integer.decode(w[7]):0);
               // heights and settings go to the scene once its corner is known
               tiles.add(new int[]{plane, gridX * 64 + x, gridY * 64 + y, w.length > 8?Integer.decode(w[8]):0, w.length > 9?Integer.decode(w[9]):0});
               break;
            case "place":
               plane = Integer.decode(w[1]);
               x = Integer.decode(w[2]);
               y = Integer.decode(w[3]);
               TileEntry[] entries = grid.objects[plane][x][y];
               // A tile with no entries gets a one-entry array. Otherwise the array grows by one,
               // so entries keep file order.
               entries = entries == null?new TileEntry[1]:Arrays.copyOf(entries, entries.length + 1);
               entries[entries.length - 1] = new TileEntry(Integer.decode(w[4]), Integer.decode(w[5]), Integer.decode(w[6]));
               grid.objects[plane][x][y] = entries;
               // The world record keeps the words in file order: plane, x, y, id, type and
               // rotation.
               places.add(new int[]{plane, gridX * 64 + x, gridY * 64 + y, Integer.decode(w[4]), Integer.decode(w[5]), Integer.decode(w[6])});
               break;
            case "spawn":
               // The words are element id, plane, x and y, in world coordinates.
               spawns.add(new SpawnRecord(Integer.decode(w[1]), new Position3D(Integer.decode(w[2]), Integer.decode(w[3]), Integer.decode(w[4]))));
               break;
            case "var":
               varValues.add(new int[]{Integer.decode(w[1]), Integer.decode(w[2])});
               break;
            case "highlight":
               highlighted.add(Integer.decode(w[1]));
               break;
            case "hide":
               hidden.add(Integer.decode(w[1]));
               break;
            case "widget":
            case "child":
               // Both record kinds read group, index and type, followed by key=value words whose
               // keys gain the Listener suffix.
               int group = Integer.decode(w[1]);
               int index = Integer.decode(w[2]);
               Widget widget = new Widget();
               widget.type = Integer.decode(w[3]);
               // For example, group 300 with index 0 gives 300 << 16 = 19660800.
               widget.id = group << 16 | index;

               for(int i = 4; i < w.length; ++i) {
                  String[] kv = w[i].split("=", 2);
                  // For example, load=1,2,x sets loadListener to {1, 2, "x"}.
                  setField(widget, kv[0] + "Listener", kv[1]);
               }

               Widget[] widgets = (Widget[])GameContext.cache.get(group);
               if(w[0].equals("child")) {
                  // For a child line, index names the parent within its group. That parent must
                  // come from an earlier widget line; otherwise the null group array or a missing
                  // slot makes the line fail.
                  Widget parent = widgets[index];
                  // Each child grows its parent's array by one and takes the new last slot as its
                  // childIndex.
                  parent.children = parent.children == null?new Widget[1]:Arrays.copyOf(parent.children, parent.children.length + 1);
                  widget.childIndex = parent.children.length - 1;
                  parent.children[widget.childIndex] = widget;
               } else {
                  // The group array grows to fit the index but never shrinks, and a repeated index
                  // replaces the widget. It is put back into the cache because copyOf returns a
                  // new array.
                  widgets = widgets == null?new Widget[index + 1]:Arrays.copyOf(widgets, Math.max(widgets.length, index + 1));
                  widgets[index] = widget;
                  GameContext.cache.put(group, widgets);
               }
               break;
            case "sub":
               // The key uses the same group << 16 | index packing as a widget id.
               subInterfaces.put(Integer.decode(w[1]) << 16 | Integer.decode(w[2]), new WidgetRef(Integer.decode(w[3])));
               break;
            case "open":
               openGroups.add(Integer.decode(w[1]));
               break;
            default:
               // The message is replaced by the line-numbered one below, so ClientTest checks only
               // its prefix.
               throw new IllegalArgumentException("unknown record");
            }
         } catch(Exception e) {
            throw new IllegalArgumentException("line " + lineNumber + ": " + line + " (" + e + ")", e);
         }
      }

      // The scene's tile (0,0) is the south-west corner of the lowest, westmost square.
      int baseX = Integer.MAX_VALUE;
      int baseY = Integer.MAX_VALUE;
      // The keys come from the template squares plus the square of each chunk, so a square with
      // several chunks appears only once.
      HashSet keys = new HashSet(templates.keySet());
      Iterator iterator = chunks.iterator();

      while(iterator.hasNext()) {
         MapRegion region = (MapRegion)iterator.next();
         keys.add(region.getRegionX() << 8 | region.getRegionY());
      }

      iterator = keys.iterator();

      while(iterator.hasNext()) {
         int key = (Integer)iterator.next();
         // The minimum is taken on each axis separately, so the base corner need not be a real
         // square. For example, squares (50, 51) and (51, 50) give base (50, 50).
         baseX = Math.min(baseX, key >> 8);
         baseY = Math.min(baseY, key & 255);
      }

      // tiles (5 values) before places (6), since addLocation reads their heights and settings
      tiles.addAll(places);
      iterator = tiles.iterator();

      while(iterator.hasNext()) {
         int[] p = (int[])iterator.next();
         // These are scene coordinates relative to the base corner. For example, world 3201 with
         // base 50 gives 3201 - 3200 = 1.
         int x = p[1] - baseX * 64;
         int y = p[2] - baseY * 64;
         // Only records inside the 104x104 scene from the base corner are applied. Any others are
         // skipped without an error.
         if(x >= 0 && y >= 0 && x < 104 && y < 104) {
            // Tile records hold 5 values and place records hold 6, so length alone tells them
            // apart.
            if(p.length == 5) {
               SceneData.tileHeights[p[0]][x][y] = p[3];
               SceneData.tileSettings[p[0]][x][y] = (byte)p[4];
            } else {
               // addLocation takes the id, then the rotation, then the type, so the record's last
               // two values are passed in swapped order.
               SceneRegion.addLocation(p[0], x, y, p[3], p[5], p[4], scene, collisionMap);
            }
         }
      }

      HashMap fonts = new HashMap();
      // These three fonts are shared by every square and keyed by SpriteKey for labels.
      fonts.put(SpriteKey.SMALL, new Font(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11)));
      fonts.put(SpriteKey.MEDIUM, new Font(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 13)));
      fonts.put(SpriteKey.LARGE, new Font(new java.awt.Font("Dialog", java.awt.Font.BOLD, 16)));
      iterator = keys.iterator();

      while(iterator.hasNext()) {
         int key = (Integer)iterator.next();
         // The background colour is passed as the square's tint, which fills tiles without floors
         // and is used for magenta overlays.
         SceneRegion square = new SceneRegion(key >> 8, key & 255, background, fonts);
         // A key that has a template builds from it. Any other key came from chunks, and the
         // square takes whichever chunks are its own from the whole set.
         if(templates.containsKey(key)) {
            square.setRegion((RegionTemplate)templates.get(key), spawns);
         } else {
            square.setRegionObjects(chunks, spawns);
         }

         squares.add(square);
      }

      iterator = varValues.iterator();

      while(iterator.hasNext()) {
         int[] v = (int[])iterator.next();
         // Vars are applied only now, after the squares are built and before refreshObjects, which
         // reads them.
         vars[v[0]] = v[1];
      }

      iterator = squares.iterator();

      // refreshObjects runs here so that objects from transforming locs match the var values just
      // set.
      while(iterator.hasNext()) {
         ((SceneRegion)iterator.next()).refreshObjects();
      }

      iterator = openGroups.iterator();

      while(iterator.hasNext()) {
         // Event 0 is passed at load time. ClientTest expects this to print the script line for a
         // widget's load listener.
         ObjectUpdater.runGroupScripts((Integer)iterator.next(), 0);
      }

      // ClientTest checks that a successful load ends with state 10.
      ClientConfig.state = 10;
   }

   // Sets the fields named by the key=value words from index first on.
   static void setFields(Object target, String[] words, int first) throws Exception {
      // Every word from first onward must contain =, or kv[1] throws. The split limit of 2 keeps
      // any later = inside the value.
      for(int i = first; i < words.length; ++i) {
         String[] kv = words[i].split("=", 2);
         setField(target, kv[0], kv[1]);
      }

   }

   static void setField(Object target, String name, String value) throws Exception {
      // getDeclaredField finds only fields declared on the target's own class, and an unknown name
      // throws NoSuchFieldException.
      Field field = target.getClass().getDeclaredField(name);
      Class type = field.getType();
      if(type == int.class) {
         field.setInt(target, Integer.decode(value));
      } else if(type == boolean.class) {
         // Boolean.parseBoolean gives true only for "true" in any case. Any other text gives
         // false.
         field.setBoolean(target, Boolean.parseBoolean(value));
      } else if(type == String.class) {
         // Underscores stand in for spaces because words are split on whitespace. For example,
         // Old_bank becomes "Old bank".
         field.set(target, value.replace('_', ' '));
      } else if(type.isEnum()) {
         // The number is an ordinal into the enum's constants. For example, horizontalAlignment=2
         // picks the third constant.
         field.set(target, type.getEnumConstants()[Integer.decode(value)]);
      } else {
         // Any other field type is treated as an array, and the value is split on commas.
         String[] items = value.split(",");
         Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), items.length);

         for(int i = 0; i < items.length; ++i) {
            // an Object[] listener holds numbers as Integers and anything else as a String
            Object item = type == int[].class || items[i].matches("-?\\d+")?(Object)Integer.decode(items[i]):items[i];
            java.lang.reflect.Array.set(array, i, item);
         }

         field.set(target, array);
      }

   }

   /**
    * Every pixel is set to the same colour, and the sprite is returned so the result can be stored
    * straight away.
    */
   static Sprite fill(Sprite sprite, int rgb) {
      Arrays.fill(sprite.pixels, rgb);
      return sprite;
   }

   // Shows the squares, north up, in a window that repaints about every 20 ms.
   static void show(int zoom) throws Exception {
      // These bounds in square coordinates fix the canvas size and each square's place on it.
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      // Keyed like load's templates, by mapX << 8 | mapY.
      HashMap byKey = new HashMap();
      Iterator iterator = squares.iterator();

      while(iterator.hasNext()) {
         SceneRegion square = (SceneRegion)iterator.next();
         byKey.put(square.mapX << 8 | square.mapY, square);
         minX = Math.min(minX, square.mapX);
         minY = Math.min(minY, square.mapY);
         maxX = Math.max(maxX, square.mapX);
         maxY = Math.max(maxY, square.mapY);
      }

      // Each row is indexed by EdgeDirection.getIndex(), and a missing neighbour is left null.
      SceneRegion[][] neighbours = new SceneRegion[squares.size()][8];

      for(int i = 0; i < squares.size(); ++i) {
         SceneRegion square = (SceneRegion)squares.get(i);
         EdgeDirection[] directions = EdgeDirection.values();

         for(int d = 0; d < directions.length; ++d) {
            int id = directions[d].id;
            // The sums bind before the shift. For example, square (50, 50) with id 0 looks up (51,
            // 49), which is 51 << 8 | 49.
            neighbours[i][directions[d].getIndex()] = (SceneRegion)byKey.get(square.mapX + neighbourX[id] << 8 | square.mapY + neighbourY[id]);
         }
      }

      // The canvas spans the whole bounding box of the squares. Places with no square stay black,
      // because each frame clears the buffer to 0.
      int width = (maxX - minX + 1) * zoom;
      int height = (maxY - minY + 1) * zoom;
      BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      // pixels is the image's own buffer, so anything drawn into the raster shows up when the
      // image is drawn.
      int[] pixels = ((DataBufferInt)screen.getRaster().getDataBuffer()).getData();
      Frame frame = new Frame("map");
      Canvas canvas = new Canvas();
      canvas.setSize(width, height);
      frame.add(canvas);
      frame.pack();
      frame.setResizable(false);
      final int left = minX;
      // top is the largest mapY, because north is drawn at the top.
      final int top = maxY;
      canvas.addMouseMotionListener(new MouseMotionAdapter() {
         public void mouseMoved(MouseEvent e) {
            StringBuilder title = new StringBuilder("map");
            Iterator iterator = client.squares.iterator();

            while(iterator.hasNext()) {
               SceneRegion square = (SceneRegion)iterator.next();
               // Each square tests the mouse against its own screen origin, so the title lists the
               // hits from every square.
               Iterator found = square.getObjectsAt((square.mapX - left) * zoom, (top - square.mapY) * zoom, zoom, e.getX(), e.getY()).iterator();

               while(found.hasNext()) {
                  SceneObject obj = (SceneObject)found.next();
                  title.append(" | ").append(obj.label == null?"#" + obj.objectId:obj.label.text);
               }
            }

            frame.setTitle(title.toString());
         }
      });
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            Iterator iterator = client.openGroups.iterator();

            while(iterator.hasNext()) {
               // Close scripts run with event 1 for every open group before the process exits.
               ObjectUpdater.runGroupScripts((Integer)iterator.next(), 1);
            }

            System.exit(0);
         }
      });
      frame.setVisible(true);
      TilePainter painter = new TilePainter();

      // cycle counts frames and drives the highlight blinking. With 20 ms sleeps, a 50-cycle
      // interval lasts about a second, and MapSquareTest expects the highlight in its first 25
      // cycles.
      for(int cycle = 0; ; ++cycle) {
         // The tile size is zoom / 64 but at least 1, so zoom 256 gives 4 pixels a tile.
         // MapSquareTest reads the result from SceneRegion.spriteCache under mapX << 8 | mapY |
         // tileSize << 16.
         for(int i = 0; i < squares.size(); ++i) {
            ((SceneRegion)squares.get(i)).renderScene(Math.max(1, zoom / 64), painter, neighbours[i], mapScenes);
         }

         // The raster is set after all renderScene calls, just before drawing onto the screen
         // buffer.
         Rasterizer.setRaster(pixels, width, height);
         Arrays.fill(pixels, 0);
         iterator = squares.iterator();

         while(iterator.hasNext()) {
            SceneRegion square = (SceneRegion)iterator.next();
            int x = (square.mapX - minX) * zoom;
            int y = (maxY - square.mapY) * zoom;
            // drawCachedImage scales the square's sprite to zoom pixels a side. MapSquareTest
            // shows 64 drawn one to one and 32 drawn as every second pixel.
            square.drawCachedImage(x, y, zoom);
            // Objects are drawn after the floor image, so their icons cover it.
            square.drawObjectsExcept(x, y, zoom, hidden);
            square.drawAllHighlights(highlighted, cycle, 50);
         }

         canvas.getGraphics().drawImage(screen, 0, 0, null);
         Thread.sleep(20L);
      }
   }
}
