import java.util.Vector;

public final class GameLogic {

	public static boolean active = true;

	public static Game game;

	public static boolean changed;

	public static Object lock;

	public static int[] intBuffer;

	public static short[] shortBuffer;

	public static byte[] dataBuffer;

	public static byte[] blankBytes;

	public static risk eventQueue;

	public static void stepMotion(int deltaTime, int speed, Actor actor) {
		switch (actor.kind) {
		case 10:
		case 8:
		case 1:
			actor.handler.handle(deltaTime, speed);
			break;
		case 14: {
			// Runs a resumable loading sequence. phase is stored back into step.phase each frame,
			// and phases 1 and 5 wait until their resource loads and passes hasValidRef. Several
			// phases can run in one call once nothing is pending.
			Step step = actor.state.step;
			if (step == null) {
				break;
			}
			Actor root = (Actor) game.root;
			Focus focus = root.state.focus;
			int phase = step.phase;
			Counter counter = root.state.counter;
			if (phase == 0) {
				focus.target = GameUtils.loadResource(0);
				phase = 1;
			}
			if (phase == 1) {
				if ((focus.target != null) && hasValidRef(focus.target)) {
					applyFlags(true, focus);
					phase = 3;
				}
			} else if (phase == 3) {
				SlotPair slotPair = root.state.slotPair;
				updateSlot(0, slotPair.current);
				updateSlot(0, slotPair.candidate);
				// the heavier candidate replaces the current slot
				if (slotPair.candidate.weight > slotPair.current.weight) {
					copyAndReturn(slotPair.current.buffer, slotPair.candidate.buffer);
					slotPair.current = null;
					slotPair.current = slotPair.candidate;
					slotPair.candidate = null;
				} else {
					copyAndReturn(slotPair.candidate.buffer, slotPair.current.buffer);
					slotPair.candidate = null;
				}
				updatePair(0, slotPair);
				phase = 4;
			}
			if (phase == 4) {
				short locale = root.state.config.locale;
				// Locale 2 asks for the locale to be resolved at runtime. setMode only runs when
				// the result is not 2 or 1 and differs from the system locale.
				if (locale == 2) {
					locale = getLocale();
				}
				LocaleData localeData = root.state.localeData;
				if ((locale != 2) && (locale != 1)
						&& (locale != GameUtils.getSystemLocale())) {
					setMode(locale, localeData);
				}
				counter.pending = GameUtils.loadResource(0x00010002);
				phase = 5;
			}
			if (phase == 5) {
				if ((counter.pending != null) && hasValidRef(counter.pending)) {
					advanceTo(lookupValue(new TextMatcher()), counter);
					phase = 7;
				}
			}
			if (phase == 7) {
				Flags flags = root.state.flags;
				// Bit 1 of flags.mask makes the palette flush and option loading happen only once.
				if ((flags.mask & 1) == 0) {
					Actor root2 = (Actor) game.root;
					Palette palette2 = root2.state.palette;
					flushPalette(-2146500583, palette2);
					flushPalette(786456, palette2);
					Settings settings = root2.state.settings;
					flushPalette((0x02 << 16) | 0x0004, palette2);
					Option option = settings.option;
					if (option.resource == null) {
						option.resource = GameUtils.loadResource(0x02 << 16 | 0x04);
					}
					flags.mask |= 1;
				}
				root.state.menu.clear(-102);
				phase = 8;
			}
			step.phase = phase;
			// At phase 8 the step is completed and cleared, so case 14 does nothing on later
			// calls.
			if (step.phase == 8) {
				GameUtils.completeStep(actor, game.root.data);
				actor.state.step = null;
			}
			break;
		}
		case 16:
		case 15: {
			int moveBy = speed;
			boolean b = false;
			// flagA or a zero rate freezes the actor: position is not advanced and children are
			// not stepped. Kind 16 still compacts its children below.
			if ((actor.flagA) || (actor.speed == 0)) {
				b = true;
			}
			if (!b) {
				boolean b1 = false;
				// A rate of exactly 1.0 skips scaling, so speed is used unchanged and
				// actor.fraction is left as it was.
				if (actor.speed == 65536) {
					b1 = true;
				}
				if (!b1) {
					// 16.16 fixed-point scaling, the fractional part is carried over
					moveBy = (int) ((long) (speed << 16) * actor.speed >> 16)
							+ actor.fraction;
					// Keeps the low 16 bits in actor.fraction and leaves only the integer part in
					// moveBy. The shift on the left must run before the subtraction reads it.
					actor.fraction = moveBy - ((moveBy = moveBy >> 16) << 16);
				}
				actor.position += moveBy;
				int pos = actor.position;
				if (actor.kind == 16) {
					GameUtils.moveTo(pos, moveBy, actor);
				} else {
					if (actor.values.length == 0) {
						GameUtils.moveTo(pos, moveBy, actor);
					} else {
						for (int i = 0; i < actor.children.size(); i++) {
							Actor a2 = (Actor) actor.children
									.elementAt(i);
							if (a2 != null) {
								// values holds one (start, width) pair per child, so it needs at
								// least 2 * children.size() entries.
								short startPos = actor.values[(i * 2)];
								short width = actor.values[(i * 2 + 1)];
								short endPos;
								if (width != Short.MAX_VALUE) {
									endPos = (short) (startPos + width);
								} else {
									endPos = Short.MAX_VALUE;
								}
								int originalPos = pos;
								int newPos = pos - moveBy;
								int newPos2 = originalPos;
								// A child is stepped only when the range swept this step, from pos
								// - moveBy to pos, overlaps its window [startPos, endPos].
								// Short.MAX_VALUE as width means the window has no end.
								if (((originalPos >= startPos) && ((newPos <= endPos) || (endPos == Short.MAX_VALUE)))
										|| ((newPos >= startPos) && ((originalPos <= endPos) || (endPos == Short.MAX_VALUE)))) {
									// Clamps the swept range to the window, so the child gets its
									// local time (newPos2 - startPos) and only the part of the
									// movement that fell inside it.
									if (startPos > newPos) {
										newPos = startPos;
									}
									if ((endPos != Short.MAX_VALUE)
											&& (endPos < originalPos)) {
										newPos2 = endPos;
									}

									stepMotion(newPos2 - startPos, newPos2
											- newPos, a2);
								}
							}
						}
					}
				}
			}
			if (actor.kind != 16) {
				break;
			}
			if (actor.dirty) {
				Vector dstArr = actor.children;
				// fill the gaps left by removed children with the last element
				while (true) {
					int index = dstArr.indexOf(null);
					if (index == -1) {
						break;
					}
					dstArr.setElementAt(
							(Actor) dstArr.elementAt(dstArr.size() - 1),
							index);
					dstArr.removeElementAt(dstArr.size() - 1);
				}
				actor.dirty = false;
			}
			break;
		}
		case 17: {
			if (actor.track == null) {
				break;
			}
			short trackCnt = actor.values[1];
			short durationLo = actor.values[5];
			int[] secondaryFrame = intBuffer;
			int elapsedTime = deltaTime;
			if (durationLo != 0) {
				// Wraps time into [0, durationLo) for looping. Java's % keeps the sign of the
				// dividend, so -3 % 10 gives -3 and must be moved up to 7.
				int wrapped = deltaTime % durationLo;
				if (wrapped < 0) {
					wrapped += durationLo;
				}
				elapsedTime = wrapped;
			}
			int keyframeIdx = GameUtils.findKeyframe(elapsedTime, actor.values);
			copyRegisters(keyframeIdx, secondaryFrame, 0, actor.values);

			boolean isStatic = (actor.values[4] == 1);
			if (isStatic) {
				copyRegisters(keyframeIdx + 1, secondaryFrame, 4,
						actor.values);

				int idx = lookupFrame(keyframeIdx, actor.values);
				int nextIdx = lookupFrame(keyframeIdx + 1,
						actor.values);

				short startTime = actor.values[7 + idx];
				int endTime = actor.values[7 + nextIdx];

				// A keyframe index lower than the current one means the animation wrapped past the
				// loop end. The end time is shifted forward by one duration, and the elapsed time
				// too if it lies before the end.
				if (idx > nextIdx) {
					if (elapsedTime < endTime) {
						elapsedTime += durationLo;
					}
					endTime += durationLo;
				}

				int totalTime = endTime - startTime;
				if (totalTime != 0) {
					// Adding half the span before dividing rounds to the nearest value. Negative
					// sums use 1 - half instead, because integer division truncates toward zero.
					// With totalTime 4, 6/4 gives 2 and -6/4 gives -1.
					int roundingEpsilon = totalTime >> 1;
					if (roundingEpsilon < 0) {
						roundingEpsilon = -roundingEpsilon;
					}
					// linear interpolation between the two keyframes, rounded to nearest
					for (int ch = 0; ch < trackCnt; ch++) {
						int v0 = secondaryFrame[ch];
						int v1 = secondaryFrame[(4 + ch)];

						// Cross-weights the two keyframes: at startTime the result is v0 *
						// totalTime, at endTime it is v1 * totalTime. The int product can overflow
						// for large values or long spans.
						int weightedValue = (endTime - elapsedTime)
								* v0 + (elapsedTime - startTime) * v1;

						int rounding;
						if (weightedValue < 0) {
							rounding = -roundingEpsilon + 1;
						} else {
							rounding = roundingEpsilon;
						}

						secondaryFrame[ch] = (weightedValue + rounding)
								/ totalTime;
					}
				}
			}

			for (int ch = 0; ch < trackCnt; ch++) {
				actor.result[ch] = secondaryFrame[ch];
			}

			if (actor.track == null) {
				break;
			}

			if (actor.trackStarted == 0) {
				GameUtils.applyTrack(actor.position, false, actor,
						actor.track);
				actor.trackStarted = 1;
			}

			boolean b4 = true;
			// Reapplies the track when it has never been synced or when any of the first four
			// result channels differs from the copy at result[8..11].
			if (actor.trackSynced != 0) {
				b4 = false;
				for (int ch = 0; ch < 4; ch++) {
					if (actor.result[8 + ch] != actor.result[ch]) {
						b4 = true;
						break;
					}
				}
			}

			if (b4) {
				GameUtils.applyTrack(actor.position, true, actor,
						actor.track);
				setBounds(8, 0, actor);
				actor.trackSynced = 1;
			}
			break;
		}
		default:
			break;
		}
	}

	public static void buildRoster(Input in) {
		Battle battle = ((Actor) game.root).state.battle;
		byte phase = battle.phase;
		Shell shell = GameUtils.shellFor(battle);
		int shellKey = battle.order[battle.turn];

		Actor shellHeader = (Actor) getElement(0, shell);
		applyBounds((Bounds) getElement(1 + shellKey, shell), shellHeader);
		GameUtils.setVisible(true, shellHeader);

		Actor shellFooter = (Actor) getElement(8, shell);
		applyBounds((Bounds) getElement(207 + shellKey, shell), shellFooter);

		short[] size = new short[2];
		short[] pos = new short[2];

		Actor hpRow = (Actor) getElement(174, shell);
		short hpWidth = hpRow.values[0];
		size[0] = hpWidth;
		// Centres the row on its old position at the new width taken from values[0]. The same is
		// done for the MP and turn rows below.
		pos[0] = (short) (hpRow.x - (hpWidth - GameUtils.pack(hpRow.width, hpRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(hpRow.x, hpRow.y)[1];
		size[1] = GameUtils.pack(hpRow.width, hpRow.height)[1];
		GameUtils.setSize(size[0], size[1], hpRow);
		setBounds(pos[0], pos[1], hpRow);

		Actor mpRow = (Actor) getElement(175, shell);
		short mpWidth = mpRow.values[0];
		size[0] = mpWidth;
		pos[0] = (short) (mpRow.x - (mpWidth - GameUtils.pack(mpRow.width, mpRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(mpRow.x, mpRow.y)[1];
		size[1] = GameUtils.pack(mpRow.width, mpRow.height)[1];
		GameUtils.setSize(size[0], size[1], mpRow);
		setBounds(pos[0], pos[1], mpRow);

		Actor turnRow = (Actor) getElement(176, shell);
		short turnWidth = turnRow.values[0];
		size[0] = turnWidth;
		pos[0] = (short) (turnRow.x - (turnWidth - GameUtils.pack(turnRow.width, turnRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(turnRow.x, turnRow.y)[1];
		size[1] = GameUtils.pack(turnRow.width, turnRow.height)[1];
		GameUtils.setSize(size[0], size[1], turnRow);
		setBounds(pos[0], pos[1], turnRow);

		// All three rows are hidden first, so that at most one of them is shown for the current
		// battle phase.
		GameUtils.setVisible(false, hpRow);
		GameUtils.setVisible(false, mpRow);
		GameUtils.setVisible(false, turnRow);

		switch (phase) {
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			GameUtils.setVisible(true, hpRow);
			break;

		case 19:
		case 21:
		case 25:
			if (battle.slots[battle.turn].enabled && !battle.flagV) {
				showPanel(true, in);
			}
			GameUtils.setVisible(true, mpRow);
			break;

		case 23:
		case 24:
		case 30:
		case 40:
		case 41:
			showPanel(true, in);
			GameUtils.setVisible(true, mpRow);
			break;

		case 31:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 42:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			GameUtils.setVisible(true, turnRow);
			break;

		default:
			break;
		}
	}

	public static void prepareText(Actor actor) {
		// Without the dirty flag the text is laid out as a single line. Trailing spaces are
		// trimmed unless flagA is set, and values holds only its width.
		if (!actor.dirty) {
			actor.flagF = 1;
			Buffer s = actor.text;
			int end = actor.position;
			if ((s != null) && (actor.font != null)) {
				if (!actor.flagA) {
					while ((end > 0) && (s.data[(end - 1)] == 32)) {
						end--;
					}
					actor.position = end;
				}
				int width = lookupIndex(s, 0, end, true,
						actor.font);
				actor.values = new short[] { (short) width };
			} else if (s == null) {
				actor.position = 0;
			}
			return;
		}

		short width = actor.width;

		FontContext font = actor.font;
		if ((width == 0) || (font == null)) {
			return;
		}

		// word wrapping: each line takes three ints in lines.cells (end, start, width)
		Buffer lines = new Buffer(192, 192, 3);
		Buffer text = actor.text;
		short lineCount = 1;
		int breakMode = 4;
		short breakPos = -1;
		int lineWidth = 0;
		int breakWidth = 0;
		boolean afterCr = false;
		short trailing = 0;

		GameUtils.ensureLines(lines, 2);
		GameUtils.setLineStart(lines, 0, 0);

		short pos = 0;
		// The text is read up to a 0 terminator. An empty text still produces one empty line.
		short first = text.data[0];
		short next = first;
		int nextFlags = GameUtils.charFlags(first);

		if (first == 0) {
			setFields(lines, 0, 0);
			GameUtils.setLineStart(lines, 1, 1);
			lineCount = 2;
		}

		while (next != 0) {
			short ch = next;
			int chFlags = nextFlags;
			short following = text.data[pos + 1];
			next = following;
			nextFlags = GameUtils.charFlags(following);

			boolean fits = true;
			int widthWith = lineWidth + charWidth(ch, lineWidth == 0, true, font);
			// A character that exactly fills the width still fits only if the next character has
			// flag 8, which lets that character hang at the line end.
			if (widthWith > width) {
				fits = false;
			} else if (widthWith == width) {
				fits = (nextFlags & 8) != 0;
			}

			lineWidth += charWidth(ch, lineWidth == 0, false, font);

			boolean breakHere = false;
			if ((ch == 13) && (following == 10)) {
				afterCr = true;
			} else {
				// Flag 0x10 forces a break, with breakMode 0. A CR LF pair counts as one break of
				// two characters. Flag 8 marks a breakable character whose run is trimmed. Flag 4
				// followed by flag 2 marks a break with nothing trimmed. A lower breakMode takes
				// precedence.
				if ((chFlags & 0x10) != 0) {
					short skip = (short) (1 + (afterCr ? 1 : 0));
					if ((breakMode == 1) && (breakPos == pos - skip)) {
						trailing += skip;
					} else {
						trailing = skip;
					}
					breakMode = 0;
					breakHere = true;
				} else if ((breakMode >= 1) && ((chFlags & 8) != 0)) {
					if ((breakMode == 1) && (breakPos == pos - 1)) {
						trailing++;
					} else {
						trailing = 1;
					}
					breakMode = 1;
					breakHere = true;
				}

				if (fits) {
					if ((breakMode >= 2) && ((chFlags & 4) != 0)
							&& ((nextFlags & 2) != 0)) {
						breakMode = 2;
						trailing = 0;
						breakHere = true;
					}
					if ((breakMode != 0) && (following == 0)) {
						breakMode = 0;
						if (!breakHere) {
							trailing = 0;
						}
						breakHere = true;
					}
				} else if (breakMode == 4) {
					breakPos = (short) (pos - 1);
					breakWidth = lineWidth - charWidth(ch, lineWidth == 0, false, font);
				}

				if (breakHere) {
					breakPos = pos;
					breakWidth = lineWidth;
				}

				if ((breakMode == 0) || !fits) {
					pos = breakPos;
					short last = text.data[breakPos];
					// Walks back over the trailing break characters, so they are not counted in
					// the line width.
					while (pos - trailing < breakPos) {
						breakWidth -= charWidth(last, breakWidth == 0, false, font);
						breakPos--;
						if (breakPos >= 0) {
							last = text.data[breakPos];
						}
					}

					if (breakPos > lineEnd(lines, lineCount - 1)) {
						int trimmed = breakWidth - charWidth(last, breakWidth == 0, false, font);
						breakWidth = trimmed + charWidth(last, trimmed == 0, true, font);
					}

					GameUtils.ensureLines(lines, lineCount + 1);
					lines.cells[(lineCount - 1) * 3 + 2] = breakWidth;
					setFields(lines, lineCount - 1, breakPos);
					GameUtils.setLineStart(lines, lineCount, pos + 1);
					lineCount++;
					nextFlags = GameUtils.charFlags(next = text.data[pos + 1]);
					breakPos = -1;
					lineWidth = 0;
					afterCr = false;
					breakMode = 4;
					trailing = 0;
				}
			}

			pos++;
		}

		GameUtils.ensureLines(lines, lineCount + 1);
		GameUtils.setLineStart(lines, lineCount, pos);

		setFields(lines, lineCount, -1);

		int width3 = lineCount - 1;
		int[] ins = new int[width3 + 1];

		for (int i = 0; i <= width3; i++) {
			int cursor = i * 3;
			// Each int packs a line: the end offset in the low 16 bits and the start offset in the
			// high 16 bits.
			ins[i] &= -65536;
			ins[i] |= (short) lineEnd(lines, i);
			ins[i] &= 65535;
			ins[i] |= lines.cells[(cursor + 1)] << 16;
		}

		short[] values = new short[width3];

		for (int i = 0; i < width3; i++) {
			int cursor = i * 3;
			values[i] = (short) lines.cells[(cursor + 2)];
		}

		actor.result = ins;
		actor.values = values;
		actor.cachedKey = width;
		actor.flagF = (short) width3;

		GameUtils.setSize(width,
				(short) (width3 * unitSize(actor)
						- ((ByteTable) actor.font.table).metrics[2]),
				actor);
	}

	public static void readBattleState(Reader reader, Battle battle) {
		// Fields are read in a fixed order, so any change must match the writer exactly. When
		// reader.available is false, the battle is left untouched.
		if (reader.available) {
			battle.playTime = loadValue(reader);
			battle.mode = (byte) loadValue(reader);
			battle.phase = (byte) loadValue(reader);
			battle.stage = (byte) loadValue(reader);
			battle.gold = loadValue(reader);
			battle.info.partyGold = battle.gold;
			battle.score = loadValue(reader);
			battle.info.partyScore = battle.score;
			battle.difficulty = (byte) loadValue(reader);
			battle.turn = GameUtils.readByte(reader);
			battle.round = loadValue(reader);
			battle.maxRound = loadValue(reader);
			if (GameUtils.readByte(reader) == 1) {
				battle.autoBattle = true;
			} else {
				battle.autoBattle = false;
			}
			battle.enemyCount = loadValue(reader);
			battle.enemyLevel = loadValue(reader);
			battle.rewardGold = loadValue(reader);
			battle.rewardExp = loadValue(reader);
			battle.escapeChance = loadValue(reader);
			battle.lastAction = loadValue(reader);
			for (int i = 0; i < 6; i++) {
				battle.hp[i] = loadValue(reader);
				// The HP value is read twice; the first read is overwritten and only advances the
				// stream.
				battle.hp[i] = loadValue(reader);
				battle.maxHp[i] = loadValue(reader);
				battle.mp[i] = loadValue(reader);
				if (GameUtils.readByte(reader) == 1) {
					battle.alive[i] = true;
				} else {
					battle.alive[i] = false;
				}
				for (int j = 0; j < 9; j++) {
					battle.stats[i][j] = loadValue(reader);
				}
				battle.level[i] = loadValue(reader);
				if (GameUtils.readByte(reader) == 1) {
					battle.defending[i] = true;
				} else {
					battle.defending[i] = false;
				}
				// target and selectedSkill are single fields read once per member, so only the
				// sixth member's values remain.
				battle.target = loadValue(reader);
				battle.selectedSkill = loadValue(reader);
			}
			for (int i = 0; i < 2; i++) {
				if (GameUtils.readByte(reader) == 1) {
					battle.sideActive[i] = true;
				} else {
					battle.sideActive[i] = false;
				}
				battle.formation[i] = (byte) loadValue(reader);
				if (GameUtils.readByte(reader) == 1) {
					battle.canEscape[i] = true;
				} else {
					battle.canEscape[i] = false;
				}
				if (GameUtils.readByte(reader) == 1) {
					battle.autoSide[i] = true;
				} else {
					battle.autoSide[i] = false;
				}
				if (GameUtils.readByte(reader) == 1) {
					battle.defeated[i] = true;
				} else {
					battle.defeated[i] = false;
				}
				if (GameUtils.readByte(reader) == 1) {
					battle.victorious[i] = true;
				} else {
					battle.victorious[i] = false;
				}
				if (GameUtils.readByte(reader) == 1) {
					battle.surrendered[i] = true;
				} else {
					battle.surrendered[i] = false;
				}
			}
			for (int i = 0; i < 42; i++) {
				battle.itemIds[i] = loadValue(reader);
				battle.itemCounts[i] = loadValue(reader);
			}
			for (int i = 0; i < 6; i++) {
				battle.memberIds[i] = loadValue(reader);
				battle.order[i] = loadValue(reader);
				battle.rows[i] = loadValue(reader);
			}
			for (int i = 0; i < 3; i++) {
				battle.fieldEffects[i] = loadValue(reader);
			}
			for (int i = 0; i < 2; i++) {
				battle.morale[i] = loadValue(reader);
			}
			battle.turnTimer = loadValue(reader);
			for (int i = 0; i < 44; i++) {
				battle.cooldowns[i] = (short) loadValue(reader);
			}
			battle.comboCount = (short) loadValue(reader);
			for (int i = 0; i < 6; i++) {
				if (battle.slots[i] != null) {
					battle.slots[i] = null;
				}
				battle.slots[i] = new Handler();
				if (GameUtils.readByte(reader) == 1) {
					battle.slots[i].enabled = true;
				} else {
					battle.slots[i].enabled = false;
				}
				battle.slots[i].primary = loadValue(reader);
				battle.slots[i].secondary = loadValue(reader);
				if (GameUtils.readByte(reader) == 1) {
					battle.slots[i].marked = true;
				} else {
					battle.slots[i].marked = false;
				}
			}
			battle.escapeCount = loadValue(reader);
			battle.bonusExp = loadValue(reader);
			for (int i = 0; i < 6; i++) {
				battle.buffTurns[i] = loadValue(reader);
				battle.debuffTurns[i] = loadValue(reader);
			}
			battle.lastDamage = loadValue(reader);
			if (GameUtils.readByte(reader) == 1) {
				battle.bossBattle = true;
			} else {
				battle.bossBattle = false;
			}
			battle.bossId = loadValue(reader);
			battle.musicId = loadValue(reader);
			for (int i = 0; i < 42; i++) {
				for (int j = 0; j < 10; j++) {
					if (GameUtils.readByte(reader) == 1) {
						battle.info.learned[i][j] = true;
					} else {
						battle.info.learned[i][j] = false;
					}
				}
			}
			battle.dropItem = loadValue(reader);
			battle.dropCount = loadValue(reader);
			battle.victoryFlags = loadValue(reader);
			battle.defeatFlags = loadValue(reader);
			battle.outcome = (byte) loadValue(reader);
		}
	}
}
