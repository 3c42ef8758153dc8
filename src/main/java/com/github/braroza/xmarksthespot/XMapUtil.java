/*
 * Static helpers that turn world positions into map canvas and cursor coordinates, find and copy
 * cursors, and reorder a map's renderers. An offset from the map centre is divided by 2 to the
 * power of the scale value. Canvas coordinates then add 64, while cursor coordinates double the
 * offset and round it.
 */
package com.github.braroza.xmarksthespot;

import java.awt.Point;

import org.bukkit.Location;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class XMapUtil { //cannot instantiate this. assertion error.
	private XMapUtil() {
		throw new AssertionError();
	}

	
	
	static int getRatio(MapView.Scale s) {
		return 1 << s.getValue();
	}
	
	static double adjustRatio(MapView m, double val) {
		return val / (1 << m.getScale().getValue());
	}
	
	//nearest neighbor by squared distance; a negative maxDist means no limit
	public static MapCursor getClosest(MapCursorCollection mcc, int x, int y, float maxDist) {
		int closest = -1;
		float dist, newdist;
		dist = Integer.MAX_VALUE;
		for(int i = 0; i < mcc.size(); i++) {
			newdist = distSq(mcc.getCursor(i).getX() - x, mcc.getCursor(i).getY() - y);
			if(newdist < dist) {
				closest = i;
				dist = newdist;
			}
		}
		// Ties keep the lower index. For cursors at (0,0) and (3,4) queried at (4,4), the
		// distances are 32 and 1. With maxDist 2 the second cursor is returned because 1 < 4; with
		// 0.5 the result is null.
		if(dist < maxDist*maxDist || (maxDist < 0 && closest >= 0)) return mcc.getCursor(closest);
		else return null;
	}
	
	static float distSq(int x, int y) {
		return x*x+y*y;
	}
	
	public static MapCursorCollection cloneCursorCollection(MapCursorCollection mcc) {
		MapCursorCollection cursors = new MapCursorCollection();
		for(int i = 0; i < mcc.size(); i++) {
			cursors.addCursor(cloneCursor(mcc.getCursor(i)));
		}
		return cursors;
	}
	
	public static MapCursor cloneCursor(MapCursor mc) {
		return new MapCursor(mc.getX(), mc.getY(), mc.getDirection(), mc.getRawType(), mc.isVisible());
	}
	
	public static MapCursor getClosest(MapCursorCollection mcc, Point p, float maxDist) {
		if(p == null) return null;
		else return getClosest(mcc,p.x,p.y,maxDist);
	}
	
	public static Point getCorrectedCursorPoint(MapView map, Location l) {
		Point p = getCursorPoint(map, l);
		// Points 640 or more from the centre yield null. Nearer points are clamped to -128..127,
		// so x 300 becomes 127.
		if(p.x <= -640 || p.x >= 640 || p.y <= -640 || p.y > 640) return null;
			
		if(p.x < -128) p.x = -128;
		if(p.y < -128) p.y = -128;
		if(p.x > 127) p.x = 127;
		if(p.y > 127) p.y = 127;
		
		return p;
	}
	
	public static Point getCursorPoint(MapView map, Location l) {
		return new Point(getCursorX(map, l),getCursorZ(map, l));
	}
	
	public static int getCursorZ(MapView map, Location l) {
		return (int)(XMapUtil.adjustRatio(map, l.getZ()-map.getCenterZ())*2+0.5);
	}
	
	/**
	 * At scale 0, an offset of 10.3 gives 20.6 + 0.5 = 21.1, truncated to 21. Truncation goes
	 * toward zero, so -10.3 gives -20.
	 */
	public static int getCursorX(MapView map, Location l) {
		return (int)(XMapUtil.adjustRatio(map, l.getX()-map.getCenterX())*2+0.5);
	}
	
	public static void addBottomRenderer(MapView m, MapRenderer r) {
		m.addRenderer(r);
		cycleRendererToBottom(m, r);
	}
	
	/**
	 * Moves the head of the list to the end until r is first, keeping the others in order: [a, b,
	 * r, c] becomes [b, r, c, a] and then [r, c, a, b].
	 */
	public static void cycleRendererToBottom(MapView m, MapRenderer r) {
		int max = m.getRenderers().size();
		MapRenderer temp;
		while(r != (temp = m.getRenderers().get(0))) {
			m.removeRenderer(temp);
			m.addRenderer(temp);
			if(--max <= 0) //this ensures that if the renderer isn't in the list somehow it won't loop forever. Note: Checking reference won't work if my renderer wraps the old one.
				break;
		}
	}

	public static int getCanvasX(MapView map, double x) {
		return 64+(int)XMapUtil.adjustRatio(map, x-map.getCenterX());
	}
	
	public static int getCanvasZ(MapView map, double z) {
		return 64+(int)XMapUtil.adjustRatio(map, z-map.getCenterZ());
	}
	
	public static void addCursor(MapCanvas c, MapCursor mc) {
		c.getCursors().addCursor(cloneCursor(mc));
	}
	
	
}
