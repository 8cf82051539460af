/**
 * Carries flags for GameLogic.processRefresh; destroyApp sends it flags 2.
 */
public class Refresh {
    public int flags;
}
