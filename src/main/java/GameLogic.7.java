import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GameLogic
{
	public static risk app;
	public static byte[] resourceData;
	public static boolean ready;
	public static byte[] saveData;
	public static risk pendingApp;
	public static short stateFlags;
	public static short[] textBuffer;
	public static Widget rootWidget;
	public static int[] intTable;
	public static GameContext context;
	public static Rect viewRect;
	public static Object lock;
	public static boolean running = true;

	public static void seek(int position, ChunkedStream stream) {
		int totalSize = stream.totalSize;
		int chunkSize = stream.chunkSize;
		int chunk;
		int offset;
		// Past the end, seek lands at the end of the last chunk instead of failing. Example:
		// totalSize 100, chunkSize 32 gives chunk 3 and offset 4.
		if (position >= totalSize) {
			chunk = (totalSize - 1) / chunkSize;
			offset = totalSize - chunk * chunkSize;
		} else {
			chunk = position / chunkSize;
			offset = position % chunkSize;
		}
		// Forward moves inside the open chunk skip only the difference; any backward move or chunk
		// change reopens the chunk and skips from its start.
		if (chunk == stream.chunkIndex && offset >= stream.chunkPos) {
			offset -= stream.chunkPos;
		} else {
			stream.chunkIndex = chunk;
			GameUtils.closeChunk(stream);
			openChunk(stream.chunkIndex, stream);
		}
		int skipped = 0;
		int step = -1;
		try {
			// skip may return fewer bytes than asked, so it repeats until the offset is reached or
			// a call returns 0.
			for (; skipped < offset && step != 0; step = (int) stream.input.skip(offset - skipped), skipped += step) {}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// chunkPos advances by the bytes actually skipped, which can be short of the target if the
		// stream ended or threw.
		stream.chunkPos += skipped;
	}

	public static boolean hasEnemyNeighbor(Territory territory) {
		Battle battle = context.root.session.battle;
		boolean found = false;
		byte player = battle.currentPlayer;
		for (int i = 0; i < territory.neighborCount; i++) {
			if (GameUtils.getTerritory(territory.neighbors[i], territory.map) != null && battle.owners[territory.neighbors[i]] != player) {
				found = true;
			}
		}
		return found;
	}

	private static Buffer append(short[] chars, Buffer buffer) {
		// Appending a buffer's own array to itself is skipped and returns the buffer unchanged.
		if (buffer.chars == chars) {
			return buffer;
		}
		int length = GameUtils.length(buffer.chars);
		int extra = GameUtils.length(chars);
		int total = length + extra;
		// The +1 leaves room for the terminating zero.
		if (total + 1 > GameUtils.capacity(buffer)) {
			short[] oldChars = buffer.chars;
			// grow to the next multiple of 16
			buffer.chars = new short[(total + 1 >> 4) + 1 << 4];
			short[] newChars = buffer.chars;
			int i = 0;
			// Copies the old text up to and including its zero terminator; the rest of the new
			// array stays zero.
			while (true) {
				short ch = oldChars[i];
				newChars[i] = ch;
				if (ch == 0) {
					break;
				}
				i++;
			}
		}
		// Copies extra + 1 chars so the terminator of the appended text is written too.
		copyChars(buffer.chars, chars, length, 0, extra + 1);
		return buffer;
	}

	// Armies for a card trade: 4, 6, 8, 10, 12, 15, then 5 more per trade
	public static void advanceCardTrade(Battle battle) {
		battle.tradeCount++;
		int bonus;
		switch (battle.tradeCount) {
			case 1:
				bonus = 4;
				break;
			case 2:
				bonus = 6;
				break;
			case 3:
				bonus = 8;
				break;
			case 4:
				bonus = 10;
				break;
			case 5:
				bonus = 12;
				break;
			default:
				// Example: the 7th trade gives 15 + 1 * 5 = 20.
				bonus = 15 + (battle.tradeCount - 6) * 5;
				break;
		}
		battle.tradeBonus = bonus;
		// nextTradeBonus uses the same schedule one trade ahead, so the value shown for the next
		// trade matches what it will pay.
		switch (battle.tradeCount + 1) {
			case 1:
				battle.nextTradeBonus = 4;
				break;
			case 2:
				battle.nextTradeBonus = 6;
				break;
			case 3:
				battle.nextTradeBonus = 8;
				break;
			case 4:
				battle.nextTradeBonus = 10;
				break;
			case 5:
				battle.nextTradeBonus = 12;
				break;
			default:
				battle.nextTradeBonus = 15 + (battle.tradeCount + 1 - 6) * 5;
				break;
		}
		GameUtils.addReinforcements(bonus, battle);
	}

	public static int read(byte[] bytes, int offset, int length, ChunkedStream stream) {
		int remaining = length;
		int end = offset + length;
		do {
			// When the open chunk is used up, the next chunk is opened and the read carries on
			// there, so one call can cross several chunks.
			int available = stream.chunkLength - stream.chunkPos;
			if (available <= 0) {
				GameUtils.closeChunk(stream);
				stream.chunkIndex++;
				openChunk(stream.chunkIndex, stream);
				available = stream.chunkLength;
			}
			int count = available;
			if (remaining < available) {
				count = remaining;
			}
			int toRead = count;
			readChunk: {
				try {
					int done = 0;
					do {
						// Bytes are written at end - remaining + done, so each pass fills the
						// space right after the previous chunk's bytes.
						done += stream.input.read(bytes, end - remaining + done, toRead - done);
						if (done == toRead) {
							break readChunk;
						}
					} while (done >= 0);
					throw new IOException();
				} catch (Exception e) {}
			}
			stream.chunkPos += toRead;
			remaining -= toRead;
		} while (remaining > 0);
		// The return value is always the requested length, even if a chunk ended early.
		return length;
	}

	public static void updateCardSlot(int index, Command command) {
		Battle battle = context.root.session.battle;
		Layer layer = GameUtils.getLayer(battle);
		int card = battle.cardSlots[index];
		Widget slot = (Widget) findWidget(241, layer);
		if (card == -1) {
			GameUtils.setHidden(true, slot);
			return;
		}
		GameUtils.setHidden(false, slot);
	}

	public static void swapSelection(Widget source, Widget target) {
		Widget next = resolveTarget(source);
		Widget previous = target.selection;
		target.selection = next;
		// Counts the levels from each selection up to the root, itself included; transferSelection
		// is given the depth difference.
		Widget node = next;
		int nextDepth = 0;
		do {
			nextDepth++;
		} while ((node = node.parent) != null);
		int depth = nextDepth;
		Widget previousNode = previous;
		int previousDepth = 0;
		do {
			previousDepth++;
		} while ((previousNode = previousNode.parent) != null);
		GameUtils.transferSelection(previous, next, depth - previousDepth);
	}

	public static void setPressed(boolean pressed, boolean notify, boolean value, Widget widget) {
		if (widget.active) {
			if (pressed != widget.pressed) {
				widget.pressed = pressed;
				int arg;
				if (pressed) {
					arg = 1;
				} else {
					arg = 0;
				}
				GameUtils.sendEvent(widget, -127, arg, widget);
			}
			if (pressed && notify) {
				int arg;
				if (value) {
					arg = 1;
				} else {
					arg = 0;
				}
				GameUtils.sendEvent(widget, -124, arg, widget);
			}
		}
	}

	public static void setRect(short x, short y, short width, short height, Rect rect) {
		rect.x = (short) (x + rect.originX);
		rect.y = (short) (y + rect.originY);
		rect.width = width;
		rect.height = height;
	}

	public static void exitGame(Widget widget) {
		// A locked session ignores the exit request completely.
		if (widget.session.status.locked) {
			return;
		}
		resetPanels(widget);
		Widget root = context.root;
		// An inactive root first tells its focused widget with event -115 before it is made
		// active.
		if (!root.active) {
			Widget focused = root.focused;
			if (focused != null) {
				GameUtils.sendEvent(focused, -115, -1, focused);
			}
			root.active = true;
		}
		exit(app);
	}

	public static void exit(risk midlet) {
		midlet.exiting = true;
		resetPanels(rootWidget);
		SoundManager soundManager = GameUtils.getSoundManager();
		synchronized (GameUtils.getSoundManager()) {
			// Only channel 0 is stopped.
			for (int i = 0; i < 1; i++) {
				GameUtils.stop(soundManager.channels[i].handle);
			}
		}
		// Memory is reclaimed before the optional platform request and notifyDestroyed.
		System.gc();
		if (midlet.openUrlOnExit) {
			try {
				((MIDlet) midlet).platformRequest(midlet.exitUrl);
			} catch (Exception e) {}
		}
		((MIDlet) midlet).notifyDestroyed();
	}

	public static boolean checkContinentCapture(Battle battle) {
		boolean captured = false;
		int player = battle.attacker;
		int territory = battle.capturedTerritory;
		MapView map = battle.view.world;
		for (int i = 0; i < map.continentCount; i++) {
			Continent continent = map.continents[i];
			// When the captured territory is in several continents the attacker now holds,
			// capturedBonus keeps the last one found.
			if (containsTerritory(territory, continent) && ownsContinent(player, continent)) {
				battle.capturedBonus = continent.bonus;
				captured = true;
			}
		}
		return captured;
	}

	public static void refreshSelection(MapView map) {
		Battle battle = context.root.session.battle;
		int origin = battle.origin;
		int destination = battle.destination;
		GameUtils.refreshTerritory(map.territories[origin]);
		GameUtils.refreshTerritory(map.territories[destination]);
		redrawMap(map);
	}

	public static Widget findLastVisibleChild(Widget widget) {
		Widget[] children = widget.children;
		for (int i = widget.childCount - 1; i >= 0; i--) {
			if (children[i].visible && GameUtils.matchesFilter(children[i].parent, widget.filter)) {
				return children[i];
			}
		}
		// When no visible child matches the filter, the last child is returned anyway; an empty
		// widget throws here.
		return widget.children[widget.childCount - 1];
	}

	public static void shuffleDice(Dice dice) {
		// Reseeding from the clock before the 128 rolls gives a new sequence on each call.
		int now = (int) System.currentTimeMillis();
		context.randomSeed = now;
		for (int i = 0; i < 128; i++) {
			// randomBetween gives 1 to 6, and the -1 turns it into an index into faces.
			int face = dice.faces[randomBetween((short) 1, (short) 6) - 1];
			dice.rolls[0][i] = face;
		}
	}

	// CRC-32 (polynomial 0xEDB88320) over length bytes starting at offset
	public static long crc32(byte[] bytes, int offset, int length) {
		long[] table = new long[256];
		for (int n = 0; n < 256; n++) {
			long value = n;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) != 0L) {
					value = 0xedb88320L ^ value >> 1;
				} else {
					value >>= 1;
				}
			}
			table[n] = value;
		}
		// The register starts all ones and the result is inverted at the end, as standard CRC-32
		// requires.
		long crc = 4294967295L;
		for (int i = offset; i < length + offset; i++) {
			// bytes[i] is sign-extended, but the & 0xff mask keeps only the low byte for the table
			// index.
			crc = table[(int) (crc ^ bytes[i]) & 0xff] ^ crc >> 8;
		}
		return crc ^ 0xffffffffL;
	}

	public static void enqueueWidget(Widget widget) {
		Widget popup = context.root.popup;
		// Widgets are queued only while the popup has type 16; a widget already in it is not added
		// twice.
		if (popup.type != 16) {
			return;
		}
		if (!GameUtils.containsWidget(widget, popup)) {
			popup.queue.addElement(widget);
		}
	}

	// Each chunk is a separate resource named by the base path followed by the chunk number
	public static void openChunk(int chunk, ChunkedStream stream) {
		// A chunkSize of 0 or less leaves chunkLength unchanged, so the division below never runs
		// with a zero divisor.
		int chunkSize = stream.chunkSize;
		if (chunkSize > 0) {
			// Example: totalSize 100, chunkSize 32 gives lastChunk 3, so chunks 0 to 2 are 32
			// bytes and chunk 3 is 4 bytes.
			int lastChunk = stream.totalSize / chunkSize;
			int length;
			if (chunk < lastChunk) {
				length = chunkSize;
			} else {
				length = stream.totalSize - lastChunk * chunkSize;
			}
			stream.chunkLength = length;
		}
		stream.chunkPos = 0;
		Buffer path = stream.path;
		// The chunk number is appended after the path in the resource name.
		String name = GameUtils.toJavaString(concat(new Buffer(chunk, 0), path));
		InputStream resourceAsStream = System.out.getClass().getResourceAsStream(name);
		// A missing resource leaves input null, and the next read or skip on it fails.
		if (resourceAsStream == null) {
			stream.input = null;
			return;
		}
		stream.input = resourceAsStream;
	}

	public static void offsetBy(short dx, short dy, Widget widget) {
		widget.offsetX += dx;
		widget.offsetY += dy;
		if (widget.visible) {
			context.root.dirty = true;
		}
	}

	public static boolean isPanelOptionChecked() {
		return context.root.session.panel.content.items[2].checked;
	}

	public static void setToggle(boolean checked, Toggle toggle) {
		Widget widget = (Widget) findWidget(0, toggle.target.layer);
		if (checked) {
			linkWidget(context.root, widget);
		} else {
			linkWidget(null, widget);
		}
		toggle.checked = checked;
	}

	// Entries are either whole shorts or two bytes packed into one short
	private static void readFrame(int frame, int[] out, int offset, short[] data) {
		short frameCount = data[0];
		short entrySize = data[2];
		short width = data[1];
		// Frame entries start after 7 header shorts and one short per frame.
		int dataStart = 7 + frameCount;
		int index = clampFrame(frame, data) * entrySize * width;
		if (entrySize > 1) {
			// When entrySize is greater than 1, index is halved and the data start is added to it.
			index = (index >> 1) + dataStart;
		}
		for (int i = 0; i < width; i++) {
			short value;
			if (entrySize == 2) {
				value = data[index];
			} else {
				// Two signed bytes share each short: an even index takes the high byte, an odd
				// index the low byte.
				value = (byte) (data[dataStart + (index >> 1)] >> ((~index & 1) << 3));
			}
			index++;
			out[i + offset] = value;
		}
	}

	public static boolean createPlayer(Sound sound) {
		try {
			// Creation and realize run under the sound manager lock; any failure closes the partly
			// made player and leaves it null.
			synchronized (GameUtils.getSoundManager()) {
				sound.player = Manager.createPlayer(new ByteArrayInputStream(sound.data), sound.mimeType);
				sound.player.realize();
			}
		} catch (Throwable t) {
			if (sound.player != null) {
				sound.player.close();
			}
			sound.player = null;
		}
		if (sound.player != null) {
			return true;
		}
		return false;
	}

	public static boolean isOwnedByCurrentPlayer(Territory territory) {
		Battle battle = context.root.session.battle;
		if (battle.owners[territory.id] == battle.currentPlayer) {
			return true;
		}
		return false;
	}

	public static short[] getBounds(Widget widget) {
		int[] layout = widget.layout;
		if (widget.layoutMode != 0) {
			return toShortArray((short) (layout[0] + layout[4]), (short) (layout[1] + layout[5]), (short) (layout[2] + layout[6]), (short) (layout[3] + layout[7]));
		}
		return toShortArray((short) layout[0], (short) layout[1], (short) layout[2], (short) layout[3]);
	}

	public static void setActionHidden(boolean hidden) {
		GameUtils.setHidden(hidden, (Widget) findWidget(12, getBattleLayer(context.root.session.battle)));
	}

	public static void assignRect(Rect rect, Widget widget) {
		widget.rect = rect;
		if (widget.rect != null && !widget.pressed && !widget.fixed) {
			GameUtils.applyLayout(widget.rect.originX, widget.rect.width, widget);
		}
	}

	public static boolean contentEquals(Buffer first, Buffer second) {
		int length = GameUtils.length(second.chars);
		if (GameUtils.length(first.chars) != length) {
			return false;
		}
		short[] chars = first.chars;
		for (int i = 0; i < length; i++) {
			if (second.chars[i] != chars[i]) {
				return false;
			}
		}
		return true;
	}

	public static void alignTo(Widget anchor, boolean flag, Widget widget) {
		short[] offset = new short[2];
		GameUtils.computeAlignment(offset, anchor, flag, widget);
		offsetBy(offset[0], offset[1], widget);
	}

	// Binary search over 8-short entries keyed by their last short; 65535 when absent
	public static int getKeyIndex(short key, ByteTable table) {
		int low = 0;
		// Each entry is 8 shorts, so the entry count is length >> 3.
		int high = (table.entries.length >> 3) - 1;
		// Keys and stored values are compared as unsigned 16-bit numbers; the entries must be
		// sorted by that last short.
		int target = key & 0xffff;
		while (low <= high) {
			int mid = low + high >> 1;
			int value = table.entries[(mid << 3) + 7] & 0xffff;
			if (target == value) {
				return mid;
			}
			if (target < value) {
				high = mid - 1;
				continue;
			}
			low = mid + 1;
		}
		return 65535;
	}

	public static boolean isOwnedBy(int player, Territory territory) {
		if (context.root.session.battle.owners[territory.id] == player) {
			return true;
		}
		return false;
	}

	private static int charWidth(short ch, boolean trimmed, boolean primary, Font font) {
		return lookupWidth(font.glyphs, ch, trimmed, primary, true, (ByteTable) font.keyTable);
	}

	public static void selectChoice(short value, Screen screen) {
		Choice choice = context.root.session.choice;
		if (findChoice(value, choice) != -1) {
			choice.value = value;
			return;
		}
		// Values not found among the choices fall back to 7.
		choice.value = 7;
	}

	public static int indexOfChild(Widget widget, int id) {
		int count = widget.childCount;
		for (int i = 0; i < count; i++) {
			if (GameUtils.getChild(i, widget).id == id) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isDefined(Buffer text) {
		// Empty text and the literal words NULL and null all count as undefined.
		if (GameUtils.length(text.chars) > 0 && !contentEquals(fromString("NULL"), text) && !contentEquals(fromString("null"), text)) {
			return true;
		}
		return false;
	}

	public static boolean isPlaying(AudioChannel channel) {
		Sound sound = channel.sound;
		if (sound != null && sound.player != null) {
			boolean playing;
			synchronized (GameUtils.getSoundManager()) {
				// 400 is Player.STARTED
				if (sound != null && GameUtils.getState(sound) == 400) {
					playing = true;
				} else {
					playing = false;
				}
			}
			return playing;
		}
		return false;
	}

	private static int lookupWidth(GlyphTable glyphs, short ch, boolean trimmed, boolean primary, boolean allowPrimary, ByteTable keys) {
		short[] values = glyphs.values;
		int index = getKeyIndex(GameUtils.mapKey(ch, keys), keys);
		int width;
		// Characters with no entry in the key table count as zero width.
		if (index == 65535) {
			width = 0;
		} else {
			int base = index << 3;
			if (primary && allowPrimary) {
				width = values[base + 2];
			} else {
				width = values[base + 6];
			}
			// Untrimmed widths also add the short at offset 4 of the entry.
			if (!trimmed) {
				width += values[base + 4];
			}
		}
		return width;
	}

	public static int getOwner(Territory territory) {
		return context.root.session.battle.owners[territory.id];
	}

	public static void startSession(risk midlet) {
		int now = (int) System.currentTimeMillis();
		if (midlet.startTime == -1) {
			midlet.startTime = now;
		}
		if (!midlet.paused && !midlet.finished && !midlet.suspended && !midlet.exiting) {
			postEvent((short) 5, (short) 0, (short) 0, (short) 0, midlet);
		}
	}

	public static boolean allTerritoriesClaimed(Battle battle) {
		int territoryCount = battle.view.world.territoryCount;
		int claimed = 0;
		// Counts over a fixed 42 owner slots, where -1 means unclaimed, and compares the count
		// with the map's territory count.
		for (int i = 0; i < 42; i++) {
			if (battle.owners[i] != -1) {
				claimed++;
			}
		}
		if (claimed == territoryCount) {
			return true;
		}
		return false;
	}

	public static void setTerritoriesHidden(boolean hidden, MapView map) {
		for (int i = 0; i < 42; i++) {
			if (map.territories[i] != null) {
				Territory territory = map.territories[i];
				GameUtils.setHidden(hidden, territory.label);
				GameUtils.setHidden(hidden, territory.marker);
			}
		}
	}

	public static int findButtonIndex(int id, ButtonBar bar) {
		// Only the first 5 buttons are checked; with no match the result is 0, the same as a match
		// on the first button.
		for (int i = 0; i < 5; i++) {
			if (id == GameUtils.resolveId((int) GameUtils.getChild(i, bar.container).id)) {
				return i;
			}
		}
		return 0;
	}

	public static int stringWidth(Buffer text, Font font) {
		return substringWidth(text, 0, GameUtils.length(text.chars), true, font);
	}

	public static boolean isOptionEnabled() {
		return context.root.session.options.enabled;
	}

	// Out-of-range frames wrap around when data[5] is set, otherwise they are clamped
	private static int clampFrame(int frame, short[] data) {
		short frameCount = data[0];
		if (frame < 0) {
			int clamped;
			// Example: with 10 frames, -1 becomes 9 when wrapping and 0 when clamping.
			if (data[5] != 0) {
				clamped = frameCount - 1;
			} else {
				clamped = 0;
			}
			frame = clamped;
		} else if (frame >= frameCount) {
			int clamped;
			if (data[5] != 0) {
				clamped = 0;
			} else {
				clamped = frameCount - 1;
			}
			frame = clamped;
		}
		return frame;
	}

	public static void resetPanels(Widget widget) {
		if (widget.type != 2) {
			Panel panel = widget.session.panel;
			hidePanel(1, panel);
			hideContent(1, panel.content);
			return;
		}
	}

	public static Buffer substring(int start, int count, Buffer text) {
		int length = GameUtils.length(text.chars);
		if (start >= length) {
			return new Buffer(0);
		}
		int available = length - start;
		// A negative or too large count means "up to the end of the text".
		if (count < 0 || count > available) {
			count = available;
		}
		return new Buffer(text, start, count, 0);
	}

	public static void closePlayer(Sound sound) {
		if (sound.player == null) {
			return;
		}
		synchronized (GameUtils.getSoundManager()) {
			GameUtils.removeSound(sound, GameUtils.getSoundManager().listener);
			try {
				sound.player.close();
			} catch (Exception e) {}
			sound.player = null;
		}
	}

	public static boolean isPending(Request request) {
		if (request.result == null) {
			int hasBody;
			if (request.body != null) {
				hasBody = 1;
			} else {
				hasBody = 0;
			}
			if (hasBody != 0 || request.headers != null) {
				return true;
			}
		}
		return false;
	}

	public static short absoluteX(Widget widget) {
		Widget parent = widget.parent;
		if (parent == null) {
			return widget.x;
		}
		// Each ancestor adds its own position and subtracts its scroll offset; the sum wraps to
		// short.
		return (short) (widget.x + absoluteX(parent) - parent.offsetX);
	}

	public static short absoluteY(Widget widget) {
		Widget parent = widget.parent;
		if (parent == null) {
			return widget.y;
		}
		return (short) (widget.y + absoluteY(parent) - parent.offsetY);
	}

	public static void writeInt(int value, RecordStream stream) {
		byte[] scratch = stream.scratch;
		// Written big-endian: the most significant byte first.
		scratch[0] = (byte) (0xff & value >> 24);
		scratch[1] = (byte) (0xff & value >> 16);
		scratch[2] = (byte) (0xff & value >> 8);
		scratch[3] = (byte) (0xff & value);
		writeBytes(scratch, 4, stream);
	}

	private static void setSpanLength(Buffer text, int index, int value) {
		text.spans[index * 3 + 1] = value;
	}

	public static Buffer concat(Buffer suffix, Buffer prefix) {
		short[] chars = suffix.chars;
		Buffer result = new Buffer(prefix.chars, 0);
		// The result starts with the prefix's chars and the suffix is added after them.
		append(chars, result);
		return result;
	}

	public static Buffer fromString(String text) {
		char[] chars = text.toCharArray();
		// One extra slot holds the zero terminator; each char is cast to a short.
		short[] result = new short[chars.length + 1];
		for (int i = 0; i < chars.length; i++) {
			result[i] = (short) chars[i];
		}
		result[result.length - 1] = 0;
		return new Buffer(result, 0);
	}

	public static void discardCards(Battle battle) {
		int player = battle.discardingPlayer;
		for (int i = 0; i < battle.cardCounts[player]; i++) {
			GameUtils.returnCard((short) battle.cards[player][i], battle);
			// Every slot of the player's hand is zeroed after its card is returned.
			battle.cards[player][i] = 0;
		}
		battle.cardCounts[player] = 0;
	}

	private static int recordSize(RecordGroup group) {
		// 8 bytes of fixed size, plus a 4-byte length before each record.
		int size = 8;
		for (int i = 0; i < group.count; i++) {
			size += 4 + group.records[i].length;
		}
		return size;
	}

	private static int getSpanStart(Buffer text, int index) {
		return text.spans[index * 3 + 0];
	}

	// Copies up to count chars, stopping after the terminating zero
	public static void copyChars(short[] target, short[] source, int targetOffset, int sourceOffset, int count) {
		for (int i = 0; i < count; i++) {
			target[targetOffset + i] = source[sourceOffset + i];
			if (source[sourceOffset + i] == 0) {
				return;
			}
		}
	}

	private static void releaseChannel(Holder holder) {
		GameUtils.stop(holder.channel.handle);
		GameUtils.setPlayerListener(null, holder.channel.handle);
	}

	public static boolean isCategoryUri(Buffer name, Category category) {
		boolean defined = isDefined(lookupText(withPrefix(name, fromString("MG_CATURI_"))));
		if (category.type == 2) {
			defined = false;
		}
		return defined;
	}

	public static void initIntList(int id, int[] values, int count, int flags, IntList list) {
		list.id = id;
		list.values = new int[count];
		list.count = count;
		list.flags = flags;
		for (int i = 0; i < count; i++) {
			list.values[i] = values[i];
		}
	}

	private static void bounceScroll(MapView map) {
		// Steps toward the middle: below half the extent it moves forward, otherwise back.
		if (map.offset < map.extent / 2) {
			map.offset += map.step;
		} else {
			map.offset -= map.step;
		}
		map.tick = 0;
	}

	public static Buffer copyInto(Buffer source, Buffer target) {
		GameUtils.setChars(source.chars, 0, GameUtils.length(source.chars), target);
		return target;
	}

	public static int countCards(short card, Battle battle) {
		int count = 0;
		for (int i = 0; i < battle.cardCounts[battle.currentPlayer]; i++) {
			if (battle.cards[battle.currentPlayer][i] == card) {
				count++;
			}
		}
		return count;
	}

	private static int writeBytes(byte[] bytes, int count, RecordStream stream) {
		System.arraycopy(bytes, 0, stream.buffer, stream.position, count);
		stream.position += count;
		// size and end grow only when writing past the current end, so overwriting earlier bytes
		// keeps the length.
		if (stream.position > stream.size) {
			stream.size = stream.position;
			stream.end = stream.position;
		}
		return count;
	}

	private static short getResourceHeader(Widget widget) {
		return (short) ((ByteTable) widget.resource.table).header[1];
	}

	public static Settings getSettings() {
		if (context.settings == null) {
			context.settings = new Settings();
		}
		return context.settings;
	}

	public static boolean ownsContinent(int player, Continent continent) {
		boolean owns = true;
		for (int i = 0; i < continent.territoryCount; i++) {
			if (!isOwnedBy(player, GameUtils.getTerritory(continent.territoryIds[i], continent.map))) {
				owns = false;
			}
		}
		return owns;
	}

	public static void applyRectToChildren(Rect rect, Widget widget) {
		for (Widget child = widget.firstChild; child != null; child = child.nextSibling) {
			if (child.visible) {
				GameUtils.applyRect(rect, child);
			}
		}
	}

	public static void vibrate(int duration, Settings settings) {
		int millis = duration / 1;
		if (settings.vibrationEnabled) {
			Display.getDisplay(context.midlet).vibrate(millis);
			System.currentTimeMillis();
		}
	}

	public static short[] toShortArray(short first, short second, short third, short fourth) {
		short[] result = new short[4];
		result[0] = first;
		result[1] = second;
		result[2] = third;
		result[3] = fourth;
		return result;
	}

	public static void addToStat(int index, int amount, Battle battle) {
		battle.stats[index] += amount;
		bounceScroll(battle.view.scroller);
	}

	public static void resetSelection(Battle battle) {
		for (int i = 0; i < 3; i++) {
			battle.selection[i] = -1;
		}
		for (int i = 0; i < 2; i++) {
			battle.pendingSelection[i] = -1;
		}
	}

	public static void addToGroup(Node node, NodeGroup group) {
		addNode(node, group.nodes);
		GameUtils.registerNode(node, group.lookup);
	}

	public static void addNode(Node node, NodeList list) {
		// Only the previous link is set on append; the old tail's next link is not changed here.
		if (list.head == null) {
			list.head = node;
			list.tail = node;
		} else {
			node.previous = list.tail;
			list.tail = node;
		}
		list.count++;
	}
}
