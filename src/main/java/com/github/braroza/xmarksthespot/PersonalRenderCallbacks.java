/*
 * Per-player counterparts of RenderCallbacks: queue, cancel or clear callbacks for one player.
 */
package com.github.braroza.xmarksthespot;

import org.bukkit.entity.Player;

public interface PersonalRenderCallbacks {
	void requestPlayerAction(Player p, XRenderCallback req);
	void cancelPlayerAction(Player p, XRenderCallback req);
	void clearPlayerActions(Player p);
}
