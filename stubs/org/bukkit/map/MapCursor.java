// Stand-in for the Bukkit API: a cursor on a map, at -128..127 on each axis, direction 0..15.
package org.bukkit.map;

public class MapCursor {
	private final byte x, y;
	private byte direction, type;
	private final boolean visible;

	public MapCursor(byte x, byte y, byte direction, byte type, boolean visible) {
		this.x = x;
		this.y = y;
		this.direction = direction;
		this.type = type;
		this.visible = visible;
	}

	public byte getX() { return x; }
	public byte getY() { return y; }
	public byte getDirection() { return direction; }
	public void setDirection(byte direction) { this.direction = direction; }
	public byte getRawType() { return type; }
	public boolean isVisible() { return visible; }

	/** @return null for a raw type that has no constant */
	public Type getType() {
		for (Type t : Type.values())
			if (t.getValue() == type)
				return t;
		return null;
	}

	public void setType(Type type) {
		this.type = type.getValue();
	}

	public enum Type {
		WHITE_POINTER(0), GREEN_POINTER(1), RED_POINTER(2), BLUE_POINTER(3), WHITE_CROSS(4);

		private final byte value;

		Type(int value) {
			this.value = (byte) value;
		}

		public byte getValue() { return value; }
	}
}
