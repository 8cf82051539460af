/**
 * Shared state of the game screen, reached as root.world: battle, board, HUD, settings, palette,
 * sounds, save slots and panels. risk.createWorld builds them. While step is non-null, risk.step
 * only advances the pool and destroyApp skips the save slot update.
 */
public class Screen {
    public Battle battle;
    // the board view and the battle HUD state (Battle.view)
    public MapView world;
    public Input input;
    public Settings settings;
    public Palette palette;
    public Focus focus;
    public Scene scene;
    public Selector selector;
    public Status status;
    public Panel panel;
    public Choice choice;
    public Option options;
    public Score score;
    public SoundManager soundPlayer;
    public Actor dispatcher;
    public Actor menu;
    public int currentId;
    public Step step;
    public Counter counter;
    public SlotPair slotPair;
    public ConfigBlock config;
    public Flags flags;
}
