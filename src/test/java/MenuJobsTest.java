/*
 * Drives the menus through key codes alone and reads the game's state by field name: the screen id
 * from currentScreen, the highlighted item id from Game.item() and the save bytes from
 * Game.record(). Each test gets to its starting point with Game.boot or Game.toMenu, optionally
 * with a save, and then presses keys or uses Game.choose. It waits for the next state with
 * Game.screen, Game.dialog or Game.until before asserting on it. Screen 6 is the screen the tests
 * expect after leaving a sub-screen or declining the exit question.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/** The jobs of the menus, each from a fresh start of the MIDlet, driven by key codes. */
public class MenuJobsTest {

	@AfterClass
	public static void end() throws Exception {
		Game.stop();
	}

	@Test
	public void startShowsSplashBootLoadTitleAndSoundQuestion() throws Exception {
		Game.boot();
		// A screen id is added only when it differs from the last one kept, so a screen that lasts
		// over many checks counts once; readings 2, 2, 4, 4, 3 give [2, 4, 3].
		List<Integer> seen = new ArrayList<>();
		Game.until("the title", () -> {
			int s = Game.num("currentScreen");
			if (seen.isEmpty() || seen.get(seen.size() - 1) != s)
				seen.add(s);
			return s == 3;
		});
		// Cutting the list at the first 2 ignores any screen seen before the splash, so only the
		// order from the splash to the title is compared.
		assertEquals("splash, boot load, title", Arrays.asList(2, 4, 3), seen.subList(seen.indexOf(2), seen.size()));
		assertNotNull("strings loaded", Game.call("getString", 35));
		assertNotNull("fonts loaded", ((Object[]) Game.get("fonts"))[1]);
		Game.dialog();
		assertEquals("sound question", 25, Game.num("dialogId"));
		Game.closeDialog(true);
		assertTrue(Game.bool("musicOn") && Game.bool("soundOn"));
		Game.key('5');
		Game.screen(6);
	}

	@Test
	public void mainMenuMovesAndSkipsDisabledItems() throws Exception {
		Game.toMenu();
		assertEquals(57, Game.item());
		List<Integer> items = new ArrayList<>();
		// Six moves down from item 57 step through the five other items reachable without saved
		// progress and wrap back to 57.
		for (int i = 0; i < 6; i++) {
			Game.key(Game.DOWN);
			items.add(Game.item());
		}
		// no level reached yet, so "select level" (74) is left out
		assertEquals(Arrays.asList(58, 62, 63, 65, 67, 57), items);
		Game.key(Game.UP);
		assertEquals("up from the top wraps", 67, Game.item());
	}

	@Test
	public void newGameAsksDifficultyTellsStoryAndPlaysLevel0() throws Exception {
		Game.toMenu();
		Game.choose(57);
		Game.screen(27);
		Game.choose(44);
		Game.screen(28);
		assertEquals(2, Game.num("difficulty"));
		assertEquals("difficulty saved", 2, Game.record()[10]);
		Game.key(Game.SOFT_RIGHT); // skips the story
		Game.screen(14);
		assertEquals(0, Game.num("level"));
		assertNotNull(Game.get("player"));
	}

	@Test
	public void levelSelectListsOnlyLevelsReached() throws Exception {
		Game.toMenu(Game.save(2));
		Game.choose(74);
		Game.screen(21);
		assertEquals(3, Game.num("slotCount"));
		int[] ids = (int[]) Game.get("itemIds"), names = (int[]) Game.get("levelNameIds");
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ids[i]);
		Game.key(Game.DOWN);
		Game.key(Game.DOWN);
		Game.key('5');
		Game.screen(14);
		assertEquals(2, Game.num("level"));
	}

	@Test
	public void optionsToggleMusicAndSoundIntoTheRecordStoreAndResetProgress() throws Exception {
		Game.toMenu(Game.save(3), "HAS-SOUND-QUESTION: 0");
		assertTrue("no question, sound on", Game.bool("musicOn") && Game.bool("soundOn"));
		Game.choose(62);
		Game.screen(8);
		Game.choose(27); // "music on"
		assertFalse(Game.bool("musicOn"));
		// Turning music off swaps the item's label from 27 to 28 in the same place, and the choice
		// goes straight into byte 2 of the record (byte 3 for sound).
		assertEquals("label swapped", 28, Game.item());
		assertEquals("music off kept", 1, Game.record()[2]);
		Game.choose(29); // "sound on"
		assertFalse(Game.bool("soundOn"));
		assertEquals("sound off kept", 1, Game.record()[3]);
		// Item 68 asks question 69; answering yes shows an info box, and after it byte 7 of the
		// record is -1 while the list keeps three slots with the third id negative.
		Game.choose(68);
		Game.dialog();
		assertEquals(69, Game.num("dialogId"));
		Game.closeDialog(true);
		Game.dialog();
		assertEquals("info box", 0, Game.num("messageType"));
		Game.closeDialog(true);
		assertEquals("progress erased", -1, Game.record()[7]);
		assertEquals("reset stays, disabled", 3, Game.num("slotCount"));
		assertTrue(((int[]) Game.get("itemIds"))[2] < 0);
		Game.key(Game.SOFT_RIGHT);
		Game.screen(6);
	}

	@Test
	public void helpPagesTurnBothWays() throws Exception {
		Game.toMenu();
		Game.choose(63);
		Game.screen(29);
		Game.key(Game.RIGHT);
		assertEquals(1, Game.num("selectedItem"));
		Game.key(Game.LEFT);
		Game.key(Game.LEFT);
		assertEquals("wraps to the last page", 5, Game.num("selectedItem"));
		Game.key(Game.SOFT_RIGHT);
		Game.screen(6);
	}

	@Test
	public void aboutShowsTheVersionAndScrollsFasterWhileDownIsHeld() throws Exception {
		Game.toMenu();
		Game.choose(65);
		Game.screen(18);
		String text = (String) Game.get("statusText");
		assertFalse(text, text.contains("%s") || text.contains("null"));
		// loadStep serves as the scroll position: its drop over 5 frames is the slow speed, and
		// with down held (one frame to take effect) the drop over the next 5 frames must beat it
		// by more than 4.
		int y = Game.num("loadStep");
		Game.frames(5);
		int slow = y - Game.num("loadStep");
		Game.press(Game.DOWN);
		Game.frames(1);
		y = Game.num("loadStep");
		Game.frames(5);
		int fast = y - Game.num("loadStep");
		Game.release(Game.DOWN);
		assertTrue("scrolls up: " + slow, slow > 0);
		assertTrue("faster: " + slow + " then " + fast, fast > slow + 4);
		Game.key(Game.SOFT_RIGHT);
		Game.screen(6);
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		Game.toMenu();
		Game.choose(67);
		Game.closeDialog(false);
		assertEquals(6, Game.num("currentScreen"));
		Game.choose(67);
		Game.dialog();
		Game.key(Game.DOWN); // yes
		Game.key('5');
		Game.until("the MIDlet to end", () -> !Game.running());
	}

	@Test
	public void extraGamesItemOpensAndCloses() throws Exception {
		Game.toMenu();
		Game.choose(58);
		Game.screen(31);
		Game.key('5');
		Game.screen(6);
	}
}
