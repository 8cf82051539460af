// The game model: players, territory owners and armies, cards, dice and the state byte.
public class Battle {
    // state byte set by GameUtils.setState
    public byte state;
    public byte mode;
    public byte stage;
    public byte difficulty;
    public byte outcome;
    public boolean pending;
    public boolean active;
    public boolean running;
    public boolean resumed;
    public boolean finished;
    public boolean alternate;
    public boolean silent;
    public boolean flagV;
    public boolean autoBattle;
    public boolean bossBattle;
    public boolean actionDone;
    public boolean moved;
    public boolean targetChosen;

    // the world that holds the board view, the HUD input and the panels
    public Screen view;
    /**
     * GameUtils.reset points this at the same screen as view.
     */
    public Screen hud;
    /**
     * reset takes the screen's map; selectUnit reads its origin cell as the attacking cell.
     */
    public MapView board;
    /**
     * planTurn writes the chosen cell and target here, -1 for none.
     */
    public SelectionState selection = new SelectionState();
    /**
     * reset sets dice.next to the roll count, so the first roll reshuffles.
     */
    public Dice dice = new Dice();

    /**
     * reset replaces any count outside 2 to 6 with 3.
     */
    public int playerCount;
    public byte currentPlayer;
    public Handler[] players = new Handler[6];
    public Handler[] slots = new Handler[6];
    /**
     * getActiveGroup takes this handler's inventory before the current player's; reset sets player
     * 0.
     */
    public Handler owner;
    public Handler info = new Handler();
    public byte turn;
    public int[] order = new int[6];
    public int[] faction = new int[6];
    public Buffer[] labels = new Buffer[6];
    /**
     * True while the player holds 5 or more cards.
     */
    public boolean[] mustTrade = new boolean[6];
    public boolean[] introShown = new boolean[6];
    // armies still to place per player
    public int[] armiesToPlace = new int[6];
    /**
     * The last cell each player changed, -1 for none; applyPending scrolls to a computer side's.
     */
    public int[] lastCell = new int[6];
    public int autoTurns;

    // per territory: owner (-1 unclaimed) and armies
    public byte[] owners = new byte[42];
    public int[] armies = new int[42];
    public int[] itemIds = new int[42];
    public int[] terrain = new int[42];

    // cards: hand per player and the deck (42 territory cards and 2 wild)
    public short[][] cards = new short[6][9];
    /**
     * The used length of each hand row; drawCard removes a card first when the count is 9.
     */
    public int[] cardCounts = new int[6];
    public int[] cardSlots = new int[9];
    /**
     * reset deals types 1, 2, 3 in turn over the first 42 entries (entry 5 gives 5 % 3 + 1 = 3)
     * and puts wilds (4) at 42 and 43; only the first deckSize entries are live.
     */
    public short[] deck = new short[44];
    public short deckSize;
    public int tradeCount;
    public int tradeBonus;
    public int nextTradeBonus;
    public int discardingPlayer;
    public boolean conquered;

    // attack: origin and target cells, dice, losses
    public int origin;
    public int destination;
    public int attacker;
    public int capturedTerritory;
    public int capturedBonus;
    public int sourceCell;
    /**
     * setState starts it at minTransfer in state 25 and at 1 in state 37, and moves that many
     * armies from sourceCell to destination on leaving either state.
     */
    public int sliderValue;
    public int movedArmies;
    /**
     * minTransfer counts entries other than -1 as rolled dice; resolveAttack sorts both dice
     * arrays highest first.
     */
    public int[] attackDice = new int[3];
    public int[] defenceDice = new int[2];
    public int attackerArmies;
    public int defenderArmies;
    /**
     * Index 0 is the attacker's side and 1 the defender's: a round that costs the attacker 1 and
     * the defender 0 gives inflicted {0, 1} and suffered {1, 0}.
     */
    public int[] lossesInflicted = new int[2];
    public int[] lossesSuffered = new int[2];
    public int totalValue;
    public byte activeIndex;
    /**
     * selectUnit stores the defending owner here, or the current player for an unclaimed cell.
     */
    public int targetIndex;
    public int userIndex;
    /**
     * -1 for none; canTradeMixedSet stores the hand index of the first matching card it found.
     */
    public int actionIndex = -1;
    public int[] targetStates = new int[6];
    public int selectedTarget = -1;
    public int defaultTarget;
    public int statusId = 1;
    public int rewardValue;
    public int bonusValue;
    public int targetId;
    public int targetArmies;
    public int originArmies;
    public int moveStep = -1;
    public int moveMode;
    public int movableArmies;
    public int cursorArmies;
    public int cursorCell = -1;
    public int cursorTarget = -1;
    public int[] statTotals = new int[4];

    // saved game fields (readBattleState)
    public int playTime;
    public int gold;
    public int score;
    public int round;
    public int maxRound;
    public int enemyCount;
    public int enemyLevel;
    public int rewardGold;
    public int rewardExp;
    public int escapeChance;
    public int lastAction;
    public int[] hp = new int[6];
    public int[] maxHp = new int[6];
    public int[] mp = new int[6];
    public boolean[] alive = new boolean[6];
    public int[][] stats = new int[6][9];
    public int[] level = new int[6];
    public boolean[] defending = new boolean[6];
    public int target;
    public int selectedSkill;
    public boolean[] sideActive = new boolean[2];
    public byte[] formation = new byte[2];
    public boolean[] canEscape = new boolean[2];
    public boolean[] autoSide = new boolean[2];
    public boolean[] defeated = new boolean[2];
    public boolean[] victorious = new boolean[2];
    public boolean[] surrendered = new boolean[2];
    public int[] memberIds = new int[6];
    public int[] rows = new int[6];
    public int[] fieldEffects = new int[3];
    public int[] morale = new int[2];
    public int turnTimer;
    public int escapeCount;
    public int bonusExp;
    public int[] buffTurns = new int[6];
    public int[] debuffTurns = new int[6];
    public int lastDamage;
    public int bossId;
    public int musicId;
    public int dropItem;
    public int dropCount;
    public int victoryFlags;
    public int defeatFlags;

    public Frame headerPanel;
    public Frame detailPanel;
    public Frame listPanel;
    public Frame mainPanel;
    public Frame sidePanel;
    public Frame footerPanel;
    public Frame overlayPanel;

    public Battle() {
        for (int i = 0; i < 6; i++) {
            players[i] = new Handler();
            slots[i] = players[i];
        }
    }
}
