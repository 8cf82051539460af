// The four MG_Impl values that name an implementation variant.
public class TextMatcher {
    /**
     * All four are handed to GameLogic.lookupValue in risk.setCategoryUrl.
     */
    public Buffer variant0 = GameLogic.fromString("0");
    public Buffer variant1 = GameLogic.fromString("1");
    public Buffer variant2 = GameLogic.fromString("2");
    public Buffer variant3 = GameLogic.fromString("3");
}
