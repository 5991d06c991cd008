/*
 * Sets up pellets that the game places, draws from one of two shared pre-rendered images, and
 * hides. setupStatic must run before any draw, because it stores the shared size and game and
 * builds both images through predraw. A new dot stays DEAD until put marks it ALIVE.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

class CDot {

	static Image mImage;
	static Image mPowerImage;
	static Graphics mGraphics;
	static CPac mGame;

	// pos and size
	int mXPos;
	int mYPos;

	static int mWidth;
	static int mHeight;

	// type
	int mType;
	static final int REGULAR = 0;
	static final int POWER = 1;

	// status
	int mStatus;
	
	static final int ALIVE = 0;
	static final int DEAD = 1;
	
	// constructor
	CDot(){
		// set up initial values
		mHeight = 0;
		// These are the static sizes shared by every dot, so each new dot resets them to zero.
		mWidth = 0;
		mYPos = 0;
		mXPos = 0;
		mStatus = DEAD;
		mType = REGULAR;
	}

	void put(int xPos, int yPos, int type){
		mStatus = ALIVE;
		mXPos = xPos;
		mYPos = yPos;
		mType = type;
	}
	
	static void setupStatic(int width, int height, CPac game, Graphics graphics){	
		// setup stuff
		mGame = game;
		mGraphics = graphics;
		mWidth = width;	
		mHeight = height;	

		predraw();
	}

	void draw(Graphics graphics){
		
		if(mType == REGULAR) {
			graphics.drawImage(mImage, mXPos, mYPos, null);
		} else {
			graphics.drawImage(mPowerImage, mXPos, mYPos, null);
		}
	}
	
	void hide(){
		mStatus = DEAD;
		// Once hidden, a later erase call paints its black rectangle at -999, -999.
		mXPos = -999;
		mYPos = -999;
	}
	
	void erase(Graphics graphics){
		graphics.setColor(Color.black);
		graphics.fillRect(mXPos, mYPos, mWidth, mHeight);
	}

	static void predraw(){
		// predraw regular dot
		mImage = mGame.createImage(mWidth, mHeight);
	    Graphics g = mImage.getGraphics();	    
	    g.setColor(Color.black);
	    g.fillRect(0, 0, mWidth, mHeight); // erase
	    int dotSize = 2;
	    // For a 16-pixel cell this gives (16 - 2) / 2 = 7.
	    int xPos = (mWidth - dotSize) / 2;
	    int yPos = (mWidth - dotSize) / 2;
	    g.setColor(new Color(230,230,100));
	    g.fillOval(xPos, yPos, dotSize, dotSize);
	    
		// predraw power dot
		mPowerImage = mGame.createImage(mWidth, mHeight);
	    g = mPowerImage.getGraphics();	    
	    g.setColor(Color.black);
	    g.fillRect(0, 0, mWidth, mHeight); // erase
	    // For a 16-pixel cell the power dot is 8 pixels wide, offset 4.
	    dotSize = mWidth / 2;
	    xPos = (mWidth - dotSize) / 2;
	    yPos = (mWidth - dotSize) / 2;
	    g.setColor(Color.pink);
	    g.fillOval(xPos, yPos, dotSize, dotSize);
	}
}
