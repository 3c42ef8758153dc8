// Stand-in for the Bukkit server's console: loads the plugin that plugin.yml names and does the server's part for each input line.
package org.bukkit;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapPalette;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
	public final Server server;
	private final PrintStream out;
	private final CommandSender console;
	private final Map<String, String> description = new HashMap<String, String>();
	private final JavaPlugin plugin;

	/** Reads plugin.yml and creates its main class, with its data folder under folder/plugins. */
	public Console(File folder, PrintStream out) throws IOException, ReflectiveOperationException {
		this.out = out;
		server = new Server(out);
		console = new CommandSender("console", out, null);
		BufferedReader yml = new BufferedReader(new InputStreamReader(Console.class.getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8));
		for (String line; (line = yml.readLine()) != null;) {
			// Bukkit reads plugin.yml as YAML, but here every line is read flat and the first key
			// wins, so "usage" is the first usage line under any command.
			String[] keyValue = line.trim().split(":\\s*", 2);
			if (keyValue.length == 2 && !description.containsKey(keyValue[0]))
				description.put(keyValue[0], keyValue[1]);
		}
		yml.close();
		plugin = JavaPlugin.load(server, description.get("main"), description.get("name"), new File(folder, "plugins"));
	}

	public void start() {
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	/**
	 * One input line: join &lt;player&gt; [permission ...], quit &lt;player&gt;, give &lt;player&gt; &lt;map id&gt;, move &lt;player&gt; &lt;x&gt; &lt;z&gt; [yaw], tick [n],
	 * &lt;player&gt;|console &lt;command&gt; [args ...], or view &lt;player&gt; &lt;file.png&gt;.
	 */
	public void run(String line) throws IOException {
		String[] words = line.trim().split("\\s+");
		Player player = server.getPlayerExact(words.length > 1 ? words[1] : "");
		if (words[0].equals("join")) {
			server.join(words[1], Arrays.asList(words).subList(2, words.length));
		} else if (words[0].equals("quit")) {
			server.quit(words[1]);
		} else if (words[0].equals("give")) {
			player.setItemInHand(new ItemStack(Material.MAP, 1, Short.parseShort(words[2])));
		} else if (words[0].equals("move")) {
			Location loc = player.getLocation();
			loc.setX(Double.parseDouble(words[2]));
			loc.setZ(Double.parseDouble(words[3]));
			if (words.length > 4)
				loc.setYaw(Float.parseFloat(words[4]));
			player.teleport(loc);
		} else if (words[0].equals("tick")) {
			for (int n = words.length > 1 ? Integer.parseInt(words[1]) : 1; n > 0; n--)
				server.tick();
		} else if (words[0].equals("view")) {
			view(player, new File(words[2]));
		} else if (words.length > 1) {
			CommandSender sender = words[0].equals("console") ? console : server.getPlayerExact(words[0]);
			Command command = new Command(words[1], description.get("usage"));
			if (!plugin.onCommand(sender, command, words[1], Arrays.copyOfRange(words, 2, words.length)))
				sender.sendMessage(command.getUsage().replace("<command>", words[1]));
		}
	}

	/** Writes what the player's map shows as a PNG and prints its cursors: x, y, type, direction. */
	private void view(Player player, File file) throws IOException {
		MapCanvas seen = server.getMap(player.getItemInHand().getDurability()).seenBy(player);
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 128; x++)
			for (int y = 0; y < 128; y++)
				image.setRGB(x, y, MapPalette.getColor(seen.getPixel(x, y)).getRGB());
		ImageIO.write(image, "png", file);
		for (int i = 0; i < seen.getCursors().size(); i++) {
			MapCursor cursor = seen.getCursors().getCursor(i);
			Object type = cursor.getType() != null ? cursor.getType() : cursor.getRawType();
			out.println(cursor.getX() + ", " + cursor.getY() + ", " + type + ", " + cursor.getDirection());
		}
	}

	/** Runs the plugin with the lines of standard input until "stop" or their end; the argument, if any, is the host's folder. */
	public static void main(String[] args) throws Exception {
		Console host = new Console(new File(args.length > 0 ? args[0] : "."), System.out);
		host.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");)
			host.run(line);
		host.stop();
	}
}
