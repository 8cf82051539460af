/*
 * Checks that GameLogic.createEntity turns each id into its entity subclass and kind. The battle
 * is paused so that its mode can be changed during the test and put back in the finally block.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Entities for game object ids.
public class EntityTest {
    @Test
    public void idsMakeTheirEntities() {
        Battle b = Emu.pause();
        byte mode = b.mode;
        try {
            Entity e = GameLogic.createEntity(-10, null);
            assertTrue(e instanceof Banner);
            assertEquals(20, e.kind);
            assertNotNull(((Actor) e).anchor);
            assertEquals(15, GameLogic.createEntity(-5, null).kind);
            assertEquals(7, GameLogic.createEntity(-4, null).kind);
            assertTrue(GameLogic.createEntity(3, null) instanceof Room);
            e = GameLogic.createEntity(-7, null);
            assertTrue(e instanceof Sound);
            assertEquals(229383, e.flags);
            assertTrue(GameLogic.createEntity(-11, null) instanceof Dialog);
            // The effect made for id -15 depends on the paused battle's mode: mode 1 gives 9 in
            // params[2] and mode 0 gives 10.
            b.mode = 1;
            assertEquals(9, ((Effect) GameLogic.createEntity(-15, null)).params[2]);
            b.mode = 0;
            assertEquals(10, ((Effect) GameLogic.createEntity(-15, null)).params[2]);
            // An id with no special case falls back to a plain Entity whose kind is the id itself.
            e = GameLogic.createEntity(99, null);
            assertEquals(Entity.class, e.getClass());
            assertEquals(99, e.kind);
        } finally {
            b.mode = mode;
            Emu.resume();
        }
    }
}
