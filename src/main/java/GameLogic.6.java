import javax.microedition.lcdui.Canvas;

public final class GameLogic {

	public static risk currentRisk;
	public static byte[] buffer;
	public static boolean ready;
	public static byte[] scratch;
	public static risk nextRisk;
	public static short locale;
	public static short[] table;
	public static Game game;
	public static Bounds cache;
	public static Object lock;
	public static Display2 display;

	/**
	 * Moves the cursor for a directional key or confirms the current selection.
	 * 
	 * @param key   the mapped key.
	 * @param actor the input actor.
	 * @return <tt>true</tt> if the key was consumed.
	 */
	private static boolean handleDirectionalKey(final int key, final Actor2 actor) {
		boolean ret = false;
		final Battle Y = ((Actor) GameLogic.game.root).world.battle;

		// computer-controlled side: no input
		if (Y.controllers[Y.side].ai)
			return false;

		if (key == 8) {
			GameLogic.setFields(false, 7, 7, actor);
			ret = true;
		} else if (key == 9 || key == 1) {
			GameLogic.setFields(false, 0, 7, actor);
			ret = true;
		} else if (key == 10) {
			GameLogic.setFields(false, -7, 7, actor);
			ret = true;
		} else if (key == 11 || key == 3) {
			GameLogic.setFields(false, 7, 0, actor);
			ret = true;
		} else if (key == 13 || key == 4) {
			GameLogic.setFields(false, -7, 0, actor);
			ret = true;
		} else if (key == 14) {
			GameLogic.setFields(false, 7, -7, actor);
			ret = true;
		} else if (key == 15 || key == 2) {
			GameLogic.setFields(false, 0, -7, actor);
			ret = true;
		} else if (key == 16) {
			GameLogic.setFields(false, -7, -7, actor);
			ret = true;
		}
		// center
		else if (key == 20 || (key == 5 && actor.selectedCell != null)) {
			// Confirming resets the board timer to 20000 before the selection is applied.
			Y.board.timer.remaining = 20000;
			GameUtils.confirmSelection(Y.view, actor);
			ret = true;
		}

		return ret;
	}

	public static boolean setSelection(final int key, final boolean up, final Actor actor) {
		if (key == 0)
			return false;

		if (key == 24) {
			if (!up) {
				final Slider volume = GameLogic.game.volume;
				// Each volume step is 51; for example 5 steps span 0 to 255. The volume changes on
				// press only, and the release is still consumed.
				GameUtils.setVolume((short) (volume.value + 51), volume);
			}
			return true;
		}

		if (key == 25) {
			if (!up) {
				final Slider volume = GameLogic.game.volume;
				GameUtils.setVolume((short) (volume.value - 51), volume);
			}
			return true;
		}

		int int1 = key;
		// A zero remap entry keeps the raw key. The key must be below 29, the size of keyRemap set
		// in initActor.
		if (actor.keyRemap[key] != 0) {
			int1 = actor.keyRemap[key];
		}

		final int int2 = actor.current;
		Actor actor2 = actor.target;

		// key released
		if (up) {
			// Only the key recorded as held sends the release event. If a different key is
			// released and keepHeight is set, the held key is released instead.
			if (int2 == key) {
				actor.current = 0;
				GameUtils.sendEvent(actor2, -121, int1, actor2);
			} else if (actor.keepHeight) {
				setSelection(int2, true, actor);
			}

		}
		// key pressed
		else {
			// A new press while another key is held first releases the held key. Without
			// keepHeight the new key is then pressed again, which now finds no held key.
			if (int2 != 0) {
				setSelection(int2, true, actor);

				if (!actor.keepHeight)
					setSelection(key, false, actor);
			} else {
				actor.current = key;
				// The hold time starts at the maximum value when the key is pressed.
				actor.holdTime = Integer.MAX_VALUE;
				GameUtils.sendEvent(actor2, -120, int1, actor2);
				// The second event is sent only if the first did not change the actor's target.
				if (actor.target == actor2)
					GameUtils.sendEvent(actor2, -119, int1, actor2);
			}
		}

		return true;
	}

	public static void refreshCell(Cell actor, final Handler oldMap) {

		final Battle X = ((Actor) GameLogic.game.root).world.battle;

		// An already opened cell is only redrawn; the first opening also scrolls it into view,
		// resets it and shows its marker and overlay.
		if (actor.opened)
			GameUtils.redrawCell(actor);
		else {
			actor.opened = true;

			if (!GameUtils.isCellVisible(actor))
				GameUtils.scrollTo(actor.index, X);

			GameUtils.redrawCell(actor);

			GameUtils.resetCell(actor);

			GameUtils.setVisible(true, actor.marker);

			GameUtils.setVisible(true, actor.overlay);

		}

		final Battle Y = ((Actor) GameLogic.game.root).world.battle;
		final byte id = Y.side;
		final int LRs = actor.index;

		// counts consecutive computer-controlled turns
		if (Y.controllers[id].ai)
			Y.autoTurns++;
		else
			Y.autoTurns = 0;

		Y.lastCell[id] = LRs;
	}

	/**
	 * Builds the turn display.
	 */
	public static void buildTurnPanel(final Input input) {
		final Battle X = ((Actor) GameLogic.game.root).world.battle;
		final Layer map = GameUtils.getHudLayer(X);

		final Actor panel = (Actor) GameLogic.fetchElement(214, map);
		final int turn = X.points[X.side];
		GameUtils.setText(new Buffer(turn, 0), panel);
		final Actor text = (Actor) GameLogic.fetchElement(213, map);
		GameLogic.applyBounds((Bounds) GameLogic.fetchElement(201 + X.faction[X.side], map), text);

		final Actor charge = (Actor) GameLogic.fetchElement(12, GameLogic.getContext(X));
		// The charge indicator is shown only while the current side has points above zero.
		if (turn <= 0)
			GameUtils.setVisible(false, charge);
		else
			GameUtils.setVisible(true, charge);

	}

	public static void loadBuffer(final Layer i_resource, final Buffer i_buffer) {
		if (i_buffer.type == 0) {
			final short i_size = GameUtils.readShort(i_resource);

			i_buffer.shortData = null;
			i_buffer.shortData = (short[]) GameUtils.readArray(i_size, i_resource);
		} else {

			i_buffer.size = GameUtils.readInt(i_resource.stream);

			// The count read from the stream sets the allocation size, four bytes per value; a
			// negative count makes the array allocation throw.
			final byte[] data = new byte[i_buffer.size * 4];

			GameLogic.readFully(data, 0, i_buffer.size * 4, i_resource.stream);

			final int[] c = new int[i_buffer.size];

			// big-endian 32-bit values
			int i = 0, offset = 0;
			while (offset < i_buffer.size << 2) {
				// The first byte is shifted without masking so its sign becomes the sign of the
				// int; the other three are masked with 0xFF to stop sign extension. For example
				// bytes FF 00 01 02 give -16776958.
				c[i] = data[offset++] << 24
						| (data[offset++] & 0xFF) << 16
						| (data[offset++] & 0xFF) << 8
						| (data[offset++] & 0xFF);
				i++;
			}

			i_buffer.intData = c;
		}
	}

	public static void refreshUnitGrid(final Window window) {

		final Battle map = ((Actor) GameLogic.game.root).world.battle;

		final int myNums = map.faction[0];
		final int yoursNum = map.faction[1];

		for (int i = 0; i < 6; i++) {

			// The side's own faction disables only its entry in the first group, and the
			// opponent's faction only its entry in the second; any other faction enables both.
			if (myNums == i)
				GameUtils.setEnabled(false, (Actor) GameLogic.fetchElement(14 + i, window.layer));
			else if (yoursNum == i)
				GameUtils.setEnabled(false, (Actor) GameLogic.fetchElement(8 + i, window.layer));
			else {
				GameUtils.setEnabled(true, (Actor) GameLogic.fetchElement(8 + i, window.layer));
				GameUtils.setEnabled(true, (Actor) GameLogic.fetchElement(14 + i, window.layer));
			}
		}
	}

	public static void sortSlots(final short uid, final Battle Y) {
		final byte id = Y.side;
		final int n = Y.slotCount[id];

		for (int i = 0; i < n; i++) {
			if (uid != 0) {
				if (Y.slots[id][i] == uid) {
					Y.slots[id][i] = 0;
					Y.slotCount[id]--;
					break;
				}
			} else if ((Y.slots[id][i] != 4 || (n - (i + 1)) <= 0)
					&& Y.slots[id][i] != 0) {
				Y.slots[id][i] = 0;
				Y.slotCount[id]--;
				break;
			}
		}

		// Nine slots per side are copied and sorted in descending order, so cleared zero slots
		// sink to the end and the filled slots stay packed at the front.
		final short A[] = new short[9];

		for (int i = 0; i < 9; i++)
			A[i] = (short) Y.slots[id][i];

		// bubble sort, descending
		boolean swapped = true;
		while (swapped == true) {
			swapped = false;
			for (int i = 0; i < 8; i++) {
				if (A[i + 1] > A[i]) {
					final short temp = A[i + 1];
					A[i + 1] = A[i];
					A[i] = temp;
					swapped = true;
				}
			}
		}

		for (int i = 0; i < 9; i++) {
			Y.slots[id][i] = A[i];
		}
	}

	public static void drawFrame(final int frame,
			final Bounds pal24,
			final short x,
			final short y,
			final short w,
			final short h,
			final boolean mirrorX,
			final boolean mirrorY,
			final boolean clipped,
			final boolean its_around,
			final Animation i_sprite) {
		final int index = frame << 3;
		final short[] frames = i_sprite.frames;

		// When mirrored, the offset is taken from the opposite edge: full width minus left offset
		// minus region width. For example x 10, full width 40, offset 4, region 20 gives a pivot
		// of 26.
		final short x_pivot = (mirrorX) ? (short) (x + frames[index + 6] - frames[index
				+ 4] - frames[index + 2])
				: (short) (x + frames[index + 4]);

		final short y_pivot = (mirrorY) ? (short) (y + frames[index + 7] - frames[index
				+ 5] - frames[index + 3])
				: (short) (y + frames[index + 5]);

		// Clipped or wrapped drawing tiles the region inside x, y, w, h using the pivot relative
		// to the origin; otherwise a single region is drawn at the pivot.
		if (clipped || its_around) {
			paintTiles(i_sprite.image,
					frames[index + 6],
					frames[index + 7],
					(short) (x_pivot - x),
					(short) (y_pivot - y),
					frames[index + 0],
					frames[index + 1],
					frames[index + 2],
					frames[index + 3],
					x,
					y,
					w,
					h,
					pal24);
		} else {
			GameUtils.drawRegion(i_sprite.image,
					x_pivot,
					y_pivot,
					frames[index + 0],
					frames[index + 1],
					frames[index + 2],
					frames[index + 3],
					mirrorX,
					mirrorY,
					pal24);
		}
	}

	public static void initActor(final Actor actor) {
		actor.tracked = true;
		actor.mode = -1;
		actor.keyRemap = new short[29];

		actor.dirty = true;

		actor.current = 0;
		actor.keepHeight = true;
		actor.direction = 0;
		actor.color = new short[2];
		actor.pool = new Actor(16);

		GameLogic.game.root = actor;
		actor.target = actor;

		// fits the content pane
		final Bounds dim = GameLogic.cache;
		GameLogic.setBounds(
				dim.rect[0],
				dim.rect[1],
				dim.rect[2],
				dim.rect[3],
				actor);

		final Game current = GameLogic.game;
		if (current.mixer == null) {
			current.mixer = new Mixer();

		}
	}

	public static int mapKeyAction(int key, final Display2 displayable) {
		// soft keys
		if (key == -9996)
			return 1;
		if (key == -9997)
			return 2;
		if (key == -9998)
			return 3;
		if (key == -9999)
			return 4;

		if (key == 99999)
			return 22;
		if (key == 99999)
			return 23;

		if (key == '*')
			return 17;
		if (key == '#')
			return 18;

		if (key == -5)
			return 20;
		if (key == -6)
			return 26;
		if (key == -7)
			return 27;

		// Repeats the earlier '*' and '#' checks, so it can never match; the soft keys, numeric
		// keys and '*'/'#' above are all resolved before the platform game-action lookup.
		if (key == '*')
			return 17;
		if (key == '#')
			return 18;

		// numeric keys
		if (key == 48)
			return 7;
		if (key == 49)
			return 8;
		if (key == 50)
			return 9;
		if (key == 51)
			return 10;
		if (key == 52)
			return 11;
		if (key == 53)
			return 12;
		if (key == 54)
			return 13;
		if (key == 55)
			return 14;
		if (key == 56)
			return 15;
		if (key == 57)
			return 16;

		if (key == -10)
			return 0;
		if (key == 99999)
			return 0;
		if (key == 99999)
			return 0;
		if (key == 99999)
			return 0;
		if (key == 99999)
			return 0;
		if (key == 99999)
			return 0;
		if (key == 0)
			return 0;

		try {
			// Only keys not matched above reach getGameAction; FIRE falls out of the switch and
			// maps to 20, the same code as the -5 centre key, and any exception from the lookup
			// maps to 0.
			switch (((Canvas) displayable).getGameAction(key)) {
				case Canvas.UP:
					return 1;
				case Canvas.LEFT:
					return 3;
				case Canvas.RIGHT:
					return 4;
				case Canvas.DOWN:
					return 2;
				case Canvas.FIRE:
					break;
				default:
					return 0;
			}
			return 20;
		} catch (Exception e) {
			return 0;
		}
	}

	public static void loadTable(final Scope data) {

		if (data.payload == null) {

			data.payload = new Payload(data.source);

			final Layer resource = new Layer();
			resource.stream = data.payload;

			// Two leading ints in the header are read and ignored.
			GameUtils.readInt(resource.stream);

			GameUtils.readInt(resource.stream);

			// get number of resources
			final short resourcesNumber = GameUtils.readShort(resource);
			// One extra offset slot is allocated beyond the resource count, and the loop leaves it
			// unfilled. The payload is built only once, and later calls return at once.
			data.offsets = new int[resourcesNumber + 1];

			for (int i = 0; i < resourcesNumber; i++) {
				final int i_size = GameUtils.readInt(
						resource.stream);
				data.offsets[i] = i_size;

			}
		}
	}

	public static void updateHud(final Buffer str,
			final Input input) {
		final Battle X = ((Actor) GameLogic.game.root).world.battle;
		final byte battlePhase = X.phase;
		if (battlePhase != 1
				&& battlePhase != 2
				&& battlePhase != 4
				&& battlePhase != 16
				&& battlePhase != 5
				&& battlePhase != 14
				&& battlePhase != 15) {
			if (X.controllers[X.side].ai) {
				return;
			}
			final Layer map = GameUtils.getHudLayer(X);
			final Actor textBuffer = (Actor) GameLogic.fetchElement(196, map);

			final Actor progressBar = (Actor) GameLogic.fetchElement(195, map);

			final boolean blink = false;
			GameUtils.setVisible(blink, progressBar);
			if (str != null)
				GameUtils.setText(str, textBuffer);
		}
	}

	public static void clearSelection(final Actor2 gt) {
		final Battle levelMap = ((Actor) GameLogic.game.root).world.battle;

		final byte currPhase = levelMap.state;

		if (gt.selectedCell != null) {
			gt.selectedCell.highlighted = false;

			// State 36 unmarks the cell and target; other states clear the linked-cell highlights
			// instead. The selection and cursor are cleared in every case.
			if (currPhase == 36) {
				final Cell cell = gt.selectedCell;
				GameLogic.markCell(
						cell.index, false, cell);
				GameLogic.markTarget(
						gt.selectedCell.index, false, false, gt);
			} else {
				GameLogic.setLinkedCellsFlag(false, gt.selectedCell);
				GameLogic.markTarget(
						gt.selectedCell.index, true, false, gt);
			}
		}

		gt.selectedCell = null;
		levelMap.cursorCell = -1;

		if (gt.targetCell != null)
			gt.targetCell.highlighted = false;
		gt.targetCell = null;
		levelMap.cursorTarget = -1;
	}

	public static void flushPalette(final int node,
			final Palette palette) {
		// The low 15 bits of the node id index both palette.nodes and palette.frames.
		final int nodeIdx = GameUtils.extractBits(node, 0x7FFF, 0);
		final int nodeValue = palette.nodes[nodeIdx];
		final short nodeItem = GameUtils.nextStamp();
		boolean valChanged = false;
		if (GameLogic.getNodeState(node,
				palette) > 0) {
			// The stamp goes into bits 16 to 23 and bits 24 to 31 are cleared, so this compares
			// only the high half of the stored node value with a fresh stamp.
			final int newNodeVal = GameLogic.copyRegisters(GameLogic.copyRegisters(0, nodeItem, 0x00FF0000, 16), 0,
					0xFF000000, 24);

			if (newNodeVal != (nodeValue & 0xFFFF0000)) {
				valChanged = true;
			}
		}

		// go down the tree
		final int[] children = new int[5];
		int childNum = GameLogic.getChildIds(node, children,
				palette);
		for (int j = 0; j < childNum; j++) {
			GameLogic.flushPalette(children[j],
					palette);
		}

		// Children are cleared only after the recursive flush, so each child's counter is first
		// raised by its own flush and then lowered once here.
		if (valChanged) {
			childNum = GameLogic.getChildIds(node, children,
					palette);
			for (int j = 0; j < childNum; j++) {
				GameLogic.clearPixel(children[j],
						palette);
			}
		}

		// increments the low 16-bit counter and stamps the high bits
		final int value = GameLogic.copyRegisters(
				GameLogic.copyRegisters(GameUtils.addBits(nodeValue,
						1, 0xFFFF, 0), nodeItem,
						0x00FF0000, 16),
				0,
				0xFF000000, 24);

		palette.nodes[nodeIdx] = value;

	}

	public static void processRefresh(final Refresh refresh) {
		if ((refresh.flags & 2) != 0) {
			final Actor root = (Actor) GameLogic.game.root;
			final Palette palette = root.world.palette;
			GameLogic.clearPixel(98307, palette);
			GameLogic.clearPixel(-2146336742, palette);
			GameLogic.clearPixel(32769, palette);
			final Scene scene = root.world.scene;
			GameUtils.stopScene(scene);
			GameLogic.resetScene(scene);
			final SceneData state = scene.state;
			if (state.resource != null) {
				GameUtils.dispose(state.resource);
				state.resource = null;
			}
			GameLogic.clearPixel(163845, palette);
			// The flag is cleared so this teardown runs once per request.
			refresh.flags &= ~2;
		}
	}

	/**
	 * Resets the panel size, or shrinks it by 80 on each call until it is closed.
	 */
	public static void copyKey(final boolean forward,
			final Input input) {
		final Actor panel = (Actor) GameLogic.fetchElement(6,
				GameLogic.getContext(((Actor) GameLogic.game.root).world.battle));
		if (forward) {
			GameUtils.setSize((short) 0, (short) 0, panel);
			return;
		}
		final short width = panel.width;
		short newWidth = width;
		final short height = panel.height;
		short newHeight = height;
		// A panel already at zero size ends the transition. Otherwise each side shrinks by 80 and
		// stops at 0; for example a width of 150 becomes 70 and then 0.
		if (width == 0 && height == 0) {
			input.transition = 0;
			return;
		}
		if (width > 0) {
			newWidth = (short) (width - 80);
			if (newWidth < 0)
				newWidth = 0;
		}
		if (height > 0) {
			newHeight = (short) (height - 80);
			if (newHeight < 0)
				newHeight = 0;
		}
		GameUtils.setSize(newWidth, newHeight, panel);
	}

	public static void setColor(final short[] color, final Actor actor) {
		final short[] current = actor.color;
		// Three components are compared, while initActor allocates color with only two entries.
		final boolean same = current[0] == color[0] && current[1] == color[1] && current[2] == color[2];
		if (!same) {
			final short[] target = actor.color;
			target[0] = color[0];
			target[1] = color[1];
			target[2] = color[2];
			if (actor.tracked)
				GameLogic.game.root.dirty = true;
		}
	}

	public static void alignPopup(final Actor actor, final Popup popup) {
		if (actor instanceof Actor && GameUtils.matches(actor.kind, (byte) 7)
				&& (actor.mode == -1 || actor.mode == -2)) {
			GameLogic.setPosition((short) 3,
					(short) (GameUtils.toShorts(GameLogic.getLocation(actor))[1] + actor.height / 2
							- popup.body.height / 2),
					popup.body);
		}
	}

	public static short getLocale() {
		if (locale != 0)
			return locale;

		final Buffer property = new Buffer(GameLogic.resolve(GameLogic.toBuffer("Force-Locale")), 0);
		locale = GameUtils.localeCode(property);
		// Code 2 from the Force-Locale property is used as is. Code 1 falls back to the device
		// locale and then to an "auto-" suffix in the property, and a result still 1 becomes 2.
		// Once non-zero, the cached value is returned without rereading.
		if (locale == 2)
			return locale;

		if (locale == 1) {
			String name = "NULL";
			try {
				// Some devices throw or return null for this property; both fall back to "NULL".
				name = System.getProperty("microedition.locale");
			} catch (Exception e) {
				// property not supported
			}
			if (name == null)
				name = "NULL";
			locale = GameUtils.localeCode(GameLogic.toBuffer(name));
		}
		locale = GameUtils.normalizeLocale(locale);

		if (locale == 1) {
			final Buffer prefix = GameLogic.substring(0, 5, property);
			if (GameLogic.textEquals(GameLogic.toBuffer("auto-"), prefix))
				locale = GameUtils.normalizeLocale(GameUtils.localeCode(GameLogic.substring(5, -1, property)));
		}
		if (locale == 1)
			locale = 2;
		return locale;
	}

	public static void setBounds(final short x, final short y, final short width, final short height,
			final Actor actor) {
		// The root is marked dirty both before and after updateBounds for tracked actors.
		if (actor.tracked)
			GameLogic.game.root.dirty = true;
		actor.x = x;
		actor.y = y;
		actor.width = width;
		actor.height = height;
		GameUtils.updateBounds(actor);
		if (actor.tracked)
			GameLogic.game.root.dirty = true;
	}

	public static void readState(final Layer layer, final Actor actor) {
		actor.linked = (Actor) GameUtils.readActor((byte) -1, true, false, layer);
		actor.current = GameUtils.readInt(layer.stream);
		final boolean flipped = GameUtils.readByte(layer.stream) != 0;
		final boolean straight = actor.direction == 0;
		if (flipped != straight) {
			actor.direction = (byte) (flipped ? 0 : 1);
			actor.mode = 0;
		}
	}

	public static void setFrame(final int index, final Actor actor) {
		final Animation animation = actor.animation;
		if (animation != null) {
			// Each frame takes eight shorts, so the index wraps modulo the frame count; for
			// example with 32 shorts there are 4 frames and index 6 selects frame 2. Fields 6 and
			// 7 hold the frame's full width and height.
			final int frame = index % (animation.frames.length >> 3);
			actor.current = frame;
			short width = animation.frames[(frame << 3) + 6];
			short height = animation.frames[(frame << 3) + 7];
			if (actor.keepWidth)
				width = actor.width;
			if (actor.keepHeight)
				height = actor.height;
			GameUtils.setSize(width, height, actor);
		}
	}

	public static void setPosition(final short x, final short y, final Actor actor) {
		if (actor.tracked)
			GameLogic.game.root.dirty = true;
		actor.x = x;
		actor.y = y;
		GameUtils.updateBounds(actor);
		if (actor.tracked)
			GameLogic.game.root.dirty = true;
	}

	private static void propagateRoot(final boolean forward,
			final Actor sprite) {
		Actor i_actor = sprite;
		Actor parent = null;
		// Walks to the topmost ancestor; the actor itself counts when it has no parent.
		do {
			parent = i_actor;
		} while ((i_actor = i_actor.parent) != null);

		// only actors attached to the root are updated
		if (parent == GameLogic.game.root) {
			if (sprite.tracked)
				GameLogic.game.root.dirty = true;
			GameUtils.setActive(forward, sprite);
		}
	}

	/**
	 * Fixed tree of node ids; unknown ids have no children. The array passed in must hold at least
	 * five entries, the most any case writes.
	 */
	public static int getChildIds(final int node, final int[] children, final Palette palette) {
		int count = 0;
		switch (node) {
			case 262152:
			case 327690:
			case 360459:
			case 393228:
			case 425997:
			case 458766:
			case 491535:
			case 524304:
			case 589842:
			case 622611:
			case 753687:
				children[0] = 786456;
				children[1] = -2146500583;
				children[2] = -2146336742;
				count = 4;
				children[3] = 98307;
				break;
			case 294921:
				children[0] = 786456;
				children[1] = -2146500583;
				children[2] = -2146336742;
				count = 4;
				children[3] = 98307;
				break;
			case 557073:
				children[0] = 786456;
				children[1] = -2146500583;
				children[2] = -2146172901;
				children[3] = 688149;
				count = 5;
				children[4] = 720918;
				break;
			case 688149:
				children[0] = 786456;
				children[1] = -2146500583;
				count = 3;
				children[2] = -2146172901;
				break;
			case 720918:
				children[0] = 786456;
				count = 2;
				children[1] = -2146500583;
				break;
			case 786456:
				count = 1;
				children[0] = 917532;
				break;
			default:
				break;
		}
		return count;
	}

	/**
	 * Loads every panel of the battle that is missing or no longer valid.
	 */
	public static void enableSubPanels(final Battle X) {
		if (GameUtils.isBusy(X))
			return;

		if (X.headerPanel == null || !GameLogic.isValid(X.headerPanel))
			X.headerPanel = GameUtils.loadPanel(720918);
		if (X.detailPanel == null || !GameLogic.isValid(X.detailPanel))
			X.detailPanel = GameUtils.loadPanel(688149);
		if (X.listPanel == null || !GameLogic.isValid(X.listPanel))
			X.listPanel = GameUtils.loadPanel(557073);
		if (X.mainPanel == null || !GameLogic.isValid(X.mainPanel))
			X.mainPanel = GameUtils.loadPanel(98307);
		if (X.sidePanel == null || !GameLogic.isValid(X.sidePanel))
			X.sidePanel = GameUtils.loadPanel(131076);
		if (X.footerPanel == null || !GameLogic.isValid(X.footerPanel))
			X.footerPanel = GameUtils.loadPanel(163845);
		if (X.overlayPanel == null || !GameLogic.isValid(X.overlayPanel))
			X.overlayPanel = GameUtils.loadPanel(196614);
	}

	public static void showSlotCount(final Input input) {
		final Battle battle = ((Actor) GameLogic.game.root).world.battle;
		final Actor label = (Actor) GameLogic.fetchElement(146, GameUtils.getHudLayer(battle));
		GameUtils.setText(new Buffer(battle.slotCount[battle.side], 0), label);
		GameUtils.setVisible(true, label);
	}

	public static void readBounds(final Layer layer, final Actor actor) {
		actor.x = GameUtils.readShort(layer);
		actor.y = GameUtils.readShort(layer);
		actor.width = GameUtils.readShort(layer);
		actor.height = GameUtils.readShort(layer);
		final boolean tracked;
		if ((GameUtils.readByte(layer.stream) & 1) != 0)
			tracked = true;
		else
			tracked = false;
		actor.tracked = tracked;
	}

	public static void setLinkedCellsFlag(final boolean flag, final Cell cell) {
		final Battle battle = ((Actor) GameLogic.game.root).world.battle;
		for (int i = 0; i < cell.linkCount; i++) {
			final int link = cell.linkIds[i];
			// cells owned by the current side are left as they are
			if (link != -1 && GameUtils.getCell(link, cell.cells) != null
					&& battle.side != battle.cellOwner[link])
				GameUtils.getCell(link, cell.cells).highlighted = flag;
		}
	}

	private static Actor resolveActive(Actor actor) {
		final byte kind = actor.kind;
		if (kind != 5) {
			if (kind != 7)
				return actor;
			if (actor.forward && actor.target != null)
				actor = actor.target;
			return actor;
		}
		// A list-like actor resolves through its current item recursively; -1 means no item is
		// selected and keeps the list itself.
		if (actor.current != -1)
			actor = resolveActive(actor.items[actor.current]);
		return actor;
	}

	public static void showPanel(final boolean forward,
			final Input input) {
		final Battle map = ((Actor) GameLogic.game.root).world.battle;

		final Layer layer = GameLogic.getContext(map);
		GameLogic.fetchElement(3, layer);
		final Actor spells = (Actor) GameLogic.fetchElement(5,
				layer);

		final byte mapState = map.state;
		if (input.modal
				&& mapState != 21
				&& mapState != 30
				&& mapState != 31
				&& mapState != 53
				&& mapState != 54
				&& mapState != 40
				&& mapState != 41
				&& mapState != 10) {
			GameUtils.setVisible(true, spells);
		} else
			GameUtils.setVisible(forward, spells);

	}

	public static void setBattleActive(final boolean flag, final Battle model) {
		final Focus c =

				((Actor) GameLogic.game.root).world.focus;

		// Cells are reset only on a change from active to inactive; the first 42 indices are
		// scanned and missing cells are skipped.
		if (model.active && !flag) {
			model.active = flag;

			Cell fpEffect;
			for (int i = 0; i < 42; i++) {
				if ((fpEffect = GameUtils.getCell(
						i,
						model.board.cells)) != null)

					GameUtils.resetCell(fpEffect);
			}

		} else
			model.active = flag;

		GameLogic.setFocus(flag, c);

	}

	private static void clearPixel(final int node,
			final Palette palette) {
		// retrieve tree node
		final int nodeIdx = GameUtils.extractBits(node, 0x7FFF, 0);
		final int nodeValue = palette.nodes[nodeIdx];
		final int value = GameUtils.addBits(nodeValue,
				-1, 0xFFFF, 0);
		// release the frame once the counter drops to zero
		if (GameUtils.extractBits(value, 0xFFFF, 0) == 0) {
			final Frame item = palette.frames[GameUtils.extractBits(node,
					0x7FFF, 0)];

			if (item != null && item.data != null
					&& GameUtils.extractBits(item.flags, 0x3FFF, 0) == 0) {
				GameUtils.releaseFrame(item);
			}
		}

		// go down the tree
		final int[] children = new int[5];
		// Children are decremented even when this node's counter is not yet zero, so every node
		// reached from here loses one count.
		int childNum = GameLogic.getChildIds(node, children,
				palette);
		for (int j = 0; j < childNum; j++) {
			GameLogic.clearPixel(children[j],
					palette);
		}

		palette.nodes[nodeIdx] = value;
	}

}
