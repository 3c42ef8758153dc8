/*
 * A Bukkit plugin that lets players draw trails and place cursor marks on in-game maps through one
 * "/map" command, and keeps a shared save layer per map as a PNG plus CSV pair under the data
 * folder. onEnable collects every method carrying MapCommand into a table keyed by its friendly
 * name. onCommand resolves the map, picks the subcommand, checks the required context bits and
 * permissions, then invokes the method reflectively with a fixed argument list. Each map gets one
 * MapTracker, cached by map id, that rewires the map's renderers. Drawing and saving are queued as
 * XRenderCallback requests on those layers. onEnable re-imports exported PNGs, and onDisable
 * exports them and detaches the layers.
 */
package com.github.braroza.xmarksthespot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.plugin.java.JavaPlugin;

public class Xmarksthespot extends JavaPlugin implements Listener {
  /**
   * Maps colour names to a base palette index, with aliases such as GREY/GRAY sharing one index. A
   * full palette byte is the index shifted left by two plus a brightness of 0 to 3, so each name
   * covers four shades.
   */
  public enum Colors {
    TRANSPARENT(0),
    GREEN(1),
    LIGHTGREEN(1),
    YELLOW(2),
    GRAY(3),
    GREY(3),
    RED(4),
    CYAN(5),
    DARKGREEN(7),
    WHITE(8),
    LIGHTGRAY(9),
    LIGHTGREY(9),
    BROWN(10),
    DARKGREY(11),
    DARKGRAY(11),
    BLUE(12),
    DARKBROWN(13);

    /**
     * The base palette index, before brightness is folded into the low two bits.
     */
    private byte value;
    Colors(int x) {
      this.value = (byte)x;
    }
    /**
     * Uses brightness 2, the same shade that "LIGHT" or "BRIGHT" selects in
     * getBrightnessFromString.
     */
    public byte getValue() {
      return getValue(2);
    }
    /**
     * Brightness above 3 is capped to 3 so it cannot spill into the index bits. Example: RED has
     * index 4 and brightness 2, so (4 << 2) + 2 = 18. BLUE has index 12 and brightness 3, giving
     * 51.
     */
    public byte getValue(int val) {
      if (val > 3)
        val = 3;
      return (byte) ((value << 2) + val);
    }
    /**
     * An unrecognised brightness word (-1 from the parser) falls back to 1, the same shade as an
     * empty or null word.
     */
    public byte getValue(String brightness) {
      int val = getBrightnessFromString(brightness);
      val = val < 0 ? 1 : val;
      return getValue(val);
    }
    /**
     * Case-insensitive. Null or empty gives 1, "DARK" gives 0, and "LIGHT" or "BRIGHT" gives 2.
     * Any other text gives -1, which callers treat as invalid or replace with a default.
     */
    public static int getBrightnessFromString(String brightness) {
      if (brightness == null || brightness.equals("")) {
        return 1;
      } else if (brightness.equalsIgnoreCase("DARK")) {
        return 0;
      } else if (brightness.equalsIgnoreCase("LIGHT") || brightness.equalsIgnoreCase("BRIGHT")) {
        return 2;
      } else {
        return -1;
      }
    }
    /**
     * Enum.valueOf needs the exact constant name, so "red" yields null here. Unknown names give
     * null rather than an exception.
     */
    public static Colors valueOrNull(String s) {
      try {
        return Colors.valueOf(s);
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
  }
  /**
   * One tracker per map id. Entries are created only by addOrGetTracker and are dropped all at
   * once in onDisable.
   */
  Map<Short, MapTracker> trackers = new HashMap<Short, MapTracker>();
  /**
   * Subcommand name to handler method, filled by reflection in onEnable and looked up by the
   * lower-cased first word after the optional map id.
   */
  Map<String, Method> commands = new HashMap<String, Method>();
  public void onEnable() {
    this.getServer().getPluginManager().registerEvents(this, this);
    // The same folder exportSaveLayer writes to, so maps saved in an earlier run are restored
    // here.
    File dir = new File(this.getDataFolder().getPath() + "/exported-maps");
    // Accepts only names made of digits plus ".png", so the id can be read straight from the name.
    // The CSV companions are read by importSaveLayer itself.
    String[] fileNames = dir.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.matches("^[0-9]+\\.png$");
      }
      
    });
    // File.list returns null when the folder does not exist yet, for example before any map has
    // been exported.
    if (fileNames != null) {
      for (String file : fileNames) {
        // For "17.png" the text before the dot is "17", so map id 17 is loaded and given a
        // tracker.
        short mapid = Short.parseShort(file.substring(0, file.indexOf(".")));
        MapTracker t = this.addOrGetTracker(getServer().getMap(mapid));
        // The image and cursors are not drawn here. The import is queued as a callback on the
        // tracker's save layer.
        t.importSaveLayer(this);
      }
    }
    this.getServer().getPluginManager().registerEvents(this, this);
    // getDeclaredMethods includes private methods, so private handlers are registered too. Two
    // methods with the same friendlyName would leave only the one seen last.
    for (Method m : this.getClass().getDeclaredMethods()) {
      if (m.isAnnotationPresent(MapCommand.class)) {
        commands.put(m.getAnnotation(MapCommand.class).friendlyName(),m);
      }
    }
  }
  
  /**
   * For each tracker, players are removed and the map's original base renderer is unwrapped before
   * the save layer export is queued. Only after that are the save and trail layers detached from
   * the map.
   */
  @Override
  public void onDisable() {
    for (MapTracker tracker : trackers.values()) {
      tracker.removeAll();
      tracker.removeBaseLayerWrapper();
      tracker.clearColors();
      tracker.exportSaveLayer(this);
      tracker.removeSaveLayer();
      tracker.removeUserLayer();
    }
    trackers.clear();
  }
  
  /**
   * Marks a handler for onCommand. require is a bit set combined with "|", where player (2) and
   * tracking (4) are checked before the call. The map bit (1) is not tested there, because
   * onCommand refuses every subcommand that has no map. permissionNode is the suffix used for the
   * "xmark." permission checks and the map lock key.
   */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  private @interface MapCommand {
    char map = 0x01;
    char player = 0x02;
    char tracking = 0x04;
    public String friendlyName();
    public char require() default map;
    public String permissionNode();
  }
  
  /**
   * All handlers share this parameter order because onCommand passes (player, map, tracker,
   * sender, remaining arguments) in exactly that order. Here the virtual-map refusal applies only
   * when no tracker exists yet. The player joins the shared trail renderer inactive and is then
   * switched on.
   */
  @MapCommand(friendlyName = "track", require = MapCommand.map|MapCommand.player, permissionNode = "track")
  public void startTracking(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    if (p == null) {
      sender.sendMessage("It would help if you were a player.");
      return;
    }
    if (mymap != null) {
      if (track == null && mymap.isVirtual()) {
        p.sendMessage("Actual maps only please.");
        return;
      }
      TrailRenderer r = addPlayerGetRenderer(mymap,p);
      if (r != null) { 
        if (!r.getActive(p)) {
          p.sendMessage(String.format("Now tracking map %d scale ", mymap.getId()) + mymap.getScale().name());
          r.setActive(p, true);
        } else {
          p.sendMessage(String.format("Already tracking map %d", mymap.getId()));
        }
      }
    } else {
      p.sendMessage("No map in hand.");
    }
  }
  
  /**
   * A missing tracker and a tracker without this player are reported differently. Only an active
   * player is switched off, and the player stays in the trail.
   */
  @MapCommand(friendlyName = "notrack", require = MapCommand.map|MapCommand.player, permissionNode = "track")
  private void stopTracking(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    if (p == null)
        return;
    if (mymap == null) {
      p.sendMessage("That's not a map!");
    } else if (track == null) {
      p.sendMessage("You are not being tracked on this map.");
    } else if (track.getActive(p)) { //will return false if trail is null
      track.setActive(p, false);
      p.sendMessage("Tracking stopped.");
    } else {
      p.sendMessage("Tracking already disabled.");
    }
  }
  
  /**
   * Requires a tracker, so track is never null when called from onCommand. A console sender clears
   * every player from the trail, while a player removes only their own entry. removePlayer
   * returning false means there was nothing to remove.
   */
  @MapCommand(friendlyName = "reset", require = MapCommand.tracking, permissionNode = "track")
  private void doReset(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> args) {
    if (p == null) {
      track.removeAll();
    } else {
      if (mymap == null) {
        p.sendMessage("That's not a map!");
      } else if (track == null) {
        p.sendMessage("You are not being tracked on this map.");
      } else if (!track.removePlayer(p)) {
        p.sendMessage("Nothing to reset.");
      }
    }
  }
  
  /**
   * Uses the default require, so the console may run it with explicit coordinates. A player's mark
   * goes onto that player's trail canvas, while a console mark goes onto the shared save layer.
   */
  @MapCommand(friendlyName = "mark", permissionNode = "track")
  private void makeMark(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> args) {
    final byte bx;
    final byte bz;
    if (args.hasNext()) {
      int x;
      int z;
      try {
        // Parsing as byte rejects anything outside -128..127 with NumberFormatException. A missing
        // second number raises NoSuchElementException, and both cases print the usage line.
        // Example: "/map mark 10 -20" places the cross at (10, -20).
        x = Byte.parseByte(args.next());
        z = Byte.parseByte(args.next());
      } catch (java.util.NoSuchElementException e) {
        Usage.usageMessage(sender, Usage.makeMarkCoords);
        return;
      } catch (java.lang.NumberFormatException e) {
        Usage.usageMessage(sender, Usage.makeMarkCoords);
        return;
      }
      track = this.addOrGetTracker(mymap);
      bx = (byte)x;
      bz = (byte)z;
    } else {
      int x;
      int z;
      if (p == null) {
        Usage.usageMessage(sender, Usage.makeMarkCoords);
        return;
      }
      // Without arguments the player's own position, converted to map cursor coordinates, is used.
      x = XMapUtil.getCursorX(mymap,p.getLocation());
      z = XMapUtil.getCursorZ(mymap,p.getLocation());
      // Cursor coordinates must fit in a byte. A player standing off the map edge gets no mark and
      // no message.
      if (x < -128 || z < -128 || x > 127 || z > 127) {
        return;
      }
      bx = (byte)x;
      bz = (byte)z;
    }
    final XRenderCallback request = new XRenderCallback() {
      @Override
      public void go(MapView map, MapCanvas canvas, Player p) {
        // Adds a white cross cursor with direction 4 at the chosen byte coordinates.
        canvas.getCursors().addCursor(bx, bz, (byte)4, (byte)MapCursor.Type.WHITE_CROSS.ordinal());
      }
      
    };
    if (p != null) {
      TrailRenderer xr = this.addPlayerGetRenderer(mymap, p);
      xr.requestPlayerAction(p, request);
    } else {
      MapTracker t = this.addOrGetTracker(mymap);
      t.getSaveLayer().requestAction(request);
    }
  }
  
  /**
   * Does nothing unless the player is already in this map's trail. The lookup runs inside the
   * render callback, so it uses the player's position at that moment. XMapUtil.getClosest is given
   * that position and 5.0, and a null result is reported as no nearby marker.
   */
  @MapCommand(friendlyName = "unmark", require = MapCommand.map|MapCommand.player, permissionNode = "track")
  private void removeMark(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    if (track != null && track.hasPlayer(p)) {
      track.getRenderer().requestPlayerAction(p, new XRenderCallback() {
        @Override
        public void go(MapView map,  MapCanvas canvas, Player p) {
          int x = XMapUtil.getCursorX(map, p.getLocation());
          int z = XMapUtil.getCursorZ(map, p.getLocation());
          MapCursor cursor = XMapUtil.getClosest(canvas.getCursors(), x, z, 5.0F);
          if (cursor == null) {
            p.sendMessage("Couldn't find a nearby marker, please move closer.");
          } else {
            canvas.getCursors().removeCursor(cursor);
          }
        }
      });
    }
  }
  
  /**
   * Two nested requests run here. The first runs on the requesting player's trail canvas and
   * captures it as source. That callback then queues a second one on the save layer, which copies
   * the source pixels and cursors onto the shared canvas.
   */
  @MapCommand(friendlyName = "save", require = MapCommand.map|MapCommand.player|MapCommand.tracking, permissionNode = "save")
  private void saveMap(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    if (track == null)
      return;
    TrailRenderer source = track.getRenderer();
    if (source == null) {
      sender.sendMessage("Nothing to save.");
      return;
    }
    XGlobalRenderer dest = track.getSaveLayer();
    if (dest == null) {
      return;
    }
    final Player requester = p;
    source.requestPlayerAction(p, new XRenderCallback(this) {
      public void go(MapView map, MapCanvas canvas, Player p) {
        final MapCanvas source = canvas;
        dest.requestAction(new XRenderCallback(this.caller) {
          @Override
          public void go(MapView map, MapCanvas canvas, Player p) {
            // copy only the drawn pixels onto the save layer
            for (int x = 0; x < 128; x++) {
              for (int z = 0; z < 128; z++) {
                // Values 0 to 3 are the four TRANSPARENT shades from Colors. Those pixels are
                // skipped, so the save layer keeps whatever it already had there.
                if (source.getPixel(x, z) >= 4) {
                  canvas.setPixel(x, z, source.getPixel(x, z));
                }
              }
            }
            MapCursorCollection mcc = source.getCursors();
            for (int i = 0; i < mcc.size(); i++) {
              XMapUtil.addCursor(canvas, mcc.getCursor(i));
            }
            // Removing the requester from the trail and writing the files happen in a task on the
            // server scheduler rather than inside the render callback.
            getServer().getScheduler().scheduleSyncDelayedTask(this.caller, new Runnable() {
              public void run() {
                caller.trackers.get(source.getMapView().getId()).removePlayer(requester);
                caller.trackers.get(source.getMapView().getId()).exportSaveLayer(caller);
              }
            }
            
            );
            requester.sendMessage("Saved successfully.");
          }
        });
      }
    });
  }
  
  /**
   * Returns null for a null or unknown colour name and for an unrecognised brightness word.
   * Example: ("red", "dark") gives RED index 4 with brightness 0, which is 16. ("red", null) uses
   * brightness 1 and gives 17.
   */
  private Byte getColorByString(String colorArg, String brightnessArg) {
    if (colorArg == null)
      return null;
    try {
      Colors color = Colors.valueOf(colorArg.toUpperCase());
      int brightness = Colors.getBrightnessFromString(brightnessArg);
      if (brightness == -1) {
        return null;
      } else {
        return color.getValue(brightness);
      }
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
  
  /**
   * Accepts either a raw palette number from -1 to 55 or a colour name with an optional brightness
   * word. The colour is stored per player name even when the player is not in the trail yet, and
   * addPlayer picks it up later.
   */
  @MapCommand(friendlyName = "color", require = MapCommand.map|MapCommand.player, permissionNode = "track")
  private void setColor(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> args) {
    if (!args.hasNext() || track == null) {
      Usage.usageMessage(sender, Usage.setColor);
      return;
    }
    String colorArg = args.next();
    Byte readColor = null;
    try {
      int number = Integer.parseInt(colorArg);
      // Numbers outside -1..55 are refused before the cast, so the cast never wraps.
      if (number > 55 || number < -1) {
        p.sendMessage("Invalid color.");
        return;
      }
      readColor = Byte.valueOf((byte)number);
    } catch (NumberFormatException e) {
      // not a number, try it as a color name
    }
    String brightnessArg = args.hasNext() ? args.next() : null;
    if (readColor == null) {
      // Both word orders are tried. For "bright blue", "bright" is not a colour name, so ("blue",
      // "bright") is tried next and gives (12 << 2) + 2 = 50.
      readColor = getColorByString(colorArg,brightnessArg);
      if (readColor == null) {
        readColor = getColorByString(brightnessArg,colorArg);
      }
    }
    if (readColor == null) {
      p.sendMessage("Unknown color: " + colorArg + " " + brightnessArg);
      return;
    }
    if (mymap == null) {
      return;
    }
    final byte color = readColor;
    track = this.addOrGetTracker(mymap);
    track.setColor(p, color);
    // A player not yet in the trail has no canvas to recolour, so only the stored colour changes.
    if (!track.hasPlayer(p))
      return;
    track.setColor(p,color);
    track.getRenderer().requestPlayerAction(p, new XRenderCallback() {
      @Override
      public void go(MapView map, MapCanvas canvas, Player p) {
        for (int x = 0; x < 128; x++) {
          for (int z = 0; z < 128; z++) {
            // Every non-transparent pixel (value above 3) on the player's trail canvas is
            // repainted, so the existing trail takes the new colour.
            if (canvas.getPixel(x, z) > 3) {
              canvas.setPixel(x, z,color);
            }
          }
        }
      }
    });
  }
  
  /**
   * Creates the tracker if needed, then reloads that map's exported PNG and CSV onto its save
   * layer.
   */
  @MapCommand(friendlyName = "import", permissionNode = "debug")
  private void importSave(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> args) {
    if (mymap == null)
      return;
    track = addOrGetTracker(mymap);
    track.importSaveLayer(this);
  }
  
  @MapCommand(friendlyName = "export", permissionNode = "debug")
  private void exportSave(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> args) {
    if (track != null)
      track.exportSaveLayer(this);
  }
  @MapCommand(friendlyName = "setscale", permissionNode = "debug")
  private void setMapScale(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    // Scale names are matched after upper-casing, and an unknown name is reported back to the
    // sender.
    if (mymap != null && argIter.hasNext()) {
      String arg = "";
      try {
        arg = argIter.next();
        mymap.setScale(MapView.Scale.valueOf(arg.toUpperCase()));
      } catch (IllegalArgumentException e) {
        sender.sendMessage("No such value: " + arg);
      } catch (NullPointerException e) {
        sender.sendMessage("No such value: " + arg);
      }
      
    }
  }
  
  /**
   * Only the second word "save" has an effect. It wipes the save layer canvas and deletes the
   * exported files for this map.
   */
  @MapCommand(friendlyName = "delete", require = MapCommand.map|MapCommand.tracking, permissionNode = "save")
  private void deleteSaveMain(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    if (!argIter.hasNext()) {
      return;
    }
    String cmd = argIter.next();
    if (cmd.equalsIgnoreCase("save")) {
      if (track != null)
        track.clearSave(this);
    }
  }
  /**
   * Writes the lock for "track" or "save" into the config. When "track" is locked, players
   * currently tracked who now fail the silent permission check are dropped. Players not online
   * (getPlayerExact null) keep their entry.
   */
  @MapCommand(friendlyName = "lock", require = MapCommand.map, permissionNode = "admin")
  private void lockMap(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    String s = argIter.hasNext() ? argIter.next() : null;
    if (s == null || !setMapLocking(mymap.getId(),s,true)) {
      Usage.usageMessage(sender, Usage.lockArgs);
    } else {
      if (s.equalsIgnoreCase("track") && track != null) {
        String[] players = track.getPlayerNames();
        if (players != null) {
          for (String player : players) {
            Player tracked = getServer().getPlayerExact(player);
            if (tracked != null && !checkPermissions(tracked,mymap,"track")) {
              track.removePlayer(player);
            }
          }
        }
      }
      sender.sendMessage("Successfully locked " + s + " permissions on map " + mymap.getId());
    }
  }
  
  /**
   * Clears the lock flag in the config. Players already removed by a lock are not added back.
   */
  @MapCommand(friendlyName = "unlock", require = MapCommand.map, permissionNode = "admin")
  private void unlockMap(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    String s = argIter.hasNext() ? argIter.next() : null;
    if (s == null || !setMapLocking(mymap.getId(),s,false)) {
      Usage.usageMessage(sender, Usage.lockArgs);
    } else {
      sender.sendMessage("Successfully unlocked " + s + " permissions on map " + mymap.getId());
    }
  }
  
  /**
   * Starts a repeating task that flies the player over a grid covering this map.
   */
  @MapCommand(friendlyName = "survey", require = MapCommand.map|MapCommand.player, permissionNode = "debug")
  private void fillmap(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    LocationRunnable lr = new LocationRunnable(mymap,p);
    lr.schedule();
  }
  
  /**
   * Walks a grid in map pixel coordinates from -64 to 64 in steps of drawRadius and teleports the
   * player to each matching world position. It forces creative flight during the walk, then
   * restores the saved flight state, game mode and starting location. Example: if getRatio gives
   * 2, then drawRadius is 64. Both x and z visit -64, 0 and 64, which makes nine teleports at
   * world offsets -128, 0 and 128 from the centre, and the tenth run ends the task.
   */
  private class LocationRunnable implements Runnable {
    private int scaleSize;
    private int drawRadius;
    private Player p;
    private int mapCenterX;
    private int mapCenterZ;
    private int x;
    private int z;
    private Location location;
    private Location oldLocation;
    private int taskId;
    private GameMode oldGameMode;
    private boolean wasFlying;
    
    public LocationRunnable(MapView mymap, Player p) {
      scaleSize = XMapUtil.getRatio(mymap.getScale());
      mapCenterX = mymap.getCenterX();
      mapCenterZ = mymap.getCenterZ();
      drawRadius = 128 / scaleSize;
      this.p = p;
      this.oldGameMode = p.getGameMode();
      this.wasFlying = p.isFlying();
      initX();
      initZ();
      location = p.getLocation();
      location.setY(-4);
      location.setWorld(mymap.getWorld());
      oldLocation = p.getLocation();
    }
    
    private void initX() {
      x = -64;
    }
    
    private void initZ() {
      z = -64;
    }
    
    @Override
    public void run() {
      p.setGameMode(GameMode.CREATIVE);
      p.setFlying(true);
      // When a row passes the right edge, z moves down one step and x returns to -64.
      if (x > 64) {
        z += drawRadius;
        initX();
      }
      if (z > 64) {
        getServer().getScheduler().cancelTask(taskId);
        p.setFlying(wasFlying);
        p.teleport(oldLocation);
        p.setGameMode(oldGameMode);
      } else {
        // Copies the player's current location into the reused object. Height, world and facing
        // follow the player, and only X and Z are replaced.
        p.getLocation(location);
        location.setX(x * scaleSize + mapCenterX);
        location.setZ(z * scaleSize + mapCenterZ);
        p.teleport(location);
        x += drawRadius;
      }
    }
    public void schedule() {
      // Runs every 16 ticks with no initial delay. The task id is kept so run can cancel itself.
      taskId = getServer().getScheduler().scheduleSyncRepeatingTask(Xmarksthespot.this, this, 0, 16);
    }
  }
  
  /**
   * Only "track" and "save" (any case) are lockable. The flag is stored at
   * "map-protection.<id>.<node>" and written to disk immediately. Any other word returns false so
   * callers can show usage.
   */
  private boolean setMapLocking(int mapid, String node, boolean state) {
    node = node.toLowerCase();
    if (node.equals("track") || node.equals("save")) {
      this.getConfig().set("map-protection." + mapid + "." + node,state);
      saveConfig();
      return true;
    }
    return false; 
  }
  
  /**
   * Replaces the held item with one map item whose durability is the given number, which getMap
   * reads back as the map id.
   */
  @MapCommand(friendlyName = "setid", require = MapCommand.map|MapCommand.player, permissionNode = "debug")
  public void setMapId(Player p, MapView mymap, MapTracker track, CommandSender sender, ListIterator<String> argIter) {
    if (!argIter.hasNext()) {
      Usage.errorMessage(sender, "Please specify a new ID.");
      return;
    }
    
    p.setItemInHand(new ItemStack(Material.MAP,1,Short.parseShort(argIter.next())));
  }
    
  /**
   * Syntax is "/map [id] <subcommand> [args]". A numeric first word selects that map instead of
   * the held one, so "/map 5 track" and "/map track" while holding map 5 act alike. Returning
   * false makes Bukkit show the command's usage text.
   */
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    if (!cmd.getName().toLowerCase().equalsIgnoreCase("map")) {
      sender.sendMessage("Commands must start with 'map', yours started with " + cmd.getName());
      return true;
    }
    if (args.length == 0) {
      return false;
    }
    ListIterator<String> argIter = Arrays.asList(args).listIterator();
    Player p = (sender instanceof Player) ? (Player)sender : null;
    MapView tempmap = (p != null) ? this.getMapInHand(p) : null;
    try {
      short mapid = Short.parseShort(argIter.next());
      tempmap = getServer().getMap(mapid);
    } catch (java.lang.NumberFormatException e) {
      // The first word was not a map id, so the iterator steps back and that word is read as the
      // subcommand.
      argIter.previous();
    }
    final MapView mymap = tempmap;
    if (mymap == null) {
      Usage.usageMessage(sender,Usage.noMap);
      return true;
    }
    // Looked up but not created, so a null tracker tells the handler and the tracking check that
    // nothing exists for this map yet.
    MapTracker track = this.trackers.get(mymap.getId());
    if (!argIter.hasNext()) {
      return false;
    }
    String subcommand = argIter.next().toLowerCase();
    Method call = this.commands.get(subcommand);
    if (call == null) {
      sender.sendMessage("Argument not recognized: " + subcommand);
      return true;
    }
    MapCommand anno = call.getAnnotation(MapCommand.class);
    if ((anno.require() & MapCommand.player) != 0 && p == null) {
      Usage.errorMessage(sender, Usage.playerOnlyCommand);
      return true;
    }
    if ((anno.require() & MapCommand.tracking) != 0 && track == null) {
      Usage.errorMessage(sender, Usage.noTracker);
      return true;
    }
    if (this.checkPermissionsAndComplain(sender, mymap, anno.permissionNode())) {
      try {
        // The argument order must match the handler signature. IllegalArgumentException would be
        // raised for a handler declared with other parameters.
        call.invoke(this, p, mymap, track, sender, argIter);
      } catch (IllegalArgumentException e) {
        //Should really never happen.
        this.getLogger().severe("Unable to call method " + call.getName() + ".  This should never happen.");
      } catch (IllegalAccessException e) {//Same here
        this.getLogger().severe("Unable to call method " + call.getName() + ".  This should never happen.");
      } catch (SecurityException e) {//And here
        this.getLogger().severe("Unable to call method " + call.getName() + ".  This should never happen.");
      } catch (InvocationTargetException e) {//Would cause some issues, always should show up in the log.
        this.getLogger().severe("Error in called method " + call.getName() + ":");
        // InvocationTargetException wraps the handler's own exception, so its type and message are
        // logged from the wrapped cause.
        this.getLogger().severe(e.getTargetException().getClass() + ": " + e.getCause().getMessage());
        e.getCause().printStackTrace();
      }
    }
    return true;
  }
  
  /**
   * A map item's durability is its map id. Anything other than a MAP item gives null.
   */
  private MapView getMap(ItemStack item) {
    if (item == null) {
      return null;
    } else if (item.getType() != Material.MAP) {
      return null;
    } else {
      return this.getServer().getMap(item.getDurability());
    }
  }
  
  private MapView getMapInHand(Player p) {
    if (p == null) {
      return null;
    } else {
      return getMap(p.getItemInHand());
    }
  }
  
  /**
   * Players not yet on the trail are added inactive. All players of one map share a single
   * renderer, so the existing one is returned for known players.
   */
  private TrailRenderer addPlayerGetRenderer(MapView m, Player p) {
    MapTracker track = this.addOrGetTracker(m);
    if (!track.hasPlayer(p)) {
      return track.addPlayer(p,false);
    } else {
      return track.getRenderer();
    }
  }
  
  /**
   * Creating a tracker rewires the map's renderers, so it must happen once per map id. The tracker
   * is cached in trackers.
   */
  private MapTracker addOrGetTracker(MapView m) {
    MapTracker track = this.trackers.get(m.getId());
    if (track == null) {
      track = new MapTracker(m);
      trackers.put(m.getId(), track);
    }
    return track;
  }
  
  /**
   * Per-map node, for example "xmark.map5.track" for map 5 and node "track".
   */
  private boolean checkPermissionForMap(CommandSender sender, int mapid, String s) {
    if (sender.hasPermission("xmark.map" + mapid + "." + s))
        return true;
    return false;
  }
  
  private boolean checkPermissionForAction(CommandSender sender, String s) {
    if (sender.hasPermission("xmark." + s))
        return true;
    return false;
  }
  
  /**
   * A map with no config entry reads as false, and so counts as unlocked.
   */
  private boolean checkMapIsUnlocked(int mapid, String s) {
    if (!this.getConfig().getBoolean("map-protection." + mapid + "." + s))
        return true;
    return false;
  }
  
  /**
   * An empty node always passes. A per-map permission passes even on a locked map. The general
   * "xmark.<node>" permission passes only while the map is unlocked. Each refusal sends the sender
   * a reason.
   */
  private boolean checkPermissionsAndComplain(CommandSender sender,MapView m, String s) {
    if (s == null || s.equals(""))
        return true;
    if (this.checkPermissionForMap(sender, m.getId(), s)) {
        return true;
    }
    if (this.checkPermissionForAction(sender, s)) {
        if (this.checkMapIsUnlocked(m.getId(), s)) { 
          return true; 
        } else {
          Usage.errorMessage(sender,Usage.mapIsLocked);
        }
    } else {
      Usage.errorMessage(sender, Usage.noPermission);
    }
    return false;
  }
  
  /**
   * Same decision as checkPermissionsAndComplain, but without messages, so lockMap can test other
   * players quietly.
   */
  private boolean checkPermissions(CommandSender sender,MapView m, String s) {
    if (s == null || s.equals(""))
        return true;
    if (this.checkPermissionForMap(sender, m.getId(), s)) {
        return true;
    }
    if (this.checkPermissionForAction(sender, s)) {
        if (this.checkMapIsUnlocked(m.getId(), s)) { 
          return true; 
        }
    }
    return false;
  }
  
  /**
   * Owns the renderer stack of one map: the original base renderer wrapped for pointer
   * highlighting at the bottom, the shared save layer above it, and a trail layer created lazily
   * on the first addPlayer. Because the trail layer starts as null, most methods check it first.
   * Colours are kept by player name so they persist before a player joins the trail.
   */
  class MapTracker {
    private MapView map;
    private Map<String,Byte> colors;
    private TrailRenderer allusers;
    private XRenderSave saveLayer;
    private XRenderWrapper baseLayer;
    
    public MapTracker(MapView map) {
      this.map = map;
      this.colors = new HashMap<String, Byte>();
      saveLayer = new XRenderSave();
      saveLayer.initialize(map);
      
      // Requires the map to have at least one renderer. The first one is taken out and re-added at
      // the bottom inside the wrapper, so the map's own picture still draws beneath the plugin
      // layers.
      MapRenderer oldbase = map.getRenderers().get(0);
      map.removeRenderer(oldbase);
      baseLayer = new PointerHighlightRenderer(oldbase,false, MapCursor.Type.RED_POINTER,this);
      
      XMapUtil.addBottomRenderer(map, baseLayer);
      map.addRenderer(saveLayer);
    }
    
    /**
     * The first call creates the single trail renderer, using this player's active flag and stored
     * colour. Every later player is added to that same renderer.
     */
    public TrailRenderer addPlayer(Player p, Boolean isActive) {
      if (allusers == null) {
        TrailRenderer r = new TrailRenderer(isActive,colors.get(p.getName()));
        r.initialize(map);
        map.addRenderer(r);
        allusers = r;
      }
      allusers.addPlayer(p, isActive, colors.get(p.getName()));
      return allusers;
    }
    
    public Boolean removePlayer(Player p) {
      return this.removePlayer(p.getName());
    }
    
    public Boolean removePlayer(String p) {
      if (allusers == null)
        return false;
      return allusers.removePlayer(p);
    }
    
    public TrailRenderer getRenderer() {
      return allusers;
    }

    public MapView getMap() {
      return map;
    }
    
    public Boolean setActive(Player p, Boolean active) {
      if (allusers == null)
        return false;
      return allusers.setActive(p,active);
    }
    
    public boolean getActive(Player p) {
      if (allusers == null)
        return false;
      return allusers.getActive(p);
    }

    public boolean hasPlayer(Player p) {
      if (allusers == null)
        return false;
      return allusers.hasPlayer(p);
    }

    public String[] getPlayerNames() {
      if (allusers == null)
        return null;
      return allusers.getPlayerNames();
    }

    public void removeAll() {
      if (allusers == null)
        return;
      allusers.removeAllPlayers();
    }

    public XRenderSave getSaveLayer() {
      return saveLayer;
    }

    /**
     * The wipe runs as a save layer callback. It empties the cursors and overwrites every pixel
     * with the same value, then removes the exported files.
     */
    public void clearSave(final Xmarksthespot caller) {
      saveLayer.requestAction(
          new XRenderCallback(caller) {

            @Override
            public void go(MapView map, MapCanvas canvas, Player p) {
              canvas.setCursors(new MapCursorCollection());
              for (int x = 0; x < 128; x++) {
                for (int y = 0; y < 128; y++) {
                  canvas.setPixel(x, y, (byte)-1);
                }
              }
              deleteSave(caller);
            }
      });
    }
    public void removeSaveLayer() {
      map.removeRenderer(saveLayer);
    }
    public void removeUserLayer() {
      map.removeRenderer(allusers);
    }

    public void setColor(Player p, Byte color) {
      colors.put(p.getName(),color);
      if (allusers != null)
        allusers.setColor(p,color);
    }

    public Byte getColor(Player p) {
      return colors.get(p.getName());
    }

    public void clearColors() {
      colors.clear();
    }

    public XRenderWrapper getBaseLayer() {
      return baseLayer;
    }

    /**
     * Reverses the constructor's wrapping by putting the original renderer back at the bottom of
     * the map.
     */
    public void removeBaseLayerWrapper() {
      map.removeRenderer(baseLayer);
      XMapUtil.addBottomRenderer(map, baseLayer.getRenderer());
    }

    /**
     * Reads every line of "<id>.csv" and the image "<id>.png" from the export folder. If either
     * file is missing or unreadable the canvas is left untouched. The reader is closed in finally
     * even when reading fails.
     */
    private void importSaveLayer(final Xmarksthespot caller) {
      saveLayer.requestAction(new XRenderCallback(caller) {

        @Override
        public void go(MapView map, MapCanvas canvas, Player p) {
          File dir = new File(this.caller.getDataFolder().getPath() + "/exported-maps");
          File mapfile = new File(dir.getPath() + String.format("/%d.png", map.getId()));
          File cursorfile = new File(dir.getPath() + String.format("/%d.csv", map.getId()));
          CanvasSave in;
          try {
            FileReader cursorfilereader = new FileReader(cursorfile);
            BufferedReader cursorReader = new BufferedReader(cursorfilereader);
            List<String> lines = new ArrayList<String>();
            try {
              String line;
              while ((line = cursorReader.readLine()) != null) {
                lines.add(line);
              }
            } finally {
              cursorfilereader.close();
            }
            in = new CanvasSave(ImageIO.read(mapfile), lines);
          } catch (FileNotFoundException e) {
            return;
          } catch (IOException e) {
            return;
          }
          in.exportCanvas(canvas);
        }
        
      });
    }

    /**
     * Creates the export folder if needed, then writes the canvas as "<id>.png" and its cursors as
     * "<id>.csv". These are the names onEnable and importSaveLayer look for. Write failures are
     * logged with the map id.
     */
    private void exportSaveLayer(final Xmarksthespot caller) {
      saveLayer.requestAction(new XRenderCallback(caller) {

        @Override
        public void go(MapView map, MapCanvas canvas, Player p) {
          
          CanvasSave save = new CanvasSave(canvas);
          File dir = getMapPath(caller);
          if (!dir.exists()) {
            dir.mkdirs();
          }
          File mapfile = getMapFile(dir, map);
          File cursorfile = getCursorFile(dir, map);
          try {
            ImageIO.write(save.getCanvas(),"png",mapfile);
            FileWriter cursorwriter = new FileWriter(cursorfile);
            try {
              cursorwriter.write(save.getCursorsAsCSV());
            } finally {
              cursorwriter.close();
            }
          } catch (IOException e) {
            caller.getLogger().severe("Unable to export map " + map.getId() + ": " + e.getMessage());
            return;
          }
        }
        
      });
    }
    
    /**
     * File.delete just returns false for a file that is not there, so a map with only one of the
     * two files is handled.
     */
    private void deleteSave(Xmarksthespot caller) {
      File dir = getMapPath(caller);
      if (!dir.exists())
          return;
      File mapfile = getMapFile(dir, map);
      File cursorfile = getCursorFile(dir, map);
      mapfile.delete();
      cursorfile.delete();
     }

    private File getCursorFile(File path, MapView map) {
      return new File(path.getPath() + String.format("/%d.csv", map.getId()));
    }

    private File getMapFile(File path, MapView map) {
      return new File(path.getPath() + String.format("/%d.png", map.getId()));
    }

    private File getMapPath(Xmarksthespot caller) {
      return new File(caller.getDataFolder().getPath() + "/exported-maps");
    }
    
  } 
  
  /**
   * Message texts for the command handlers. usageMessage adds the "Usage: /map " prefix, and
   * errorMessage sends the text unchanged.
   */
  private static class Usage {
    public static final String lockArgs = "[map] lock/unlock <track|save>";
    public static final String noTracker = "This command has nothing to act on, use /map mark or /map track first.";
    public static final String makeMarkCoords = "/map mark [x y]";
    public static final String playerOnlyCommand = "Sorry, this command can only be used by players.";
    public static final String noMap = "This command requires a map, either hold the one you want to use or give its number.";
    public static final String setColor = "setcolor [bright|dark] <color name>";
    public static final String mapIsLocked = "This map has been locked, and you don't have the permission to override it.";
    public static final String noPermission = "You don't have the permission to perform this command.";
    
    protected static void usageMessage(CommandSender p,String s) {
      p.sendMessage("Usage: /map " + s);
    }
    protected static void errorMessage(CommandSender p, String s) {
      p.sendMessage(s);
    }
  }

}
