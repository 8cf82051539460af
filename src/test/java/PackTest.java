import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.Test;

// The resource pack, read in chunks.
public class PackTest {
    // The pack files as one array, read straight from the class path.
    static byte[] files() throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Parts are numbered from 0, and the first missing one ends the pack.
        for (int k = 0;; k++) {
            InputStream in = PackTest.class.getResourceAsStream("/pack" + k);
            if (in == null) {
                return all.toByteArray();
            }
            byte[] buf = new byte[4096];
            // read returns -1 at the end, so the loop stops.
            for (int n; (n = in.read(buf)) > 0;) {
                all.write(buf, 0, n);
            }
        }
    }

    /**
     * Reads a big-endian int. Only the first byte keeps its sign, so bytes 0,0,1,0 give 256.
     */
    static int intAt(byte[] b, int p) {
        return b[p] << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
    }

    static byte[] read(int at, int n, ChunkedStream s) {
        byte[] out = new byte[n];
        GameLogic.seek(at, s);
        GameLogic.read(out, 0, n, s);
        return out;
    }

    static byte[] slice(byte[] b, int at, int n) {
        byte[] out = new byte[n];
        System.arraycopy(b, at, out, 0, n);
        return out;
    }

    @Test
    public void chunkedReadsCrossChunkBoundaries() throws Exception {
        Emu.start();
        byte[] all = files();
        ChunkedStream s = new ChunkedStream(GameLogic.fromString("/pack"));
        assertEquals(all.length, s.totalSize);
        int size = s.chunkSize;
        // The chunk size is stored as an int at byte 4 of the pack.
        assertEquals(intAt(all, 4), size);
        assertTrue("pack spans several chunks", all.length > 2 * size);
        // This read straddles chunks 0 and 1, two bytes from each, and it leaves chunk 1 loaded.
        assertArrayEquals(slice(all, size - 2, 4), read(size - 2, 4, s));
        assertEquals(1, s.chunkIndex);
        assertArrayEquals("back into chunk 0", slice(all, 100, 3), read(100, 3, s));
        assertArrayEquals("forward in chunk", slice(all, 200, 1), read(200, 1, s));
        // A read longer than two chunks has to pass through three of them.
        assertArrayEquals(slice(all, 5, 2 * size + 10), read(5, 2 * size + 10, s));
        assertArrayEquals(slice(all, all.length - 3, 3), read(all.length - 3, 3, s));
        // past the end: at the end of the last chunk
        GameLogic.seek(all.length + 50, s);
        // A seek past the end clamps to the end of the last chunk. For example, with 2500 bytes
        // and 1000-byte chunks, the stream lands at chunk 2, position 500.
        assertEquals((all.length - 1) / size, s.chunkIndex);
        assertEquals(all.length - s.chunkIndex * size, s.chunkPos);
        // the node table of the running program's pack
        Scope scope = GameLogic.game.root.world.palette.scope;
        for (int i = 0; i < scope.offsets.length - 1; i++) {
            // Node offsets start at byte 10, four bytes each. The last entry is not compared.
            assertEquals(intAt(all, 10 + 4 * i), scope.offsets[i]);
        }
    }

    @Test
    public void crc32() {
        byte[] b = "xx123456789".getBytes();
        // 0xCBF43926 is the standard CRC-32 check value of "123456789". Offset 2 skips the "xx".
        assertEquals(0xCBF43926L, GameLogic.crc32(b, 2, 9));
        assertEquals(0L, GameLogic.crc32(b, 0, 0));
        // The negative bytes show that each byte is taken as unsigned, to match
        // java.util.zip.CRC32.
        byte[] high = { -1, -128, 127, 0, -2 };
        java.util.zip.CRC32 ref = new java.util.zip.CRC32();
        ref.update(high, 1, 4);
        assertEquals(ref.getValue(), GameLogic.crc32(high, 1, 4));
    }

    @Test
    public void flushCountsNodeReferencesDownTheTree() {
        Emu.pause();
        try {
            Palette p = new Palette(GameLogic.game.root.world.palette.scope);
            // node 22 (the board) holds node 24 (the font, which holds node 28) and a localized node
            int board = 22 << 15 | 22;
            GameLogic.flushPalette(board, p);
            assertEquals(1, GameLogic.getNodeState(board, p));
            // The low 16 bits of a node entry hold its reference count.
            assertEquals(1, p.nodes[24] & 0xffff);
            assertEquals(1, p.nodes[28] & 0xffff);
            assertEquals(1, p.nodes[25] & 0xffff);
            // a second flush with a new stamp leaves the children counted once
            GameLogic.flushPalette(board, p);
            assertEquals(2, GameLogic.getNodeState(board, p));
            assertEquals(1, p.nodes[24] & 0xffff);
            assertEquals(1, p.nodes[25] & 0xffff);
        } finally {
            Emu.resume();
        }
    }

    @Test
    public void aRefreshRequestTearsDownTheBattleNodesOnce() {
        Emu.pause();
        Screen world = GameLogic.game.root.world;
        Palette live = world.palette;
        try {
            Palette p = new Palette(live.scope);
            // A fresh palette stands in for the live one so the counts start at zero. The live one
            // is put back in finally.
            world.palette = p;
            int main = 3 << 15 | 3;
            int footer = 5 << 15 | 5;
            GameLogic.flushPalette(main, p);
            GameLogic.flushPalette(footer, p);
            GameLogic.flushPalette(footer, p);
            Refresh r = new Refresh();
            // Processing clears bit 2 of the flags and lowers each node's state by one. main,
            // flushed once, drops to 0. footer, flushed twice, keeps 1.
            r.flags = 3;
            GameLogic.processRefresh(r);
            assertEquals(0, GameLogic.getNodeState(main, p));
            assertEquals(1, GameLogic.getNodeState(footer, p));
            assertEquals("the request is taken once", 1, r.flags);
            GameLogic.processRefresh(r);
            assertEquals(1, GameLogic.getNodeState(footer, p));
        } finally {
            world.palette = live;
            Emu.resume();
        }
    }
}
