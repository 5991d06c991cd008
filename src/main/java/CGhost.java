import java.awt.Graphics;
import java.awt.Image;

/**
 * All ghosts share grid geometry, speed and images through static fields, so setupStatic runs
 * before any ghost moves or draws.
 */
class CGhost {	
	static Image mImage[][];
	static Graphics mGraphics;
	static CPac mGame;

	// pos and size
	int mXPos;
	int mYPos;

	static int mWidth;
	static int mHeight;

	// animation frames
	static int mEndFrame;
	int mCurrFrame;
	
	// status
	int mStatus;
	int mStatusTime;
	static final int ALIVE = 0;
	static final int DEAD = 1;
	static final int ONCAGE = 2;
	static final int SCARED = 3;
	static final int TOCAGE = 4;	
	/**
	 * Sizes the first dimension of mImage, so every status value must stay below it.
	 */
	static final int NUMSTATUS = 6;
	
	// grid
	static int mGrid[];
	static int mGridWidth;
	static int mGridWidthPixel;
	static int mGridHeight;
	static int mGridHeightPixel;
	/**
	 * The shift and mask arithmetic needs the square length to be 1 << shift and the mask to be
	 * length - 1: with 16, 4 and 15, pixel 37 is in square 2 at offset 5.
	 */
	static int mGridLenPixel;
	static int mGridLenPixelShiftValue;
	static int mGridLenPixelModValue;
	static int mLeftGridMargin;
	static int mTopGridMargin;
	
	// speed
	static int mSpeed;
	
	// stuff related to the movement
	int mDirection;
	int mNextDirection;
	static final int LEFT = 0;
	static final int RIGHT = 1;
	static final int UP = 2;
	static final int DOWN = 3;
	static final int NONE = 4;
	static final boolean DEBUG = false;
	
	// scared
	static int mScaredTime;
	static final int mScaredTimeLimit = 500;
	
	// on cage
	int mOnCageTimeLimit;
	
	/**
	 * A grid value equal to O lets a ghost enter the next square only when it is aligned on the
	 * other axis; any other value allows movement only within the current square.
	 */
	static final int O = 0;
	
	// constructor
	CGhost(){
		// set up initial values
		mHeight = 0;
		mWidth = 0;
		mYPos = 0;
		mXPos = 0;
		mStatus = ONCAGE;
	}

	/**
	 * Only a scared ghost reacts, and the reset timer is the one moveToCage counts to 80.
	 */
	void gotEaten(){
		if(mStatus == SCARED){
			mStatus = TOCAGE;
			mStatusTime = 0;
		}
	}

	/**
	 * The ghost waits on the cage until moveOnCage has counted onCageTime ticks.
	 */
	void put(int xPos, int yPos, int onCageTime){
		mStatus = ONCAGE;		
		mStatusTime = 0;
		mOnCageTimeLimit = onCageTime;
		mXPos = xPos;
		mYPos = yPos;
		mDirection = LEFT;
		mCurrFrame = 0;
	}

	static void setupStatic(int width, int height, CPac game, int grid[], int gridWidth, 
		int gridHeight, int gridWidthPixel, int gridHeightPixel, int gridLenPixel, int gridLenPixelShiftValue,
		int gridLenPixelModValue, Graphics graphics){
		// setup stuff
		mGrid = grid;
		mGame = game;
		mGraphics = graphics;
		mWidth = width;	
		mHeight = height;	
		mGridWidth = gridWidth;
		mGridHeight = gridHeight;
		mGridWidthPixel = gridWidthPixel;
		mGridHeightPixel = gridHeightPixel;
		mGridLenPixel = gridLenPixel; 
		mGridLenPixelShiftValue = gridLenPixelShiftValue; 
		mGridLenPixelModValue = gridLenPixelModValue; 
		mLeftGridMargin = game.mLeftGridMargin;
		mTopGridMargin = game.mTopGridMargin;
		
		mSpeed = mGame.mPlayerSpeed;		
		
		predraw();
	}

	void draw(){
		// draw the image
		mGraphics.drawImage(mImage[mStatus][mCurrFrame], mXPos + mLeftGridMargin, mYPos + mTopGridMargin, null);
		
		// update the current frame
		mCurrFrame++;
		// Frames cycle 0..mEndFrame, so with mEndFrame 1 two frames alternate.
		if(mCurrFrame > mEndFrame) mCurrFrame = 0;
	}
	
	void moveAndDraw(){
		
		// check to see the status to decide who to move		
		if(mStatus == ALIVE || mStatus == SCARED){
			move();
		} else if (mStatus == TOCAGE){	
			moveToCage();
		} else if (mStatus == ONCAGE){
			moveOnCage();
		}
		
		// draw the ghost 
		draw();
	}
	
	//check whether we can move right
	private boolean canMoveRight(){	
		
		// look at the grid to see if we can actually move.
		// get the actual grid square coordinates of the ghost right now
		int xGridPos = (mXPos + mWidth) >> mGridLenPixelShiftValue;
		int yGridPos = mYPos >> mGridLenPixelShiftValue;

		// check to see if we are at the end of the right side 
		// and if so, move to the other side
		if(xGridPos + 1 >= mGridWidth && mXPos + mWidth >= mGridWidthPixel){
			// moveRight still adds mSpeed after this, so with width 16 and speed 2 the ghost ends
			// at -12.
			mXPos = -(mWidth - mSpeed);
			mDirection = RIGHT;			
			return true;
		}
		
		// check to see whether grid square immediately to the right is alright
		if(mGrid[yGridPos * mGridWidth + xGridPos + 1] == O){
			// not alighed - now let's check to see if we're about to go into a non-alighed block
			if((mYPos & mGridLenPixelModValue) != 0){
				return false;
			} else {
				return true;
			}
		} else {
			// Moves only while the right edge still has at least mSpeed pixels of room inside its
			// square.
			if(((mXPos + mWidth) & mGridLenPixelModValue) < mSpeed){
				return false;
			} else {
				return true;				
			}
		}		
	}	

	//move right - returns whether the move was successful
	boolean moveRight(){	
		if(canMoveRight()){
			mXPos += mSpeed;
			mDirection = RIGHT;
			return true;
		} else {
			return false;
		}		
	}	

	// move ghost out of cage
	void moveOnCage(){
		mStatusTime++;
		if(mStatusTime >= mOnCageTimeLimit) mStatus = ALIVE;
	}
	///////////////////////////MOVE TO CAGE/////////////////////////////
	void moveToCage(){
		
		// Walks one axis at a time and ignores the grid: x until the entrance lies within the
		// ghost's width, then y, then 80 ticks before becoming ALIVE.
		if(mGame.mGhostEntranceLeftX < mXPos){
			mXPos -= mSpeed;
			return;
		} else if(mGame.mGhostEntranceLeftX > mXPos + mWidth){
			mXPos += mSpeed;
			return;
		} else if(mGame.mGhostEntranceTopY < mYPos){
			mYPos -= mSpeed;
			return;
		} else if(mGame.mGhostEntranceTopY > mYPos + mHeight){
			mYPos += mSpeed << 1;
			return;
		} else {
			mStatusTime++;
			if(mStatusTime >= 80) mStatus = ALIVE;
		}
	}

	//move down - returns whether the move was successful
	boolean moveDown(){	
		
		// look at the grid to see if we can actually move.
		// get the actual grid square coordinates of the ghost right now
		int xGridPos = mXPos >> mGridLenPixelShiftValue;
		int yGridPos = (mYPos + mHeight) >> mGridLenPixelShiftValue;
		
		// check to see whether grid square immediately down is alright
		if(mGrid[(yGridPos + 1) * mGridWidth + xGridPos] != O){
			// not alighed - now let's check to see if we're about to go into a non-alighed block
			if(((mYPos + mHeight) & mGridLenPixelModValue) >= mSpeed){
				mYPos += mSpeed;
				mDirection = DOWN;	
				return true;
			} else {
				return false;
			}
		} else {
			if((mXPos & mGridLenPixelModValue) == 0){
				mYPos += mSpeed;
				mDirection = DOWN;	
				return true;
			} else {
				return false;				
			}
		}	
	}

	//move up - returns whether the move was successful
	boolean moveUp(){	
		
		// look at the grid to see if we can actually move.
		// get the actual grid square coordinates of the ghost right now
		int xGridPos = mXPos >> mGridLenPixelShiftValue;
		int yGridPos = mYPos >> mGridLenPixelShiftValue;
		
		// check to see whether grid square immediately up is alright
		if(mGrid[(yGridPos - 1) * mGridWidth + xGridPos] != O){
			// not alighed - now let's check to see if we're about to go into a non-alighed block
			if((mYPos & mGridLenPixelModValue) >= mSpeed){
				mYPos -= mSpeed;
				mDirection = UP;	
				return true;
			} else {
				return false;
			}
		} else {
			if((mXPos & mGridLenPixelModValue) == 0){
				mYPos -= mSpeed;
				mDirection = UP;	
				return true;
			} else {
				return false;				
			}
		}	
	}	
	
	// start scaring the ghost
	void startScaring(){
		if(mStatus == ALIVE) mStatus = SCARED;	
	}
	
	// stop scaring the ghost
	void endScaring(){
		if(mStatus == SCARED) mStatus = ALIVE;	
	}	
	
	//check whether we can move left
	private boolean canMoveLeft(){	
		
		// look at the grid to see if we can actually move.
		// get the actual grid square coordinates of the ghost right now
		int xGridPos = mXPos >> mGridLenPixelShiftValue;
		int yGridPos = mYPos >> mGridLenPixelShiftValue;
		
		// check to see if we are at the end of the left side 
		// and if so, move to the other side
		if(xGridPos - 1 < 0 && mXPos < mSpeed){
			// moveLeft still subtracts mSpeed, so the ghost ends at mGridWidthPixel - 2 * mSpeed.
			mXPos = mGridWidthPixel - mSpeed;
			mDirection = LEFT;			
			return true;
		}
		
		// check to see whether grid square immediately to the left is alright
		if(mGrid[yGridPos * mGridWidth + xGridPos - 1] != O){
			// not alighed - now let's check to see if we're about to go into a non-alighed block
			if((mXPos & mGridLenPixelModValue) >= mSpeed){
				return true;
			} else {
				return false;
			}
		} else {
			if((mYPos & mGridLenPixelModValue) == 0){
				return true;
			} else {
				return false;				
			}
		}		
	}

	//move left - returns whether the move was successful
	boolean moveLeft(){	
		if(canMoveLeft()){
			mXPos -= mSpeed;
			mDirection = LEFT;
			return true;
		} else {
			return false;
		}
	}	
	//check whether we've collided with a particular player
	boolean hasCollidedWithPlayer(){
		int playerXPos = mGame.mPlayerLeftX;
		int playerYPos = mGame.mPlayerTopY;
		
		
		// Both bounds are inclusive, so boxes that only touch count as a collision.
		if(playerXPos + mGame.mPlayerWidth >= mXPos && playerXPos <= mXPos + mWidth){
			if(playerYPos + mGame.mPlayerHeight >= mYPos && playerYPos <= mYPos + mHeight){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}	
		
	
	} 

	static void predraw(){
		// initialize the image array
		mEndFrame = 1;
		mImage = new Image[NUMSTATUS][mEndFrame + 1];
		
		// load up all images
		mImage[ALIVE][0] = mGame.loadImage("gwl1.gif");
		mImage[ALIVE][1] = mGame.loadImage("gwl2.gif");
		mImage[SCARED][0] = mGame.loadImage("gwls1.gif");
		mImage[SCARED][1] = mGame.loadImage("gwls2.gif");
		mImage[ONCAGE][0] = mGame.loadImage("gd1.gif");
		mImage[ONCAGE][1] = mGame.loadImage("gd2.gif");
		// The trip to the cage reuses the cage frames.
		mImage[TOCAGE][0] = mGame.loadImage("gd1.gif");
		mImage[TOCAGE][1] = mGame.loadImage("gd2.gif");		

		
	}

	void move(){

		boolean successfulMove = false;
		
		
		// A vertical mover tries a horizontal turn: roll 0 forces left first, roll 1 or a player
		// to the right tries right first, and a level player with roll 2 to 4 tries no turn.
		if(mDirection == UP || mDirection == DOWN){
			// we're chasing player
			int desidedDirection = (int)(Math.random() * 5);
			if(desidedDirection < 1 || mGame.mPlayerLeftX < mXPos ){				
				successfulMove = moveLeft();
				if(!successfulMove) successfulMove = moveRight();
			} else if(desidedDirection < 2 || mGame.mPlayerLeftX > mXPos ){				
				successfulMove = moveRight();
				if(!successfulMove) successfulMove = moveLeft();			
			}
		} else if (mDirection == RIGHT || mDirection == LEFT) {
			// we're chasing player
			int desidedDirection = (int)(Math.random() * 5);
			if(desidedDirection < 1 || mGame.mPlayerTopY < mYPos){				
				successfulMove = moveUp();
				if(!successfulMove) successfulMove = moveDown();
			} else if(desidedDirection < 2 || mGame.mPlayerTopY > mYPos){				
				successfulMove = moveDown();
				if(!successfulMove) successfulMove = moveUp();			
			}			
		}
		
		// keep going in the current direction
		if(!successfulMove){
						
			if(mDirection == LEFT){
				successfulMove = moveLeft();
			} else if(mDirection == RIGHT){
				successfulMove = moveRight();
			} else if(mDirection == UP){
				successfulMove = moveUp();
			} else if (mDirection == DOWN){
				successfulMove = moveDown();
			} 
		}
		
		// we really are clueless - let's randomly pick another direction
		if(!successfulMove){			
						
			changeDirection();

			if(mNextDirection == LEFT){
				moveLeft();
			} else if(mNextDirection == RIGHT){
				moveRight();
			} else if(mNextDirection == UP){
				moveUp();
			} else if (mNextDirection == DOWN){
				moveDown();
			} 
		}

	}

	void changeDirection(){
		// randomly select direction
		int desidedDirection = (int)(Math.random() * 4);
		
		// change direction
		if(desidedDirection == LEFT){
			mNextDirection = LEFT;
		} else if (desidedDirection == RIGHT){
			mNextDirection = RIGHT;
		} else if (desidedDirection == UP){
			mNextDirection = UP;
		} else if (desidedDirection == DOWN){
			mNextDirection = DOWN;
		}
	}

}
