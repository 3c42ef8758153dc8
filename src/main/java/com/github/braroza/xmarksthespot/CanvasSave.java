/*
 * Snapshots a 128×128 map canvas and its cursors as an indexed BufferedImage plus a cursor
 * collection, and can write them back. A snapshot is built either from a live MapCanvas or from an
 * image paired with cursor lines in the comma-separated form that getCursorsAsCSV writes and
 * decodeCSV reads. exportCanvas turns the stored palette indices back into canvas pixels and
 * installs freshly built cursors, so the snapshot and the canvas do not share cursor objects.
 */
package com.github.braroza.xmarksthespot;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.util.List;

import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapPalette;

//TODO: Use ColorCube
//METATODO: Build a decent color library and then work on formats.
public class CanvasSave {
	/**
	 * Pixels are read with i as x and j as y. setRGB on the indexed image stores the nearest entry
	 * of mapColors, not the exact colour.
	 */
	public CanvasSave(MapCanvas source) {
		canvas = new BufferedImage(128,128,BufferedImage.TYPE_BYTE_INDEXED,mapColors);
		for(int i = 0; i < 128; i++) { for(int j = 0; j < 128; j++) {
			byte value = source.getPixel(i, j);
			// Because byte is signed, every negative value also passes the below-4 test, so -1
			// becomes 0 as well.
			value = value < 4 ? 0 : value; //the first four palette entries are treated as transparent
			canvas.setRGB(i, j, MapPalette.getColor(value).getRGB());
		}}
		cursors = XMapUtil.cloneCursorCollection(source.getCursors());
		
	}
	
	/**
	 * source must be at least 128×128 or getRGB throws. Cursors are parsed first, so a malformed
	 * number in s aborts the constructor before any pixel is copied.
	 */
	public CanvasSave(BufferedImage source, List<String> s) {
		cursors = decodeCSV(s);
		canvas = new BufferedImage(128,128,BufferedImage.TYPE_BYTE_INDEXED,mapColors);
		for(int i = 0; i < 128; i++) { for(int j = 0; j < 128; j++) {
			canvas.setRGB(i, j, source.getRGB(i, j));
		}}
	}
	
	private BufferedImage canvas;
	private MapCursorCollection cursors;
	/**
	 * The array holds 168 bytes, which IndexColorModel reads as 56 consecutive red, green and blue
	 * triples.
	 */
	static final byte[] indexarray = new byte[]{
		0,0,0,0,0,0,0,0,0,0,0,0,
		89,125,39,109,-103,48,127,-78,56,109,-103,48,
		-82,-92,115,-43,-55,-116,-9,-23,-93,-43,-55,-116,
		117,117,117,-112,-112,-112,-89,-89,-89,-112,-112,-112,
		-76,0,0,-36,0,0,-1,0,0,-36,0,0,
		112,112,-76,-118,-118,-36,-96,-96,-1,-118,-118,-36,
		117,117,117,-112,-112,-112,-89,-89,-89,-112,-112,-112,
		0,87,0,0,106,0,0,124,0,0,106,0,
		-76,-76,-76,-36,-36,-36,-1,-1,-1,-36,-36,-36,
		115,118,-127,-115,-112,-98,-92,-88,-72,-115,-112,-98,
		-127,74,33,-99,91,40,-73,106,47,-99,91,40,
		79,79,79,96,96,96,112,112,112,96,96,96,
		45,45,-76,55,55,-36,64,64,-1,55,55,-36,
		73,58,35,89,71,43,104,83,50,89,71,43
	};
	/**
	 * An 8-bit model with 56 entries, no alpha, and index 0 as the transparent pixel, shared by
	 * every CanvasSave image.
	 */
	static final IndexColorModel mapColors = new IndexColorModel(8,56,indexarray,0,false,0);
	/**
	 * Returns the stored image itself, so drawing on it changes what exportCanvas later writes.
	 */
	public BufferedImage getCanvas() {
		return canvas;
	}
	
	public MapCursorCollection getCursors() { return cursors; }
	
	/**
	 * Writes one line per cursor, for example "3, -5, 0xa, WHITE_POINTER, true". An empty
	 * collection gives an empty string.
	 */
	public String getCursorsAsCSV() {
		StringBuffer out = new StringBuffer();
		for(int i = 0; i < cursors.size(); i++) {
			MapCursor c = cursors.getCursor(i);
			out.append(String.format("%d, %d, 0x%x, %s, %b\n", c.getX(), c.getY(), c.getDirection(), c.getType().name(), c.isVisible()));
		}
		return out.toString();
	}
	
	/**
	 * With forceRGB false, PixelGrabber returns the image's raw palette indices as a byte array in
	 * row-major order, so column i of row j is at j*128+i. If the grab is interrupted, the method
	 * returns before touching dest.
	 */
	protected void exportCanvas(MapCanvas dest) {
		PixelGrabber pg = new PixelGrabber(getCanvas(), 0, 0, 128, 128, false);
		try {
			pg.grabPixels();
		} catch(InterruptedException e) {
			return;
		}
		byte[] indices = (byte[]) pg.getPixels();
		//indices below 4 are written as transparent
		for(int i = 0; i < 128; i++) { for(int j = 0; j < 128; j++) {
			dest.setPixel(i, j, indices[j*128+i] < 4 ? (byte)-1 : indices[j*128+i]);
		}}
		dest.setCursors(XMapUtil.cloneCursorCollection(getCursors()));
	}
	
	/**
	 * Each line is split on runs of commas, spaces and tabs, and is used only if it gives exactly
	 * five fields. Leading whitespace yields an empty first field and six parts, so such a line is
	 * skipped. The type is tried as a MapCursor.Type name and then as a number; a field that is
	 * neither, or a bad x, y or direction, throws out of the loop.
	 */
	private MapCursorCollection decodeCSV(List<String> s) {
		MapCursorCollection newCursors = new MapCursorCollection();
		byte type;
		for(String line: s) {
			String[] parts = line.split("[, \t]+");
			if(parts.length == 5) {
				try {
					type = MapCursor.Type.valueOf(parts[3]).getValue();
				} catch(IllegalArgumentException e) {
					type = Byte.decode(parts[3]);
				}
				newCursors.addCursor(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),Byte.decode(parts[2]),type,Boolean.parseBoolean(parts[4]));
			}
		}
		return newCursors;
	}
}
