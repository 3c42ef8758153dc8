/*
 * JUnit tests that drive the plugin through the Console host, one text line at a time: join, give,
 * move, tick, or a /map command from a player or the console. They check the messages printed, the
 * layered canvas a player sees, its cursors and the files written under the plugin's folder. Maps
 * are drawn only when a tick renders them, so pixel checks come after a "tick". Each test starts a
 * new console on an empty temporary folder, and restart() brings one back on the same folder to
 * test what the plugin keeps on disk.
 */
package com.github.braroza.xmarksthespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.bukkit.Console;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job of /map, run through the plugin as the stand-in console loads and drives it. */
public class XmarksthespotTest {
  /**
   * Each test gets its own empty root, so config.yml and exported maps never carry over from one
   * test to the next.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Gathers every message the console prints; the PrintStream built in start() autoflushes each
   * line into it.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private Console console;

  @Before
  public void start() throws Exception {
    // A new Console makes a new Server and a new plugin object, so players and maps start fresh,
    // while files under the folder stay.
    console = new Console(folder.getRoot(), new PrintStream(out, true));
    console.start();
  }

  private void restart() throws Exception {
    // onDisable must run before the new console starts, so the old plugin writes out what it
    // keeps; tests must join their players again after this.
    console.stop();
    start();
  }

  /** Runs the console lines and returns what they printed. */
  private String run(String... lines) throws IOException {
    // Clears the buffer so the result holds only what these lines printed.
    out.reset();
    for (String line : lines) {
      console.run(line);
    }
    return out.toString();
  }

  private Player player(String name) {
    // Returns null for a name that never joined or has quit.
    return console.server.getPlayerExact(name);
  }

  /** What the player's map shows. */
  private MapCanvas seen(String name) {
    // The held item's durability is the map id; the canvas seen stacks every layer, and -1 means
    // no layer painted that pixel.
    return console.server.getMap(player(name).getItemInHand().getDurability()).seenBy(player(name));
  }

  /**
   * Cursor positions run from -128 to 127, not pixel positions; a match on any layer is enough.
   */
  private static boolean shows(MapCanvas seen, int x, int y, MapCursor.Type type) {
    for (int i = 0; i < seen.getCursors().size(); i++) {
      MapCursor c = seen.getCursors().getCursor(i);
      if (c.getX() == x && c.getY() == y && c.getType() == type) {
        return true;
      }
    }
    return false;
  }

  private File exported(String file) {
    return new File(folder.getRoot(), "plugins/XMarksTheSpot/exported-maps/" + file);
  }

  @Test
  public void trackDrawsTrailAndRedPointerUntilNotrack() throws IOException {
    run("join p xmark.track", "give p 0");
    assertTrue(run("p map track").contains("[p] Now tracking map 0 scale NORMAL"));
    // At scale NORMAL a pixel covers 4 blocks from centre 64, so 40,-20 expects trail pixel 74,59.
    // The pointer lands at (int)(40/4*2+0.5)=20 and (int)(-20/4*2+0.5)=(int)-9.5=-9, since the
    // cast cuts toward zero.
    run("move p 40 -20", "tick");
    assertEquals(0x10, seen("p").getPixel(74, 59));
    assertTrue(shows(seen("p"), 20, -9, MapCursor.Type.RED_POINTER));
    assertTrue(run("p map notrack", "move p 80 0", "tick").contains("Tracking stopped."));
    // 80,0 would be pixel 84,64, which stays unpainted once tracking has stopped; the server's own
    // white pointer still shows at 40,0.
    assertEquals(-1, seen("p").getPixel(84, 64));
    assertTrue(shows(seen("p"), 40, 0, MapCursor.Type.WHITE_POINTER));
  }

  @Test
  public void resetClearsTrailAndUntracksPlayerOrEveryoneFromConsole() throws IOException {
    run("join p xmark.track", "join q xmark.track", "give p 0", "give q 0", "p map track", "q map track", "tick");
    // Pixel 64,64 is the block at 0,0 where every player joins.
    assertEquals(0x10, seen("p").getPixel(64, 64));
    run("p map reset", "tick");
    assertEquals(-1, seen("p").getPixel(64, 64));
    assertTrue(run("p map reset").contains("Nothing to reset."));
    // The console names the map, so the reset reaches every tracker of map 0; q moves and ticks
    // afterwards and still leaves no trail.
    run("console map 0 reset", "move q 40 0", "tick");
    assertEquals(-1, seen("q").getPixel(74, 64));
    assertTrue(run("q map reset").contains("Nothing to reset."));
  }

  @Test
  public void markAndUnmarkNearest() throws IOException {
    // A bare mark uses the player's spot, 40,20 becoming cursor 20,10; the explicit x y pairs are
    // taken as cursor positions.
    run("join p xmark.track", "give p 0", "move p 40 20", "p map mark", "p map mark 3 4", "console map 0 mark -7 8", "tick");
    MapCanvas seen = seen("p");
    assertTrue(shows(seen, 20, 10, MapCursor.Type.WHITE_CROSS));
    assertTrue(shows(seen, 3, 4, MapCursor.Type.WHITE_CROSS));
    assertTrue(shows(seen, -7, 8, MapCursor.Type.WHITE_CROSS));
    assertTrue(run("p map mark 3").contains("Usage: /map /map mark [x y]"));
    assertTrue(run("p map mark 3 x").contains("Usage: /map /map mark [x y]"));
    // At 10,0, which is cursor 5,0, mark 3,4 is about 4.5 away, ahead of -7,8 at about 14.4 and
    // 20,10 at about 18, so unmark removes it.
    run("move p 10 0", "p map unmark", "tick");
    assertFalse(shows(seen("p"), 3, 4, MapCursor.Type.WHITE_CROSS));
    assertTrue(shows(seen("p"), 20, 10, MapCursor.Type.WHITE_CROSS));
    // -200,-200 is cursor -100,-100, far from every mark left.
    assertTrue(run("move p -200 -200", "p map unmark", "tick").contains("Couldn't find a nearby marker, please move closer."));
  }

  @Test
  public void colorByNumberOrNameRecoloursTrail() throws IOException {
    run("join p xmark.track", "give p 0");
    assertTrue(run("p map color red").contains("Usage: /map setcolor"));
    run("p map track", "tick", "p map color 20", "tick");
    assertEquals(20, seen("p").getPixel(64, 64));
    // A recolour repaints the whole trail, the old pixel at 64,64 as well as the new one at 74,64.
    run("p map color blue", "move p 40 0", "tick");
    assertEquals(49, seen("p").getPixel(64, 64));
    assertEquals(49, seen("p").getPixel(74, 64));
    // A colour name may take two words.
    run("p map color dark red", "tick");
    assertEquals(16, seen("p").getPixel(74, 64));
    assertTrue(run("p map color 99").contains("Invalid color."));
    assertTrue(run("p map color pink").contains("Unknown color: pink null"));
  }

  @Test
  public void saveLaysTrailOnLayerEveryHolderSees() throws IOException {
    run("join p xmark.track xmark.save", "join q", "give p 0", "give q 0", "p map track", "tick");
    // The save finishes over later ticks, so three ticks run before anything is checked.
    assertTrue(run("p map save", "tick 3").contains("[p] Saved successfully."));
    // q never tracked, yet sees the saved trail.
    assertEquals(0x10, seen("q").getPixel(64, 64));
    assertTrue(exported("0.png").exists());
    assertTrue(exported("0.csv").exists());
    // After the save, p has no trail of its own left to reset.
    assertTrue(run("p map reset").contains("Nothing to reset."));
  }

  @Test
  public void exportedSaveComesBackAtStartAndOnImport() throws Exception {
    run("join p xmark.track xmark.save xmark.debug", "give p 0", "p map track", "p map color 29", "move p 40 0", "tick",
        "p map save", "console map 0 mark -7 8", "tick 3", "console map 0 mark 9 9", "p map export", "tick");
    restart();
    run("join q", "give q 0", "tick");
    MapCanvas seen = seen("q");
    assertEquals(29, seen.getPixel(74, 64));
    assertTrue(shows(seen, -7, 8, MapCursor.Type.WHITE_CROSS));
    assertTrue(shows(seen, 9, 9, MapCursor.Type.WHITE_CROSS));
    // Import reloads the exported state, dropping mark 1,1, which was added after the export.
    run("console map 0 mark 1 1", "tick", "console map 0 import", "tick");
    assertFalse(shows(seen("q"), 1, 1, MapCursor.Type.WHITE_CROSS));
    assertEquals(29, seen("q").getPixel(74, 64));
  }

  @Test
  public void deleteSaveClearsLayerAndFiles() throws IOException {
    run("join p xmark.track xmark.save", "give p 0", "p map track", "tick", "p map save", "tick 3", "p map delete save", "tick");
    assertEquals(-1, seen("p").getPixel(64, 64));
    assertFalse(exported("0.png").exists());
    assertFalse(exported("0.csv").exists());
  }

  @Test
  public void lockRefusesPlainTrackersAcrossRestartUntilUnlocked() throws Exception {
    run("join admin xmark.admin", "join p xmark.track", "join owner xmark.map0.track", "give p 0", "give owner 0", "p map track", "tick");
    // gone starts tracking and quits before the lock is set.
    run("join gone xmark.track", "give gone 0", "gone map track", "quit gone");
    assertTrue(run("admin map 0 lock track", "tick").contains("Successfully locked track permissions on map 0"));
    run("move p 40 0", "tick");
    // Once locked, p's move draws nothing new at 74,64.
    assertEquals(-1, seen("p").getPixel(74, 64));
    assertTrue(run("p map track").contains("This map has been locked"));
    // The per-map node xmark.map0.track still lets its holder track.
    assertTrue(run("owner map track").contains("Now tracking map 0"));
    assertTrue(run("admin map 0 lock map").contains("Usage: /map [map] lock/unlock <track|save>"));
    // The lock is checked again on a new plugin, so it has to come back from disk.
    restart();
    run("join admin xmark.admin", "join p xmark.track", "give p 0");
    assertTrue(run("p map track").contains("This map has been locked"));
    run("admin map 0 unlock track");
    assertTrue(run("p map track").contains("Now tracking map 0"));
  }

  @Test
  public void setscaleChangesScale() throws IOException {
    run("join p xmark.debug", "give p 0", "p map setscale far");
    assertEquals(MapView.Scale.FAR, console.server.getMap((short) 0).getScale());
    assertTrue(run("p map setscale huge").contains("No such value: huge"));
  }

  @Test
  public void surveyFliesOverMapAndPutsPlayerBack() throws IOException {
    run("join p xmark.debug", "give p 0", "move p 5 7", "p map survey", "tick");
    Player p = player("p");
    assertEquals(GameMode.CREATIVE, p.getGameMode());
    assertTrue(p.isFlying());
    // At NORMAL the map spans 128 pixels of 4 blocks around 0, so -256 is its corner.
    assertEquals(-256, p.getLocation().getX(), 0);
    assertEquals(-256, p.getLocation().getZ(), 0);
    // After 400 ticks the survey is done and the player's mode, flying and position are restored.
    run("tick 400");
    assertEquals(GameMode.SURVIVAL, p.getGameMode());
    assertFalse(p.isFlying());
    assertEquals(5, p.getLocation().getX(), 0);
    assertEquals(7, p.getLocation().getZ(), 0);
  }

  @Test
  public void setidPutsThatMapInHand() throws IOException {
    run("join p xmark.debug", "give p 0", "p map setid 2");
    assertEquals(2, player("p").getItemInHand().getDurability());
  }

  @Test
  public void commandRules() throws IOException {
    run("join p", "join t xmark.track");
    assertTrue(run("t map track").contains("This command requires a map"));
    assertTrue(run("t map 0 fly").contains("Argument not recognized: fly"));
    assertTrue(run("console map 0 track").contains("Sorry, this command can only be used by players."));
    assertTrue(run("console map 0 reset").contains("This command has nothing to act on"));
    assertTrue(run("p map 0 track").contains("You don't have the permission to perform this command."));
    assertTrue(run("t map 0").contains("[t] /map [map id] <track|"));
    assertTrue(run("t map 0 track").contains("Now tracking map 0"));
  }

  @Test
  public void stopPutsMapsOwnRendererBack() throws IOException {
    run("join p xmark.track", "give p 0", "p map track");
    MapView map = console.server.getMap((short) 0);
    // Tracking puts another renderer at the bottom in place of the server's own.
    assertTrue(map.isVirtual());
    console.stop();
    assertFalse(map.isVirtual());
    // After stop only the server's renderer is left on the map.
    assertEquals(1, map.getRenderers().size());
  }
}
