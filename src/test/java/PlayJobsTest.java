import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of play, each from a fresh start of the MIDlet, driven by key codes. */
public class PlayJobsTest {

	@AfterClass
	public static void end() throws Exception {
		Game.stop();
	}

	static Object ship() throws Exception {
		return Game.get("player");
	}

	static int x() throws Exception {
		// posX is in 8.8 fixed point; the shift gives whole pixels.
		return Game.num(ship(), "posX") >> 8;
	}

	@Test
	public void platformLevelWalkJumpFireAndDamageShowOnTheHud() throws Exception {
		Game.toLevel(0);
		// The floor y is read only while standing (state 0), so the landing can be checked against
		// it.
		Game.until("the ship to stand", () -> Game.num(ship(), "state") == 0);
		int x = x(), floor = Game.num(ship(), "posY");
		Game.hold(Game.RIGHT, 10);
		// Ten frames of walking must cover at least 30 px.
		assertTrue("walked right", x() >= x + 30);
		Game.key(Game.UP);
		Game.until("the ship to leave the ground", () -> Game.num(ship(), "posY") < floor);
		Game.until("the ship to land", () -> Game.num(ship(), "state") == 0);
		// The ship must land on exactly the y it jumped from.
		assertEquals(floor, Game.num(ship(), "posY"));
		int energy = Game.num("Ship.energy");
		Game.hold('5', 10);
		assertTrue("firing held uses energy", Game.num("Ship.energy") < energy);
		Game.press(Game.RIGHT); // into the second enemy
		// The ship starts at 100 hp, so any drop below 100 is a hit.
		Game.until("a hit", () -> Game.num(ship(), "hp") < 100);
		Game.release(Game.RIGHT);
	}

	/** The first object of this type among the level's objects, or null. */
	static Object find(int type) throws Exception {
		// Null slots in the actor array are skipped.
		for (Object o : (Object[]) Game.get("actors"))
			if (o != null && Game.num(o, "type") == type)
				return o;
		return null;
	}

	/** Puts the ship dx pixels from o and waits for the view to show o. */
	static void beside(Object o, int dx) throws Exception {
		// dx is shifted into 8.8 to match posX.
		Game.set(ship(), "posX", Game.num(o, "posX") + (dx << 8));
		Game.until("the view", () -> (Boolean) Game.call("isInView", Game.get(o, "bounds")));
	}

	@Test
	public void aQuickShotBesideAnEnemyKillsIt() throws Exception {
		Game.toLevel(0);
		Object enemy = find(4);
		beside(enemy, -12);
		Game.key('5');
		// The enemy dies in state 20 with 0 hp.
		Game.until("the enemy to die", () -> Game.num(enemy, "state") == 20);
		assertEquals(0, Game.num(enemy, "hp"));
	}

	@Test
	public void aLaserHurtsTheShipAndGoes() throws Exception {
		Game.toLevel(0);
		Object enemy = find(9);
		beside(enemy, 100); // ahead of it
		Game.until("the enemy to land", () -> Game.num(enemy, "state") == 12);
		Game.invoke(enemy, "setState", 185); // a burst that shoots
		Game.until("a laser", () -> find(58) != null);
		Game.until("a hit", () -> Game.num(ship(), "hp") < 100);
		// The laser object (type 58) must leave the actor list after it hits.
		Game.until("the laser to go", () -> find(58) == null);
	}

	@Test
	public void aHealDropFromAHurtEnemyHealsTheShip() throws Exception {
		Game.toLevel(6);
		Object enemy = find(8);
		// At 50 hp there is room above for the heal to show as a rise.
		Game.set(ship(), "hp", 50);
		beside(enemy, 0); // the drop, which drifts off, starts on the ship
		Game.key('5');
		Game.until("a heal", () -> Game.num(ship(), "hp") > 50);
	}

	@Test
	public void theEnergyMarkerLandsStartsARefillAndComesAgain() throws Exception {
		Game.toLevel(0);
		// The ship starts 150 px to the left of the type 9 object, and the low energy brings a
		// marker.
		Game.set(ship(), "posX", Game.num(find(9), "posX") - (150 << 8));
		Game.set("Ship.energy", 50);
		Game.until("a marker", () -> Game.get("Ship.target") != null);
		Object marker = Game.get("Ship.target");
		Game.until("the marker to land", () -> Game.num(marker, "contactBottom") != 0);
		Game.press(Game.LEFT); // to the end of the floor on the ship's side of the grabber
		// A running timer with no target left means the marker was used and the refill started.
		Game.until("the refill", () -> Game.num("Ship.timer") > 0 && Game.get("Ship.target") == null);
		Game.release(Game.LEFT);
		int energy = Game.num("Ship.energy");
		Game.frames(5);
		assertTrue("the energy rises", Game.num("Ship.energy") > energy);
		// The timer is cleared and energy set low again, so a second marker can only come from a
		// new request.
		Game.set("Ship.timer", 0);
		Game.set("Ship.energy", 50);
		Game.press(Game.RIGHT); // back to the grabber
		Game.until("another marker", () -> Game.get("Ship.target") != null);
		Game.release(Game.RIGHT);
	}

	@Test
	public void spaceRaceEndsInAWinOrALoss() throws Exception {
		Game.toLevel(1);
		// The loop is frozen while both racers move, so neither runs a frame on the old positions.
		Game.freeze();
		for (String racer : new String[] { "raceRocket", "raceRival" }) // the same race, 2000 px shorter
			Game.set(Game.get(racer), "posY", Game.num(Game.get(racer), "posY") - (2000 << 8));
		// Clearing stopRequested lets the frozen game run on.
		Game.set("stopRequested", false);
		// Screen 19 is the level summary and 15 is death; either one ends the race.
		Game.until("the race to end", () -> Game.num("currentScreen") == 19 || Game.num("currentScreen") == 15);
	}

	@Test
	public void boardingTheTankStartsItsTimerAndFuel() throws Exception {
		boardTheTank();
		Object tank = Game.get("boardedTank");
		assertEquals(20, Game.num(tank, "fuel"));
		int t = Game.num("Tank.timer");
		// The tank's timer starts between 1 and 30000 and counts down.
		assertTrue(t > 0 && t <= 30000);
		Game.frames(5);
		assertTrue("the timer runs", Game.num("Tank.timer") < t);
	}

	/** Opens level 2 and walks the ship into the tank. */
	static void boardTheTank() throws Exception {
		Game.toLevel(2);
		Game.press(Game.RIGHT);
		Game.until("the ship to board", () -> Game.get("boardedTank") != null);
		Game.release(Game.RIGHT);
	}

	@Test
	public void aTankGoingDownOverAWallsEndIsNotPushedSideways() throws Exception {
		Game.toLevel(2);
		Game.freeze();
		assertEquals("no sideways move", 0, sidewaysAfterTheWallsEnd(find(36)));
	}

	/**
	 * Puts s 1 px on its way down and not sideways, its box centred on the lower end of the left wall
	 * (20, 200), which crosses the box's diagonal but not its bottom edge, lets s collide with the wall
	 * and gives the sideways move.
	 */
	static int sidewaysAfterTheWallsEnd(Object s) throws Exception {
		Object wall = null;
		for (Object o : (Object[]) Game.get("actors"))
			if (o != null && Game.num(o, "type") == 2 && ((short[]) Game.get(o, "params"))[7] == 1)
				wall = o;
		// Points 2 and 3 of path 1 are the wall's lower end, relative to the wall's position.
		int[] points = ((int[][]) Game.get("pathPoints"))[1];
		int x = points[2] + Game.num(wall, "posX"), y = points[3] + Game.num(wall, "posY");
		int[] box = (int[]) Game.get(s, "hitBox");
		// (box[0] + box[2]) >> 1 is the box's middle offset, so the box is centred on the end in
		// x.
		Game.set(s, "posX", x - (box[0] + box[2] >> 1));
		// Example: box[1] -32 and box[3] 0 give posY = y + 8, so the end lies 8 units above the
		// box's bottom edge.
		Game.set(s, "posY", y + (box[3] - box[1] >> 2) - box[3]); // a quarter of the box below the end
		Game.set(s, "offX", 0);
		// offY 256 is 1 px down in 8.8.
		Game.set(s, "offY", 256);
		// The box must match the new position before collide reads it.
		Game.invoke(s, "updateBox");
		Game.invoke(s, "collide", s, wall, 0);
		return Game.num(s, "offX");
	}

	@Test
	public void restartAfterBoardingTheTankDropsItsTimer() throws Exception {
		boardTheTank();
		Game.key(Game.SOFT_LEFT);
		Game.screen(11);
		Game.choose(77);
		Game.closeDialog(true);
		Game.screen(14);
		assertFalse("no tank timer on the HUD", Game.bool("paused"));
	}

	@Test
	public void leavingAnAttachedObjectLandsOnItsBoxMiddleAndAWallsEndPushesNoShipSideways() throws Exception {
		Game.toLevel(3); // a level with the extra pass over end points
		Game.freeze();
		Object ship = ship();
		int[] flags = (int[]) Game.get("pathFlags");
		// Bit 0x2000 is set on paths 1 and 2 only.
		flags[1] |= 0x2000; // both side walls, far from the ship
		flags[2] |= 0x2000;
		Game.invoke(ship, "setState", 106);
		Game.invoke(ship, "computeRange");
		// A copy is taken because onStateEvent can change the shared buffer.
		int[] box = ((int[]) Game.get("Sprite.boxBuffer")).clone();
		Game.invoke(ship, "onStateEvent", 18, 106); // leaves the object
		assertEquals("x: the box middle", box[0] + box[2] >> 1, Game.num(ship, "posX"));
		assertEquals("y: the box bottom", box[3], Game.num(ship, "posY"));
		assertEquals("no sideways move", 0, sidewaysAfterTheWallsEnd(ship));
	}

	@Test
	public void pauseMenuResumesRestartsOpensOptionsHelpAndMainMenu() throws Exception {
		Game.toLevel(0);
		int start = x();
		Game.key(Game.SOFT_LEFT);
		Game.screen(11);
		Game.choose(76);
		Game.screen(14);
		Game.hold(Game.RIGHT, 10);
		Game.key(Game.SOFT_LEFT);
		Game.screen(11);
		Game.choose(77);
		Game.closeDialog(true);
		Game.screen(14);
		assertEquals("restarted at the start", start, x());
		Game.key(Game.SOFT_LEFT);
		Game.screen(11);
		Game.choose(62);
		Game.screen(12);
		Game.key(Game.SOFT_RIGHT);
		Game.screen(11);
		Game.choose(63);
		Game.screen(29);
		Game.key(Game.SOFT_RIGHT);
		Game.screen(11);
		Game.choose(76);
		Game.screen(14);
		// the phone takes the screen and gives it back
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(300);
		MIDletBridge.getMIDletAccess().startApp();
		Game.screen(11);
		Game.choose(55);
		Game.closeDialog(true);
		Game.screen(6);
	}

	@Test
	public void deathContinuesWithOneLifeLessThenGameOver() throws Exception {
		Game.toLevel(0);
		int start = x();
		die();
		// The continue screen still shows 3 lives; one is taken only when play goes on.
		assertEquals(3, Game.num("Ship.lives"));
		Game.key('5');
		Game.screen(14);
		assertEquals(2, Game.num("Ship.lives"));
		assertEquals("back at the start", start, x());
		Game.set("Ship.lives", 0);
		die();
		// With no lives left, 5 leaves the game on the game-over screen (16).
		Game.key('5'); // no continue
		assertEquals(16, Game.num("currentScreen"));
		Game.key(Game.SOFT_RIGHT);
		Game.screen(6);
	}

	/** Walks the ship, at 1 hp, into the second enemy and waits for the continue screen. */
	private static void die() throws Exception {
		Game.set(ship(), "hp", 1);
		Game.press(Game.RIGHT);
		Game.screen(15);
		Game.release(Game.RIGHT);
		Game.screen(16);
	}

	@Test
	public void levelEndShowsTheSummaryThenTheNextLevelAndSavesProgress() throws Exception {
		Game.toLevel(0);
		// posX is set in 8.8, as everywhere else.
		Game.set(ship(), "posX", 1150 << 8); // past the enemies
		Game.press(Game.RIGHT);
		Game.screen(19);
		Game.release(Game.RIGHT);
		int[] scores = (int[]) Game.get("summaryScores");
		assertTrue("time bonus for a quick level", scores[1] > 0);
		Game.key('5');
		Game.screen(14);
		assertEquals(1, Game.num("level"));
		// Record byte 7 holds the highest level reached.
		assertEquals("progress saved", 1, Game.record()[7]);
	}

	@Test
	public void deathAfterTheCheckpointContinuesFromIt() throws Exception {
		Game.toLevel(0);
		Game.set(ship(), "posX", 560 << 8); // past the first enemy, before the checkpoint
		Game.press(Game.RIGHT);
		Game.until("the checkpoint", () -> Game.num("Ship.checkpoint") == 1);
		int x = x();
		Game.set(ship(), "hp", 1); // and on into the second enemy
		Game.screen(15);
		Game.release(Game.RIGHT);
		Game.screen(16);
		Game.key('5');
		Game.screen(14);
		// The ship must come back within 20 px of where the checkpoint was taken.
		assertTrue("back at the checkpoint", Math.abs(x() - x) < 20);
	}

	@Test
	public void bonusMakesThePowerShotThrowADecoyThatHurts() throws Exception {
		Game.toLevel(0);
		Game.press(Game.RIGHT);
		Game.until("the bonus", () -> Game.num("Ship.bonus") == 1);
		Object enemy = find(4);
		// Firing starts only once the enemy is less than 40 px ahead.
		Game.until("the enemy ahead", () -> Game.num(enemy, "posX") - Game.num(ship(), "posX") < 40 << 8);
		Game.release(Game.RIGHT);
		int hp = Game.num(enemy, "hp");
		Game.press('5');
		Game.until("a decoy", () -> Game.get("Ship.decoy") != null);
		assertEquals("spent", 0, Game.num("Ship.bonus"));
		Game.until("the decoy to hurt", () -> Game.num(enemy, "hp") < hp);
		Game.release('5');
	}

	@Test
	public void raceShieldChargeIsCollectedThenRaisedWith5() throws Exception {
		Game.toLevel(1);
		Object rocket = Game.get("raceRocket");
		int[] charges = (int[]) Game.get(rocket, "counters");
		// counters[1] holds the shield charges and counters[3] the shield time.
		Game.until("a shield charge", () -> charges[1] == 1);
		Game.key('5');
		assertEquals("spent", 0, charges[1]);
		assertTrue("shield up", charges[3] > 0);
	}

	@Test
	public void cheatOnTheMenuOpensAllLevelsAndInPlayEndsTheLastOneIntoTheCredits() throws Exception {
		Game.toMenu(Game.save(0));
		// The same key sequence opens all levels on the menu and ends the level in play.
		for (char c : "0717".toCharArray())
			Game.key(c);
		Game.closeDialog(false); // the "cheat on" message box
		assertTrue(Game.bool("isDemo"));
		Game.choose(74);
		Game.screen(21);
		assertEquals("all levels", 10, Game.num("slotCount"));
		// Nine moves down from level 0 reach the last of the ten slots, level 9.
		for (int i = 0; i < 9; i++)
			Game.key(Game.DOWN);
		Game.key('5');
		Game.screen(14);
		assertEquals(9, Game.num("level"));
		for (char c : "0717".toCharArray())
			Game.key(c);
		Game.screen(19);
		Game.dialog(); // the box again, over the summary, which reads no answer (closeDialog waits for one)
		Game.key('5');
		Game.until("the box to close", () -> !Game.bool("messageBoxOpen"));
		Game.key('5');
		Game.screen(18);
	}
}
