/*
 * Checks the game's rules by hosting it from the shipped page through AppletViewer, doing the
 * setup that run() does, and then calling its private drawOffScreen once per frame, so each test
 * controls time exactly. open() builds a fresh game for every test, and close() disposes its
 * window. Recording clips replace the three sounds so tests can check whether the game played,
 * looped or stopped them. play() and caught() bring the game into a known state, and pixels() and
 * drawn() read back painted images.
 */
import static org.junit.Assert.*;

import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Hosts the game from the page that ships, through the host stand-in, and steps it frame by
 * frame as run() would, without starting its thread. Level 1 of the page: player start at
 * (144,224) with a dot to its left at (128,224), ghost entrance at (144,128), power dot at (16,16),
 * a tunnel along row 9 (y=144).
 */
public class CPacTest {
	/**
	 * Resolved against the working directory, so the page must already have been copied into
	 * target/classes.
	 */
	static final Path PAGE = Paths.get("target/classes/CPac.html");
	/**
	 * Grid index of the dot left of the start, row-major with 19 columns: row 14 (y=224), column 8
	 * (x=128), so 14*19+8 = 274.
	 */
	static final int START_X = 144, START_Y = 224, DOT_LEFT = 14*19+8;

	/** Records the last call made on a sound. */
	static class Sound implements AudioClip {
		String last = "";
		public void play() { last = "play"; }
		public void loop() { last = "loop"; }
		public void stop() { last = "stop"; }
	}

	CPac game;
	/**
	 * Separate instances let a test tell which of the three sounds the game used.
	 */
	Sound dotSnd = new Sound(), ghostSnd = new Sound(), scaringSnd = new Sound();

	@Before
	public void open() throws Exception {
		game = host(PAGE);
	}

	@After
	public void close() {
		((Frame) game.getParent()).dispose();
	}

	CPac host(Path page) throws Exception {
		// show() calls neither init() nor start(), so no game thread runs and frames advance only
		// through step().
		CPac g = (CPac) AppletViewer.show(page.toString());
		// what run() does before its frame loop
		g.createGame();
		g.newGame();
		g.newLevel();
		g.mStatus = CPac.INTRO;
		// Set after the setup calls, so these recording clips are the ones in place when frames
		// run.
		g.mEatingDotSnd = dotSnd;
		g.mEatingGhostSnd = ghostSnd;
		g.mScaringSnd = scaringSnd;
		return g;
	}

	void step(int frames) throws Exception {
		// drawOffScreen is private and is reached by reflection; each invoke is one frame.
		Method draw = CPac.class.getDeclaredMethod("drawOffScreen");
		draw.setAccessible(true);
		for (int i=0; i<frames; i++) draw.invoke(game);
	}

	/** Starts a game with a click and waits out the level banner. */
	void play() throws Exception {
		game.mouseDown(null, 0, 0);
		// The banner lasts 31 frames: after 30 the game is still STARTINGLEVEL, and the 31st turns
		// it to PLAYING.
		step(31);
		assertEquals(CPac.PLAYING, game.mStatus);
	}

	void key(int key) {
		game.keyDown(new Event(game, Event.KEY_PRESS, null), key);
	}

	/** Lets ghost 0 out of the cage and puts it on the player as a hunting ghost. */
	void caught() throws Exception {
		// One frame lets ghost 0 out of the cage; the second frame, with the ghost moved onto the
		// player's top-left corner, finds the collision.
		step(1);
		game.mGhost[0].mXPos = game.mPlayerLeftX;
		game.mGhost[0].mYPos = game.mPlayerTopY;
		step(1);
		assertEquals(CPac.DYING, game.mStatus);
	}

	static int[] pixels(Image image, int x, int y, int w, int h) throws Exception {
		int[] pix = new int[w*h];
		// With scansize w the pixels come back row by row, and grabPixels() waits until the image
		// has been read.
		new PixelGrabber(image, x, y, w, h, pix, 0, w).grabPixels();
		return pix;
	}

	static boolean drawn(int[] pix) {
		// Any pixel other than opaque black counts as drawn, transparent ones included.
		for (int p : pix) if (p!=0xff000000) return true;
		return false;
	}

	@Test
	public void startShowsTheTitleScreenAndTheGhostsLeaveTheCageOneAfterAnother() throws Exception {
		assertEquals(1, game.mLevel);
		assertEquals(180, game.mNumOfDots);
		step(1);
		int title = pixels(game.mOffScrImage, 152, 175, 1, 1)[0];
		assertEquals(0xffc86400, title);
		assertEquals(CGhost.ALIVE, game.mGhost[0].mStatus);
		assertEquals(CGhost.ONCAGE, game.mGhost[1].mStatus);
		// Together with the first frame this makes 100, after which ghost 1 has left the cage.
		step(99);
		assertEquals(CGhost.ALIVE, game.mGhost[1].mStatus);
		step(10);
		assertEquals(CPac.INTRO, game.mStatus);
		for (int i=0; i<2; i++) {
			CGhost ghost = game.mGhost[i];
			// Neither ghost is still on the entrance tile, so both have moved on.
			assertFalse(ghost.mXPos==game.mGhostEntranceLeftX && ghost.mYPos==game.mGhostEntranceTopY);
		}
	}

	@Test
	public void aClickOrAnyKeyStartsAGameAtLevelOne() throws Exception {
		key('x');
		assertEquals(CPac.STARTINGLEVEL, game.mStatus);

		// Restored to the title with altered values, to show that a click resets score, lives and
		// level.
		game.mStatus = CPac.INTRO;
		game.mScore = 50;
		game.mLives = 1;
		game.mLevel = 4;
		game.mouseDown(null, 0, 0);
		assertEquals(0, game.mScore);
		assertEquals(3, game.mLives);
		assertEquals(1, game.mLevel);
		step(30);
		assertEquals(CPac.STARTINGLEVEL, game.mStatus);
		step(1);
		assertEquals(CPac.PLAYING, game.mStatus);
	}

	@Test
	public void arrowKeysAndIJKLInEitherCaseSteer() throws Exception {
		play();
		int[] keys = {Event.LEFT, 'j', 'J', Event.RIGHT, 'l', 'L', Event.UP, 'i', 'I', Event.DOWN, 'k', 'K'};
		for (int i=0; i<keys.length; i++) {
			// i/3 groups the keys in threes, e.g. i=4 ('l') gives 1, RIGHT.
			int dir = new int[] {CPac.LEFT, CPac.RIGHT, CPac.UP, CPac.DOWN}[i/3];
			game.mCurrentPlayerDir = CPac.NONE;
			key(keys[i]);
			assertEquals("standing, key " + keys[i], dir, game.mCurrentPlayerDir);
			// The player now has a direction, so a second press sets the queued direction instead.
			game.mNextPlayerDir = CPac.NONE;
			key(keys[i]);
			assertEquals("moving, key " + keys[i], dir, game.mNextPlayerDir);
		}
		game.mCurrentPlayerDir = game.mNextPlayerDir = CPac.NONE;
		// During play an unknown key is refused and changes no direction.
		assertFalse(game.keyDown(new Event(game, Event.KEY_PRESS, null), 'x'));
		assertEquals(CPac.NONE, game.mCurrentPlayerDir);
		assertEquals(CPac.NONE, game.mNextPlayerDir);

		key(Event.RIGHT);
		step(20);
		// From x=144 (column 9) the player moves right until x=208, column 13.
		assertEquals(13*16, game.mPlayerLeftX); // the wall at column 14 stops the player
		assertEquals(START_Y, game.mPlayerTopY);
	}

	@Test
	public void aKeyPressedWhileMovingIsTakenAtTheNextAlignedSpot() throws Exception {
		play();
		key(Event.LEFT);
		step(1);
		key(Event.UP);
		assertEquals(CPac.LEFT, game.mCurrentPlayerDir);
		// At 4 pixels a frame the player goes 144, 140, 136, 132, 128; the queued UP waits until
		// the tile-aligned x=128.
		step(3);
		assertEquals(128, game.mPlayerLeftX);
		assertEquals(START_Y, game.mPlayerTopY);
		step(1);
		// On the next frame the turn is made and y drops by 4 to 220.
		assertEquals(CPac.UP, game.mCurrentPlayerDir);
		assertEquals(128, game.mPlayerLeftX);
		assertEquals(START_Y-4, game.mPlayerTopY);
	}

	@Test
	public void theTunnelWrapsBothWays() throws Exception {
		play();
		// Row 9 is the tunnel; x=0 moving left jumps to x=300.
		game.mPlayerTopY = 144;
		game.mPlayerLeftX = 0;
		game.mCurrentPlayerDir = CPac.LEFT;
		step(1);
		assertEquals(300, game.mPlayerLeftX);

		game.mPlayerLeftX = 288;
		game.mCurrentPlayerDir = CPac.RIGHT;
		step(1);
		// From x=288 moving right the player reappears at -12, then needs three frames of 4 pixels
		// to reach 0.
		assertEquals(-12, game.mPlayerLeftX);
		step(3);
		assertEquals(0, game.mPlayerLeftX);
	}

	@Test
	public void eatingADotScoresTenRemovesItAndPlaysTheSound() throws Exception {
		play();
		// The dot at (128,224) is painted into the background image and is erased from it once
		// eaten.
		assertTrue(drawn(pixels(game.mBgrImage, 128, START_Y, 16, 16)));
		key(Event.LEFT);
		step(5);
		assertEquals(10, game.mScore);
		assertEquals(179, game.mNumOfDots);
		assertEquals(CDot.DEAD, game.mDots[DOT_LEFT].mStatus);
		assertFalse(drawn(pixels(game.mBgrImage, 128, START_Y, 16, 16)));
		assertEquals("play", dotSnd.last);
	}

	@Test
	public void aPowerDotScaresTheGhostsFor200Frames() throws Exception {
		play();
		// One frame first lets ghost 0 out; ghost 1, still caged, is not scared.
		step(1);
		game.mPlayerLeftX = game.mPlayerTopY = 16;
		step(1);
		assertEquals(CPac.SCARING, game.mStatus);
		assertEquals(10, game.mScore);
		assertEquals(CGhost.SCARED, game.mGhost[0].mStatus);
		assertEquals(CGhost.ONCAGE, game.mGhost[1].mStatus);
		assertEquals("loop", scaringSnd.last);

		// Puts the timer two frames before the end: one more frame keeps SCARING and the next
		// returns to PLAYING.
		game.mStatusTime = 198;
		step(1);
		assertEquals(CPac.SCARING, game.mStatus);
		step(1);
		assertEquals(CPac.PLAYING, game.mStatus);
		assertEquals(CGhost.ALIVE, game.mGhost[0].mStatus);
		assertEquals("stop", scaringSnd.last);
	}

	@Test
	public void aScaredGhostIsEatenForAHundredAndLeavesTheCageAgain() throws Exception {
		play();
		// Only ghost 0 takes part, so no other ghost can reach the player.
		game.mNumGhosts = 1;
		step(1);
		CGhost ghost = game.mGhost[0];
		ghost.startScaring();
		ghost.mXPos = START_X;
		ghost.mYPos = START_Y;
		step(1);
		assertEquals(100, game.mScore);
		assertEquals(CGhost.TOCAGE, ghost.mStatus);
		assertEquals("play", ghostSnd.last);
		// Up to 200 frames for the ghost to travel back; the loop stops once it is ALIVE again.
		for (int i=0; i<200 && ghost.mStatus!=CGhost.ALIVE; i++) step(1);
		assertEquals(CGhost.ALIVE, ghost.mStatus);
		assertEquals(game.mGhostEntranceLeftX, ghost.mXPos);
		assertEquals(game.mGhostEntranceTopY, ghost.mYPos);
		// Two frames after reappearing on the entrance it has moved up, out of the cage.
		step(2);
		assertTrue(ghost.mYPos < game.mGhostEntranceTopY);
	}

	@Test
	public void ghostsInOrGoingToTheCagePassThroughThePlayer() throws Exception {
		play();
		// Both ghosts share the player's tile, one in the cage state and one going to the cage,
		// and neither collision counts.
		game.mGhost[0].put(START_X, START_Y, 1000);
		game.mGhost[1].mXPos = START_X;
		game.mGhost[1].mYPos = START_Y;
		game.mGhost[1].mStatus = CGhost.TOCAGE;
		step(1);
		assertEquals(CPac.PLAYING, game.mStatus);
		assertEquals(0, game.mScore);
	}

	@Test
	public void aHuntingGhostTakesALifeAndEatenDotsStayEaten() throws Exception {
		play();
		key(Event.LEFT);
		step(5);
		caught();
		assertEquals(CPac.DEAD, game.mCurrentPlayerDir);
		// The lost life is counted only on the 21st frame of dying.
		step(20);
		assertEquals(3, game.mLives);
		step(1);
		assertEquals(2, game.mLives);
		assertEquals(CPac.STARTINGLEVEL, game.mStatus);
		assertEquals(START_X, game.mPlayerLeftX);
		assertEquals(START_Y, game.mPlayerTopY);
		assertEquals(game.mGhostEntranceTopY, game.mGhost[0].mYPos);
		assertEquals(CGhost.ONCAGE, game.mGhost[0].mStatus);
		assertEquals(CDot.DEAD, game.mDots[DOT_LEFT].mStatus);
		assertEquals(179, game.mNumOfDots);
	}

	@Test
	public void theLastLifeEndsInGameOverAndTheTitleReturns() throws Exception {
		play();
		game.mLives = 1;
		caught();
		// The 21 dying frames end in GAMEOVER, which lasts 101 frames before the title returns
		// with level 1.
		step(21);
		assertEquals(CPac.GAMEOVER, game.mStatus);
		assertEquals("stop", scaringSnd.last);
		step(100);
		assertEquals(CPac.GAMEOVER, game.mStatus);
		step(1);
		assertEquals(CPac.INTRO, game.mStatus);
		assertEquals(1, game.mLevel);
	}

	@Test
	public void eatingTheLastDotStartsTheNextLevel() throws Exception {
		play();
		// With the count at 1, the dot to the left is the last one; level 2 brings 3 ghosts and a
		// full 180 dots.
		game.mNumOfDots = 1;
		key(Event.LEFT);
		step(5);
		assertEquals(2, game.mLevel);
		assertEquals(CPac.STARTINGLEVEL, game.mStatus);
		assertEquals(3, game.mNumGhosts);
		assertEquals(180, game.mNumOfDots);
	}

	@Test
	public void playGoesBackToLevelOneAfterLevelSeven() {
		game.mLevel = 7;
		game.newLevel();
		assertEquals(1, game.mLevel);
		// Level 1 has 2 ghosts, one fewer than level 2.
		assertEquals(2, game.mNumGhosts);
	}

	@Test
	public void nInEitherCaseSkipsALevel() throws Exception {
		play();
		key('N');
		assertEquals(2, game.mLevel);
		step(31);
		key('n');
		assertEquals(3, game.mLevel);
		assertEquals(4, game.mNumGhosts);
	}

	@Test
	public void eachLevelComesFromItsPageParameter() {
		// Level i (from 0) has i+2 ghosts on a 19x20 grid of 380 cells. Index 20 is row 1, column
		// 1, the power dot at (16,16); 8*19+9 is the entrance at (144,128); row 9, column 0 is the
		// tunnel's left end; 14*19+9 is the player start at (144,224).
		for (int i=0; i<7; i++) {
			CLevelData level = game.mLevels[i];
			assertEquals(i+2, level.mNumGhosts);
			assertEquals(19*20, level.mData.length);
			assertEquals(5, level.mData[0]);
			assertEquals(2, level.mData[19+1]);
			assertEquals(4, level.mData[8*19+9]);
			assertEquals(0, level.mData[9*19]);
			assertEquals(3, level.mData[14*19+9]);
			assertEquals(5, level.mData[19*20-1]);
		}
	}

	@Test
	public void theBoardChoosesWallPiecesFromTheNeighboursAndPlacesTheMarkers() {
		// Each entry is row, column and expected piece, found at row*19+column.
		int[][] pieces = {
			{0, 0, CPac.NW}, {0, 18, CPac.NE}, {19, 0, CPac.SW}, {19, 18, CPac.SE},
			{0, 9, CPac.NT}, {0, 5, CPac.H}, {2, 2, CPac.HL}, {2, 3, CPac.HR},
			{1, 9, CPac.V}, {2, 9, CPac.VB}, {7, 1, CPac.CE}, {7, 0, CPac.WT}, {9, 0, CPac.O},
		};
		for (int[] p : pieces) assertEquals("row " + p[0] + " column " + p[1], p[2], game.mGrid[p[0]*19+p[1]]);
		assertEquals(CPac.C, game.mGrid[8*19+9]); // the entrance is a wall for the player
		assertEquals(9, game.mGhostEntranceXTile);
		assertEquals(8, game.mGhostEntranceYTile);
		assertEquals(CDot.DEAD, game.mDots[8*19+9].mStatus);
		assertEquals(CDot.POWER, game.mDots[19+1].mType);

		// A grid with only three wall cells and the player start (code 3) at row 3, column 3,
		// which puts the player at 3*16 = 48 on both axes.
		int[] lone = new int[19*20];
		lone[5*19+5] = CPac.C;
		lone[10*19+5] = CPac.C;
		lone[11*19+5] = CPac.C;
		lone[3*19+3] = 3;
		game.buildGrid(lone);
		// A wall with no wall neighbours becomes CB, and the upper of two stacked walls becomes
		// VT.
		assertEquals(CPac.CB, game.mGrid[5*19+5]);
		assertEquals(CPac.VT, game.mGrid[10*19+5]);
		assertEquals(48, game.mPlayerInitialLeftX);
		assertEquals(48, game.mPlayerInitialTopY);
		// Every cell but the three walls and the start cell gets a dot: 380-4 = 376.
		assertEquals(19*20-4, game.mNumOfDots);
		assertEquals(CDot.DEAD, game.mDots[3*19+3].mStatus);
	}

	@Test
	public void color256DrawsThePlayerInFlatYellow() throws Exception {
		boolean shaded = false;
		for (int p : pixels(game.mPlayerImage[CPac.RIGHT][0], 0, 0, 16, 16)) shaded |= p!=0 && p!=0xffffff00;
		assertTrue(shaded);

		Path page = PAGE.resolveSibling("CPac256.html");
		// Adds color=256 right after the opening applet tag, in a page beside the original so the
		// code base stays the same.
		Files.writeString(page, Files.readString(PAGE).replaceFirst("(<applet[^>]*>)", "$1\n<param name=\"color\" value=\"256\">"));
		close();
		// The first window is disposed before the new game replaces it, and the changed page is
		// deleted even if hosting fails.
		try {
			game = host(page);
		} finally {
			Files.delete(page);
		}
		for (int p : pixels(game.mPlayerImage[CPac.RIGHT][0], 0, 0, 16, 16)) assertTrue(p==0 || p==0xffffff00);
	}

	@Test
	public void theHostGetsTheAppletInfoAndStopsSoundAndThread() throws Exception {
		assertNotNull(game.getAppletInfo());
		// Stopping with no thread running still stops the scaring sound.
		game.stop();
		assertEquals("stop", scaringSnd.last);
		game.start();
		Thread thread = game.mThread;
		game.stop();
		// Waits at most five seconds for the game thread to end.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNull(game.mThread);

		// stopped while its game thread is still loading, before the sounds are there
		CPac early = (CPac) AppletViewer.show(PAGE.toString());
		early.start();
		early.stop();
		((Frame) early.getParent()).dispose();
	}

	@Test
	public void shiftTileColorsOrsTheMaskLeavingBlackAndTransparentPixels() throws Exception {
		int[] pix = {0xff000000, 0x00000000, 0xff102030};
		Image image = game.createImage(new MemoryImageSource(3, 1, pix, 0, 3));
		// The mask is ORed into opaque colour pixels: 0xff102030 | 0x00300001 = 0xff302031.
		Image shifted = game.shiftTileColors(image, 0x00300001);
		assertArrayEquals(new int[] {0xff000000, 0x00000000, 0xff302031}, pixels(shifted, 0, 0, 3, 1));
	}
}
