package caltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void hostStartsTheGameAtTheMainMenu() throws Exception {
		GameScreen screen = Game.start();
		assertNotNull(Caltenex.getInstance());
		assertTrue(screen.getSprite("/ingame.png", 130).width > 0);
		assertEquals(2, Game.num("gameState"));
		assertSame(screen, Game.display().getCurrent());
	}
}
