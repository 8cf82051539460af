// A pre-rolled sequence of die faces, refilled by GameLogic.shuffleDice.
public class Dice {
    public int[] faces = { 1, 2, 3, 4, 5, 6 };
    public int[][] rolls = new int[1][128];
    /**
     * Starts at the end of rolls, so the first rollDie shuffles before it reads a face.
     */
    public int next = 128;
}
