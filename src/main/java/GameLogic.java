public final class GameLogic {
    public static risk eventQueue;
    public static byte[] dataBuffer;
    public static boolean changed;
    public static byte[] blankBytes;
    public static risk activeMidlet;
    public static short[] shortBuffer;
    public static Game game;

    /**
     * Rebuilds the battle info panel for the current battle phase. Every optional element is first
     * hidden, then the phase branch shows only the ones it needs. Each branch picks a title buffer
     * (txt), which goes into an icon actor, and a body buffer (selectInfoText), which goes into
     * the info box. The shared tail at the end applies both, so a branch that leaves either one
     * null hides that part.
     */
    public static void buildLayout(Input player) {
        Battle battle = ((Actor) game.root).screen.battle;
        byte phase = battle.phase;
        // The battler at activeIndex. Phases 23 and 24 check its revealed flag before the final
        // inventory flush.
        Handler enemyBattler = battle.battlers[battle.activeIndex];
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
        int enemyTypeIndex = battle.typeIds[battle.activeIndex];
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
        Actor[] enemies = newContexts(2);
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
        localX2 += randomShort((short) 0, (short) 41);
        localY2 += randomShort((short) 0, (short) 40);
        GameUtils.setPosition(localX2, localY2, heroes);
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
                    battlerType = (Buffer) fetchElement(11 + battle.typeIds[index], parent2);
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
                GameUtils.showPanel(4, false, ((Actor) game.root).screen.panel);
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
                    setBuffer(itemSkill.icon, enemyVariationName2);
                    skill_mpcost = lookupValue(itemSkill);
                }
                int index = battle.userIndex;
                Handler _user = battle.battlers[index];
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
                    userName = (Buffer) fetchElement(17 + battle.typeIds[index], parent2);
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
                // If neither flag is set, skillInfo2 stays null and is still passed to
                // loadProperty.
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
                Handler _user = battle.battlers[battle.targetIndex];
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
                    GameUtils.showPanel(3, false, ((Actor) game.root).screen.panel);
                } else {
                    txt = (Buffer) fetchElement(83, parent2);
                    Buffer buffer3 = (Buffer) fetchElement(86, parent2);
                    GameUtils.setText(buffer3, weaknessText);
                    GameUtils.setVisible(true, weaknessText);
                    GameUtils.showPanel(4, false, ((Actor) game.root).screen.panel);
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
                Actor[] statusIcons2 = newContexts(3);
                Actor[] statusIcons3 = newContexts(3);
                int i = 0;
                while (i < 3) {
                    statusIcons2[i] = (Actor) fetchElement(141 + i, parent2);
                    GameUtils.setVisible(false, statusIcons2[i]);
                    statusIcons3[i] = (Actor) fetchElement(131 + i, parent2);
                    GameUtils.setVisible(false, statusIcons3[i]);
                    ++i;
                }
                Actor[] statusIcons4 = newContexts(2);
                Actor[] statusIcons5 = newContexts(2);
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
                Bounds findedSpr = (Bounds) fetchElement(201 + battle.typeIds[battle.activeIndex], parent2);
                setSprite(findedSpr, na);
                na = (Actor) fetchElement(200, parent2);
                // A selectedTarget of -1 falls back to defaultTarget. The index goes through
                // battle.order before the type lookup.
                int index = battle.selectedTarget;
                if (index == -1) {
                    index = battle.defaultTarget;
                }
                findedSpr = (Bounds) fetchElement(201 + battle.typeIds[battle.order[index]], parent2);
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
                Actor[] statusIcons10 = newContexts(3);
                Actor[] statusIcons11 = newContexts(3);
                i = 0;
                while (i < 3) {
                    statusIcons10[i] = (Actor) fetchElement(141 + i, parent2);
                    GameUtils.setVisible(false, statusIcons10[i]);
                    statusIcons11[i] = (Actor) fetchElement(131 + i, parent2);
                    setFrame(0, statusIcons11[i]);
                    GameUtils.setVisible(false, statusIcons11[i]);
                    ++i;
                }
                Actor[] statusIcons12 = newContexts(2);
                Actor[] statusIcons13 = newContexts(2);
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
                    Bounds findedSpr = (Bounds) fetchElement(201 + battle.typeIds[battle.activeIndex], parent2);
                    setSprite(findedSpr, na);
                    na = (Actor) fetchElement(200, parent2);
                    int index = battle.selectedTarget;
                    if (index == -1) {
                        index = battle.defaultTarget;
                    }
                    findedSpr = (Bounds) fetchElement(201 + battle.typeIds[battle.order[index]], parent2);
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
            moveActor((short) newX, (short) newY, buffComp1);
            moveActor((short) (boxWidth + newX), (short) newY, buffComp2);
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
            moveActor((short) newX, (short) newY, buffComp1);
            moveActor((short) (boxWidth + newX), (short) newY, buffComp2);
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
            // When the menu icon is active, the body goes there and the info box is left in
            // whatever state the branch gave it.
            if (menuIcon.active) {
                applyText(menuIcon, selectInfoText);
            } else {
                applyText(player.infoBox, selectInfoText);
                GameUtils.setVisible(true, player.infoBox);
            }
        } else if (selectInfoText == null) {
            GameUtils.setVisible(false, player.infoBox);
        }
    }
}
