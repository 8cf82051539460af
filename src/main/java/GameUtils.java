import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
    public static void applyRect(Bounds rect, Actor actor) {
        GameLogic.assignRect(rect, actor);
        GameLogic.applyRectToChildren(rect, actor);
    }

    // Offset that brings anchor inside widget's view: its far edge when farEdge is set, else its
    // near edge; 0 on an axis where it already fits.
    public static void computeAlignment(short[] offset, Actor anchor, boolean farEdge, Actor widget) {
        measureOffset(offset, anchor, farEdge, widget);
        for (int i = 0; i < 2; i++) {
            // Only an edge that lies outside the view keeps its offset. With farEdge set, 10 past
            // the far edge stays 10 and 5 inside becomes 0; without it, negative offsets are kept.
            if (farEdge ? offset[i] < 0 : offset[i] > 0) {
                offset[i] = 0;
            }
        }
    }

    // How far child's far edge (farEdge set) or near edge lies past the same edge of widget's view.
    public static void measureOffset(short[] offset, Actor child, boolean farEdge, Actor widget) {
        int dx = GameLogic.absoluteX(child) - GameLogic.absoluteX(widget);
        int dy = GameLogic.absoluteY(child) - GameLogic.absoluteY(widget);
        if (farEdge) {
            // Example: child at absolute x 120 and width 30, widget at 100 and width 40: near edge
            // 20, far edge 20 + 30 - 40 = 10.
            dx += child.width - widget.width;
            dy += child.height - widget.height;
        }
        offset[0] = (short) dx;
        offset[1] = (short) dy;
    }

    // Offsets of the content's child at index against the content's view; none for index -1.
    public static void setLinkValues(short[] offsets, int index, boolean farEdge, Actor content) {
        if (index < 0) {
            offsets[0] = 0;
            offsets[1] = 0;
            return;
        }
        // index must name an existing child; getChild gives null past the end.
        measureOffset(offsets, getChild(index, content), farEdge, content);
    }

    public static void storeRect(short x, short y, short width, short height, Actor actor) {
        int[] attributes = actor.attributes;
        // Slots 0 to 3 of attributes are not touched here.
        attributes[4] = x;
        attributes[5] = y;
        attributes[6] = width;
        attributes[7] = height;
    }

    public static void translate(short dx, short dy, Actor actor) {
        GameLogic.setPosition((short) (actor.x + dx), (short) (actor.y + dy), actor);
    }

    public static void attach(Actor child, Actor parent) {
        GameLogic.setParent(parent, child);
        refresh(child);
    }

    public static void showPanel(int index, boolean shown, Panel panel) {
        setVisible(shown, panel.views[index]);
    }

    public static short[] toShorts(int packed) {
        // High half first: 0x00050003 gives {5, 3}. Both halves are signed.
        return new short[] { (short) (packed >> 16), (short) packed };
    }

    public static boolean hasFlag(int flags, byte bit) {
        // bit is 0 to 31: hasFlag(6, 1) is true, hasFlag(6, 0) false.
        return (flags & 1 << bit) != 0;
    }

    public static boolean isType(byte type, byte wanted) {
        return type == wanted;
    }

    public static boolean matches(byte kind, byte wanted) {
        return kind == wanted;
    }

    // A node matches when there is no filter or it is the filter itself.
    public static boolean matchesFilter(Actor node, Actor filter) {
        return filter == null || node == filter;
    }

    public static boolean containsWidget(Actor widget, Actor popup) {
        return popup.queue.contains(widget);
    }

    // True when inner is outer or lies below it.
    public static boolean contains(Actor inner, Actor outer) {
        // Walks up the parent chain, so an actor counts as inside itself.
        for (Actor node = inner; node != null; node = node.parent) {
            if (node == outer) {
                return true;
            }
        }
        return false;
    }

    public static Actor getChild(int index, Actor actor) {
        Actor child = actor.firstChild;
        // A negative index gives the first child; an index past the end gives null.
        for (int i = 0; i < index && child != null; i++) {
            child = child.nextSibling;
        }
        return child;
    }

    // Index of the first visible child, -1 when none is.
    public static int getLinkIndex(Actor list) {
        for (int i = 0; i < list.childCount; i++) {
            // Null slots and hidden children are skipped.
            if (list.children[i] != null && list.children[i].visible) {
                return i;
            }
        }
        return -1;
    }

    // Puts the list's children into its content one after another along its axis.
    public static void layoutChildren(Actor list) {
        // Children are moved into the content actor when the list has one, else into the list
        // itself.
        Actor holder = list.content != null ? list.content : list;
        int pos = 0;
        for (int i = 0; i < list.childCount; i++) {
            Actor child = list.children[i];
            if (child == null) {
                continue;
            }
            // Reparents only when needed, so children already in place keep their link order.
            if (child.parent != holder) {
                GameLogic.setParent(holder, child);
            }
            // Hidden children keep their position and take no room. Three visible children 20 high
            // in a vertical list get y 0, 20 and 40, and a length of 60; the cross axis is
            // untouched.
            if (child.visible) {
                if (list.vertical) {
                    GameLogic.setPosition(child.x, (short) pos, child);
                    pos += child.height;
                } else {
                    GameLogic.setPosition((short) pos, child.y, child);
                    pos += child.width;
                }
            }
        }
        list.contentSize[list.vertical ? 1 : 0] = (short) pos;
        GameLogic.updateScrollArrows(list);
    }

    public static Actor[] newActorArray(int count) {
        return new Actor[count];
    }

    public static void refresh(Actor actor) {
        if (actor.children != null) {
            layoutChildren(actor);
        }
        // The root is marked dirty even when no layout ran.
        GameLogic.game.root.dirty = true;
    }

    // Moves the list's selection to index; focus moves to that child, scroll brings it into view
    // and notify posts -111. A repeated index is only handled when force is set.
    public static void select(int index, boolean notify, boolean scroll, boolean force, Actor list) {
        int previous = list.selectedIndex;
        // The same index is ignored unless force is set; force re-runs focus, scroll and
        // notification.
        if (index == previous && !force) {
            return;
        }
        list.selectedIndex = index;
        // savedIndex follows every change made here.
        list.savedIndex = index;
        Actor child = getChild(index, list);
        GameLogic.swapSelection(child, list);
        if (scroll) {
            // The second argument is true when the selection moved to a higher index.
            GameLogic.scrollIntoView(child, index > previous, list.container);
        }
        GameLogic.updateScrollArrows(list);
        if (notify) {
            sendEvent(list, -111, index, list);
        }
    }

    // Offers the action to target and then to each of its ancestors until one handles it. A key
    // press that no actor takes goes to the battle's key handlers; its release stops the board.
    public static void sendEvent(Actor source, int action, int argument, Actor target) {
        for (Actor node = target; node != null; node = node.parent) {
            // The first node whose dispatchAction returns true stops the walk; the ones above it
            // never see the action.
            if (GameLogic.dispatchAction(source, action, argument, node)) {
                return;
            }
        }
        Battle battle = GameLogic.game.root.world.battle;
        // -120 is a key press: the battle input gets it first, and only a key it does not take
        // scrolls the board.
        if (action == -120 && battle != null
                && !GameLogic.handleAction(argument, battle.view.input)) {
            GameLogic.handleMove(argument, battle.view.world);
        } else if (action == -121 && battle != null) {
            // -121 is a key release: it stops board scrolling, whatever the key.
            GameLogic.setScrollVelocity(false, 0, 0, battle.view.world);
        }
    }

    // Shared handling of lists: direction keys move the selection, the select key presses the
    // selected child and its release lets it go.
    public static boolean dispatchAction(Actor source, int action, int argument, Actor list) {
        int dir = 0;
        // Arguments 1 and 3 step back and 2 and 4 step forward; any other argument does not move.
        if (argument == 1 || argument == 3) {
            dir = -1;
        } else if (argument == 2 || argument == 4) {
            dir = 1;
        }
        // A vertical list takes 1 and 2 and a horizontal list 3 and 4; keys off its axis go on to
        // the parent.
        boolean alongAxis = list.vertical ? argument <= 2 : argument >= 3;
        switch (action) {
            case -120:
                if (dir != 0 && alongAxis && list.childCount > 0) {
                    GameLogic.cycleSelection(dir, true, list);
                    return true;
                }
                // Only type 5 lists press their selected child on key 5. With no children the key
                // is left to the parent.
                if (argument == 5 && list.type == 5 && list.childCount > 0) {
                    GameLogic.setPressed(true, true, true, getChild(list.selectedIndex, list));
                    return true;
                }
                break;
            case -121:
                if (argument == 5 && list.type == 5 && list.childCount > 0) {
                    GameLogic.setPressed(false, false, false, getChild(list.selectedIndex, list));
                    return true;
                }
                break;
        }
        return false;
    }

    // Marks the actor and all actors below it as part of the live tree or not.
    public static void setActive(boolean active, Actor actor) {
        actor.active = active;
        // A deactivated actor also loses its pressed state; activating does not press it again.
        if (!active) {
            actor.pressed = false;
        }
        for (Actor child = actor.firstChild; child != null; child = child.nextSibling) {
            setActive(active, child);
        }
    }

    public static void setEnabled(boolean enabled, Actor actor) {
        // Nothing happens unless the value changes.
        if (actor.enabled != enabled) {
            actor.enabled = enabled;
            // Disabling a pressed actor releases it, so no press outlives the enable flag.
            if (!enabled && actor.pressed) {
                GameLogic.setPressed(false, false, false, actor);
            }
            markDirty(actor);
        }
    }

    // A type-7 button follows the select key: pressed while held, reporting on press.
    public static void setForward(boolean forward, Actor actor) {
        if (actor.forward != forward) {
            // Setting forward presses the actor and clearing it releases it; the same value twice
            // does nothing.
            actor.forward = forward;
            GameLogic.setPressed(forward, forward, true, actor);
        }
    }

    public static void setHidden(boolean hidden, Actor actor) {
        // Hiding also disables, so a hidden actor takes no input.
        setVisible(!hidden, actor);
        setEnabled(!hidden, actor);
    }

    public static void setSize(short width, short height, Actor actor) {
        markDirty(actor);
        actor.width = width;
        actor.height = height;
        // Bounds are updated between the two marks, so the layout of the children follows the new
        // size.
        updateBounds(actor);
        markDirty(actor);
    }

    public static void setVisible(boolean visible, Actor actor) {
        if (actor.visible != visible) {
            actor.visible = visible;
            // Only actors that take part in layout and have a parent make the root lay out again.
            if (actor.affectsLayout && actor.parent != null) {
                GameLogic.game.root.layoutDirty = true;
            }
            markDirty(actor);
        }
    }

    private static void markDirty(Actor actor) {
        // Untracked actors change without any repaint request.
        if (actor.tracked) {
            GameLogic.game.root.dirty = true;
        }
    }

    // Moves the focus path from previous to next: depth is next's depth less previous's. Below
    // their common ancestor each parent on the old path loses its focused child and each parent
    // on the new path points at the child leading to next.
    public static void transferSelection(Actor previous, Actor next, int depth) {
        Actor from = previous;
        Actor to = next;
        // depth must be exact. A negative depth first climbs from previous and a positive one from
        // next; for example, with previous 4 deep and next 2 deep, depth is -2 and from climbs
        // twice.
        for (; depth < 0; depth++) {
            from = unfocus(from);
        }
        for (; depth > 0; depth--) {
            to = focus(to);
        }
        // At equal depth both walks climb together until they meet. Actors in different trees meet
        // at null.
        while (from != to) {
            from = unfocus(from);
            to = focus(to);
        }
        GameLogic.game.root.dirty = true;
    }

    private static Actor unfocus(Actor node) {
        Actor parent = node.parent;
        // The parent is cleared only if it still points at this child.
        if (parent != null && parent.focused == node) {
            parent.focused = null;
        }
        return parent;
    }

    private static Actor focus(Actor node) {
        Actor parent = node.parent;
        if (parent != null) {
            // Each parent on the new path is set to point at the child that leads down to next.
            parent.focused = node;
        }
        return parent;
    }

    // A moved or resized actor that takes part in layout makes the root lay out again, and its
    // own children follow its new size.
    public static void updateBounds(Actor actor) {
        // Size and position changes count only for actors that take part in layout and have a
        // parent.
        if (actor.affectsLayout && actor.parent != null) {
            GameLogic.game.root.layoutDirty = true;
        }
        if (actor.children != null) {
            layoutChildren(actor);
        }
    }

    // Ids without a case of their own in GameLogic.createEntity become plain entities of that
    // kind.
    public static Entity createEntity(int id, Context context) {
        // The context is not used; flags are always 0.
        return new Entity(id, 0);
    }

    public static void addReinforcements(int armies, Battle battle) {
        // Adds to the current player's pile only.
        battle.armiesToPlace[battle.currentPlayer] += armies;
    }

    // Looks for a tradable set (three alike or one of each, wilds fill in); commit trades it in.
    public static boolean applyTargets(boolean commit, Battle battle) {
        short[] set = new short[3];
        int wild = GameLogic.countCards((short) 4, battle);
        boolean found = false;
        // Three of one kind is tried before a mixed set, kind 1 first. Two kind-1 cards and one
        // wild give {1, 1, 4}; one kind-2 card and two wilds give {2, 4, 4}.
        for (short type = 1; type <= 3 && !found; type++) {
            int count = GameLogic.countCards(type, battle);
            if (count >= 1 && count + wild >= 3) {
                for (int i = 0; i < 3; i++) {
                    set[i] = i < count ? type : 4;
                }
                found = true;
            }
        }
        if (!found) {
            int kinds = 0;
            for (short type = 1; type <= 3; type++) {
                if (GameLogic.countCards(type, battle) > 0) {
                    set[kinds++] = type;
                }
            }
            // Mixed set: the kinds held, then wilds to fill. Kinds 1 and 3 plus one wild give {1,
            // 3, 4}.
            if (kinds + wild >= 3) {
                while (kinds < 3) {
                    set[kinds++] = 4;
                }
                found = true;
            }
        }
        if (found && commit) {
            for (int i = 0; i < 3; i++) {
                // Each traded card goes back into the deck.
                GameLogic.removeCard(set[i], battle);
                returnCard(set[i], battle);
            }
            GameLogic.advanceCardTrade(battle);
            // A hand still at five or more cards after the trade must trade again.
            battle.mustTrade[battle.currentPlayer] = battle.cardCounts[battle.currentPlayer] >= 5;
        }
        return found;
    }

    // The target holds more armies than the attacking cell.
    public static boolean canCounter(Battle battle) {
        // Only a cell that the current player does not own counts, unclaimed ones (-1) included.
        return battle.owners[battle.targetId] != battle.currentPlayer
                && battle.armies[battle.targetId] > battle.armies[battle.origin];
    }

    // A set of one of each kind can be traded; its first card goes to actionIndex.
    public static boolean canTradeMixedSet(Battle battle) {
        byte player = battle.currentPlayer;
        int kinds = 0;
        int first = -1;
        for (short type = 1; type <= 4; type++) {
            int count = GameLogic.countCards(type, battle);
            if (count > 0) {
                // Each wild counts on its own while a kind counts once: one kind-1 card and two
                // wilds make 3.
                kinds += type == 4 ? count : 1;
                // first is set only for the lowest kind held, at that kind's first place in the
                // hand.
                for (int i = 0; i < battle.cardCounts[player] && first == -1; i++) {
                    if (battle.cards[player][i] == type) {
                        first = i;
                    }
                }
            }
        }
        if (kinds >= 3) {
            battle.actionIndex = first;
            return true;
        }
        return false;
    }

    // Armies chosen on the slider.
    public static int countSelected(Battle battle) {
        return battle.sliderValue;
    }

    public static void formatCount(int value, Buffer buffer) {
        buffer.chars = new Buffer(value, 0).chars;
    }

    public static ItemGroup getActiveGroup() {
        Battle battle = GameLogic.game.root.world.battle;
        // The battle's owner, when set, comes before the current player.
        Handler handler = battle.owner != null ? battle.owner : battle.players[battle.currentPlayer];
        return handler.inventory;
    }

    public static boolean isBusy(Battle battle) {
        return battle.view.input.busy != 0;
    }

    // Placement is over when no active player has armies left to place.
    public static boolean isReady(Battle battle) {
        for (int i = 0; i < battle.playerCount; i++) {
            // Players that are out are ignored even if they still have armies to place.
            if (battle.players[i].active && battle.armiesToPlace[i] > 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isReady(Frame frame) {
        return frame != null && frame.data != null;
    }

    public static void flushItem(Frame frame) {
        releaseFrame(frame);
    }

    // After a conquest at least as many armies move as dice were rolled, leaving one behind.
    public static int minTransfer(Battle battle) {
        int dice = 0;
        for (int i = 0; i < 3; i++) {
            if (battle.attackDice[i] != -1) {
                dice++;
            }
        }
        int most = battle.armies[battle.sourceCell] - 1;
        if (dice > most) {
            dice = most;
        }
        // At least 1, even when the source cell has a single army.
        return dice < 1 ? 1 : dice;
    }

    // Rebuilds the whole battle HUD.
    public static void refreshBattle(Battle battle) {
        Input input = battle.view.input;
        // The order is input, slot count, HUD, then sub-panels.
        GameLogic.refreshInput(input.modal, input);
        GameLogic.showSlotCount(input);
        GameLogic.updateHud(null, input);
        GameLogic.enableSubPanels(battle);
    }

    // New game: unclaimed board, starting armies 40 - 5 per player above two, full deck.
    public static void reset(Battle battle) {
        Screen world = GameLogic.game.root.world;
        battle.view = world;
        battle.hud = world;
        battle.board = world.world;
        if (world.input == null) {
            world.input = new Input();
        }
        if (battle.playerCount < 2 || battle.playerCount > 6) {
            // A count outside 2 to 6 falls back to 3 players.
            battle.playerCount = 3;
        }
        Layer hud = loadPanel(557073).layer;
        for (int i = 0; i < 6; i++) {
            Handler player = battle.players[i];
            player.id = i;
            player.active = i < battle.playerCount;
            player.enabled = !player.automatic;
            battle.faction[i] = i;
            // Labels come from element 17 plus the faction of the HUD node.
            battle.labels[i] = (Buffer) GameLogic.fetchElement(17 + battle.faction[i], hud);
            battle.order[i] = i;
            // 40 armies for two players, 5 fewer for each extra one: 3 players get 35 each, 6
            // players get 20.
            battle.armiesToPlace[i] = player.active ? 40 - 5 * (battle.playerCount - 2) : 0;
            battle.cardCounts[i] = 0;
            for (int k = 0; k < 9; k++) {
                battle.cards[i][k] = 0;
            }
            battle.mustTrade[i] = false;
            battle.introShown[i] = false;
            battle.lastCell[i] = -1;
        }
        for (int i = 0; i < 42; i++) {
            battle.owners[i] = -1;
            battle.armies[i] = 0;
            // Kinds cycle 1, 2, 3 over the 42 territories, 14 of each, then the two wilds.
            battle.deck[i] = (short) (i % 3 + 1);
        }
        battle.deck[42] = 4;
        battle.deck[43] = 4;
        battle.deckSize = 44;
        battle.tradeCount = 0;
        battle.tradeBonus = 0;
        battle.nextTradeBonus = 4;
        battle.currentPlayer = 0;
        battle.turn = 0;
        battle.owner = battle.players[0];
        battle.finished = false;
        battle.conquered = false;
        battle.actionIndex = -1;
        battle.moveStep = -1;
        battle.selection.selectedCell = -1;
        battle.selection.targetCell = -1;
        // next at the end forces a shuffle on the first roll.
        battle.dice.next = battle.dice.rolls[0].length;
        GameLogic.resetSelection(battle);
    }

    // A traded or discarded card goes back to the deck.
    public static void returnCard(short card, Battle battle) {
        // A card is dropped when the deck is full.
        if (battle.deckSize < battle.deck.length) {
            battle.deck[battle.deckSize++] = card;
        }
    }

    // Sets the attack target cell; the origin comes from the board selection.
    public static void selectUnit(int id, Battle battle) {
        if (battle.board != null && battle.board.origin != null) {
            battle.origin = battle.board.origin.id;
        }
        battle.sourceCell = battle.origin;
        battle.destination = id;
        battle.targetId = id;
        battle.attacker = battle.currentPlayer;
        battle.activeIndex = battle.currentPlayer;
        battle.userIndex = battle.currentPlayer;
        int defender = battle.owners[id];
        // An unclaimed target (owner -1) takes the attacker as its index.
        battle.targetIndex = defender >= 0 ? defender : battle.currentPlayer;
        // The raw owner, -1 included, is stored.
        battle.targetStates[battle.targetIndex] = defender;
        battle.selectedTarget = battle.targetIndex;
    }

    // Board events; a computer player confirms the open dialog.
    public static void sendEvent(byte event, Battle battle) {
        battle.lastAction = event;
        // A computer player answers with key 5, so its dialogs close on their own.
        if (battle.players[battle.currentPlayer].automatic && battle.view != null) {
            GameLogic.handleAction(5, battle.view.input);
        }
    }

    // Leaving a slider state moves the chosen armies; entering a state sets up its rules.
    public static void setState(byte state, Battle battle) {
        byte old = battle.state;
        // Leaving state 25 or 37 moves sliderValue armies from the source cell to the destination.
        // Setting the same state again moves nothing, and the move happens before the new state is
        // set up.
        if ((old == 25 || old == 37) && state != old) {
            battle.armies[battle.sourceCell] -= battle.sliderValue;
            battle.armies[battle.destination] += battle.sliderValue;
        }
        battle.state = state;
        switch (state) {
        case 13:
            battle.mustTrade[battle.currentPlayer] = battle.cardCounts[battle.currentPlayer] >= 5;
            break;
        case 24:
            resolveAttack(battle);
            break;
        case 25:
            // The slider starts at the least move allowed after a conquest.
            battle.sliderValue = minTransfer(battle);
            break;
        case 37:
            battle.sliderValue = 1;
            break;
        case 14: case 15: case 16: case 17: case 18: case 22: case 38: case 39:
        case 50: case 51: case 52: case 53: case 54:
            GameLogic.updateWidget(true, battle.view.input);
            break;
        default:
            break;
        }
        // The HUD is rebuilt after every state change, including unlisted states.
        refreshBattle(battle);
    }

    public static void setActive(boolean active, Input input) {
        input.active = active;
        // Deactivating also clears the busy count, the timer and flashing.
        if (!active) {
            input.busy = 0;
            input.timer = 0;
            input.flashing = false;
        }
    }

    // Computer plan: claims a free cell, or attacks from its strongest cell the weakest enemy
    // neighbour; difficulty 0 adds noise to the choice.
    public static void planTurn(MapView map, int maxLinks, byte player, byte difficulty, SelectionState selection) {
        Battle battle = GameLogic.game.root.world.battle;
        selection.selectedCell = -1;
        selection.targetCell = -1;
        // Any first candidate beats this. On a tie the earlier cell stays chosen, and both cells
        // stay -1 when nothing qualifies.
        int best = Integer.MIN_VALUE;
        for (int i = 0; i < 42; i++) {
            Cell cell = getCell(i, map.cells);
            if (cell == null) {
                continue;
            }
            // State 4 is the claiming phase: only unclaimed cells are scored, by neighbour count
            // or by a random number at difficulty 0.
            if (battle.state == 4) {
                if (battle.owners[i] == -1) {
                    int score = difficulty == 0 ? GameLogic.randomBetween((short) 0, (short) 9) : cell.neighborCount;
                    if (score > best) {
                        best = score;
                        selection.selectedCell = i;
                    }
                }
                continue;
            }
            // An attack needs at least 2 armies, since one must stay behind.
            if (battle.owners[i] != player || battle.armies[i] < 2) {
                continue;
            }
            for (int k = 0; k < cell.neighborCount && k < maxLinks; k++) {
                int next = cell.links[k];
                if (next < 0 || getCell(next, map.cells) == null || battle.owners[next] == player) {
                    continue;
                }
                // Example: 5 armies against 2 scores 3. Scores can be negative, so a losing attack
                // is still planned when it is the best there is.
                int score = battle.armies[i] - battle.armies[next];
                if (difficulty == 0) {
                    score += GameLogic.randomBetween((short) 0, (short) 3);
                }
                if (score > best) {
                    best = score;
                    selection.selectedCell = i;
                    selection.targetCell = next;
                }
            }
        }
    }

    private static int rollDie(Battle battle) {
        Dice dice = battle.dice;
        // Refills the sequence when every roll in it is used.
        if (dice.next >= dice.rolls[0].length) {
            GameLogic.shuffleDice(dice);
            dice.next = 0;
        }
        return dice.rolls[0][dice.next++];
    }

    private static void sortDice(int[] dice) {
        // Sorts in descending order over the whole array.
        for (int i = 0; i < dice.length; i++) {
            for (int k = i + 1; k < dice.length; k++) {
                if (dice[k] > dice[i]) {
                    int t = dice[i];
                    dice[i] = dice[k];
                    dice[k] = t;
                }
            }
        }
    }

    // One round of dice: up to 3 attack and 2 defence dice, highest pairs compared, ties to the defender.
    private static void resolveAttack(Battle battle) {
        int from = battle.origin;
        int to = battle.destination;
        battle.sourceCell = from;
        GameLogic.resetSelection(battle);
        // One army stays behind: 4 armies roll 3 dice, 2 roll 1, and 1 army cannot attack.
        int attack = Math.min(3, battle.armies[from] - 1);
        int defence = Math.min(2, battle.armies[to]);
        if (attack <= 0 || defence <= 0) {
            return;
        }
        for (int i = 0; i < attack; i++) {
            battle.attackDice[i] = rollDie(battle);
        }
        for (int i = 0; i < defence; i++) {
            battle.defenceDice[i] = rollDie(battle);
        }
        sortDice(battle.attackDice);
        sortDice(battle.defenceDice);
        int attackLoss = 0;
        int defenceLoss = 0;
        // Example: attack 6, 3, 1 against defence 5, 5: 6 beats 5 and the defender loses 1; 3
        // against 5 costs the attacker 1. The third die has no partner.
        for (int i = 0; i < Math.min(attack, defence); i++) {
            if (battle.attackDice[i] > battle.defenceDice[i]) {
                defenceLoss++;
            } else {
                // Ties go to the defender.
                attackLoss++;
            }
        }
        battle.armies[from] -= attackLoss;
        battle.armies[to] -= defenceLoss;
        if (attackLoss > 0) {
            // The vibration grows by 100 per army lost.
            GameLogic.vibrate(100 * attackLoss, GameLogic.game.root.world.settings);
        }
        battle.lossesInflicted[0] = defenceLoss;
        battle.lossesSuffered[0] = attackLoss;
        battle.lossesInflicted[1] = attackLoss;
        battle.lossesSuffered[1] = defenceLoss;
        battle.attackerArmies = battle.armies[from];
        battle.defenderArmies = battle.armies[to];
        battle.totalValue = battle.armies[to];
        // The captured cell is left with no armies; nothing here moves the attackers in.
        if (battle.armies[to] == 0) {
            capture(to, battle);
        }
    }

    // The attacker takes the cell; first conquest of the turn draws a card; a player left with no
    // cell is out and discards his hand; the last one standing wins.
    private static void capture(int cell, Battle battle) {
        byte player = battle.currentPlayer;
        int loser = battle.owners[cell];
        battle.owners[cell] = player;
        battle.attacker = player;
        battle.capturedTerritory = cell;
        battle.capturedBonus = 0;
        // The continent check runs after the owner changes.
        GameLogic.checkContinentCapture(battle);
        // Only the first capture of a turn draws a card, while conquered is still false.
        if (!battle.conquered) {
            battle.conquered = true;
            drawCard(battle);
        }
        // An unclaimed cell has no player to knock out.
        if (loser < 0) {
            return;
        }
        int left = 0;
        for (int i = 0; i < 42; i++) {
            if (battle.owners[i] == loser) {
                left++;
            }
        }
        if (left == 0) {
            battle.players[loser].active = false;
            battle.discardingPlayer = loser;
            GameLogic.discardCards(battle);
            int alive = 0;
            for (int i = 0; i < battle.playerCount; i++) {
                if (battle.players[i].active) {
                    alive++;
                }
            }
            // The game ends when at most one active player is left.
            battle.finished = alive <= 1;
        }
    }

    // Draws a random card from the deck; a full hand first drops one non-wild card.
    private static void drawCard(Battle battle) {
        if (battle.deckSize == 0) {
            return;
        }
        byte player = battle.currentPlayer;
        // Any card still in the deck, by index.
        int index = GameLogic.randomBetween((short) 0, (short) (battle.deckSize - 1));
        short card = battle.deck[index];
        // Swap-remove: the last card fills the gap. With 44 cards and index 10, deck[10] takes
        // deck[43] and the size becomes 43.
        battle.deck[index] = battle.deck[--battle.deckSize];
        // A hand of 9 first gives up a card, so the new one fits.
        if (battle.cardCounts[player] >= 9) {
            GameLogic.removeCard((short) 0, battle);
        }
        battle.cards[player][battle.cardCounts[player]++] = card;
    }

    public static Cell getCell(int id, Cell[] cells) {
        // An id out of range gives null instead of throwing.
        if (id < 0 || id >= cells.length) {
            return null;
        }
        return cells[id];
    }

    // Armies on a cell.
    public static int armiesOn(Cell cell) {
        return GameLogic.game.root.world.battle.armies[cell.id];
    }

    public static void addArmies(short amount, Cell cell) {
        GameLogic.game.root.world.battle.armies[cell.id] += amount;
    }

    // True once the selected cell has no army left to move, or the planned move already takes
    // all but one of them.
    public static boolean reachedEnd(MapView map) {
        int armies = armiesOn(map.origin);
        Battle battle = GameLogic.game.root.world.battle;
        return armies <= 1 || battle.movableArmies == armies - 1;
    }

    // Owner colour on the icon, and the overlay lit while the cell is highlighted or marked.
    public static void redrawCell(Cell cell) {
        int owner = GameLogic.getOwner(cell);
        // An unclaimed cell (-1) keeps its icon frame.
        if (owner >= 0) {
            GameLogic.setFrame(owner, cell.icon);
        }
        // Frame 1 lights the overlay and frame 0 clears it.
        GameLogic.setFrame(cell.highlighted || cell.marked ? 1 : 0, cell.overlay);
    }

    // Shows the army count, centred on the icon, and redraws the cell.
    public static void refresh(Cell cell) {
        setText(new Buffer(armiesOn(cell), 0), cell.label);
        // Centres the label on the icon: an icon 20 high and a label 10 high put the label 5 below
        // the icon's top.
        GameLogic.setPosition(cell.icon.x, (short) (cell.icon.y + (cell.icon.height - cell.label.height) / 2), cell.label);
        redrawCell(cell);
    }

    public static void resetCell(Cell cell) {
        cell.highlighted = false;
        cell.marked = false;
        GameLogic.setFrame(0, cell.overlay);
    }

    public static boolean isCellVisible(Cell cell) {
        Actor icon = cell.icon;
        Bounds screen = GameLogic.cache;
        // The whole icon must lie inside the clip; a cell shown only in part counts as not
        // visible.
        return icon.x >= screen.clipX && icon.y >= screen.clipY
                && icon.x + icon.width <= screen.clipX + screen.clipWidth
                && icon.y + icon.height <= screen.clipY + screen.clipHeight;
    }

    // Starts a scroll that brings the cell to the centre of the view.
    public static void scrollTo(int id, Battle battle) {
        MapView map = battle.view.world;
        Actor icon = map.cells[id].icon;
        // Example: a view 240 wide and an icon at x 300, 20 wide: scrollX = 120 - 310 = -190.
        map.scrollX = (short) (map.view.width / 2 - (icon.x + icon.width / 2));
        map.scrollY = (short) (map.view.height / 2 - (icon.y + icon.height / 2));
        map.scrolling = true;
    }

    // Highlights the one node with this id; -1 clears the highlight and ends the animation.
    public static void selectNode(int id, MapView map) {
        for (int i = 0; i < 42; i++) {
            Cell cell = map.cells[i];
            // Only the cells whose highlight changes are redrawn: the old one and the new one.
            if (cell != null && (cell.highlighted || i == id)) {
                cell.highlighted = i == id;
                redrawCell(cell);
            }
        }
        if (id < 0) {
            map.animating = false;
        }
    }

    // Cells changed by computer sides since a human side last changed one.
    public static int pendingCount(MapView map) {
        // The map argument is not used.
        return GameLogic.game.root.world.battle.autoTurns;
    }

    // Shows the cell last changed by the nearest computer side before the current one, held for
    // a time that grows with the pending count.
    public static void applyPending(int pending, MapView map) {
        Battle battle = GameLogic.game.root.world.battle;
        // The count is cleared even when no cell is shown.
        battle.autoTurns = 0;
        int side = battle.currentPlayer;
        do {
            // Steps back one seat at a time, wrapping: from seat 0 of 3 it tries 2, then 1, and
            // stops at 0 when none fits.
            side = (side + battle.playerCount - 1) % battle.playerCount;
        } while (side != battle.currentPlayer && !(battle.players[side].automatic && battle.lastCell[side] >= 0));
        if (side != battle.currentPlayer) {
            int id = battle.lastCell[side];
            scrollTo(id, battle);
            selectNode(id, map);
            // The delay is 500 per pending cell, capped at 4: 0 pending gives 0 and 6 give 2000.
            map.delay = 500 * Math.min(pending, 4);
        }
    }

    // Ends the drag: no drag delta and no automatic scrolling.
    public static void clearSlot(MapView map) {
        map.dragDelta = 0;
        map.scrollVelocity = 0;
        map.autoScroll = false;
    }

    // Scrolls on to the neighbouring page on the side the page offset points to.
    public static void advanceLayer(MapView map) {
        // Example with pageWidth 240: an offset of 60 scrolls by 180, and -60 by -180. An offset
        // of 0 goes one page back.
        int page = map.offset > 0 ? map.pageWidth : -map.pageWidth;
        map.scrollX = (short) (page - map.offset);
        map.scrollY = 0;
        map.scrolling = true;
        map.offset = 0;
    }

    public static void registerNode(Node node, java.util.Vector lookup) {
        lookup.addElement(node);
    }

    // The board cell whose icon holds the point, or null.
    private static Cell cellAt(int x, int y, MapView board) {
        for (int i = 0; i < 42; i++) {
            Cell cell = board.cells[i];
            // Edges are half-open; with overlapping icons the lowest id wins.
            if (cell != null && x >= cell.icon.x && x < cell.icon.x + cell.icon.width
                    && y >= cell.icon.y && y < cell.icon.y + cell.icon.height) {
                return cell;
            }
        }
        return null;
    }

    // Claims the free cell under the centre of the view, or puts one army on it when the current
    // player owns it outside the claiming state; each takes one army still to place.
    public static void select(MapView board, MapView map) {
        Battle battle = GameLogic.game.root.world.battle;
        // The cell is picked from the board at the centre of map's view.
        Cell cell = cellAt(map.view.width / 2, map.view.height / 2, board);
        byte player = battle.currentPlayer;
        if (cell == null || battle.armiesToPlace[player] <= 0) {
            return;
        }
        int owner = battle.owners[cell.id];
        // An unclaimed cell is claimed with 1 army whatever the state; an own cell gets an army
        // only outside state 4.
        if (owner == -1) {
            battle.owners[cell.id] = player;
            battle.armies[cell.id] = 1;
        } else if (owner == player && battle.state != 4) {
            battle.armies[cell.id]++;
        } else {
            return;
        }
        battle.armiesToPlace[player]--;
        map.cursor = cell;
        refresh(cell);
        GameLogic.refreshCell(cell, battle.players[player]);
        // The turn passes on only while someone still has armies to place.
        if (!isReady(battle)) {
            GameLogic.nextTurn(battle);
        }
    }

    // Picks the cell under the centre of the view: first the origin (an own cell with armies to
    // spare and, to attack from, an enemy neighbour), whose reachable cells are marked in state 36 and enemy neighbours lit otherwise;
    // then the target among those; the origin again drops the selection.
    public static void confirmSelection(Screen view, MapView map) {
        Battle battle = view.battle;
        Cell cell = cellAt(map.view.width / 2, map.view.height / 2, view.world);
        if (cell == null) {
            return;
        }
        boolean fortify = battle.state == 36;
        if (map.origin == null) {
            // An origin needs an own cell with at least 2 armies and, outside state 36, an enemy
            // neighbour. Any other cell is ignored.
            if (!GameLogic.isOwnedByCurrentPlayer(cell) || battle.armies[cell.id] < 2
                    || !fortify && !GameLogic.hasEnemyNeighbor(cell)) {
                return;
            }
            map.origin = cell;
            cell.highlighted = true;
            battle.cursorCell = cell.id;
            if (fortify) {
                GameLogic.markConnected(cell.id, true, cell);
            } else {
                GameLogic.setLinkedCellsFlag(true, cell);
            }
            GameLogic.layoutActor(cell.id, !fortify, true, map);
        } else if (cell == map.origin) {
            GameLogic.clearSelection(map);
        } else if (fortify ? cell.marked : cell.highlighted) {
            if (map.cursor != null) {
                // The previous target loses its highlight.
                map.cursor.highlighted = false;
            }
            map.cursor = cell;
            cell.highlighted = true;
            battle.cursorTarget = cell.id;
            selectUnit(cell.id, battle);
        }
        GameLogic.redrawMap(map);
    }

    // Whether square (x, y) of the terrain grid, seven squares wide, is off the grid or taken.
    public static boolean isBlocked(int x, int y, int[] terrain) {
        // Off the grid counts as blocked, so callers need no bounds check of their own. Square (3,
        // 2) is index 17.
        if (x < 0 || x >= 7 || y < 0 || y * 7 + x >= terrain.length) {
            return true;
        }
        return terrain[y * 7 + x] != 0;
    }

    // ---- resource pack: node table, frames, node reader ----

    // The pack node index for a node id: the low 15 bits, or for a localized id (bit 31 set) the
    // first variant (bits 15 to 30) plus the slot of the current locale.
    public static int resolveId(int id) {
        if (id >= 0) {
            // A plain id uses its low 15 bits: 5 stays 5.
            return extractBits(id, 0x7FFF, 0);
        }
        // Locale slots 2 to 6 map to offsets 0 to 4; anything else uses 0. With mode 4 the node is
        // the first variant plus 2.
        int slot = GameLogic.game.root.world.palette.mode - 2;
        if (slot < 0 || slot > 4) {
            slot = 0;
        }
        return extractBits(id, 0x7FFF8000, 15) + slot;
    }

    // Reads a whole node into a new layer.
    public static Layer loadResource(int id) {
        Layer layer = new Layer();
        layer.scope = GameLogic.game.root.world.palette.scope;
        layer.sourceIndex = resolveId(id);
        // The layer is marked 1 before loading starts.
        layer.state = 1;
        GameLogic.loadResource(layer);
        return layer;
    }

    // The palette's frame of a node, loaded if it is not.
    public static Frame loadPanel(int id) {
        Palette palette = GameLogic.game.root.world.palette;
        // The slot is the low 15 bits, whichever locale variant the node resolves to.
        int index = extractBits(id, 0x7FFF, 0);
        Frame frame = palette.frames[index];
        if (frame == null) {
            frame = new Frame(id);
            palette.frames[index] = frame;
        }
        // Data is null both before the first load and after a release, so a released frame is read
        // again here.
        if (frame.data == null) {
            frame.layer = loadResource(id);
            frame.data = frame.layer.objects;
        }
        return frame;
    }

    public static Frame acquireFrame(int id) {
        Frame frame = loadPanel(id);
        // Each acquire must be matched by a releaseFrame.
        frame.flags = addBits(frame.flags, 1, 0x3FFF, 0);
        return frame;
    }

    // Gives a frame back; with no user left and no reference on its node the node is dropped.
    public static void releaseFrame(Frame frame) {
        // A frame whose count is already 0 is dropped at once.
        if (extractBits(frame.flags, 0x3FFF, 0) != 0) {
            frame.flags = addBits(frame.flags, -1, 0x3FFF, 0);
            Palette palette = GameLogic.game.root.world.palette;
            if (extractBits(frame.flags, 0x3FFF, 0) != 0
                    || GameLogic.getNodeState(frame.node, palette) != 0) {
                return;
            }
        }
        frame.data = null;
        frame.layer = null;
    }

    public static void dispose(Layer layer) {
        layer.objects = null;
        layer.temps = null;
        layer.objectCount = 0;
        layer.state = 0;
    }

    // The battle HUD layer (elements 0 to 241).
    public static Layer getLayer(Battle battle) {
        return battle.listPanel.layer;
    }

    // The board layer: marker sprites from 22, marker positions 86 + n, marker frames 128 + n.
    public static Layer getMapLayer(Battle battle) {
        return battle.headerPanel.layer;
    }

    public static short nextStamp() {
        Palette palette = GameLogic.game.root.world.palette;
        // Cycles 1 to 255 and back to 0.
        palette.stamp = (short) ((palette.stamp + 1) & 0xFF);
        return palette.stamp;
    }

    public static void stopScene(Scene scene) {
        if (scene.frame != null) {
            releaseFrame(scene.frame);
            // The field is cleared, so a second stop releases nothing.
            scene.frame = null;
        }
    }

    public static void loadConfig(ConfigBlock config) {
        if (config.layer == null || !GameLogic.hasValidRef(config.layer)) {
            config.layer = loadResource(0);
        }
    }

    public static int extractBits(int value, int mask, int shift) {
        // The shift is unsigned, so bit 31 does not spread: -1 with mask 0x7FFF8000 and shift 15
        // gives 0xFFFF.
        return (value & mask) >>> shift;
    }

    // Adds delta to the bit field, wrapping inside it.
    public static int addBits(int value, int delta, int mask, int shift) {
        return GameLogic.insertBits(value, extractBits(value, mask, shift) + delta, mask, shift);
    }

    // ---- chunked stream ----

    public static void closeChunk(ChunkedStream stream) {
        InputStream input = stream.input;
        // The field is cleared before closing, so a failing close still leaves no stream. Close
        // errors are ignored.
        stream.input = null;
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {}
        }
    }

    public static byte readByte(ChunkedStream stream) {
        byte[] bytes = new byte[1];
        GameLogic.read(bytes, 0, 1, stream);
        return bytes[0];
    }

    public static int readFlag(ChunkedStream stream) {
        // 0 to 255.
        return readByte(stream) & 0xFF;
    }

    // Counts are unsigned 16-bit.
    public static int readCount(ChunkedStream stream) {
        byte[] bytes = new byte[2];
        GameLogic.read(bytes, 0, 2, stream);
        // Example: bytes 0x01, 0x02 give 258.
        return (bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF);
    }

    public static int readInt(ChunkedStream stream) {
        byte[] bytes = new byte[4];
        GameLogic.read(bytes, 0, 4, stream);
        // Big-endian; the top byte needs no mask because its sign is the result's sign.
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    public static short readShort(Layer layer) {
        byte[] bytes = new byte[2];
        GameLogic.read(bytes, 0, 2, layer.stream);
        // Signed: 0xFF, 0xFF gives -1.
        return (short) (bytes[0] << 8 | (bytes[1] & 0xFF));
    }

    public static short[] readArray(short count, Layer layer) {
        // readShort is signed, so a count with its top bit set is negative and the allocation
        // throws.
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = readShort(layer);
        }
        return values;
    }

    // A record the reader does not use: a count and that many bytes.
    public static void readRecord(Layer layer) {
        int length = readCount(layer.stream);
        // The bytes are read only to move past them.
        GameLogic.read(new byte[length], 0, length, layer.stream);
    }

    // ---- objects of a node ----
    // Each value starts with a tag: 0 null, 1 an earlier element of the node (temps index),
    // 2 an element of another node (node id, element), 3 text, 4 ints, 5 shorts, 6 bytes,
    // 7 image (png bytes), 8 bounds, 9 animation, 10 font, 11 key table, 12 actor (kind),
    // 13 entity (game object id, or the caller's type), 14 actor with state, 15 scroll panel.
    // Values read with keep set are stored in temps for tag 1.
    public static Object readValue(byte type, boolean shared, boolean keep, Layer layer) {
        ChunkedStream stream = layer.stream;
        int tag = readFlag(stream);
        // Counts every value, nested ones included.
        layer.progress++;
        Object value = null;
        switch (tag) {
            case 1:
                // Tags 1 and 2 are followed only when shared is set; otherwise the value is null,
                // and it is still kept when keep is set.
                if (shared) {
                    return layer.temps[readCount(stream)];
                }
                break;
            case 2:
                if (shared) {
                    int node = readInt(stream);
                    int element = readCount(stream);
                    // The other node is read through the same stream, so the place is kept.
                    int position = stream.chunkIndex * stream.chunkSize + stream.chunkPos;
                    value = GameLogic.fetchElement(element, loadPanel(node).layer);
                    GameLogic.seek(position, stream);
                    return value;
                }
                break;
            case 3:
            case 4: {
                Buffer buffer = new Buffer();
                // Type 0 for text (tag 3), 1 for ints (tag 4).
                buffer.type = (byte) (tag - 3);
                GameLogic.loadBuffer(layer, buffer);
                value = buffer;
                break;
            }
            case 5:
                value = readArray(readShort(layer), layer);
                break;
            case 6:
            case 7: {
                byte[] bytes = new byte[readInt(stream)];
                GameLogic.read(bytes, 0, bytes.length, stream);
                value = bytes;
                if (tag == 7) {
                    // Tag 7 decodes the same bytes as an image.
                    value = Image.createImage(bytes, 0, bytes.length);
                }
                break;
            }
            case 8: {
                Bounds bounds = new Bounds();
                bounds.clipX = readShort(layer);
                bounds.clipY = readShort(layer);
                bounds.clipWidth = readShort(layer);
                bounds.clipHeight = readShort(layer);
                bounds.originX = readShort(layer);
                bounds.originY = readShort(layer);
                bounds.image = (Image) readValue((byte) 0, true, false, layer);
                value = bounds;
                break;
            }
            case 9: {
                Animation animation = new Animation();
                animation.frames = (short[]) readValue((byte) 0, true, false, layer);
                animation.image = (Bounds) readValue((byte) 0, true, false, layer);
                value = animation;
                break;
            }
            case 10: {
                Font font = new Font();
                font.glyphs = (Animation) readValue((byte) 0, true, false, layer);
                font.keyTable = (ByteTable) readValue((byte) 0, true, false, layer);
                value = font;
                break;
            }
            case 11: {
                ByteTable table = new ByteTable();
                table.metrics = (byte[]) readValue((byte) 0, true, false, layer);
                table.entries = (short[]) readValue((byte) 0, true, false, layer);
                value = table;
                break;
            }
            case 12:
            case 14:
            case 15: {
                Actor actor = new Actor(readByte(stream));
                if (tag == 15) {
                    GameLogic.readScrollPanel(layer, actor);
                } else {
                    readActor(layer, actor);
                    if (tag == 14) {
                        GameLogic.readState(layer, actor);
                    }
                }
                value = actor;
                break;
            }
            case 13: {
                // A caller type other than 0 takes the place of the id in the stream; an id read
                // here is a signed byte.
                int id = type;
                if (type == 0) {
                    id = readByte(stream);
                }
                Context context = new Context();
                context.config = GameLogic.game.root.world.config;
                Entity entity = GameLogic.createEntity(id, context);
                // Only actor entities carry the common actor fields in the stream.
                if (entity instanceof Actor) {
                    readActor(layer, (Actor) entity);
                }
                value = entity;
                break;
            }
            default:
                break;
        }
        if (keep) {
            // temps are indexed in read order, so tag 1 references depend on exactly this order.
            layer.temps[layer.readPos++] = value;
        }
        return value;
    }

    // The common part of every actor: bounds, id, flags (1 visible, 2 selectable, 4 enabled, 8 wraps),
    // font, text, sprite, animation, values, then its children.
    public static void readActor(Layer layer, Actor actor) {
        GameLogic.readBounds(layer, actor);
        actor.id = readShort(layer);
        int bits = readFlag(layer.stream);
        actor.visible = (bits & 1) != 0;
        actor.selectable = (bits & 2) != 0;
        actor.enabled = (bits & 4) != 0;
        // Bit 8 is kept as the dirty flag.
        actor.dirty = (bits & 8) != 0;
        actor.font = (Font) readValue((byte) 0, true, false, layer);
        actor.text = (Buffer) readValue((byte) 0, true, false, layer);
        actor.rect = (Bounds) readValue((byte) 0, true, false, layer);
        actor.animation = (Animation) readValue((byte) 0, true, false, layer);
        short[] values = (short[]) readValue((byte) 0, true, false, layer);
        // A null array keeps the actor's current values.
        if (values != null) {
            actor.values = values;
        }
        int count = readCount(layer.stream);
        for (int i = 0; i < count; i++) {
            // Children are attached in pack order.
            GameLogic.setParent(actor, (Actor) readValue((byte) 0, true, false, layer));
        }
    }

    // ---- start, save and load, sound ----

    // The lock that guards channel volumes.
    public static Object getLock() {
        if (GameLogic.lock == null) {
            GameLogic.lock = new Object();
        }
        return GameLogic.lock;
    }

    // Record store names are at most 32 characters long.
    public static String getStoreName(Buffer name) {
        String text = toJavaString(name);
        if (text.length() > 32) {
            // Example: a 40-character name keeps its first 32 characters.
            text = text.substring(0, 32);
        }
        return text;
    }

    // Writes what a mode 1 stream collected as the store's only record.
    public static void close(RecordStream stream) {
        // A mode 0 stream writes nothing, but its buffers are still dropped.
        if (stream.mode != 0) {
            try {
                RecordStore store = RecordStore.openRecordStore(stream.name, true);
                try {
                    // An empty store gets a new record; otherwise record 1 is overwritten. Store
                    // errors are dropped.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(stream.buffer, 0, stream.size);
                    } else {
                        store.setRecord(1, stream.buffer, 0, stream.size);
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        stream.buffer = null;
        stream.bytes = null;
    }

    // Big-endian, as GameLogic.writeInt writes it.
    public static int readInt(RecordStream stream) {
        byte[] bytes = stream.bytes;
        int start = stream.pos;
        // pos moves on by 4 before the bytes are read; there is no bounds check.
        stream.pos += 4;
        return bytes[start] << 24 | (bytes[start + 1] & 0xff) << 16 | (bytes[start + 2] & 0xff) << 8 | bytes[start + 3] & 0xff;
    }

    // An entry ready to be read or written from its start.
    public static RecordEntry getEntry(int index, Cursor cursor) {
        RecordEntry entry = cursor.entries[index];
        // The offset is reset, so every use starts at byte 0.
        entry.offset = 0;
        return entry;
    }

    public static void writeByte(byte value, RecordEntry entry) {
        // Writing past the end of data throws.
        entry.data[entry.offset++] = value;
    }

    public static byte readByte(RecordEntry entry) {
        return entry.data[entry.offset++];
    }

    public static byte readByte(Reader reader) {
        return readByte(reader.entry);
    }

    public static short readWord(RecordEntry entry) {
        // Java evaluates left to right, so the high byte is read first.
        return (short) (readByte(entry) << 8 | readByte(entry) & 0xff);
    }

    public static void writeInt(int value, RecordEntry entry) {
        // The high half first.
        GameLogic.writeShort((short) (value >> 16), entry);
        GameLogic.writeShort((short) value, entry);
    }

    // A short kept in four bytes, read back with combineReads.
    public static void putShort(short value, RecordEntry entry) {
        // Sign-extended: -1 is written as four 0xFF bytes and 5 as 0, 0, 0, 5.
        writeInt(value, entry);
    }

    // The locale the texts are shown in.
    public static short readSetting() {
        return GameLogic.game.root.world.palette.mode;
    }

    // The device's locale.
    public static short getSystemLocale() {
        String name = System.getProperty("microedition.locale");
        if (name == null) {
            // A missing property becomes "NULL", which gives code 1.
            name = "NULL";
        }
        return normalizeLocale(localeCode(GameLogic.fromString(name)));
    }

    // Locale codes: 1 unknown, 2 English, then French, German, Italian, Spanish.
    public static short localeCode(Buffer name) {
        if (GameUtils.length(name.chars) >= 2) {
            // Only the first two characters count, lower-cased: "de-DE" gives "de".
            String language = toJavaString(name).substring(0, 2).toLowerCase();
            int index = "en,fr,de,it,es".indexOf(language);
            // A match must start at a multiple of 3, so "n," at index 1 does not count. "de" at
            // index 6 gives 2 + 2 = 4.
            if (index >= 0 && index % 3 == 0) {
                return (short) (2 + index / 3);
            }
        }
        return 1;
    }

    // A code outside the five locales of the pack is unknown.
    public static short normalizeLocale(short code) {
        if (code < 2 || code > 6) {
            return 1;
        }
        return code;
    }

    // Counts the pieces of the tokenizer's text between separators.
    public static int countTokens(Tokenizer tokenizer) {
        // Text without a separator is one piece; "a,b,c" with "," gives 3.
        int count = 1;
        int at = nextToken(0, tokenizer);
        while (at >= 0) {
            count++;
            at = nextToken(at + length(tokenizer.separator.chars), tokenizer);
        }
        return count;
    }

    // The first count pieces of the tokenizer's text.
    public static Buffer[] splitTokens(Tokenizer tokenizer, int count, ProductHolder holder) {
        Buffer[] tokens = new Buffer[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = nextToken(start, tokenizer);
            // The last piece runs to the end of the text.
            if (end < 0) {
                end = length(tokenizer.text.chars);
            }
            tokens[i] = GameLogic.substring(start, end - start, tokenizer.text);
            start = end + length(tokenizer.separator.chars);
        }
        return tokens;
    }

    // Where the separator next occurs at or after from, or -1.
    public static int nextToken(int from, Tokenizer tokenizer) {
        short[] text = tokenizer.text.chars;
        short[] separator = tokenizer.separator.chars;
        int size = length(separator);
        // Matches must fit inside the text before its terminator.
        for (int i = from; i + size <= length(text); i++) {
            int k = 0;
            while (k < size && text[i + k] == separator[k]) {
                k++;
            }
            if (k == size) {
                return i;
            }
        }
        return -1;
    }

    // A product name that is given.
    public static boolean matchesFilter(Buffer product, ProductHolder holder) {
        // The holder is not used.
        return GameLogic.isDefined(product);
    }

    public static SoundManager getSoundManager() {
        Game game = GameLogic.game;
        if (game.sounds == null) {
            game.sounds = new SoundManager();
            // The listener is taken from the mixer once, when the manager is created.
            game.sounds.listener = game.mixer;
        }
        return game.sounds;
    }

    public static int getState(Sound sound) {
        return sound.player.getState();
    }

    public static void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    // A null listener takes the sound manager's listener off the player.
    public static void setPlayerListener(PlayerListener listener, Player player) {
        // A given listener is added; a null one removes the manager's listener instead.
        if (listener != null) {
            player.addPlayerListener(listener);
        } else if (player != null) {
            player.removePlayerListener(getSoundManager().listener);
        }
    }

    // Takes a sound off the listener and off the channels that play it.
    public static void removeSound(Sound sound, PlayerListener listener) {
        sound.player.removePlayerListener(listener);
        Channel[] channels = getSoundManager().channels;
        for (int i = 0; i < channels.length; i++) {
            // Channels still pointing at this player are cleared, so nothing later stops or sets
            // the volume of a removed player.
            if (channels[i].handle == sound.player) {
                channels[i].handle = null;
            }
        }
    }

    // Kept between 0 and 255; every channel takes the new volume.
    public static void setVolume(short value, Slider volume) {
        // Clamped to 0 to 255: 300 becomes 255.
        if (value < 0) {
            value = 0;
        } else if (value > 255) {
            value = 255;
        }
        volume.value = value;
        Channel[] channels = getSoundManager().channels;
        // Every channel gets the volume under the lock.
        synchronized (getLock()) {
            for (int i = 0; i < channels.length; i++) {
                channels[i].volume = value;
                applyVolume(channels[i]);
            }
        }
    }

    public static void applyVolume(Channel channel) {
        if (channel.handle != null) {
            VolumeControl control = (VolumeControl) channel.handle.getControl("VolumeControl");
            if (control != null) {
                // Example: 255 gives 100, 128 gives 50.
                control.setLevel(channel.volume * 100 / 255);
            }
        }
    }

    public static void applySettings(Settings settings) {
        synchronized (getLock()) {
            applyVolume(settings.audio.channel);
            applyVolume(settings.track.channel);
        }
    }

    // Turns the sound player on or off; off closes every loaded sound.
    public static void setPlayerEnabled(boolean enabled, Settings settings) {
        settings.enabled = enabled;
        // Turning sound on loads nothing again; sounds are created when next played.
        if (!enabled) {
            Sound[] sounds = getSoundManager().sounds;
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    GameLogic.closePlayer(sounds[i]);
                }
            }
        }
    }

    public static boolean canPlay(AudioChannel track) {
        return GameLogic.isReady() && !GameLogic.isPlaying(track);
    }

    // Music plays on the track channel.
    public static void startTrack(int id, boolean loop, Settings settings) {
        // Nothing plays while sound is off.
        if (settings.enabled) {
            play(id, loop, settings.track, getSoundManager());
        }
    }

    // Sound effects play on the audio channel of the world's settings.
    public static void playSound(int id, boolean loop, SoundManager manager) {
        Settings settings = GameLogic.game.root.world.settings;
        if (settings.enabled) {
            play(id, loop, settings.audio, manager);
        }
    }

    // Plays sound id on a channel in place of what played there.
    public static void play(int id, boolean loop, AudioChannel audio, SoundManager manager) {
        if (!GameLogic.isReady()) {
            return;
        }
        Sound sound = getSound(id, manager);
        synchronized (manager) {
            // Whatever played on this channel stops first.
            stop(audio.channel.handle);
            // A listener is added only when the player is created, so a sound is never listened to
            // twice.
            if (sound.player == null) {
                if (!GameLogic.createPlayer(sound)) {
                    return;
                }
                setPlayerListener(manager.listener, sound.player);
            }
            // The channel points at the sound before start, even if start fails.
            audio.sound = sound;
            audio.channel.handle = sound.player;
            try {
                // -1 loops without end.
                sound.player.setLoopCount(loop ? -1 : 1);
                sound.player.start();
            } catch (Exception e) {
            }
        }
    }

    // Sound id: element id of the pack node that the sound entity names.
    public static Sound getSound(int id, SoundManager manager) {
        // Sounds are made once per id and kept.
        Sound sound = manager.sounds[id];
        if (sound == null) {
            sound = (Sound) GameLogic.createEntity(-7, null);
            // The sound entity's flags name the node; id names the element in it.
            sound.data = (byte[]) GameLogic.fetchElement(id, loadPanel(sound.flags).layer);
            sound.mimeType = "audio/x-wav";
            manager.sounds[id] = sound;
        }
        return sound;
    }

    public static int capacity(Buffer text) {
        // Counts the terminator and any spare room.
        return text.chars.length;
    }

    // 0x10 forced break, 8 breakable space, 4 break after, 2 may follow a break
    public static int charFlags(short ch) {
        if (ch == 10 || ch == 13) {
            return 0x10;
        }
        if (ch == 32 || ch == 9) {
            return 8;
        }
        if (ch == '-') {
            return 4;
        }
        // Every char from 0xC0 up counts as a letter.
        if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch >= 0xC0) {
            return 2;
        }
        return 0;
    }

    // Drops the spare room after the terminator
    public static void commitText(Buffer text) {
        int length = length(text.chars);
        // Only shrinks; a buffer that is already tight is kept.
        if (text.chars.length > length + 1) {
            short[] chars = new short[length + 1];
            System.arraycopy(text.chars, 0, chars, 0, length);
            text.chars = chars;
        }
    }

    public static void ensureLines(Buffer lines, int count) {
        int needed = count * lines.stride;
        int size = lines.spans.length;
        if (size < needed) {
            // growBy must be positive whenever more room is needed. Example: stride 3 and 5 lines
            // need 15; size 8 with growBy 4 grows to 16.
            while (size < needed) {
                size += lines.growBy;
            }
            int[] spans = new int[size];
            System.arraycopy(lines.spans, 0, spans, 0, lines.spans.length);
            lines.spans = spans;
        }
    }

    public static int length(short[] chars) {
        int n = 0;
        // Stops at the first 0 or at the end of the array.
        while (n < chars.length && chars[n] != 0) {
            n++;
        }
        return n;
    }

    // A no-break space measures as a space; a missing lower-case letter uses its capital
    public static short mapKey(short ch, ByteTable table) {
        if (ch == 160) {
            return 32;
        }
        // 'a' - 32 is 'A'.
        if (ch >= 'a' && ch <= 'z' && GameLogic.getKeyIndex(ch, table) == 65535) {
            return (short) (ch - 32);
        }
        return ch;
    }

    public static Buffer[] newTextArray(int count) {
        return new Buffer[count];
    }

    public static void setLineStart(Buffer lines, int index, int start) {
        GameLogic.setSpanLength(lines, index, start);
    }

    public static void setText(Buffer text, Actor actor) {
        actor.text = text;
        // A null text keeps the old position.
        if (text != null) {
            actor.position = length(text.chars);
        }
        GameLogic.prepareText(actor);
        if (actor.tracked) {
            GameLogic.game.root.dirty = true;
        }
    }

    // Sets count chars from offset of source, plus a terminator, as the text of target
    public static void setChars(short[] source, int offset, int count, Buffer target) {
        // The array is reused when it fits; otherwise a new one is allocated.
        if (count + 1 > capacity(target)) {
            target.chars = new short[count + 1];
        }
        System.arraycopy(source, offset, target.chars, 0, count);
        target.chars[count] = 0;
    }

    // Draws an image region at x, y from the target origin, inside the target's clip
    public static void drawRegion(Bounds image, short x, short y, short srcX, short srcY, short width, short height,
            boolean mirrorX, boolean mirrorY, Bounds target) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int transform;
        // Both mirrors make a 180 degree turn; mirrorY alone is a vertical flip.
        if (mirrorX) {
            transform = mirrorY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        } else {
            transform = mirrorY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
        Graphics g = target.graphics;
        // The clip is set on every call.
        g.setClip(target.clipX, target.clipY, target.clipWidth, target.clipHeight);
        g.drawRegion(image.image, srcX, srcY, width, height, transform, x + target.originX, y + target.originY,
                Graphics.TOP | Graphics.LEFT);
    }

    public static int rgb(int r, int g, int b) {
        return (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }

    public static String toJavaString(Buffer text) {
        int length = length(text.chars);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) text.chars[i];
        }
        return new String(chars);
    }

    // Last keyframe whose time (data[7 + i]) is not after time; -1 before the first
    public static int findKeyframe(int time, short[] data) {
        int count = data[0];
        // Example: count 3 with times 0, 10, 20: time 15 gives 1, 25 gives 2, -5 gives -1.
        int i = 0;
        while (i < count && data[7 + i] <= time) {
            i++;
        }
        return i - 1;
    }

    // Channels: 0 x and 1 y from where the target stood at the start, 2 frame, 3 shown.
    // result[4..5] keep the start position, result[8..11] the channels last applied.
    public static void applyTrack(int time, boolean sync, Actor actor, Actor track) {
        int[] result = actor.result;
        // Without sync, only the start position is recorded.
        if (!sync) {
            result[4] = track.x;
            result[5] = track.y;
            return;
        }
        // values[1] says how many channels are in use, taken in the order x, y, frame, shown.
        int count = actor.values[1];
        short x = count > 0 ? (short) (result[4] + result[0]) : track.x;
        short y = count > 1 ? (short) (result[5] + result[1]) : track.y;
        GameLogic.setPosition(x, y, track);
        if (count > 2) {
            GameLogic.setFrame(result[2], track);
        }
        if (count > 3) {
            setVisible(result[3] != 0, track);
        }
        for (int ch = 0; ch < 4; ch++) {
            result[8 + ch] = result[ch];
        }
    }

    // Wraps text at width with the device font; returns the widest line and the total height
    public static short[] measureText(short width, Buffer text) {
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        short[] chars = text.chars;
        int n = length(chars);
        int lines = 1;
        int lineWidth = 0;
        int widest = 0;
        int i = 0;
        while (i < n) {
            int wordWidth = 0;
            while (i < n && chars[i] != 32 && chars[i] != 10) {
                wordWidth += font.charWidth((char) chars[i++]);
            }
            // A word is moved down only when the line already holds something, so a word wider
            // than width stays on a line of its own.
            if (lineWidth > 0 && lineWidth + wordWidth > width) {
                lines++;
                lineWidth = 0;
            }
            lineWidth += wordWidth;
            if (lineWidth > widest) {
                widest = lineWidth;
            }
            if (i < n) {
                if (chars[i] == 10) {
                    lines++;
                    lineWidth = 0;
                } else {
                    // Each space adds its own width to the line.
                    lineWidth += font.charWidth(' ');
                }
                i++;
            }
        }
        return new short[] { (short) widest, (short) (lines * font.getHeight()) };
    }

    // Takes a finished actor out of the pool; the pool closes the gap on its next step
    public static void completeStep(Actor actor, Actor pool) {
        int index = pool.members.indexOf(actor);
        if (index != -1) {
            // The slot is left null instead of removed, so the indexes of the other members stay
            // the same.
            pool.members.setElementAt(null, index);
            pool.dirty = true;
        }
    }

    public static short[] pack(short first, short second) {
        return new short[] { first, second };
    }

    // A size scaled from the root's size to the screen's.
    public static short[] scaleSize(short width, short height) {
        Actor root = GameLogic.game.root;
        Bounds screen = GameLogic.cache;
        // Example: root 240 x 320 on a 480 x 640 clip doubles the size. A root of zero size
        // throws.
        return pack((short) (width * screen.clipWidth / root.width), (short) (height * screen.clipHeight / root.height));
    }

    // Places the widget at x and gives it the width, keeping its y and height.
    public static void applyLayout(short x, short width, Actor widget) {
        GameLogic.setPosition(x, widget.y, widget);
        setSize(width, widget.height, widget);
    }

    public static int[] locate(Bounds rect) {
        // Null gives {0, 0}.
        return rect == null ? new int[2] : new int[] { rect.originX, rect.originY };
    }

    public static int[] locateIn(int[] origin, Actor actor) {
        return new int[] { actor.x - origin[0], actor.y - origin[1] };
    }

    public static short[] toPosition(int[] position) {
        return pack((short) position[0], (short) position[1]);
    }

}
