/*
 * Loads a binary frame file into linked Node records and draws from them, caching decoded images
 * and mirrored sprites by path. loadFrames reads a shared path prefix, then per image a type,
 * name, header and colour list, followed by either one whole-image node or bones whose frames
 * chain through next; all top nodes join through sibling. Each bone node is its own first frame,
 * and child marks the current frame, which linkFrames, nextFrame and resetFrame move and drawFrame
 * renders.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameLoader {
	/**
	 * Image per resolved path, shared by every load until cleared.
	 */
	private static Hashtable images;
	/**
	 * Mirrored Sprite per image path, built on its first mirrored draw.
	 */
	private static Hashtable sprites;
	private static byte current;
	private static byte max;
	
	static {
		images = new Hashtable();
		sprites = new Hashtable();
		FrameLoader.current = 0;
		FrameLoader.max = 0;
		makeCrcTable();
	}

	public static final void clearImages() {
		images.clear();
	}

	/**
	 * Reads a big-endian 16-bit marker and only the fields it flags, zeroing the rest; fields 0,
	 * 3, 4 are unsigned bytes, 1 and 2 unsigned big-endian shorts, 5 to 9 signed bytes. Example:
	 * marker 0x0240 reads fields 0 and 3 and returns pos + 4.
	 */
	private static final int parseHeader(final byte[] data, int pos, final int[] bits) {
		int marker, index;
		marker = ((((char)((0xFF & data[pos++])) << 8) | (((char)((0xFF & data[pos++]))))));
		for(index = 0; index < bits.length; index++) {
			bits[index] = 0;
		}
		// Each marker bit, from 0x200 down to 0x01, flags one of the ten fields that follow
		if((marker & 0x200) > 0x00) {
			bits[0] = ((char) ((0xFF & data[pos++]))); // One byte data
		}
		if((marker & 0x100) > 0x00) {
			bits[1] = ((((char) ((0xFF & data[pos++])) << 8) | ((char) ((0xFF & data[pos++])))));
		}
		if((marker & 0x80) > 0x00) {
			bits[2] =  (((char) ((0xFF & data[pos++]))) << 8 | ((char) ((0xFF & data[pos++]))));
		}
		if((marker & 0x40) > 0x00) {
			bits[3] = ((char) ((0xFF & data[pos++])));
		}
		if((marker & 0x20) > 0x00) {
			bits[4] = ((char) data[pos++] & 0xFF);
		}
		if((marker & 0x10) > 0x00) {
			bits[5] = data[pos++];
		}
		if((marker & 0x08) > 0x00) {
			bits[6] = data[pos++];
		}
		if((marker & 0x04) > 0x00) {
			bits[7] = data[pos++];
		}
		if((marker & 0x02) > 0x00) {
			bits[8] = data[pos++];
		}
		if((marker & 0x01) > 0x00) {
			bits[9] = data[pos++];
		}
		return pos;
	}

	private static final void fillFrame(final int[] bits, final Node frame) {
		frame.kind   = (byte)   bits[0];
		frame.x      = (short)  bits[1];
		frame.y      = (short)  bits[2];
		frame.width  = (short)  bits[3];
		frame.height = (short)  bits[4];
		frame.state  = (byte)   bits[5];
		frame.row    = (byte)   bits[6];
		frame.column = (byte)   bits[7];
		frame.frame  = (byte)   bits[8];
	}

	public static final Node loadFrames(final String path) {
		int pos = 0;
		Node frame = null, root = null;
		final String[] imageName = new String[256];
		final Object[] transparentColor = new Object[256];
		final int[] bits = new int[10];
		final int[] boneBits = new int[10];
		final int[] frameBits = new int[10];
		String temp = null;
		char strLen = 0;
		char len = 0;
		int total = 0;
		// readMapResource leaves the bytes in IsoMap.mapBytes and returns their length; they are
		// copied out because that buffer is dropped at the end.
		final int fileLen = IsoMap.readMapResource(path);
		final byte[] mapBytes = new byte[fileLen];
		String header = "";
		current = 0;
		max = 0;
		System.arraycopy(IsoMap.mapBytes, 0, mapBytes, 0, fileLen);
		// Read the path prefix shared by relative image names
		if((strLen = (char) (mapBytes[pos++] & 0xFF)) > 0) {
			header = new String(mapBytes, pos, strLen);
		}
		pos += strLen;
		// Records must end exactly at fileLen; each begins with a default type byte and a
		// length-prefixed name, relative names taking the prefix.
		while(pos != fileLen) {
			final char defaultType = (char) (mapBytes[pos++] & 0xFF);
			strLen = (char) (mapBytes[pos++] & 0xFF);
			if(!(temp = new String(mapBytes, pos, strLen)).startsWith("/")) {
				temp = new StringBuffer().append(header).append(temp).toString();
			}
			pos += strLen - 1;
			pos = parseHeader(mapBytes, pos + 1, bits);
			if(bits[0] == 0x00) {
				bits[0] = defaultType;
			}
			imageName[bits[0]] = new String(temp);
			len = (char) (mapBytes[pos++] & 0xFF);
			final int[] colors = new int[len * 2];
			total = 0;
			// Each colour entry is two RGB triplets, six bytes, stored as two 0xRRGGBB ints.
			for(int index = 0; index < len; index++) {
				colors[total++] = (char) (mapBytes[pos++] & 0xFF) <<16 | (char) (mapBytes[pos++] & 0xFF) << 8 | (char) (mapBytes[pos++] & 0xFF) << 0;
				colors[total++] = (char) (mapBytes[pos++] & 0xFF) <<16 | (char) (mapBytes[pos++] & 0xFF) << 8 | (char) (mapBytes[pos++] & 0xFF) << 0;
			}
			if(len > 0x00) {
				transparentColor[bits[0]] = colors;
			}
			final char boneCount = (char) (mapBytes[pos++] & 0xFF);
			// A record with this name is skipped only after its bytes through the bone count are
			// read, keeping pos aligned for the next record.
			if(temp.equals("/4.png")) {
				continue;
			}
			final Image image = loadImage(temp, len > 0x00 ? (int[]) transparentColor[bits[0]] : null);
			// Without bones the record becomes one whole-image node that is its own current frame,
			// sized from the image; its layer stays 0, so drawFrame draws it unclipped.
			if(boneCount == 0x00) {
				if(root == null) {
					frame = root = new Node();
				} else {
					frame.sibling = new Node();
					frame = frame.sibling;
				}
				fillFrame(bits, frame);
				frame.text  = temp;
				frame.child = frame;
				frame.width = (short) image.getWidth();
				frame.height = (short) image.getHeight();
				continue;
			}
			for(int bone = 0; bone < boneCount; bone++) {
				pos = parseHeader(mapBytes, pos, boneBits);
				if(root == null) {
					frame = root = new Node();
				} else {
					frame.sibling = new Node();
					frame = frame.sibling;
				}
				frame.child = frame;
				// Frame count is a signed byte; frames after the first get new nodes linked
				// through next, so a bone with n frames is a chain of n nodes starting at the bone
				// node.
				final byte frameCount = mapBytes[pos++];
				Node actualFrame = frame;
				for(int index = 0; index < frameCount; index++) {
					pos = parseHeader(mapBytes, pos, frameBits);
					fillFrame(frameBits, actualFrame);
					// kind and column come from the bone header, so findFrame matches the bone type
					// and nextFrame sees its loop flag. layer 1 selects the clipped path in
					// drawFrame.
					actualFrame.kind  = (byte)  boneBits[0];
					actualFrame.column = (byte) boneBits[7];
					actualFrame.text  = temp;
					actualFrame.layer = 1;
					if(index < frameCount - 1) {
						actualFrame.next = new Node();
						actualFrame = actualFrame.next;
					}
				}
			}
		}
		IsoMap.mapBytes = null;
		IsoMap.showPopup(100);
		return root;
	}

	private static final Image loadImage(final String str, final int[] table) {
		Image img = null;
		if((img = (Image) images.get(str)) == null) {
			try {
				img = Image.createImage(str);
				images.put(str, img);
			} catch(final Exception e) {
				e.printStackTrace();
				img = null;
			}
		}
		max++;
		IsoMap.showPopup((++current * 100 / max));
		return img;
	}

	private static final Node findFrame(final Node bone, final int id) {
		for(Node actualNode = bone; actualNode != null; actualNode = actualNode.sibling) {
			if(actualNode.kind == id) {
				return actualNode;
			}
		}
		return null;
	}

	/**
	 * Returns the drawn frame's width, or 0 when the id is missing; the id is cast to byte because
	 * kinds were stored as bytes, so ids 128 to 255 also match.
	 */
	public static final int drawFrame(final Graphics g, final Node root, final int id, int x, int y) {
		int w = 0, h = 0;
		int clipX = 0, clipY = 0;
		final Node node = findFrame(root, (byte) id);
		final String imageName = node != null ? node.text : null;
		final Image img = node != null ? (Image) images.get(imageName) : null;
		if(node != null && node.child != null) {
			Node frame = node.child;
			// Bone frames are cut from a sheet: the clip sits at x+state, y+row and the image
			// shifts by the frame's -x,-y, so with frame.x 32, state 0 and x 100 the image starts
			// at 68 and sheet column 32 lands at 100.
			if(frame.layer != 0) {
				clipX = x + frame.state;
				clipY = y + frame.row;
				if(clipX < IsoMap.screenWidth && clipY < IsoMap.screenHeight) {
					w = (IsoMap.screenWidth < frame.width ? IsoMap.screenWidth : frame.width);
					h = (IsoMap.screenHeight < frame.height ? IsoMap.screenHeight : frame.height);
					g.setClip(clipX, clipY, w, h);
					g.clipRect(clipX, clipY, w, h);
					// frame 1 draws through one cached mirrored Sprite per image, its x adding
					// frame width minus image width plus frame.x.
					if(frame.frame == 1) {
						Sprite sprite = (Sprite) sprites.get(imageName);
						if(sprite == null) {
							try {
								sprite = new Sprite(img);
								sprite.setTransform(Sprite.TRANS_MIRROR);
								sprites.put(imageName, sprite);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						sprite.setPosition(x + frame.width - img.getWidth() + frame.x + frame.state, y - frame.y + frame.row);
						sprite.paint(g);
					} else {
						g.drawImage(img, x - frame.x + frame.state, y - frame.y + frame.row, 0);
					}
					g.setClip(0, 0, IsoMap.screenWidth, IsoMap.screenHeight);
				}
			} else {
				g.drawImage(img, x + frame.state, y + frame.row, 0);
			}
			return frame.width;
		}
		return 0;
	}

	public static final int getWidth(final Node bone, final int id) {
		try {
			return findFrame(bone, (byte) id).width;
		} catch(Exception e) {
			return 0;
		}
	}

	public static final int getHeight(final Node bone, final int id) {
		try {
			return findFrame(bone, (byte) id).height;
		} catch(RuntimeException e) {
			return 0;
		}
	}

	/**
	 * At the chain's end, column 1 wraps to the first frame and returns false; otherwise it stays on
	 * the last frame and returns true. Also returns true when the id is absent.
	 */
	public static final boolean nextFrame(final Node bone, final int id) {
		final Node node = findFrame(bone, id);
		Node frame;
		if(node == null) {
			return true;
		}
		frame = node.child;
		// Advances the current frame; on wrap, findFrame returns the bone node, which is the first
		// frame.
		if((node.child = node.child.next) == null) {
			if(node.column != 1) {
				node.child = frame;
				return true;
			}
			node.child = findFrame(bone, id);
		}
		return false;
	}

	/**
	 * Points child at the node head steps along next from the bone node, 0 being the bone itself.
	 * Example: with three frames, head 2 selects the third and returns false, while head 3 leaves
	 * child unchanged and returns true, which EffectPool reads as the end of the animation.
	 */
	public static final boolean linkFrames(final Node bone, final int id, final int head) {
		int i = 0;
		final Node node = findFrame(bone, id);
		if(node == null) {
			return true;
		}
		Node pointer = node;
		for(; i < head; i++) {
			if(pointer.next == null) {
				return true;
			}
			pointer = pointer.next;
		}
		node.child = pointer;
		return false;
	}

	public static final void resetFrame(final Node bone, final int id) {
		findFrame(bone, id).child = findFrame(bone, id);
	}

	/**
	 * Drops cached images whose path starts with route and, when any match, the whole sprite cache
	 * since sprites wrap those images; then flushes IsoMap's map cache.
	 */
	public static final void clearPrefix(final String route) {
		String key = null;
		for(Enumeration e = images.keys(); e.hasMoreElements(); ) {
			if((key = (String) e.nextElement()).startsWith(route)) {
				images.remove(key);
				sprites.clear();
			}
		}
		IsoMap.flushMapCache();
	}

	// Builds the CRC-32 lookup table
	private static int[] makeCrcTable() {
		int c = 0;
		final int[] crcTable = new int[256];
		// Each entry is the CRC of one byte value: eight shifts, xoring 0xEDB88320 whenever the
		// shifted-out bit was set.
		for (int n = 0; n < 256; n++) {
			c = n;
			for (int k = 8; --k >= 0; ) {
				if ((c & 1) != 0) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c = c >>> 1;
				}
			}
			crcTable[n] = c;
		}
		return crcTable;
	}
}
