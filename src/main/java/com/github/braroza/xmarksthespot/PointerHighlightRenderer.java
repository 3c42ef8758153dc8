/*
 * Restyles another renderer's output. After the wrapped renderer draws, the cursor nearest the
 * viewing player gets the configured type, but only while that player holds this map and the
 * tracker marks them active. If that cursor's raw type is 0x06, its direction is first recomputed
 * from the player's bearing relative to the map centre.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

//TODO: This is a group of renderers that I should group in one file and folder.
public class PointerHighlightRenderer extends XRenderWrapper {

	private MapCursor.Type type;
	private Xmarksthespot.MapTracker tracker;
	
	public PointerHighlightRenderer(Boolean isVirtual, MapRenderer target) {
		super(isVirtual, target);
	}
	
	public PointerHighlightRenderer(MapRenderer target, Boolean active, MapCursor.Type type, Xmarksthespot.MapTracker owner) {
		this(true,target);
		this.type = type;
		tracker = owner;
	}
	
	@Override
	public void render(MapView map, MapCanvas canvas, Player player) {
		// Runs first so that the cursors edited below already exist on the canvas.
		super.render(map,canvas,player);
		if(player.getItemInHand().getType() == Material.MAP && player.getItemInHand().getDurability() == map.getId() && tracker.hasPlayer(player) && tracker.getActive(player)) {
			MapCursor pc = XMapUtil.getClosest(canvas.getCursors(),XMapUtil.getCursorPoint(map, player.getLocation()),-1f);
			if(pc != null) {
				if(pc.getRawType() == 0x06) {
					Location loc = player.getLocation();
					double yaw = Math.atan2(-(loc.getX()-map.getCenterX()),loc.getZ()-map.getCenterZ());
					yaw *= 180 / Math.PI;
					// Example: a player due +x of the centre gives atan2(-dx, 0) = -90 degrees,
					// then floor(-82/22.5) = -4, and the mask below turns -4 into 12.
					byte direction = (byte) Math.floor(((yaw)+8.0)/22.5); //offset by 8 degrees, then split into 22.5 degree sectors
					direction &= 0xf; //keep to the 16 cursor directions
					pc.setDirection(direction);
				}
				pc.setType(type);
			}
		}
	}

	public MapCursor.Type getType() {
		return type;
	}

	public void setType(MapCursor.Type type) {
		this.type = type;
	}

}
