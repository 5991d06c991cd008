/*
 * Runs a maze-chase game as an applet whose own thread, in run(), loads all assets once through
 * createGame, sets up a game and level, and then loops, calling drawOffScreen and repaint about
 * every 55 ms. drawOffScreen is both the game tick and the renderer: it moves the player, eats
 * dots, checks ghost collisions, advances the mStatus state machine and paints into an off-screen
 * image, which update copies to the screen. keyDown and mouseDown run on the event thread and only
 * set directions or start a game, and they synchronize with drawOffScreen. Each level is turned by
 * buildGrid into mGrid tile codes and dots, and predrawBoard then renders it once into mBgrImage.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class CPac extends Applet implements Runnable {
	static final boolean DEBUG=false;
	
	Thread mThread;

	int mAppletWidth, mAppletHeight;

	Image mOffScrImage;
	Graphics mOffScrGraphics;
	/**
	 * True while drawOffScreen is filling the off-screen image, so that update does not copy a
	 * half-drawn frame.
	 */
	boolean mStillDrawingOffScreen;

	/**
	 * O is the open-floor code in mGrid; in raw level data 0 also means open floor with a regular
	 * dot.
	 */
	final static int O=0;
	/**
	 * Wall tile codes 1 to 17 index mTileImages; buildGrid picks one for each wall cell from its
	 * four neighbours. Raw level data uses a different scheme, where 5 (C) is a wall and 2, 3 and
	 * 4 are special open cells.
	 */
	final static int NW=1,  NT=2,  NE=3,  WT=4,      C=5,
					 ET=6,  SW=7,  ST=8,  SE=9,      H=10, HL=11,  HR=12,
					 V=13,  VT=14, VB=15, CE=16, CB=17,
				     POWERDOT=18,
				     PLAYERSTARTPOS=19, GHOSTENTRANCE=20;
	/**
	 * Sizes mTileImages so that codes 0 to 17 fit; POWERDOT and the codes above it are not tile
	 * indices.
	 */
	final static int NUMOFTILES=18;
	Image mBgrImage;
	Graphics mBgrGraphics;
	Image[] mTileImages;
	/**
	 * Indexed [direction][frame]: rows LEFT to DEAD (0 to 5) and frames 0 to mEndPlayerFrame.
	 */
	Image[][] mPlayerImage;
	int mCurrentPlayerDir, mNextPlayerDir;
	int mEndPlayerFrame, mCurrentPlayerFrame;

	/**
	 * The edge and tile values are recomputed from mPlayerLeftX and mPlayerTopY at the start of
	 * every playing tick, before the move methods read them.
	 */
	int mPlayerLeftX, mPlayerTopY, // where player is relative to playing grid's coordinate
		mPlayerRightX,
		mPlayerBotY,
		mPlayerWidth, mPlayerHeight,
		mPlayerLeftXTile, mPlayerTopYTile;

	int mPlayerInitialLeftX, mPlayerInitialTopY,
		mPlayerInitialXTile, mPlayerInitialYTile;

	int mPlayerSpeed;

	/**
	 * These direction values also select the row of mPlayerImage: NONE shows a closed disc and
	 * DEAD the dying animation.
	 */
	final static int LEFT=0, RIGHT=1, UP=2, DOWN=3, NONE=4, DEAD=5; 
	/**
	 * mStatusTime counts ticks in the current status; the limits are 200 for SCARING, 20 for
	 * DYING, 30 for STARTINGLEVEL and 100 for GAMEOVER.
	 */
	int mStatus, mStatusTime;
	final static int PLAYING=1, SCARING=2, LOADING=3, INTRO=4, STARTINGLEVEL=5,
					 DYING=6, GAMEOVER=7;
	static Font mSmallFont = new Font("Roman", Font.BOLD, 12);
	static int mSmallFontHeight;
	static Font mLargeFont = new Font("Arial",Font.BOLD, 30);
	static int mLargeFontHeight;
	int mScore, mLevel, mLives;

	/**
	 * Row-major, so a cell's index is row*mGridWidth+column; mDots uses the same index.
	 */
	int[] mGrid;
	int mGridWidth, mGridWidthPixel, mGridHeight, mGridHeightPixel, mGridLenPixel;
	/**
	 * The shift is fixed at 4, so the pixel-to-tile conversions agree with mGridLenPixel only when
	 * the tile images are 16 pixels wide; the mask is mGridLenPixel-1 and yields the offset inside
	 * a tile.
	 */
	int mGridLenPixelShiftValue, mGridLenPixelModValue;

	CLevelData[] mLevels;
	int mNumLevels;

	int mTopGridMargin, mLeftGridMargin, mRightGridMargin, mBotGridMargin;

	long mSleepAmount;
	boolean mLoaded;
	/**
	 * Set from the "color" applet parameter "256"; when true, renderPac keeps one flat yellow
	 * instead of shaded rings.
	 */
	boolean m256Colors;

	CDot[] mDots;
	/**
	 * Counts dots still uneaten; reaching zero starts the next level.
	 */
	int mNumOfDots;

	/**
	 * Number of ghosts active this level; it is taken from level data and must not exceed the 15
	 * allocated in mGhost.
	 */
	int mNumGhosts;
	CGhost[] mGhost;
	int mGhostEntranceLeftX, mGhostEntranceTopY,
	    mGhostEntranceXTile, mGhostEntranceYTile;

	AudioClip mScaringSnd, mEatingGhostSnd, mEatingDotSnd;

	static Image mTitleImage;

	/**
	 * Looks at the tile holding the player's bottom edge. Against a wall, the player may move only
	 * while that edge is at least one step inside the tile, so it stops flush with the wall: a
	 * bottom edge at 32 gives 32&15=0, so there is no move. In open floor the move needs
	 * horizontal alignment with a column, which restricts turns to tile boundaries. The result
	 * tells drawOffScreen whether the move happened.
	 */
	boolean moveDown() {
		int columnNo=mPlayerLeftXTile;
		int rowNo=mPlayerBotY>>mGridLenPixelShiftValue;

		if (mGrid[rowNo*mGridWidth+columnNo]!=O) { // hits wall
			if ((mPlayerBotY&mGridLenPixelModValue)>=mPlayerSpeed) {
				mPlayerTopY+=mPlayerSpeed;
				mCurrentPlayerDir=DOWN;
				return true;
			} else
				return false;
		} else { // open area
			if ((mPlayerLeftX&mGridLenPixelModValue)==0) {				
				mPlayerTopY+=mPlayerSpeed;		// down
				mCurrentPlayerDir=DOWN;
				return true;
			} else
				return false;
		}
	}

	/**
	 * Checks the row above the player's tile. When the player is mid-tile (top 36 against a wall
	 * above row 2), 36&15=4 is at least speed 4, so it finishes the step to 32; when aligned, the
	 * offset is 0 and the move is refused.
	 */
	boolean moveUp() {
		int columnNo=mPlayerLeftXTile;
		int rowNo=mPlayerTopYTile-1;

		if (mGrid[rowNo*mGridWidth+columnNo]!=O) { // hits wall
			if ((mPlayerTopY&mGridLenPixelModValue)>=mPlayerSpeed) {
				mPlayerTopY-=mPlayerSpeed;
				mCurrentPlayerDir=UP;
				return true;
			} else
				return false;
		} else { // open area
			if ((mPlayerLeftX&mGridLenPixelModValue)==0) {
				mPlayerTopY-=mPlayerSpeed;		// up
				mCurrentPlayerDir=UP;
				return true;
			} else
				return false;
		}
	}

	/**
	 * Same rule as moveUp, horizontally. Near the left edge with no column to the left, the player
	 * wraps instead: with 19 tiles of 16 pixels and speed 4, x=2 becomes 304-4=300.
	 */
	boolean moveLeft() {
		int columnNo=mPlayerLeftXTile-1;
		int rowNo=mPlayerTopYTile;

		// wrap around to the right edge
		if ((columnNo<0) && (mPlayerLeftX<mPlayerSpeed)) {
			mPlayerLeftX = mGridWidthPixel-mPlayerSpeed;
			mCurrentPlayerDir=LEFT;
			return true;
		}

		if (mGrid[rowNo*mGridWidth+columnNo]!=O) { // hits wall
			if ((mPlayerLeftX&mGridLenPixelModValue)>=mPlayerSpeed) {
				mPlayerLeftX-=mPlayerSpeed;
				mCurrentPlayerDir=LEFT;
				return true;
			} else
				return false;
		} else { // open area
			if ((mPlayerTopY&mGridLenPixelModValue)==0) {
				mPlayerLeftX-=mPlayerSpeed;		// left
				mCurrentPlayerDir=LEFT;
				return true;
			} else
				return false;
		}
	}

	/**
	 * The column is taken from the right edge. Once that edge reaches the grid width, the player
	 * reappears at -(16-4)=-12, partly visible on the left, and keeps moving right from there.
	 */
	boolean moveRight() {
		int columnNo=mPlayerRightX>>mGridLenPixelShiftValue;
		int rowNo=mPlayerTopYTile;

		// wrap around to the left edge
		if ((columnNo>=mGridWidth) && (mPlayerRightX>=mGridWidthPixel)) {
			mPlayerLeftX = -(mPlayerWidth-mPlayerSpeed);
			mCurrentPlayerDir=RIGHT;
			return true;
		}

		if (mGrid[rowNo*mGridWidth+columnNo]!=O) { // hits wall
			if ((mPlayerRightX&mGridLenPixelModValue)>=mPlayerSpeed) {
				mPlayerLeftX+=mPlayerSpeed;
				mCurrentPlayerDir=RIGHT;
				return true;
			} else
				return false;
		} else { // open area
			if ((mPlayerTopY&mGridLenPixelModValue)==0) {
				mPlayerLeftX+=mPlayerSpeed;		// right
				mCurrentPlayerDir=RIGHT;
				return true;
			} else
				return false;
		}
	}

	/**
	 * Only one game thread is created; run replaces LOADING with INTRO once loading finishes.
	 */
	public void start() {
		if (mThread==null) {
			mThread = new Thread(this);
			mThread.start();
		}
		mStatus = LOADING;
	}

	public void stop() {
		// The game thread loads the sounds, so a stop during loading comes before they exist.
		if (mScaringSnd!=null) mScaringSnd.stop();
		if (mThread!=null) {
			if (mThread.isAlive())
				mThread.stop();
			// Clearing the reference lets a later start() launch a new thread, and createGame then
			// returns at once because mLoaded is already set.
			mThread=null;
		}
	}

	/**
	 * Loads everything once, guarded by mLoaded. The order matters: the tiles are loaded before
	 * their width defines mGridLenPixel, the off-screen images exist before CDot and CGhost
	 * receive mOffScrGraphics, and the player frames are drawn before their size is read.
	 */
	public void createGame() {
		if (mLoaded) return;

		mAppletWidth = size().width;
		mAppletHeight = size().height;
		mStatus = LOADING;

		m256Colors = false;
		String args = getParameter("color");
		if (args != null) {
			if (args.equals("256")) {
			m256Colors = true;
			}
		}


		mTitleImage = loadImage("title.gif");
		mTileImages = new Image[NUMOFTILES];
		mTileImages[NW] = loadImage("nw.gif");
		mTileImages[NT] = loadImage("nt.gif");

		mTileImages[NE] = loadImage("ne.gif");
		mTileImages[WT] = loadImage("wt.gif");
		mTileImages[C] = loadImage("c.gif");
		mTileImages[ET] = loadImage("et.gif");
		mTileImages[SW] = loadImage("sw.gif");
		mTileImages[ST] = loadImage("st.gif");
		mTileImages[SE] = loadImage("se.gif");

		mTileImages[H] = loadImage("h.gif");
		mTileImages[HL] = loadImage("hl.gif");
		mTileImages[HR] = loadImage("hr.gif");
		mTileImages[V] = loadImage("v.gif");
		mTileImages[VT] = loadImage("vt.gif");
		mTileImages[VB] = loadImage("vb.gif");

		mTileImages[O] = loadImage("o.gif");

		mTileImages[CB] = loadImage("cb.gif");
		mTileImages[CE] = loadImage("ce.gif");
	

		mGridWidth = 19;
		mGridHeight = 20;

		 // Every pixel dimension below scales from the width of the open-floor tile.
		 mGridLenPixel = mTileImages[O].getWidth(null);
		 
		// faster way to compute product:
		// instead of multiplying tilePosX with mPlayerWidth,
		// we shift tilePosX by this value
		 mGridLenPixelShiftValue = 4;
		 // For 16-pixel tiles the mask is 15, so x&15==0 means x lies on a tile boundary.
		 mGridLenPixelModValue = mGridLenPixel-1;
		 mGridWidthPixel = mGridLenPixel * mGridWidth;
		 mGridHeightPixel = mGridLenPixel * mGridHeight ;

		mOffScrImage = createImage(mAppletWidth, mAppletHeight);
		mOffScrGraphics = mOffScrImage.getGraphics();

		mBgrImage = createImage(mGridWidthPixel,mGridHeightPixel);
		 mBgrGraphics = mBgrImage.getGraphics();

		// Centres the grid horizontally; an applet 400 wide with a 304-pixel grid gives a margin
		// of 48.
		mLeftGridMargin = (mAppletWidth-mGridWidthPixel)/2;
		mRightGridMargin = mLeftGridMargin + mGridWidthPixel;

		mTopGridMargin = 0; 
		// The strip 10 pixels below the grid holds the life icons and the score.
		mBotGridMargin = mTopGridMargin + mGridHeightPixel+10;

		// One dot object per grid cell, so walls also own a dot, which buildGrid hides.
		mDots = new CDot[mGridWidth*mGridHeight];
		for (int i=0; i<(mGridWidth*mGridHeight); i++) {
			mDots[i] = new CDot();
		}
		CDot.setupStatic(mGridLenPixel,mGridLenPixel, this,mOffScrGraphics);

		mGrid = new int[mGridWidth*mGridHeight];
		
		mEndPlayerFrame = 5;
		mPlayerImage = new Image[6][mEndPlayerFrame+1];
		predrawPlayer();


		mPlayerWidth = mPlayerImage[0][0].getWidth(null);
		mPlayerHeight = mPlayerImage[0][0].getHeight(null);
	
		// A quarter tile (4 pixels for 16). The tile side must be a multiple of the speed, or
		// positions never land exactly on the boundaries that the &mask==0 checks wait for.
		mPlayerSpeed = mGridLenPixel/4;

		CGhost.setupStatic(mGridLenPixel,mGridLenPixel, this,
						   mGrid, mGridWidth, mGridHeight,
						   mGridWidthPixel, mGridHeightPixel,
						   mGridLenPixel,
						   mGridLenPixelShiftValue,
						   mGridLenPixelModValue,
						   mOffScrGraphics);

		mNumGhosts = 15;
		mGhost = new CGhost[mNumGhosts];
		for (int i=0; i<mNumGhosts; i++) {
		  mGhost[i] = new CGhost();
		}

		mOffScrGraphics.setFont(mSmallFont);
		mSmallFontHeight = mOffScrGraphics.getFontMetrics().getHeight();
		mOffScrGraphics.setFont(mLargeFont);
		mLargeFontHeight = mOffScrGraphics.getFontMetrics().getHeight();

		mEatingDotSnd = getAudioClip(getCodeBase(), "eatdot.au");
		mEatingGhostSnd = getAudioClip(getCodeBase(), "eatghost.au");
		mScaringSnd = getAudioClip(getCodeBase(), "scaring.au");
		mEatingDotSnd.play();
		mEatingGhostSnd.play();
		mScaringSnd.play();

		mNumLevels = 7;
		mLevels = new CLevelData[mNumLevels];
		for (int i=0; i<mNumLevels; i++) {
		  // Levels come from applet parameters level1 to level7, passed unchanged to CLevelData.
		  String s = getParameter("level"+(i+1));
		  mLevels[i] = new CLevelData(s, this);
		}

		mLoaded = true;

	}

	public CPac() {
	
	}

	/**
	 * While playing, the arrow keys or j, l, k and i steer. A stationary player takes the
	 * direction at once; otherwise it is stored as mNextPlayerDir, which drawOffScreen tries at
	 * the next tile-aligned position. n skips to the next level, and in INTRO any key starts a
	 * game.
	 */
	public synchronized boolean keyDown(Event e, int keyCode) {
		if ((mStatus==PLAYING) ||
			(mStatus==SCARING)) {
			switch(keyCode) {
				case Event.LEFT:
				case Event.RIGHT:
				case Event.UP:
				case Event.DOWN:
				case 'j':
				case 'J':
				case 'l':
				case 'L':
				case 'k':
				case 'K':
				case 'i':
				case 'I':
					if (mCurrentPlayerDir==NONE) {
					 if ((keyCode=='j') || (keyCode=='J') || (keyCode==Event.LEFT))
				 	    	mCurrentPlayerDir = LEFT;
				 	    if ((keyCode=='l') || (keyCode=='L') || (keyCode==Event.RIGHT))
						    mCurrentPlayerDir = RIGHT;
					    if ((keyCode=='k') || (keyCode=='K') || (keyCode==Event.DOWN))
						    mCurrentPlayerDir = DOWN;
				 	    if ((keyCode=='i') || (keyCode=='I') || (keyCode==Event.UP))
						    mCurrentPlayerDir = UP;
					} else {
			 		    if ((keyCode=='j') || (keyCode=='J') || (keyCode==Event.LEFT))
							mNextPlayerDir = LEFT;
				 	    if ((keyCode=='l') || (keyCode=='L') || (keyCode==Event.RIGHT))
						    mNextPlayerDir = RIGHT;
					else if ((keyCode=='k') || (keyCode=='K') || (keyCode==Event.DOWN))
						    mNextPlayerDir = DOWN;
					else if ((keyCode=='i') || (keyCode=='I') || (keyCode==Event.UP))
					        mNextPlayerDir = UP;
					}

					break;


				case 'N':
				case 'n':
					newLevel();
					return true;

				default:
					return false;
			}
			return true;
		} if (mStatus==INTRO) {
			newGame();
			newLevel();
			return true;
		}
		return false;
	}

	/**
	 * The AWT arc angles run counterclockwise from three o'clock, so start angles 0, 90, -90 and
	 * -180 centre the mouth to the right, up, down and left.
	 */
	public void predrawPlayer() {
		int radius = mGridLenPixel/2;
		renderPac(-180, LEFT, radius, true, false);
		renderPac(0, RIGHT, radius, true, false);
		renderPac(90, UP, radius, true, false);
		renderPac(-90, DOWN, radius, true, false);
		renderPac(0, NONE, radius, false, false);
		renderPac(0, DEAD, radius, false, true);
	}


	/**
	 * For each frame it draws concentric arcs that shrink by one pixel per ring and grow lighter,
	 * which gives shading. The mouth gap is 20*i degrees centred on the direction, so frame 0 is
	 * closed and frame 5 is 100 degrees open. Dying frames open 60*i degrees around the top,
	 * leaving 60 degrees at frame 5. Afterwards the black background is made transparent.
	 */
	public void renderPac(int angleCropping, int playerDir, int radius, boolean withMouth, boolean dying) {
		Color c;
		int r,g,b;		
		Graphics cGraphics;	
	
		// Opaque black fills the background and is matched exactly later; the ring colours start
		// at red 150, so they never equal it.
		c = new Color(0xff000000);

		// ************************************************** //
		// Render				
		for (int i=0; i<=mEndPlayerFrame; i++) {

			mPlayerImage[playerDir][i] = createImage(mGridLenPixel,mGridLenPixel);
			cGraphics = mPlayerImage[playerDir][i].getGraphics();
			cGraphics.setColor(c);
			cGraphics .fillRect(0,0,mGridLenPixel,mGridLenPixel);
			cGraphics.setColor(Color.yellow);

			r=150;g=100;b=50;
			
			// The colours rise by 15 per ring and are capped at 250: red goes 150, 165, 180 and so
			// on.
			for (int j=0; j<radius; j++) {
				if (m256Colors==false) {
					cGraphics.setColor(new Color(r,g,b));
					r+=15;	if (r>250) r=250;
					g+=15;	if (g>250) g=250;
					b+=15;	if (b>250) b=250;
				}

				if (dying==false) {
					if (withMouth==true)	
						cGraphics.fillArc(j, j, radius*2-j*2, radius*2-j*2, 
										  angleCropping+(10*(i+playerDir*0)), 360-20*(i+playerDir*0));
					else
						cGraphics.fillOval(j , j, radius*2-j*2, radius*2-j*2);
				} else {
					cGraphics.fillArc(j, j, radius*2-j*2, radius*2-j*2, 
									  90+(30*i), 360-60*i);
				}
			}
		}

		// ************************************************** //
		// Apply transparancy property of black (becomes transparent)		
		int size = mGridLenPixel*mGridLenPixel;
		int[] pix;
		
		for (int i=0; i<=mEndPlayerFrame; i++) {

			pix = new int[size];

			PixelGrabber pg = new PixelGrabber(mPlayerImage[playerDir][i], 0, 0,
										mGridLenPixel,mGridLenPixel, pix, 0, mGridLenPixel);
			try {
				pg.grabPixels();
			} catch (InterruptedException e) {
			}

			// Only exact opaque black becomes fully transparent, so the maze shows around the
			// disc.
			for (int j=0; j<size;j++) {
				if (pix[j]==0xff000000) pix[j]=0x00000000;
			}

			mPlayerImage[playerDir][i] = createImage(new MemoryImageSource(mGridLenPixel, mGridLenPixel, pix, 0, mGridLenPixel));

		}
	}

	/**
	 * ORs colorMask into every pixel that is neither opaque black nor fully transparent; for
	 * example, 0xff808080 with mask 0x000000ff becomes 0xff8080ff.
	 */
	public Image shiftTileColors(Image image, int colorMask) {
		int width = image.getWidth(this);
		int height = image.getHeight(this);
		int[] pix = new int[width*height];

		PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height, pix, 0, width);
		try {
			pg.grabPixels();
		} catch (InterruptedException e) {
		}

		// black and transparent pixels are left alone
		for (int j=0; j<width*height; j++) {
			if ((pix[j]!=0xff000000) && (pix[j]!=0x00000000)) pix[j] |= colorMask;
		}

		return createImage(new MemoryImageSource(width, height, pix, 0, width));
	}



	// ************************************************************************ //
	// UTILITY FUNCTION                                                         //
	// ************************************************************************ //
	public void drawTextCentered(int areax1, int stry, int areax2, String text, 
								 Graphics g) {
		int stringlen = g.getFontMetrics().stringWidth(text);

		// The text is centred in the span from areax1 to areax2. For example, 0 and 300 with a
		// 100-pixel string put it at x=100.
		int strx = areax1+((areax2-areax1-stringlen)>>1);
		
		// Black one pixel left and gray one pixel right, drawn under white, give the text an
		// outline.
		g.setColor(Color.black);
		g.drawString(text, strx-1, stry);
		g.setColor(Color.gray);
		g.drawString(text, strx+1, stry);
		g.setColor(Color.white);
		g.drawString(text, strx, stry);

	}


	/**
	 * The level wraps from 7 back to 1. buildGrid must run before the player reset, because it
	 * sets mPlayerInitialLeftX and mPlayerInitialTopY and the ghost entrance; predrawBoard needs
	 * the new mGrid, and putGhosts needs the new mNumGhosts.
	 */
	public void newLevel() {
		mLevel++;
		mCurrentPlayerFrame=0;							
		mNextPlayerDir=NONE;
		mCurrentPlayerDir=NONE;
		mStatus=STARTINGLEVEL;
		mStatusTime = 0;
		if (mLevel>mNumLevels) mLevel=1;
		buildGrid(mLevels[mLevel-1].mData);
		mNumGhosts = mLevels[mLevel-1].mNumGhosts;

		mPlayerTopY = mPlayerInitialTopY;
		mPlayerLeftX = mPlayerInitialLeftX;

		predrawBoard();
		putGhosts();
	}

	/**
	 * One game tick: it updates the state for the current status and paints the frame into
	 * mOffScrImage.
	 */
	private synchronized void drawOffScreen() {
		mStillDrawingOffScreen = true;
		
		mOffScrGraphics.setColor(Color.black);			
		mOffScrGraphics.fillRect(0,0, mAppletWidth, mAppletHeight);

		if ((mStatus==PLAYING) ||
			(mStatus==SCARING) ||
			(mStatus==INTRO) ||
			(mStatus==DYING) ||
			(mStatus==STARTINGLEVEL) ||
			(mStatus==GAMEOVER)) {

			mOffScrGraphics.drawImage(mBgrImage, mLeftGridMargin, mTopGridMargin, this);

			boolean successMove = false;

			if ((mStatus==PLAYING) || (mStatus==SCARING)) {
				// The edges and tiles are refreshed here so that the dot check and the move
				// methods see the current position.
				mPlayerRightX = mPlayerLeftX+mPlayerWidth;
				mPlayerBotY = mPlayerTopY+mPlayerHeight;
				mPlayerLeftXTile = mPlayerLeftX>>mGridLenPixelShiftValue;
				mPlayerTopYTile = mPlayerTopY>>mGridLenPixelShiftValue;

				// dot handling
				if (((mPlayerTopY&mGridLenPixelModValue)==0) &&
					((mPlayerLeftX&mGridLenPixelModValue)==0)
				) {
					int i=(mPlayerTopY>>mGridLenPixelShiftValue)*mGridWidth+(mPlayerLeftX>>mGridLenPixelShiftValue);
					if (mDots[i].mStatus!=CDot.DEAD) { // dot not eaten yet
						// Eating another power dot restarts the scare timer and rescares all
						// active ghosts.
						if (mDots[i].mType==CDot.POWER) { // power dot
							for (int j=0; j<mNumGhosts; j++) {
								mGhost[j].startScaring();
							}
							
							mStatus = SCARING;
							mScaringSnd.loop();
							mStatusTime = 0;
						}
						mDots[i].mStatus = CDot.DEAD;
					
						mDots[i].erase(mBgrGraphics);
						mEatingDotSnd.play();
						mScore+=10;
						mNumOfDots--;
						// After the last dot, the new level begins and the tick ends early;
						// mStillDrawingOffScreen stays true, so update skips drawing until the
						// next tick completes.
						if (mNumOfDots<=0) { newLevel(); return; }
					}

					// The queued direction is tried only at aligned positions and is never
					// cleared, so it keeps being tried at each cell until it succeeds or is
					// replaced.
					if (mNextPlayerDir==LEFT) {
						successMove = moveLeft();
					} else if (mNextPlayerDir==RIGHT) {
						successMove = moveRight();
					} else if (mNextPlayerDir==UP) {
						successMove = moveUp();
					} else if (mNextPlayerDir==DOWN) {
						successMove = moveDown();
					} 


				}

				// If the queued turn was refused or not tried, the player continues in its current
				// direction, and a wall simply stops it.
				if (successMove==false) {
					if (mCurrentPlayerDir==LEFT) {
						moveLeft();
					} else if (mCurrentPlayerDir==RIGHT) {
						moveRight();
					} else if (mCurrentPlayerDir==UP) {
						moveUp();
					} else if (mCurrentPlayerDir==DOWN) {
						moveDown();
					}
				}

			}
			
			if ((mStatus==PLAYING) || (mStatus==SCARING) ||
				(mStatus==DYING) 	|| (mStatus==STARTINGLEVEL)) {
				if ((mStatus==PLAYING) || (mStatus==SCARING)) {
					if (mStatus==SCARING) {
						mStatusTime++;
						// 200 ticks is about 11 seconds at the loop's 55 ms target.
						if (mStatusTime>=200) {		
							for (int j=0; j<mNumGhosts; j++) {
								mGhost[j].endScaring();
							}
							mScaringSnd.stop();
							mStatus = PLAYING;
							mStatusTime = 0;
						}
					} 

					for (int j=0; j<mNumGhosts; j++) {
						// collision comes here
						if (mGhost[j].hasCollidedWithPlayer()) {
							if (mGhost[j].mStatus==CGhost.ALIVE) { // hunting ghost
								mStatus = DYING;					
								mCurrentPlayerDir = DEAD;
								mStatusTime = 0;								
							} else if (mGhost[j].mStatus==CGhost.SCARED) { // scared ghost
								mEatingGhostSnd.play();
								mGhost[j].gotEaten();
								mScore+=100;
							}
							
						}
					}
 
				} else if (mStatus==DYING) {
					mStatusTime++;

					// After more than 20 dying ticks, a life is lost. Both branches return early,
					// with the same effect on mStillDrawingOffScreen as clearing a level.
					if (mStatusTime>20) {
						mLives--;
			
						if (mLives<=0) {
							mScaringSnd.stop();
							mStatus=GAMEOVER;
							mStatusTime = 0;
							return;
						   }
						startAfterDying();
						return;
					}

				}

				mOffScrGraphics.drawImage(mPlayerImage[mCurrentPlayerDir][mCurrentPlayerFrame], 
											mPlayerLeftX+mLeftGridMargin, 
											mPlayerTopY+mTopGridMargin, this);
				// Frames cycle 0 to 5. The life icons below use the advanced frame, with
				// mGridWidth (19) pixels between them.
				mCurrentPlayerFrame++;
				if (mCurrentPlayerFrame>mEndPlayerFrame) mCurrentPlayerFrame=0;



				mOffScrGraphics.setColor(Color.pink);
				mOffScrGraphics.setFont(mSmallFont);
				for (int i=0; i<mLives; i++) {
					mOffScrGraphics.drawImage(mPlayerImage[mCurrentPlayerDir][mCurrentPlayerFrame], 
											   mLeftGridMargin + 10 + (i*mGridWidth)
											   			  , mBotGridMargin, this);				
				}
				// The score starts four tiles to the right of the icon strip.
				mOffScrGraphics.drawString("Score="+mScore+"        Level="+mLevel,  mLeftGridMargin + 10+(mGridLenPixel<<2), 
									mBotGridMargin+mSmallFontHeight);
			}


			// Ghosts move only while playing or on the intro screen, stay frozen during level
			// start and game over, and are not drawn while dying.
			if ((mStatus==PLAYING) || (mStatus==SCARING) || (mStatus==INTRO)) {
				// draw ghosts
				for (int j=0; j<mNumGhosts; j++) {
					mGhost[j].moveAndDraw();
				}
			} else if ((mStatus==STARTINGLEVEL) || (mStatus==GAMEOVER)) {
				// draw ghosts
				for (int j=0; j<mNumGhosts; j++) {
					mGhost[j].draw();
				}
			}

			// The entrance wall tile is drawn over the ghosts each frame, so ghosts there appear
			// to pass behind it.
			mOffScrGraphics.drawImage(mTileImages[C], mGhostEntranceLeftX + mLeftGridMargin, 
				 					   mGhostEntranceTopY + mTopGridMargin, null);

		}

		if (mStatus==INTRO) {
			mOffScrGraphics.drawImage(mTitleImage, 
						((mAppletWidth-mTitleImage.getWidth(null))>>1), 
						((mAppletHeight-mTitleImage.getHeight(null))>>1),
						this);
			mOffScrGraphics.setFont(mSmallFont);
			drawTextCentered(0, mBotGridMargin + mSmallFontHeight, mAppletWidth,
							 "BETA-CLICK TO START", mOffScrGraphics);
			mOffScrGraphics.setFont(mSmallFont);
			drawTextCentered(0, (((mAppletHeight-mTitleImage.getHeight(null))>>1))+mTitleImage.getHeight(null)
							  	+mSmallFontHeight,
							 	mAppletWidth, "PROGRAMMED BY J. DOE", mOffScrGraphics);
		}


		if (mStatus==STARTINGLEVEL) {
  	 	   mScaringSnd.stop();
			mOffScrGraphics.setFont(mLargeFont);
			drawTextCentered(0,mAppletHeight/2, mAppletWidth, "LEVEL "+mLevel, mOffScrGraphics);

			mStatusTime++;
			// After 30 ticks the level banner gives way to play.
			if (mStatusTime>30) { mStatus=PLAYING; mStatusTime = 0; }
		} else if (mStatus==GAMEOVER) {
			mOffScrGraphics.setFont(mLargeFont);
			drawTextCentered(0,mAppletHeight/2, mAppletWidth, "GAMEOVER", mOffScrGraphics);
			mOffScrGraphics.setFont(mSmallFont);
			drawTextCentered(0,mAppletHeight/2+mSmallFontHeight*2, mAppletWidth, "SCORE: "+mScore, mOffScrGraphics);
			mStatusTime++;
			if (mStatusTime>100) {
				// newLevel sets STARTINGLEVEL, so INTRO must be assigned after it.
				newGame(); newLevel();
				mStatus=INTRO;
				mStatusTime = 0;
			}
		} 

		mStillDrawingOffScreen = false;
	}

	public void newGame() {
		mScore = 0;
		mLevel = 0; // it will increase by 1 when newLevel is called
		mLives = 3;
	}

	/**
	 * Each ghost is placed at the entrance, with the third argument growing by 100 per ghost (0,
	 * 100, 200 and so on).
	 */
	private void putGhosts() {
		for (int i=0; i<mNumGhosts; i++) {
			mGhost[i].put(mGhostEntranceLeftX,mGhostEntranceTopY,i*100);
		}
	}

	/**
	 * Paints a loading message straight onto the applet, then blocks through MediaTracker until
	 * the image has finished loading.
	 */
	public Image loadImage(String s) {
		MediaTracker tracker = new MediaTracker(this);

		Graphics g = getGraphics();
		g.setFont(mSmallFont);
		g.setColor(Color.black);			
		g.fillRect(0,0, mAppletWidth, mAppletHeight);
		drawTextCentered(0,size().height/2, size().width, "Loading "+s, g);
		g.dispose();

		Image image = getImage(getCodeBase(), s);
		tracker.addImage(image,0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
			System.out.println(e);
		}
			   
		return image;
	}


	public String getAppletInfo() {
		return "MINI Pacman, programmed by J Doe";
	}

	public synchronized boolean mouseDown(Event e, int x, int y) {
		if (mStatus==INTRO) {
			newGame();
			newLevel();
		}
		return true;
	}

	/**
	 * Overrides the default clear-then-paint and copies the whole off-screen frame, but only when
	 * no tick is midway through drawing.
	 */
	public void update(Graphics g) {
		if (mStillDrawingOffScreen==false)
			g.drawImage(mOffScrImage, 0,0, mAppletWidth,mAppletHeight, this);
	}

	public void init() {
	}

	/**
	 * Raw values: 5 is a wall, 0 is open with a dot, 2 is open with a power dot, 3 is the player
	 * start and 4 is the ghost entrance. Wall cells become a tile code from their neighbours,
	 * where a value below 5 counts as open and anything outside the grid counts as 0. The 16 open
	 * or wall combinations of north, west, east and south each map to exactly one tile: open north
	 * and west with walls east and south gives NW. Only values 0 and 2 add to mNumOfDots.
	 */
	public void buildGrid(int[] data) {
		mNumOfDots = 0;
		int p;
		int o,n,e,s;
		p=0;
		for (int i=0; i<mGridHeight; i++) {
			for (int j=0; j<mGridWidth;j++) {

				// -------------------------------------------- //
				//  calculate left, right, up, down             //
				// -------------------------------------------- //
				if (j-1<0) o=0;
				else
					o=data[i*mGridWidth+(j-1)];

				if (j+1>=mGridWidth) e=0;
				else
					e=data[i*mGridWidth+(j+1)];

				if (i-1<0) n=0;
				else
					n=data[(i-1)*mGridWidth+j];

				if (i+1>=mGridHeight) s=0;
				else
					s=data[(i+1)*mGridWidth+j];

				if (data[p]==C) {
					// special check is need for annoying small detail pieces				
					if ((n<C) && (o<C) && (e<C) && (s<C)) mGrid[p]=CB;
					else if ((n>=C) && (o>=C) && (e>=C) && (s>=C)) mGrid[p]=CE;
					else
					if ((n<C) && (o<C) && (e>=C) && (s>=C)) mGrid[p]=NW;
					else if ((n<C) && (o>=C) && (e>=C) && (s>=C)) mGrid[p]=NT;
					else if ((n<C) && (o>=C) && (e<C) && (s>=C)) mGrid[p]=NE;
					else if ((n>=C) && (o<C) && (e>=C) && (s>=C)) mGrid[p]=WT;
					else if ((n>=C) && (o>=C) && (e<C) && (s>=C)) mGrid[p]=ET;
					else if ((n>=C) && (o<C) && (e>=C) && (s<C)) mGrid[p]=SW;
					else if ((n>=C) && (o>=C) && (e>=C) && (s<C)) mGrid[p]=ST;
					else if ((n>=C) && (o>=C) && (e<C) && (s<C)) mGrid[p]=SE;

					else if ((n<C) && (s<C) && (o>=C) && (e>=C)) mGrid[p]=H;
					else if ((n<C) && (s<C) && (o>=C) && (e<C)) mGrid[p]=HR;
					else if ((n<C) && (s<C) && (o<C) && (e>=C)) mGrid[p]=HL;

					else if ((o<C) && (e<C) && (n>=C) && (s>=C)) mGrid[p]=V;
					else if ((o<C) && (e<C) && (n<C) && (s>=C)) mGrid[p]=VT;
					else if ((o<C) && (e<C) && (n>=C) && (s<C)) mGrid[p]=VB;


					mDots[p].hide();
				} else if (data[p]==O) { mGrid[p]=O;mDots[p].put(j*mGridLenPixel,i*mGridLenPixel,CDot.REGULAR); mNumOfDots++;
				
				} else if (data[p]==2) { // power dot
					mGrid[p]=O;mDots[p].put(j*mGridLenPixel,i*mGridLenPixel,CDot.POWER); mNumOfDots++; }
				else if (data[p]==3) { // player start position
					mGrid[p]=O;mPlayerInitialLeftX = j*mGridLenPixel; mPlayerInitialTopY =i*mGridLenPixel;
													mDots[p].hide(); }
				else if (data[p]==4) { // ghost entrance
					mGrid[p]=O;mGhostEntranceXTile = j;mGhostEntranceYTile = i;
												   mGhostEntranceLeftX = j*mGridLenPixel; mGhostEntranceTopY = i*mGridLenPixel;
												  mDots[p].hide(); }
				p++;
			}
		}
	}

	/**
	 * Puts the player and ghosts back at their starts and ends any scare; eaten dots stay eaten,
	 * and the level banner shows again.
	 */
	void startAfterDying() {
	mStatusTime = 0;						
	mStatus=STARTINGLEVEL;
	mNextPlayerDir=NONE;
	mCurrentPlayerDir=NONE;

	mPlayerTopY = mPlayerInitialTopY;
	mPlayerLeftX = mPlayerInitialLeftX;

	mScaringSnd.stop();
	for (int j=0; j<mNumGhosts; j++) {
		mGhost[j].endScaring();
	}
	putGhosts();
	}

	/**
	 * Renders every tile and uneaten dot into mBgrImage once per level; dots eaten later are
	 * erased from this image directly.
	 */
	public void predrawBoard() {
		int width = mGridLenPixel, height = mGridLenPixel;

		mBgrGraphics.setColor(Color.black);	
		mBgrGraphics.fillRect(0,0, mGridWidthPixel, mGridHeightPixel);
		int ypos = 0, xpos;

		int p = 0;

		for (int i=0; i<mGridHeight; i++) {
			xpos = 0;
			for (int j=0; j<mGridWidth;j++) {
				if (mGrid[p]>=0) {
					// ghost entrance
					int v;
					// The entrance becomes wall C in mGrid, so the player's move checks treat it
					// as a wall, although buildGrid left it open.
					if ((j==mGhostEntranceXTile) && (i==mGhostEntranceYTile)) {
						v=mGrid[p]=C;						
					} else {
						v=mGrid[p];
					} 
					mBgrGraphics.drawImage(mTileImages[v], xpos, ypos, null);
				}

				mDots[p].draw(mBgrGraphics);

				p++;
				xpos+=width;
			}
			ypos+=height;
		}

	}

	/**
	 * Each pass sleeps enough to fill 55 ms, but never less than 10 ms: 20 ms of work sleeps 35,
	 * while 50 or 70 ms sleeps 10. startTime is reset after the sleep, so only the drawing time is
	 * measured.
	 */
	public void run() {
		long startTime;


	long afterTime;
	long frameTime = 55;
	
	createGame();
		
	newGame();
	newLevel();

	requestFocus();

	// This replaces the STARTINGLEVEL set by newLevel, so the intro title appears over level 1
	// with its ghosts moving.
	mStatus = INTRO;

	startTime = System.currentTimeMillis();
	
	while (true) {		
		drawOffScreen();
		repaint();

		afterTime = System.currentTimeMillis() - startTime;
		try 
		{ 
			if (afterTime>frameTime) Thread.sleep(10);
			else
				if (frameTime -  afterTime < 10)  Thread.sleep(10);
				else Thread.sleep( frameTime - afterTime); 

			startTime = System.currentTimeMillis();
		} catch (InterruptedException e) {
			// An interrupt ends the game thread through stop().
			stop();
		} 
	}
	}
}
