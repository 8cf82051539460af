import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameLogic {
    public static risk app;
    public static byte[] dataBuffer;
    public static boolean forceGc;
    public static byte[] blankBytes;
    public static risk activeMidlet;
    public static short locale;
    public static short[] shortBuffer;
    public static Actor rootWidget;
    public static Game game;
    public static int[] intBuffer = new int[8];
    public static Bounds cache;
    public static Object lock;
    public static GameCanvas display;
    public static boolean active = true;

    /**
     * Rebuilds the battle info panel for the current battle phase. Every optional element is first
     * hidden, then the phase branch shows only the ones it needs. Each branch picks a title buffer
     * (txt), which goes into an icon actor, and a body buffer (selectInfoText), which goes into
     * the info box. The shared tail at the end applies both, so a branch that leaves either one
     * null hides that part.
     */
    public static void buildLayout(Input player) {
        Battle battle = ((Actor) game.root).world.battle;
        byte phase = battle.state;
        // The battler at activeIndex. Phases 23 and 24 check its revealed flag before the final
        // inventory flush.
        Handler enemyBattler = battle.players[battle.activeIndex];
        // Only phase 23 and phase 24 use this layer, both with element 11. Every other lookup goes
        // through parent2.
        Layer parent = getContext(battle);
        Layer parent2 = GameUtils.getLayer(battle);
        // The info box is cleared before it is fetched again, so a failed cast here leaves it null
        // rather than pointing at the previous layout's actor.
        player.infoBox = null;
        // The info box starts unselectable. Later phases only ever set it false again and never
        // turn it back on.
        player.infoBox = (Actor) fetchElement(184, parent2);
        player.infoBox.selectable = false;
        Actor menuIcon = (Actor) fetchElement(185, parent2);
        GameUtils.setVisible(false, menuIcon);
        menuIcon.selectable = false;
        // Runs before the per-phase branches, so anything it shows can still be hidden or
        // overwritten below.
        openInventory(player);
        Actor buffComp1 = (Actor) fetchElement(166, parent2);
        GameUtils.setVisible(false, buffComp1);
        Actor buffComp2 = (Actor) fetchElement(167, parent2);
        GameUtils.setVisible(false, buffComp2);
        Actor buffIndList = (Actor) fetchElement(165, parent2);
        GameUtils.setVisible(false, buffIndList);
        Actor buffIndList2 = (Actor) fetchElement(168, parent2);
        GameUtils.setVisible(false, buffIndList2);
        Actor buffIndList3 = (Actor) fetchElement(169, parent2);
        GameUtils.setVisible(false, buffIndList3);
        Actor[] statusIcons = new Actor[4];
        int k = 0;
        while (k < 4) {
            statusIcons[k] = new Actor(3);
            ++k;
        }
        k = 0;
        while (k < 4) {
            statusIcons[k] = (Actor) fetchElement(147 + k, parent2);
            GameUtils.setVisible(false, statusIcons[k]);
            ++k;
        }
        Actor skillText = (Actor) fetchElement(170, parent2);
        GameUtils.setVisible(false, skillText);
        Actor skillText2 = (Actor) fetchElement(171, parent2);
        // Resizes the label to the height that measureText reports for its current width and text,
        // keeping its content width. The label is still hidden after this, so the sizing must come
        // before any branch makes it visible. The same pattern repeats for the other measured
        // labels below.
        short skillLineY = skillText2.width;
        short nameHeight = skillText2.contentSize[0];
        short x1 = GameUtils.measureText(skillLineY, skillText2.text)[1];
        GameUtils.setSize(nameHeight, x1, skillText2);
        GameUtils.setVisible(false, skillText2);
        Actor skillText3 = (Actor) fetchElement(172, parent2);
        GameUtils.setVisible(false, skillText3);
        Actor skillText4 = (Actor) fetchElement(173, parent2);
        GameUtils.setVisible(false, skillText4);
        // The active battler's type id selects which name buffer (17 + id) and which sprite bounds
        // (201 + id) are used. It must stay within the range of those element tables.
        int enemyTypeIndex = battle.faction[battle.activeIndex];
        Buffer enemyVariation = (Buffer) fetchElement(96, parent2);
        Buffer enemyImmunity = (Buffer) fetchElement(97, parent2);
        Buffer damageTypes = (Buffer) fetchElement(17 + enemyTypeIndex, parent2);
        Bounds _battlerSpr = (Bounds) fetchElement(201 + enemyTypeIndex, parent2);
        Actor battlerSpr = (Actor) fetchElement(219, parent2);
        GameUtils.setVisible(false, battlerSpr);
        // Copies the type-specific sprite bounds onto the shared sprite actor while it is still
        // hidden. Phases 25 and 37 later make that actor visible.
        setSprite(_battlerSpr, battlerSpr);
        Actor enemyTypeName = (Actor) fetchElement(220, parent2);
        GameUtils.setVisible(false, enemyTypeName);
        Actor enemyVariationName = (Actor) fetchElement(222, parent2);
        GameUtils.setVisible(false, enemyVariationName);
        // Flashing is reset on every rebuild. Only the skill path of phase 31 turns it on again,
        // together with flashTime and timer.
        player.flashing = false;
        Actor damageTypeText = (Actor) fetchElement(239, parent2);
        short damageLineY = damageTypeText.width;
        short nameHeight2 = damageTypeText.contentSize[0];
        short x2 = GameUtils.measureText(damageLineY, damageTypeText.text)[1];
        GameUtils.setSize(nameHeight2, x2, damageTypeText);
        GameUtils.setVisible(false, damageTypeText);
        Actor damageText = (Actor) fetchElement(240, parent2);
        GameUtils.setVisible(false, damageText);
        Actor weaknessText = (Actor) fetchElement(225, parent2);
        GameUtils.setVisible(false, weaknessText);
        Actor resistText = (Actor) fetchElement(226, parent2);
        GameUtils.setVisible(false, resistText);
        Actor missMinusText = (Actor) fetchElement(229, parent2);
        short missLineY = missMinusText.width;
        short nameHeight3 = missMinusText.contentSize[0];
        short x3 = GameUtils.measureText(missLineY, missMinusText.text)[1];
        GameUtils.setSize(nameHeight3, x3, missMinusText);
        GameUtils.setVisible(false, missMinusText);
        Actor missText = (Actor) fetchElement(232, parent2);
        GameUtils.setVisible(false, missText);
        Actor immunePlusText = (Actor) fetchElement(230, parent2);
        short immuneLineY = immunePlusText.width;
        short nameHeight4 = immunePlusText.contentSize[0];
        short x4 = GameUtils.measureText(immuneLineY, immunePlusText.text)[1];
        GameUtils.setSize(nameHeight4, x4, immunePlusText);
        GameUtils.setVisible(false, immunePlusText);
        Actor immuneText = (Actor) fetchElement(233, parent2);
        GameUtils.setVisible(false, immuneText);
        Actor immuneMinusText = (Actor) fetchElement(231, parent2);
        short immuneMinusY = immuneMinusText.width;
        short nameHeight5 = immuneMinusText.contentSize[0];
        short x5 = GameUtils.measureText(immuneMinusY, immuneMinusText.text)[1];
        GameUtils.setSize(nameHeight5, x5, immuneMinusText);
        GameUtils.setVisible(false, immuneMinusText);
        Actor dropText = (Actor) fetchElement(234, parent2);
        GameUtils.setVisible(false, dropText);
        Actor skillNameHeight = (Actor) fetchElement(182, parent2);
        GameUtils.setVisible(true, skillNameHeight);
        // Flushes the owner's inventory with true on every rebuild. Phases 23 and 24 flush again
        // with false when the active battler is unrevealed.
        flushBoth(true, battle.owner.inventory);
        Actor[] enemies = GameUtils.newActorArray(2);
        k = 0;
        while (k < 2) {
            enemies[k] = (Actor) fetchElement(215 + k, parent2);
            GameUtils.setVisible(false, enemies[k]);
            setFrame(0, enemies[k]);
            ++k;
        }
        Actor heroes = (Actor) fetchElement(223, parent2);
        GameUtils.setVisible(false, heroes);
        setFrame(0, heroes);
        // Takes the position of the variation-name actor relative to its parent's property layer.
        // Negative coordinates are mirrored to positive before the margin is added.
        short[] battleActor = GameUtils.toPosition(GameUtils.locateIn(GameUtils.locate(loadAppProperty(enemyVariationName.parent)), enemyVariationName));
        short localX = battleActor[0];
        if (localX < 0) {
            localX = (short) -localX;
        }
        // Adds a fixed 20-unit margin to each axis. The random offsets below are then added on
        // top. For example, a position of (-30, 12) becomes (50, 32) before the random part is
        // added.
        short localX2 = (short) (localX + 20);
        short localY = battleActor[1];
        if (localY < 0) {
            localY = (short) -localY;
        }
        short localY2 = (short) (localY + 20);
        // The x and y offsets use different upper bounds, 41 and 40, so the random spread is not
        // square.
        localX2 += randomBetween((short) 0, (short) 41);
        localY2 += randomBetween((short) 0, (short) 40);
        setPosition(localX2, localY2, heroes);
        // These stay null unless a branch assigns them. The tail uses null to decide what to hide.
        Buffer txt = null;
        Actor infotextIcon = null;
        Buffer selectInfoText = null;
        if (phase == 2) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            // The frame is acquired only long enough to read one buffer from its layer and is then
            // released. The buffer is taken out before the release, and each acquire in this
            // method is paired with a release in the same block.
            Frame menuFrame = GameUtils.acquireFrame(-2146500583);
            Object menuJsonObj = fetchElement(8, menuFrame.layer);
            txt = (Buffer) menuJsonObj;
            GameUtils.releaseFrame(menuFrame);
            selectInfoText = (Buffer) fetchElement(23, parent2);
        } else if (phase == 46) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            Frame menuFrame = GameUtils.acquireFrame(-2146500583);
            Object menuJsonObj = fetchElement(22, menuFrame.layer);
            txt = (Buffer) menuJsonObj;
            GameUtils.releaseFrame(menuFrame);
            // Builds the body from three buffers appended in order: variation, type-specific
            // damage text, immunity. The new buffer keeps the shared element buffers from being
            // changed by the appends.
            selectInfoText = new Buffer(0);
            loadProperty(enemyVariation, selectInfoText);
            loadProperty(damageTypes, selectInfoText);
            loadProperty(enemyImmunity, selectInfoText);
        } else if (phase == 3) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(25, parent2);
            if (battle.mode == 2) {
                selectInfoText = (Buffer) fetchElement(27, parent2);
            } else {
                selectInfoText = (Buffer) fetchElement(26, parent2);
            }
        } else if (phase == 5) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(28, parent2);
            selectInfoText = (Buffer) fetchElement(29, parent2);
        } else if (phase == 7) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(28, parent2);
            // Starts from a copy of element 31, so appending the label and the two fixed pieces
            // does not change the stored element.
            selectInfoText = new Buffer((Buffer) fetchElement(31, parent2), 0);
            // The label of the active battler goes between the opening text and element 98, then
            // element 30 follows.
            loadProperty(new Buffer(battle.labels[battle.activeIndex], 0), selectInfoText);
            loadProperty((Buffer) fetchElement(98, parent2), selectInfoText);
            loadProperty((Buffer) fetchElement(30, parent2), selectInfoText);
        } else if (phase == 8) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(32, parent2);
            selectInfoText = (Buffer) fetchElement(34, parent2);
        } else if (phase == 9) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(32, parent2);
            selectInfoText = (Buffer) fetchElement(33, parent2);
        } else if (phase == 11) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(39, parent2);
            selectInfoText = (Buffer) fetchElement(40, parent2);
        } else if (phase == 13) {
            // The only phase that uses layout mode 1. It sets no body text, so the tail hides the
            // info box.
            player.layoutMode = 1;
            infotextIcon = (Actor) fetchElement(194, parent2);
            txt = (Buffer) fetchElement(67, parent2);
            int count = 0;
            // Shows four icons and four value labels. The labels hold battleValue for keys 1 to 4,
            // so the key is the loop index plus one.
            while (count < 4) {
                Actor menuIcon2 = (Actor) fetchElement(151 + count, parent2);
                GameUtils.setVisible(true, menuIcon2);
                Buffer txtSub = new Buffer(battleValue((short) (count + 1), battle), 0);
                menuIcon2 = (Actor) fetchElement(159 + count, parent2);
                GameUtils.setText(txtSub, menuIcon2);
                GameUtils.setVisible(true, menuIcon2);
                ++count;
            }
        } else if (phase == 10) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(35, parent2);
            selectInfoText = (Buffer) fetchElement(36, parent2);
            // Phase 10 shows the skill block. The reward and bonus values are written as numbers
            // into the third and fourth skill labels.
            player.infoBox.selectable = false;
            GameUtils.setVisible(true, skillText);
            GameUtils.setVisible(true, skillText2);
            Buffer skillName = new Buffer(battle.rewardValue, 0);
            Buffer skillDesc = new Buffer(battle.bonusValue, 0);
            GameUtils.setText(skillName, skillText3);
            GameUtils.setText(skillDesc, skillText4);
            GameUtils.setVisible(true, skillText3);
            GameUtils.setVisible(true, skillText4);
        } else if (phase == 19) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(44, parent2);
            selectInfoText = (Buffer) fetchElement(45, parent2);
        } else if (phase == 20) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(44, parent2);
            selectInfoText = (Buffer) fetchElement(46, parent2);
        } else if (phase == 47) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(39, parent2);
            selectInfoText = (Buffer) fetchElement(41, parent2);
        } else if (phase == 26) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(57, parent2);
            selectInfoText = (Buffer) fetchElement(52, parent2);
            // The remaining count is the stock of the selected item minus what countSelected
            // reports. Example: 5 in stock and 2 selected shows 3 remaining.
            int itemCount = battle.itemCounts[battle.selectedItem];
            Buffer itemCount2 = new Buffer(itemCount - GameUtils.countSelected(battle), 0);
            GameUtils.setText(itemCount2, buffComp2);
            // useCount is overwritten with the selected count, so later code sees the same number
            // that this screen shows.
            itemCount = GameUtils.countSelected(battle);
            battle.useCount = itemCount;
            Buffer usedCount = new Buffer(battle.useCount, 0);
            GameUtils.setText(usedCount, buffIndList);
        } else if (phase == 27) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(57, parent2);
            selectInfoText = (Buffer) fetchElement(53, parent2);
        } else if (phase == 28) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(57, parent2);
            selectInfoText = (Buffer) fetchElement(54, parent2);
        } else if (phase == 29) {
            player.layoutMode = 0;
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(57, parent2);
            selectInfoText = (Buffer) fetchElement(55, parent2);
        } else if (phase != 25) {
            if (phase == 33) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(59, parent2);
                selectInfoText = (Buffer) fetchElement(60, parent2);
            } else if (phase == 34) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(59, parent2);
                selectInfoText = (Buffer) fetchElement(61, parent2);
            } else if (phase == 35) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(59, parent2);
                selectInfoText = (Buffer) fetchElement(62, parent2);
            } else if (phase == 48) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(59, parent2);
                selectInfoText = (Buffer) fetchElement(65, parent2);
            } else if (phase == 49) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(59, parent2);
                selectInfoText = (Buffer) fetchElement(66, parent2);
            } else if (phase == 38) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(67, parent2);
                selectInfoText = (Buffer) fetchElement(68, parent2);
                // statusId is 1-based, so it must be 1 to 4 to index the four status icons. A
                // value of 0 throws an index exception.
                GameUtils.setVisible(true, statusIcons[battle.statusId - 1]);
            } else if (phase == 39) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(67, parent2);
                selectInfoText = (Buffer) fetchElement(69, parent2);
            } else if (phase == 50) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(67, parent2);
                selectInfoText = (Buffer) fetchElement(70, parent2);
            } else if (phase == 51) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(67, parent2);
                selectInfoText = (Buffer) fetchElement(71, parent2);
            } else if (phase == 52) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(67, parent2);
                selectInfoText = (Buffer) fetchElement(72, parent2);
            } else if (phase == 30) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(73, parent2);
                int index = battle.targetIndex;
                // Phases 30 and 40 (unrevealed case) set a delay of 1650 on the player.
                player.delay = 1650;
                Buffer battlerType = null;
                // A non-negative target state uses the target's type name (11 + type id).
                // Otherwise the name comes from the frame layer at 3 + index, where index is the
                // opposite of activeIndex: 1 when activeIndex is 0, else 0.
                if (battle.targetStates[index] >= 0) {
                    battlerType = (Buffer) fetchElement(11 + battle.faction[index], parent2);
                } else {
                    index = 0;
                    if (battle.activeIndex == 0) {
                        index = 1;
                    }
                    Frame frame = GameUtils.acquireFrame(-2146500583);
                    Object jsonBuffer = fetchElement(3 + index, frame.layer);
                    battlerType = (Buffer) jsonBuffer;
                    GameUtils.releaseFrame(frame);
                }
                GameUtils.setText(battlerType, weaknessText);
                GameUtils.setVisible(true, weaknessText);
                // Panel 4 is shown with false here and in the unrevealed branch of phase 40. Phase
                // 40's revealed branch uses panel 3.
                GameUtils.showPanel(4, false, ((Actor) game.root).world.panel);
            } else if (phase == 31) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                GameUtils.setVisible(true, menuIcon);
                GameUtils.setVisible(false, player.infoBox);
                int skill_mpcost = 0;
                boolean enableItemSelection = false;
                boolean enableSkillSelection = false;
                // The item check runs first. A matching item blocks the skill check, so at most
                // one of the two flags is set.
                if (selectMatchingOption(battle)) {
                    enableItemSelection = true;
                    txt = (Buffer) fetchElement(74, parent2);
                    GameUtils.setVisible(true, enemyVariationName);
                } else if (GameUtils.canUseSkill(battle)) {
                    enableSkillSelection = true;
                    txt = (Buffer) fetchElement(75, parent2);
                    GameUtils.setVisible(true, enemyVariationName);
                }
                // The item or skill comes from the inventory at actionIndex. Reaching here assumes
                // that index is valid whenever either flag is set.
                if (enableItemSelection || enableSkillSelection) {
                    Item itemSkill = battle.owner.inventory.items[battle.actionIndex];
                    Actor enemyVariationName2 = (Actor) fetchElement(222, parent2);
                    GameUtils.setVisible(true, enemyVariationName2);
                    GameUtils.setText(itemSkill.icon, enemyVariationName2);
                    skill_mpcost = lookupValue(itemSkill);
                }
                int index = battle.userIndex;
                Handler _user = battle.players[index];
                Buffer skillInfo2 = null;
                Buffer userName;
                // Unrevealed users get the generic name (element 99) and the unrevealed variants
                // of the action text (77 or 79). Revealed users get their type name and elements
                // 76 or 78.
                if (!_user.revealed) {
                    userName = (Buffer) fetchElement(99, parent2);
                    if (enableItemSelection) {
                        skillInfo2 = (Buffer) fetchElement(77, parent2);
                        GameUtils.setVisible(true, damageTypeText);
                        Buffer mpcost = new Buffer(skill_mpcost, 0);
                        GameUtils.setText(mpcost, damageText);
                        GameUtils.setVisible(true, damageText);
                    }
                    if (enableSkillSelection) {
                        // The skill path starts the flash from time 0 with a timer of 700, and
                        // restarts the sprite from frame 0 so each rebuild replays it from the
                        // start.
                        player.flashing = true;
                        player.flashTime = 0;
                        skillInfo2 = (Buffer) fetchElement(79, parent2);
                        player.timer = 700;
                        GameUtils.setVisible(true, heroes);
                        setFrame(0, heroes);
                    }
                } else {
                    userName = (Buffer) fetchElement(17 + battle.faction[index], parent2);
                    if (enableItemSelection) {
                        skillInfo2 = (Buffer) fetchElement(76, parent2);
                        GameUtils.setVisible(true, damageTypeText);
                        Buffer mpcost = new Buffer(skill_mpcost, 0);
                        GameUtils.setText(mpcost, damageText);
                        GameUtils.setVisible(true, damageText);
                    }
                    if (enableSkillSelection) {
                        skillInfo2 = (Buffer) fetchElement(78, parent2);
                        player.flashing = true;
                        player.flashTime = 0;
                        player.timer = 700;
                        GameUtils.setVisible(true, heroes);
                        setFrame(0, heroes);
                    }
                }
                // Body order: user name, separator (element 98), action text. If an action is
                // selected, a second separator, the item name and element 120 are appended.
                selectInfoText = new Buffer(userName, 0);
                Buffer who = (Buffer) fetchElement(98, parent2);
                loadProperty(who, selectInfoText);
                // If neither flag is set, skillInfo2 stays null, and loadProperty appends
                // nothing for it.
                loadProperty(skillInfo2, selectInfoText);
                int id = battle.actionIndex;
                // An actionIndex of -1 means nothing is selected, and the item-name suffix is left
                // out.
                if (id != -1) {
                    loadProperty(who, selectInfoText);
                    loadProperty(battle.owner.inventory.items[id].name, selectInfoText);
                    loadProperty((Buffer) fetchElement(120, parent2), selectInfoText);
                }
            } else if (phase == 40) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                player.infoBox.selectable = false;
                Handler _user = battle.players[battle.targetIndex];
                // The hit and damage values are read at activeIndex, even though the revealed
                // check uses the battler at targetIndex.
                byte whichVersion = battle.activeIndex;
                // Mode 2 always takes the detailed result path, whether or not the target is
                // revealed. The text from the frame layer goes into the resist label instead of
                // the body.
                if (_user.revealed || battle.mode == 2) {
                    txt = (Buffer) fetchElement(84, parent2);
                    if (battle.mode == 2) {
                        Frame frame = GameUtils.acquireFrame(-2146500583);
                        Object jsonBuffer = fetchElement(3 + battle.activeIndex, frame.layer);
                        Buffer buffer3 = (Buffer) jsonBuffer;
                        GameUtils.releaseFrame(frame);
                        GameUtils.setText(buffer3, resistText);
                        GameUtils.setVisible(true, resistText);
                    } else {
                        selectInfoText = (Buffer) fetchElement(85, parent2);
                    }
                    Buffer descriptionTitle = new Buffer(battle.hitValues[whichVersion], 0);
                    GameUtils.setText(descriptionTitle, missText);
                    descriptionTitle = new Buffer(battle.damageValues[whichVersion], 0);
                    GameUtils.setText(descriptionTitle, immuneText);
                    descriptionTitle = new Buffer(battle.totalValue, 0);
                    GameUtils.setText(descriptionTitle, dropText);
                    GameUtils.setVisible(true, missMinusText);
                    GameUtils.setVisible(true, missText);
                    GameUtils.setVisible(true, immunePlusText);
                    GameUtils.setVisible(true, immuneText);
                    GameUtils.setVisible(true, immuneMinusText);
                    GameUtils.setVisible(true, dropText);
                    GameUtils.showPanel(3, false, ((Actor) game.root).world.panel);
                } else {
                    txt = (Buffer) fetchElement(83, parent2);
                    Buffer buffer3 = (Buffer) fetchElement(86, parent2);
                    GameUtils.setText(buffer3, weaknessText);
                    GameUtils.setVisible(true, weaknessText);
                    GameUtils.showPanel(4, false, ((Actor) game.root).world.panel);
                    player.delay = 1650;
                }
            } else if (phase == 41) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                player.infoBox.selectable = false;
                txt = (Buffer) fetchElement(88, parent2);
                if (battle.mode == 2) {
                    Frame frame = GameUtils.acquireFrame(-2146500583);
                    Buffer buffer3 = (Buffer) fetchElement(3 + battle.targetIndex, frame.layer);
                    GameUtils.releaseFrame(frame);
                    GameUtils.setText(buffer3, weaknessText);
                    GameUtils.setVisible(true, weaknessText);
                } else {
                    selectInfoText = (Buffer) fetchElement(89, parent2);
                }
                // Phase 41 always reads hit and damage values from slot 0, unlike phase 40, which
                // uses activeIndex.
                Buffer descriptionTitle = new Buffer(battle.hitValues[0], 0);
                GameUtils.setText(descriptionTitle, missText);
                descriptionTitle = new Buffer(battle.damageValues[0], 0);
                GameUtils.setText(descriptionTitle, immuneText);
                descriptionTitle = new Buffer(battle.totalValue, 0);
                GameUtils.setText(descriptionTitle, dropText);
                GameUtils.setVisible(true, missMinusText);
                GameUtils.setVisible(true, missText);
                GameUtils.setVisible(true, immunePlusText);
                GameUtils.setVisible(true, immuneText);
                GameUtils.setVisible(true, immuneMinusText);
                GameUtils.setVisible(true, dropText);
            } else if (phase == 23) {
                // Layout modes 2 (phases 23 and 24) fill the slot grids and set no title or body,
                // so the tail hides the info box.
                player.layoutMode = 2;
                fetchElement(11, parent);
                Buffer naText = new Buffer(battle.partyValue, 0);
                Buffer naText2 = new Buffer(battle.enemyValue, 0);
                Actor bossName = (Actor) fetchElement(191, parent2);
                GameUtils.setText(naText, bossName);
                bossName = (Actor) fetchElement(192, parent2);
                GameUtils.setText(naText2, bossName);
                Actor[] statusIcons2 = GameUtils.newActorArray(3);
                Actor[] statusIcons3 = GameUtils.newActorArray(3);
                int i = 0;
                while (i < 3) {
                    statusIcons2[i] = (Actor) fetchElement(141 + i, parent2);
                    GameUtils.setVisible(false, statusIcons2[i]);
                    statusIcons3[i] = (Actor) fetchElement(131 + i, parent2);
                    GameUtils.setVisible(false, statusIcons3[i]);
                    ++i;
                }
                Actor[] statusIcons4 = GameUtils.newActorArray(2);
                Actor[] statusIcons5 = GameUtils.newActorArray(2);
                i = 0;
                while (i < 2) {
                    statusIcons4[i] = (Actor) fetchElement(144 + i, parent2);
                    GameUtils.setVisible(false, statusIcons4[i]);
                    statusIcons5[i] = (Actor) fetchElement(134 + i, parent2);
                    GameUtils.setVisible(false, statusIcons5[i]);
                    ++i;
                }
                // Three party slots use elements 126 to 128 and two enemy slots use 129 and 130.
                // Slot counts are fixed at 3 and 2 throughout phases 23 and 24.
                Buffer[] buffers = GameUtils.newTextArray(3);
                buffers[0] = (Buffer) fetchElement(126, parent2);
                buffers[1] = (Buffer) fetchElement(127, parent2);
                buffers[2] = (Buffer) fetchElement(128, parent2);
                Buffer[] buffers2 = GameUtils.newTextArray(2);
                buffers2[0] = (Buffer) fetchElement(129, parent2);
                buffers2[1] = (Buffer) fetchElement(130, parent2);
                Actor[] statusIcons6 = GameUtils.newActorArray(3);
                statusIcons6[0] = (Actor) fetchElement(186, parent2);
                statusIcons6[1] = (Actor) fetchElement(187, parent2);
                statusIcons6[2] = (Actor) fetchElement(188, parent2);
                Actor[] statusIcons7 = GameUtils.newActorArray(2);
                statusIcons7[0] = (Actor) fetchElement(189, parent2);
                statusIcons7[1] = (Actor) fetchElement(190, parent2);
                i = 0;
                while (i < 3) {
                    GameUtils.setVisible(false, statusIcons6[i]);
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    GameUtils.setVisible(false, statusIcons7[i]);
                    ++i;
                }
                // When the battle is finished, all slot labels stay hidden and only the names and
                // sprites below are set.
                if (!battle.finished) {
                    i = 0;
                    while (i < 3) {
                        int id = battle.partySlots[i];
                        // A slot id of -1 means the slot is empty. Otherwise the frame used is id
                        // - 1, so ids are 1-based.
                        if (id != -1) {
                            GameUtils.formatCount(id, buffers[i]);
                            GameUtils.setText(buffers[i], statusIcons6[i]);
                            setFrame(id - 1, statusIcons2[i]);
                            GameUtils.setVisible(true, statusIcons2[i]);
                        } else {
                            GameUtils.setVisible(false, statusIcons6[i]);
                        }
                        ++i;
                    }
                    i = 0;
                    while (i < 2) {
                        int id = battle.enemySlots[i];
                        if (id != -1) {
                            GameUtils.formatCount(id, buffers2[i]);
                            GameUtils.setText(buffers2[i], statusIcons7[i]);
                            setFrame(id - 1, statusIcons4[i]);
                            GameUtils.setVisible(true, statusIcons4[i]);
                        } else {
                            GameUtils.setVisible(false, statusIcons7[i]);
                        }
                        ++i;
                    }
                }
                Actor na = (Actor) fetchElement(199, parent2);
                Bounds findedSpr = (Bounds) fetchElement(201 + battle.faction[battle.activeIndex], parent2);
                setSprite(findedSpr, na);
                na = (Actor) fetchElement(200, parent2);
                // A selectedTarget of -1 falls back to defaultTarget. The index goes through
                // battle.order before the type lookup.
                int index = battle.selectedTarget;
                if (index == -1) {
                    index = battle.defaultTarget;
                }
                findedSpr = (Bounds) fetchElement(201 + battle.faction[battle.order[index]], parent2);
                setSprite(findedSpr, na);
                if (!enemyBattler.revealed) {
                    flushBoth(false, battle.owner.inventory);
                }
            } else if (phase == 24) {
                player.layoutMode = 2;
                fetchElement(11, parent);
                Actor[] statusIcons8 = GameUtils.newActorArray(3);
                statusIcons8[0] = (Actor) fetchElement(186, parent2);
                statusIcons8[1] = (Actor) fetchElement(187, parent2);
                statusIcons8[2] = (Actor) fetchElement(188, parent2);
                Actor[] statusIcons9 = GameUtils.newActorArray(2);
                statusIcons9[0] = (Actor) fetchElement(189, parent2);
                statusIcons9[1] = (Actor) fetchElement(190, parent2);
                int i = 0;
                while (i < 3) {
                    GameUtils.setVisible(false, statusIcons8[i]);
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    GameUtils.setVisible(false, statusIcons9[i]);
                    ++i;
                }
                // Target indicators are stopped, reset to tick 0, cleared and queued, so each
                // rebuild starts them fresh.
                i = 0;
                while (i < 3) {
                    Actor targetIndicator = (Actor) fetchElement(136 + i, parent2);
                    targetIndicator.animating = false;
                    targetIndicator.tick = 0;
                    clearActor(0, 0, targetIndicator);
                    enqueueActor(targetIndicator);
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    Actor targetIndicator = (Actor) fetchElement(139 + i, parent2);
                    targetIndicator.animating = false;
                    targetIndicator.tick = 0;
                    clearActor(0, 0, targetIndicator);
                    enqueueActor(targetIndicator);
                    ++i;
                }
                Actor[] statusIcons10 = GameUtils.newActorArray(3);
                Actor[] statusIcons11 = GameUtils.newActorArray(3);
                i = 0;
                while (i < 3) {
                    statusIcons10[i] = (Actor) fetchElement(141 + i, parent2);
                    GameUtils.setVisible(false, statusIcons10[i]);
                    statusIcons11[i] = (Actor) fetchElement(131 + i, parent2);
                    setFrame(0, statusIcons11[i]);
                    GameUtils.setVisible(false, statusIcons11[i]);
                    ++i;
                }
                Actor[] statusIcons12 = GameUtils.newActorArray(2);
                Actor[] statusIcons13 = GameUtils.newActorArray(2);
                i = 0;
                while (i < 2) {
                    statusIcons12[i] = (Actor) fetchElement(144 + i, parent2);
                    GameUtils.setVisible(false, statusIcons12[i]);
                    statusIcons13[i] = (Actor) fetchElement(134 + i, parent2);
                    setFrame(0, statusIcons13[i]);
                    GameUtils.setVisible(false, statusIcons13[i]);
                    ++i;
                }
                // The default fade delay is 1000. On the first show it becomes 0 and the slot
                // icons stay hidden, because shown is false.
                player.fadeDelay = 1000;
                boolean shown = true;
                if (player.firstShow) {
                    Buffer naText = new Buffer(battle.partyValue, 0);
                    Buffer naText2 = new Buffer(battle.enemyValue, 0);
                    Actor bossName = (Actor) fetchElement(191, parent2);
                    GameUtils.setText(naText, bossName);
                    bossName = (Actor) fetchElement(192, parent2);
                    GameUtils.setText(naText2, bossName);
                    Actor na = (Actor) fetchElement(199, parent2);
                    Bounds findedSpr = (Bounds) fetchElement(201 + battle.faction[battle.activeIndex], parent2);
                    setSprite(findedSpr, na);
                    na = (Actor) fetchElement(200, parent2);
                    int index = battle.selectedTarget;
                    if (index == -1) {
                        index = battle.defaultTarget;
                    }
                    findedSpr = (Bounds) fetchElement(201 + battle.faction[battle.order[index]], parent2);
                    setSprite(findedSpr, na);
                    shown = false;
                    // firstShow is cleared here, so names and sprites are set only once per run of
                    // this phase.
                    player.firstShow = false;
                    player.fadeDelay = 0;
                }
                i = 0;
                while (i < 3) {
                    // Only occupied slots follow shown. Empty slots stay hidden.
                    if (battle.partySlots[i] != -1) {
                        GameUtils.setVisible(shown, statusIcons11[i]);
                    }
                    ++i;
                }
                i = 0;
                while (i < 2) {
                    if (battle.enemySlots[i] != -1) {
                        GameUtils.setVisible(shown, statusIcons13[i]);
                    }
                    ++i;
                }
                if (!enemyBattler.revealed) {
                    flushBoth(false, battle.owner.inventory);
                }
            } else if (phase == 37) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(63, parent2);
                selectInfoText = (Buffer) fetchElement(64, parent2);
                GameUtils.setVisible(true, battlerSpr);
                GameUtils.setVisible(true, buffComp1);
                GameUtils.setVisible(true, buffComp2);
                // Phase 37 always assumes one unit in use: it shows stock minus 1 and sets
                // useCount to 1.
                Buffer itemCount2 = new Buffer(battle.itemCounts[battle.selectedItem] - 1, 0);
                GameUtils.setText(itemCount2, buffComp2);
                battle.useCount = 1;
                Buffer usedCount = new Buffer(battle.useCount, 0);
                GameUtils.setText(usedCount, buffIndList);
                GameUtils.setVisible(true, buffIndList);
                GameUtils.setVisible(true, buffIndList2);
                GameUtils.setVisible(true, buffIndList3);
            } else if (phase == 15) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(47, parent2);
                selectInfoText = (Buffer) fetchElement(48, parent2);
            } else if (phase == 16) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(47, parent2);
                selectInfoText = (Buffer) fetchElement(49, parent2);
            } else if (phase == 17) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(47, parent2);
                selectInfoText = (Buffer) fetchElement(50, parent2);
            } else if (phase == 18) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(47, parent2);
                selectInfoText = (Buffer) fetchElement(51, parent2);
            } else if (phase == 53) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(74, parent2);
                selectInfoText = (Buffer) fetchElement(81, parent2);
            } else if (phase == 54) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(73, parent2);
                selectInfoText = (Buffer) fetchElement(82, parent2);
            } else if (phase == 22) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(44, parent2);
                selectInfoText = (Buffer) fetchElement(56, parent2);
            } else if (phase == 14) {
                player.layoutMode = 0;
                infotextIcon = (Actor) fetchElement(193, parent2);
                txt = (Buffer) fetchElement(42, parent2);
                selectInfoText = (Buffer) fetchElement(43, parent2);
            }
        } else {
            // While busy is non-zero the method returns early, leaving everything hidden above and
            // skipping the tail, so neither title nor body is updated.
            if (player.busy != 0) {
                return;
            }
            player.layoutMode = 0;
            player.timer = 0;
            GameUtils.setVisible(true, battlerSpr);
            infotextIcon = (Actor) fetchElement(193, parent2);
            txt = (Buffer) fetchElement(57, parent2);
            GameUtils.setVisible(true, menuIcon);
            GameUtils.setVisible(false, player.infoBox);
            selectInfoText = (Buffer) fetchElement(58, parent2);
            Buffer itemCount2 = new Buffer(battle.itemCounts[battle.selectedItem] - GameUtils.countSelected(battle), 0);
            GameUtils.setText(itemCount2, buffComp2);
            // centre the two count labels side by side within their parent
            short boxWidth = buffComp1.width;
            short textWidth = buffComp1.contentSize[0];
            int textSize = textWidth + buffComp2.contentSize[0];
            // Subtracting the box's unused width lets the first label's content, not its box, line
            // up with the centred text.
            int newX = (buffComp1.parent.width - textSize) / 2 - (boxWidth - textWidth);
            short newY = buffComp1.y;
            setPosition((short) newX, (short) newY, buffComp1);
            setPosition((short) (boxWidth + newX), (short) newY, buffComp2);
            GameUtils.setVisible(true, buffComp1);
            GameUtils.setVisible(true, buffComp2);
            int itemCount = GameUtils.countSelected(battle);
            battle.useCount = itemCount;
            Buffer usedCount = new Buffer(battle.useCount, 0);
            GameUtils.setText(usedCount, buffIndList);
            GameUtils.setVisible(true, buffIndList);
            GameUtils.setVisible(true, buffIndList2);
            GameUtils.setVisible(true, buffIndList3);
        }
        // Centring runs after the count text is set, because it reads the content sizes. Phase 25
        // therefore repeats the centring once more after its branch.
        if (phase == 37 || phase == 25) {
            short boxWidth = buffComp1.width;
            short textWidth = buffComp1.contentSize[0];
            int maxSize = textWidth + buffComp2.contentSize[0];
            int newX = (buffComp1.parent.width - maxSize) / 2 - (boxWidth - textWidth);
            short newY = buffComp1.y;
            setPosition((short) newX, (short) newY, buffComp1);
            setPosition((short) (boxWidth + newX), (short) newY, buffComp2);
        }
        // The title icon is hidden when there is no title. If no branch picked an icon, nothing is
        // touched.
        if (txt != null) {
            GameUtils.setText(txt, infotextIcon);
            GameUtils.setVisible(true, infotextIcon);
        } else if (infotextIcon != null) {
            GameUtils.setVisible(false, infotextIcon);
        }
        if (selectInfoText != null) {
            // When the menu icon is shown, the body goes there and the info box is left in
            // whatever state the branch gave it.
            if (menuIcon.visible) {
                layoutTextPanel(menuIcon, selectInfoText);
            } else {
                layoutTextPanel(player.infoBox, selectInfoText);
                GameUtils.setVisible(true, player.infoBox);
            }
        } else if (selectInfoText == null) {
            GameUtils.setVisible(false, player.infoBox);
        }
    }

    /**
     * Dispatches one key press for the current battle state; returns true only when the key was
     * consumed. Keys 5, 20 and 12 act as the confirm key throughout, and each confirm moves the
     * battle to a fixed next state.
     */
    public static boolean handleAction(int keyCode, Input input) {
		boolean handled = false;
		Battle battle = ((Actor)game.root).world.battle;
		byte state = battle.state;
		Layer layer = GameUtils.getLayer(battle);
		Actor actor = (Actor)fetchElement(220, layer);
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
				// The first call only tests whether targets can be applied; the second call, with
				// true, commits them once constraints have run.
				if (GameUtils.applyTargets(false, battle)) {
					applyConstraints(false, false, true, true, input);
					GameUtils.applyTargets(true, battle);
					GameUtils.setState((byte)46, battle);
					input.delay = 300;
				}
				handled = true;
			}
			else if ((keyCode == 27 && !battle.blocked[battle.currentPlayer]) || (keyCode == 17 && !battle.blocked[battle.currentPlayer])) {
				applyConstraints(false, false, true, true, input);
				GameUtils.setState((byte)9, battle);
				input.delay = 300;
				handled = true;
			}
			else if ((keyCode == 27 && battle.blocked[battle.currentPlayer])) {
				((Actor)game.root).world.score.add(-10);
			}
			break;
		}
		case 14:
		{	if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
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
			// Only state 25 reads its lower bound from GameUtils.minTransfer; state 37 always
			// starts at 1, so the slider can never go below that bound.
			int minValue = state == 25 ? GameUtils.minTransfer(battle) : 1;
			
			if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
		    	applyConstraints(false, false, false, true, input);
		    	if (state == 25) {
					if (!handler.automatic)
						GameUtils.playSound(12, false, ((Actor)game.root).world.soundPlayer);
					
	        		byte characterIdx = 0;
	        		if (battle.mode == 2)
	        			characterIdx = battle.currentPlayer;	
	        		
	        		// In mode 2 each handler has its own intro flag; in any other mode slot 0 is
	        		// used. An unseen intro goes to state 65 before 21.
	        		if (!battle.introShown[characterIdx])
	        			GameUtils.setState((byte)65, battle);
	        		else
	        			GameUtils.setState((byte)21, battle);
				}
				else
				{
					GameUtils.setState((byte)26, battle);
				}
				handled = true;
			}
			else if (keyCode == 4 || keyCode == 13 || keyCode == 2 || keyCode == 15 || 
		    		keyCode == 3 || keyCode == 11 || keyCode == 1 || keyCode == 9) {
		    	// Slider keys step the value by one or jump it to a limit
		    	int currentValue = battle.sliderValue;
		    	int newValue = currentValue;
		    	int hp = battle.selectedItem;
		    	// The slider tops out one below the source count, so at least one unit always
		    	// stays behind; with a count of 5 the range is minValue..4.
		    	int maxValue = battle.itemCounts[hp] - 1;
		    	if (keyCode == 4 || keyCode == 13) {
		    		newValue = currentValue + 1;
		    		// Past the top, the value is held at maxValue and no feedback or sound is
		    		// given.
		    		if (newValue <= maxValue)
		    		{
		    			Actor middle = (Actor)fetchElement(169,layer);
				    	if(middle instanceof Actor)
				    	{
					    	if (GameUtils.hasFlag(middle.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),middle);
					    	}
					    	else if ((middle instanceof Actor) && GameUtils.hasFlag(middle.flags,(byte)0))
					    	{	
					    		setFrame(1,middle);
					    	}
					    }
		    			input.direction = 3;
		    			GameUtils.playSound(16, false, ((Actor)game.root).world.soundPlayer);
		    		}
		    		else
		    		{
		    			newValue = maxValue;
		    		}
		    	}
		    	else if (keyCode == 3 || keyCode == 11) {
		    		newValue = currentValue - 1;
		    		// Below minValue, the value is held at minValue and no feedback or sound is
		    		// given.
		    		if (newValue >= minValue)
		    		{
		    			Actor left = (Actor)fetchElement(168,layer);
				    	if(left instanceof Actor)
				    	{
					    	if (GameUtils.hasFlag(left.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),left);
					    	}
					    	else if ((left instanceof Actor) && GameUtils.hasFlag(left.flags,(byte)0))
					    	{	
					    		setFrame(1,left);
					    	}
					    }
		    			input.direction = 1;
		    			GameUtils.playSound(16, false, ((Actor)game.root).world.soundPlayer);
		    		}
		    		else
		    		{
		    			newValue = minValue;
		    		}
		    	}
		    	else if (keyCode == 1 || keyCode == 9) {
		    		// The jump to maxValue always happens; the feedback and sound play only when
		    		// the value actually moves.
		    		if (currentValue != maxValue)
		    		{
		    			Actor middle = (Actor)fetchElement(169,layer);
				    	if(middle instanceof Actor)
				    	{
					    	if (GameUtils.hasFlag(middle.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),middle);
					    	}
					    	else if ((middle instanceof Actor) && GameUtils.hasFlag(middle.flags,(byte)0))
					    	{	
					    		setFrame(1,middle);
					    	}
					    }
						input.direction = 3;
		    			GameUtils.playSound(16, false, ((Actor)game.root).world.soundPlayer);
		    		}
		    		newValue = maxValue;
		    		
		    	}else{
		    		// This branch is the jump-to-minimum key (2 or 15); as with the other jump,
		    		// feedback plays only when the value changes.
		    		if (currentValue != minValue)
		    		{
		    			Actor left = (Actor)fetchElement(168,layer);
				    	if(left instanceof Actor)
				    	{
					    	if (GameUtils.hasFlag(left.flags,(byte)9)){
					    		setFrame(GameUtils.rgb(200,0,0),left);
					    	}
					    	else if ((left instanceof Actor) && GameUtils.hasFlag(left.flags,(byte)0))
					    	{	
					    		setFrame(1,left);
					    	}
					    }
						input.direction = 1;
		    			GameUtils.playSound(16, false, ((Actor)game.root).world.soundPlayer);
		    		}
		    		newValue = minValue;
		    	}
		    	Actor slideractor = (Actor)fetchElement(167, layer);
				// The slider shows what remains rather than the chosen amount: with a count of 10
				// and a chosen value of 3, it is given 7.
				GameUtils.setText(new Buffer(battle.itemCounts[hp] - newValue, 0), slideractor);
				battle.sliderValue = newValue;    		
				Actor textactor = (Actor)fetchElement(165,layer);
				// The text element shows the stored slider value, so it has to be written after
				// sliderValue is updated.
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
	    	// Automatic handlers cannot confirm these states by key.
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
		// Both branches lead to state 1.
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
     * Handles map movement and selection keys. While the current handler is automatic, only
     * confirm is accepted, and it reactivates the battle. States 4 and 6 are exempt from this, and
     * a pending skipCheck lets a single key through once.
     */
    public static boolean handleMove(int keyCode, MapView selection) {
		Battle battle = ((Actor) game.root).world.battle;
		byte state = battle.state;
		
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
        
        // An open popup slider blocks input until its animation reaches state 6; after that it is
        // closed and its frame reset before the key is dispatched.
        if (selection.sliderOpen)
        {
        	Layer slayer = getContext(battle);
        	Actor slideractor = (Actor)fetchElement(84,slayer);
        	if (slideractor.animState != 6)
        		return false;
			Actor slider = (Actor)fetchElement(85,slayer);
        	GameUtils.attach(slider, game.root.container);
        	GameUtils.setVisible(false, slideractor);
        	setFrame (0,slideractor);
        	selection.sliderOpen = false;
        }
        
        switch (state) {
		case 4:
		case 42:
		{
			if(keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.select(battle.board, selection);
				if (isHandledState(battle))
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
			// Each key in this state resets the hint delay to 5000.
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
			// Each key in this state resets the idle delay to 7000.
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
			
			// moveStep -1 means no move is in progress; 0 picks the target and 1 only refreshes
			// the two cells.
			if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && (battle.moveStep != -1))
			{
				int tempCount = 0;
				int tempAttack = 0;
				if( battle.moveStep == 0)
				{
					battle.targetValue = GameUtils.positionOf(selection.cursor);
					Cell cursor = selection.cursor;
					int id = cursor.id;
					Battle aBattle = ((Actor) game.root).world.battle;
					GameUtils.selectUnit(id,aBattle);
					aBattle.targetChosen = true;
					GameUtils.refresh(cursor);
					GameUtils.resetCell(cursor);
					GameUtils.refresh(cursor.link);
					Handler leader = battle.players[battle.currentPlayer];
					if (leader.automatic)
					{
						int charid = leader.id;
						// The handler id is taken off the origin and added to the cursor, so the
						// unit's mark moves from one cell to the other before both are refreshed.
						GameUtils.shift((short)-charid,selection.origin);
						GameUtils.shift((short)charid,selection.cursor);
						GameUtils.refresh(selection.origin);
						GameUtils.refresh(selection.cursor);
						battle.originValue = GameUtils.positionOf(selection.origin);
						battle.targetId = selection.cursor.id;
						
						if (GameUtils.canCounter(battle))
							tempCount = 1;
						else if (canAttack(battle))
							tempAttack = 1;
					}
				}
				else if (battle.moveStep == 1)
				{
					GameUtils.refresh(selection.origin);
					GameUtils.refresh(selection.cursor);
				}
				// A manual handler finishes in state 49 unless it is at step 1. Otherwise state 54
				// runs when a counter or attack is possible, and state 50 otherwise.
				if (!battle.players[battle.currentPlayer].automatic && battle.moveStep != 1)
				{
					battle.moveStep = -1;
					battle.hud.panel.highlight = 0;
					GameUtils.setState((byte)49, battle);
				}
				else
				{
					if (tempCount == 0 && tempAttack == 0)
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
				if (!battle.players[battle.currentPlayer].automatic)
				{
					GameUtils.playSound(11, false, ((Actor)game.root).world.soundPlayer);
					battle.moveMode = 2;
					GameUtils.setState((byte)50, battle);
					clearSelection(selection);
					Actor sourceactor = (Actor)fetchElement(235,GameUtils.getLayer(battle));
					setFrame (1,sourceactor);
					battle.hud.panel.highlight = 1;
					return true;
				}
			}
			else if ((keyCode == 4 || keyCode == 13) && (battle.moveStep == -1))
			{
				if (!battle.silent)
				{
					// Picks one of three move sounds at random, assuming randomShort returns 0 to
					// 2.
					short rand = randomBetween((short)0,(short)2);
					if (rand == 0)
						GameUtils.playSound(6, false, ((Actor)game.root).world.soundPlayer);
					else if (rand == 1)
						GameUtils.playSound(7, false, ((Actor)game.root).world.soundPlayer);
					else
						GameUtils.playSound(8, false, ((Actor)game.root).world.soundPlayer);
				}
				battle.moved = true;
				if (battle.players[battle.currentPlayer].automatic)
				{
					selection.stopAtBlocked = true;
				}
				// Step until the end of the path, or until a blocked cell when stopping is asked for
				while(!GameUtils.reachedEnd(selection))
				{
					int x = GameUtils.positionOf(selection.origin) ;
					int y = GameUtils.positionOf(selection.cursor);
					if (!selection.stopAtBlocked ||(selection.stopAtBlocked && ! GameUtils.isBlocked(x - 1, y, battle.terrain)))
					{
						battle.cursorX = x - 1;
					}
					else
						break;
					battle.cursorY = y;
					GameUtils.setState((byte)42, battle);
				}
				// The cursor is set again after the loop, because a break can leave cursorY unset
				// for the last step.
				int x = GameUtils.positionOf(selection.origin) ;
				int y = GameUtils.positionOf(selection.cursor);
				battle.cursorX = x - 1;
				battle.cursorY = y;
				GameUtils.setState((byte)42, battle);

				Actor sourceactor = (Actor)fetchElement(237,GameUtils.getLayer(battle));
				setFrame (1,sourceactor);
				battle.hud.panel.highlight = 3;
				return true;
			}
			else if (keyCode == 5 || keyCode == 20 || keyCode == 12)
			{
				if (!GameUtils.reachedEnd(selection))
				{
					int x = GameUtils.positionOf(selection.origin) ;
					int y = GameUtils.positionOf(selection.cursor);
					// An automatic handler facing a blocked cell is put into step 1 and mode 1, so
					// the next confirm only refreshes the cells.
					if (battle.players[battle.currentPlayer].automatic && GameUtils.isBlocked(x - 1, y, battle.terrain))
					{
						battle.moveStep = 1;
						battle.moveMode = 1;
					}
					battle.cursorX = x - 1;
					battle.cursorY = y;
				}
				else	
				{
					int x = GameUtils.positionOf(selection.origin) ;
					int y = GameUtils.positionOf(selection.cursor);
					battle.cursorX = x - 1;
					battle.cursorY = y;
				}
				GameUtils.setState((byte)48, battle);
				Actor sourceactor = (Actor)fetchElement(236,GameUtils.getLayer(battle));
				setFrame (1,sourceactor);
				battle.hud.panel.highlight = 2;
				GameUtils.playSound(0, false, ((Actor)game.root).world.soundPlayer);
				return true;
			}
			else if (battle.moveStep != -1)
			{
				return true;
			}
			break;
		}
		case 36:
		{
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
			Step step = actor.world.step;
			if (step == null) {
				break;
			}
			Actor root = (Actor) game.root;
			Focus focus = root.world.focus;
			int phase = step.phase;
			Counter counter = root.world.counter;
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
				SlotPair slotPair = root.world.slotPair;
				updateSlot(0, slotPair.current);
				updateSlot(0, slotPair.candidate);
				// the heavier candidate replaces the current slot
				if (slotPair.candidate.weight > slotPair.current.weight) {
					copyInto(slotPair.current.buffer, slotPair.candidate.buffer);
					slotPair.current = null;
					slotPair.current = slotPair.candidate;
					slotPair.candidate = null;
				} else {
					copyInto(slotPair.candidate.buffer, slotPair.current.buffer);
					slotPair.candidate = null;
				}
				updatePair(0, slotPair);
				phase = 4;
			}
			if (phase == 4) {
				short locale = root.world.config.locale;
				// Locale 2 asks for the locale to be resolved at runtime. setMode only runs when
				// the result is not 2 or 1 and differs from the system locale.
				if (locale == 2) {
					locale = getLocale();
				}
				Palette localeData = root.world.palette;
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
				Flags flags = root.world.flags;
				// Bit 1 of flags.mask makes the palette flush and option loading happen only once.
				if ((flags.mask & 1) == 0) {
					Actor root2 = (Actor) game.root;
					Palette palette2 = root2.world.palette;
					flushPalette(-2146500583, palette2);
					flushPalette(786456, palette2);
					Settings settings = root2.world.settings;
					flushPalette((0x02 << 16) | 0x0004, palette2);
					Option option = settings.option;
					if (option.resource == null) {
						option.resource = GameUtils.loadResource(0x02 << 16 | 0x04);
					}
					flags.mask |= 1;
				}
				root.world.menu.clear(-102);
				phase = 8;
			}
			step.phase = phase;
			// At phase 8 the step is completed and cleared, so case 14 does nothing on later
			// calls.
			if (step.phase == 8) {
				GameUtils.completeStep(actor, game.root.pool);
				actor.world.step = null;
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
					moveBy = (int) (((long) speed << 16) * actor.speed >> 16)
							+ actor.fraction;
					// Keeps the low 16 bits in actor.fraction and leaves only the integer part in
					// moveBy. The shift on the left must run before the subtraction reads it.
					actor.fraction = moveBy - ((moveBy = moveBy >> 16) << 16);
				}
				actor.position += moveBy;
				int pos = actor.position;
				if (actor.kind == 16) {
					stepChildren(pos, moveBy, actor);
				} else {
					if (actor.values.length == 0) {
						stepChildren(pos, moveBy, actor);
					} else {
						for (int i = 0; i < actor.members.size(); i++) {
							Actor a2 = (Actor) actor.members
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
				Vector dstArr = actor.members;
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
			readFrame(keyframeIdx, secondaryFrame, 0, actor.values);

			boolean isStatic = (actor.values[4] == 1);
			if (isStatic) {
				readFrame(keyframeIdx + 1, secondaryFrame, 4,
						actor.values);

				int idx = clampFrame(keyframeIdx, actor.values);
				int nextIdx = clampFrame(keyframeIdx + 1,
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
		Battle battle = ((Actor) game.root).world.battle;
		byte phase = battle.state;
		Layer shell = GameUtils.getLayer(battle);
		int shellKey = battle.order[battle.turn];

		Actor shellHeader = (Actor) fetchElement(0, shell);
		applyBounds((Bounds) fetchElement(1 + shellKey, shell), shellHeader);
		GameUtils.setVisible(true, shellHeader);

		Actor shellFooter = (Actor) fetchElement(8, shell);
		applyBounds((Bounds) fetchElement(207 + shellKey, shell), shellFooter);

		short[] size = new short[2];
		short[] pos = new short[2];

		Actor hpRow = (Actor) fetchElement(174, shell);
		short hpWidth = hpRow.values[0];
		size[0] = hpWidth;
		// Centres the row on its old position at the new width taken from values[0]. The same is
		// done for the MP and turn rows below.
		pos[0] = (short) (hpRow.x - (hpWidth - GameUtils.pack(hpRow.width, hpRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(hpRow.x, hpRow.y)[1];
		size[1] = GameUtils.pack(hpRow.width, hpRow.height)[1];
		GameUtils.setSize(size[0], size[1], hpRow);
		setPosition(pos[0], pos[1], hpRow);

		Actor mpRow = (Actor) fetchElement(175, shell);
		short mpWidth = mpRow.values[0];
		size[0] = mpWidth;
		pos[0] = (short) (mpRow.x - (mpWidth - GameUtils.pack(mpRow.width, mpRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(mpRow.x, mpRow.y)[1];
		size[1] = GameUtils.pack(mpRow.width, mpRow.height)[1];
		GameUtils.setSize(size[0], size[1], mpRow);
		setPosition(pos[0], pos[1], mpRow);

		Actor turnRow = (Actor) fetchElement(176, shell);
		short turnWidth = turnRow.values[0];
		size[0] = turnWidth;
		pos[0] = (short) (turnRow.x - (turnWidth - GameUtils.pack(turnRow.width, turnRow.height)[0]) / 2);
		pos[1] = GameUtils.pack(turnRow.x, turnRow.y)[1];
		size[1] = GameUtils.pack(turnRow.width, turnRow.height)[1];
		GameUtils.setSize(size[0], size[1], turnRow);
		setPosition(pos[0], pos[1], turnRow);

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
			actor.lineCount = 1;
			Buffer s = actor.text;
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
		short first = text.chars[0];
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
			short following = text.chars[pos + 1];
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
					short last = text.chars[breakPos];
					// Walks back over the trailing break characters, so they are not counted in
					// the line width.
					while (pos - trailing < breakPos) {
						breakWidth -= charWidth(last, breakWidth == 0, false, font);
						breakPos--;
						if (breakPos >= 0) {
							last = text.chars[breakPos];
						}
					}

					if (breakPos > lineEnd(lines, lineCount - 1)) {
						int trimmed = breakWidth - charWidth(last, breakWidth == 0, false, font);
						breakWidth = trimmed + charWidth(last, trimmed == 0, true, font);
					}

					GameUtils.ensureLines(lines, lineCount + 1);
					lines.spans[(lineCount - 1) * 3 + 2] = breakWidth;
					setFields(lines, lineCount - 1, breakPos);
					GameUtils.setLineStart(lines, lineCount, pos + 1);
					lineCount++;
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
			ins[i] |= lines.spans[(cursor + 1)] << 16;
		}

		short[] values = new short[width3];

		for (int i = 0; i < width3; i++) {
			int cursor = i * 3;
			values[i] = (short) lines.spans[(cursor + 2)];
		}

		actor.result = ins;
		actor.values = values;
		actor.cachedKey = width;
		actor.lineCount = (short) width3;

		GameUtils.setSize(width,
				(short) (width3 * getResourceHeader(actor)
						- ((ByteTable) actor.font.keyTable).metrics[2]),
				actor);
	}

	public static void readBattleState(Reader reader, Battle battle) {
		// Fields are read in a fixed order, so any change must match the writer exactly. When
		// reader.available is false, the battle is left untouched.
		if (reader.available) {
			battle.playTime = loadValue(reader);
			battle.mode = (byte) loadValue(reader);
			battle.state = (byte) loadValue(reader);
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

    /**
     * Routes an action on inAct2 by its type; inAct1 is the sender or source and argument is
     * passed through unchanged.
     */
    public static boolean dispatchAction(Actor inAct1, int inAction, int argument,
                                         Actor inAct2)
    {
        boolean handled = false;

        switch (inAct2.type)
        {
            case 5:
            {
                if (-124 == inAction)
                {
                    int index;
                    // For action -124 on a type-5 actor, the first child that contains inAct1 gets
                    // the flag from mode bit 4 and a -111 notification is posted back to inAct2.
                    for (index = 0; index < inAct2.childCount; ++index)
                    {
                        if (GameUtils.contains(inAct1, GameUtils.getChild(index, inAct2)))
                        {
                            boolean lock;

                            if ((inAct2.mode & 4) != 0)
                            {
                                lock = true;
                            }
                            else
                            {
                                lock = false;
                            }

                            applyFlag(index, lock, inAct2);
                            GameUtils.sendEvent(inAct2, -111, argument, inAct2);
                            // stops the search after the first match
                            index = inAct2.childCount;
                        }
                    }
                }

                // Runs for every action on a type-5 actor, including -124 after the child search,
                // so the shared handling is never skipped.
                handled = GameUtils.dispatchAction(inAct1, inAction, argument, inAct2);

                break;
            }

            case 4:
            {
                switch (inAction)
                {
                    case -118:
                    {
                        // -118 clears inAct1's parent; -116 posts -118 along the chain, so this is
                        // where each released actor ends up detached.
                        setParent((Actor) null, inAct1);
                        handled = true;

                        break;
                    }

                    case -117:
                    {
                        // Root mode 1 takes the link from the root, and other modes take it from
                        // inAct2.
                        Actor root = game.root;
                        byte mode = root.mode;
                        Actor linked;

                        if (mode == 1)
                        {
                            linked = root.link;
                        }
                        else
                        {
                            linked = inAct2.link;
                        }

                        Actor linkedActor = linked;
                        Actor target;

                        if (linked != null)
                        {
                            // Target is inherited from the previous linked actor only when inAct2
                            // has none, so an existing target on inAct2 is kept.
                            target = null;

                            if (inAct2.target == null)
                            {
                                target = linkedActor.target;
                            }

                            if (mode == 1)
                            {
                                GameUtils.sendEvent(linkedActor, -116, -1, inAct2);
                                // The old head gets -116 before the root is repointed, so the
                                // release walk starts from the actor that was linked.
                                root.link = inAct2;
                            }
                            else if (mode == 2)
                            {
                                setParent((Actor) null, linkedActor);
                            }

                            if (target != null)
                            {
                                setParent(target, inAct2);
                            }
                        }

                        // Runs even when nothing was linked: the root always returns to index 0
                        // and mode 0 after -117.
                        root.selectedIndex = 0;
                        swapSelection(inAct2, game.root);
                        root.mode = 0;
                        handled = true;

                        break;
                    }

                    case -116:
                    {
                        // Walks the link chain from inAct1 up to, but not including, inAct2,
                        // cutting each link before posting -118 to it. If inAct2 is not reachable
                        // through the links, the walk reaches null and fails on the next field
                        // read.
                        Actor current = (Actor) inAct1;

                        for (Actor next = null; current != inAct2; current = next)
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
                        // While inAct2 still has a link, the -115 request is forwarded one step
                        // along the chain after inAct2 is detached, so it ends at the last actor
                        // in the chain.
                        if (inAct2.link != null)
                        {
                            setParent((Actor) null, inAct2);
                            GameUtils.sendEvent(inAct1, inAction, argument, inAct2.link);
                        }
                        else
                        {
                            Actor root = game.root;
                            // Releases the current chain up to inAct2, then makes inAct2 the new
                            // head with the root in mode 0.
                            GameUtils.sendEvent(root.link, -116, -1, inAct2);
                            root.link = inAct2;
                            root.mode = 0;
                            Actor current = game.root;
                            Actor first = current.link;
                            // Assumes root.link is not null here; it was just set to inAct2.
                            Actor second = first.link;

                            // With two or more actors, mode 1 is set before -117 is posted so that
                            // handler reads the link from the root; with one, the root link is
                            // cleared and that actor is detached.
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
                                setParent((Actor) null, first);
                            }
                        }

                        handled = true;

                        break;
                    }
                }

                break;
            }

            case 7:
            {
                switch (inAction)
                {
                    case -121:
                    case -120:
                    case -119:
                    {
                        // Only argument 5 is handled; -121 sets backward and -120 or -119 set
                        // forward.
                        if (argument == 5)
                        {
                            boolean forward;

                            if (inAction != -121)
                            {
                                forward = true;
                            }
                            else
                            {
                                forward = false;
                            }

                            GameUtils.setForward(forward, inAct2);
                            handled = true;
                        }

                        break;
                    }
                }

                break;
            }

            case 11:
            {
                handled = GameUtils.dispatchAction(inAct1, inAction, argument, inAct2);

                break;
            }
        }

        // Returns true only when a branch consumed the action; type 5 and type 11 report whatever
        // the shared GameUtils.dispatchAction returns, and unlisted types and actions report
        // false.
        return handled;
    }

    public static void stepActor(int elapsed, MapView grid)
    {
        // Each of the six markers bobs by the shared offset. Directions 1 and 5 move only on y, 3
        // and 7 only on x; 0 to 2 invert y and 0, 6 and 7 invert x.
        for (int index = 0; index < 6; ++index)
        {
            int direction = grid.directions[index];
            short dx = (short) grid.offset;
            short dy = (short) grid.offset;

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

        // Offset swings between -1 and 1: with step 1 it goes 0, 1, then 2 overshoots, so step
        // flips to -1 and offset returns to 1.
        grid.offset = (short) (grid.offset + grid.step);

        if ((grid.step < 0 && grid.offset < -1) || (grid.step > 0 && grid.offset > 1))
        {
            grid.step = (short) (grid.step * -1);
            grid.offset = (short) (grid.offset + grid.step);
        }

        short speed = 14;
        Battle battle = ((Actor) game.root).world.battle;

        // While the delay is counting down nothing else moves; on the frame it expires the node is
        // deselected and event 47 is sent, then movement resumes in the same call.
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
            // A scroll with no velocity and no active handler is applied in one jump and ends the
            // scroll.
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

            // A finished scroll that still has velocity or an active handler only sends event 47
            // and waits.
            if (grid.scrollX == 0 && grid.scrollY == 0)
            {
                GameUtils.sendEvent((byte) 47, battle);

                return;
            }

            // An active handler doubles the scroll speed from 14 to 28 units per call.
            if (battle.players[battle.currentPlayer].active)
            {
                speed = 28;
            }

            short stepX;
            short stepY;

            // Each axis moves at most speed per call and lands exactly on zero; for example,
            // scrollX = -30 at speed 14 gives steps of -14, -14 and -2.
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

            // Markers shift by the step and the view position moves the opposite way, so posX -
            // stepX keeps them aligned.
            scrollBy(stepX, stepY, grid);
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
            scrollBy((short) grid.velocityX, (short) grid.velocityY, grid);
            grid.posX -= grid.velocityX;
            grid.posY -= grid.velocityY;
        }

        // Scroll mode 2 skips the x clamp and clamps through updateScrollPosition; y is still
        // clamped below in every mode.
        if (grid.scrollMode == 2)
        {
            updateScrollPosition(false, grid);
        }
        else if (grid.posX < grid.minX)
        {
            // Clamping shifts the markers back by the overshoot; for example, posX = minX - 5
            // shifts by -5 and then sets posX to minX.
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
     * Operation nonzero writes selection and settings into entries 1 and 0; zero reads them back.
     * Both sides must keep the same field order.
     */
    private static void restoreState(int operation, Reader reader)
    {
        Cursor cursor = reader.cursor;
        Actor actor = game.root;
        Palette palette = ((Actor) actor).world.palette;
        Selector selector = ((Actor) actor).world.selector;
        if (operation != 0)
        {
            RecordEntry entry = GameUtils.getEntry(1, cursor);
            GameUtils.writeInt(selector.selection, entry);
            toggleFlag(true, entry);
            entry = GameUtils.getEntry(0, cursor);

            Settings settings = ((Actor) game.root).world.settings;
            boolean enabled = settings.enabled;
            Channel channel = settings.audio.channel;
            short volume;
            // The volume is read under the shared GameUtils lock.
            synchronized (GameUtils.getLock())
            {
                volume = channel.volume;
            }
            short setting = GameUtils.readSetting();
            short status = ((Actor) game.root).world.status.value;
            boolean playerEnabled = getSettings().enabled;
            if (enabled)
            {
                GameUtils.writeByte((byte) 1, entry);
            }
            else
            {
                GameUtils.writeByte((byte) 0, entry);
            }
            // The zero bytes and words are filler written only to keep the layout; the reader
            // skips them with matching readByte and readWord calls.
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
            GameUtils.putShort(setting, entry);
            GameUtils.putShort(status, entry);
            toggleFlag(true, entry);
        }
        else
        {
            RecordEntry entry = GameUtils.getEntry(1, cursor);
            // Missing entries leave the current state as it is, so an empty save changes nothing.
            if (entry.enabled)
            {
                selector.selection = combineReads(entry);
            }

            entry = GameUtils.getEntry(0, cursor);
            if (entry.enabled)
            {
                // The skipped fields include the saved volume, which is read but never applied.
                boolean enabled = GameUtils.readByte(entry) == 1;
                GameUtils.readWord(entry);
                GameUtils.readByte(entry);
                GameUtils.readByte(entry);
                GameUtils.readWord(entry);
                GameUtils.readWord(entry);
                boolean playerEnabled = GameUtils.readByte(entry) == 1;
                int savedMode = combineReads(entry);
                int status = combineReads(entry);
                setEnabledFlag(enabled, ((Actor) game.root).world.settings);
                GameUtils.setPlayerEnabled(playerEnabled, getSettings());
                setMode((short) savedMode, palette);
                ((Actor) game.root).world.status.value = (short) status;
            }
        }
    }

    /**
     * Builds the entity for a game object id. Widget ids go into a Holder; ids with no case here
     * fall through to GameUtils.createEntity.
     */
    public static Entity createEntity(int inGameObjectID,
                                      Context inConfigBlock)
    {
        Entity visual = null;
        Holder result = null;
        Battle battle = ((Actor) game.root).world.battle;

        switch (inGameObjectID)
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
                result = (Holder) widget;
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
                    inGameObjectID == -5 ? 15 : 7, 294921);
                result = (Holder) widget;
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
                result = (Holder) widget;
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
                // Id 14 resets the battle to state 2 with no pending action before the window is
                // built.
                GameUtils.reset(battle);
                battle.state = 2;
                battle.pending = false;
                visual = new Window(18, 622611);
                ((Actor) visual).anchor = new Anchor();

                break;
            }

            case 24:
            {
                ConfigBlock config = inConfigBlock.config;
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
                // The Effect argument for id -15 depends on battle mode: 9 in mode 1, otherwise
                // 10.
                int cIndex = battle.mode == 1 ? 9 : 10;
                visual = new Effect(26, 524304, -96, -93, cIndex);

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

        Entity result2 = null;

        // A Holder result takes priority over a visual.
        if (result != null)
        {
            result2 = result;
        }
        else
        {
            // ids not handled here are created by the shared factory
            if (visual == null)
            {
                result2 = GameUtils.createEntity(inGameObjectID, inConfigBlock);
            }
            else
            {
                result2 = visual;
            }
        }

        return result2;
    }

    /**
     * Shows or hides the message overlay. Stage runs from -1 to 2; showing grows the renderer by
     * 80 a step up to 320 square, and only then is stage set to 2.
     */
    public static void updateWidget(boolean vis, Input inValue)
    {
        if (vis)
        {
            if (inValue.stage < 2)
            {
                inValue.stage = 1;
                Battle current = ((Actor) game.root).world.battle;
                Actor renderer = (Actor) fetchElement(6, getContext(current));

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
                    inValue.stage = 2;
                }
                else
                {
                    if (width < 320)
                    {
                        // For example, a width of 280 becomes 320 after clamping from 360, and a
                        // width of 200 becomes 280.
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
        else if (inValue.stage != 0)
        {
            inValue.stage = -1;
            refreshInput(false, inValue);

            return;
        }

        Battle c = ((Actor) game.root).world.battle;
        Layer context = getContext(c);
        Layer layer = GameUtils.getLayer(c);
        Actor dialog = (Actor) fetchElement(7, context);
        GameUtils.setVisible(false, dialog);
        Actor panel = (Actor) fetchElement(8, context);
        GameUtils.setVisible(false, panel);
        Actor frame = (Actor) fetchElement(4, context);
        GameUtils.setVisible(true, frame);
        Actor notice = (Actor) fetchElement(10, context);
        // The mask is shown only while the overlay is hidden.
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

        GameUtils.setVisible(hidden, mask);
        GameUtils.setVisible(false, notice);

        if (inValue.messageType == 0)
        {
            GameUtils.setVisible(vis, dialog);
        }
        else if (inValue.messageType == 1)
        {
            GameUtils.setVisible(vis, panel);
        }
        else if (inValue.messageType == 2)
        {
            GameUtils.setVisible(vis, notice);
            Battle current = ((Actor) game.root).world.battle;
            byte state = current.state;
            Handler flag = current.players[current.currentPlayer];

            // In screen 23 the frame is hidden behind a type-2 notice unless the current handler
            // is active.
            if (state == 23 && !flag.active)
            {
                GameUtils.setVisible(false, frame);
            }
        }

        Actor cover = (Actor) fetchElement(241, layer);

        // An active handler always hides the cover; otherwise the cover follows the mask.
        if (c.players[c.currentPlayer].active)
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
     * Flag true pushes values from va to vb; flag false copies vb's state into va's attributes 4
     * and 5. Link 1 is position, 2 and 3 are size, 4 is the rect and 5 is visibility.
     */
    public static void copyLink(int link, boolean flag, Actor va, Actor vb)
    {
        if (flag)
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
                    // The size is attribute 0 or 1, plus attribute 4 or 5 when va.mode is nonzero.
                    int base = va.attributes[0];

                    if (va.mode != 0)
                    {
                        combined = (short) (base + va.attributes[4]);
                    }
                    else
                    {
                        combined = (short) base;
                    }

                    valueX = combined;
                    valueY = va.mode != 0 ? (short) (va.attributes[1] +
                                                     va.attributes[5]) : (short) va.attributes[1];

                    break;
                }
            }

            switch (link)
            {
                case 1:
                {
                    setPosition(valueX, valueY, vb);

                    break;
                }

                case 2:
                {
                    GameUtils.setSize(valueX, valueY, vb);

                    break;
                }

                case 3:
                {
                    // Keeps vb's centre and resizes it; for example, x = 10, width = 100 and
                    // valueX = 60 give x = 10 + 50 - 30 = 30.
                    setBounds(
                        (short) (vb.x + (vb.width >> 1) - (valueX >> 1)),
                        (short) (vb.y + (vb.height >> 1) - (valueY >> 1)),
                        (short) valueX, (short) valueY, vb);

                    break;
                }

                case 4:
                {
                    short[] rect = getBounds(va);
                    setBounds(rect[0], rect[1], rect[2], rect[3], vb);

                    break;
                }

                case 5:
                {
                    boolean flag3;
                    int base = va.attributes[0];
                    int value = va.mode != 0 ? base + va.attributes[4] :
                                base;

                    // Visibility comes from the low bit of the value, so odd values show vb.
                    if ((value & 1) != 0)
                    {
                        flag3 = true;
                    }
                    else
                    {
                        flag3 = false;
                    }

                    GameUtils.setVisible(flag3, vb);
                }
            }
        }
        else
        {
            switch (link)
            {
                case 1:
                {
                    va.attributes[4] = vb.x;
                    va.attributes[5] = vb.y;

                    break;
                }

                case 2:
                case 3:
                {
                    va.attributes[4] = vb.width;
                    va.attributes[5] = vb.height;

                    break;
                }

                case 4:
                {
                    GameUtils.storeRect(
                        vb.x,
                        vb.y,
                        vb.width,
                        vb.height,
                        va);

                    break;
                }

                case 5:
                {
                    int[] attributes = va.attributes;

                    // Case 5 falls through into default, which only breaks.
                    if (vb.enabled)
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
     * Moves the selection by dir, which is 1 or -1. Non-type-5 actors pick the first enabled child
     * beyond the edge in that direction; type 5 steps through its indices.
     */
    public static void cycleSelection(int dir, boolean flag2,
                                      Actor inHighlight1)
    {
        if (inHighlight1.type != 5)
        {
            int target = -1;
            short[] offset = new short[2];
            Actor[] children = inHighlight1.children;
            int index;

            if (dir == 1)
            {
                for (index = 0; index < inHighlight1.childCount; ++index)
                {
                    GameUtils.measureOffset(offset, children[index], true,
                                            inHighlight1.container);

                    if ((inHighlight1.vertical && offset[1] > 0) ||
                            (!inHighlight1.vertical && offset[0] > 0))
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
                for (index = inHighlight1.childCount - 1; index >= 0; --index)
                {
                    GameUtils.measureOffset(offset, children[index], false,
                                            inHighlight1.container);

                    if ((inHighlight1.vertical && offset[1] < 0) ||
                            (!inHighlight1.vertical && offset[0] < 0))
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
                // A type-13 child scrolls the container by dir times its frame index instead of
                // snapping to the child.
                if (children[target] instanceof Actor &&
                        GameUtils.isType(((Actor) children[target]).type, (byte) 13))
                {
                    offsetBy((short) 0,
                           (short) (dir *
                                    getFrameIndex(
                                        (Actor) children[target])),
                           inHighlight1.container);
                }
                else
                {
                    Actor inHighlight2 = inHighlight1.container;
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

                    applyAttributes(child, forward,
                                    inHighlight2);
                }

                applyConstraints(inHighlight1);
                GameUtils.sendEvent(inHighlight1, -111, 0,
                                     inHighlight1);
            }
        }
        else
        {
            int start = inHighlight1.selectedIndex;
            int index = inHighlight1.selectedIndex;
            int count = inHighlight1.childCount;
            boolean wraps;

            // Mode bit 2 lets the index wrap around; mode bit 1 skips children that are not
            // selectable.
            if ((inHighlight1.mode & 2) != 0)
            {
                wraps = true;
            }
            else
            {
                wraps = false;
            }

            boolean skipUnselectable;

            if ((inHighlight1.mode & 1) != 0)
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

                if (index < 0)
                {
                    index = count - 1;
                }

                if (index >= count)
                {
                    index = 0;
                }

                // A wrap that returns to start ends the loop, even when start itself is not
                // selectable.
                if (wraps)
                {
                    if (index == start)
                    {
                        break;
                    }
                }
                else if (index != unwrapped)
                {
                    // Without wrapping, the index stays at the last valid position; if that
                    // position cannot be selected, the old selection is kept.
                    index = unwrapped - dir;

                    if (skipUnselectable && !((Actor) inHighlight1.children[index]).selectable)
                    {
                        index = inHighlight1.selectedIndex;
                    }

                    break;
                }
            }
            while (skipUnselectable &&
                       !((Actor) inHighlight1.children[index]).selectable);

            if (flag2)
            {
                // The saved index is restored before select so select moves from the old selection
                // to the new index.
                if (inHighlight1.savedIndex != inHighlight1.selectedIndex)
                {
                    inHighlight1.selectedIndex = inHighlight1.savedIndex;
                }

                GameUtils.select(index, true, true, false, inHighlight1);
            }
            else
            {
                inHighlight1.selectedIndex = index;
            }
        }
    }

    /**
     * Runs only when the activated state actually changes.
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
                // On activation the extent is refreshed from the scaled size; type 2 skips the
                // settings, buffer and -94 steps.
                short[] scaled = GameUtils.scaleSize(inActor.width, inActor.height);
                extent[0] = scaled[0];
                extent[1] = scaled[1];

                if (inActor.type != 2)
                {
                    GameUtils.refresh(inActor);
                    GameUtils.applySettings(inActor.world.settings);
                    clearBuffer(inActor.world.settings);
                    inActor.world.battle.resumed = false;
                    inActor.world.dispatcher.send(-94);
                }
            }
            else if (inActor.type != 2)
            {
                Entity entity = getEntity(inActor.world.currentId);

                // On deactivation the track is resumed only when the current entity has flag 2,
                // its kind is not 5, 6, 7, 14 or 24, and no resume is already under way.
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
     * Places or hides the six link markers of node type. flag2 selects links whose sprite differs
     * from the node's own; otherwise it selects links with the same sprite.
     */
    public static void layoutActor(int type, boolean flag2,
                                   boolean flag3, MapView h)
    {
        int ownSprite = getOwner(h.nodes[type]);
        Layer scene = GameUtils.getMapLayer(((Actor) game.root).world.battle);
        h.showLinks = flag3;
        Buffer positions = (Buffer) fetchElement(86 + type, scene);
        Buffer frames = (Buffer) fetchElement(128 + type, scene);
        h.offset = 1;
        h.step = 1;
        int shift;

        for (int slot = 0; slot < 6; ++slot)
        {
            int direction = h.directions[slot];
            int linked = h.nodes[type].links[slot];
            // A negative link or an empty node uses the node's own sprite, and the marker stays
            // hidden because of the check below.
            int linkedSprite = linked < 0 ? ownSprite :
                               (h.nodes[linked] != null ? getOwner(h.nodes[linked]) : ownSprite);
            boolean matches;

            if (flag2)
            {
                if (ownSprite != linkedSprite)
                {
                    matches = true;
                }
                else
                {
                    matches = false;
                }
            }
            else if (ownSprite == linkedSprite)
            {
                matches = true;
            }
            else
            {
                matches = false;
            }

            if (flag3 && linked >= 0 &&
                    h.nodes[linked] != null && matches)
            {
                shift = 0;

                if (h.direction < 0)
                {
                    shift = -h.shift;
                }
                else if (h.direction > 0)
                {
                    shift = h.shift;
                }

                // The marker is placed relative to the view centre, plus the shift in the
                // direction of h.direction, and then bobbed like stepActor.
                short baseX =
                    (short) (h.view.width / 2 - (h.posX -
                                                 positions.intData[slot *
                                                                  2]) + shift);
                short baseY =
                    (short) (h.view.height / 2 - (h.posY -
                                                  positions.intData[slot * 2 + 1]));
                short frame = (short) frames.intData[slot];
                Bounds sprite =
                    (Bounds) fetchElement(22 +
                                              frame, scene);
                setSprite(sprite, h.markers[slot]);
                short dx = (short) h.offset;
                short dy = (short) h.offset;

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
                        dy), h.markers[slot]);
                GameUtils.setVisible(true,
                                     h.markers[slot]);
                // The frame is stored in directions, so stepActor bobs the marker using this
                // value.
                h.directions[slot] = frame;
            }
            else
            {
                GameUtils.setVisible(false,
                                     h.markers[slot]);
            }
        }
    }

   // Repeats a source region of the image across the given area, clipped to the target's clip rectangle.
   public static void drawTiled(Bounds image, short stepX, short stepY, short offsetX, short offsetY, short srcX, short srcY, short srcWidth, short srcHeight,
         short x, short y, short width, short height, Bounds target) {
      // The clip rectangle is in target space while x and y are relative to the origin, so the
      // area is shifted by the origin, clipped, then shifted back.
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
      // Nothing is drawn and the tiling flag is left untouched when the clipped area is empty in
      // either direction.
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
            // Phase is where this row falls inside its stepY-high tile, measured from y; with
            // y=10, stepY=16 and rowY=26 the phase is 0, so a new tile starts there.
            int phaseY = (rowY - y) % stepY;
            int rowEnd;
            // The band ends at the tile boundary or the area bottom, whichever is nearer; rowStep
            // then moves rowY exactly to the next tile start.
            if(stepY < (rowEnd = endY - rowY + phaseY)) {
               rowEnd = stepY;
            }
            int rowLimit = rowEnd;
            rowStep = rowEnd - phaseY;
            int padY;
            // When the band starts above offsetY the image is pushed down by the gap; when it
            // starts below, the top of the source is skipped instead. Only one of padY and skipY
            // is ever non-zero.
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
            // The drawn part stops at the band end or at srcHeight; with offsetY=4, a 16-high band
            // and srcHeight=8, rows 4 to 12 of the tile get the image and the rest stays empty.
            if(srcHeight < (drawEndY = rowLimit - offsetY)) {
               drawEndY = srcHeight;
            }
            int drawHeight;
            // A band that lies wholly in the padding or past the source height draws nothing, so
            // the height is floored at zero.
            if((drawHeight = drawEndY - srcOffsetY) < 0) {
               drawHeight = 0;
            }
            int rowHeight = drawHeight;
            int colStep;
            for(int colX = startX; colX < endX; colX += colStep) {
               // Same phase logic along x, recomputed per column because only the first column can
               // start mid-tile.
               int phaseX = (colX - x) % stepX;
               int colEnd;
               if(stepX < (colEnd = endX - colX + phaseX)) {
                  colEnd = stepX;
               }
               int colLimit = colEnd;
               colStep = colEnd - phaseX;
               int padX;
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
               // The tiling flag stays set for every drawRegion call in the loop and is cleared
               // only after the whole area is drawn.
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
      // Saving writes the whole store only if at least one entry is dirty; otherwise the store is
      // left as it is.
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
            RecordStream stream = new RecordStream(records.storeName, (byte)1, recordSize(records));
            // The file layout is a fixed marker, the incremented version, then per entry an
            // enabled word followed by entry.length data bytes; loading reads the same order and
            // rejects data without the marker.
            writeInt(271302656, stream);
            int version = records.version + 1;
            records.version = version;
            writeInt(version, stream);
            for(int i = 0; i < records.count; i++) {
               RecordEntry entry = records.entries[i];
               // Offsets restart at zero on both save and load, and dirty flags are cleared only
               // after the entry has been written or read.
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
         int status = 0;
         return true;
      }
      Buffer storeName = records.storeName;
      RecordStore store = null;
      // Opening without create is used only as an existence test; a missing store leaves every
      // entry untouched instead of reset.
      int exists = 1;
      try {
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
         // Entries are reset before the marker check, so an existing store with a wrong marker or
         // a failed read loads as all defaults.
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
               toggleFlag(entryEnabled, entry);
               byte[] source = stream.bytes;
               int position = stream.pos;
               byte[] destination = entry.data;
               int length = entry.length;
               // Each entry takes exactly its own length from the stream, so entry lengths must
               // match those used when the store was written.
               System.arraycopy(source, position, destination, 0, length);
               stream.pos += length;
               entry.dirty = false;
            }
         }
         GameUtils.close(stream);
      }
      int status = 0;
      return true;
   }

   public static void layoutTextPanel(Actor panel, Buffer text) {
      Actor content = (Actor)GameUtils.getChild(0, panel);
      Actor arrows = (Actor)GameUtils.getChild(1, panel);
      Actor prev = (Actor)GameUtils.getChild(0, arrows);
      Actor next = (Actor)GameUtils.getChild(1, arrows);
      short panelWidth = panel.width;
      short panelHeight = panel.height;
      int contentHeight = panelHeight;
      short arrowsHeight = arrows.height;
      panel.nextButton = next;
      panel.prevButton = prev;
      panel.content = content;
      Actor label = (Actor)panel.children[0];
      setParent(content, label);
      GameUtils.setText(text, label);
      GameUtils.setSize((short)panelWidth, (short)panelHeight, label);
      byte lineHeight = ((ByteTable)label.font.keyTable).metrics[1];
      // Text does not fit: shrink the content to whole lines and show the arrows below it.
      if(label.lineCount > panelHeight / lineHeight) {
         contentHeight = lineHeight * ((panelHeight - arrowsHeight) / lineHeight);
         setPosition(arrows.x, (short)(panelHeight - arrowsHeight), arrows);
      }
      GameUtils.setSize((short)panelWidth, (short)contentHeight, content);
      GameUtils.layoutChildren(panel);
   }

   public static void updateScrollArrows(Actor list) {
      // Kind 5 lists enable the arrows by the selected index against the first and last visible
      // children; the other lists ask the content's link offsets whether more lies before or
      // after.
      if(list.kind != 5) {
         if(list.nextButton != null && list.childCount > 0) {
            short[] offsets = new short[2];
            Actor content = list.content;
            GameUtils.setLinkValues(offsets, GameUtils.getLinkIndex(list), false, content);
            Actor prev = list.prevButton;
            boolean canGoBack;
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
         // Flag bit 2 keeps both arrows enabled whatever the selection.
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
               // The forward and backward scans share one loop, checking index i from the front
               // and lastIndex-i from the back.
               if(firstVisible == -1 && ((Actor)list.children[i]).visible) {
                  firstVisible = i;
               }
               if(lastVisible == -1 && ((Actor)list.children[lastIndex - i]).visible) {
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

   public static void loadResource(Layer loader) {
      Scope scope = loader.scope;
      // The loader is a small state machine: 1 reads the header, 3 skips records and sizes the
      // arrays, 4 reads the objects, 6 is done; a flag in the header sends it to state 2 instead
      // of 3, and then nothing more happens in this call.
      advanceCursor(scope);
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
            // Objects are read in order into their slots, and the temporary array is dropped once
            // all are loaded.
            loader.objects[loader.loadedCount] = GameUtils.readValue((byte)0, true, true, loader);
            loader.loadedCount++;
         }
         loader.progress = 0;
         loader.temps = null;
         loader.state = 6;
      }
      // The payload reference is dropped so that, when forceGc is set, the collection can free it.
      loader.stream = null;
      if(forceGc) {
         Runtime.getRuntime().gc();
      }
   }

   // Marks every cell connected to the start cell through cells of the same owner; returns whether the target was reached.
   public static boolean markConnected(int target, boolean mark, Cell start) {
      Battle battle = ((Actor)game.root).world.battle;
      int owner = battle.owners[start.id];
      // Visited holds at most 42 cell indices, matching the 42 map cells scrolled elsewhere; it
      // acts as the work queue of a breadth-first search.
      int[] visited = new int[42];
      int visitedCount = 0;
      boolean found = false;
      for(int i = 0; i < start.neighborCount; i++) {
         int seen = 0;
         int neighbor = start.links[i];
         // The target counts as reached when it borders a cell reached, even if another owner
         // holds it; only same-owner cells are expanded and marked.
         if(GameUtils.getCell(neighbor, start.cells) != null && battle.owners[neighbor] == owner) {
            if(neighbor == target) {
               found = true;
            }
            int seenIndex = 0;
            int match;
            // The membership scan is linear, which keeps the search quadratic in the 42-cell
            // bound.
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

   public static void readScrollPanel(Layer loader, Actor panel) {
      GameUtils.readActor(loader, panel);
      // The fields are read in a fixed order (next, prev, content, two flags, counts, children)
      // that must match how the panel was written.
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
      // Capacity may exceed childCount, leaving spare slots as null.
      panel.children = new Actor[panel.capacity];
      for(int i = 0; i < panel.childCount; i++) {
         Actor child = (Actor)GameUtils.readValue((byte)-59, true, false, loader);
         panel.children[i] = child;
      }
      GameUtils.layoutChildren(panel);
   }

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
      // The text is replaced only when there was whitespace to trim.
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
      // An unmatched value falls back to variant 0, the same result as a match on variant0.
      return 0;
   }

   public static void setProductMode(int mode, ProductHolder holder) {
      holder.mode = mode;
      if(holder.mode != 0) {
         if(holder.products == null) {
            Buffer list = new Buffer(getAppProperty(fromString("MG_PRODUCTS")), 0);
            int count = 0;
            // An empty product list leaves the count at zero, and with no products the mode is
            // then reset to 0 below.
            if(isNonEmpty(list)) {
               Buffer separator = new Buffer(fromString(","), 0);
               Tokenizer tokenizer = new Tokenizer(list, separator);
               count = GameUtils.countTokens(tokenizer);
               holder.products = GameUtils.splitTokens(tokenizer, count, holder);
            }
            // Mode 2 keeps only products that pass the filter or the product match, compacting
            // them to the front of a new array.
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
            Buffer licensedList = (Buffer)fetchElement(0, holder.config.layer);
            Buffer separator = new Buffer(fromString(","), 0);
            Tokenizer tokenizer = new Tokenizer(licensedList, separator);
            holder.licensedCount = GameUtils.countTokens(tokenizer);
            holder.licensed = GameUtils.splitTokens(tokenizer, holder.licensedCount, holder);
         }
         int matched;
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
         // The mode is turned off unless at least one licensed name equals a listed product.
         if(matched == 0) {
            holder.mode = 0;
         }
      }
   }

   public static void nextTurn(Battle battle) {
      SelectionState selection = battle.selection;
      selection.selectedCell = -1;
      selection.targetCell = -1;
      setBattleActive(false, battle);
      // Skip players that are no longer in the game.
      do {
         battle.currentPlayer++;
         if(battle.currentPlayer > battle.playerCount - 1) {
            battle.currentPlayer = 0;
         }
      } while(!battle.players[battle.currentPlayer].active);
      Handler player = battle.players[battle.currentPlayer];
      if(player.automatic) {
         if(battle.mode == 2) {
            battle.selection.aiControlled = true;
         } else {
            battle.selection.aiControlled = false;
         }
         GameUtils.planTurn(battle.view.world, 6, battle.currentPlayer, player.difficulty, battle.selection);
      }
      battle.actionDone = false;
      resetInput(battle.view.input);
      Input input = battle.view.input;
      refreshInput(input);
      assignInputPlayer(battle.currentPlayer, input);
      // Pending map changes are played as animation only on a human turn outside phases 4 and 6.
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
      // Once the queue is stopped or suspended only type 6 is still accepted; type 5 stops the
      // queue and empties it before its own event is added.
      if(!queue.stopped && !queue.suspended || type == 6) {
         switch(type) {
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
               // Limits differ by type: type 1 is refused at 5 queued events, types 5 and 6 at 8,
               // others at 6, so control events keep room.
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
               // The type takes the top 16 bits and each argument 16 bits below it; masking keeps
               // a negative argument from filling the higher fields with sign bits.
               queue.events[queue.eventCount++] = (long)type << 48 | (long)arg1 << 32 & 0xffff00000000L
                     | (long)arg2 << 16 & 0xffff0000L | arg3 & 0xffffL;
            }
         }
         return;
      }
   }

   public static void setParent(Actor parent, Actor node) {
      Actor oldParent = node.parent;
      if(oldParent != null) {
         // The node is taken out of its old parent's list before being appended, so setting the
         // same parent again moves it to the end.
         propagateRoot(false, node);
         Actor next = node.nextSibling;
         Actor previous = null;
         for(Actor child = oldParent.firstChild; child != null && node != child; child = child.nextSibling) {
            previous = child;
         }
         Actor before = previous;
         // Removing the last child makes its predecessor the new last child, or null when the list
         // becomes empty.
         if(next == null) {
            oldParent.lastChild = previous;
         }
         if(before != null) {
            before.nextSibling = next;
         } else {
            oldParent.firstChild = next;
         }
         node.nextSibling = null;
         // Layout is marked dirty both on removal and on insertion when the node affects layout.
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

   public static void scrollBy(short dx, short dy, MapView map) {
      if(dx == 0 && dy == 0) {
         return;
      }
      GameUtils.translate(dx, dy, map.background);
      for(int i = 0; i < 42; i++) {
         if(map.nodes[i] != null) {
            Cell cell = map.nodes[i];
            if(dx != 0 || dy != 0) {
               GameUtils.translate(dx, dy, cell.icon);
               // The label is re-centred vertically on the moved icon instead of being translated
               // with it.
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
   private static int measureText(Buffer text, int start, int length, boolean flag, Font context) {
      int width;
      if(length == 0) {
         width = 0;
      } else {
         Font font = context.keyTable;
         Animation glyphs = context.glyphs;
         int remaining = length;
         int total = 0;
         int index = start;
         // A negative length measures from start to the end of the text.
         if(length < 0) {
            remaining = GameUtils.length(text.chars) - start;
         }
         if(remaining > 0) {
            boolean first = true;
            short lastChar;
            do {
               lastChar = text.chars[start + remaining - 1];
            } while((lastChar == 255 || lastChar == 10 || getKeyIndex(lastChar, (ByteTable)font) == 65535) && --remaining > 0);
            while(remaining-- > 0) {
               int sum = total;
               int current = index;
               index++;
               short ch = text.chars[current];
               boolean isFirst = first;
               boolean isLast;
               if(remaining <= 0) {
                  isLast = true;
               } else {
                  isLast = false;
               }
               total = sum + lookupWidth(glyphs, ch, isFirst, isLast, flag, (ByteTable)font);
               first = false;
            }
         }
         width = total;
      }
      return width;
   }

   // Snaps the map to the next or previous page depending on the scroll direction and how far it has moved.
   public static void updateScrollSnap(boolean released, MapView map) {
      int farLeft = -2 * map.pageMargin;
      int nearLeft = -map.pageMargin;
      int quarter = map.pageWidth / 4;
      int threeQuarters = 3 * map.pageWidth / 4;
      short pageWidth = map.pageWidth;
      int nearRight = map.pageWidth + map.pageMargin;
      int farRight = map.pageWidth + 2 * map.pageMargin;
      int direction = 0;
      // While auto-scrolling the direction comes from the velocity, otherwise from the last drag
      // delta; zero means no snap in either direction.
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
      if(released) {
         if(map.offset < nearLeft) {
            GameUtils.clearSlot(map);
            GameUtils.advanceLayer(map);
         }
         return;
      }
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
      // Moving past twice the margin on either side always clears and advances, whatever the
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
	 * @param actor the input actor.
	 * @return <tt>true</tt> if the key was consumed.
	 */
	private static boolean handleDirectionalKey(final int key, final MapView actor) {
		boolean ret = false;
		final Battle Y = ((Actor) GameLogic.game.root).world.battle;

		// computer-controlled side: no input
		if (Y.players[Y.currentPlayer].automatic)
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
		else if (key == 20 || (key == 5 && actor.origin != null)) {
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
				GameUtils.scrollTo(actor.id, X);

			GameUtils.redrawCell(actor);

			GameUtils.resetCell(actor);

			GameUtils.setVisible(true, actor.marker);

			GameUtils.setVisible(true, actor.overlay);

		}

		final Battle Y = ((Actor) GameLogic.game.root).world.battle;
		final byte id = Y.currentPlayer;
		final int LRs = actor.id;

		// counts consecutive computer-controlled turns
		if (Y.players[id].automatic)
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
		final Layer map = GameUtils.getLayer(X);

		final Actor panel = (Actor) GameLogic.fetchElement(214, map);
		final int turn = X.points[X.currentPlayer];
		GameUtils.setText(new Buffer(turn, 0), panel);
		final Actor text = (Actor) GameLogic.fetchElement(213, map);
		GameLogic.applyBounds((Bounds) GameLogic.fetchElement(201 + X.faction[X.currentPlayer], map), text);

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

			i_buffer.chars = null;
			i_buffer.chars = (short[]) GameUtils.readArray(i_size, i_resource);
		} else {

			i_buffer.size = GameUtils.readInt(i_resource.stream);

			// The count read from the stream sets the allocation size, four bytes per value; a
			// negative count makes the array allocation throw.
			final byte[] data = new byte[i_buffer.size * 4];

			GameLogic.read(data, 0, i_buffer.size * 4, i_resource.stream);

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
		final byte id = Y.currentPlayer;
		final int n = Y.cardCounts[id];

		for (int i = 0; i < n; i++) {
			if (uid != 0) {
				if (Y.cards[id][i] == uid) {
					Y.cards[id][i] = 0;
					Y.cardCounts[id]--;
					break;
				}
			} else if ((Y.cards[id][i] != 4 || (n - (i + 1)) <= 0)
					&& Y.cards[id][i] != 0) {
				Y.cards[id][i] = 0;
				Y.cardCounts[id]--;
				break;
			}
		}

		// Nine slots per side are copied and sorted in descending order, so cleared zero slots
		// sink to the end and the filled slots stay packed at the front.
		final short A[] = new short[9];

		for (int i = 0; i < 9; i++)
			A[i] = (short) Y.cards[id][i];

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
			Y.cards[id][i] = A[i];
		}
	}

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

		// Repeats the earlier '*' and '#' checks, so it can never match; the soft keys, numeric
		// keys and '*'/'#' above are all resolved before the platform game-action lookup.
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

		try {
			// Only keys not matched above reach getGameAction; FIRE falls out of the switch and
			// maps to 20, the same code as the -5 centre key, and any exception from the lookup
			// maps to 0.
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

	public static void loadTable(final Scope scope) {

		if (scope.payload == null) {

			scope.payload = new ChunkedStream(scope.source);

			final Layer resource = new Layer();
			resource.stream = scope.payload;

			// Two leading ints in the header are read and ignored.
			GameUtils.readInt(resource.stream);

			GameUtils.readInt(resource.stream);

			// get number of resources
			final short resourcesNumber = GameUtils.readShort(resource);
			// One extra offset slot is allocated beyond the resource count, and the loop leaves it
			// unfilled. The payload is built only once, and later calls return at once.
			scope.offsets = new int[resourcesNumber + 1];

			for (int i = 0; i < resourcesNumber; i++) {
				final int offset = GameUtils.readInt(
						resource.stream);
				scope.offsets[i] = offset;

			}
		}
	}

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

	public static void clearSelection(final MapView map) {
		final Battle battle = GameLogic.game.root.world.battle;

		final byte state = battle.state;

		if (map.origin != null) {
			map.origin.highlighted = false;

			// State 36 unmarks the cell and target; other states clear the linked-cell highlights
			// instead. The selection and cursor are cleared in every case.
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

	public static void flushPalette(final int node,
			final Palette palette) {
		// The low 15 bits of the node id index both palette.nodes and palette.frames.
		final int nodeIdx = GameUtils.extractBits(node, 0x7FFF, 0);
		final int nodeValue = palette.nodes[nodeIdx];
		final short stamp = GameUtils.nextStamp();
		boolean valChanged = false;
		if (GameLogic.getNodeState(node,
				palette) > 0) {
			// The stamp goes into bits 16 to 23 and bits 24 to 31 are cleared, so this compares
			// only the high half of the stored node value with a fresh stamp.
			final int newNodeVal = GameLogic.copyRegisters(GameLogic.copyRegisters(0, stamp, 0x00FF0000, 16), 0,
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
						1, 0xFFFF, 0), stamp,
						0x00FF0000, 16),
				0,
				0xFF000000, 24);

		palette.nodes[nodeIdx] = value;

	}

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
				GameLogic.getContext(GameLogic.game.root.world.battle));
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

		final Buffer property = new Buffer(GameLogic.getAppProperty(GameLogic.fromString("Force-Locale")), 0);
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
		actor.linked = (Actor) GameUtils.readValue((byte) -1, true, false, layer);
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
			final Actor actor) {
		Actor node = actor;
		Actor top = null;
		// Walks to the topmost ancestor; the actor itself counts when it has no parent.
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
	public static void enableSubPanels(final Battle battle) {
		if (GameUtils.isBusy(battle))
			return;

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

	public static void showSlotCount(final Input input) {
		final Battle battle = GameLogic.game.root.world.battle;
		final Actor label = (Actor) GameLogic.fetchElement(146, GameUtils.getLayer(battle));
		GameUtils.setText(new Buffer(battle.cardCounts[battle.currentPlayer], 0), label);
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
		final Battle battle = GameLogic.game.root.world.battle;
		for (int i = 0; i < cell.neighborCount; i++) {
			final int link = cell.links[i];
			// cells owned by the current side are left as they are
			if (link != -1 && GameUtils.getCell(link, cell.cells) != null
					&& battle.currentPlayer != battle.owners[link])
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
		final Battle battle = GameLogic.game.root.world.battle;

		final Layer layer = GameLogic.getContext(battle);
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

	public static void setBattleActive(final boolean active, final Battle battle) {
		final Focus focus =

				GameLogic.game.root.world.focus;

		// Cells are reset only on a change from active to inactive; the first 42 indices are
		// scanned and missing cells are skipped.
		if (battle.active && !active) {
			battle.active = active;

			Cell cell;
			for (int i = 0; i < 42; i++) {
				if ((cell = GameUtils.getCell(
						i,
						battle.board.nodes)) != null)

					GameUtils.resetCell(cell);
			}

		} else
			battle.active = active;

		GameLogic.setFocus(active, focus);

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
			final Frame frame = palette.frames[GameUtils.extractBits(node,
					0x7FFF, 0)];

			if (frame != null && frame.data != null
					&& GameUtils.extractBits(frame.flags, 0x3FFF, 0) == 0) {
				GameUtils.releaseFrame(frame);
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

	public static void swapSelection(Actor source, Actor target) {
		Actor next = resolveActive(source);
		Actor previous = target.selection;
		target.selection = next;
		// Counts the levels from each selection up to the root, itself included; transferSelection
		// is given the depth difference.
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

	public static void setRect(short x, short y, short width, short height, Bounds rect) {
		rect.clipX = (short) (x + rect.originX);
		rect.clipY = (short) (y + rect.originY);
		rect.clipWidth = width;
		rect.clipHeight = height;
	}

	public static void exitGame(Actor widget) {
		// A locked session ignores the exit request completely.
		if (widget.world.status.locked) {
			return;
		}
		resetPanels(widget);
		Actor root = game.root;
		// An inactive root first tells its focused widget with event -115 before it is made
		// active.
		if (!root.active) {
			Actor focused = root.focused;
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
				midlet.platformRequest(midlet.exitUrl);
			} catch (Exception e) {}
		}
		midlet.notifyDestroyed();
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
		Battle battle = game.root.world.battle;
		int origin = battle.origin;
		int destination = battle.destination;
		GameUtils.refresh(map.nodes[origin]);
		GameUtils.refresh(map.nodes[destination]);
		redrawMap(map);
	}

	public static Actor findLastVisibleChild(Actor widget) {
		Actor[] children = widget.children;
		for (int i = widget.childCount - 1; i >= 0; i--) {
			if (children[i].visible && GameUtils.matchesFilter(children[i], widget.filter)) {
				return children[i];
			}
		}
		// When no visible child matches the filter, the last child is returned anyway; an empty
		// widget throws here.
		return widget.children[widget.childCount - 1];
	}

	public static void shuffleDice(Dice dice) {
		// Reseeding from the clock before the 128 rolls gives a new sequence on each call.
		game.randomSeed = (int) System.currentTimeMillis();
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

	public static void enqueueWidget(Actor widget) {
		Actor popup = game.root.popup;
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
		InputStream resourceAsStream = GameLogic.class.getResourceAsStream(name);
		// A missing resource leaves input null, and the next read or skip on it fails.
		if (resourceAsStream == null) {
			stream.input = null;
			return;
		}
		stream.input = resourceAsStream;
	}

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

	public static boolean isOwnedByCurrentPlayer(Cell territory) {
		Battle battle = game.root.world.battle;
		if (battle.owners[territory.id] == battle.currentPlayer) {
			return true;
		}
		return false;
	}

	public static short[] getBounds(Actor widget) {
		int[] layout = widget.attributes;
		if (widget.mode != 0) {
			return toShortArray((short) (layout[0] + layout[4]), (short) (layout[1] + layout[5]), (short) (layout[2] + layout[6]), (short) (layout[3] + layout[7]));
		}
		return toShortArray((short) layout[0], (short) layout[1], (short) layout[2], (short) layout[3]);
	}

	public static void setActionHidden(boolean hidden) {
		GameUtils.setHidden(hidden, (Actor) fetchElement(12, getContext(game.root.world.battle)));
	}

	public static void assignRect(Bounds rect, Actor widget) {
		widget.rect = rect;
		if (widget.rect != null && !widget.pressed && !widget.fixed) {
			GameUtils.applyLayout(widget.rect.originX, widget.rect.clipWidth, widget);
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

	public static void alignTo(Actor anchor, boolean flag, Actor widget) {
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

	public static boolean isOwnedBy(int player, Cell territory) {
		if (game.root.world.battle.owners[territory.id] == player) {
			return true;
		}
		return false;
	}

	private static int charWidth(short ch, boolean trimmed, boolean primary, Font font) {
		return lookupWidth(font.glyphs, ch, trimmed, primary, true, font.keyTable);
	}

	public static void selectChoice(short value, Screen screen) {
		Choice choice = game.root.world.choice;
		if (findChoice(value, choice) != -1) {
			choice.value = value;
			return;
		}
		// Values not found among the choices fall back to 7.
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
				if (sound != null && GameUtils.getState(sound) == javax.microedition.media.Player.STARTED) {
					playing = true;
				} else {
					playing = false;
				}
			}
			return playing;
		}
		return false;
	}

	private static int lookupWidth(Animation glyphs, short ch, boolean trimmed, boolean primary, boolean allowPrimary, ByteTable keys) {
		short[] values = glyphs.frames;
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

	public static int getOwner(Cell territory) {
		return game.root.world.battle.owners[territory.id];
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
			if (map.nodes[i] != null) {
				Cell territory = map.nodes[i];
				GameUtils.setHidden(hidden, territory.label);
				GameUtils.setHidden(hidden, territory.marker);
			}
		}
	}

	public static int findButtonIndex(int id, ButtonBar bar) {
		// Only the first 5 buttons are checked; with no match the result is 0, the same as a match
		// on the first button.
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

	public static void resetPanels(Actor widget) {
		if (widget.type != 2) {
			Panel panel = widget.world.panel;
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

	public static short absoluteX(Actor widget) {
		Actor parent = widget.parent;
		if (parent == null) {
			return widget.x;
		}
		// Each ancestor adds its own position and subtracts its scroll offset; the sum wraps to
		// short.
		return (short) (widget.x + absoluteX(parent) - parent.offsetX);
	}

	public static short absoluteY(Actor widget) {
		Actor parent = widget.parent;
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

	static void setSpanLength(Buffer text, int index, int value) {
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
			GameUtils.returnCard(battle.cards[player][i], battle);
			// Every slot of the player's hand is zeroed after its card is returned.
			battle.cards[player][i] = 0;
		}
		battle.cardCounts[player] = 0;
	}

	private static int recordSize(Cursor group) {
		// 8 bytes of fixed size, plus a 4-byte length before each record.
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

	public static boolean isCategoryUri(Buffer name, Category category) {
		boolean defined = isDefined(getAppProperty(concat(name, fromString("MG_CATURI_"))));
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

	private static short getResourceHeader(Actor widget) {
		return (short) widget.font.keyTable.metrics[1];
	}

	public static Settings getSettings() {
		if (game.settings == null) {
			game.settings = new Settings();
		}
		return game.settings;
	}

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
		bounceScroll(battle.view.scroller);
	}

	public static void resetSelection(Battle battle) {
		for (int i = 0; i < 3; i++) {
			battle.partySlots[i] = -1;
		}
		for (int i = 0; i < 2; i++) {
			battle.enemySlots[i] = -1;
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
    // Scrolls the container so the child comes into view, at its far edge when moving forward.
    public static void applyAttributes(Actor child, boolean forward, Actor container) {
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

    public static void setSprite(Bounds sprite, Actor actor) {
        assignRect(sprite, actor);
        if (actor.tracked) {
            game.root.dirty = true;
        }
    }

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

    // Copies of card (1 to 3, 4 wild) in the current player's hand.
    public static int battleValue(short card, Battle battle) {
        return countCards(card, battle);
    }

    // The attack can go on while the origin keeps more than one army and the target is an enemy cell.
    public static boolean canAttack(Battle battle) {
        return battle.itemCounts[battle.origin] > 1 && battle.owners[battle.targetId] != battle.currentPlayer;
    }

    // The claiming phase ends once every territory has an owner.
    public static boolean isHandledState(Battle battle) {
        return allTerritoriesClaimed(battle);
    }

    // How many cards of this card's kind the current player holds.
    public static int lookupValue(Item item) {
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
        battle.blocked[player] = battle.cardCounts[player] >= 5;
        if (battle.state == 4 || battle.state == 6) {
            return;
        }
        int owned = 0;
        for (int i = 0; i < 42; i++) {
            if (battle.owners[i] == player) {
                owned++;
            }
        }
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
            if (map.nodes[i] != null) {
                GameUtils.redrawCell(map.nodes[i]);
            }
        }
    }

    // Sets the board motion: scrolling, or a steady velocity applied each frame by stepActor.
    public static void setFields(boolean scrolling, int velocityX, int velocityY, MapView map) {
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

    // Makes the pack ready for reading: its table is read once.
    public static void advanceCursor(Scope scope) {
        loadTable(scope);
    }

    // Element n of a loaded node.
    public static Object fetchElement(int n, Layer layer) {
        return layer.objects[n];
    }

    // The battle's dialog layer (elements 3 to 12, 84, 85).
    public static Layer getContext(Battle battle) {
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
    public static int copyRegisters(int base, int value, int mask, int shift) {
        return (base & ~mask) | ((value << shift) & mask);
    }

    public static boolean hasValidRef(Object resource) {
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
    public static void loadProperty(Buffer text, Buffer target) {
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
            slot.weight = slot.cursor.version;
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
        GameUtils.writeByte((byte) (value >> 8), entry);
        GameUtils.writeByte((byte) value, entry);
    }

    // Reads the four bytes that writeInt wrote.
    public static int combineReads(RecordEntry entry) {
        return GameUtils.readWord(entry) << 16 | GameUtils.readWord(entry) & 0xffff;
    }

    public static int loadValue(Reader reader) {
        return combineReads(reader.entry);
    }

    // Turns the sound settings' flag on or off; off stops what plays.
    public static void setEnabledFlag(boolean enabled, Settings settings) {
        settings.enabled = enabled;
        if (!enabled) {
            clearBuffer(settings);
        }
    }

    // Stops the settings' music and sound effects.
    public static void clearBuffer(Settings settings) {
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

    public static void setFields(Buffer lines, int index, int end) {
        lines.spans[index * 3] = end;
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

    public static void setBounds(int x, int y, Actor actor) {
        setPosition((short) x, (short) y, actor);
    }

    // The layout rectangle of an actor, whose origin the positions of its children are taken from.
    public static Bounds loadAppProperty(Actor actor) {
        return actor.rect;
    }

    // The actor on the root with the given id, or null.
    public static Entity getEntity(int id) {
        int index = indexOfChild(game.root, id);
        return index < 0 ? null : GameUtils.getChild(index, game.root);
    }

}
