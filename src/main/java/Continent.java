/**
 * Plain data: a bonus, a cell array, and territory ids with a count.
 */
public class Continent {
    public int bonus;
    public Cell[] map;
    public int[] territoryIds;
    public int territoryCount;
}
