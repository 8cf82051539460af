public final class GameLogic
{
    public static boolean active = true;
    public static risk eventQueue;
    public static byte[] dataBuffer;
    public static boolean changed;
    public static byte[] blankBytes;
    public static short activeCounter;
    public static short[] shortBuffer;
    public static Actor activeContext;
    public static Game game;
    public static Bounds bounds;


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
                            GameUtils.postAction(inAct2, -111, argument, inAct2);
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
                                GameUtils.postAction(linkedActor, -116, -1, inAct2);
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
                        swapChildren(inAct2, game.root);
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
                            GameUtils.postAction(current, -118, -1, next);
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
                            GameUtils.postAction(inAct1, inAction, argument, inAct2.link);
                        }
                        else
                        {
                            Actor root = game.root;
                            // Releases the current chain up to inAct2, then makes inAct2 the new
                            // head with the root in mode 0.
                            GameUtils.postAction(root.link, -116, -1, inAct2);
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
                                swapChildren(top, game.root);
                                GameUtils.postAction(top.link, -117, -3, second);
                            }
                            else
                            {
                                swapChildren(current, game.root);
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

    public static void stepActor(int elapsed, Actor2 grid)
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
            if (grid.velocityX == 0 && grid.velocityY == 0 && !battle.handlers[battle.handlerIndex].active)
            {
                shiftPositions(grid.scrollX, grid.scrollY, grid);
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
            if (battle.handlers[battle.handlerIndex].active)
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
            shiftPositions(stepX, stepY, grid);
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
            shiftPositions((short) grid.velocityX, (short) grid.velocityY, grid);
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
            shiftPositions((short) (grid.posX - grid.minX), (short) 0, grid);
            grid.posX = grid.minX;
        }
        else if (grid.maxX < grid.posX)
        {
            shiftPositions((short) (grid.posX - grid.maxX), (short) 0, grid);
            grid.posX = grid.maxX;
        }

        if (grid.posY < grid.minY)
        {
            shiftPositions((short) 0, (short) (grid.posY - grid.minY), grid);
            grid.posY = grid.minY;
        }
        else if (grid.maxY < grid.posY)
        {
            shiftPositions((short) 0, (short) (grid.posY - grid.maxY), grid);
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
        Palette2 palette = ((Actor) actor).world.palette;
        Selector selector = ((Actor) actor).world.selector;
        if (operation != 0)
        {
            Entry entry = GameUtils.getEntry(1, cursor);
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
            boolean playerEnabled = getDeviceHelper().enabled;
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
            Entry entry = GameUtils.getEntry(1, cursor);
            // Missing entries leave the current state as it is, so an empty save changes nothing.
            if (entry.present)
            {
                selector.selection = combineReads(entry);
            }

            entry = GameUtils.getEntry(0, cursor);
            if (entry.present)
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
                GameUtils.setPlayerEnabled(playerEnabled, getDeviceHelper());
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
                Widget widget = new Banner(20, 458766);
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
                Widget widget = new Bar(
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
                Widget widget = new Gauge(8, 327690);
                result = (Holder) widget;
                widget.anchor = new Anchor();

                break;
            }

            case -12:
            {
                visual = new Icon(10, 360459);
                ((Widget) visual).anchor = new Anchor();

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
                ((Widget) visual).anchor = new Anchor();

                break;
            }

            case 24:
            {
                ConfigBlock config = inConfigBlock.config;
                GameUtils.loadConfig(config);
                ((Holder) getCurrent(config)).state = 1;
                visual = new Portal(16, 589842);
                ((Widget) visual).anchor = new Anchor();

                break;
            }

            case 2:
            {
                visual = new Portal(16, 589842);
                ((Widget) visual).anchor = new Anchor();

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
                ((Widget) visual).anchor = new Anchor();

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

                    GameUtils.resize(targetWidth, targetHeight, renderer);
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
        Layer layer = GameUtils.getOverlay(c);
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
            byte state = current.screen;
            Handler flag = current.handlers[current.handlerIndex];

            // In screen 23 the frame is hidden behind a type-2 notice unless the current handler
            // is active.
            if (state == 23 && !flag.active)
            {
                GameUtils.setVisible(false, frame);
            }
        }

        Actor cover = (Actor) fetchElement(241, layer);

        // An active handler always hides the cover; otherwise the cover follows the mask.
        if (c.handlers[c.handlerIndex].active)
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
                    moveActor(valueX, valueY, vb);

                    break;
                }

                case 2:
                {
                    GameUtils.resize(valueX, valueY, vb);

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
                    moveBy((short) 0,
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
                GameUtils.postAction(inHighlight1, -111, 0,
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
                                   boolean flag3, Actor2 h)
    {
        int ownSprite = getSpriteIndex(h.nodes[type]);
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
                               (h.nodes[linked] != null ? getSpriteIndex(h.nodes[linked]) : ownSprite);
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
                                                 positions.values[slot *
                                                                  2]) + shift);
                short baseY =
                    (short) (h.view.height / 2 - (h.posY -
                                                  positions.values[slot * 2 + 1]));
                short frame = (short) frames.values[slot];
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

                GameUtils.setPosition((short) (baseX +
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
}
