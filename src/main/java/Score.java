/**
 * Int total that add increases by amount; negative amounts lower it.
 */
public class Score {
    public int value;

    public void add(int amount) {
        value += amount;
    }
}
