public final class GameLogic {
    
    public static risk eventQueue;
    public static boolean changed;
    public static risk activeMidlet;
    public static short counter;
    public static short[] shortBuffer;
    public static Game game;
    
    /**
     * Dispatches one key press for the current battle state; returns true only when the key was
     * consumed. Keys 5, 20 and 12 act as the confirm key throughout, and each confirm moves the
     * battle to a fixed next state.
     */
    public static boolean handleAction(int keyCode, Input input) {
		boolean handled = false;
		Battle battle = ((Actor)game.current).world.battle;
		byte state = battle.state;
		Layer layer = GameUtils.getMainLayer(battle);
		Actor actor = (Actor)fetchElement(220, layer);
		Handler handler = battle.handlers[battle.currentHandler];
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
			else if ((keyCode == 27 && !battle.blocked[battle.currentHandler]) || (keyCode == 17 && !battle.blocked[battle.currentHandler])) {
				applyConstraints(false, false, true, true, input);
				GameUtils.setState((byte)9, battle);
				input.delay = 300;
				handled = true;
			}
			else if ((keyCode == 27 && battle.blocked[battle.currentHandler])) {
				((Actor)game.current).world.score.add(-10);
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
						GameUtils.playSound(12, false, ((Actor)game.current).world.soundPlayer);
					
	        		byte characterIdx = 0;
	        		if (battle.mode == 2)
	        			characterIdx = battle.currentHandler;	
	        		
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
		    	int hp = battle.sourceIndex;
		    	// The slider tops out one below the source count, so at least one unit always
		    	// stays behind; with a count of 5 the range is minValue..4.
		    	int maxValue = battle.counts[hp] - 1;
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
		    			GameUtils.playSound(16, false, ((Actor)game.current).world.soundPlayer);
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
		    			GameUtils.playSound(16, false, ((Actor)game.current).world.soundPlayer);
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
		    			GameUtils.playSound(16, false, ((Actor)game.current).world.soundPlayer);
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
		    			GameUtils.playSound(16, false, ((Actor)game.current).world.soundPlayer);
		    		}
		    		newValue = minValue;
		    	}
		    	Actor slideractor = (Actor)fetchElement(167, layer);
				// The slider shows what remains rather than the chosen amount: with a count of 10
				// and a chosen value of 3, it is given 7.
				GameUtils.setValue(new Buffer(battle.counts[hp] - newValue, 0), slideractor);
				battle.sliderValue = newValue;    		
				Actor textactor = (Actor)fetchElement(165,layer);
				// The text element shows the stored slider value, so it has to be written after
				// sliderValue is updated.
				GameUtils.setValue(new Buffer(battle.sliderValue, 0), textactor);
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
	    	if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && !battle.handlers[battle.currentHandler].automatic) {
		    	applyConstraints(false, false, false, true, input);
				GameUtils.setState((byte)24, battle);
				handled = true;
		    }
			break;
		}
		case 34:
		{
	    	if ((keyCode == 5 || keyCode == 20 || keyCode == 12) && !battle.handlers[battle.currentHandler].automatic) {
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
    public static boolean handleMove(int keyCode, Actor2 selection) {
		Battle battle = ((Actor) game.current).world.battle;
		byte state = battle.state;
		
        if (battle.handlers[battle.currentHandler].automatic) {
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
        	Layer slayer = GameUtils.getPopupLayer(battle);
        	Actor slideractor = (Actor)fetchElement(84,slayer);
        	if (slideractor.animState != 6)
        		return false;
			Actor slider = (Actor)fetchElement(85,slayer);
        	GameUtils.attach(slider, game.current.container);
        	GameUtils.setVisible(false, slideractor);
        	setFrame (0,slideractor);
        	selection.sliderOpen = false;
        }
        
        switch (state) {
		case 4:
		case 42:
		{
			if(keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.select(battle.map, selection);
				if (isHandledState(battle))
					GameUtils.setState((byte)42, battle);
				return true;
			}
			else
				if (applyActionKey(keyCode, selection))
					return true;
			break;
		}
		case 6:
		{
			if(keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.select(battle.map, selection);
				if (GameUtils.isReady(battle))
					GameUtils.setState((byte)42, battle);
				return true;
			}
			else {
				if (applyActionKey(keyCode, selection))
					return true;
			}
			break;
		}
		case 12:
		{
			// Each key in this state resets the hint delay to 5000.
			battle.hud.panel.hintDelay = 5000;
			if (keyCode == 5 || keyCode == 20 || keyCode == 12) {
				GameUtils.select(battle.map, selection);
				return true;
			}
			else if(keyCode == 17)
			{
				GameUtils.setState((byte)44, battle);
				return true;
			}
			else
			{
				if (applyActionKey(keyCode, selection))
					return true;
			}
			break;
		}
		case 21:
		{
			// Each key in this state resets the idle delay to 7000.
			battle.hud.panel.idleDelay = 7000;
			// Only key 5 with no origin chosen counts here; other confirm keys fall through to
			// applyActionKey.
			if(keyCode == 5 && selection.origin == null)
			{
				if (!battle.handlers[battle.currentHandler].automatic)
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
				if (applyActionKey(keyCode, selection))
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
					battle.targetValue = applyCellValue(selection.cursor);
					Cell cursor = selection.cursor;
					int id = cursor.id;
					Battle aBattle = ((Actor) game.current).world.battle;
					GameUtils.selectUnit(id,aBattle);
					aBattle.targetChosen = true;
					GameUtils.refresh(cursor);
					GameUtils.resetCell(cursor);
					GameUtils.refresh(cursor.link);
					Handler leader = battle.handlers[battle.currentHandler];
					if (leader.automatic)
					{
						int charid = leader.id;
						// The handler id is taken off the origin and added to the cursor, so the
						// unit's mark moves from one cell to the other before both are refreshed.
						GameUtils.shift((short)-charid,selection.origin);
						GameUtils.shift((short)charid,selection.cursor);
						GameUtils.refresh(selection.origin);
						GameUtils.refresh(selection.cursor);
						battle.originValue = applyCellValue(selection.origin);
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
				if (!battle.handlers[battle.currentHandler].automatic && battle.moveStep != 1)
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
				if (!battle.handlers[battle.currentHandler].automatic)
				{
					GameUtils.playSound(11, false, ((Actor)game.current).world.soundPlayer);
					battle.moveMode = 2;
					GameUtils.setState((byte)50, battle);
					clearSelection(selection);
					Actor sourceactor = (Actor)fetchElement(235,GameUtils.getMainLayer(battle));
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
					short rand = randomShort((short)0,(short)2);
					if (rand == 0)
						GameUtils.playSound(6, false, ((Actor)game.current).world.soundPlayer);
					else if (rand == 1)
						GameUtils.playSound(7, false, ((Actor)game.current).world.soundPlayer);
					else
						GameUtils.playSound(8, false, ((Actor)game.current).world.soundPlayer);
				}
				battle.moved = true;
				if (battle.handlers[battle.currentHandler].automatic)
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

				Actor sourceactor = (Actor)fetchElement(237,GameUtils.getMainLayer(battle));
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
					if (battle.handlers[battle.currentHandler].automatic && GameUtils.isBlocked(x - 1, y, battle.terrain))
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
				Actor sourceactor = (Actor)fetchElement(236,GameUtils.getMainLayer(battle));
				setFrame (1,sourceactor);
				battle.hud.panel.highlight = 2;
				GameUtils.playSound(0, false, ((Actor)game.current).world.soundPlayer);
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
			if (applyActionKey(keyCode, selection))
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

}
