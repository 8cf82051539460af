/*
 * Tests text layout: word wrap in prepareText, width measurement, single-line setText, the
 * substring and concat helpers, and a text panel that gains arrows when it overflows. Widths are
 * written in units of w, the glyph width read from frames[2].
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Text, with the pack's font (every glyph w wide, lines 12 high less 2).
public class TextTest {
    static Font font() {
        return (Font) GameLogic.fetchElement(3, GameUtils.loadPanel(786456).layer);
    }

    /**
     * Builds a dirty actor of the given width holding s and runs prepareText on it, which fills in
     * lineCount, the width of each line in values, the packed line ranges in result, and the
     * height.
     */
    static Actor wrapped(String s, int width) {
        Actor a = new Actor(0);
        a.font = font();
        a.dirty = true;
        a.width = (short) width;
        a.text = GameLogic.fromString(s);
        GameLogic.prepareText(a);
        return a;
    }

    @Test
    public void wordWrapBreaksAtSpacesAndLineEnds() {
        Emu.start();
        int w = font().glyphs.frames[2];
        // "aaaa bbbb" is 9 glyphs; the space after it would fill the line exactly, so it breaks there
        Actor a = wrapped("aaaa bbbb cccc", 10 * w);
        assertEquals(2, a.lineCount);
        assertArrayEquals(new short[] { (short) (9 * w), (short) (4 * w) }, a.values);
        // result packs the line ranges. Here 8 is the last index of line one, 10 << 16 | 13 gives
        // the first and last index of line two, and 14 << 16 closes the list with the text's
        // length.
        assertArrayEquals(new int[] { 8, 10 << 16 | 13, 14 << 16 }, a.result);
        assertEquals(2 * 12 - 2, a.height);
        // CR LF is one forced break
        a = wrapped("ab\r\ncd", 10 * w);
        assertEquals(2, a.lineCount);
        assertArrayEquals(new short[] { (short) (2 * w), (short) (2 * w) }, a.values);
        // Both CR and LF are skipped: line two starts at index 4, the 'c', and the closing entry
        // holds the length 6.
        assertArrayEquals(new int[] { 1, 4 << 16 | 5, 6 << 16 }, a.result);
        // a long word is cut; a glyph that would fill the line exactly goes on, as no space follows
        a = wrapped("abcdef", 4 * w);
        assertEquals(2, a.lineCount);
        // The cut falls after index 2, so line one is 'abc' and line two is 'def', running from
        // index 3 to 5.
        assertArrayEquals(new int[] { 2, 3 << 16 | 5, 6 << 16 }, a.result);
        // empty text is one empty line
        a = wrapped("", 4 * w);
        assertEquals(1, a.lineCount);
    }

    @Test
    public void measuringSkipsWhatTheFontLacks() {
        Emu.start();
        Font f = font();
        int w = f.glyphs.frames[2];
        // A line feed and a letter the font lacks add no width, whether they come in the middle or
        // at the end.
        assertEquals(2 * w, GameLogic.stringWidth(GameLogic.fromString("ab\n"), f));
        assertEquals(2 * w, GameLogic.stringWidth(GameLogic.fromString("a\u00e9b"), f));
        assertEquals(2 * w, GameLogic.stringWidth(GameLogic.fromString("ab\u00e9"), f));
        assertEquals(0, GameLogic.stringWidth(GameLogic.fromString(""), f));
        // one line: trailing spaces are trimmed
        Actor a = new Actor(0);
        a.font = f;
        GameUtils.setText(GameLogic.fromString("ab  "), a);
        assertEquals(2, a.position);
        assertArrayEquals(new short[] { (short) (2 * w) }, a.values);
        assertEquals("ab", GameUtils.toJavaString(GameLogic.substring(0, 2, GameLogic.fromString("abc"))));
        assertEquals("c", GameUtils.toJavaString(GameLogic.substring(2, -1, GameLogic.fromString("abc"))));
        // A start past the end gives an empty string and does not fail, while an end of -1 runs to
        // the end of the text.
        assertEquals("", GameUtils.toJavaString(GameLogic.substring(5, 1, GameLogic.fromString("abc"))));
        // concat puts its first argument after its second.
        assertEquals("MG_CATURI_risk", GameUtils.toJavaString(
                GameLogic.concat(GameLogic.fromString("risk"), GameLogic.fromString("MG_CATURI_"))));
    }

    @Test
    public void aTextPanelThatOverflowsShowsItsArrows() {
        Emu.pause();
        try {
            Actor panel = Emu.hud(184);
            Actor content = GameUtils.getChild(0, panel);
            Actor arrows = GameUtils.getChild(1, panel);
            int lineHeight = ((ByteTable) panel.children[0].font.keyTable).metrics[1];
            GameLogic.layoutTextPanel(panel, GameLogic.fromString("short"));
            assertEquals(1, panel.children[0].lineCount);
            assertEquals(panel.height, content.height);
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < 60; i++) {
                text.append("word ");
            }
            GameLogic.layoutTextPanel(panel, GameLogic.fromString(text.toString()));
            // Sixty words need more lines than fit, so the content height shrinks to the whole
            // lines that fit above the arrows, and the arrows sit at the panel's bottom edge.
            assertTrue(panel.children[0].lineCount > panel.height / lineHeight);
            assertEquals(lineHeight * ((panel.height - arrows.height) / lineHeight), content.height);
            assertEquals(panel.height - arrows.height, arrows.y);
        } finally {
            Emu.newGame();
        }
    }
}
