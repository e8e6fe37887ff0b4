/*
 * Builds MP4-style boxes as a tree and serializes them to big-endian bytes. A box holds either raw
 * data or child boxes, never both. Its size is 8 header bytes, plus 4 when a version is set, plus
 * the data length or the sum of its children's sizes. Children's sizes are summed only when
 * addChild runs, so a child should be filled before it is added.
 */
package app.audio;

class Box
{
	/**
	 * -1 marks a plain box with no version/flags header; any non-negative value adds 4 header
	 * bytes.
	 */
	private byte version;
	/**
	 * Only the low 24 bits are written.
	 */
	private int flags;
	private int type;
	private int size;
	private byte[] data;
	private Box[] children;
	
	public Box(String type)
	{
		this.size = 8;
		this.type = this.toFourCc(type);
		this.data = null;
		this.children = null;
		this.version = -1;
		this.flags = 0;
	}
	
	/**
	 * A full box adds one version byte and three flag bytes, so an empty one is 12 bytes.
	 */
	public Box(String type, byte version, int flags)
	{
		this.size = 12;
		this.type = toFourCc(type);
		this.data = null;
		this.children = null;
		this.version = version;
		this.flags = flags;
	}
	
	private void updateSize()
	{
		int new_size = 8;
		if (this.version >= 0)
			new_size = 12;
		if (this.data != null)
		{
			new_size += data.length;
		}
		else if (this.children != null)
		{
			for (Box box : children)
			{
				new_size += box.getSize();
			}
		}
		this.size = new_size;
	}
	
	/**
	 * Rejects null and boxes that already hold data. The array grows by one copy per call, and the
	 * size is recomputed from all children.
	 */
	public boolean addChild(Box box)
	{
		if (this.data != null || box == null)
			return false;
		
		int new_len = 1;
		if (this.children != null)
			new_len += this.children.length;
		
		Box[] new_children = new Box[new_len];
		if (this.children != null)
			System.arraycopy(children, 0, new_children, 0, children.length);
		
		new_children[new_len - 1] = box;
		this.children = new_children;
		this.updateSize();
		return true;
	}
	
	/**
	 * Writes the size and type as 32-bit big-endian values, then the optional version and flags,
	 * then the data or each child's bytes in order.
	 */
	public byte[] toBytes()
	{
		byte[] ret = new byte[this.size];
		
		ret[0] = (byte)((this.size >> 24) & 0xff);
		ret[1] = (byte)((this.size >> 16) & 0xff);
		ret[2] = (byte)((this.size >> 8) & 0xff);
		ret[3] = (byte)((this.size) & 0xff);
		
		ret[4] = (byte)((this.type >> 24) & 0xff);
		ret[5] = (byte)((this.type >> 16) & 0xff);
		ret[6] = (byte)((this.type >> 8) & 0xff);
		ret[7] = (byte)((this.type) & 0xff);
		
		int offset = 8;
		
		if (this.version >= 0)
		{
			ret[offset++] = this.version;
			ret[offset++] = (byte)((this.flags >> 16) & 0xff);
			ret[offset++] = (byte)((this.flags >> 8) & 0xff);
			ret[offset++] = (byte)(this.flags & 0xff);
		}
		
		if (this.data != null)
		{
			System.arraycopy(this.data, 0, ret, offset, this.data.length);
		}
		else if (this.children != null)
		{
			for (Box child : this.children)
			{
				byte[] bytes = child.toBytes();
				System.arraycopy(bytes, 0, ret, offset, bytes.length);
				offset += bytes.length;
			}
		}
		
		return ret;
	}
	
	/**
	 * Takes a dotted path such as "moov.trak" and descends one level per part, following the first
	 * child whose type matches; a missing part gives null.
	 */
	public Box findChild(String name)
	{
		if (this.children == null)
			return null;
		
		String[] name_parts = name.split("\\.", 2);
		for (Box box : this.children)
		{
			if (box.getType().equals(name_parts[0]))
			{
				if (name_parts.length == 1)
					return box;
				return box.findChild(name_parts[1]);
			}
		}
		
		return null;
	}
	
	public byte[] getData()
	{
		return this.data;
	}
	
	public int getSize()
	{
		return this.size;
	}
	
	public String getType()
	{
		String s = "";
		s += (char)((byte)((this.type >> 24) & 0xff));
		s += (char)((byte)((this.type >> 16) & 0xff));
		s += (char)((byte)((this.type >> 8) & 0xff));
		s += (char)((byte)((this.type) & 0xff));
		return s;
	}
	
	/**
	 * Packs four characters into an int with the first in the high byte, e.g. "ftyp" gives
	 * 0x66747970; a string shorter than four characters throws.
	 */
	private int toFourCc(String type)
	{
		int ret = 0;
		ret |= (byte)type.charAt(0) << 24;
		ret |= (byte)type.charAt(1) << 16;
		ret |= (byte)type.charAt(2) << 8;
		ret |= (byte)type.charAt(3);
		return ret;
	}
	
	/**
	 * Rejects null and boxes that have children; the size is recomputed from the new array.
	 */
	public boolean setData(byte[] data)
	{
		if (this.children != null || data == null)
			return false;
		
		this.data = data;
		this.updateSize();
		return true;
	}
	
	/**
	 * Hex dump of toBytes, eight comma-separated bytes per line.
	 */
	@Override
	public String toString()
	{
		String out = "";
		byte[] bytes = this.toBytes();
		for (int i = 0; i < bytes.length; i++)
		{
			if (i % 8 == 0 && i > 0)
				out += '\n';
			
			out += String.format("0x%02X", bytes[i]);
			if (i < bytes.length - 1)
			{
				out += ',';
				if (i % 8 < 7)
					out += ' ';
			}
		}
		out += '\n';
		return out;
	}
}
