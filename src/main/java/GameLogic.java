/*
 * Game rules, HUD building, input handling, animation, text layout and persistence for a
 * turn-based territory game on the MIDP platform, all as static methods that share the game object
 * and read game.root.world.battle for the current battle. Key handlers (handleAction, handleMove,
 * handleDirectionalKey, setSelection) change battle.state through GameUtils.setState, and
 * refreshInput rebuilds the HUD for that state by calling buildLayout, buildRoster, buildTurnPanel
 * and showPanel in that order. Per-frame work goes through stepMotion and stepActor, which advance
 * timelines and scroll the board. Resources come through ChunkedStream and Layer objects
 * (loadTable, seek, read, loadResource), and settings and save slots pass through RecordEntry
 * buffers that syncRecords moves to and from the record store. Palette nodes form a
 * reference-counted tree that flushPalette and clearPixel walk through getChildIds.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Has only static members, so its fields act as shared state for every caller in the program.
 */
public final class GameLogic {
    /**
     * The MIDlet that getAppProperty reads application properties from and that exitGame hands to
     * exit.
     */
    public static risk app;
    public static byte[] dataBuffer;
    /**
     * When set, loadResource asks the runtime for a garbage collection at the end of each call.
     */
    public static boolean forceGc;
    public static byte[] blankBytes;
    public static risk activeMidlet;
    /**
     * Cache for getLocale: 0 means not worked out yet, and any other value is returned unchanged
     * on later calls.
     */
    public static short locale;
    public static short[] shortBuffer;
    /**
     * Widget whose panels exit resets before the MIDlet is destroyed.
     */
    public static Actor rootWidget;
    /**
     * Shared game object. Nearly every method reaches the battle, the root actor and the world
     * through it, so it has to be set before any of them runs.
     */
    public static Game game;
    /**
     * Scratch space for keyframe reads in stepMotion: slots 0 to 3 take the current keyframe and
     * slots 4 to 7 the next one, so this layout holds up to four channels per keyframe.
     */
    public static int[] intBuffer = new int[8];
    /**
     * Bounds whose rect initActor copies into the root actor's position and size.
     */
    public static Bounds cache;
    public static Object lock;
    public static GameCanvas display;
    public static boolean active = true;

    /**
     * Rebuilds the battle info panel for the current battle phase. Every optional element is first
     * hidden, then the phase branch shows only the ones it needs. Each branch picks a title buffer
     * (title), which goes into an icon actor, and a body buffer (body), which goes into
     * the info box. The shared tail at the end applies both, so a branch that leaves either one
     * null hides that part.
     */
    public static void buildLayout(Input input) {
        Battle battle = game.root.world.battle;
        byte phase = battle.state;
        // The player at activeIndex. Phases 23 and 24 check its revealed flag before the final
        // inventory flush.
        Handler activePlayer = battle.players[battle.activeIndex];
        // Only phase 23 and phase 24 use this layer, both with element 11. Every other lookup goes
        // through hudLayer.
        Layer dialogLayer = getDialogLayer(battle);
        Layer hudLayer = GameUtils.getLayer(battle);
        input.infoBox = null;
        // Element 184 is the main info box. It is fetched anew on every rebuild, and the tail of
        // this method shows or hides it depending on whether a body was chosen.
        input.infoBox = (Actor) fetchElement(184, hudLayer);
        input.infoBox.selectable = false;
        // Element 185 is the alternate info box. It starts hidden; phases 25 and 31 show it, and
        // that visibility makes the tail lay the body out there instead of in the main box.
        Actor altInfoBox = (Actor) fetchElement(185, hudLayer);
        GameUtils.setVisible(false, altInfoBox);
        altInfoBox.selectable = false;
        // Has to run before the card branches and the flushBoth calls: openInventory sets
        // battle.owner to the current player and copies the hand into that owner's inventory,
        // which phase 31 and flushBoth read.
        openInventory(input);
        // The remaining and moved labels with the decrease and increase arrows form the army
        // slider. Phases 25, 26 and 37 write their texts, and phases 25 and 37 make them visible.
        Actor remainingCaption = (Actor) fetchElement(166, hudLayer);
        GameUtils.setVisible(false, remainingCaption);
        Actor remainingLabel = (Actor) fetchElement(167, hudLayer);
        GameUtils.setVisible(false, remainingLabel);
        Actor movedLabel = (Actor) fetchElement(165, hudLayer);
        GameUtils.setVisible(false, movedLabel);
        Actor decreaseIcon = (Actor) fetchElement(168, hudLayer);
        GameUtils.setVisible(false, decreaseIcon);
        Actor increaseIcon = (Actor) fetchElement(169, hudLayer);
        GameUtils.setVisible(false, increaseIcon);
        Actor[] statusIcons = new Actor[4];
        int k = 0;
        while (k < 4) {
            statusIcons[k] = new Actor(3);
            ++k;
        }
        k = 0;
        while (k < 4) {
            // Status icons are elements 147 to 150. All four are hidden here and phase 38 shows
            // the one at statusId - 1, so statusId 1 shows element 147.
            statusIcons[k] = (Actor) fetchElement(147 + k, hudLayer);
            GameUtils.setVisible(false, statusIcons[k]);
            ++k;
        }
        Actor rewardCaption = (Actor) fetchElement(170, hudLayer);
        GameUtils.setVisible(false, rewardCaption);
        Actor bonusCaption = (Actor) fetchElement(171, hudLayer);
        // Resizes the bonus caption to its content width and to the height its text needs when
        // wrapped at the current box width; measureText returns a width and a height, and index 1
        // is the height. The card count, inflicted, suffered and target armies captions below are
        // resized the same way before being hidden.
        short bonusBoxWidth = bonusCaption.width;
        short bonusContentWidth = bonusCaption.contentSize[0];
        short bonusTextHeight = GameUtils.measureText(bonusBoxWidth, bonusCaption.text)[1];
        GameUtils.setSize(bonusContentWidth, bonusTextHeight, bonusCaption);
        GameUtils.setVisible(false, bonusCaption);
        Actor rewardLabel = (Actor) fetchElement(172, hudLayer);
        GameUtils.setVisible(false, rewardLabel);
        Actor bonusLabel = (Actor) fetchElement(173, hudLayer);
        GameUtils.setVisible(false, bonusLabel);
        // Faction index into the HUD tables: faction names start at element 17 and sprite bounds
        // at element 201, so faction 2 uses name 19 and bounds 203.
        int activeFaction = battle.faction[battle.activeIndex];
        Buffer namePrefix = (Buffer) fetchElement(96, hudLayer);
        Buffer nameSuffix = (Buffer) fetchElement(97, hudLayer);
        Buffer activeFactionName = (Buffer) fetchElement(17 + activeFaction, hudLayer);
        Bounds activeFactionBounds = (Bounds) fetchElement(201 + activeFaction, hudLayer);
        Actor activeFactionSprite = (Actor) fetchElement(219, hudLayer);
        GameUtils.setVisible(false, activeFactionSprite);
        // The active faction sprite gets its bounds while it is hidden; phases 25 and 37 make it
        // visible.
        setSprite(activeFactionBounds, activeFactionSprite);
        Actor enemyTypeName = (Actor) fetchElement(220, hudLayer);
        GameUtils.setVisible(false, enemyTypeName);
        Actor cardIcon = (Actor) fetchElement(222, hudLayer);
        GameUtils.setVisible(false, cardIcon);
        // Flashing is reset on every rebuild. Only the mixed-set path of phase 31 turns it on again,
        // together with flashTime and timer.
        input.flashing = false;
        Actor cardCountCaption = (Actor) fetchElement(239, hudLayer);
        short countBoxWidth = cardCountCaption.width;
        short countContentWidth = cardCountCaption.contentSize[0];
        short countTextHeight = GameUtils.measureText(countBoxWidth, cardCountCaption.text)[1];
        GameUtils.setSize(countContentWidth, countTextHeight, cardCountCaption);
        GameUtils.setVisible(false, cardCountCaption);
        Actor cardCountLabel = (Actor) fetchElement(240, hudLayer);
        GameUtils.setVisible(false, cardCountLabel);
        Actor targetNameLabel = (Actor) fetchElement(225, hudLayer);
        GameUtils.setVisible(false, targetNameLabel);
        Actor activeNameLabel = (Actor) fetchElement(226, hudLayer);
        GameUtils.setVisible(false, activeNameLabel);
        Actor inflictedCaption = (Actor) fetchElement(229, hudLayer);
        short inflictedBoxWidth = inflictedCaption.width;
        short inflictedContentWidth = inflictedCaption.contentSize[0];
        short inflictedTextHeight = GameUtils.measureText(inflictedBoxWidth, inflictedCaption.text)[1];
        GameUtils.setSize(inflictedContentWidth, inflictedTextHeight, inflictedCaption);
        GameUtils.setVisible(false, inflictedCaption);
        Actor inflictedLabel = (Actor) fetchElement(232, hudLayer);
        GameUtils.setVisible(false, inflictedLabel);
        Actor sufferedCaption = (Actor) fetchElement(230, hudLayer);
        short sufferedBoxWidth = sufferedCaption.width;
        short sufferedContentWidth = sufferedCaption.contentSize[0];
        short sufferedTextHeight = GameUtils.measureText(sufferedBoxWidth, sufferedCaption.text)[1];
        GameUtils.setSize(sufferedContentWidth, sufferedTextHeight, sufferedCaption);
        GameUtils.setVisible(false, sufferedCaption);
        Actor sufferedLabel = (Actor) fetchElement(233, hudLayer);
        GameUtils.setVisible(false, sufferedLabel);
        Actor targetArmiesCaption = (Actor) fetchElement(231, hudLayer);
        short armiesBoxWidth = targetArmiesCaption.width;
        short armiesContentWidth = targetArmiesCaption.contentSize[0];
        short armiesTextHeight = GameUtils.measureText(armiesBoxWidth, targetArmiesCaption.text)[1];
        GameUtils.setSize(armiesContentWidth, armiesTextHeight, targetArmiesCaption);
        GameUtils.setVisible(false, targetArmiesCaption);
        Actor targetArmiesLabel = (Actor) fetchElement(234, hudLayer);
        GameUtils.setVisible(false, targetArmiesLabel);
        Actor alwaysShownLabel = (Actor) fetchElement(182, hudLayer);
        GameUtils.setVisible(true, alwaysShownLabel);
        // Marks the owner's card inventory as shown. Phases 23 and 24 hide it again while the
        // active player is not revealed, which also releases its ready card frames.
        flushBoth(true, battle.owner.inventory);
        Actor[] enemies = GameUtils.newActorArray(2);
        k = 0;
        while (k < 2) {
            // Enemy actors 215 and 216 are hidden and rewound to frame 0; no branch of this method
            // shows them again.
            enemies[k] = (Actor) fetchElement(215 + k, hudLayer);
            GameUtils.setVisible(false, enemies[k]);
            setFrame(0, enemies[k]);
            ++k;
        }
        Actor flashActor = (Actor) fetchElement(223, hudLayer);
        GameUtils.setVisible(false, flashActor);
        // The flash actor starts hidden on frame 0; only the mixed-set path of phase 31 shows it.
        setFrame(0, flashActor);
        // Takes the position of the card icon actor relative to its parent's property layer.
        // Negative coordinates are mirrored to positive before the margin is added.
        short[] iconPosition = GameUtils.toPosition(GameUtils.locateIn(GameUtils.locate(getRect(cardIcon.parent)), cardIcon));
        short iconX = iconPosition[0];
        if (iconX < 0) {
            iconX = (short) -iconX;
        }
        short flashX = (short) (iconX + 20);
        short iconY = iconPosition[1];
        if (iconY < 0) {
            iconY = (short) -iconY;
        }
        short flashY = (short) (iconY + 20);
        // Adds a random jitter of 0 to 41 pixels across and 0 to 40 down, so the flash lands
        // somewhere in a box beside the card icon. Example: an icon x of -30 becomes 30, plus the
        // margin gives 50, and the result lies between 50 and 91. Each rebuild consumes two steps
        // of game.randomSeed.
        flashX += randomBetween((short) 0, (short) 41);
        flashY += randomBetween((short) 0, (short) 40);
        setPosition(flashX, flashY, flashActor);
        // What the phase branch picks for the shared tail: a title text, the actor that shows it
        // and a body text. All three stay null in phases that set none of them.
        Buffer title = null;
        Actor titleIcon = null;
        Buffer body = null;
        if (phase == 2) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            // The frame is borrowed from the palette only for the lookup of one title text and
            // released right away; the same acquire and release pair surrounds every read of a
            // frame layer below.
            Frame menuFrame = GameUtils.acquireFrame(-2146500583);
            title = (Buffer) fetchElement(8, menuFrame.layer);
            GameUtils.releaseFrame(menuFrame);
            body = (Buffer) fetchElement(23, hudLayer);
        } else if (phase == 46) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            Frame menuFrame = GameUtils.acquireFrame(-2146500583);
            title = (Buffer) fetchElement(22, menuFrame.layer);
            GameUtils.releaseFrame(menuFrame);
            // Builds the body from three buffers appended in order: prefix, the active faction's
            // name, suffix. The new buffer keeps the shared element buffers from being
            // changed by the appends.
            body = new Buffer(0);
            appendText(namePrefix, body);
            appendText(activeFactionName, body);
            appendText(nameSuffix, body);
        } else if (phase == 3) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(25, hudLayer);
            if (battle.mode == 2) {
                body = (Buffer) fetchElement(27, hudLayer);
            } else {
                body = (Buffer) fetchElement(26, hudLayer);
            }
        } else if (phase == 5) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(28, hudLayer);
            body = (Buffer) fetchElement(29, hudLayer);
        } else if (phase == 7) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(28, hudLayer);
            // Copies element 31 into a new buffer before appending, so the shared element keeps
            // its own text; the result reads element 31, the active player's label, element 98 and
            // element 30 in that order.
            body = new Buffer((Buffer) fetchElement(31, hudLayer), 0);
            appendText(new Buffer(battle.labels[battle.activeIndex], 0), body);
            appendText((Buffer) fetchElement(98, hudLayer), body);
            appendText((Buffer) fetchElement(30, hudLayer), body);
        } else if (phase == 8) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(32, hudLayer);
            body = (Buffer) fetchElement(34, hudLayer);
        } else if (phase == 9) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(32, hudLayer);
            body = (Buffer) fetchElement(33, hudLayer);
        } else if (phase == 11) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(39, hudLayer);
            body = (Buffer) fetchElement(40, hudLayer);
        } else if (phase == 13) {
            // Layout mode 1 with no body, so the tail hides the info box and the four kind icons
            // with their counts stand alone under the title.
            input.layoutMode = 1;
            titleIcon = (Actor) fetchElement(194, hudLayer);
            title = (Buffer) fetchElement(67, hudLayer);
            int count = 0;
            // Shows four icons and four value labels. The labels hold countCards for keys 1 to 4,
            // so the key is the loop index plus one.
            while (count < 4) {
                Actor kindActor = (Actor) fetchElement(151 + count, hudLayer);
                GameUtils.setVisible(true, kindActor);
                Buffer countText = new Buffer(countCards((short) (count + 1), battle), 0);
                kindActor = (Actor) fetchElement(159 + count, hudLayer);
                GameUtils.setText(countText, kindActor);
                GameUtils.setVisible(true, kindActor);
                ++count;
            }
        } else if (phase == 10) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(35, hudLayer);
            body = (Buffer) fetchElement(36, hudLayer);
            // Phase 10 shows the reward block. The reward and bonus values are written as numbers
            // into the third and fourth reward labels.
            input.infoBox.selectable = false;
            GameUtils.setVisible(true, rewardCaption);
            GameUtils.setVisible(true, bonusCaption);
            Buffer rewardText = new Buffer(battle.rewardValue, 0);
            Buffer bonusText = new Buffer(battle.bonusValue, 0);
            GameUtils.setText(rewardText, rewardLabel);
            GameUtils.setText(bonusText, bonusLabel);
            GameUtils.setVisible(true, rewardLabel);
            GameUtils.setVisible(true, bonusLabel);
        } else if (phase == 19) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(44, hudLayer);
            body = (Buffer) fetchElement(45, hudLayer);
        } else if (phase == 20) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(44, hudLayer);
            body = (Buffer) fetchElement(46, hudLayer);
        } else if (phase == 47) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(39, hudLayer);
            body = (Buffer) fetchElement(41, hudLayer);
        } else if (phase == 26) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(57, hudLayer);
            body = (Buffer) fetchElement(52, hudLayer);
            // The remaining count is the armies on the source cell minus what countSelected
            // reports. Example: 5 armies and 2 selected shows 3 remaining.
            int armies = battle.armies[battle.sourceCell];
            Buffer remainingText = new Buffer(armies - GameUtils.countSelected(battle), 0);
            GameUtils.setText(remainingText, remainingLabel);
            // movedArmies is overwritten with the selected count, so later code sees the same number
            // that this screen shows.
            armies = GameUtils.countSelected(battle);
            battle.movedArmies = armies;
            Buffer movedText = new Buffer(battle.movedArmies, 0);
            GameUtils.setText(movedText, movedLabel);
        } else if (phase == 27) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(57, hudLayer);
            body = (Buffer) fetchElement(53, hudLayer);
        } else if (phase == 28) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(57, hudLayer);
            body = (Buffer) fetchElement(54, hudLayer);
        } else if (phase == 29) {
            input.layoutMode = 0;
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(57, hudLayer);
            body = (Buffer) fetchElement(55, hudLayer);
        } else if (phase != 25) {
            if (phase == 33) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(59, hudLayer);
                body = (Buffer) fetchElement(60, hudLayer);
            } else if (phase == 34) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(59, hudLayer);
                body = (Buffer) fetchElement(61, hudLayer);
            } else if (phase == 35) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(59, hudLayer);
                body = (Buffer) fetchElement(62, hudLayer);
            } else if (phase == 48) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(59, hudLayer);
                body = (Buffer) fetchElement(65, hudLayer);
            } else if (phase == 49) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(59, hudLayer);
                body = (Buffer) fetchElement(66, hudLayer);
            } else if (phase == 38) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(67, hudLayer);
                body = (Buffer) fetchElement(68, hudLayer);
                // statusId has to lie between 1 and 4 to index the four status icons.
                GameUtils.setVisible(true, statusIcons[battle.statusId - 1]);
            } else if (phase == 39) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(67, hudLayer);
                body = (Buffer) fetchElement(69, hudLayer);
            } else if (phase == 50) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(67, hudLayer);
                body = (Buffer) fetchElement(70, hudLayer);
            } else if (phase == 51) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(67, hudLayer);
                body = (Buffer) fetchElement(71, hudLayer);
            } else if (phase == 52) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(67, hudLayer);
                body = (Buffer) fetchElement(72, hudLayer);
            } else if (phase == 30) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(73, hudLayer);
                // Phase 30 shows the target's name: the faction name (element 11 plus the faction)
                // when targetStates at targetIndex is not negative, otherwise a name read from the
                // frame layer.
                int index = battle.targetIndex;
                // Phases 30 and 40 (unrevealed case) set a delay of 1650 on the input.
                input.delay = 1650;
                Buffer targetName = null;
                if (battle.targetStates[index] >= 0) {
                    targetName = (Buffer) fetchElement(11 + battle.faction[index], hudLayer);
                } else {
                    // Falls back to the slot opposite the active player, index 1 when activeIndex
                    // is 0 and index 0 otherwise, which reads element 4 or element 3 of the frame
                    // layer.
                    index = 0;
                    if (battle.activeIndex == 0) {
                        index = 1;
                    }
                    Frame frame = GameUtils.acquireFrame(-2146500583);
                    targetName = (Buffer) fetchElement(3 + index, frame.layer);
                    GameUtils.releaseFrame(frame);
                }
                GameUtils.setText(targetName, targetNameLabel);
                GameUtils.setVisible(true, targetNameLabel);
                // Phase 30 and the unrevealed branch of phase 40 both open world panel 4; the
                // revealed branch of phase 40 opens panel 3 instead.
                GameUtils.showPanel(4, false, game.root.world.panel);
            } else if (phase == 31) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                // Phase 31 swaps the info boxes: the alternate box becomes visible and the main
                // one hidden, so the tail lays out the body in the alternate box.
                GameUtils.setVisible(true, altInfoBox);
                GameUtils.setVisible(false, input.infoBox);
                int cardCount = 0;
                boolean matchingSet = false;
                boolean mixedSet = false;
                // The matching-set check runs first. A matching set blocks the mixed-set check, so at most
                // one of the two flags is set.
                if (selectMatchingOption(battle)) {
                    matchingSet = true;
                    title = (Buffer) fetchElement(74, hudLayer);
                    GameUtils.setVisible(true, cardIcon);
                } else if (GameUtils.canTradeMixedSet(battle)) {
                    mixedSet = true;
                    title = (Buffer) fetchElement(75, hudLayer);
                    GameUtils.setVisible(true, cardIcon);
                }
                // The card comes from the hand at actionIndex. Reaching here assumes
                // that index is valid whenever either flag is set.
                if (matchingSet || mixedSet) {
                    Item card = battle.owner.inventory.items[battle.actionIndex];
                    Actor shownCardIcon = (Actor) fetchElement(222, hudLayer);
                    GameUtils.setVisible(true, shownCardIcon);
                    GameUtils.setText(card.icon, shownCardIcon);
                    cardCount = countCardsLike(card);
                }
                int index = battle.userIndex;
                Handler user = battle.players[index];
                Buffer actionText = null;
                Buffer userName;
                // An unrevealed user gets the generic name in element 99 and the action texts 77
                // (matching) or 79 (mixed); a revealed user gets its faction name and the texts 76
                // or 78.
                if (!user.revealed) {
                    userName = (Buffer) fetchElement(99, hudLayer);
                    if (matchingSet) {
                        actionText = (Buffer) fetchElement(77, hudLayer);
                        GameUtils.setVisible(true, cardCountCaption);
                        Buffer cardCountText = new Buffer(cardCount, 0);
                        GameUtils.setText(cardCountText, cardCountLabel);
                        GameUtils.setVisible(true, cardCountLabel);
                    }
                    if (mixedSet) {
                        // The mixed-set path starts the flash from time 0 with a timer of 700, and
                        // restarts the sprite from frame 0 so each rebuild replays it from the
                        // start.
                        input.flashing = true;
                        input.flashTime = 0;
                        actionText = (Buffer) fetchElement(79, hudLayer);
                        input.timer = 700;
                        GameUtils.setVisible(true, flashActor);
                        setFrame(0, flashActor);
                    }
                } else {
                    userName = (Buffer) fetchElement(17 + battle.faction[index], hudLayer);
                    if (matchingSet) {
                        actionText = (Buffer) fetchElement(76, hudLayer);
                        GameUtils.setVisible(true, cardCountCaption);
                        Buffer cardCountText = new Buffer(cardCount, 0);
                        GameUtils.setText(cardCountText, cardCountLabel);
                        GameUtils.setVisible(true, cardCountLabel);
                    }
                    if (mixedSet) {
                        actionText = (Buffer) fetchElement(78, hudLayer);
                        input.flashing = true;
                        input.flashTime = 0;
                        input.timer = 700;
                        GameUtils.setVisible(true, flashActor);
                        setFrame(0, flashActor);
                    }
                }
                // The body is built as name, separator, action text, then, when actionIndex is not
                // -1, another separator, the card name and element 120. Example for a revealed
                // user with a matching set: faction name, separator, element 76, separator, card
                // name, element 120.
                body = new Buffer(userName, 0);
                Buffer separator = (Buffer) fetchElement(98, hudLayer);
                appendText(separator, body);
                // If neither flag is set, actionText stays null, and appendText appends
                // nothing for it.
                appendText(actionText, body);
                int cardIndex = battle.actionIndex;
                if (cardIndex != -1) {
                    appendText(separator, body);
                    appendText(battle.owner.inventory.items[cardIndex].name, body);
                    appendText((Buffer) fetchElement(120, hudLayer), body);
                }
            } else if (phase == 40) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                input.infoBox.selectable = false;
                Handler targetPlayer = battle.players[battle.targetIndex];
                // The losses are read at activeIndex, even though the revealed
                // check uses the battler at targetIndex.
                byte valueSlot = battle.activeIndex;
                // Mode 2 always takes the detailed result path, whether or not the target is
                // revealed. The text from the frame layer goes into the active name label instead
                // of the body.
                if (targetPlayer.revealed || battle.mode == 2) {
                    title = (Buffer) fetchElement(84, hudLayer);
                    if (battle.mode == 2) {
                        Frame frame = GameUtils.acquireFrame(-2146500583);
                        Buffer nameText = (Buffer) fetchElement(3 + battle.activeIndex, frame.layer);
                        GameUtils.releaseFrame(frame);
                        GameUtils.setText(nameText, activeNameLabel);
                        GameUtils.setVisible(true, activeNameLabel);
                    } else {
                        body = (Buffer) fetchElement(85, hudLayer);
                    }
                    Buffer valueText = new Buffer(battle.lossesInflicted[valueSlot], 0);
                    GameUtils.setText(valueText, inflictedLabel);
                    valueText = new Buffer(battle.lossesSuffered[valueSlot], 0);
                    GameUtils.setText(valueText, sufferedLabel);
                    valueText = new Buffer(battle.totalValue, 0);
                    GameUtils.setText(valueText, targetArmiesLabel);
                    GameUtils.setVisible(true, inflictedCaption);
                    GameUtils.setVisible(true, inflictedLabel);
                    GameUtils.setVisible(true, sufferedCaption);
                    GameUtils.setVisible(true, sufferedLabel);
                    GameUtils.setVisible(true, targetArmiesCaption);
                    GameUtils.setVisible(true, targetArmiesLabel);
                    GameUtils.showPanel(3, false, game.root.world.panel);
                } else {
                    title = (Buffer) fetchElement(83, hudLayer);
                    Buffer nameText = (Buffer) fetchElement(86, hudLayer);
                    GameUtils.setText(nameText, targetNameLabel);
                    GameUtils.setVisible(true, targetNameLabel);
                    GameUtils.showPanel(4, false, game.root.world.panel);
                    input.delay = 1650;
                }
            } else if (phase == 41) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                input.infoBox.selectable = false;
                title = (Buffer) fetchElement(88, hudLayer);
                if (battle.mode == 2) {
                    Frame frame = GameUtils.acquireFrame(-2146500583);
                    Buffer nameText = (Buffer) fetchElement(3 + battle.targetIndex, frame.layer);
                    GameUtils.releaseFrame(frame);
                    GameUtils.setText(nameText, targetNameLabel);
                    GameUtils.setVisible(true, targetNameLabel);
                } else {
                    body = (Buffer) fetchElement(89, hudLayer);
                }
                // Phase 41 always reads the losses from slot 0, unlike phase 40, which
                // uses activeIndex.
                Buffer valueText = new Buffer(battle.lossesInflicted[0], 0);
                GameUtils.setText(valueText, inflictedLabel);
                valueText = new Buffer(battle.lossesSuffered[0], 0);
                GameUtils.setText(valueText, sufferedLabel);
                valueText = new Buffer(battle.totalValue, 0);
                GameUtils.setText(valueText, targetArmiesLabel);
                GameUtils.setVisible(true, inflictedCaption);
                GameUtils.setVisible(true, inflictedLabel);
                GameUtils.setVisible(true, sufferedCaption);
                GameUtils.setVisible(true, sufferedLabel);
                GameUtils.setVisible(true, targetArmiesCaption);
                GameUtils.setVisible(true, targetArmiesLabel);
            } else if (phase == 23) {
                // Phases 23 and 24 use layout mode 2 and leave title, titleIcon and body null, so
                // the tail touches no title and hides the main info box.
                input.layoutMode = 2;
                fetchElement(11, dialogLayer);
                // Attacker and defender army counts go into labels 191 and 192.
                Buffer attackerArmiesText = new Buffer(battle.attackerArmies, 0);
                Buffer defenderArmiesText = new Buffer(battle.defenderArmies, 0);
                Actor armiesLabel = (Actor) fetchElement(191, hudLayer);
                GameUtils.setText(attackerArmiesText, armiesLabel);
                armiesLabel = (Actor) fetchElement(192, hudLayer);
                GameUtils.setText(defenderArmiesText, armiesLabel);
                Actor[] attackDice = GameUtils.newActorArray(3);
                Actor[] attackSlotIcons = GameUtils.newActorArray(3);
                int i = 0;
                while (i < 3) {
                    attackDice[i] = (Actor) fetchElement(141 + i, hudLayer);
                    GameUtils.setVisible(false, attackDice[i]);
                    attackSlotIcons[i] = (Actor) fetchElement(131 + i, hudLayer);
                    GameUtils.setVisible(false, attackSlotIcons[i]);
                    ++i;
                }
                Actor[] defenceDice = GameUtils.newActorArray(2);
                Actor[] defenceSlotIcons = GameUtils.newActorArray(2);
                i = 0;
                while (i < 2) {
                    defenceDice[i] = (Actor) fetchElement(144 + i, hudLayer);
                    GameUtils.setVisible(false, defenceDice[i]);
                    defenceSlotIcons[i] = (Actor) fetchElement(134 + i, hudLayer);
                    GameUtils.setVisible(false, defenceSlotIcons[i]);
                    ++i;
                }
                // Three attack dice use elements 126 to 128 and two defence dice use 129 and 130.
                // Slot counts are fixed at 3 and 2 throughout phases 23 and 24.
                Buffer[] attackDieTexts = GameUtils.newTextArray(3);
                attackDieTexts[0] = (Buffer) fetchElement(126, hudLayer);
                attackDieTexts[1] = (Buffer) fetchElement(127, hudLayer);
                attackDieTexts[2] = (Buffer) fetchElement(128, hudLayer);
                Buffer[] defenceDieTexts = GameUtils.newTextArray(2);
                defenceDieTexts[0] = (Buffer) fetchElement(129, hudLayer);
                defenceDieTexts[1] = (Buffer) fetchElement(130, hudLayer);
                Actor[] attackDieLabels = GameUtils.newActorArray(3);
                attackDieLabels[0] = (Actor) fetchElement(186, hudLayer);
                attackDieLabels[1] = (Actor) fetchElement(187, hudLayer);
                attackDieLabels[2] = (Actor) fetchElement(188, hudLayer);
                Actor[] defenceDieLabels = GameUtils.newActorArray(2);
                defenceDieLabels[0] = (Actor) fetchElement(189, hudLayer);
                defenceDieLabels[1] = (Actor) fetchElement(190, hudLayer);
                i = 0;
                while (i < 3) {
                    GameUtils.setVisible(false, attackDieLabels[i]);
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    GameUtils.setVisible(false, defenceDieLabels[i]);
                    ++i;
                }
                // While the battle is finished, the dice and their labels stay hidden as the loops
                // above left them.
                if (!battle.finished) {
                    i = 0;
                    while (i < 3) {
                        int die = battle.attackDice[i];
                        // A die of -1 means the slot is empty. Otherwise the frame used is die - 1,
                        // so dice are 1-based.
                        if (die != -1) {
                            GameUtils.formatCount(die, attackDieTexts[i]);
                            GameUtils.setText(attackDieTexts[i], attackDieLabels[i]);
                            setFrame(die - 1, attackDice[i]);
                            GameUtils.setVisible(true, attackDice[i]);
                        } else {
                            GameUtils.setVisible(false, attackDieLabels[i]);
                        }
                        ++i;
                    }
                    i = 0;
                    while (i < 2) {
                        int die = battle.defenceDice[i];
                        if (die != -1) {
                            GameUtils.formatCount(die, defenceDieTexts[i]);
                            GameUtils.setText(defenceDieTexts[i], defenceDieLabels[i]);
                            setFrame(die - 1, defenceDice[i]);
                            GameUtils.setVisible(true, defenceDice[i]);
                        } else {
                            GameUtils.setVisible(false, defenceDieLabels[i]);
                        }
                        ++i;
                    }
                }
                // Sprite 199 shows the active player's faction and sprite 200 the opponent's:
                // selectedTarget, or defaultTarget when it is -1, indexes battle.order, which
                // gives the player slot whose faction is used.
                Actor sideSprite = (Actor) fetchElement(199, hudLayer);
                Bounds sideBounds = (Bounds) fetchElement(201 + battle.faction[battle.activeIndex], hudLayer);
                setSprite(sideBounds, sideSprite);
                sideSprite = (Actor) fetchElement(200, hudLayer);
                int index = battle.selectedTarget;
                if (index == -1) {
                    index = battle.defaultTarget;
                }
                sideBounds = (Bounds) fetchElement(201 + battle.faction[battle.order[index]], hudLayer);
                setSprite(sideBounds, sideSprite);
                // Hides the card inventory while the active player is not revealed;
                // flushBoth(false) also releases the ready card frames.
                if (!activePlayer.revealed) {
                    flushBoth(false, battle.owner.inventory);
                }
            } else if (phase == 24) {
                input.layoutMode = 2;
                fetchElement(11, dialogLayer);
                Actor[] attackDieLabels = GameUtils.newActorArray(3);
                attackDieLabels[0] = (Actor) fetchElement(186, hudLayer);
                attackDieLabels[1] = (Actor) fetchElement(187, hudLayer);
                attackDieLabels[2] = (Actor) fetchElement(188, hudLayer);
                Actor[] defenceDieLabels = GameUtils.newActorArray(2);
                defenceDieLabels[0] = (Actor) fetchElement(189, hudLayer);
                defenceDieLabels[1] = (Actor) fetchElement(190, hudLayer);
                int i = 0;
                while (i < 3) {
                    GameUtils.setVisible(false, attackDieLabels[i]);
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    GameUtils.setVisible(false, defenceDieLabels[i]);
                    ++i;
                }
                i = 0;
                // Attack indicators 136 to 138 and defence indicators 139 and 140 are stopped,
                // rewound to position 0 with clearActor and handed to the root pool, where
                // stepMotion drives them again from the start.
                while (i < 3) {
                    Actor targetIndicator = (Actor) fetchElement(136 + i, hudLayer);
                    targetIndicator.animating = false;
                    targetIndicator.tick = 0;
                    clearActor(0, 0, targetIndicator);
                    enqueueActor(targetIndicator);
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    Actor targetIndicator = (Actor) fetchElement(139 + i, hudLayer);
                    targetIndicator.animating = false;
                    targetIndicator.tick = 0;
                    clearActor(0, 0, targetIndicator);
                    enqueueActor(targetIndicator);
                    ++i;
                }
                Actor[] attackDice = GameUtils.newActorArray(3);
                Actor[] attackSlotIcons = GameUtils.newActorArray(3);
                i = 0;
                while (i < 3) {
                    attackDice[i] = (Actor) fetchElement(141 + i, hudLayer);
                    GameUtils.setVisible(false, attackDice[i]);
                    attackSlotIcons[i] = (Actor) fetchElement(131 + i, hudLayer);
                    setFrame(0, attackSlotIcons[i]);
                    GameUtils.setVisible(false, attackSlotIcons[i]);
                    ++i;
                }
                Actor[] defenceDice = GameUtils.newActorArray(2);
                Actor[] defenceSlotIcons = GameUtils.newActorArray(2);
                i = 0;
                while (i < 2) {
                    defenceDice[i] = (Actor) fetchElement(144 + i, hudLayer);
                    GameUtils.setVisible(false, defenceDice[i]);
                    defenceSlotIcons[i] = (Actor) fetchElement(134 + i, hudLayer);
                    setFrame(0, defenceSlotIcons[i]);
                    GameUtils.setVisible(false, defenceSlotIcons[i]);
                    ++i;
                }
                // The first rebuild of phase 24 (firstShow) fills the counts and sprites, keeps
                // the slot icons hidden and sets fadeDelay to 0. Later rebuilds skip that block,
                // keep fadeDelay at 1000 and show the icon of each occupied dice slot.
                input.fadeDelay = 1000;
                boolean shown = true;
                if (input.firstShow) {
                    Buffer attackerArmiesText = new Buffer(battle.attackerArmies, 0);
                    Buffer defenderArmiesText = new Buffer(battle.defenderArmies, 0);
                    Actor armiesLabel = (Actor) fetchElement(191, hudLayer);
                    GameUtils.setText(attackerArmiesText, armiesLabel);
                    armiesLabel = (Actor) fetchElement(192, hudLayer);
                    GameUtils.setText(defenderArmiesText, armiesLabel);
                    Actor sideSprite = (Actor) fetchElement(199, hudLayer);
                    Bounds sideBounds = (Bounds) fetchElement(201 + battle.faction[battle.activeIndex], hudLayer);
                    setSprite(sideBounds, sideSprite);
                    sideSprite = (Actor) fetchElement(200, hudLayer);
                    int index = battle.selectedTarget;
                    if (index == -1) {
                        index = battle.defaultTarget;
                    }
                    sideBounds = (Bounds) fetchElement(201 + battle.faction[battle.order[index]], hudLayer);
                    setSprite(sideBounds, sideSprite);
                    shown = false;
                    input.firstShow = false;
                    input.fadeDelay = 0;
                }
                i = 0;
                while (i < 3) {
                    // Only slots whose die is not -1 change; empty slots stay hidden from the loop
                    // above.
                    if (battle.attackDice[i] != -1) {
                        GameUtils.setVisible(shown, attackSlotIcons[i]);
                    }
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    if (battle.defenceDice[i] != -1) {
                        GameUtils.setVisible(shown, defenceSlotIcons[i]);
                    }
                    ++i;
                }
                if (!activePlayer.revealed) {
                    flushBoth(false, battle.owner.inventory);
                }
            } else if (phase == 37) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(63, hudLayer);
                body = (Buffer) fetchElement(64, hudLayer);
                GameUtils.setVisible(true, activeFactionSprite);
                GameUtils.setVisible(true, remainingCaption);
                GameUtils.setVisible(true, remainingLabel);
                // Phase 37 always assumes one unit in use: it shows stock minus 1 and sets
                // movedArmies to 1.
                Buffer remainingText = new Buffer(battle.armies[battle.sourceCell] - 1, 0);
                GameUtils.setText(remainingText, remainingLabel);
                battle.movedArmies = 1;
                Buffer movedText = new Buffer(battle.movedArmies, 0);
                GameUtils.setText(movedText, movedLabel);
                GameUtils.setVisible(true, movedLabel);
                GameUtils.setVisible(true, decreaseIcon);
                GameUtils.setVisible(true, increaseIcon);
            } else if (phase == 15) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(47, hudLayer);
                body = (Buffer) fetchElement(48, hudLayer);
            } else if (phase == 16) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(47, hudLayer);
                body = (Buffer) fetchElement(49, hudLayer);
            } else if (phase == 17) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(47, hudLayer);
                body = (Buffer) fetchElement(50, hudLayer);
            } else if (phase == 18) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(47, hudLayer);
                body = (Buffer) fetchElement(51, hudLayer);
            } else if (phase == 53) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(74, hudLayer);
                body = (Buffer) fetchElement(81, hudLayer);
            } else if (phase == 54) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(73, hudLayer);
                body = (Buffer) fetchElement(82, hudLayer);
            } else if (phase == 22) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(44, hudLayer);
                body = (Buffer) fetchElement(56, hudLayer);
            } else if (phase == 14) {
                input.layoutMode = 0;
                titleIcon = (Actor) fetchElement(193, hudLayer);
                title = (Buffer) fetchElement(42, hudLayer);
                body = (Buffer) fetchElement(43, hudLayer);
            }
        } else {
            // A busy input leaves phase 25 as the hiding steps above left it: the tail is skipped,
            // so no title or body is set and the main info box keeps its state.
            if (input.busy != 0) {
                return;
            }
            input.layoutMode = 0;
            // Phase 25 clears the input timer and shows the slider with both arrows; the remaining
            // count is the source cell's armies minus the selected count.
            input.timer = 0;
            GameUtils.setVisible(true, activeFactionSprite);
            titleIcon = (Actor) fetchElement(193, hudLayer);
            title = (Buffer) fetchElement(57, hudLayer);
            GameUtils.setVisible(true, altInfoBox);
            GameUtils.setVisible(false, input.infoBox);
            body = (Buffer) fetchElement(58, hudLayer);
            Buffer remainingText = new Buffer(battle.armies[battle.sourceCell] - GameUtils.countSelected(battle), 0);
            GameUtils.setText(remainingText, remainingLabel);
            // centre the two count labels side by side within their parent
            short boxWidth = remainingCaption.width;
            short textWidth = remainingCaption.contentSize[0];
            int totalTextWidth = textWidth + remainingLabel.contentSize[0];
            // Example: parent 200 wide, caption box 60 wide holding 40 of text, label content 20:
            // total 60 and newX = (200 - 60) / 2 - (60 - 40) = 50, so with the caption text at the
            // right of its box the pair spans 70 to 130 and the label sits at 110.
            int newX = (remainingCaption.parent.width - totalTextWidth) / 2 - (boxWidth - textWidth);
            short newY = remainingCaption.y;
            setPosition((short) newX, newY, remainingCaption);
            setPosition((short) (boxWidth + newX), newY, remainingLabel);
            GameUtils.setVisible(true, remainingCaption);
            GameUtils.setVisible(true, remainingLabel);
            // movedArmies takes the selected count, the same number the moved label shows.
            battle.movedArmies = GameUtils.countSelected(battle);
            Buffer movedText = new Buffer(battle.movedArmies, 0);
            GameUtils.setText(movedText, movedLabel);
            GameUtils.setVisible(true, movedLabel);
            GameUtils.setVisible(true, decreaseIcon);
            GameUtils.setVisible(true, increaseIcon);
        }
        // Phase 37 is centred only here. Phase 25 was already centred in its branch and gets the
        // same positions again, since none of the inputs depend on the caption's x.
        if (phase == 37 || phase == 25) {
            short boxWidth = remainingCaption.width;
            short textWidth = remainingCaption.contentSize[0];
            int totalTextWidth = textWidth + remainingLabel.contentSize[0];
            int newX = (remainingCaption.parent.width - totalTextWidth) / 2 - (boxWidth - textWidth);
            short newY = remainingCaption.y;
            setPosition((short) newX, newY, remainingCaption);
            setPosition((short) (boxWidth + newX), newY, remainingLabel);
        }
        // Tail shared by all phases. A branch that chose a title icon but no title hides that
        // icon; branches that chose neither leave it as it was.
        if (title != null) {
            GameUtils.setText(title, titleIcon);
            GameUtils.setVisible(true, titleIcon);
        } else if (titleIcon != null) {
            GameUtils.setVisible(false, titleIcon);
        }
        if (body != null) {
            // When the alternate info box is shown, the body goes there and the info box is left
            // in whatever state the branch gave it.
            if (altInfoBox.visible) {
                layoutTextPanel(altInfoBox, body);
            } else {
                layoutTextPanel(input.infoBox, body);
                GameUtils.setVisible(true, input.infoBox);
            }
        } else if (body == null) {
            // With no body the main box is hidden, while the alternate box keeps whatever
            // visibility the branch gave it.
            GameUtils.setVisible(false, input.infoBox);
        }
    }

    /**
     * Handles a key for the battle's current state and returns whether it was consumed. Keys 5, 20
     * and 12 confirm; mapKeyAction turns the fire key into 20 and the digit 5 into 12. Most
     * confirm paths close the dialog and move battle.state on, and states without a case ignore
     * every key and return false.
     */
    public static boolean handleAction(int keyCode, Input input) {
		boolean handled = false;
		Battle battle = game.root.world.battle;
		byte state = battle.state;
		Layer layer = GameUtils.getLayer(battle);
		// Element 220 is the one hidden when states 30 and 40 are confirmed.
		Actor actor = (Actor)fetchElement(220, layer);
		// The current player's handler, which decides in state 25 whether the confirm sound plays.
		Handler handler = battle.players[battle.currentPlayer];
		switch(state) {
		case 2:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			    GameUtils.setState((byte)1, battle);
				handled = true;
			}
			break;
		}
		case 3:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			// These arguments turn flashing and the modal flag off, clear delay and timer, and
			// close the dialog through setActive and updateWidget(false).
			applyConstraints(false, false, true, true, input);
			GameUtils.setState((byte)2, battle);
			handled = true;
			}
			break;
		}
		case 5:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			applyConstraints(false, false, true, true, input);
			GameUtils.setState((byte)3, battle);
			handled = true;
			}
			break;
		}
		case 7:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			applyConstraints(false, false, true, true, input);
			GameUtils.setState((byte)4, battle);
			handled = true;
			}
			break;
		}
		case 8:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			applyConstraints(false, false, true, true, input);
			GameUtils.setState((byte)5, battle);
			handled = true;
			}
			break;
		}
		case 9:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			applyConstraints(false, false, true, true, input);
			GameUtils.setState((byte)6, battle);
			handled = true;
			}
			break;
		}
		case 10:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			applyConstraints(false, false, true, true, input);
			GameUtils.setState((byte)7, battle);
			handled = true;
			}
			break;
		}
		case 11:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			applyConstraints(false, false, true, true, input);
			GameUtils.setState((byte)56, battle);
			handled = true;
			}
			break;
		}		case 13:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				// applyTargets is called with false first and its result decides the move; only
				// then is it called again with true and the state set to 46. The key counts as
				// handled even when the check fails.
				if (GameUtils.applyTargets(false, battle)) {
					applyConstraints(false, false, true, true, input);
					GameUtils.applyTargets(true, battle);
					GameUtils.setState((byte)46, battle);
					input.delay = 300;
				}
				handled = true;
			}
			else if ((keyCode == 27 && !battle.mustTrade[battle.currentPlayer]) || (keyCode == 17 && !battle.mustTrade[battle.currentPlayer])) {
				// Keys 27 and 17 skip to state 9, but only while the player is not forced to
				// trade; assignInputPlayer forces a trade when the hand holds five or more cards.
				applyConstraints(false, false, true, true, input);
				GameUtils.setState((byte)9, battle);
				input.delay = 300;
				handled = true;
			}
			else if ((keyCode == 27 && battle.mustTrade[battle.currentPlayer])) {
				// A forced player pressing 27 loses 10 points and the key is reported as not
				// handled.
				game.root.world.score.add(-10);
			}
			break;
		}
		case 14:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				// States 14 to 18 close the dialog directly, without touching delay, timer or the
				// flash and modal flags.
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)10, battle);
				handled = true;
			}
			break;
		}
		case 15:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)11, battle);
				handled = true;
			}
			break;
		}
		case 16:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)12, battle);
				handled = true;
			}
			break;
		}		case 17:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)13, battle);
				handled = true;
			}
			break;
		}
		case 18:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)14, battle);
				handled = true;
			}
			break;
		}
		case 19:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
		    	// clearDelay false keeps the input delay and timer running through the change to
		    	// state 15.
		    	applyConstraints(false, false, false, true, input);
				GameUtils.setState((byte)15, battle);
				handled = true;
		    }
			break;
		}
		case 20:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
		    	applyConstraints(false, false, false, true, input);
				GameUtils.setState((byte)16, battle);
				handled = true;
		    }
			break;
		}
		case 25:
		case 37:
		{ 	
			// The slider runs from minValue up to the source cell's armies minus one, so at least
			// one army stays behind. Example: 5 armies with minValue 1 allow values 1 to 4.
			int minValue = state == 25 ? GameUtils.minTransfer(battle) : 1;
			
			if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
		    	applyConstraints(false, false, false, true, input);
		    	if (state == 25) {
					// The transfer sound plays only for players that are not automatic.
					if (!handler.automatic)
						GameUtils.playSound(12, false, game.root.world.soundPlayer);
					
	        		// introShown is read at slot 0 unless mode 2, where each player has a slot; a
	        		// player who has not seen it goes to state 65 first, others to 21.
	        		byte playerIdx = 0;
	        		if (battle.mode == 2)
	        			playerIdx = battle.currentPlayer;	
	        		
	        		if (!battle.introShown[playerIdx])
	        			GameUtils.setState((byte)65, battle);
	        		else
	        			GameUtils.setState((byte)21, battle);
				}
				else
				{
					// State 37 confirms into state 26.
					GameUtils.setState((byte)26, battle);
				}
				handled = true;
			}
			else if (keyCode == 4 || keyCode == 13 || keyCode == 2 || keyCode == 15 || 
		    		keyCode == 3 || keyCode == 11 || keyCode == 1 || keyCode == 9) {
		    	// Slider keys step the value by one or jump it to a limit
		    	int currentValue = battle.sliderValue;
		    	int newValue = currentValue;
		    	int sourceCell = battle.sourceCell;
		    	int maxValue = battle.armies[sourceCell] - 1;
		    	// Right keys (4, 13) add one, left keys (3, 11) take one, up keys (1, 9) jump to
		    	// the maximum and the remaining down keys (2, 15) jump to the minimum.
		    	if (keyCode == 4 || keyCode == 13) {
		    		newValue = currentValue + 1;
		    		if (newValue <= maxValue)
		    		{
		    			Actor increaseActor = (Actor)fetchElement(169,layer);
				    	if(increaseActor instanceof Actor)
				    	{
					    	// Flag 9 or flag 0 on the arrow actor decides which frame call it gets
					    	// as press feedback.
					    	if (GameUtils.hasFlag(increaseActor.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),increaseActor);
					    	}
					    	else if ((increaseActor instanceof Actor) && GameUtils.hasFlag(increaseActor.flags,(byte)0))
					    	{	
					    		setFrame(1,increaseActor);
					    	}
					    }
		    			// direction 3 records a step up and direction 1 a step down; sound 16
		    			// plays only when the value actually moves.
		    			input.direction = 3;
		    			GameUtils.playSound(16, false, game.root.world.soundPlayer);
		    		}
		    		else
		    		{
		    			// At the top the value stays at maxValue with no sound or feedback; the
		    			// decrease side behaves the same at minValue.
		    			newValue = maxValue;
		    		}
		    	}
		    	else if (keyCode == 3 || keyCode == 11) {
		    		newValue = currentValue - 1;
		    		if (newValue >= minValue)
		    		{
		    			Actor decreaseActor = (Actor)fetchElement(168,layer);
				    	if(decreaseActor instanceof Actor)
				    	{
					    	if (GameUtils.hasFlag(decreaseActor.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),decreaseActor);
					    	}
					    	else if ((decreaseActor instanceof Actor) && GameUtils.hasFlag(decreaseActor.flags,(byte)0))
					    	{	
					    		setFrame(1,decreaseActor);
					    	}
					    }
		    			input.direction = 1;
		    			GameUtils.playSound(16, false, game.root.world.soundPlayer);
		    		}
		    		else
		    		{
		    			newValue = minValue;
		    		}
		    	}
		    	else if (keyCode == 1 || keyCode == 9) {
		    		if (currentValue != maxValue)
		    		{
		    			Actor increaseActor = (Actor)fetchElement(169,layer);
				    	if(increaseActor instanceof Actor)
				    	{
					    	if (GameUtils.hasFlag(increaseActor.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),increaseActor);
					    	}
					    	else if ((increaseActor instanceof Actor) && GameUtils.hasFlag(increaseActor.flags,(byte)0))
					    	{	
					    		setFrame(1,increaseActor);
					    	}
					    }
						input.direction = 3;
		    			GameUtils.playSound(16, false, game.root.world.soundPlayer);
		    		}
		    		// The jump keys always end at the limit, but play feedback only when the value
		    		// was somewhere else.
		    		newValue = maxValue;
		    		
		    	}else{
		    		if (currentValue != minValue)
		    		{
		    			Actor decreaseActor = (Actor)fetchElement(168,layer);
				    	if(decreaseActor instanceof Actor)
				    	{
					    	if (GameUtils.hasFlag(decreaseActor.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),decreaseActor);
					    	}
					    	else if ((decreaseActor instanceof Actor) && GameUtils.hasFlag(decreaseActor.flags,(byte)0))
					    	{	
					    		setFrame(1,decreaseActor);
					    	}
					    }
						input.direction = 1;
		    			GameUtils.playSound(16, false, game.root.world.soundPlayer);
		    		}
		    		newValue = minValue;
		    	}
		    	// The remaining label shows source armies minus the new value and the moved label
		    	// the value itself. Example: 5 armies and a value of 2 show 3 and 2.
		    	Actor slideractor = (Actor)fetchElement(167, layer);
				GameUtils.setText(new Buffer(battle.armies[sourceCell] - newValue, 0), slideractor);
				battle.sliderValue = newValue;    		
				Actor textactor = (Actor)fetchElement(165,layer);
				GameUtils.setText(new Buffer(battle.sliderValue, 0), textactor);
		    }
			break;
		}
		case 26:
		{ 	
	    	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setState((byte)17, battle);
				handled = true;
		    }
			break;
		}
		case 27:
		{ 	
	    	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setState((byte)18, battle);
				handled = true;
		    }
			break;
		}
		case 28:
		{ 	
	    	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setState((byte)19, battle);
				handled = true;
		    }
			break;
		}
		case 29:
		{ 	
	    	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setState((byte)20, battle);
				handled = true;
		    }
			break;
		}
		case 30:
		{ 	
	    	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setVisible(false,actor);
				GameUtils.setState((byte)22, battle);
				handled = true;
		    }
			break;
		}
		case 31:
		{ 	
	    	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
		    	input.offset = 0;
				GameUtils.setState((byte)23, battle);
				handled = true;
		    }
			break;
		}
		case 33:
		case 35:
		{
	    	// States 33 and 35 move to state 24 only for a player who is not automatic; for
	    	// automatic players the key is not handled.
	    	if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && !battle.players[battle.currentPlayer].automatic) {
		    	applyConstraints(false, false, false, true, input);
				GameUtils.setState((byte)24, battle);
				handled = true;
		    }
			break;
		}
		case 34:
		{
	    	if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && !battle.players[battle.currentPlayer].automatic) {
		    	applyConstraints(false, false, false, true, input);
				GameUtils.setState((byte)25, battle);
				handled = true;
		    }
			break;
		}
		case 38:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			    GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)27, battle);
				handled = true;
			}
			break;
		}
		case 39:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)28, battle);
				handled = true;
			}
			break;
		}
		case 40:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setVisible(false, actor);
				GameUtils.setState((byte)29, battle);
				handled = true;
			}
			break;
		}		
		case 41:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			    GameUtils.setState((byte)30, battle);
				handled = true;
			}
			break;
		}
		case 22:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
			    GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)41, battle);
				handled = true;
			}
			break;
		}
		case 43:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setState((byte)42, battle);
				handled = true;
			}
			break;
		}
		case 46:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				if (battle.alternate)
					GameUtils.setState((byte)1, battle);
				else
					GameUtils.setState((byte)1, battle);
				handled = true;
			}
			break;
		}
		case 47:
		{ 	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				applyConstraints(false, false, true, true, input);
				GameUtils.setState((byte)34, battle);
				handled = true;
			}
			break;
		}
		case 48:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				applyConstraints(false,false,false,true,input);
				GameUtils.setState((byte)35, battle);
				handled = true;
			}
			break;
		}
		case 49:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				applyConstraints(false,false,false,true,input);
				GameUtils.setState((byte)36, battle);
				handled = true;
			}
			break;
		}
		case 50:
		{
			if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false,input);
				updateWidget(false,input);
				GameUtils.setState((byte)37, battle);
				handled = true;
			}
			break;
		}
		case 51:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false,input);
				updateWidget(false,input);
				GameUtils.setState((byte)38, battle);
				handled = true;
			}
			break;
		}
		case 52:
		{ 
			if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)28, battle);
				handled = true;
			}
			break;
		}
		case 53:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)39, battle);
				handled = true;
			}
			break;
		}
		case 54:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.setActive(false, input);
				updateWidget(false, input);
				GameUtils.setState((byte)40, battle);
				handled = true;
			}
			break;
		}
		
		default: {}
		}
		return handled;
     }

    /**
     * Handles board keys in the claim, reinforcement, attack and move states and returns true when
     * the key was consumed. Other states, and keys a state does not use, give false.
     */
    public static boolean handleMove(int keyCode, MapView selection) {
		Battle battle = game.root.world.battle;
		byte state = battle.state;
		
        // For an automatic player a set skipCheck is cleared and lets this key through to the
        // normal handling. Otherwise, outside states 4 and 6, only a confirm key does anything: it
        // reactivates the battle through setBattleActive(true).
        if (battle.players[battle.currentPlayer].automatic) {
			if (selection.skipCheck) {
				selection.skipCheck = false;
			} 
			else if (!(state == 6 || state == 4)) {
		        if (keyCode != 5 && keyCode != 20 && keyCode != 12) {
		            return false;
		        } 
		        else {
		            setBattleActive(true, battle);
		            return true;
		        }
			}
		}
        
        // While the slider popup is open the key waits: false is returned until element 84 reaches
        // animation state 6. Then element 85 goes to the root container, element 84 is hidden and
        // rewound, and the key carries on into the state switch.
        if (selection.sliderOpen)
        {
        	Layer sliderLayer = getDialogLayer(battle);
        	Actor slideractor = (Actor)fetchElement(84,sliderLayer);
        	if (slideractor.animState != 6)
        		return false;
			Actor slider = (Actor)fetchElement(85,sliderLayer);
        	GameUtils.attach(slider, game.root.container);
        	GameUtils.setVisible(false, slideractor);
        	setFrame (0,slideractor);
        	selection.sliderOpen = false;
        }
        
        switch (state) {
		case 4:
		case 42:
		{
			// Claims the cell under the cursor; once every territory has an owner the state moves
			// to 42.
			if(keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.select(battle.board, selection);
				if (allTerritoriesClaimed(battle))
					GameUtils.setState((byte)42, battle);
				return true;
			}
			else
				if (handleDirectionalKey(keyCode, selection))
					return true;
			break;
		}
		case 6:
		{
			if(keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.select(battle.board, selection);
				if (GameUtils.isReady(battle))
					GameUtils.setState((byte)42, battle);
				return true;
			}
			else {
				if (handleDirectionalKey(keyCode, selection))
					return true;
			}
			break;
		}
		case 12:
		{
			// Every key in state 12 restarts the hint delay at 5000, and key 17 leaves for state
			// 44.
			battle.hud.panel.hintDelay = 5000;
			if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.select(battle.board, selection);
				return true;
			}
			else if(keyCode == 17)
			{
				GameUtils.setState((byte)44, battle);
				return true;
			}
			else
			{
				if (handleDirectionalKey(keyCode, selection))
					return true;
			}
			break;
		}
		case 21:
		{
			// Every key in state 21 sets the idle delay to 7000.
			battle.hud.panel.idleDelay = 7000;
			// Only key 5 with no origin chosen counts here; other confirm keys fall through to
			// handleDirectionalKey.
			if(keyCode == 5 && selection.origin == null)
			{
				if (!battle.players[battle.currentPlayer].automatic)
				{
					clearSelection(selection);
					GameUtils.setState((byte)52, battle);
					return true;
				}
				else
					return false;
			}
			else
			{
				if (handleDirectionalKey(keyCode, selection))
					return true;
			}
			break;
		}		
		case 23:
		{
			
			// Confirm while a move step runs finishes it. Step 0 fixes the target cell and, for
			// automatic players, calls addArmies with -player.id on the origin and player.id on
			// the cursor, then checks whether a counter or an attack can follow.
			if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && (battle.moveStep != -1))
			{
				int counterPossible = 0;
				int attackPossible = 0;
				if( battle.moveStep == 0)
				{
					battle.targetArmies = GameUtils.armiesOn(selection.cursor);
					Cell cursor = selection.cursor;
					int id = cursor.id;
					Battle aBattle = game.root.world.battle;
					GameUtils.selectUnit(id,aBattle);
					aBattle.targetChosen = true;
					GameUtils.refresh(cursor);
					GameUtils.resetCell(cursor);
					GameUtils.refresh(cursor.link);
					Handler player = battle.players[battle.currentPlayer];
					if (player.automatic)
					{
						int playerId = player.id;
						GameUtils.addArmies((short)-playerId,selection.origin);
						GameUtils.addArmies((short)playerId,selection.cursor);
						GameUtils.refresh(selection.origin);
						GameUtils.refresh(selection.cursor);
						battle.originArmies = GameUtils.armiesOn(selection.origin);
						battle.targetId = selection.cursor.id;
						
						if (GameUtils.canCounter(battle))
							counterPossible = 1;
						else if (canAttack(battle))
							attackPossible = 1;
					}
				}
				else if (battle.moveStep == 1)
				{
					GameUtils.refresh(selection.origin);
					GameUtils.refresh(selection.cursor);
				}
				// A human in step 0 ends the step and goes to state 49. Otherwise state 50 ends
				// the move, or state 54 follows when a counter or attack is possible; humans leave
				// both at 0, so step 1 always ends in state 50 for them.
				if (!battle.players[battle.currentPlayer].automatic && battle.moveStep != 1)
				{
					battle.moveStep = -1;
					battle.hud.panel.highlight = 0;
					GameUtils.setState((byte)49, battle);
				}
				else
				{
					if (counterPossible == 0 && attackPossible == 0)
					{
						GameUtils.setState((byte)50, battle);
						clearSelection(selection);
						battle.moveStep = -1;
					}
					else
					{
						GameUtils.setState((byte)54, battle);
					}
				}

				return true;
			}
			else if ((keyCode == 3 || keyCode == 11) && (battle.moveStep == -1))
			{
				// Left ends the move phase for a human: sound 11, moveMode 2, state 50, selection
				// cleared and element 235 on frame 1. An automatic player's left key falls out of
				// the switch and gives false.
				if (!battle.players[battle.currentPlayer].automatic)
				{
					GameUtils.playSound(11, false, game.root.world.soundPlayer);
					battle.moveMode = 2;
					GameUtils.setState((byte)50, battle);
					clearSelection(selection);
					setFrame (1,(Actor)fetchElement(235,GameUtils.getLayer(battle)));
					battle.hud.panel.highlight = 1;
					return true;
				}
			}
			else if ((keyCode == 4 || keyCode == 13) && (battle.moveStep == -1))
			{
				if (!battle.silent)
				{
					// Picks one of three move sounds at random, assuming randomBetween returns 0 to
					// 2.
					short rand = randomBetween((short)0,(short)2);
					if (rand == 0)
						GameUtils.playSound(6, false, game.root.world.soundPlayer);
					else if (rand == 1)
						GameUtils.playSound(7, false, game.root.world.soundPlayer);
					else
						GameUtils.playSound(8, false, game.root.world.soundPlayer);
				}
				battle.moved = true;
				// Automatic players always stop at a blocked cell; for humans stopAtBlocked keeps
				// its earlier value.
				if (battle.players[battle.currentPlayer].automatic)
				{
					selection.stopAtBlocked = true;
				}
				// Step until the end of the path, or until a blocked cell when stopping is asked for
				while(!GameUtils.reachedEnd(selection))
				{
					int originArmies = GameUtils.armiesOn(selection.origin) ;
					int targetArmies = GameUtils.armiesOn(selection.cursor);
					// A step is taken when stopping is off, or when the cell is not blocked for
					// the armies that can move, all but one on the origin.
					if (!selection.stopAtBlocked ||(selection.stopAtBlocked && ! GameUtils.isBlocked(originArmies - 1, targetArmies, battle.terrain)))
					{
						battle.movableArmies = originArmies - 1;
					}
					else
						break;
					battle.cursorArmies = targetArmies;
					GameUtils.setState((byte)42, battle);
				}
				// The counts are set again after the loop, because a break can leave cursorArmies unset
				// for the last step.
				int originArmies = GameUtils.armiesOn(selection.origin) ;
				int targetArmies = GameUtils.armiesOn(selection.cursor);
				battle.movableArmies = originArmies - 1;
				battle.cursorArmies = targetArmies;
				GameUtils.setState((byte)42, battle);

				setFrame (1,(Actor)fetchElement(237,GameUtils.getLayer(battle)));
				battle.hud.panel.highlight = 3;
				return true;
			}
			else if (keyCode == 5 || keyCode == 20 || keyCode == 12)
			{
				// Other confirm keys with no step running: an automatic player facing a blocked
				// cell gets moveStep 1 and moveMode 1. Either way the counts are stored and state
				// 48 opens with element 236 on frame 1 and sound 0.
				if (!GameUtils.reachedEnd(selection))
				{
					int originArmies = GameUtils.armiesOn(selection.origin) ;
					int targetArmies = GameUtils.armiesOn(selection.cursor);
					if (battle.players[battle.currentPlayer].automatic && GameUtils.isBlocked(originArmies - 1, targetArmies, battle.terrain))
					{
						battle.moveStep = 1;
						battle.moveMode = 1;
					}
					battle.movableArmies = originArmies - 1;
					battle.cursorArmies = targetArmies;
				}
				else	
				{
					int originArmies = GameUtils.armiesOn(selection.origin) ;
					int targetArmies = GameUtils.armiesOn(selection.cursor);
					battle.movableArmies = originArmies - 1;
					battle.cursorArmies = targetArmies;
				}
				GameUtils.setState((byte)48, battle);
				setFrame (1,(Actor)fetchElement(236,GameUtils.getLayer(battle)));
				battle.hud.panel.highlight = 2;
				GameUtils.playSound(0, false, game.root.world.soundPlayer);
				return true;
			}
			else if (battle.moveStep != -1)
			{
				// While a move step runs, any other key is swallowed.
				return true;
			}
			break;
		}
		case 36:
		{
			// State 36 confirms with key 5 only while no origin is chosen, moving to state 42;
			// everything else goes to handleDirectionalKey.
			if (keyCode == 5 && selection.origin == null)
			{
				GameUtils.setState((byte)42, battle);
				return true;
			}
			if (handleDirectionalKey(keyCode, selection))
				return true;
			break;
		}
		default:
		{
			break;
		}
		}
		return false;
     }

	/**
	 * Advances an actor by one tick. time is the actor's local time and delta the elapsed time;
	 * group kinds pass a share of both on to their children.
	 */
	public static void stepMotion(int time, int delta, Actor actor) {
		switch (actor.kind) {
		// Kinds 10, 8 and 1 hand the tick to their ticker.
		case 10:
		case 8:
		case 1:
			actor.ticker.handle(time, delta);
			break;
		// Kind 14 runs the startup sequence as a resumable state machine: the phase lives in
		// step.phase, each call goes as far as loaded resources allow, and phases 1 and 5 wait
		// until hasValidRef sees the layer fully loaded. Reaching phase 8 completes the step and
		// clears actor.world.step.
		case 14: {
			Step step = actor.world.step;
			if (step == null) {
				break;
			}
			Actor root = game.root;
			Focus focus = root.world.focus;
			int phase = step.phase;
			Counter counter = root.world.counter;
			if (phase == 0) {
				// Requests resource 0 for the focus; phase 1 then waits for it to finish loading.
				focus.target = GameUtils.loadResource(0);
				phase = 1;
			}
			if (phase == 1) {
				if ((focus.target != null) && hasValidRef(focus.target)) {
					// Attaches element 0 of the loaded focus layer to the root.
					applyFlags(true, focus);
					phase = 3;
				}
			} else if (phase == 3) {
				SlotPair slotPair = root.world.slotPair;
				// Both save slots are loaded from their record stores before their versions are
				// compared; each save through syncRecords raises a store's version by one.
				updateSlot(0, slotPair.current);
				updateSlot(0, slotPair.candidate);
				// the heavier candidate replaces the current slot
				if (slotPair.candidate.version > slotPair.current.version) {
					// Whichever slot wins takes over the other slot's store name: afterwards
					// current holds the higher version under the name of the store it was not
					// loaded from.
					copyInto(slotPair.current.storeName, slotPair.candidate.storeName);
					slotPair.current = null;
					slotPair.current = slotPair.candidate;
					slotPair.candidate = null;
				} else {
					copyInto(slotPair.candidate.storeName, slotPair.current.storeName);
					slotPair.candidate = null;
				}
				// Operation 0 reads the saved selection and settings from the winning slot into
				// the world.
				updatePair(0, slotPair);
				phase = 4;
			}
			if (phase == 4) {
				// A config locale of 2 is replaced by getLocale; the palette mode changes only for
				// a locale other than 2 or 1 that also differs from the system locale.
				short locale = root.world.config.locale;
				if (locale == 2) {
					locale = getLocale();
				}
				Palette palette = root.world.palette;
				if ((locale != 2) && (locale != 1)
						&& (locale != GameUtils.getSystemLocale())) {
					setMode(locale, palette);
				}
				// Requests the variant resource; phase 5 waits for it and then shows the element
				// that the MG_Impl property picks.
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
				Flags flags = root.world.flags;
				// Bit 1 of flags.mask makes the three palette flushes and the option resource load
				// happen once, even if this phase runs again.
				if ((flags.mask & 1) == 0) {
					Actor gameRoot = game.root;
					Palette palette = gameRoot.world.palette;
					flushPalette(-2146500583, palette);
					flushPalette(786456, palette);
					Settings settings = gameRoot.world.settings;
					flushPalette((0x02 << 16) | 0x0004, palette);
					Option option = settings.option;
					if (option.resource == null) {
						option.resource = GameUtils.loadResource(0x02 << 16 | 0x04);
					}
					flags.mask |= 1;
				}
				root.world.menu.clear(-102);
				phase = 8;
			}
			// The reached phase is stored even when a wait stops the sequence early, so the next
			// tick resumes there.
			step.phase = phase;
			if (step.phase == 8) {
				GameUtils.completeStep(actor, game.root.pool);
				actor.world.step = null;
			}
			break;
		}
		// Kinds 15 and 16 are timeline groups. A frozen group (flagA set or speed 0) does not
		// move, but a kind 16 group still compacts its member list below.
		case 16:
		case 15: {
			int moveBy = delta;
			boolean frozen = false;
			if ((actor.flagA) || (actor.speed == 0)) {
				frozen = true;
			}
			if (!frozen) {
				boolean unitRate = false;
				// A rate of exactly 1.0 skips scaling, so delta is used unchanged and
				// actor.fraction is left as it was.
				if (actor.speed == 65536) {
					unitRate = true;
				}
				if (!unitRate) {
					// 16.16 fixed-point scaling, the fractional part is carried over
					moveBy = (int) (((long) delta << 16) * actor.speed >> 16)
							+ actor.fraction;
					// Example at half speed (32768) with delta 3: 3 * 32768 = 98304 gives a step
					// of 1 and keeps 32768 as fraction; the next delta of 3 gives 131072, a step
					// of 2 and fraction 0.
					actor.fraction = moveBy - ((moveBy = moveBy >> 16) << 16);
				}
				actor.position += moveBy;
				int pos = actor.position;
				// Kind 16, and kind 15 without windows, step every member with the group's
				// position and step.
				if (actor.kind == 16) {
					stepChildren(pos, moveBy, actor);
				} else {
					if (actor.values.length == 0) {
						stepChildren(pos, moveBy, actor);
					} else {
						// values holds a start and width pair per member, and a width of
						// Short.MAX_VALUE leaves the window open at the end. A member is stepped
						// only when the swept range from pos - moveBy to pos overlaps its window.
						for (int i = 0; i < actor.members.size(); i++) {
							Actor child = (Actor) actor.members
									.elementAt(i);
							if (child != null) {
								short startPos = actor.values[(i * 2)];
								short width = actor.values[(i * 2 + 1)];
								short endPos;
								if (width != Short.MAX_VALUE) {
									endPos = (short) (startPos + width);
								} else {
									endPos = Short.MAX_VALUE;
								}
								int originalPos = pos;
								int sweepStart = pos - moveBy;
								int sweepEnd = originalPos;
								if (((originalPos >= startPos) && ((sweepStart <= endPos) || (endPos == Short.MAX_VALUE)))
										|| ((sweepStart >= startPos) && ((originalPos <= endPos) || (endPos == Short.MAX_VALUE)))) {
									// Clamps the swept range to the window, so the child gets its
									// local time (sweepEnd - startPos) and only the part of the
									// movement that fell inside it.
									if (startPos > sweepStart) {
										sweepStart = startPos;
									}
									if ((endPos != Short.MAX_VALUE)
											&& (endPos < originalPos)) {
										sweepEnd = endPos;
									}

									// Example: window 100 to 150 and a sweep from 90 to 120 clamp
									// to 100 to 120, so the child gets time 20 and a step of 20.
									stepMotion(sweepEnd - startPos, sweepEnd
											- sweepStart, child);
								}
							}
						}
					}
				}
			}
			if (actor.kind != 16) {
				break;
			}
			// dirty marks that members were set to null; filling each gap with the last member
			// keeps the Vector dense but changes the order of the members.
			if (actor.dirty) {
				Vector members = actor.members;
				// fill the gaps left by removed children with the last element
				while (true) {
					int index = members.indexOf(null);
					if (index == -1) {
						break;
					}
					members.setElementAt(
							members.elementAt(members.size() - 1),
							index);
					members.removeElementAt(members.size() - 1);
				}
				actor.dirty = false;
			}
			break;
		}
		// Kind 17 plays a keyframe track. In values, index 0 is the frame count, 1 the channel
		// count, 2 the entry size, 4 the interpolation flag and 5 the loop length (nonzero also
		// makes frames wrap in clampFrame); the key times start at index 7 and the packed data
		// follows them.
		case 17: {
			if (actor.track == null) {
				break;
			}
			short trackCnt = actor.values[1];
			short durationLo = actor.values[5];
			int[] frameValues = intBuffer;
			int elapsedTime = time;
			if (durationLo != 0) {
				// Loops the time into the range 0 to duration; Java's remainder keeps the sign, so
				// -250 with duration 1000 gives -250 and then 750.
				int wrapped = time % durationLo;
				if (wrapped < 0) {
					wrapped += durationLo;
				}
				elapsedTime = wrapped;
			}
			int keyframeIdx = GameUtils.findKeyframe(elapsedTime, actor.values);
			readFrame(keyframeIdx, frameValues, 0, actor.values);

			boolean interpolate = (actor.values[4] == 1);
			if (interpolate) {
				readFrame(keyframeIdx + 1, frameValues, 4,
						actor.values);

				// Both indices are clamped the same way readFrame clamps them, so the key times
				// line up with the values just read.
				int idx = clampFrame(keyframeIdx, actor.values);
				int nextIdx = clampFrame(keyframeIdx + 1,
						actor.values);

				short startTime = actor.values[7 + idx];
				int endTime = actor.values[7 + nextIdx];

				// Wrapping from the last key to the first moves the end time one loop later.
				// Example: keys at 0 and 600, loop 1000, time 800: the end becomes 1000, so 800
				// lies halfway between 600 and 1000.
				if (idx > nextIdx) {
					if (elapsedTime < endTime) {
						elapsedTime += durationLo;
					}
					endTime += durationLo;
				}

				int totalTime = endTime - startTime;
				if (totalTime != 0) {
					int roundingEpsilon = totalTime >> 1;
					if (roundingEpsilon < 0) {
						roundingEpsilon = -roundingEpsilon;
					}
					// linear interpolation between the two keyframes, rounded to nearest
					for (int ch = 0; ch < trackCnt; ch++) {
						int v0 = frameValues[ch];
						int v1 = frameValues[(4 + ch)];

						// Example: v0 10, v1 20, keys at 0 and 3, time 1: (2 * 10 + 1 * 20 + 1) /
						// 3 = 13.
						int weightedValue = (endTime - elapsedTime)
								* v0 + (elapsedTime - startTime) * v1;

						int rounding;
						if (weightedValue < 0) {
							rounding = -roundingEpsilon + 1;
						} else {
							rounding = roundingEpsilon;
						}

						frameValues[ch] = (weightedValue + rounding)
								/ totalTime;
					}
				}
			}

			for (int ch = 0; ch < trackCnt; ch++) {
				actor.result[ch] = frameValues[ch];
			}

			if (actor.track == null) {
				break;
			}

			// The track is applied once with false on the first tick after clearActor resets
			// trackStarted.
			if (actor.trackStarted == 0) {
				GameUtils.applyTrack(actor.position, false, actor,
						actor.track);
				actor.trackStarted = 1;
			}

			// Afterwards the track is applied again with true only when channels 0 to 3 differ
			// from slots 8 to 11 of result, or when trackSynced was reset; the actor is then moved
			// to (8, 0) through the two-int setBounds, which calls setPosition.
			boolean resync = true;
			if (actor.trackSynced != 0) {
				resync = false;
				for (int ch = 0; ch < 4; ch++) {
					if (actor.result[8 + ch] != actor.result[ch]) {
						resync = true;
						break;
					}
				}
			}

			if (resync) {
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

	/**
	 * Lays out the turn header and the three status rows for the current state: header and footer
	 * take bounds chosen by the player at battle.order[battle.turn], every row is resized and
	 * re-centred, and the switch shows at most one row.
	 */
	public static void buildRoster(Input in) {
		Battle battle = game.root.world.battle;
		byte phase = battle.state;
		Layer shell = GameUtils.getLayer(battle);
		// shellKey picks header bounds from element 1 on and footer bounds from element 207 on;
		// slot 2, for example, uses elements 3 and 209.
		int shellKey = battle.order[battle.turn];

		Actor shellHeader = (Actor) fetchElement(0, shell);
		applyBounds((Bounds) fetchElement(1 + shellKey, shell), shellHeader);
		GameUtils.setVisible(true, shellHeader);

		Actor shellFooter = (Actor) fetchElement(8, shell);
		applyBounds((Bounds) fetchElement(207 + shellKey, shell), shellFooter);

		short[] size = new short[2];
		short[] pos = new short[2];

		Actor setupRow = (Actor) fetchElement(174, shell);
		short setupWidth = setupRow.values[0];
		size[0] = setupWidth;
		// Centres the row on its old position at the new width taken from values[0]. The same is
		// done for the attack and turn rows below.
		pos[0] = (short) (setupRow.x - (setupWidth - GameUtils.pack(setupRow.width, setupRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(setupRow.x, setupRow.y)[1];
		size[1] = GameUtils.pack(setupRow.width, setupRow.height)[1];
		GameUtils.setSize(size[0], size[1], setupRow);
		setPosition(pos[0], pos[1], setupRow);

		Actor attackRow = (Actor) fetchElement(175, shell);
		short attackWidth = attackRow.values[0];
		size[0] = attackWidth;
		pos[0] = (short) (attackRow.x - (attackWidth - GameUtils.pack(attackRow.width, attackRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(attackRow.x, attackRow.y)[1];
		size[1] = GameUtils.pack(attackRow.width, attackRow.height)[1];
		GameUtils.setSize(size[0], size[1], attackRow);
		setPosition(pos[0], pos[1], attackRow);

		Actor turnRow = (Actor) fetchElement(176, shell);
		short turnWidth = turnRow.values[0];
		size[0] = turnWidth;
		pos[0] = (short) (turnRow.x - (turnWidth - GameUtils.pack(turnRow.width, turnRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(turnRow.x, turnRow.y)[1];
		size[1] = GameUtils.pack(turnRow.width, turnRow.height)[1];
		GameUtils.setSize(size[0], size[1], turnRow);
		setPosition(pos[0], pos[1], turnRow);

		GameUtils.setVisible(false, setupRow);
		GameUtils.setVisible(false, attackRow);
		GameUtils.setVisible(false, turnRow);

		// Phase 7 is not among the setup phases, so it shows no row.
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
			GameUtils.setVisible(true, setupRow);
			break;

		// These states show the attack row and open the panel only when the turn's slot is enabled
		// and flagV is clear; states 23, 24, 30, 40 and 41 open it in every case.
		case 19:
		case 21:
		case 25:
			if (battle.slots[battle.turn].enabled && !battle.flagV) {
				showPanel(true, in);
			}
			GameUtils.setVisible(true, attackRow);
			break;

		case 23:
		case 24:
		case 30:
		case 40:
		case 41:
			showPanel(true, in);
			GameUtils.setVisible(true, attackRow);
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

	/**
	 * Prepares an actor's text for drawing. An actor with dirty false is one line: trailing spaces
	 * are cut unless flagA is set, and the measured width goes into values[0]. A dirty actor is
	 * wrapped to its width; the line table goes into result and values, and the actor is resized
	 * to fit the lines.
	 */
	public static void prepareText(Actor actor) {
		if (!actor.dirty) {
			actor.lineCount = 1;
			Buffer s = actor.text;
			// position holds the text length here, not a timeline position.
			int end = actor.position;
			if ((s != null) && (actor.font != null)) {
				if (!actor.flagA) {
					while ((end > 0) && (s.chars[(end - 1)] == 32)) {
						end--;
					}
					actor.position = end;
				}
				int width = measureText(s, 0, end, true,
						actor.font);
				actor.values = new short[] { (short) width };
			} else if (s == null) {
				actor.position = 0;
			}
			return;
		}

		short width = actor.width;

		Font font = actor.font;
		// Wrapping needs a width and a font; without either the actor keeps its previous layout.
		if ((width == 0) || (font == null)) {
			return;
		}

		// word wrapping: each line takes three ints in lines.cells (end, start, width)
		Buffer lines = new Buffer(192, 192, 3);
		Buffer text = actor.text;
		short lineCount = 1;
		// breakMode tracks the best break seen on the current line: 4 none yet, 2 between a
		// character with flag 4 and one with flag 2, 1 after break characters (flag 8), 0 a forced
		// break (flag 16 or the end of the text). breakPos and breakWidth hold where that line
		// would end and its width, and trailing counts characters to drop from its end.
		int breakMode = 4;
		short breakPos = -1;
		int lineWidth = 0;
		int breakWidth = 0;
		boolean afterCr = false;
		short trailing = 0;

		GameUtils.ensureLines(lines, 2);
		GameUtils.setLineStart(lines, 0, 0);

		short pos = 0;
		short first = text.chars[0];
		short next = first;
		int nextFlags = GameUtils.charFlags(first);

		// Empty text still gets one empty line, so lineCount starts at 2.
		if (first == 0) {
			setSpanStart(lines, 0, 0);
			GameUtils.setLineStart(lines, 1, 1);
			lineCount = 2;
		}

		while (next != 0) {
			short ch = next;
			int chFlags = nextFlags;
			short following = text.chars[pos + 1];
			next = following;
			nextFlags = GameUtils.charFlags(following);

			boolean fits = true;
			// The fit test uses the glyph's width as the last one on a line, while the running
			// width adds its advance. A character that exactly fills the line fits only when the
			// next one is a break character.
			int widthWith = lineWidth + charWidth(ch, lineWidth == 0, true, font);
			if (widthWith > width) {
				fits = false;
			} else if (widthWith == width) {
				fits = (nextFlags & 8) != 0;
			}

			lineWidth += charWidth(ch, lineWidth == 0, false, font);

			boolean breakHere = false;
			// A carriage return followed by a line feed is remembered, and at the line feed skip
			// becomes 2 so both characters are dropped; in ab CR LF cd the first line ends after
			// b.
			if ((ch == 13) && (following == 10)) {
				afterCr = true;
			} else {
				if ((chFlags & 0x10) != 0) {
					short skip = (short) (1 + (afterCr ? 1 : 0));
					// Consecutive break characters add to trailing, so a whole run of spaces drops
					// from the end of the line.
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
					// When a character overflows and no break has been seen, the word is split
					// just before that character.
					breakPos = (short) (pos - 1);
					breakWidth = lineWidth - charWidth(ch, lineWidth == 0, false, font);
				}

				if (breakHere) {
					breakPos = pos;
					breakWidth = lineWidth;
				}

				// Commits a line: pos goes back to the break, trailing characters come off
				// breakPos and breakWidth one glyph at a time, and the next line starts after the
				// break.
				if ((breakMode == 0) || !fits) {
					pos = breakPos;
					short last = text.chars[breakPos];
					while (pos - trailing < breakPos) {
						breakWidth -= charWidth(last, breakWidth == 0, false, font);
						breakPos--;
						if (breakPos >= 0) {
							last = text.chars[breakPos];
						}
					}

					// For a non-empty line the last glyph's advance is swapped for its width as a
					// final glyph.
					if (breakPos > lineEnd(lines, lineCount - 1)) {
						int trimmed = breakWidth - charWidth(last, breakWidth == 0, false, font);
						breakWidth = trimmed + charWidth(last, trimmed == 0, true, font);
					}

					GameUtils.ensureLines(lines, lineCount + 1);
					lines.spans[(lineCount - 1) * 3 + 2] = breakWidth;
					setSpanStart(lines, lineCount - 1, breakPos);
					GameUtils.setLineStart(lines, lineCount, pos + 1);
					lineCount++;
					// Reloads the lookahead, because pos moved back to the break.
					nextFlags = GameUtils.charFlags(next = text.chars[pos + 1]);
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

		// An end of -1 marks the entry after the last line.
		setSpanStart(lines, lineCount, -1);

		int lineTotal = lineCount - 1;
		// Each packed entry holds the line's end in the low 16 bits and its start in the high 16
		// bits; masking with 65535 before the high half is set clears the sign bits a negative end
		// brings in.
		int[] packed = new int[lineTotal + 1];

		for (int i = 0; i <= lineTotal; i++) {
			int cursor = i * 3;
			packed[i] &= -65536;
			packed[i] |= (short) lineEnd(lines, i);
			packed[i] &= 65535;
			packed[i] |= lines.spans[(cursor + 1)] << 16;
		}

		short[] values = new short[lineTotal];

		for (int i = 0; i < lineTotal; i++) {
			int cursor = i * 3;
			values[i] = (short) lines.spans[(cursor + 2)];
		}

		actor.result = packed;
		actor.values = values;
		actor.wrapWidth = width;
		actor.lineCount = (short) lineTotal;

		// Height is lines times the line height minus the font's metric 2; with 3 lines, height 12
		// and metric 2 the actor becomes 34 high.
		GameUtils.setSize(width,
				(short) (lineTotal * getLineHeight(actor)
						- actor.font.keyTable.metrics[2]),
				actor);
	}

	/**
	 * Restores a battle from a save entry when the reader has one. Each loadValue takes four bytes
	 * and each readByte one, and the order of the reads is the record layout, so moving or
	 * dropping a read shifts every later field. Flags are stored as a byte that is 1 for true.
	 */
	public static void readBattleState(Reader reader, Battle battle) {
		if (reader.available) {
			battle.playTime = loadValue(reader);
			battle.mode = (byte) loadValue(reader);
			battle.state = (byte) loadValue(reader);
			battle.stage = (byte) loadValue(reader);
			battle.gold = loadValue(reader);
			// Gold and score are mirrored into battle.info as well as the battle itself.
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
			// Each of the six members takes 16 ints and two flag bytes, 66 bytes in all.
			for (int i = 0; i < 6; i++) {
				battle.hp[i] = loadValue(reader);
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
				battle.target = loadValue(reader);
				battle.selectedSkill = loadValue(reader);
			}
			// Each of the two sides takes six flag bytes and one int.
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
			// 42 cells, each stored as an item id followed by its armies.
			for (int i = 0; i < 42; i++) {
				battle.itemIds[i] = loadValue(reader);
				battle.armies[i] = loadValue(reader);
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
			// The deck is stored as 44 ints cast to short; deckSize follows them.
			for (int i = 0; i < 44; i++) {
				battle.deck[i] = (short) loadValue(reader);
			}
			battle.deckSize = (short) loadValue(reader);
			// Every slot is replaced with a fresh Handler, so handlers held elsewhere no longer
			// match battle.slots after a load.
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
			// 42 by 10 learned flags, one byte each.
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

    /**
     * Routes an action on receiver by its type; source is the sender and argument is
     * passed through unchanged.
     */
    public static boolean dispatchAction(Actor source, int action, int argument,
                                         Actor receiver)
    {
        boolean handled = false;

        // Receiver types other than 5, 4, 7 and 11 fall through and report false.
        switch (receiver.type)
        {
            case 5:
            {
                if (-124 == action)
                {
                    int index;
                    // For action -124 on a type-5 actor, the first child that contains source gets
                    // the flag from mode bit 4 and a -111 notification is posted back to receiver.
                    for (index = 0; index < receiver.childCount; ++index)
                    {
                        if (GameUtils.contains(source, GameUtils.getChild(index, receiver)))
                        {
                            boolean lock;

                            if ((receiver.mode & 4) != 0)
                            {
                                lock = true;
                            }
                            else
                            {
                                lock = false;
                            }

                            applyFlag(index, lock, receiver);
                            GameUtils.sendEvent(receiver, -111, argument, receiver);
                            // stops the search after the first match
                            index = receiver.childCount;
                        }
                    }
                }

                // Type 5 always forwards the action to the shared handler afterwards, whether or
                // not a child matched.
                handled = GameUtils.dispatchAction(source, action, argument, receiver);

                break;
            }

            // Type 4 handles the link chain events -118 to -115; any other action reports false.
            case 4:
            {
                switch (action)
                {
                    case -118:
                    {
                        // -118 clears source's parent; -116 posts -118 along the chain, so this is
                        // where each released actor ends up detached.
                        setParent(null, source);
                        handled = true;

                        break;
                    }

                    case -117:
                    {
                        // Root mode 1 takes the link from the root, and other modes take it from
                        // receiver.
                        Actor root = game.root;
                        byte mode = root.mode;
                        Actor linked;

                        if (mode == 1)
                        {
                            linked = root.link;
                        }
                        else
                        {
                            linked = receiver.link;
                        }

                        Actor linkedActor = linked;
                        Actor target;

                        if (linked != null)
                        {
                            // Target is inherited from the previous linked actor only when receiver
                            // has none, so an existing target on receiver is kept.
                            target = null;

                            if (receiver.target == null)
                            {
                                target = linkedActor.target;
                            }

                            if (mode == 1)
                            {
                                GameUtils.sendEvent(linkedActor, -116, -1, receiver);
                                root.link = receiver;
                            }
                            else if (mode == 2)
                            {
                                setParent(null, linkedActor);
                            }

                            if (target != null)
                            {
                                setParent(target, receiver);
                            }
                        }

                        root.selectedIndex = 0;
                        swapSelection(receiver, game.root);
                        root.mode = 0;
                        handled = true;

                        break;
                    }

                    case -116:
                    {
                        // Walks the link chain from source up to, but not including, receiver,
                        // cutting each link before posting -118 to it. If receiver is not reachable
                        // through the links, the walk reaches null and fails on the next field
                        // read.
                        Actor current = source;

                        for (Actor next = null; current != receiver; current = next)
                        {
                            next = current.link;
                            current.link = null;
                            GameUtils.sendEvent(current, -118, -1, next);
                        }

                        handled = true;

                        break;
                    }

                    case -115:
                    {
                        // While receiver still has a link, the -115 request is forwarded one step
                        // along the chain after receiver is detached, so it ends at the last actor
                        // in the chain.
                        if (receiver.link != null)
                        {
                            setParent(null, receiver);
                            GameUtils.sendEvent(source, action, argument, receiver.link);
                        }
                        else
                        {
                            Actor root = game.root;
                            // Releases the current chain up to receiver, then makes receiver the new
                            // head with the root in mode 0.
                            GameUtils.sendEvent(root.link, -116, -1, receiver);
                            root.link = receiver;
                            root.mode = 0;
                            Actor current = game.root;
                            Actor first = current.link;
                            // Assumes root.link is not null here; it was just set to receiver.
                            Actor second = first.link;

                            if (second != null)
                            {
                                Actor top = game.root;
                                top.mode = 1;
                                swapSelection(top, game.root);
                                GameUtils.sendEvent(top.link, -117, -3, second);
                            }
                            else
                            {
                                swapSelection(current, game.root);
                                current.link = null;
                                setParent(null, first);
                            }
                        }

                        handled = true;

                        break;
                    }
                }

                break;
            }

            // Type 7 follows the key events that setSelection sends: -120 and -119, sent on a
            // press, set forward, and -121, sent on release, clears it, each only for mapped key
            // 5.
            case 7:
            {
                switch (action)
                {
                    case -121:
                    case -120:
                    case -119:
                    {
                        if (argument == 5)
                        {
                            boolean forward;

                            if (action != -121)
                            {
                                forward = true;
                            }
                            else
                            {
                                forward = false;
                            }

                            GameUtils.setForward(forward, receiver);
                            handled = true;
                        }

                        break;
                    }
                }

                break;
            }

            case 11:
            {
                handled = GameUtils.dispatchAction(source, action, argument, receiver);

                break;
            }
        }

        return handled;
    }

    /**
     * Runs one frame of the board view: bobs the six link markers, counts down the selection
     * delay, moves the view by its scroll or velocity, then keeps it inside the board limits.
     */
    public static void stepActor(int elapsed, MapView grid)
    {
        for (int index = 0; index < 6; ++index)
        {
            int direction = grid.directions[index];
            short dx = grid.offset;
            short dy = grid.offset;

            // Directions form a compass of eight: 1 and 5 move only vertically, 3 and 7 only
            // horizontally, 0 to 2 move up, and 0, 6 and 7 move left. Example: direction 0 with
            // offset 1 moves the marker by (-1, -1).
            if (direction == 1 || direction == 5)
            {
                dx = 0;
            }

            if (direction == 3 || direction == 7)
            {
                dy = 0;
            }

            if (direction == 0 || direction == 1 || direction == 2)
            {
                dy *= -1;
            }

            if (direction == 0 || direction == 6 || direction == 7)
            {
                dx *= -1;
            }

            GameUtils.translate(dx, dy, grid.markers[index]);
        }

        // Starting at offset 1 with step 1, as layoutActor sets it, the applied offsets run 1, 1,
        // 0, -1, -1, 0 and repeat, so the relative moves add up to zero over a cycle and the
        // markers bob in place.
        grid.offset = (short) (grid.offset + grid.step);

        if ((grid.step < 0 && grid.offset < -1) || (grid.step > 0 && grid.offset > 1))
        {
            grid.step = (short) (grid.step * -1);
            grid.offset = (short) (grid.offset + grid.step);
        }

        short speed = 14;
        Battle battle = game.root.world.battle;

        // While the delay runs the frame ends here; when it runs out the node selection is cleared
        // and event 47 sent before scrolling carries on.
        if (grid.delay > 0)
        {
            grid.delay -= elapsed;

            if (grid.delay > 0)
            {
                return;
            }

            GameUtils.selectNode(-1, grid);
            GameUtils.sendEvent((byte) 47, battle);
        }

        if (grid.scrolling)
        {
            // With no velocity and the current player inactive, the whole remaining scroll is
            // applied at once and scrolling stops.
            if (grid.velocityX == 0 && grid.velocityY == 0 && !battle.players[battle.currentPlayer].active)
            {
                scrollBy(grid.scrollX, grid.scrollY, grid);
                grid.posX -= grid.scrollX;
                grid.posY -= grid.scrollY;
                updateScrollPosition(true, grid);
                grid.scrollX = 0;
                grid.scrollY = 0;
                grid.velocityX = 0;
                grid.velocityY = 0;
                grid.scrolling = false;

                return;
            }

            if (grid.scrollX == 0 && grid.scrollY == 0)
            {
                GameUtils.sendEvent((byte) 47, battle);

                return;
            }

            // Scroll speed is 14 per frame, doubled to 28 when the current player is active.
            if (battle.players[battle.currentPlayer].active)
            {
                speed = 28;
            }

            short stepX;
            short stepY;

            // Each axis steps toward zero by at most speed. Example: scrollX -30 at speed 14 moves
            // -14, -14, then -2.
            if (grid.scrollX < 0)
            {
                if (grid.scrollX + speed <= 0)
                {
                    stepX = (short) (-1 * speed);
                    grid.scrollX = (short) (grid.scrollX + speed);
                }
                else
                {
                    stepX = grid.scrollX;
                    grid.scrollX = 0;
                }
            }
            else if (grid.scrollX - speed >= 0)
            {
                stepX = speed;
                grid.scrollX = (short) (grid.scrollX - speed);
            }
            else
            {
                stepX = grid.scrollX;
                grid.scrollX = 0;
            }

            if (grid.scrollY < 0)
            {
                if (grid.scrollY + speed <= 0)
                {
                    stepY = (short) (-1 * speed);
                    grid.scrollY = (short) (grid.scrollY + speed);
                }
                else
                {
                    stepY = grid.scrollY;
                    grid.scrollY = 0;
                }
            }
            else if (grid.scrollY - speed >= 0)
            {
                stepY = speed;
                grid.scrollY = (short) (grid.scrollY - speed);
            }
            else
            {
                stepY = grid.scrollY;
                grid.scrollY = 0;
            }

            scrollBy(stepX, stepY, grid);
            // Content moves by the step and the view position the opposite way, so posX keeps
            // tracking the view over the board.
            grid.posX -= stepX;
            grid.posY -= stepY;

            if (grid.scrollX == 0 && grid.scrollY == 0)
            {
                grid.scrolling = false;
                grid.velocityX = 0;
                grid.velocityY = 0;
            }
        }
        else
        {
            // Free movement applies the velocity set by handleDirectionalKey on every frame.
            scrollBy((short) grid.velocityX, (short) grid.velocityY, grid);
            grid.posX -= grid.velocityX;
            grid.posY -= grid.velocityY;
        }

        // Scroll mode 2 wraps horizontally through updateScrollPosition without clamping y there;
        // other modes clamp x to the limits. y is clamped in either case.
        if (grid.scrollMode == 2)
        {
            updateScrollPosition(false, grid);
        }
        else if (grid.posX < grid.minX)
        {
            scrollBy((short) (grid.posX - grid.minX), (short) 0, grid);
            grid.posX = grid.minX;
        }
        else if (grid.maxX < grid.posX)
        {
            scrollBy((short) (grid.posX - grid.maxX), (short) 0, grid);
            grid.posX = grid.maxX;
        }

        if (grid.posY < grid.minY)
        {
            scrollBy((short) 0, (short) (grid.posY - grid.minY), grid);
            grid.posY = grid.minY;
        }
        else if (grid.maxY < grid.posY)
        {
            scrollBy((short) 0, (short) (grid.posY - grid.maxY), grid);
            grid.posY = grid.maxY;
        }
    }

    /**
     * Moves settings between the world and a save slot's entries: entry 1 holds the selector's
     * selection and entry 0 the sound and display settings. A nonzero operation writes both
     * entries and marks them changed; operation 0 reads each back only when it is enabled.
     */
    private static void restoreState(int operation, Reader reader)
    {
        Cursor cursor = reader.cursor;
        Actor root = game.root;
        Palette palette = root.world.palette;
        Selector selector = root.world.selector;
        if (operation != 0)
        {
            RecordEntry entry = GameUtils.getEntry(1, cursor);
            GameUtils.writeInt(selector.selection, entry);
            toggleFlag(true, entry);
            entry = GameUtils.getEntry(0, cursor);

            Settings settings = game.root.world.settings;
            boolean enabled = settings.enabled;
            Channel channel = settings.audio.channel;
            short volume;
            synchronized (GameUtils.getLock())
            {
                // Volume is read under the shared lock.
                volume = channel.volume;
            }
            short paletteMode = GameUtils.readSetting();
            short status = game.root.world.status.value;
            boolean playerEnabled = getSettings().enabled;
            if (enabled)
            {
                GameUtils.writeByte((byte) 1, entry);
            }
            else
            {
                GameUtils.writeByte((byte) 0, entry);
            }
            // Entry 0 layout: enabled byte, volume, two zero bytes, two zero shorts,
            // player-enabled byte, palette mode and status.
            writeShort(volume, entry);
            GameUtils.writeByte((byte) 0, entry);
            GameUtils.writeByte((byte) 0, entry);
            writeShort((short) 0, entry);
            writeShort((short) 0, entry);
            if (playerEnabled)
            {
                GameUtils.writeByte((byte) 1, entry);
            }
            else
            {
                GameUtils.writeByte((byte) 0, entry);
            }
            GameUtils.putShort(paletteMode, entry);
            GameUtils.putShort(status, entry);
            toggleFlag(true, entry);
        }
        else
        {
            RecordEntry entry = GameUtils.getEntry(1, cursor);
            if (entry.enabled)
            {
                selector.selection = combineReads(entry);
            }

            entry = GameUtils.getEntry(0, cursor);
            if (entry.enabled)
            {
                boolean enabled = GameUtils.readByte(entry) == 1;
                // The read side skips volume and the zero fields and restores only the two flags,
                // the palette mode and the status.
                GameUtils.readWord(entry);
                GameUtils.readByte(entry);
                GameUtils.readByte(entry);
                GameUtils.readWord(entry);
                GameUtils.readWord(entry);
                boolean playerEnabled = GameUtils.readByte(entry) == 1;
                int savedMode = combineReads(entry);
                int status = combineReads(entry);
                setEnabledFlag(enabled, game.root.world.settings);
                GameUtils.setPlayerEnabled(playerEnabled, getSettings());
                setMode((short) savedMode, palette);
                game.root.world.status.value = (short) status;
            }
        }
    }

    /**
     * Makes the entity for a screen id: some ids get a holder widget with a fresh Anchor, others a
     * visual, and ids not listed here go to GameUtils.createEntity. Most second constructor
     * arguments are node ids that getChildIds lists.
     */
    public static Entity createEntity(int id,
                                      Context context)
    {
        Entity visual = null;
        Holder holder = null;
        Battle battle = game.root.world.battle;

        switch (id)
        {
            case 3:
            {
                visual = new Room(11, 491535, 37, 38, 0, 7, -93, 6);

                break;
            }

            case 4:
            {
                visual = new Room(12, 491535, 39, 40, 0, 7, -93, 6);

                break;
            }

            case 5:
            {
                visual = new Room(13, 491535, 41, 42, 0, 7, -93, 6);

                break;
            }

            case -10:
            {
                Actor widget = new Banner(20, 458766);
                holder = widget;
                widget.anchor = new Anchor();

                break;
            }

            case -6:
            {
                visual = new Barrier(6, 524304, -80, -81, 41);

                break;
            }

            case -5:
            case -4:
            {
                Actor widget = new Bar(
                    id == -5 ? 15 : 7, 294921);
                holder = widget;
                widget.anchor = new Anchor();

                break;
            }

            case -13:
            {
                visual = new Flare(9, 393228);

                break;
            }

            case -8:
            {
                Actor widget = new Gauge(8, 327690);
                holder = widget;
                widget.anchor = new Anchor();

                break;
            }

            case -12:
            {
                visual = new Icon(10, 360459);
                ((Actor) visual).anchor = new Anchor();

                break;
            }

            case 14:
            {
                // Screen 14 resets the battle and puts it in state 2 before making its window.
                GameUtils.reset(battle);
                battle.state = 2;
                battle.pending = false;
                visual = new Window(18, 622611);
                ((Actor) visual).anchor = new Anchor();

                break;
            }

            case 24:
            {
                // Screen 24 loads its config and sets the current holder's state to 1 before
                // making the same portal as screen 2.
                ConfigBlock config = context.config;
                GameUtils.loadConfig(config);
                ((Holder) getCurrent(config)).state = 1;
                visual = new Portal(16, 589842);
                ((Actor) visual).anchor = new Anchor();

                break;
            }

            case 2:
            {
                visual = new Portal(16, 589842);
                ((Actor) visual).anchor = new Anchor();

                break;
            }

            case -7:
            {
                visual = new Sound(4, 229383, 3000);

                break;
            }

            case -11:
            {
                visual = new Dialog(14, 425997);
                ((Actor) visual).anchor = new Anchor();

                break;
            }

            case -9:
            {
                visual = new Tooltip(31, 557073);

                break;
            }

            case -2:
            {
                visual = new Ticker(3, 262152, 3000);

                break;
            }

            case 23:
            {
                visual = new Ticker(2, 655380, 3000);

                break;
            }

            case -29:
            {
                visual = new Effect(30, 524304, -30, -31, 14);

                break;
            }

            case -28:
            {
                visual = new Effect(29, 524304, 24, -93, 12);

                break;
            }

            case -27:
            {
                visual = new Effect(28, 524304, -98, -93, 13);

                break;
            }

            case -16:
            {
                visual = new Effect(27, 524304, -97, 2, 11);

                break;
            }

            case -15:
            {
                // Screen -15 passes 9 in battle mode 1 and 10 otherwise.
                visual = new Effect(26, 524304, -96, -93, battle.mode == 1 ? 9 : 10);

                break;
            }

            case -14:
            {
                visual = new Effect(25, 524304, -92, -93, 8);

                break;
            }

            default:
            {
                break;
            }
        }

        Entity entity = null;

        // A holder takes priority over a visual.
        if (holder != null)
        {
            entity = holder;
        }
        else
        {
            // ids not handled here are created by the shared factory
            if (visual == null)
            {
                entity = GameUtils.createEntity(id, context);
            }
            else
            {
                entity = visual;
            }
        }

        return entity;
    }

    /**
     * Opens (vis true) or closes the battle dialog. Opening grows renderer element 6 by 80 per
     * call up to 320 by 320, with stage 1 while growing and 2 once full. Closing an opened dialog
     * sets stage -1 and rebuilds the HUD hidden instead of touching the dialog elements.
     */
    public static void updateWidget(boolean vis, Input input)
    {
        if (vis)
        {
            if (input.stage < 2)
            {
                input.stage = 1;
                Battle current = game.root.world.battle;
                Actor renderer = (Actor) fetchElement(6, getDialogLayer(current));

                // A running battle is deactivated while the dialog opens.
                if (current.running)
                {
                    setBattleActive(false, current);
                }

                short width = renderer.width;
                short targetWidth = width;
                short height = renderer.height;
                short targetHeight = height;

                if (width == 320 && height == 320)
                {
                    input.stage = 2;
                }
                else
                {
                    // Example: 160 by 240 grows to 240 by 320, then to 320 by 320, and the call
                    // after that sets stage 2.
                    if (width < 320)
                    {
                        targetWidth = (short) (width + 80);

                        if (targetWidth > 320)
                        {
                            targetWidth = 320;
                        }
                    }

                    if (height < 320)
                    {
                        targetHeight = (short) (height + 80);

                        if (targetHeight > 320)
                        {
                            targetHeight = 320;
                        }
                    }

                    GameUtils.setSize(targetWidth, targetHeight, renderer);
                }
            }
        }
        else if (input.stage != 0)
        {
            input.stage = -1;
            refreshInput(false, input);

            return;
        }

        Battle battle = game.root.world.battle;
        Layer context = getDialogLayer(battle);
        Layer layer = GameUtils.getLayer(battle);
        // Elements 7, 8 and 10 are the three message kinds; all start hidden and messageType picks
        // the one that follows vis. Element 4 is shown on every pass.
        Actor dialog = (Actor) fetchElement(7, context);
        GameUtils.setVisible(false, dialog);
        Actor panel = (Actor) fetchElement(8, context);
        GameUtils.setVisible(false, panel);
        Actor frame = (Actor) fetchElement(4, context);
        GameUtils.setVisible(true, frame);
        Actor notice = (Actor) fetchElement(10, context);
        Actor mask = (Actor) fetchElement(238, layer);
        boolean hidden;

        if (!vis)
        {
            hidden = true;
        }
        else
        {
            hidden = false;
        }

        // Mask 238 is the reverse of vis: shown when the dialog closes, hidden when it opens.
        GameUtils.setVisible(hidden, mask);
        GameUtils.setVisible(false, notice);

        if (input.messageType == 0)
        {
            GameUtils.setVisible(vis, dialog);
        }
        else if (input.messageType == 1)
        {
            GameUtils.setVisible(vis, panel);
        }
        else if (input.messageType == 2)
        {
            GameUtils.setVisible(vis, notice);
            Battle current = game.root.world.battle;
            byte state = current.state;
            Handler player = current.players[current.currentPlayer];

            // For a notice in state 23 while the current player is inactive, the frame is hidden
            // as well.
            if (state == 23 && !player.active)
            {
                GameUtils.setVisible(false, frame);
            }
        }

        Actor cover = (Actor) fetchElement(241, layer);

        // Cover 241 stays hidden for an active player; otherwise it follows the mask.
        if (battle.players[battle.currentPlayer].active)
        {
            GameUtils.setVisible(false, cover);
        }
        else
        {
            if (!vis)
            {
                hidden = true;
            }
            else
            {
                hidden = false;
            }

            GameUtils.setVisible(hidden, cover);
        }
    }

    /**
     * Push true pushes values from owner to linked; push false copies linked's state into owner's
     * attributes 4 and 5. Link 1 is position, 2 and 3 are size, 4 is the rect and 5 is visibility.
     */
    public static void copyLink(int link, boolean push, Actor owner, Actor linked)
    {
        if (push)
        {
            short valueX = 0;
            short valueY = 0;

            switch (link)
            {
                case 1:
                case 2:
                case 3:
                {
                    short combined;
                    // The size is attribute 0 or 1, plus attribute 4 or 5 when owner.mode is
                    // nonzero.
                    int base = owner.attributes[0];

                    if (owner.mode != 0)
                    {
                        combined = (short) (base + owner.attributes[4]);
                    }
                    else
                    {
                        combined = (short) base;
                    }

                    valueX = combined;
                    valueY = owner.mode != 0 ? (short) (owner.attributes[1] +
                                                     owner.attributes[5]) : (short) owner.attributes[1];

                    break;
                }
            }

            switch (link)
            {
                case 1:
                {
                    setPosition(valueX, valueY, linked);

                    break;
                }

                case 2:
                {
                    GameUtils.setSize(valueX, valueY, linked);

                    break;
                }

                case 3:
                {
                    // Keeps linked's centre and resizes it; for example, x = 10, width = 100 and
                    // valueX = 60 give x = 10 + 50 - 30 = 30.
                    setBounds(
                        (short) (linked.x + (linked.width >> 1) - (valueX >> 1)),
                        (short) (linked.y + (linked.height >> 1) - (valueY >> 1)),
                        valueX, valueY, linked);

                    break;
                }

                case 4:
                {
                    // With a nonzero mode getBounds adds attributes 4 to 7 to attributes 0 to 3.
                    short[] rect = getBounds(owner);
                    setBounds(rect[0], rect[1], rect[2], rect[3], linked);

                    break;
                }

                case 5:
                {
                    boolean visible;
                    int base = owner.attributes[0];
                    int value = owner.mode != 0 ? base + owner.attributes[4] :
                                base;

                    // Visibility comes from the low bit of the value, so odd values show linked.
                    if ((value & 1) != 0)
                    {
                        visible = true;
                    }
                    else
                    {
                        visible = false;
                    }

                    GameUtils.setVisible(visible, linked);
                }
            }
        }
        else
        {
            switch (link)
            {
                case 1:
                {
                    // Pulling stores linked's values in attributes 4 and 5, the offsets that
                    // pushing adds when mode is nonzero.
                    owner.attributes[4] = linked.x;
                    owner.attributes[5] = linked.y;

                    break;
                }

                case 2:
                case 3:
                {
                    owner.attributes[4] = linked.width;
                    owner.attributes[5] = linked.height;

                    break;
                }

                case 4:
                {
                    GameUtils.storeRect(
                        linked.x,
                        linked.y,
                        linked.width,
                        linked.height,
                        owner);

                    break;
                }

                case 5:
                {
                    int[] attributes = owner.attributes;

                    if (linked.enabled)
                    {
                        attributes[4] = 1;
                    }
                    else
                    {
                        attributes[4] = 0;
                    }
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Moves a list's selection by dir, 1 forward and anything else back. A type 5 list steps its
     * selectedIndex; other lists scroll their container to the next enabled child beyond the
     * visible edge.
     */
    public static void cycleSelection(int dir, boolean useSelect,
                                      Actor list)
    {
        if (list.type != 5)
        {
            int target = -1;
            short[] offset = new short[2];
            Actor[] children = list.children;
            int index;

            if (dir == 1)
            {
                // Forward takes the first enabled child whose measured offset along the list's
                // axis is positive; backward takes the last one whose offset is negative.
                for (index = 0; index < list.childCount; ++index)
                {
                    GameUtils.measureOffset(offset, children[index], true,
                                            list.container);

                    if ((list.vertical && offset[1] > 0) ||
                            (!list.vertical && offset[0] > 0))
                    {
                        if (children[index].enabled)
                        {
                            target = index;

                            break;
                        }
                    }
                }
            }
            else
            {
                for (index = list.childCount - 1; index >= 0; --index)
                {
                    GameUtils.measureOffset(offset, children[index], false,
                                            list.container);

                    if ((list.vertical && offset[1] < 0) ||
                            (!list.vertical && offset[0] < 0))
                    {
                        if (children[index].enabled)
                        {
                            target = index;

                            break;
                        }
                    }
                }
            }

            if (target >= 0)
            {
                if (children[target] instanceof Actor &&
                        GameUtils.isType(children[target].type, (byte) 13))
                {
                    // A type 13 child scrolls the container by dir times its current frame; any
                    // other child is scrolled into view.
                    offsetBy((short) 0,
                           (short) (dir *
                                    getFrameIndex(
                                        children[target])),
                           list.container);
                }
                else
                {
                    Actor container = list.container;
                    Actor child = children[target];
                    boolean forward;

                    if (dir == 1)
                    {
                        forward = true;
                    }
                    else
                    {
                        forward = false;
                    }

                    scrollIntoView(child, forward,
                                    container);
                }

                // After scrolling the offset is clamped to the content, the arrows are updated and
                // -111 is posted to the list.
                applyConstraints(list);
                GameUtils.sendEvent(list, -111, 0,
                                     list);
            }
        }
        else
        {
            int start = list.selectedIndex;
            int index = list.selectedIndex;
            int count = list.childCount;
            boolean wraps;

            // Mode bit 2 lets the index wrap round; mode bit 1 skips unselectable children.
            if ((list.mode & 2) != 0)
            {
                wraps = true;
            }
            else
            {
                wraps = false;
            }

            boolean skipUnselectable;

            if ((list.mode & 1) != 0)
            {
                skipUnselectable = true;
            }
            else
            {
                skipUnselectable = false;
            }

            do
            {
                index += dir;
                int unwrapped = index;

                // Example: 4 children, index 3, dir 1: the index wraps to 0. Without wrapping it
                // goes back to 3 and the loop stops, or falls back to selectedIndex if that end
                // child cannot be selected.
                if (index < 0)
                {
                    index = count - 1;
                }

                if (index >= count)
                {
                    index = 0;
                }

                // With wrapping the search stops when it comes back to the start, so a list with
                // no selectable child still ends the loop.
                if (wraps)
                {
                    if (index == start)
                    {
                        break;
                    }
                }
                else if (index != unwrapped)
                {
                    index = unwrapped - dir;

                    if (skipUnselectable && !list.children[index].selectable)
                    {
                        index = list.selectedIndex;
                    }

                    break;
                }
            }
            // Without skipUnselectable the loop body runs once.
            while (skipUnselectable &&
                       !list.children[index].selectable);

            if (useSelect)
            {
                // savedIndex is restored first, so select starts its change from it.
                if (list.savedIndex != list.selectedIndex)
                {
                    list.selectedIndex = list.savedIndex;
                }

                GameUtils.select(index, true, true, false, list);
            }
            else
            {
                list.selectedIndex = index;
            }
        }
    }

    /**
     * Acts only when the activated flag changes. Activation refreshes the actor and copies its
     * scaled size into extent; for actors not of type 2 it also applies the settings, stops
     * sounds, clears resumed and sends -94. Deactivation may restart music track 2.
     */
    public static void setActivated(boolean activated, Actor inActor)
    {
        if (inActor.activated != activated)
        {
            inActor.activated = activated;

            if (activated)
            {
                GameUtils.refresh(inActor);
                short[] extent = inActor.extent;
                short[] scaled = GameUtils.scaleSize(inActor.width, inActor.height);
                extent[0] = scaled[0];
                extent[1] = scaled[1];

                if (inActor.type != 2)
                {
                    GameUtils.refresh(inActor);
                    GameUtils.applySettings(inActor.world.settings);
                    stopSounds(inActor.world.settings);
                    inActor.world.battle.resumed = false;
                    inActor.world.dispatcher.send(-94);
                }
            }
            else if (inActor.type != 2)
            {
                Entity entity = getEntity(inActor.world.currentId);

                // Music comes back only when sound is on, it was not already resumed, and the
                // current screen's entity exists, has flag 2 and is not of kind 5, 6, 7, 14 or 24.
                if (!isReady() ||
                        inActor.world.battle.resumed || entity == null ||
                        !hasFlag(2, entity) ||
                        entity.kind == 5 || entity.kind == 6 ||
                        entity.kind == 24 || entity.kind == 7 ||
                        entity.kind == 14)
                {
                    return;
                }

                if (GameUtils.canPlay(inActor.world.settings.track))
                {
                    inActor.world.battle.resumed = true;
                    GameUtils.startTrack(2, true,
                                         inActor.world.settings);
                }
            }
        }
    }

    /**
     * Places or hides the six link markers of cell cellId. otherOwner selects links whose owner
     * differs from the cell's own; otherwise it selects links with the same owner.
     */
    public static void layoutActor(int cellId, boolean otherOwner,
                                   boolean show, MapView map)
    {
        int owner = getOwner(map.cells[cellId]);
        Layer scene = GameUtils.getMapLayer(game.root.world.battle);
        map.showLinks = show;
        // Per cell, element 86 + cellId holds an x and y pair per slot and element 128 + cellId a
        // frame per slot; the frame picks the marker sprite at element 22 + frame.
        Buffer positions = (Buffer) fetchElement(86 + cellId, scene);
        Buffer frames = (Buffer) fetchElement(128 + cellId, scene);
        // Resets the bob to offset 1 and step 1, the start of stepActor's cycle.
        map.offset = 1;
        map.step = 1;
        int shift;

        for (int slot = 0; slot < 6; ++slot)
        {
            int direction = map.directions[slot];
            int linked = map.cells[cellId].links[slot];
            // A negative link or an empty node uses the cell's own owner, and the marker stays
            // hidden because of the check below.
            int linkedOwner = linked < 0 ? owner :
                               (map.cells[linked] != null ? getOwner(map.cells[linked]) : owner);
            boolean matches;

            if (otherOwner)
            {
                if (owner != linkedOwner)
                {
                    matches = true;
                }
                else
                {
                    matches = false;
                }
            }
            else if (owner == linkedOwner)
            {
                matches = true;
            }
            else
            {
                matches = false;
            }

            if (show && linked >= 0 &&
                    map.cells[linked] != null && matches)
            {
                shift = 0;

                // shift moves markers sideways by map.shift in the sign of map.direction, and not
                // at all when it is 0.
                if (map.direction < 0)
                {
                    shift = -map.shift;
                }
                else if (map.direction > 0)
                {
                    shift = map.shift;
                }

                // The marker is placed relative to the view centre, plus the shift in the
                // direction of map.direction, and then bobbed like stepActor.
                short baseX =
                    (short) (map.view.width / 2 - (map.posX -
                                                 positions.intData[slot *
                                                                  2]) + shift);
                // Example: view 240 wide, posX 500 and a link position at x 460 give baseX = 120 -
                // 40 = 80.
                short baseY =
                    (short) (map.view.height / 2 - (map.posY -
                                                  positions.intData[slot * 2 + 1]));
                short frame = (short) frames.intData[slot];
                Bounds sprite =
                    (Bounds) fetchElement(22 +
                                              frame, scene);
                setSprite(sprite, map.markers[slot]);
                short dx = map.offset;
                short dy = map.offset;

                if (direction == 1 || direction == 5)
                {
                    dx = 0;
                }

                if (direction == 3 || direction == 7)
                {
                    dy = 0;
                }

                if (direction == 0 || direction == 1 || direction == 2)
                {
                    dy *= -1;
                }

                if (direction == 0 || direction == 6 || direction == 7)
                {
                    dx *= -1;
                }

                setPosition((short) (baseX +
                        dx), (short) (baseY +
                        dy), map.markers[slot]);
                GameUtils.setVisible(true,
                                     map.markers[slot]);
                // The slot's direction takes the marker frame, and stepActor reads it as the bob
                // direction.
                map.directions[slot] = frame;
            }
            else
            {
                GameUtils.setVisible(false,
                                     map.markers[slot]);
            }
        }
    }

   // Repeats a source region of the image across the given area, clipped to the target's clip rectangle.
   public static void drawTiled(Bounds image, short stepX, short stepY, short offsetX, short offsetY, short srcX, short srcY, short srcWidth, short srcHeight,
         short x, short y, short width, short height, Bounds target) {
      // Coordinates are relative to the target's origin; the area is first clipped to the target's
      // clip rectangle in absolute space.
      short originX = target.originX;
      short originY = target.originY;
      short left = (short)(x + originX);
      short top = (short)(y + originY);
      int clipRight = target.clipX + target.clipWidth;
      int right = left + width;
      int clipBottom = target.clipY + target.clipHeight;
      int bottom = top + height;
      if(target.clipX > left) {
         left = target.clipX;
      }
      if(target.clipY > top) {
         top = target.clipY;
      }
      if(clipRight < right) {
         right = clipRight;
      }
      if(clipBottom < bottom) {
         bottom = clipBottom;
      }
      short visibleWidth = (short)(right - left);
      short visibleHeight = (short)(bottom - top);
      // Nothing is drawn when the clipped area is empty on either axis.
      if(visibleWidth > 0) {
         if(visibleHeight <= 0) {
            return;
         }
         int startX = left - originX;
         int endX = startX + visibleWidth;
         int rowY = top - originY;
         int endY = rowY + visibleHeight;
         int rowStep;
         for(; rowY < endY; rowY += rowStep) {
            // phaseY is how far rowY lies into its tile of height stepY; the clip never starts
            // before y, so it is not negative. Each row step ends at the next tile edge or at the
            // area's end.
            int phaseY = (rowY - y) % stepY;
            int rowEnd;
            if(stepY < (rowEnd = endY - rowY + phaseY)) {
               rowEnd = stepY;
            }
            int rowLimit = rowEnd;
            rowStep = rowEnd - phaseY;
            int padY;
            if((padY = offsetY - phaseY) < 0) {
               padY = 0;
            }
            int destOffsetY = padY;
            int skipY;
            if((skipY = phaseY - offsetY) < 0) {
               skipY = 0;
            }
            int srcOffsetY = skipY;
            int drawEndY;
            if(srcHeight < (drawEndY = rowLimit - offsetY)) {
               drawEndY = srcHeight;
            }
            int drawHeight;
            if((drawHeight = drawEndY - srcOffsetY) < 0) {
               drawHeight = 0;
            }
            int rowHeight = drawHeight;
            int colStep;
            for(int colX = startX; colX < endX; colX += colStep) {
               int phaseX = (colX - x) % stepX;
               int colEnd;
               if(stepX < (colEnd = endX - colX + phaseX)) {
                  colEnd = stepX;
               }
               int colLimit = colEnd;
               colStep = colEnd - phaseX;
               int padX;
               // Within a tile the source starts offsetX in; padX is the space before it and skipX
               // the part of it already passed. Example: step 16, offset 2, width 10, tile at 0,
               // clip from 5: the first cell draws 7 source columns from srcX + 3 at 5, the next
               // draws all 10 at 18.
               if((padX = offsetX - phaseX) < 0) {
                  padX = 0;
               }
               int skipX;
               if((skipX = phaseX - offsetX) < 0) {
                  skipX = 0;
               }
               int drawEndX;
               if(srcWidth < (drawEndX = colLimit - offsetX)) {
                  drawEndX = srcWidth;
               }
               int drawWidth;
               if((drawWidth = drawEndX - skipX) < 0) {
                  drawWidth = 0;
               }
               // tiling stays set on the target for every region drawn and is cleared after the
               // last row.
               target.tiling = true;
               GameUtils.drawRegion(image, (short)(colX + padX), (short)(rowY + destOffsetY), (short)(srcX + skipX), (short)(srcY + srcOffsetY),
                     (short)drawWidth, (short)rowHeight, false, false, target);
            }
         }
         target.tiling = false;
      }
   }

   // Writes dirty entries to the record store when saving, or reads them back when loading.
   private static boolean syncRecords(int save, Cursor records) {
      // Saving writes only when at least one entry is dirty, and then rewrites every entry.
      if(save != 0) {
         int index = 0;
         int anyDirty;
         while(true) {
            if(index >= records.count) {
               anyDirty = 0;
               break;
            }
            if(records.entries[index].dirty) {
               anyDirty = 1;
               break;
            }
            index++;
         }
         if(anyDirty != 0) {
            // Layout: a 4-byte marker, a 4-byte version one higher than the last, then per entry a
            // 4-byte enabled flag and its data; recordSize gives the total, 8 plus 4 and the
            // length per entry, so entries of 10 and 6 bytes need 32.
            RecordStream stream = new RecordStream(records.storeName, (byte)1, recordSize(records));
            writeInt(271302656, stream);
            int version = records.version + 1;
            records.version = version;
            writeInt(version, stream);
            for(int i = 0; i < records.count; i++) {
               RecordEntry entry = records.entries[i];
               entry.offset = 0;
               int enabledFlag;
               if(entry.enabled) {
                  enabledFlag = 1;
               } else {
                  enabledFlag = 0;
               }
               writeInt(enabledFlag, stream);
               writeBytes(entry.data, entry.length, stream);
               entry.dirty = false;
            }
            GameUtils.close(stream);
         }
         return true;
      }
      Buffer storeName = records.storeName;
      RecordStore store = null;
      int exists = 1;
      try {
         // The store is opened without creating it only to learn whether it exists; any failure
         // counts as missing and nothing is read.
         store = RecordStore.openRecordStore(GameUtils.getStoreName(storeName), false);
      } catch (Exception ex) {
         exists = 0;
      }
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception ex) {
         exists = 0;
      }
      if(exists != 0) {
         RecordStream stream = new RecordStream(records.storeName, (byte)0, recordSize(records));
         // Entries are emptied first, so a stream that did not load or has a different marker
         // leaves every entry empty.
         resetAll(records);
         if(stream.loaded && GameUtils.readInt(stream) == 271302656) {
            records.version = GameUtils.readInt(stream);
            for(int i = 0; i < records.count; i++) {
               RecordEntry entry = records.entries[i];
               entry.offset = 0;
               boolean entryEnabled;
               if(GameUtils.readInt(stream) == 1) {
                  entryEnabled = true;
               } else {
                  entryEnabled = false;
               }
               // toggleFlag also marks the entry dirty; the line after clears that, since the
               // entry now matches the store.
               toggleFlag(entryEnabled, entry);
               byte[] source = stream.bytes;
               int position = stream.pos;
               byte[] destination = entry.data;
               int length = entry.length;
               System.arraycopy(source, position, destination, 0, length);
               stream.pos += length;
               entry.dirty = false;
            }
         }
         GameUtils.close(stream);
      }
      // Both the save and the load path return true.
      return true;
   }

   /**
    * Puts text into a scrolling panel: child 0 is the content and child 1 holds the previous and
    * next arrows. When the text has more lines than fit, the content shrinks to whole lines above
    * the arrows.
    */
   public static void layoutTextPanel(Actor panel, Buffer text) {
      Actor content = GameUtils.getChild(0, panel);
      Actor arrows = GameUtils.getChild(1, panel);
      Actor prev = GameUtils.getChild(0, arrows);
      Actor next = GameUtils.getChild(1, arrows);
      short panelWidth = panel.width;
      short panelHeight = panel.height;
      int contentHeight = panelHeight;
      short arrowsHeight = arrows.height;
      panel.nextButton = next;
      panel.prevButton = prev;
      panel.content = content;
      Actor label = panel.children[0];
      setParent(content, label);
      GameUtils.setText(text, label);
      GameUtils.setSize(panelWidth, panelHeight, label);
      byte lineHeight = label.font.keyTable.metrics[1];
      // Text does not fit: shrink the content to whole lines and show the arrows below it.
      if(label.lineCount > panelHeight / lineHeight) {
         // Example: panel 100 high, line height 12, arrows 20, 10 lines: 10 is more than 8, so the
         // content becomes 12 * (80 / 12) = 72 high and the arrows sit at y 80.
         contentHeight = lineHeight * ((panelHeight - arrowsHeight) / lineHeight);
         setPosition(arrows.x, (short)(panelHeight - arrowsHeight), arrows);
      }
      GameUtils.setSize(panelWidth, (short)contentHeight, content);
      GameUtils.layoutChildren(panel);
   }

   /**
    * Enables the previous and next buttons of a list. Scrolling lists (kind not 5) compare link
    * offsets of the content; kind 5 lists compare the selection with the first and last visible
    * child, and flag 2 keeps both buttons enabled.
    */
   public static void updateScrollArrows(Actor list) {
      if(list.kind != 5) {
         if(list.nextButton != null && list.childCount > 0) {
            short[] offsets = new short[2];
            Actor content = list.content;
            GameUtils.setLinkValues(offsets, GameUtils.getLinkIndex(list), false, content);
            Actor prev = list.prevButton;
            boolean canGoBack;
            // A negative offset means there is content before the view; a positive offset for the
            // last visible child means there is more after it.
            if(offsets[1] < 0) {
               canGoBack = true;
            } else {
               canGoBack = false;
            }
            GameUtils.setEnabled(canGoBack, prev);
            Actor lastContent = list.content;
            GameUtils.setLinkValues(offsets, findTopSibling(list), true, lastContent);
            Actor next = list.nextButton;
            boolean canGoForward;
            if(offsets[1] > 0) {
               canGoForward = true;
            } else {
               canGoForward = false;
            }
            GameUtils.setEnabled(canGoForward, next);
         }
         return;
      }
      if(list.nextButton != null) {
         int locked;
         if((list.flags & 2) != 0) {
            locked = 1;
         } else {
            locked = 0;
         }
         if(locked == 0) {
            int selected = list.selectedIndex;
            int lastIndex = list.childCount - 1;
            int lastVisible = -1;
            int firstVisible = -1;
            for(int i = 0; i < list.childCount; i++) {
               // firstVisible scans from the start and lastVisible from the end in the same pass;
               // the OR test below stays -1 while either is still -1, since -1 has every bit set.
               if(firstVisible == -1 && list.children[i].visible) {
                  firstVisible = i;
               }
               if(lastVisible == -1 && list.children[lastIndex - i].visible) {
                  lastVisible = lastIndex - i;
               }
               // Stop once both ends have been found.
               if((firstVisible | lastVisible) != -1) {
                  break;
               }
            }
            Actor next = list.nextButton;
            boolean canGoForward;
            if(selected < lastVisible) {
               canGoForward = true;
            } else {
               canGoForward = false;
            }
            GameUtils.setEnabled(canGoForward, next);
            Actor prev = list.prevButton;
            boolean canGoBack;
            if(selected > firstVisible) {
               canGoBack = true;
            } else {
               canGoBack = false;
            }
            GameUtils.setEnabled(canGoBack, prev);
            return;
         }
         GameUtils.setEnabled(true, list.nextButton);
         GameUtils.setEnabled(true, list.prevButton);
      }
   }

   /**
    * Loads a layer from its scope's payload in steps kept in loader.state: 1 seeks to the layer's
    * offset and reads a flag that gives state 2 or 3, 3 skips records and allocates the object
    * tables, 4 reads every object, and 6 means loaded, which hasValidRef tests. This method does
    * nothing further for state 2.
    */
   public static void loadResource(Layer loader) {
      Scope scope = loader.scope;
      loadTable(scope);
      ChunkedStream payload = scope.payload;
      if(loader.state == 1) {
         seek(scope.offsets[loader.sourceIndex], payload);
      }
      loader.stream = payload;
      if(loader.state == 1) {
         int nextState;
         if(GameUtils.readFlag(loader.stream) != 0) {
            nextState = 2;
         } else {
            nextState = 3;
         }
         loader.state = (byte)nextState;
      }
      int objectCount = 0;
      if(loader.state == 3) {
         // Leading records are read and dropped; then come the object count and the count of
         // temporary slots, which are freed once loading ends.
         int skipCount = GameUtils.readCount(loader.stream);
         for(int i = 0; i < skipCount; i++) {
            GameUtils.readRecord(loader);
         }
         int count = GameUtils.readCount(loader.stream);
         objectCount = count;
         loader.objectCount = count;
         loader.objects = new Object[count];
         loader.tempCount = GameUtils.readCount(loader.stream);
         loader.temps = new Object[loader.tempCount];
         loader.readPos = 0;
         loader.loadedCount = 0;
         loader.state = 4;
      }
      if(loader.state == 4) {
         while(loader.loadedCount < objectCount) {
            loader.objects[loader.loadedCount] = GameUtils.readValue((byte)0, true, true, loader);
            loader.loadedCount++;
         }
         loader.progress = 0;
         loader.temps = null;
         loader.state = 6;
      }
      loader.stream = null;
      if(forceGc) {
         Runtime.getRuntime().gc();
      }
   }

   // Marks every cell connected to the start cell through cells of the same owner; returns whether the target was reached.
   public static boolean markConnected(int target, boolean mark, Cell start) {
      Battle battle = game.root.world.battle;
      // Breadth-first search from start's neighbours through cells owned by start's owner; visited
      // doubles as the queue and holds at most the 42 cells. clearSelection passes the start cell
      // itself as target to unmark its region.
      int owner = battle.owners[start.id];
      int[] visited = new int[42];
      int visitedCount = 0;
      boolean found = false;
      for(int i = 0; i < start.neighborCount; i++) {
         int seen = 0;
         int neighbor = start.links[i];
         if(GameUtils.getCell(neighbor, start.cells) != null && battle.owners[neighbor] == owner) {
            // A neighbour of start equal to target counts only when it has the owner; a cell
            // deeper in the search counts target as reached whatever target's owner.
            if(neighbor == target) {
               found = true;
            }
            int seenIndex = 0;
            int match;
            // Linear scan of the cells already seen, stopping at the first match.
            for(; seenIndex < visitedCount && seen == 0; seen = match, seenIndex++) {
               if(visited[seenIndex] == neighbor) {
                  match = 1;
               } else {
                  match = 0;
               }
            }
            if(seen == 0) {
               int queueIndex = visitedCount;
               visited[visitedCount++] = neighbor;
               GameUtils.getCell(neighbor, start.cells).marked = mark;
               while(queueIndex < visitedCount) {
                  Cell cell = GameUtils.getCell(visited[queueIndex++], start.cells);
                  for(int k = 0; k < cell.neighborCount; k++) {
                     int next = cell.links[k];
                     if(GameUtils.getCell(next, start.cells) != null) {
                        if(next == target) {
                           found = true;
                        }
                        if(battle.owners[next] == owner) {
                           int known = 0;
                           for(int knownIndex = 0; knownIndex < visitedCount && known == 0; knownIndex++) {
                              if(visited[knownIndex] == next) {
                                 known = 1;
                              } else {
                                 known = 0;
                              }
                           }
                           if(known == 0) {
                              visited[visitedCount++] = next;
                              GameUtils.getCell(next, start.cells).marked = mark;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return found;
   }

   /**
    * Reads a scroll panel after its base actor data: the two buttons, the content, the loop and
    * paging flags, then childCount children into an array of the stored capacity, and lays it out.
    */
   public static void readScrollPanel(Layer loader, Actor panel) {
      GameUtils.readActor(loader, panel);
      panel.nextButton = (Actor)GameUtils.readValue((byte)97, true, false, loader);
      panel.prevButton = (Actor)GameUtils.readValue((byte)97, true, false, loader);
      panel.content = (Actor)GameUtils.readValue((byte)68, true, false, loader);
      boolean loops;
      if(GameUtils.readFlag(loader.stream) != 0) {
         loops = true;
      } else {
         loops = false;
      }
      panel.loops = loops;
      boolean paged;
      if(GameUtils.readFlag(loader.stream) != 0) {
         paged = true;
      } else {
         paged = false;
      }
      panel.paged = paged;
      panel.childCount = GameUtils.readCount(loader.stream);
      panel.capacity = GameUtils.readCount(loader.stream);
      panel.children = new Actor[panel.capacity];
      for(int i = 0; i < panel.childCount; i++) {
         Actor child = (Actor)GameUtils.readValue((byte)-59, true, false, loader);
         panel.children[i] = child;
      }
      GameUtils.layoutChildren(panel);
   }

   /**
    * Matches the trimmed MG_Impl application property against four variant names and returns the
    * index of the first equal one; no match gives 0, the same as variant 0.
    */
   public static int detectImplementation(TextMatcher matcher) {
      Buffer impl = new Buffer(getAppProperty(fromString("MG_Impl")), 0);
      new Buffer(getAppProperty(fromString("MG_Impl")), 0);
      int length = GameUtils.length(impl.chars);
      int start = 0;
      int end = length - 1;
      // Trim spaces, tabs and line breaks from both ends.
      for(; start < length; start++) {
         short ch = impl.chars[start];
         if(ch != 32 && ch != 9 && ch != 10 && ch != 13) {
            break;
         }
      }
      for(; end > start; end--) {
         short ch = impl.chars[end];
         if(ch != 32 && ch != 9 && ch != 10 && ch != 13) {
            break;
         }
      }
      // Copies the trimmed part back into impl only when something was cut; two spaces before and
      // a line feed after leave just the middle.
      if(start > 0 || end < length - 1) {
         copyInto(substring(start, end - start + 1, impl), impl);
      }
      GameUtils.commitText(impl);
      if(contentEquals(matcher.variant0, impl)) {
         return 0;
      }
      if(contentEquals(matcher.variant1, impl)) {
         return 1;
      }
      if(contentEquals(matcher.variant2, impl)) {
         return 2;
      }
      if(contentEquals(matcher.variant3, impl)) {
         return 3;
      }
      return 0;
   }

   /**
    * Sets the mode and, for a nonzero mode, fills the product and licensed lists once each. If no
    * product equals a licensed name the mode goes back to 0.
    */
   public static void setProductMode(int mode, ProductHolder holder) {
      holder.mode = mode;
      if(holder.mode != 0) {
         if(holder.products == null) {
            // MG_PRODUCTS is a comma list; an empty property gives no products.
            Buffer list = new Buffer(getAppProperty(fromString("MG_PRODUCTS")), 0);
            int count = 0;
            if(isNonEmpty(list)) {
               Buffer separator = new Buffer(fromString(","), 0);
               Tokenizer tokenizer = new Tokenizer(list, separator);
               count = GameUtils.countTokens(tokenizer);
               holder.products = GameUtils.splitTokens(tokenizer, count, holder);
            }
            // Mode 2 keeps only products that pass the holder's filter or equal the MIDlet's own
            // name; the kept ones move to the front of a new array and count shrinks to match.
            if(holder.mode == 2) {
               Buffer[] kept = new Buffer[count];
               int keptCount = 0;
               for(int i = 0; i < count; i++) {
                  kept[i] = null;
                  Buffer product = holder.products[i];
                  if(!GameUtils.matchesFilter(product, holder) && !matchesProduct(product, holder)) {
                     holder.products[i] = null;
                  } else {
                     kept[keptCount++] = holder.products[i];
                  }
               }
               holder.products = null;
               holder.products = kept;
               count = keptCount;
            }
            holder.productCount = count;
            holder.availableCount = count;
         }
         if(holder.licensed == null) {
            // The licensed names come as a comma list from element 0 of the config layer.
            Buffer licensedList = (Buffer)fetchElement(0, holder.config.layer);
            Buffer separator = new Buffer(fromString(","), 0);
            Tokenizer tokenizer = new Tokenizer(licensedList, separator);
            holder.licensedCount = GameUtils.countTokens(tokenizer);
            holder.licensed = GameUtils.splitTokens(tokenizer, holder.licensedCount, holder);
         }
         int matched;
         // The labelled block ends at the first equal pair with matched 1; running off its end
         // gives 0.
         search: {
            if(holder.productCount > 0) {
               for(int i = 0; i < holder.licensedCount; i++) {
                  Buffer licensedName = holder.licensed[i];
                  for(int k = 0; k < holder.productCount; k++) {
                     if(contentEquals(holder.products[k], licensedName)) {
                        matched = 1;
                        break search;
                     }
                  }
               }
            }
            matched = 0;
         }
         if(matched == 0) {
            holder.mode = 0;
         }
      }
   }

   /**
    * Hands the turn to the next active player and sets up the HUD and reinforcements for them.
    */
   public static void nextTurn(Battle battle) {
      SelectionState selection = battle.selection;
      selection.selectedCell = -1;
      selection.targetCell = -1;
      setBattleActive(false, battle);
      // Skip players that are no longer in the game.
      do {
         // Needs at least one active player for the loop to end; the index wraps from playerCount
         // - 1 back to 0.
         battle.currentPlayer++;
         if(battle.currentPlayer > battle.playerCount - 1) {
            battle.currentPlayer = 0;
         }
      } while(!battle.players[battle.currentPlayer].active);
      Handler player = battle.players[battle.currentPlayer];
      // An automatic player gets its turn planned now, with the AI flag set only in mode 2.
      if(player.automatic) {
         if(battle.mode == 2) {
            battle.selection.aiControlled = true;
         } else {
            battle.selection.aiControlled = false;
         }
         GameUtils.planTurn(battle.view.world, 6, battle.currentPlayer, player.difficulty, battle.selection);
      }
      battle.actionDone = false;
      // The input is cleared before the HUD is rebuilt, and assignInputPlayer adds the
      // reinforcements after that.
      resetInput(battle.view.input);
      Input input = battle.view.input;
      refreshInput(input);
      assignInputPlayer(battle.currentPlayer, input);
      // For a human outside the claim states 4 and 6, pending scrolls on the board start
      // animating.
      if(battle.state != 4 && battle.state != 6 && !player.automatic) {
         MapView map = battle.view.world;
         int pending = GameUtils.pendingCount(map);
         if(pending > 0) {
            map.autoScroll = true;
            map.animating = true;
            GameUtils.applyPending(pending, map);
         }
      }
      GameUtils.refreshBattle(battle);
   }

   // Queues an event packed as four 16-bit values into one long.
   public static void postEvent(short type, short arg1, short arg2, short arg3, risk queue) {
      // A stopped or suspended queue takes only type 6.
      if(!queue.stopped && !queue.suspended || type == 6) {
         switch(type) {
         // Type 5 stops the queue and empties it, then is queued itself. Type 6 first releases the
         // ready resource of the active group's first item.
         case 5:
            queue.stopped = true;
            synchronized(queue.events) {
               queue.eventCount = 0;
               break;
            }
         case 6:
            if(GameUtils.getActiveGroup().active) {
               ItemGroup group = GameUtils.getActiveGroup();
               synchronized(GameUtils.getActiveGroup()) {
                  for(int i = 0; i < 1; i++) {
                     if(GameUtils.isReady(group.items[i].resource)) {
                        GameUtils.flushItem(group.items[i].resource);
                     }
                  }
               }
            }
            break;
         default:
            break;
         }
         int accepted = 1;
         synchronized(queue.events) {
            switch(type) {
            case 1:
               // Capacity per type: type 1 needs fewer than 5 queued events, types 5 and 6 fewer
               // than 8, all others fewer than 6; a full queue drops the event.
               if(queue.eventCount >= 5) {
                  accepted = 0;
               }
               break;
            case 5:
            case 6:
               if(queue.eventCount >= 8) {
                  accepted = 0;
               }
               break;
            default:
               if(queue.eventCount >= 6) {
                  accepted = 0;
               }
               break;
            }
            if(accepted != 0) {
               // Example: type 2 with arguments 3, 4 and 5 packs to 0x0002000300040005; masking
               // each argument keeps a negative value from spilling into the field above it.
               queue.events[queue.eventCount++] = (long)type << 48 | (long)arg1 << 32 & 0xffff00000000L
                     | (long)arg2 << 16 & 0xffff0000L | arg3 & 0xffffL;
            }
         }
         return;
      }
   }

   /**
    * Moves node to the end of parent's child list, or detaches it when parent is null. Children
    * form a singly linked list with first and last pointers, so removal walks from firstChild to
    * find the node before it.
    */
   public static void setParent(Actor parent, Actor node) {
      Actor oldParent = node.parent;
      if(oldParent != null) {
         // Root membership is withdrawn before unlinking and granted again after linking, through
         // propagateRoot.
         propagateRoot(false, node);
         Actor next = node.nextSibling;
         Actor previous = null;
         for(Actor child = oldParent.firstChild; child != null && node != child; child = child.nextSibling) {
            previous = child;
         }
         // When node was last, lastChild moves back to the node before it, or to null if it was
         // the only child.
         if(next == null) {
            oldParent.lastChild = previous;
         }
         if(previous != null) {
            previous.nextSibling = next;
         } else {
            oldParent.firstChild = next;
         }
         node.nextSibling = null;
         // Layout-affecting nodes mark the root's layout dirty on both removal and insertion.
         if(node.affectsLayout) {
            game.root.layoutDirty = true;
         }
      }
      node.parent = parent;
      if(parent != null) {
         Actor last = parent.lastChild;
         node.nextSibling = null;
         if(last != null) {
            last.nextSibling = node;
         } else {
            parent.firstChild = node;
         }
         parent.lastChild = node;
         if(node.affectsLayout) {
            game.root.layoutDirty = true;
         }
         propagateRoot(true, node);
      }
   }

   /**
    * Moves the background, every cell icon, the six HUD items and the first markerCount markers by
    * the same amount; a zero move does nothing.
    */
   public static void scrollBy(short dx, short dy, MapView map) {
      if(dx == 0 && dy == 0) {
         return;
      }
      GameUtils.translate(dx, dy, map.background);
      for(int i = 0; i < 42; i++) {
         if(map.cells[i] != null) {
            Cell cell = map.cells[i];
            if(dx != 0 || dy != 0) {
               GameUtils.translate(dx, dy, cell.icon);
               // Each label sits at its icon's x and is centred vertically on it: an icon 20 high
               // and a label 10 high give icon.y + 5.
               setPosition(cell.icon.x, (short)(cell.icon.y + (cell.icon.height - cell.label.height) / 2), cell.label);
            }
         }
      }
      for(int i = 0; i < 6; i++) {
         GameUtils.translate(dx, dy, map.hudItems[i]);
      }
      for(int i = 0; i < map.markerCount; i++) {
         GameUtils.translate(dx, dy, map.markers[i]);
      }
   }

   // Sums glyph widths; a negative length measures to the end of the text, trailing unprintable characters are skipped.
   private static int measureText(Buffer text, int start, int length, boolean allowPrimary, Font font) {
      int width;
      if(length == 0) {
         width = 0;
      } else {
         ByteTable keys = font.keyTable;
         Animation glyphs = font.glyphs;
         int remaining = length;
         int total = 0;
         int index = start;
         if(length < 0) {
            remaining = GameUtils.length(text.chars) - start;
         }
         if(remaining > 0) {
            boolean first = true;
            short lastChar;
            do {
               // Trailing characters that are 255, line feeds or missing from the key table are
               // dropped before summing.
               lastChar = text.chars[start + remaining - 1];
            } while((lastChar == 255 || lastChar == 10 || getKeyIndex(lastChar, keys) == 65535) && --remaining > 0);
            while(remaining-- > 0) {
               int current = index;
               index++;
               short ch = text.chars[current];
               boolean isLast;
               if(remaining <= 0) {
                  isLast = true;
               } else {
                  isLast = false;
               }
               // The first glyph leaves out its bearing (trimmed) and the last uses its primary
               // width when allowPrimary is set.
               total = total + lookupWidth(glyphs, ch, first, isLast, allowPrimary, keys);
               first = false;
            }
         }
         width = total;
      }
      return width;
   }

   // Snaps the map to the next or previous page depending on the scroll direction and how far it has moved.
   public static void updateScrollSnap(boolean released, MapView map) {
      // Thresholds relative to the page: with width 200 and margin 20 they are -40, -20, 50, 150,
      // 220 and 240.
      int farLeft = -2 * map.pageMargin;
      int nearLeft = -map.pageMargin;
      int quarter = map.pageWidth / 4;
      int threeQuarters = 3 * map.pageWidth / 4;
      short pageWidth = map.pageWidth;
      int nearRight = map.pageWidth + map.pageMargin;
      int farRight = map.pageWidth + 2 * map.pageMargin;
      int direction = 0;
      if(map.autoScroll) {
         if(map.autoScroll && map.scrollVelocity > 0) {
            direction = 1;
         } else if(map.autoScroll && map.scrollVelocity < 0) {
            direction = -1;
         }
      } else if(map.dragDelta > 0) {
         direction = 1;
      } else if(map.dragDelta < 0) {
         direction = -1;
      }
      // On release only a pull past nearLeft clears the slot and advances the layer.
      if(released) {
         if(map.offset < nearLeft) {
            GameUtils.clearSlot(map);
            GameUtils.advanceLayer(map);
         }
         return;
      }
      // Moving forward before the page end, an offset past nearLeft snaps back and a smaller
      // negative one clears the slot if not held; from the page width on the layer advances.
      // Example with the numbers above: -30 snaps, -10 clears when holdTime is 0, 210 advances.
      if(direction == 1 && map.offset < farRight && map.offset < nearRight) {
         if(map.offset < pageWidth) {
            if(map.offset < threeQuarters && map.offset < quarter && map.offset < 0) {
               if(map.offset < nearLeft) {
                  snapPage(map);
               } else if(map.holdTime == 0) {
                  GameUtils.clearSlot(map);
               }
            }
         } else {
            GameUtils.advanceLayer(map);
         }
      }
      if(direction == -1 && map.offset > farLeft && map.offset > nearLeft) {
         if(map.offset > 0) {
            if(map.offset > quarter && map.offset > threeQuarters && map.offset > pageWidth) {
               if(map.offset > nearRight) {
                  snapPage(map);
               } else if(map.holdTime == 0) {
                  GameUtils.clearSlot(map);
               }
            }
         } else {
            GameUtils.advanceLayer(map);
         }
      }
      // Beyond either far threshold the slot is cleared and the layer advances whatever the
      // direction.
      if(map.offset < farLeft || map.offset > farRight) {
         GameUtils.clearSlot(map);
         GameUtils.advanceLayer(map);
      }
   }

	/**
	 * Moves the cursor for a directional key or confirms the current selection.
	 * 
	 * @param key   the mapped key.
	 * @param map   the input map view.
	 * @return <tt>true</tt> if the key was consumed.
	 */
	private static boolean handleDirectionalKey(final int key, final MapView map) {
		boolean consumed = false;
		final Battle battle = GameLogic.game.root.world.battle;

		// computer-controlled side: no input
		if (battle.players[battle.currentPlayer].automatic)
			return false;

		// Direction keys set a steady velocity of 7 per frame that stepActor applies until it
		// changes. The sign is the reverse of the key's direction because stepActor moves content
		// by the velocity: up (9 or 1) gives (0, 7), left (11 or 3) gives (7, 0), and 8, 10, 14
		// and 16 give the diagonals.
		if (key == 8) {
			GameLogic.setScrollVelocity(false, 7, 7, map);
			consumed = true;
		} else if (key == 9 || key == 1) {
			GameLogic.setScrollVelocity(false, 0, 7, map);
			consumed = true;
		} else if (key == 10) {
			GameLogic.setScrollVelocity(false, -7, 7, map);
			consumed = true;
		} else if (key == 11 || key == 3) {
			GameLogic.setScrollVelocity(false, 7, 0, map);
			consumed = true;
		} else if (key == 13 || key == 4) {
			GameLogic.setScrollVelocity(false, -7, 0, map);
			consumed = true;
		} else if (key == 14) {
			GameLogic.setScrollVelocity(false, 7, -7, map);
			consumed = true;
		} else if (key == 15 || key == 2) {
			GameLogic.setScrollVelocity(false, 0, -7, map);
			consumed = true;
		} else if (key == 16) {
			GameLogic.setScrollVelocity(false, -7, -7, map);
			consumed = true;
		}
		// center
		else if (key == 20 || (key == 5 && map.origin != null)) {
			// Key 20 confirms in every case and key 5 only after an origin is chosen; confirming
			// restarts the board timer at 20000.
			battle.board.timer.remaining = 20000;
			GameUtils.confirmSelection(battle.view, map);
			consumed = true;
		}

		return consumed;
	}

	/**
	 * Press and release handling for the root; returns false only for key 0. Keys 24 and 25 change
	 * the volume by 51 on press. Other keys are remapped through keyRemap, tracked in
	 * actor.current and sent to the target as -120 and -119 on press and -121 on release.
	 */
	public static boolean setSelection(final int key, final boolean up, final Actor actor) {
		if (key == 0)
			return false;

		if (key == 24) {
			if (!up) {
				final Slider volume = GameLogic.game.volume;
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

		int mappedKey = key;
		if (actor.keyRemap[key] != 0) {
			mappedKey = actor.keyRemap[key];
		}

		final int heldKey = actor.current;
		Actor target = actor.target;

		// key released
		if (up) {
			// Releasing the held key clears it; releasing another key while keepHeight is set
			// releases the held one instead.
			if (heldKey == key) {
				actor.current = 0;
				GameUtils.sendEvent(target, -121, mappedKey, target);
			} else if (actor.keepHeight) {
				setSelection(heldKey, true, actor);
			}

		}
		// key pressed
		else {
			// A press while another key is held first releases that key; the new key is pressed as
			// well only when keepHeight is false, and initActor sets it true.
			if (heldKey != 0) {
				setSelection(heldKey, true, actor);

				if (!actor.keepHeight)
					setSelection(key, false, actor);
			} else {
				actor.current = key;
				actor.holdTime = Integer.MAX_VALUE;
				GameUtils.sendEvent(target, -120, mappedKey, target);
				// -119 follows only when handling -120 left the root's target unchanged.
				if (actor.target == target)
					GameUtils.sendEvent(target, -119, mappedKey, target);
			}
		}

		return true;
	}

	/**
	 * Redraws a cell after a player acts on it. The first visit opens it: the view scrolls to it
	 * when it is off screen, and its marker and overlay are shown. lastCell then remembers the
	 * cell for the current player.
	 */
	public static void refreshCell(Cell cell, final Handler player) {

		final Battle battle = GameLogic.game.root.world.battle;

		if (cell.opened)
			GameUtils.redrawCell(cell);
		else {
			cell.opened = true;

			if (!GameUtils.isCellVisible(cell))
				GameUtils.scrollTo(cell.id, battle);

			GameUtils.redrawCell(cell);

			GameUtils.resetCell(cell);

			GameUtils.setVisible(true, cell.marker);

			GameUtils.setVisible(true, cell.overlay);

		}

		final Battle currentBattle = GameLogic.game.root.world.battle;
		final byte current = currentBattle.currentPlayer;
		final int cellId = cell.id;

		// counts consecutive computer-controlled turns
		if (currentBattle.players[current].automatic)
			currentBattle.autoTurns++;
		else
			currentBattle.autoTurns = 0;

		currentBattle.lastCell[current] = cellId;
	}

	/**
	 * Builds the turn display.
	 */
	public static void buildTurnPanel(final Input input) {
		final Battle battle = GameLogic.game.root.world.battle;
		final Layer map = GameUtils.getLayer(battle);

		final Actor pointsText = (Actor) GameLogic.fetchElement(214, map);
		final int points = battle.armiesToPlace[battle.currentPlayer];
		GameUtils.setText(new Buffer(points, 0), pointsText);
		final Actor factionIcon = (Actor) GameLogic.fetchElement(213, map);
		GameLogic.applyBounds((Bounds) GameLogic.fetchElement(201 + battle.faction[battle.currentPlayer], map), factionIcon);

		// Element 12 of the dialog layer is shown only while the player has armies left to place.
		final Actor charge = (Actor) GameLogic.fetchElement(12, GameLogic.getDialogLayer(battle));
		if (points <= 0)
			GameUtils.setVisible(false, charge);
		else
			GameUtils.setVisible(true, charge);

	}

	/**
	 * Fills a buffer from the loader: type 0 reads a short length and that many chars, any other
	 * type reads an int count and that many big-endian ints.
	 */
	public static void loadBuffer(final Layer loader, final Buffer buffer) {
		if (buffer.type == 0) {
			final short length = GameUtils.readShort(loader);

			buffer.chars = null;
			buffer.chars = GameUtils.readArray(length, loader);
		} else {

			buffer.size = GameUtils.readInt(loader.stream);

			final byte[] data = new byte[buffer.size * 4];

			GameLogic.read(data, 0, buffer.size * 4, loader.stream);

			final int[] values = new int[buffer.size];

			// big-endian 32-bit values
			int i = 0, offset = 0;
			while (offset < buffer.size << 2) {
				// Example: bytes 00 00 01 02 give 258; only the lower three bytes are masked, so
				// the first byte's sign becomes the value's sign.
				values[i] = data[offset++] << 24
						| (data[offset++] & 0xFF) << 16
						| (data[offset++] & 0xFF) << 8
						| (data[offset++] & 0xFF);
				i++;
			}

			buffer.intData = values;
		}
	}

	/**
	 * Sets the faction buttons of the setup window: element 14 + i for the player's own side and 8
	 * + i for the rival's. The own faction's 14 + i and the rival's 8 + i are disabled, every
	 * other faction has both enabled, and the other button of a taken faction is left as it was.
	 */
	public static void refreshUnitGrid(final Window window) {

		final Battle battle = GameLogic.game.root.world.battle;

		final int ownFaction = battle.faction[0];
		final int rivalFaction = battle.faction[1];

		for (int i = 0; i < 6; i++) {

			if (ownFaction == i)
				GameUtils.setEnabled(false, (Actor) GameLogic.fetchElement(14 + i, window.layer));
			else if (rivalFaction == i)
				GameUtils.setEnabled(false, (Actor) GameLogic.fetchElement(8 + i, window.layer));
			else {
				GameUtils.setEnabled(true, (Actor) GameLogic.fetchElement(8 + i, window.layer));
				GameUtils.setEnabled(true, (Actor) GameLogic.fetchElement(14 + i, window.layer));
			}
		}
	}

	/**
	 * Takes one card from the current player's hand and sorts the nine slots in descending order,
	 * which moves the emptied slot (0) to the end. A nonzero card removes its first copy; card 0
	 * removes the first nonzero card, passing over 4 unless it is in the last counted slot.
	 * Example: hand 4, 2 with card 0 leaves 4, 0.
	 */
	public static void removeCard(final short card, final Battle battle) {
		final byte player = battle.currentPlayer;
		final int count = battle.cardCounts[player];

		for (int i = 0; i < count; i++) {
			if (card != 0) {
				if (battle.cards[player][i] == card) {
					battle.cards[player][i] = 0;
					battle.cardCounts[player]--;
					break;
				}
			} else if ((battle.cards[player][i] != 4 || (count - (i + 1)) <= 0)
					&& battle.cards[player][i] != 0) {
				battle.cards[player][i] = 0;
				battle.cardCounts[player]--;
				break;
			}
		}

		final short slots[] = new short[9];

		for (int i = 0; i < 9; i++)
			slots[i] = battle.cards[player][i];

		// bubble sort, descending
		boolean swapped = true;
		while (swapped == true) {
			swapped = false;
			for (int i = 0; i < 8; i++) {
				if (slots[i + 1] > slots[i]) {
					final short temp = slots[i + 1];
					slots[i + 1] = slots[i];
					slots[i] = temp;
					swapped = true;
				}
			}
		}

		for (int i = 0; i < 9; i++) {
			battle.cards[player][i] = slots[i];
		}
	}

	/**
	 * Draws one frame of an animation. Each frame is 8 shorts: source x, y, width and height, x
	 * and y offset, then the cell width and height.
	 */
	public static void drawFrame(final int frame,
			final Bounds target,
			final short x,
			final short y,
			final short w,
			final short h,
			final boolean mirrorX,
			final boolean mirrorY,
			final boolean clipped,
			final boolean wrapped,
			final Animation animation) {
		final int index = frame << 3;
		final short[] frames = animation.frames;

		// Mirroring measures the offset from the other side of the cell. Example: cell 16, offset
		// 2, width 10 draws at x + 2 normally and at x + 4 mirrored.
		final short x_pivot = (mirrorX) ? (short) (x + frames[index + 6] - frames[index
				+ 4] - frames[index + 2])
				: (short) (x + frames[index + 4]);

		final short y_pivot = (mirrorY) ? (short) (y + frames[index + 7] - frames[index
				+ 5] - frames[index + 3])
				: (short) (y + frames[index + 5]);

		// Clipped or wrapped frames are tiled across w by h with the cell size as step; mirroring
		// is not passed on there.
		if (clipped || wrapped) {
			drawTiled(animation.image,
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
					target);
		} else {
			GameUtils.drawRegion(animation.image,
					x_pivot,
					y_pivot,
					frames[index + 0],
					frames[index + 1],
					frames[index + 2],
					frames[index + 3],
					mirrorX,
					mirrorY,
					target);
		}
	}

	/**
	 * Sets up the root actor and makes it game.root. It targets itself, gets 29 key remap slots,
	 * keepHeight true (see setSelection) and the bounds from cache; the mixer is created only when
	 * the game has none.
	 */
	public static void initActor(final Actor actor) {
		actor.tracked = true;
		actor.mode = -1;
		actor.keyRemap = new short[29];

		actor.dirty = true;

		actor.current = 0;
		actor.keepHeight = true;
		actor.direction = 0;
		actor.color = new short[3];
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

	/**
	 * Turns a device key code into the action numbers the handlers use: 1 to 4 for up, down, left
	 * and right (four negative codes give the same), 7 to 16 for digits 0 to 9, 17 and 18 for star
	 * and hash, 20 for confirm, and 26 and 27 for two further keys. Unknown keys give 0.
	 */
	public static int mapKeyAction(int key, final GameCanvas canvas) {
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

		if (key == '*')
			return 17;
		if (key == '#')
			return 18;

		// numeric keys
		if (key == Canvas.KEY_NUM0)
			return 7;
		if (key == Canvas.KEY_NUM1)
			return 8;
		if (key == Canvas.KEY_NUM2)
			return 9;
		if (key == Canvas.KEY_NUM3)
			return 10;
		if (key == Canvas.KEY_NUM4)
			return 11;
		if (key == Canvas.KEY_NUM5)
			return 12;
		if (key == Canvas.KEY_NUM6)
			return 13;
		if (key == Canvas.KEY_NUM7)
			return 14;
		if (key == Canvas.KEY_NUM8)
			return 15;
		if (key == Canvas.KEY_NUM9)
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

		// Remaining codes go through the canvas game actions: FIRE gives 20, and a code the canvas
		// rejects gives 0.
		try {
			switch (canvas.getGameAction(key)) {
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

	/**
	 * Opens the scope's payload once and reads its offset table: two header ints are skipped, then
	 * a short count and one int offset per resource. offsets has one spare slot after the last
	 * entry.
	 */
	public static void loadTable(final Scope scope) {

		if (scope.payload == null) {

			scope.payload = new ChunkedStream(scope.source);

			final Layer resource = new Layer();
			resource.stream = scope.payload;

			GameUtils.readInt(resource.stream);

			GameUtils.readInt(resource.stream);

			// get number of resources
			final short resourcesNumber = GameUtils.readShort(resource);
			scope.offsets = new int[resourcesNumber + 1];

			for (int i = 0; i < resourcesNumber; i++) {
				final int offset = GameUtils.readInt(
						resource.stream);
				scope.offsets[i] = offset;

			}
		}
	}

	/**
	 * In states other than 1, 2, 4, 5, 14, 15 and 16, and only for a human player, hides progress
	 * bar 195 and puts the text into label 196; a null text keeps the label's current text.
	 */
	public static void updateHud(final Buffer text,
			final Input input) {
		final Battle battle = GameLogic.game.root.world.battle;
		final byte battlePhase = battle.state;
		if (battlePhase != 1
				&& battlePhase != 2
				&& battlePhase != 4
				&& battlePhase != 16
				&& battlePhase != 5
				&& battlePhase != 14
				&& battlePhase != 15) {
			if (battle.players[battle.currentPlayer].automatic) {
				return;
			}
			final Layer layer = GameUtils.getLayer(battle);
			final Actor label = (Actor) GameLogic.fetchElement(196, layer);

			final Actor progressBar = (Actor) GameLogic.fetchElement(195, layer);

			GameUtils.setVisible(false, progressBar);
			if (text != null)
				GameUtils.setText(text, label);
		}
	}

	/**
	 * Drops the origin and cursor. In state 36 the origin's connected region is unmarked
	 * (markConnected with the origin as target) and same-owner markers hidden; elsewhere the
	 * neighbour highlights and other-owner markers go.
	 */
	public static void clearSelection(final MapView map) {
		final Battle battle = GameLogic.game.root.world.battle;

		final byte state = battle.state;

		if (map.origin != null) {
			map.origin.highlighted = false;

			if (state == 36) {
				final Cell cell = map.origin;
				GameLogic.markConnected(
						cell.id, false, cell);
				GameLogic.layoutActor(
						map.origin.id, false, false, map);
			} else {
				GameLogic.setLinkedCellsFlag(false, map.origin);
				GameLogic.layoutActor(
						map.origin.id, true, false, map);
			}
		}

		map.origin = null;
		battle.cursorCell = -1;

		if (map.cursor != null)
			map.cursor.highlighted = false;
		map.cursor = null;
		battle.cursorTarget = -1;
	}

	/**
	 * Takes one reference on a palette node and, recursively, on every child. A node value keeps
	 * its count in bits 0 to 15 and its stamp in bits 16 to 23, and the low 15 bits of the node id
	 * index it.
	 */
	public static void flushPalette(final int node,
			final Palette palette) {
		final int nodeIdx = GameUtils.extractBits(node, 0x7FFF, 0);
		final int nodeValue = palette.nodes[nodeIdx];
		final short stamp = GameUtils.nextStamp();
		boolean valChanged = false;
		// A node already held under a different stamp gets one clearPixel on each child after the
		// recursive flush, which takes back one reference from that child and its subtree.
		// Example: a leaf child at count 3 goes to 4 and back to 3, while the node goes from 1 to
		// 2 with the new stamp.
		if (GameLogic.getNodeState(node,
				palette) > 0) {
			final int newNodeVal = GameLogic.insertBits(GameLogic.insertBits(0, stamp, 0x00FF0000, 16), 0,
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

		if (valChanged) {
			childNum = GameLogic.getChildIds(node, children,
					palette);
			for (int j = 0; j < childNum; j++) {
				GameLogic.clearPixel(children[j],
						palette);
			}
		}

		// increments the low 16-bit counter and stamps the high bits
		final int value = GameLogic.insertBits(
				GameLogic.insertBits(GameUtils.addBits(nodeValue,
						1, 0xFFFF, 0), stamp,
						0x00FF0000, 16),
				0,
				0xFF000000, 24);

		palette.nodes[nodeIdx] = value;

	}

	/**
	 * When flag 2 is set, releases a fixed set of palette nodes, stops and rewinds the scene,
	 * disposes the scene's resource and clears the flag, so the work happens once per request.
	 */
	public static void processRefresh(final Refresh refresh) {
		if ((refresh.flags & 2) != 0) {
			final Actor root = GameLogic.game.root;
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
			refresh.flags &= ~2;
		}
	}

	/**
	 * Resets the panel size, or shrinks it by 80 on each call until it is closed.
	 */
	public static void copyKey(final boolean forward,
			final Input input) {
		final Actor panel = (Actor) GameLogic.fetchElement(6,
				GameLogic.getDialogLayer(GameLogic.game.root.world.battle));
		if (forward) {
			GameUtils.setSize((short) 0, (short) 0, panel);
			return;
		}
		final short width = panel.width;
		short newWidth = width;
		final short height = panel.height;
		short newHeight = height;
		if (width == 0 && height == 0) {
			input.transition = 0;
			return;
		}
		// Example: 200 by 120 shrinks to 120 by 40, then 40 by 0, then 0 by 0, and the call after
		// that sets transition to 0.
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

	/**
	 * Copies a colour only when it differs, so an unchanged colour does not dirty the root.
	 */
	public static void setColor(final short[] color, final Actor actor) {
		final short[] current = actor.color;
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

	/**
	 * For a kind 7 actor in mode -1 or -2, puts the popup body at x 3 and centres it vertically on
	 * the actor: an actor at y 100 and 20 high with a body 30 high gives y 95.
	 */
	public static void alignPopup(final Actor actor, final Popup popup) {
		if (actor instanceof Actor && GameUtils.matches(actor.kind, (byte) 7)
				&& (actor.mode == -1 || actor.mode == -2)) {
			GameLogic.setPosition((short) 3,
					(short) (GameUtils.toShorts(GameLogic.getLocation(actor))[1] + actor.height / 2
							- popup.body.height / 2),
					popup.body);
		}
	}

	/**
	 * Works out the locale once and caches it in locale. Force-Locale is read first; code 1 falls
	 * back to the device's microedition.locale, and a Force-Locale starting with auto- gives the
	 * rest of the text another try. A result still at 1 becomes 2.
	 */
	public static short getLocale() {
		if (locale != 0)
			return locale;

		final Buffer property = new Buffer(GameLogic.getAppProperty(GameLogic.fromString("Force-Locale")), 0);
		locale = GameUtils.localeCode(property);
		if (locale == 2)
			return locale;

		if (locale == 1) {
			String name = "NULL";
			// System.getProperty may throw or return null; both leave the text NULL.
			try {
				name = System.getProperty("microedition.locale");
			} catch (Exception e) {
				// property not supported
			}
			if (name == null)
				name = "NULL";
			locale = GameUtils.localeCode(GameLogic.fromString(name));
		}
		locale = GameUtils.normalizeLocale(locale);

		if (locale == 1) {
			final Buffer prefix = GameLogic.substring(0, 5, property);
			if (GameLogic.contentEquals(GameLogic.fromString("auto-"), prefix))
				locale = GameUtils.normalizeLocale(GameUtils.localeCode(GameLogic.substring(5, -1, property)));
		}
		if (locale == 1)
			locale = 2;
		return locale;
	}

	/**
	 * Sets position and size and lets GameUtils.updateBounds follow up; a tracked actor marks the
	 * root dirty before and after.
	 */
	public static void setBounds(final short x, final short y, final short width, final short height,
			final Actor actor) {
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

	/**
	 * Reads a linked actor, a frame and a flipped flag; direction becomes 0 when flipped and 1
	 * otherwise, and mode resets to 0 only when the direction changes.
	 */
	public static void readState(final Layer layer, final Actor actor) {
		actor.linked = (Actor) GameUtils.readValue((byte) -1, true, false, layer);
		actor.current = GameUtils.readInt(layer.stream);
		final boolean flipped = GameUtils.readByte(layer.stream) != 0;
		final boolean straight = actor.direction == 0;
		if (flipped != straight) {
			actor.direction = (byte) (flipped ? 0 : 1);
			actor.mode = 0;
		}
	}

	/**
	 * Picks a frame modulo the frame count and resizes the actor to it, except for sides kept by
	 * keepWidth or keepHeight. Example: 10 frames and index 12 give frame 2. An actor without an
	 * animation is left alone.
	 */
	public static void setFrame(final int index, final Actor actor) {
		final Animation animation = actor.animation;
		if (animation != null) {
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
			final Actor actor) {
		// Walks up to the top ancestor; only an actor whose top is game.root is activated or
		// deactivated.
		Actor node = actor;
		Actor top = null;
		do {
			top = node;
		} while ((node = node.parent) != null);

		// only actors attached to the root are updated
		if (top == GameLogic.game.root) {
			if (actor.tracked)
				GameLogic.game.root.dirty = true;
			GameUtils.setActive(forward, actor);
		}
	}

	/**
	 * Fixed child table of the palette tree. children must hold 5 ids, and the return value is how
	 * many were written, 0 for a leaf.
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
	public static void enableSubPanels(final Battle battle) {
		if (GameUtils.isBusy(battle))
			return;

		// The detail panel is the one getDialogLayer reads, so it has to be loaded before any
		// dialog element is fetched.
		if (battle.headerPanel == null || !GameLogic.isValid(battle.headerPanel))
			battle.headerPanel = GameUtils.loadPanel(720918);
		if (battle.detailPanel == null || !GameLogic.isValid(battle.detailPanel))
			battle.detailPanel = GameUtils.loadPanel(688149);
		if (battle.listPanel == null || !GameLogic.isValid(battle.listPanel))
			battle.listPanel = GameUtils.loadPanel(557073);
		if (battle.mainPanel == null || !GameLogic.isValid(battle.mainPanel))
			battle.mainPanel = GameUtils.loadPanel(98307);
		if (battle.sidePanel == null || !GameLogic.isValid(battle.sidePanel))
			battle.sidePanel = GameUtils.loadPanel(131076);
		if (battle.footerPanel == null || !GameLogic.isValid(battle.footerPanel))
			battle.footerPanel = GameUtils.loadPanel(163845);
		if (battle.overlayPanel == null || !GameLogic.isValid(battle.overlayPanel))
			battle.overlayPanel = GameUtils.loadPanel(196614);
	}

	/**
	 * Writes the current player's card count into label 146 and shows it.
	 */
	public static void showSlotCount(final Input input) {
		final Battle battle = GameLogic.game.root.world.battle;
		final Actor label = (Actor) GameLogic.fetchElement(146, GameUtils.getLayer(battle));
		GameUtils.setText(new Buffer(battle.cardCounts[battle.currentPlayer], 0), label);
		GameUtils.setVisible(true, label);
	}

	/**
	 * Reads x, y, width and height as shorts and a flags byte whose bit 0 becomes tracked.
	 */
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
		final Battle battle = GameLogic.game.root.world.battle;
		// Links of -1 and empty cells are skipped.
		for (int i = 0; i < cell.neighborCount; i++) {
			final int link = cell.links[i];
			// cells owned by the current side are left as they are
			if (link != -1 && GameUtils.getCell(link, cell.cells) != null
					&& battle.currentPlayer != battle.owners[link])
				GameUtils.getCell(link, cell.cells).highlighted = flag;
		}
	}

	/**
	 * Finds the actor that holds the selection: a kind 5 actor defers to its current item,
	 * recursively, with -1 meaning none, and a kind 7 actor to its target when forward is set.
	 */
	private static Actor resolveActive(Actor actor) {
		final byte kind = actor.kind;
		if (kind != 5) {
			if (kind != 7)
				return actor;
			if (actor.forward && actor.target != null)
				actor = actor.target;
			return actor;
		}
		if (actor.current != -1)
			actor = resolveActive(actor.items[actor.current]);
		return actor;
	}

	/**
	 * Shows dialog panel 5. A modal input forces it visible outside the listed states; otherwise
	 * it follows forward.
	 */
	public static void showPanel(final boolean forward,
			final Input input) {
		final Battle battle = GameLogic.game.root.world.battle;

		final Layer layer = GameLogic.getDialogLayer(battle);
		GameLogic.fetchElement(3, layer);
		final Actor panel = (Actor) GameLogic.fetchElement(5,
				layer);

		final byte state = battle.state;
		if (input.modal
				&& state != 21
				&& state != 30
				&& state != 31
				&& state != 53
				&& state != 54
				&& state != 40
				&& state != 41
				&& state != 10) {
			GameUtils.setVisible(true, panel);
		} else
			GameUtils.setVisible(forward, panel);

	}

	/**
	 * Sets battle.active and the focus flag. Going from active to inactive also resets each of the
	 * 42 cells.
	 */
	public static void setBattleActive(final boolean active, final Battle battle) {
		final Focus focus =

				GameLogic.game.root.world.focus;

		if (battle.active && !active) {
			battle.active = active;

			Cell cell;
			for (int i = 0; i < 42; i++) {
				if ((cell = GameUtils.getCell(
						i,
						battle.board.cells)) != null)

					GameUtils.resetCell(cell);
			}

		} else
			battle.active = active;

		GameLogic.setFocus(active, focus);

	}

	/**
	 * Drops one reference on a node and on each child. The frame is released only when its flags
	 * have none of bits 0 to 13 set, and the node's new count is stored after the children are
	 * handled.
	 */
	private static void clearPixel(final int node,
			final Palette palette) {
		// retrieve tree node
		final int nodeIdx = GameUtils.extractBits(node, 0x7FFF, 0);
		final int nodeValue = palette.nodes[nodeIdx];
		final int value = GameUtils.addBits(nodeValue,
				-1, 0xFFFF, 0);
		// release the frame once the counter drops to zero
		if (GameUtils.extractBits(value, 0xFFFF, 0) == 0) {
			final Frame frame = palette.frames[GameUtils.extractBits(node,
					0x7FFF, 0)];

			if (frame != null && frame.data != null
					&& GameUtils.extractBits(frame.flags, 0x3FFF, 0) == 0) {
				GameUtils.releaseFrame(frame);
			}
		}

		// go down the tree
		final int[] children = new int[5];
		int childNum = GameLogic.getChildIds(node, children,
				palette);
		for (int j = 0; j < childNum; j++) {
			GameLogic.clearPixel(children[j],
					palette);
		}

		palette.nodes[nodeIdx] = value;
	}

	/**
	 * Moves a chunked stream to a byte position. Example: chunk size 1000 and position 2500 give
	 * chunk 2, offset 500. A position at or past the end goes to the end of the last chunk.
	 */
	public static void seek(int position, ChunkedStream stream) {
		int totalSize = stream.totalSize;
		int chunkSize = stream.chunkSize;
		int chunk;
		int offset;
		if (position >= totalSize) {
			chunk = (totalSize - 1) / chunkSize;
			offset = totalSize - chunk * chunkSize;
		} else {
			chunk = position / chunkSize;
			offset = position % chunkSize;
		}
		// Forward within the same chunk only the difference is skipped; anything else reopens the
		// chunk and skips from its start.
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
			// skip may move less than asked; the loop repeats until the offset is reached or skip
			// returns 0, and an exception is printed and ends it.
			for (; skipped < offset && step != 0; step = (int) stream.input.skip(offset - skipped), skipped += step) {}
		} catch (Exception e) {
			e.printStackTrace();
		}
		stream.chunkPos += skipped;
	}

	/**
	 * True when any existing neighbour is owned by someone other than the current player.
	 */
	public static boolean hasEnemyNeighbor(Cell territory) {
		Battle battle = game.root.world.battle;
		boolean found = false;
		byte player = battle.currentPlayer;
		for (int i = 0; i < territory.neighborCount; i++) {
			if (GameUtils.getCell(territory.links[i], territory.cells) != null && battle.owners[territory.links[i]] != player) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Appends zero-terminated chars in place; appending a buffer's own array returns it unchanged.
	 */
	private static Buffer append(short[] chars, Buffer buffer) {
		if (buffer.chars == chars) {
			return buffer;
		}
		int length = GameUtils.length(buffer.chars);
		int extra = GameUtils.length(chars);
		int total = length + extra;
		if (total + 1 > GameUtils.capacity(buffer)) {
			short[] oldChars = buffer.chars;
			// grow to the next multiple of 16
			buffer.chars = new short[(total + 1 >> 4) + 1 << 4];
			short[] newChars = buffer.chars;
			int i = 0;
			while (true) {
				short ch = oldChars[i];
				newChars[i] = ch;
				if (ch == 0) {
					break;
				}
				i++;
			}
		}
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
				bonus = 15 + (battle.tradeCount - 6) * 5;
				break;
		}
		battle.tradeBonus = bonus;
		// nextTradeBonus is what the following trade will give. Example: the seventh trade gives
		// 15 + 5 = 20 and sets the next to 25.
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

	/**
	 * Reads length bytes into bytes from offset on, crossing chunk boundaries: an exhausted chunk
	 * is closed and the next one opened. The return value is length as passed.
	 */
	public static int read(byte[] bytes, int offset, int length, ChunkedStream stream) {
		int remaining = length;
		int end = offset + length;
		do {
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
						// The write position is end - remaining, which starts at offset and moves
						// on with each chunk.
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
		return length;
	}

	/**
	 * Hides element 241 when the slot holds no card (-1) and shows it otherwise.
	 */
	public static void updateCardSlot(int index, Command command) {
		Battle battle = game.root.world.battle;
		Layer layer = GameUtils.getLayer(battle);
		int card = battle.cardSlots[index];
		Actor slot = (Actor) fetchElement(241, layer);
		if (card == -1) {
			GameUtils.setHidden(true, slot);
			return;
		}
		GameUtils.setHidden(false, slot);
	}

	/**
	 * Moves the target's selection to the actor resolveActive finds and passes the depth
	 * difference between new and old selection to transferSelection; both have to be non-null,
	 * since their parent chains are walked.
	 */
	public static void swapSelection(Actor source, Actor target) {
		Actor next = resolveActive(source);
		Actor previous = target.selection;
		target.selection = next;
		Actor node = next;
		int nextDepth = 0;
		do {
			nextDepth++;
		} while ((node = node.parent) != null);
		Actor previousNode = previous;
		int previousDepth = 0;
		do {
			previousDepth++;
		} while ((previousNode = previousNode.parent) != null);
		GameUtils.transferSelection(previous, next, nextDepth - previousDepth);
	}

	/**
	 * Acts only on active widgets: -127 reports a change of the pressed state as 1 or 0, and a
	 * press with notify also sends -124 with value as 1 or 0.
	 */
	public static void setPressed(boolean pressed, boolean notify, boolean value, Actor widget) {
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

	/**
	 * Clip coordinates are stored in absolute space, offset by the rect's origin; drawTiled takes
	 * the origin off again.
	 */
	public static void setRect(short x, short y, short width, short height, Bounds rect) {
		rect.clipX = (short) (x + rect.originX);
		rect.clipY = (short) (y + rect.originY);
		rect.clipWidth = width;
		rect.clipHeight = height;
	}

	/**
	 * Leaves the game unless the status is locked. An inactive root first sends -115 to its
	 * focused actor and becomes active.
	 */
	public static void exitGame(Actor widget) {
		if (widget.world.status.locked) {
			return;
		}
		resetPanels(widget);
		Actor root = game.root;
		if (!root.active) {
			Actor focused = root.focused;
			if (focused != null) {
				GameUtils.sendEvent(focused, -115, -1, focused);
			}
			root.active = true;
		}
		exit(app);
	}

	/**
	 * Marks the MIDlet as exiting, resets panels, stops the first sound channel, opens the exit
	 * URL when asked and tells the platform the MIDlet is destroyed; a failed platform request is
	 * ignored.
	 */
	public static void exit(risk midlet) {
		midlet.exiting = true;
		resetPanels(rootWidget);
		SoundManager soundManager = GameUtils.getSoundManager();
		synchronized (GameUtils.getSoundManager()) {
			for (int i = 0; i < 1; i++) {
				GameUtils.stop(soundManager.channels[i].handle);
			}
		}
		System.gc();
		if (midlet.openUrlOnExit) {
			try {
				midlet.platformRequest(midlet.exitUrl);
			} catch (Exception e) {}
		}
		midlet.notifyDestroyed();
	}

	/**
	 * Checks whether the attacker now owns a whole continent containing the captured territory;
	 * capturedBonus takes the bonus of the last such continent.
	 */
	public static boolean checkContinentCapture(Battle battle) {
		boolean captured = false;
		int player = battle.attacker;
		int territory = battle.capturedTerritory;
		MapView map = battle.view.world;
		for (int i = 0; i < map.continentCount; i++) {
			Continent continent = map.continents[i];
			if (containsTerritory(territory, continent) && ownsContinent(player, continent)) {
				battle.capturedBonus = continent.bonus;
				captured = true;
			}
		}
		return captured;
	}

	public static void refreshSelection(MapView map) {
		Battle battle = game.root.world.battle;
		int origin = battle.origin;
		int destination = battle.destination;
		GameUtils.refresh(map.cells[origin]);
		GameUtils.refresh(map.cells[destination]);
		redrawMap(map);
	}

	/**
	 * Returns the last child that is visible and passes the filter; when none does, the last child
	 * is returned anyway.
	 */
	public static Actor findLastVisibleChild(Actor widget) {
		Actor[] children = widget.children;
		for (int i = widget.childCount - 1; i >= 0; i--) {
			if (children[i].visible && GameUtils.matchesFilter(children[i], widget.filter)) {
				return children[i];
			}
		}
		return widget.children[widget.childCount - 1];
	}

	/**
	 * Reseeds from the clock and fills 128 rolls of the first row with faces picked by a roll of 1
	 * to 6.
	 */
	public static void shuffleDice(Dice dice) {
		game.randomSeed = (int) System.currentTimeMillis();
		for (int i = 0; i < 128; i++) {
			int face = dice.faces[randomBetween((short) 1, (short) 6) - 1];
			dice.rolls[0][i] = face;
		}
	}

	// CRC-32 (polynomial 0xEDB88320) over length bytes starting at offset
	public static long crc32(byte[] bytes, int offset, int length) {
		// The lookup table is built on every call. bytes[i] is sign-extended, but only its low 8
		// bits reach the table index.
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
		long crc = 4294967295L;
		for (int i = offset; i < length + offset; i++) {
			crc = table[(int) (crc ^ bytes[i]) & 0xff] ^ crc >> 8;
		}
		return crc ^ 0xffffffffL;
	}

	/**
	 * Queues a widget on a type 16 popup once; a later call with the same widget does nothing.
	 */
	public static void enqueueWidget(Actor widget) {
		Actor popup = game.root.popup;
		if (popup.type != 16) {
			return;
		}
		if (!GameUtils.containsWidget(widget, popup)) {
			popup.queue.addElement(widget);
		}
	}

	// Each chunk is a separate resource named by the base path followed by the chunk number
	public static void openChunk(int chunk, ChunkedStream stream) {
		int chunkSize = stream.chunkSize;
		if (chunkSize > 0) {
			// Example: total 2500 and chunk size 1000: chunks 0 and 1 are 1000 long and chunk 2 is
			// 500.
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
		// The name is the path followed by the chunk number, so chunk 3 of /data is /data3; a
		// missing resource leaves input null.
		String name = GameUtils.toJavaString(concat(new Buffer(chunk, 0), path));
		InputStream resourceAsStream = GameLogic.class.getResourceAsStream(name);
		if (resourceAsStream == null) {
			stream.input = null;
			return;
		}
		stream.input = resourceAsStream;
	}

	/**
	 * Scrolls a widget's content; only a visible widget dirties the root.
	 */
	public static void offsetBy(short dx, short dy, Actor widget) {
		widget.offsetX += dx;
		widget.offsetY += dy;
		if (widget.visible) {
			game.root.dirty = true;
		}
	}

	public static boolean isPanelOptionChecked() {
		return game.root.world.panel.content.items[2].checked;
	}

	/**
	 * Checking attaches element 0 of the toggle's target layer to the root, unchecking detaches
	 * it.
	 */
	public static void setToggle(boolean checked, Toggle toggle) {
		Actor widget = (Actor) fetchElement(0, toggle.target.layer);
		if (checked) {
			linkWidget(game.root, widget);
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
		int dataStart = 7 + frameCount;
		int index = clampFrame(frame, data) * entrySize * width;
		if (entrySize > 1) {
			index = (index >> 1) + dataStart;
		}
		for (int i = 0; i < width; i++) {
			short value;
			if (entrySize == 2) {
				// With 2-byte entries the value is the short itself; otherwise two bytes share a
				// short, high byte first, and are sign-extended. Example: byte index 2 reads the
				// high byte of the second short (shift 8) and index 3 its low byte.
				value = data[index];
			} else {
				value = (byte) (data[dataStart + (index >> 1)] >> ((~index & 1) << 3));
			}
			index++;
			out[i + offset] = value;
		}
	}

	/**
	 * Creates and realizes a player for the sound's data under the sound manager lock. Any failure
	 * closes a partly made player and leaves sound.player null; the result tells whether a player
	 * exists.
	 */
	public static boolean createPlayer(Sound sound) {
		try {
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

	public static boolean isOwnedByCurrentPlayer(Cell territory) {
		Battle battle = game.root.world.battle;
		if (battle.owners[territory.id] == battle.currentPlayer) {
			return true;
		}
		return false;
	}

	/**
	 * Returns x, y, width and height from attributes 0 to 3, plus the offsets in 4 to 7 when mode
	 * is nonzero.
	 */
	public static short[] getBounds(Actor widget) {
		int[] layout = widget.attributes;
		if (widget.mode != 0) {
			return toShortArray((short) (layout[0] + layout[4]), (short) (layout[1] + layout[5]), (short) (layout[2] + layout[6]), (short) (layout[3] + layout[7]));
		}
		return toShortArray((short) layout[0], (short) layout[1], (short) layout[2], (short) layout[3]);
	}

	public static void setActionHidden(boolean hidden) {
		GameUtils.setHidden(hidden, (Actor) fetchElement(12, getDialogLayer(game.root.world.battle)));
	}

	/**
	 * Stores the rect and applies its layout unless the widget is pressed or fixed.
	 */
	public static void assignRect(Bounds rect, Actor widget) {
		widget.rect = rect;
		if (widget.rect != null && !widget.pressed && !widget.fixed) {
			GameUtils.applyLayout(widget.rect.originX, widget.rect.clipWidth, widget);
		}
	}

	/**
	 * Compares the zero-terminated lengths first, then each char.
	 */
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

	public static void alignTo(Actor anchor, boolean flag, Actor widget) {
		short[] offset = new short[2];
		GameUtils.computeAlignment(offset, anchor, flag, widget);
		offsetBy(offset[0], offset[1], widget);
	}

	// Binary search over 8-short entries keyed by their last short; 65535 when absent
	public static int getKeyIndex(short key, ByteTable table) {
		// Keys have to be sorted by their last short. Example with keys 10, 20, 30: looking up 30
		// checks 20 at mid 1, then 30 at mid 2, and returns 2.
		int low = 0;
		int high = (table.entries.length >> 3) - 1;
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

	public static boolean isOwnedBy(int player, Cell territory) {
		if (game.root.world.battle.owners[territory.id] == player) {
			return true;
		}
		return false;
	}

	private static int charWidth(short ch, boolean trimmed, boolean primary, Font font) {
		return lookupWidth(font.glyphs, ch, trimmed, primary, true, font.keyTable);
	}

	/**
	 * Keeps the value only when the choice lists it; otherwise falls back to 7.
	 */
	public static void selectChoice(short value, Screen screen) {
		Choice choice = game.root.world.choice;
		if (findChoice(value, choice) != -1) {
			choice.value = value;
			return;
		}
		choice.value = 7;
	}

	public static int indexOfChild(Actor widget, int id) {
		int count = widget.childCount;
		for (int i = 0; i < count; i++) {
			if (GameUtils.getChild(i, widget).id == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Treats an empty text and the literal NULL or null as undefined.
	 */
	public static boolean isDefined(Buffer text) {
		if (GameUtils.length(text.chars) > 0 && !contentEquals(fromString("NULL"), text) && !contentEquals(fromString("null"), text)) {
			return true;
		}
		return false;
	}

	/**
	 * The player state is read under the sound manager lock; no sound or no player means not
	 * playing.
	 */
	public static boolean isPlaying(AudioChannel channel) {
		Sound sound = channel.sound;
		if (sound != null && sound.player != null) {
			boolean playing;
			synchronized (GameUtils.getSoundManager()) {
				if (sound != null && GameUtils.getState(sound) == Player.STARTED) {
					playing = true;
				} else {
					playing = false;
				}
			}
			return playing;
		}
		return false;
	}

	/**
	 * Width of a glyph from its frame: short 2 when both primary flags are set, else short 6, plus
	 * the bearing in short 4 unless trimmed. A glyph missing from the key table is 0 wide.
	 */
	private static int lookupWidth(Animation glyphs, short ch, boolean trimmed, boolean primary, boolean allowPrimary, ByteTable keys) {
		short[] values = glyphs.frames;
		int index = getKeyIndex(GameUtils.mapKey(ch, keys), keys);
		int width;
		if (index == 65535) {
			width = 0;
		} else {
			int base = index << 3;
			if (primary && allowPrimary) {
				width = values[base + 2];
			} else {
				width = values[base + 6];
			}
			if (!trimmed) {
				width += values[base + 4];
			}
		}
		return width;
	}

	public static int getOwner(Cell territory) {
		return game.root.world.battle.owners[territory.id];
	}

	/**
	 * Records the first start time and, while the MIDlet is running, posts event 5, which stops
	 * and empties the event queue.
	 */
	public static void startSession(risk midlet) {
		int now = (int) System.currentTimeMillis();
		if (midlet.startTime == -1) {
			midlet.startTime = now;
		}
		if (!midlet.paused && !midlet.finished && !midlet.suspended && !midlet.exiting) {
			postEvent((short) 5, (short) 0, (short) 0, (short) 0, midlet);
		}
	}

	/**
	 * Counts cells with an owner (not -1) and compares the count with the map's territory count.
	 */
	public static boolean allTerritoriesClaimed(Battle battle) {
		int territoryCount = battle.view.world.territoryCount;
		int claimed = 0;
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
			if (map.cells[i] != null) {
				Cell territory = map.cells[i];
				GameUtils.setHidden(hidden, territory.label);
				GameUtils.setHidden(hidden, territory.marker);
			}
		}
	}

	/**
	 * Searches the five buttons; an id not found gives 0, the same as the first button.
	 */
	public static int findButtonIndex(int id, ButtonBar bar) {
		for (int i = 0; i < 5; i++) {
			if (id == GameUtils.resolveId(GameUtils.getChild(i, bar.container).id)) {
				return i;
			}
		}
		return 0;
	}

	public static int stringWidth(Buffer text, Font font) {
		return measureText(text, 0, GameUtils.length(text.chars), true, font);
	}

	public static boolean isOptionEnabled() {
		return game.root.world.options.enabled;
	}

	// Out-of-range frames wrap around when data[5] is set, otherwise they are clamped
	private static int clampFrame(int frame, short[] data) {
		short frameCount = data[0];
		// Example with 4 frames: -1 becomes 3 when wrapping and 0 otherwise; 4 becomes 0 when
		// wrapping and 3 otherwise.
		if (frame < 0) {
			int clamped;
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

	/**
	 * For widgets not of type 2, hides every panel view and every content window after the first.
	 */
	public static void resetPanels(Actor widget) {
		if (widget.type != 2) {
			Panel panel = widget.world.panel;
			hidePanel(1, panel);
			hideContent(1, panel.content);
			return;
		}
	}

	/**
	 * A start at or past the end gives an empty buffer; a negative or too large count takes the
	 * rest.
	 */
	public static Buffer substring(int start, int count, Buffer text) {
		int length = GameUtils.length(text.chars);
		if (start >= length) {
			return new Buffer(0);
		}
		int available = length - start;
		if (count < 0 || count > available) {
			count = available;
		}
		return new Buffer(text, start, count, 0);
	}

	/**
	 * Removes the listener and closes the player under the sound manager lock; a close failure is
	 * ignored and the player is dropped either way.
	 */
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

	/**
	 * A request is pending while it has no result but has a body or headers.
	 */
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

	/**
	 * Adds each ancestor's x and subtracts its scroll. Example: a child at 20 in a parent at 50
	 * scrolled by 10 is at 60.
	 */
	public static short absoluteX(Actor widget) {
		Actor parent = widget.parent;
		if (parent == null) {
			return widget.x;
		}
		return (short) (widget.x + absoluteX(parent) - parent.offsetX);
	}

	public static short absoluteY(Actor widget) {
		Actor parent = widget.parent;
		if (parent == null) {
			return widget.y;
		}
		return (short) (widget.y + absoluteY(parent) - parent.offsetY);
	}

	/**
	 * Big-endian: 258 becomes 00 00 01 02.
	 */
	public static void writeInt(int value, RecordStream stream) {
		byte[] scratch = stream.scratch;
		scratch[0] = (byte) (0xff & value >> 24);
		scratch[1] = (byte) (0xff & value >> 16);
		scratch[2] = (byte) (0xff & value >> 8);
		scratch[3] = (byte) (0xff & value);
		writeBytes(scratch, 4, stream);
	}

	static void setSpanLength(Buffer text, int index, int value) {
		text.spans[index * 3 + 1] = value;
	}

	/**
	 * The result holds prefix's chars followed by suffix's; note that the first argument is the
	 * suffix.
	 */
	public static Buffer concat(Buffer suffix, Buffer prefix) {
		short[] chars = suffix.chars;
		Buffer result = new Buffer(prefix.chars, 0);
		append(chars, result);
		return result;
	}

	/**
	 * Converts a Java string to a zero-terminated char buffer.
	 */
	public static Buffer fromString(String text) {
		char[] chars = text.toCharArray();
		short[] result = new short[chars.length + 1];
		for (int i = 0; i < chars.length; i++) {
			result[i] = (short) chars[i];
		}
		result[result.length - 1] = 0;
		return new Buffer(result, 0);
	}

	/**
	 * Hands each card of the discarding player to GameUtils.returnCard and empties the hand.
	 */
	public static void discardCards(Battle battle) {
		int player = battle.discardingPlayer;
		for (int i = 0; i < battle.cardCounts[player]; i++) {
			GameUtils.returnCard(battle.cards[player][i], battle);
			battle.cards[player][i] = 0;
		}
		battle.cardCounts[player] = 0;
	}

	private static int recordSize(Cursor group) {
		int size = 8;
		for (int i = 0; i < group.count; i++) {
			size += 4 + group.entries[i].length;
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

	/**
	 * Looks up the property MG_CATURI_ followed by the name; category type 2 gives false whatever
	 * the property says.
	 */
	public static boolean isCategoryUri(Buffer name, Category category) {
		boolean defined = isDefined(getAppProperty(concat(name, fromString("MG_CATURI_"))));
		if (category.type == 2) {
			defined = false;
		}
		return defined;
	}

	/**
	 * Copies count values, so later changes to the source array do not reach the list.
	 */
	public static void initIntList(int id, int[] values, int count, int flags, IntList list) {
		list.id = id;
		list.values = new int[count];
		list.count = count;
		list.flags = flags;
		for (int i = 0; i < count; i++) {
			list.values[i] = values[i];
		}
	}

	/**
	 * Moves the offset up by step in the first half of the range and down in the second, and
	 * restarts the tick.
	 */
	private static void bounceScroll(MapView map) {
		if (map.offset < map.range / 2) {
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

	/**
	 * Counts the current player's cards equal to card; selectMatchingOption counts card 4 as the
	 * wilds.
	 */
	public static int countCards(short card, Battle battle) {
		int count = 0;
		for (int i = 0; i < battle.cardCounts[battle.currentPlayer]; i++) {
			if (battle.cards[battle.currentPlayer][i] == card) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Copies into the stream's buffer at position and grows size and end when writing past them.
	 */
	private static int writeBytes(byte[] bytes, int count, RecordStream stream) {
		System.arraycopy(bytes, 0, stream.buffer, stream.position, count);
		stream.position += count;
		if (stream.position > stream.size) {
			stream.size = stream.position;
			stream.end = stream.position;
		}
		return count;
	}

	private static short getLineHeight(Actor widget) {
		return (short) widget.font.keyTable.metrics[1];
	}

	/**
	 * Created on first use.
	 */
	public static Settings getSettings() {
		if (game.settings == null) {
			game.settings = new Settings();
		}
		return game.settings;
	}

	/**
	 * True only when the player owns every territory of the continent; a continent with no
	 * territories counts as owned.
	 */
	public static boolean ownsContinent(int player, Continent continent) {
		boolean owns = true;
		for (int i = 0; i < continent.territoryCount; i++) {
			if (!isOwnedBy(player, GameUtils.getCell(continent.territoryIds[i], continent.map))) {
				owns = false;
			}
		}
		return owns;
	}

	public static void applyRectToChildren(Bounds rect, Actor widget) {
		for (Actor child = widget.firstChild; child != null; child = child.nextSibling) {
			if (child.visible) {
				GameUtils.applyRect(rect, child);
			}
		}
	}

	/**
	 * Vibrates only when vibration is enabled in the settings.
	 */
	public static void vibrate(int duration, Settings settings) {
		int millis = duration / 1;
		if (settings.vibrationEnabled) {
			Display.getDisplay(game.midlet).vibrate(millis);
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
		battle.statTotals[index] += amount;
		bounceScroll(battle.view.world);
	}

	/**
	 * Marks every dice slot empty with -1, which buildLayout reads as no die in phases 23 and 24.
	 */
	public static void resetSelection(Battle battle) {
		for (int i = 0; i < 3; i++) {
			battle.attackDice[i] = -1;
		}
		for (int i = 0; i < 2; i++) {
			battle.defenceDice[i] = -1;
		}
	}

	public static void addToGroup(Node node, NodeGroup group) {
		addNode(node, group.nodes);
		GameUtils.registerNode(node, group.lookup);
	}

	public static void addNode(Node node, NodeList list) {
		if (list.head == null) {
			list.head = node;
			list.tail = node;
		} else {
			node.previous = list.tail;
			list.tail = node;
		}
		list.count++;
	}
    // Scrolls the container so the child comes into view, at its far edge when moving forward.
    public static void scrollIntoView(Actor child, boolean forward, Actor container) {
        if (container != null) {
            alignTo(child, forward, container);
        }
    }

    // Keeps the container's scroll inside its content, then refreshes the list's arrows.
    public static void applyConstraints(Actor list) {
        Actor container = list.container;
        if (container != null) {
            int end = 0;
            for (Actor child = container.firstChild; child != null; child = child.nextSibling) {
                int edge = list.vertical ? child.y + child.height : child.x + child.width;
                if (child.visible && edge > end) {
                    end = edge;
                }
            }
            // Example: content ends at 300 in a container 100 high: a scroll of 250 becomes 200
            // and one of -5 becomes 0.
            int max = end - (list.vertical ? container.height : container.width);
            int scroll = list.vertical ? container.offsetY : container.offsetX;
            int clamped = scroll > max ? max : scroll;
            if (clamped < 0) {
                clamped = 0;
            }
            if (list.vertical) {
                offsetBy((short) 0, (short) (clamped - scroll), container);
            } else {
                offsetBy((short) (clamped - scroll), (short) 0, container);
            }
        }
        updateScrollArrows(list);
    }

    // Selects the child at index and latches its pressed state to flag.
    public static void applyFlag(int index, boolean flag, Actor list) {
        GameUtils.select(index, false, true, true, list);
        setPressed(flag, false, false, GameUtils.getChild(index, list));
    }

    // Restarts the actor's timeline at position with the given fraction.
    public static void clearActor(int position, int fraction, Actor actor) {
        actor.position = position;
        actor.fraction = fraction;
        actor.trackStarted = 0;
        actor.trackSynced = 0;
    }

    // Hands the actor to the root's pool, which steps it each frame.
    public static void enqueueActor(Actor actor) {
        Vector members = game.root.pool.members;
        if (!members.contains(actor)) {
            members.addElement(actor);
        }
    }

    /**
     * Index of the first equal value, or -1 if there is none.
     */
    public static int findChoice(short value, Choice choice) {
        for (int i = 0; i < choice.values.length; i++) {
            if (choice.values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // Index of the last visible child, -1 when none is.
    public static int findTopSibling(Actor list) {
        for (int i = list.childCount - 1; i >= 0; i--) {
            if (list.children[i] != null && list.children[i].visible) {
                return i;
            }
        }
        return -1;
    }

    // Screen position packed as x in the high and y in the low 16 bits.
    public static int getLocation(Actor actor) {
        return absoluteX(actor) << 16 | absoluteY(actor) & 0xffff;
    }

    public static boolean hasFlag(int bit, Entity entity) {
        return GameUtils.hasFlag(entity.flags, (byte) bit);
    }

    // Hides the panel's views from index first on.
    public static void hidePanel(int first, Panel panel) {
        for (int i = first; i < panel.views.length; i++) {
            GameUtils.setVisible(false, panel.views[i]);
        }
    }

    // Attaches the widget to parent, or detaches it when parent is null, and refreshes it.
    public static void linkWidget(Actor parent, Actor widget) {
        if (widget.parent != parent) {
            setParent(parent, widget);
        }
        GameUtils.refresh(widget);
    }

    // Gives the actor and every actor below it the image.
    public static void applyBounds(Bounds image, Actor actor) {
        GameUtils.applyRect(image, actor);
    }

    /**
     * Like assignRect, plus a dirty root for tracked actors.
     */
    public static void setSprite(Bounds sprite, Actor actor) {
        assignRect(sprite, actor);
        if (actor.tracked) {
            game.root.dirty = true;
        }
    }

    /**
     * Only a change of state attaches or detaches the focus element.
     */
    public static void setFocus(boolean active, Focus focus) {
        if (focus.active != active) {
            applyFlags(active, focus);
        }
    }

    // Shows the first element of the focus layer on the root, or takes it away.
    public static void applyFlags(boolean active, Focus focus) {
        focus.active = active;
        linkWidget(active ? game.root : null, (Actor) fetchElement(0, focus.target));
    }

    // Takes the content's windows from index first on off the screen.
    public static void hideContent(int first, Choice content) {
        for (int i = first; i < content.items.length; i++) {
            setToggle(false, content.items[i]);
        }
    }

    // Closes a battle dialog: sets the flash and modal flags, clears the pending delay and hides the overlay.
    public static void applyConstraints(boolean flashing, boolean modal, boolean clearDelay, boolean close, Input input) {
        input.flashing = flashing;
        input.modal = modal;
        if (clearDelay) {
            input.delay = 0;
            input.timer = 0;
        }
        if (close) {
            GameUtils.setActive(false, input);
            updateWidget(false, input);
        }
    }

    // The attack can go on while the origin keeps more than one army and the target is an enemy cell.
    public static boolean canAttack(Battle battle) {
        return battle.armies[battle.origin] > 1 && battle.owners[battle.targetId] != battle.currentPlayer;
    }

    // How many cards of this card's kind the current player holds.
    public static int countCardsLike(Item item) {
        return countCards(item.type, game.root.world.battle);
    }

    // Fills the card slots and the owner's inventory from the current player's hand.
    public static void openInventory(Input input) {
        Battle battle = game.root.world.battle;
        byte player = battle.currentPlayer;
        battle.owner = battle.players[player];
        Item[] items = battle.owner.inventory.items;
        for (int i = 0; i < battle.cardSlots.length; i++) {
            if (i < battle.cardCounts[player]) {
                short card = battle.cards[player][i];
                battle.cardSlots[i] = card;
                items[i].type = card;
                items[i].name = new Buffer(card, 0);
                items[i].icon = items[i].name;
            } else {
                battle.cardSlots[i] = -1;
            }
        }
        updateCardSlot(0, null);
    }

    public static void refreshInput(Input input) {
        refreshInput(true, input);
    }

    // Rebuilds the battle HUD for the current state.
    public static void refreshInput(boolean shown, Input input) {
        buildLayout(input);
        buildRoster(input);
        buildTurnPanel(input);
        showPanel(shown, input);
    }

    // Finds a card whose type the hand holds three times (wilds count); its index goes to actionIndex.
    public static boolean selectMatchingOption(Battle battle) {
        byte player = battle.currentPlayer;
        int wild = countCards((short) 4, battle);
        for (int i = 0; i < battle.cardCounts[player]; i++) {
            short card = battle.cards[player][i];
            if (card != 4 && countCards(card, battle) + wild >= 3) {
                battle.actionIndex = i;
                return true;
            }
        }
        battle.actionIndex = -1;
        return false;
    }

    // Operation 0 restores settings from the current save slot; otherwise writes them and stores the slot.
    public static void updatePair(int operation, SlotPair pair) {
        restoreState(operation, pair.current);
        if (operation != 0) {
            updateSlot(operation, pair.current);
        }
    }

    // Linear congruential step on game.randomSeed; the result lies in [low, high].
    public static short randomBetween(short low, short high) {
        game.randomSeed = game.randomSeed * 1103515245 + 12345;
        int range = high - low + 1;
        if (range <= 0) {
            return low;
        }
        // Bits 16 to 30 of the seed give 0 to 32767 before the remainder; randomBetween(0, 2) has
        // range 3 and returns 0, 1 or 2, and an empty range returns low.
        return (short) (low + ((game.randomSeed >>> 16) & 0x7FFF) % range);
    }

    // Shows or hides the card inventory; ready card frames are released.
    public static void flushBoth(boolean shown, ItemGroup group) {
        synchronized (group) {
            group.active = shown;
            if (!shown) {
                for (int i = 0; i < group.items.length; i++) {
                    if (GameUtils.isReady(group.items[i].resource)) {
                        GameUtils.flushItem(group.items[i].resource);
                    }
                }
            }
        }
    }

    // Clears the HUD timers and transient flags before a new turn.
    public static void resetInput(Input input) {
        input.busy = 0;
        input.delay = 0;
        input.timer = 0;
        input.fadeDelay = 0;
        input.flashing = false;
        input.flashTime = 0;
        input.direction = 0;
        input.offset = 0;
        input.transition = 0;
        input.firstShow = true;
    }

    // Starts the turn of player: reinforcements (max(3, territories / 3) plus held continents) and the forced trade flag.
    public static void assignInputPlayer(int player, Input input) {
        Battle battle = game.root.world.battle;
        Handler handler = battle.players[player];
        input.player = player;
        input.modal = !handler.automatic;
        battle.conquered = false;
        battle.mustTrade[player] = battle.cardCounts[player] >= 5;
        if (battle.state == 4 || battle.state == 6) {
            return;
        }
        int owned = 0;
        for (int i = 0; i < 42; i++) {
            if (battle.owners[i] == player) {
                owned++;
            }
        }
        // Example: 14 territories give 4 and 7 give the minimum 3, before continent bonuses. The
        // claim states 4 and 6 return before any reinforcement.
        int armies = owned / 3;
        if (armies < 3) {
            armies = 3;
        }
        MapView map = battle.view.world;
        for (int i = 0; i < map.continentCount; i++) {
            if (ownsContinent(player, map.continents[i])) {
                armies += map.continents[i].bonus;
            }
        }
        GameUtils.addReinforcements(armies, battle);
    }

    public static boolean containsTerritory(int territory, Continent continent) {
        for (int i = 0; i < continent.territoryCount; i++) {
            if (continent.territoryIds[i] == territory) {
                return true;
            }
        }
        return false;
    }

    public static void redrawMap(MapView map) {
        for (int i = 0; i < 42; i++) {
            if (map.cells[i] != null) {
                GameUtils.redrawCell(map.cells[i]);
            }
        }
    }

    // Sets the board motion: scrolling, or a steady velocity applied each frame by stepActor.
    public static void setScrollVelocity(boolean scrolling, int velocityX, int velocityY, MapView map) {
        map.scrolling = scrolling;
        map.velocityX = velocityX;
        map.velocityY = velocityY;
    }

    // Scrolls back to the rest position of the current page.
    public static void snapPage(MapView map) {
        map.scrollX = (short) -map.offset;
        map.scrollY = 0;
        map.scrolling = true;
        map.offset = 0;
    }

    // Keeps the view centre on the board: x wraps round in scroll mode 2 and is clamped otherwise;
    // y is clamped too when vertical is set.
    public static void updateScrollPosition(boolean vertical, MapView map) {
        int width = map.maxX - map.minX;
        int x = map.posX;
        int y = map.posY;
        if (x < map.minX) {
            // Example in mode 2 with limits 0 and 1000: x of -30 wraps to 970; in other modes it
            // is clamped to 0.
            x = map.scrollMode == 2 ? x + width : map.minX;
        } else if (x > map.maxX) {
            x = map.scrollMode == 2 ? x - width : map.maxX;
        }
        if (vertical) {
            if (y < map.minY) {
                y = map.minY;
            } else if (y > map.maxY) {
                y = map.maxY;
            }
        }
        scrollBy((short) (map.posX - x), (short) (map.posY - y), map);
        map.posX = x;
        map.posY = y;
    }

    // Element n of a loaded node.
    public static Object fetchElement(int n, Layer layer) {
        return layer.objects[n];
    }

    // The battle's dialog layer (elements 3 to 12, 84, 85).
    public static Layer getDialogLayer(Battle battle) {
        return battle.detailPanel.layer;
    }

    public static Object getCurrent(ConfigBlock config) {
        return fetchElement(config.current, config.layer);
    }

    // The reference count of a node.
    public static int getNodeState(int node, Palette palette) {
        return GameUtils.extractBits(palette.nodes[GameUtils.extractBits(node, 0x7FFF, 0)], 0xFFFF, 0);
    }

    // A new locale drops the loaded localized nodes, so that they load again in it.
    public static void setMode(short mode, Palette palette) {
        if (palette.mode == mode) {
            return;
        }
        palette.mode = mode;
        for (int i = 0; i < palette.frames.length; i++) {
            Frame frame = palette.frames[i];
            if (frame != null && frame.node < 0) {
                frame.data = null;
                frame.layer = null;
            }
        }
    }

    public static void resetScene(Scene scene) {
        scene.state.position = 0;
    }

    // Puts value into the bit field mask (at shift) of base.
    public static int insertBits(int base, int value, int mask, int shift) {
        // Example: base 0x12345678, value 0xAB, mask 0x00FF0000 and shift 16 give 0x12AB5678.
        return (base & ~mask) | ((value << shift) & mask);
    }

    public static boolean hasValidRef(Object resource) {
        // State 6 is what loadResource sets once the layer has been read in full.
        return ((Layer) resource).state == 6;
    }

    public static boolean isValid(Frame frame) {
        return frame.data != null;
    }

    // An app property (from the JAD) as text; a missing one is empty.
    public static Buffer getAppProperty(Buffer name) {
        String value = app.getAppProperty(GameUtils.toJavaString(name));
        if (value == null) {
            value = "";
        }
        return fromString(value);
    }

    // The MG_Impl variant that the matcher's names pick.
    public static int lookupValue(TextMatcher matcher) {
        return detectImplementation(matcher);
    }

    // Appends text to target.
    public static void appendText(Buffer text, Buffer target) {
        if (text != null) {
            append(text.chars, target);
        }
    }

    // A product named by this MIDlet's own name.
    public static boolean matchesProduct(Buffer product, ProductHolder holder) {
        return contentEquals(getAppProperty(fromString("MIDlet-Name")), product);
    }

    // Sounds can play: the device settings have the player on.
    public static boolean isReady() {
        return getSettings().enabled;
    }

    // Loads (operation 0) or saves a save slot; a loaded slot weighs its store's version.
    public static void updateSlot(int operation, Reader slot) {
        syncRecords(operation, slot.cursor);
        if (operation == 0) {
            // The slot's version copies the store's version, which stepMotion compares between the
            // two slots.
            slot.version = slot.cursor.version;
            slot.entry = GameUtils.getEntry(2, slot.cursor);
            slot.available = slot.entry.enabled;
        }
    }

    // Every entry back to empty, as before anything was saved.
    public static void resetAll(Cursor records) {
        for (int i = 0; i < records.count; i++) {
            RecordEntry entry = records.entries[i];
            for (int k = 0; k < entry.length; k++) {
                entry.data[k] = 0;
            }
            entry.offset = 0;
            entry.enabled = false;
            entry.dirty = false;
        }
    }

    // Marks an entry as holding data (or not) and as changed.
    public static void toggleFlag(boolean enabled, RecordEntry entry) {
        entry.enabled = enabled;
        entry.dirty = true;
    }

    public static void writeShort(short value, RecordEntry entry) {
        // High byte first.
        GameUtils.writeByte((byte) (value >> 8), entry);
        GameUtils.writeByte((byte) value, entry);
    }

    // Reads the four bytes that writeInt wrote.
    public static int combineReads(RecordEntry entry) {
        // Example: words 0x0001 and 0x0002 give 65538; the second word is masked so its sign does
        // not reach the high half.
        return GameUtils.readWord(entry) << 16 | GameUtils.readWord(entry) & 0xffff;
    }

    public static int loadValue(Reader reader) {
        return combineReads(reader.entry);
    }

    // Turns the sound settings' flag on or off; off stops what plays.
    public static void setEnabledFlag(boolean enabled, Settings settings) {
        settings.enabled = enabled;
        if (!enabled) {
            stopSounds(settings);
        }
    }

    // Stops the settings' music and sound effects.
    public static void stopSounds(Settings settings) {
        GameUtils.stop(settings.track.channel.handle);
        GameUtils.stop(settings.audio.channel.handle);
    }

    // Draws one line of text with the font's glyphs, starting at x, y.
    public static void drawText(Buffer text, short x, short y, Font font, Bounds target) {
        ByteTable keys = font.keyTable;
        int length = GameUtils.length(text.chars);
        for (int i = 0; i < length; i++) {
            short ch = text.chars[i];
            int index = getKeyIndex(GameUtils.mapKey(ch, keys), keys);
            if (index != 65535) {
                drawFrame(index, target, x, y, (short) 0, (short) 0, false, false, false, false, font.glyphs);
            }
            // x advances even for glyphs missing from the table, by the 0 width charWidth gives
            // them.
            x += charWidth(ch, i == 0, i == length - 1, font);
        }
    }

    public static boolean isNonEmpty(Buffer text) {
        return GameUtils.length(text.chars) > 0;
    }

    // Line table: slot 0 of a line is its end offset
    public static int lineEnd(Buffer lines, int index) {
        return getSpanStart(lines, index);
    }

    public static void setSpanStart(Buffer lines, int index, int start) {
        lines.spans[index * 3] = start;
    }

    public static int getFrameIndex(Actor actor) {
        return actor.current;
    }

    // Steps every member of a timeline actor by the same time and delta
    public static void stepChildren(int time, int delta, Actor actor) {
        for (int i = 0; i < actor.members.size(); i++) {
            Actor child = (Actor) actor.members.elementAt(i);
            if (child != null) {
                stepMotion(time, delta, child);
            }
        }
    }

    // Shows the element of the loaded layer that the MG_Impl variant picks
    public static void advanceTo(int variant, Counter counter) {
        linkWidget(game.root, (Actor) fetchElement(variant, (Layer) counter.pending));
    }

    /**
     * Only moves the actor, through setPosition; width and height stay as they are.
     */
    public static void setBounds(int x, int y, Actor actor) {
        setPosition((short) x, (short) y, actor);
    }

    // The layout rectangle of an actor, whose origin the positions of its children are taken from.
    public static Bounds getRect(Actor actor) {
        return actor.rect;
    }

    // The actor on the root with the given id, or null.
    public static Entity getEntity(int id) {
        int index = indexOfChild(game.root, id);
        return index < 0 ? null : GameUtils.getChild(index, game.root);
    }

}
