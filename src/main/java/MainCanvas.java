import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable, Navigator, Drawable
{

	// key handling stuff
	
    // actual key mappings
    protected static int[] keyPressCounts = null;
    protected static boolean[] keyReleasedFlags = null;
    protected static int[] softKeyCodes = {
        0,      // UP
        0,      // DOWN
        0,      // LEFT
        0,      // RIGHT
        0,      // FIRE/OK/5
        -6,     // SK1
        -7,     // SK2
        -8,     // BACK/CLEAR
        '1',    // 1
        '2',    // 2
        '3',    // 3
        '4',    // 4
        '5',    // 5
        '6',    // 6
        '7',    // 7
        '8',    // 8
        '9',    // 9
        '0',    // 0
        '*',   // *
        '#',   //  #
    };

    // size of the key code range covered by keyLookup
    private static int keyRangeSize = 66;
    // the lowest key code, negated: added to a key code to index keyLookup
    private static int keyRangeOffset = 8;
    // indexed by key code plus keyRangeOffset, gives the action
    private static int[] keyLookup = null;
    private static String leftLabel = null;
    private static String rightLabel = null;

    
    // end of key handling stuff
    

    private boolean started = false;
    private boolean paused = false;
    
    // quitting flag
    protected boolean quitting = false;

    // midlet parent
    protected static MainMidlet midlet = null;
    
    // thread to handle the game stuff
    private Thread gameThread = null;
    
    // and the current screen
    protected Screen currentScreen = null;
    
    // when set, the main loop starts id 117 whatever the current screen is
    // (the main menu, power-up, song select and results screens set it while they are live)
    public static boolean playMenuMusic = false;

    // non-zero when resources come from storage (song table record 2, charts and music at 2 + id);
    // nothing sets it
    public static int flagB = 0;
        
    public DataStore gameData = new DataStore();

    public static SoundSetting options = new SoundSetting();
        
    
    public SongInfo[] songs;
    public int tempoMode;
    public boolean remix;
    public GameState state = new GameState();
    public boolean extraMode;
    public int  screenMode;
    public int screenValue;
    public boolean extraOption;
    // read by the results screen and the game; nothing sets them
    public boolean loggedIn;
    public boolean energyEnabled;
    // colour values, cycled through on each screen switch
    public int[] screenHistory;
    public int historyIndex;
    public int previousIndex;
    // the score to beat on the results screen; nothing sets it
    public long rivalScore;
    
    
    public static int playerInstance = 0;
    
    private void shiftHistoryBack()
    {
        previousIndex = historyIndex;
        historyIndex = 0;
    }
    
    private void shiftHistoryForward()
    {
        previousIndex = historyIndex;
        historyIndex++;
        if(historyIndex >= gameData.historySize)
            historyIndex = 0;
    }
    
    /** flag drawing for reorientate screen */
    protected boolean needsReorient = false;
    protected String reorientText = "Please Reorientate Handset Screen.";
    protected String [] wrappedLines;
    protected boolean pendingSwitch = false;
    
    // actual width of the display output
    public static int screenWidth;
    
    // actual height
    public static int screenHeight;
        
    
    public static boolean soundWasOn = false;
    // our own custom height and width to be used when creating text.
    public static int canvasWidth;
    public static int canvasHeight;
    
    // time stamp of the last time we redraw: 
    //  use this to check if we're paused
    long lastPaintTime = -1;
    
    // used to disable the long gap check on the next paint
    static boolean skipTimeCheck = false;

    // paints the soft key labels
    public static Font2 softKeyFont = null;
    protected static boolean softKeysEnabled = true;

    // swaps the left and right soft key labels when set
    private static boolean debugMode = false;

    // global resource provider
    protected static Device resourceProvider = null;
    
    /**
    * main constructor
    * @pre called once on start up -- from the parent midlet
    */
    protected MainCanvas()
    {        
        new Vector();
        new Vector();
        started = false;
        resourceProvider = null;
        keyPressCounts = null;
        keyReleasedFlags = null;
        midlet = null;
        this.setFullScreenMode(true);
        // get the global resource provider
        try
        {
            resourceProvider = new Device(this, "/metainfo.bin");
            System.out.println("Created DashResourceProvider...");
        }
        catch(Exception e)
        {
            throw new RuntimeException("cannot initiate resource manager.");
        }

        softKeyFont = null;
        
        try
        {
            // check for a handset whose direction keys use these negative key codes
            if(  (this.getKeyCode(Canvas.UP) == -1) &&
                (this.getKeyCode(Canvas.DOWN) == -6) &&
                (this.getKeyCode(Canvas.LEFT) == -2) &&
                (this.getKeyCode(Canvas.RIGHT) == -5)
              )
            {
            	// found it!
                GameConfig2.noVibrateOnHit = true;
                softKeysEnabled = true;
                if( (Runtime.getRuntime().totalMemory() / 1024) < 900 )
                    debugMode = false;
                    
                this.checkSlowFrames = false;   // dont try to auto-detect 'bad frames'
            }            
        }
        catch(Exception ex)
        {

        }
        
        try
        {
             this.getGameAction(-10);
        }
        catch(Exception ex)
        {

        }
        
        // use key -16 as the back key if it reports this game action
        try
        {
             // The platform throws for unknown key codes on some handsets. Each probe is therefore
             // isolated, so that a failure leaves the defaults in place.
             if( this.getGameAction(-16) == 93 )
                softKeyCodes[7] = -16;
        }
        catch(Exception ex)
        {

        }

        if(this.hasPointerEvents())
        {
            // phone has a pointer: limit the frame rate and show the soft keys
            this.frameLimited = true;
            softKeysEnabled = true;
        }
        
        options.enabled = true;
        
        // mode defaults
        tempoMode = 0;
        remix = false;

        state.difficulty = 0;
        state.song = 0;
        state.powerup  = 7;
        
        screenMode = 0;
        screenValue = 0;
        
        extraMode = false;
        
        state.clearedCount = 0;
        state.clearedMax = 18;

        // colours cycled through on each screen switch
        screenHistory = new int[9];
        // currentValue and previousValue read these entries through historyIndex and
        // previousIndex.
        screenHistory[0] = MainCanvas.rgb(32, 200, 8);
        screenHistory[1] = MainCanvas.rgb(255, 0, 0);
        screenHistory[2] = MainCanvas.rgb(0, 0, 255);
        screenHistory[3] = MainCanvas.rgb(0, 255, 0);
        screenHistory[4] = MainCanvas.rgb(255, 255, 0);
        screenHistory[5] = MainCanvas.rgb(0, 255, 255);
        screenHistory[6] = MainCanvas.rgb(255, 126, 0);
        screenHistory[7] = MainCanvas.rgb(0, 255, 126);
        screenHistory[8] = MainCanvas.rgb(126, 0, 255);

        historyIndex = 0;
        previousIndex = 0;
        rivalScore = 0;
        
        // load font always first
       softKeyFont = Device.getFont(18);
    }

    /**
    * this is called by the system every time it changes height or width
    */
    protected final void sizeChanged(int width, int height)
    {
    	// adjust for rotation
        if( GameConfig.portraitOnly && width > height )
        {
            if(!needsReorient)
                this.hideNotify();      // pause everything
            needsReorient = true;
        }
        else if(GameConfig.landscapeOnly && height > width )
        {
            if(!needsReorient)            
                this.hideNotify();      // pause everything            
            needsReorient = true;
        }
        else
        {
        	// adjust back to normal
            if(needsReorient)
            {
                // Pausing and resuming again restarts timing and sound once the handset returns to
                // the expected orientation.
                this.hideNotify();
                this.showNotify();
                needsReorient = false;
            }
            // The first screen is created here when initApp deferred it because the handset
            // started in the wrong orientation.
            if(pendingSwitch)
            {
                this.switchScreen("gs_FTI");
                pendingSwitch = false;
            }
        }
        
        screenWidth = width;
        screenHeight = height;        
        // force the Device to recalc what its screen height and width is
        Device.updateScreenSize();
    }

    /**
    * this is the alternative constructor that must be called after an instance of
    * this canvas is created.  it basically sets up the reference to the midlet parent
    */
    protected final void initApp(MainMidlet midlet)
    {
        if(!GameConfig.loadConfig())
        	System.out.println("No boxal" + " inf found, will result in a standard setup");
        
        if( GameConfig.customSize )
        {
        	// allow user override
            canvasWidth = GameConfig.customWidth;
            canvasHeight = GameConfig.customHeight;
        }
        else
        {
            // use normal sizes
            canvasWidth = super.getWidth();
            canvasHeight = super.getHeight();            
        }
        
        // prepare additional options
        GameConfig2.noVibrateOnHit = !GameConfig.vibrateOnHit;
        GameConfig2.infiniteAmmo = GameConfig.infiniteAmmo;
        GameConfig2.hasIntro = GameConfig.hasIntro;
        GameConfig2.lowGraphics = GameConfig.lowGraphics;
        GameConfig2.hasTutorial = GameConfig.hasTutorial;
        GameConfig2.invertY = GameConfig.invertY;
        GameConfig2.debugMode = GameConfig.debugMode;
        GameConfig2.soundOnStart = GameConfig.soundOnStart;
        
        // set up current lang
        LanguageMenu.savedCursor =  Strings.getInstance().getLanguageIndex();
        if( LanguageMenu.savedCursor >= 0)
        {
            LanguageMenu.language = LanguageMenu.savedCursor;
            Strings.getInstance().load("/lang", null, LanguageMenu.savedCursor);
            ResultScreen.label = Strings.getInstance().getLanguageName(LanguageMenu.savedCursor);
        }
        
        // The settings and language setup above run on every call. Everything below runs only
        // once.
        if(started)
        {
            // everything is created, we're good
            return;
        }

        // Set full screen
        this.setFullScreenMode(true);
        
        this.getHeight();
        
        this.midlet = midlet;
        
        try
        {
            String demoStr;
            if( (demoStr = this.midlet.getAppProperty("C2M-Demo")) != null)
            {
                if(demoStr.trim().hashCode() == -76328623)
                    ResultScreen.isDemo = false;                
            }
            this.midlet.getAppProperty("MIDlet-Version");
            this.midlet.getAppProperty("MIDlet-Name").toUpperCase();
            
            // try and get the deep link URL
            if(this.midlet.getAppProperty("DEEPLINK_URL") != null)
                ResultScreen.label= this.midlet.getAppProperty("DEEPLINK_URL");

            ResultScreen.paused = Strings.getInstance().checkStatus(true);
            ResultScreen.uploadPending = Strings.getInstance().checkStatus(false);

            // did we use a cheat code?
            String usedCheats;
            if( (usedCheats = this.midlet.getAppProperty("HO-CHEAT")) != null && usedCheats.equals("true") )
            {
                    System.out.println("cheat");
            }
        }
        catch(Exception ex)
        {
            System.out.println("Error with getting version number");
        }
        // The defaults are restored before the descriptor overrides are read. A missing or
        // non-numeric property throws inside its own try, which leaves the default in place.
        try
        {
        	// defaults
            softKeyCodes[5] = -6;        
            softKeyCodes[6] = -7;
        }
        catch(Exception ex)
        {

        }
        try    
        {
        	// attempt key override
            softKeyCodes[5] = Integer.parseInt(this.midlet.getAppProperty("SOFTKEY_LEFT"));
        }
        catch(Exception ex)
        {
            
        }

        try
        {
            softKeyCodes[6] = Integer.parseInt(this.midlet.getAppProperty("SOFTKEY_RIGHT"));            
        }
        catch(Exception ex)
        {
            
        }

        // back key override
        try
        {
            softKeyCodes[7] = Integer.parseInt(this.midlet.getAppProperty("BACK_KEY"));            
        }
        catch(Exception ex)
        {
        }

        if("true".equals(this.midlet.getAppProperty("DASH-use-doublebuffer")))
            doubleBuffered = true;
            
        
        // everything is now set up
        started = true;

        // A dedicated game thread is started only when serialFrames is false. In the other mode,
        // run() must be scheduled elsewhere, and it then requeues itself.
        if( !GameConfig.serialFrames )
        {
            gameThread = new Thread(this);            
            resetKeyState();            
            gameThread.start();
        }
        else
        {
            resetKeyState();
        }
        
        // The first screen is not built while the orientation is wrong. pendingSwitch makes
        // sizeChanged build it later, and the early return also skips the screen size refresh
        // below.
        if(
           (GameConfig.portraitOnly && this.getWidth() > this.getHeight() )
           || (GameConfig.landscapeOnly && this.getHeight() > this.getWidth() )
          )
        {
            // pause game, prompt to reorientate
            if(!needsReorient)
            {
            	// not yet been caught
                needsReorient = true;
                pendingSwitch = true;
                this.hideNotify();
                return;
                
            }
        }
        else
        {
        	// we're good
            this.switchScreen("gs_FTI");
        }

        // adjust for rotation of screen
        if(GameConfig.portraitOnly || GameConfig.landscapeOnly )
        {
            screenWidth = Device.getWidth();
            screenHeight = Device.getHeight();            
        }
    }

    protected final void paint(Graphics g)
    {
        // detect a long gap since the last paint
        if(GameConfig.gapCheck && GameConfig.gapCheckInPaint)
        {
            long diff = (System.currentTimeMillis() - this.lastPaintTime);
        	// if last update was very long ago, we're most likely resuming from an interruption
            if(this.lastPaintTime > 0 && diff > GameConfig.gapLength && !skipTimeCheck)
            {
                Device.handleTimeGap(diff);
                this.hideNotify();
                this.showNotify();                
            }            
            this.lastPaintTime =  System.currentTimeMillis();
            skipTimeCheck = false;
        }
        
        // prompt to reorientate the screen
        if((GameConfig.portraitOnly || GameConfig.landscapeOnly) && needsReorient)
        {
            g.setColor( 0 );
            g.fillRect( 0, 0, super.getWidth(), super.getHeight() );
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0x00FFFFFF);
            this.wrappedLines = TextWrapper.wrap(this.getWidth(), this.reorientText, new Font2(g.getFont()));
            for( int i = 0; i < this.wrappedLines.length; i++)
			{
				g.drawString( "Please Reorientate Handset Screen", 7, ( super.getHeight() >> 1 )- 40 , Graphics.TOP | Graphics.LEFT );
				g.drawString( "R\u00e9orientez l\u2019\u00e9cran s\u2019il vous pla\u00eet", 7, ( super.getHeight() >> 1 )- 20 , Graphics.TOP | Graphics.LEFT );
				g.drawString( "Riposiziona Schermo", 7, ( super.getHeight() >> 1 ), Graphics.TOP | Graphics.LEFT );
				g.drawString( "Bitte richte Display neu aus", 7, ( super.getHeight() >> 1 ) + 20, Graphics.TOP | Graphics.LEFT );
				g.drawString( "Reorienta la pantalla del m\u00f3vil", 7, ( super.getHeight() >> 1 ) + 40, Graphics.TOP | Graphics.LEFT );
			}
		return;
        }
        
            
        // automatically draw the pause screen when we're paused
        if(this.paused)
        {
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.setColor(-1);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            if(Strings.getInstance().table != null)
                g.drawString(Strings.getInstance().get(45), this.getWidth() / 2, this.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

    
        if(doubleBuffered)
        {
            if(backBuffer != null )                
                g.drawImage(backBuffer, 0, 0, 0);
        }
        else
        {
            if(currentScreen != null)
            {
                if(useFrameLimit)
                {
                    try
                    {
                        currentScreen.draw(g);
                    }
                    catch(Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
                else
                    currentScreen.draw(g);
            }
        }
        
        this.drawSoftKeys(g);
            
    }

    public static void setLeftLabel(String left)
    {
        // When debugMode is off, the labels are deliberately stored swapped, so setLeftLabel fills
        // the right slot.
        if(debugMode)
        {
            leftLabel= left;
            return;
        }

        rightLabel = left;
    }
        
    public static void setRightLabel(String right)
    {
        if(debugMode)
        {
            rightLabel = right;
            return;
        }
        
        leftLabel = right;
    }
	

    private void drawSoftKeys(Graphics g)
    {
        
        if(!softKeysEnabled || softKeyFont == null)
        {
            return;
        }
        
        // translate to 0
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The clip extends 32 pixels below the canvas height, so bottom-anchored labels are not
        // cut off.
        g.setClip(0, 0, this.getWidth(), this.getHeight() + 32);
        softKeyFont.begin();
        
        // left label
        if(leftLabel != null)
        {
            softKeyFont.drawString(g, leftLabel, 2, this.getHeight(),  Graphics.BOTTOM | Graphics.LEFT);
        }
        
        // right label
        if(rightLabel != null)
        {
            softKeyFont.drawString(g, rightLabel, (this.getWidth() - 2), this.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    // fps + frame limit


private void repaintNow()
{
    repaint();
    serviceRepaints();    
}

public final void run()
{
	boolean quitMe = false;
    long currTime;    
    
    // if paused on entry, draw the pause screen first
    if(paused)
        repaintNow();
	
	// safe context switch!
	if( !GameConfig.serialFrames )
	{
		try
		{
			Thread.sleep(100);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	// calc the start time
	this.frameStartTime = System.currentTimeMillis();

	// 20fps
	this.frameDelay = 50;	
	    
    do
    {
    
        // waiting for the screen to be reorientated
        if((GameConfig.portraitOnly || GameConfig.landscapeOnly) && needsReorient)
        {
            // While waiting for reorientation, or while paused, the loop only repaints. It keeps
            // spinning on this thread without sleeping until the condition clears; in serial frame
            // mode it ends the call, so the UI thread can deliver sizeChanged.
            repaintNow();
            quitMe = GameConfig.serialFrames;
            continue;
        }
        
        // paused: keep drawing the pause screen
    	if(paused && !GameConfig.serialFrames)
        {
    		repaintNow(); 
    		continue;
        }
    	
    	
    	// <while active>
        while(!this.paused && !quitMe)
       {
            // allocate a backbuffer if needed
           if(this.doubleBuffered && this.backBuffer == null)
           {
               this.backBuffer = Image.createImage(((Displayable) Device.canvas).getWidth(), ((Displayable) Device.canvas).getHeight());
               this.backGraphics = this.backBuffer.getGraphics();                         
           }
            

                if(currentScreen != null)
                {
                    // draw
                    if(useFrameLimit)
                    {   
                        try
                        {                            
                            {
    
                            // Sound id 117 is restarted whenever it is not playing and a text
                            // screen is shown, or whenever playMenuMusic is set.
                            if(!Device.isPlaying(117) &&  currentScreen != null && (playMenuMusic || currentScreen instanceof TextScreen) )
                                Device.play(117, true, false);

                            // poll / update the device
                            Device.update();
                            this.currentScreen.update();
                            if(this.doubleBuffered)
                               this.currentScreen.draw(this.backGraphics);                 
                            
                            }

                        }
                        catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                    else 
                    {
                        this.currentScreen.update();
                        if(this.doubleBuffered)
                           this.currentScreen.draw(this.backGraphics);                 
                    }
                }
            
            clearPressedKeys();
            
            repaintNow();        
            
            
            //
            // FRAME CAP CODE
            //
            
            currTime = (System.currentTimeMillis() - this.frameStartTime);
            
            if(GameConfig.fixedSleep)
            {
                try
                {
                    Thread.sleep(GameConfig.sleepTime);
                }
                catch(Exception ex)
                {
                }
            }
            else if(this.frameLimited)
            {
                try
                {
                    // With frameDelay 50 and a 30 ms frame, the loop sleeps 20 ms, aiming at 20
                    // frames a second. A frame that runs over 50 ms gets no sleep.
                    if(currTime < this.frameDelay)
                        Thread.sleep(this.frameDelay - currTime);
                }
                catch(Exception ex)
                {
                }            
            }
    
            // restart the frame cap timer and adjust for a clock going backwards
            if(currTime < 0)
            {
                Device.timeOffsets[0] += currTime;
                currTime = 0;               
            }
                    
            // The start is advanced to the end of the frame cap sleep, so the sleep is not counted
            // again in the next frame. For example, a 30 ms frame with a 20 ms sleep at frameDelay
            // 50 starts the next frame 50 ms later; a frame that runs over starts it at once.
            this.frameStartTime += (this.frameLimited && !GameConfig.fixedSleep) ? Math.max(currTime, this.frameDelay) : currTime;
         
            // This is the same gap handling as in paint, done per frame in the loop when it is not
            // done in paint. The constructor turns checkSlowFrames off for the handset it detects.
            if(GameConfig.gapCheck && !GameConfig.gapCheckInPaint && this.checkSlowFrames && currTime > GameConfig.gapLength)
            {
                Device.handleTimeGap(currTime);
                this.hideNotify();
                this.showNotify();
            }
           
            // In this mode the loop runs a single frame per call. The end of run() then requeues
            // the canvas through callSerially, so frames run on the UI thread instead of a
            // dedicated thread.
            if(GameConfig.serialFrames)
                quitMe = true;
            
            if(this.quitting)
                quitMe = true;
        
        }

        if(GameConfig.serialFrames)
            quitMe = true;
    }while(!quitMe);

    // Requeueing stops once quitting is set, which ends the serial frame chain.
    if(GameConfig.serialFrames && !quitting)
    {
        Display.getDisplay(midlet).callSerially(this);
    }
    
    if(this.quitting)
        this.quit();
}


    /**
    * notify that we've been paused
    */
    protected final void hideNotify()
    {
        // This guard makes repeated hide calls harmless. Key state is reset only on the first one.
        // When neverPause is set, the canvas is never marked paused.
        if(!this.paused)
        {
            this.resetKeyState();
            if(!GameConfig.gapCheck)
                Device.pauseClock(0);
            
            if(!GameConfig.neverPause)
            {
                if(this.currentScreen != null)
                {
                    this.currentScreen.pause();                    
                }                
                this.paused = true;
                Device.stopAll();
                Device.update();
            }
        }
    }
    
    /**
    * called when the user re-enters the game
    */
    protected final void showNotify()
    {
        // Resume happens here only when the string table is null. Otherwise it waits for a key
        // press, which then shows the pause text drawn in paint.
        if(Strings.getInstance().table == null)
            resumeFromPause();
    }
    
    /**
    * implement the pause functionality
    */
    private void resumeFromPause()
    {
        // Sound 117 is replayed only if Device still reports it as the current id after stopAll in
        // hideNotify.
        if(!GameConfig.neverPause && this.paused)
        {
            if(Device.getPlayingId() == 117)
                Device.play(117, true, false);
            
            // reset our key press count / state array
            this.resetKeyState();
    
            Device.resumeClock(0);
            
            this.paused = false;            
        }
         
    }

    // key handling code

    /**
    * builds the table that maps key codes to actions
    */
    private static void buildKeyLookup()
    {
        // The table is built once and never rebuilt. Overrides written to softKeyCodes in initApp
        // only take effect if they happen before the first key event.
        if(keyLookup != null)
            return;
        
        int maxVal, minVal;
        maxVal = minVal = softKeyCodes[0];

        for(int i = 1; i < softKeyCodes.length; i++)
       {
            minVal = Math.min(minVal, softKeyCodes[i]);
            maxVal = Math.max(maxVal, softKeyCodes[i]);   
       }
            
        
        // calculate the range sizes, and set up the array to map the stuff as we want!
        keyRangeSize = maxVal - minVal + 1;
        keyRangeOffset = -minVal;
        
        // Slots for key codes that no action claims keep -111, so the caller can tell "unmapped"
        // apart from action 0. When two actions share a key code, the later index wins, so the
        // zeroed entries 0 to 4 all leave code 0 mapped to 4.
        keyLookup = new int[keyRangeSize];
        for(int i = 0; i < keyLookup.length; i++)
            keyLookup[i] = -111;

        // store the action (i) at the key code plus keyRangeOffset
        for(int i = 0; i < softKeyCodes.length; i++)
            keyLookup[softKeyCodes[i] + keyRangeOffset] = i;
    }

    /**
    * maps a key code to an action through the lookup table
    */
    private int keyToAction(int keyCode)
    {
        int ret;
        
        if(keyLookup == null)
        {
            MainCanvas.buildKeyLookup();
        }
        // translate the keyCode into an action
        if( ((keyCode + keyRangeOffset) >= keyLookup.length) || (keyCode + keyRangeOffset < 0) )
                return -111;
        ret = keyLookup[keyCode + keyRangeOffset];

        return ret;
    }
    
    /**
    * use the canvas.getGameAction(keyCode) method to figure out what it should be.
    */
    private int gameActionFor(int keyCode)
    {
        int gamePadKeyCode=0;
        try
        {
            if(GameConfig.customKeys)
            {
                // map it backwards
                if(keyCode == GameConfig.leftKeyCode)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[2]);
                else if(keyCode == GameConfig.rightKeyCode)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[3]);
                else if(keyCode == GameConfig.upKeyCode)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[0]);
                else if(keyCode == GameConfig.downKeyCode)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[1]);
                else if(keyCode == GameConfig.fireKeyCode)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[4]);
                else if(keyCode == GameConfig.starKeyCode)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[18]);
                else if(keyCode == GameConfig.key1Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[8]);
                else if(keyCode == GameConfig.key2Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[9]);
                else if(keyCode == GameConfig.key3Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[10]);
                else if(keyCode == GameConfig.key4Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[11]);
                else if(keyCode == GameConfig.key5Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[12]);
                else if(keyCode == GameConfig.key6Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[13]);
                else if(keyCode == GameConfig.key7Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[14]);
                else if(keyCode == GameConfig.key8Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[15]);
                else if(keyCode == GameConfig.key9Code)
                    gamePadKeyCode = this.getGameAction(softKeyCodes[16]);
            }
            else
            {
                // use normal key codes
                if( (keyCode == '*' || keyCode == -3 || keyCode == 'a' || keyCode == 'A') && GameConfig.starKey )
                    gamePadKeyCode = this.getGameAction('*');
                else
                    gamePadKeyCode = this.getGameAction(keyCode);
            }
        }
        catch(Exception ex)
        {
            // stop very old phones exploding
        }
        
        
        switch (gamePadKeyCode)
        {
        case Canvas.UP:
            return 0;
        case Canvas.LEFT:
            return 2;                
        case Canvas.RIGHT:
            return 3;
        case Canvas.DOWN:
            return 1;
        case Canvas.FIRE:
            return 4;
        }
        
        return -111;
    }

    
    
    /**
    * generic key handling code: maps the key to an action and passes it to the current screen
    */
    protected final void keyPressed(int keyCode)
    {
        // A key press while paused only resumes the game; it is not delivered to the screen. This
        // keeps the resume key from also acting in the game.
        if(this.paused)
        {
            resumeFromPause();
            return;
        }

        if( (GameConfig.portraitOnly || GameConfig.landscapeOnly) && needsReorient)
            return;
        
        int action;
        
        // Key code 0 would map to an action through the zeroed direction slots, and -10 is probed
        // in the constructor. Both are dropped before any mapping.
        if(keyCode == -10)
        	return; 
        if(keyCode == 0)
        	return;
        
        
        if(GameConfig.customKeys && keyCode == GameConfig.leftSoftKeyCode)
            action = 5;
        else if(GameConfig.customKeys && keyCode == GameConfig.rightSoftKeyCode)
            action = 6;
        else if(GameConfig.customKeys && keyCode == GameConfig.fireKeyCode)
            action = 4;
        else if(GameConfig.customKeys && keyCode == GameConfig.downKeyCode)
            action = 1;
        else if(GameConfig.customKeys && keyCode == GameConfig.upKeyCode)
            action = 0;
        else if(GameConfig.customKeys && keyCode == GameConfig.rightKeyCode)
            action = 3;
        else if(GameConfig.customKeys && keyCode == GameConfig.leftKeyCode)
            action = 2;
        
        else if(GameConfig.customKeys && keyCode == GameConfig.starKeyCode)
            action = 18;
        else if(GameConfig.customKeys && keyCode == GameConfig.key1Code)
            action = 8;
        else if(GameConfig.customKeys && keyCode == GameConfig.key2Code)
            action = 9;
        else if(GameConfig.customKeys && keyCode == GameConfig.key3Code)
            action = 10;
        else if(GameConfig.customKeys && keyCode == GameConfig.key4Code)
            action = 11;
        else if(GameConfig.customKeys && keyCode == GameConfig.key5Code)
            action = 12;
        else if(GameConfig.customKeys && keyCode == GameConfig.key6Code)
            action = 13;
        else if(GameConfig.customKeys && keyCode == GameConfig.key7Code)
            action = 14;
        else if(GameConfig.customKeys && keyCode == GameConfig.key8Code)
            action = 15;
        else if(GameConfig.customKeys && keyCode == GameConfig.key9Code)
            action = 16;
        
        // treat these keys as '*'
        else if( (keyCode == '*' || keyCode == -3 || keyCode == 'a' || keyCode == 'A') && GameConfig.starKey)
            action = 18;
        
        else
            action = keyToAction(keyCode);
        
        
        // -111 is the "no mapping" marker used by keyLookup, keyToAction and gameActionFor.
        // Falling back to the platform's game action catches handsets whose direction keys differ
        // from softKeyCodes.
        if(action == -111)
        {
            action = gameActionFor(keyCode);
            if(action == -111)
                return;
        }
        
        
        
        // The action indexes both key arrays, which hold 0x15 entries; keyToAction and the
        // override branches only yield 0 to 18, and gameActionFor only 0 to 4. Any new action id
        // must stay below 0x15.
        keyPressCounts[action]++;
        keyReleasedFlags[action] = false;

        if(this.currentScreen != null)
        {
            try
            {
                this.currentScreen.keyDown(action);
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /**
    * marks the action of the released key, so it is cleared after the next frame
    */
    protected final void keyReleased(int keyCode)
    {
        int action;
        if(keyCode == -10)
        	return;
        
        if(GameConfig.customKeys && keyCode == GameConfig.leftSoftKeyCode)
            action = 5;
        else if(GameConfig.customKeys && keyCode == GameConfig.rightSoftKeyCode)
            action = 6;
        else if(GameConfig.customKeys && keyCode == GameConfig.fireKeyCode)
            action = 4;
        else if(GameConfig.customKeys && keyCode == GameConfig.downKeyCode)
            action = 1;
        else if(GameConfig.customKeys && keyCode == GameConfig.upKeyCode)
            action = 0;
        else if(GameConfig.customKeys && keyCode == GameConfig.rightKeyCode)
            action = 3;
        else if(GameConfig.customKeys && keyCode == GameConfig.leftKeyCode)
            action = 2;
        
        else if(GameConfig.customKeys && keyCode == GameConfig.starKeyCode)
            action = 18;
        else if(GameConfig.customKeys && keyCode == GameConfig.key1Code)
            action = 8;
        else if(GameConfig.customKeys && keyCode == GameConfig.key2Code)
            action = 9;
        else if(GameConfig.customKeys && keyCode == GameConfig.key3Code)
            action = 10;
        else if(GameConfig.customKeys && keyCode == GameConfig.key4Code)
            action = 11;
        else if(GameConfig.customKeys && keyCode == GameConfig.key5Code)
            action = 12;
        else if(GameConfig.customKeys && keyCode == GameConfig.key6Code)
            action = 13;
        else if(GameConfig.customKeys && keyCode == GameConfig.key7Code)
            action = 14;
        else if(GameConfig.customKeys && keyCode == GameConfig.key8Code)
            action = 15;
        else if(GameConfig.customKeys && keyCode == GameConfig.key9Code)
            action = 16;
        
        // treat these keys as '*'
        else if( (keyCode == '*' || keyCode == -3 || keyCode == 'a' || keyCode == 'A') && GameConfig.starKey)
            action = 18;
        
        else
            action = keyToAction(keyCode);
        
        if(action == -111)
        {
            action = gameActionFor(keyCode);
            if(action == -111)
            {
                return;
            }
        }        

        // The release only sets a flag. keyPressCounts stays non-zero until clearPressedKeys runs
        // after the next frame, so isKeyDown still reports the key for that frame.
        keyReleasedFlags[action] = true;

        if(this.currentScreen != null)
            this.currentScreen.keyUp(action);
        
    }

    private int softKeyAt(int x, int y)
    {
        // Only the 30x30 pixel corner boxes count as soft key taps, and only while a label is set.
        // Any other touch is passed to the screen as pseudo key 100.
        if(leftLabel != null && x > 0 && x < 30 && y > (this.getHeight() -30) && y < this.getHeight())
        {
            return 1;
        }
        else if(rightLabel != null && x > (this.getWidth() -30) && x < this.getWidth() && y > (this.getHeight() -30) && y < this.getHeight())
        {
            return 2;        
        }
        
        return 0;
    }

    public static int[] pointerX = new int[3];	// x coord of pointer
    public static int[] pointerY = new int[3];	// y coord of pointer
    public static long[] pointerTime = new long[3];	// time of pointer change
    
    protected final void pointerPressed(int x, int y)
    {
        // As with keyPressed, a tap while paused only resumes the game.
        if(this.paused)
        {
            resumeFromPause();
            return;
        }

        if(softKeyAt(x, y) == 1)
        {
            this.keyPressed(softKeyCodes[5]);
            return;
        }
        else if(softKeyAt(x, y) == 2)
        {
            this.keyPressed(softKeyCodes[6]);
            return;
        }
        
        // Slots 0, 1 and 2 of the pointer arrays hold the last press, drag and release. Screens
        // read them when they receive 100, 101 or 102.
        this.pointerX[0] = x;
        this.pointerY[0] = y;
        this.pointerTime[0] = System.currentTimeMillis();
        if(this.currentScreen != null)
            this.currentScreen.keyDown(100);
    }
    
    protected final void pointerDragged(int x, int y)
    {
        this.pointerX[1] = x;
        this.pointerY[1] = y;
        this.pointerTime[1] = System.currentTimeMillis();
        if(this.currentScreen!= null)
            this.currentScreen.keyDown(101);
    }
    
    protected final void pointerReleased(int x, int y)
    {
        this.pointerX[2] = x;
        this.pointerY[2] = y;
        this.pointerTime[2] = System.currentTimeMillis();

        if(this.currentScreen!= null)
            this.currentScreen.keyDown(102);
    }

    /**
    * resets the keys that have been given a "released" flag by the operating system
    */
    private static void clearPressedKeys()
    {
        // This clears only the actions flagged released, so a key pressed and released within one
        // frame is still seen by that frame's update. It runs after update and before the repaint.
        for(int i = 0; i < 0x15; i++)
        {
            if(keyReleasedFlags[i])
            {
                keyPressCounts[i] = 0;                
                keyReleasedFlags[i] = false;
            }
        }
    }

    /**
     * The arrays are allocated lazily here. keyPressed, keyReleased and clearPressedKeys all
     * assume this has run, because they would otherwise dereference null arrays. initApp calls it
     * before the loop starts.
     */
    static void resetKeyState()
    {
        if(keyPressCounts == null)
        {
            keyPressCounts = new int[0x15];
        }
        if(keyReleasedFlags == null)
        {
            keyReleasedFlags = new boolean[0x15];
        }

        for(int i = 0; i < 0x15; i++)
        {
            keyPressCounts[i] = 0;
            keyReleasedFlags[i] = false;
        }
        
    }

    

    public static boolean isKeyDown(int keyId)
    {
        // the count is cleared after the key is released
        if(keyPressCounts[keyId] > 0)
        {
            return true;
        }

        return false;
    }

    // end of key handling code

    
    
    /**
    * sets the internal quit flag, thus making the main loop exit cleanly
    * after the next upkeep
    */
    protected final void quit()
    {
        // quitting is set first, so a repeated call, including the one at the end of run(), does
        // nothing. The main loop stops at its next check.
        if(!this.quitting)
        {
            this.quitting = true;

            Device.stopAll();
            this.midlet.exitApp();
        }
    }

    /**
    * my handling of a switchScreen request.  its basically a huge case statement that deletes and creates screens
    */
    public final void switchScreen(String dest)
    {
        System.out.println("canvas trying switch to " + dest);
        // Menu destinations reset the history index to 0. Any other destination advances it and
        // wraps at gameData.historySize. That size must not exceed the nine entries of
        // screenHistory, because currentValue would then index past it.
        try
        {
                // if the dest is mainmenu or lang menu, reset the index
                if(dest.equals("gs_mainMenu"))
                {
                    shiftHistoryBack();                    
                }
                else if(dest.equals("gs_langMenu"))
                {
                    shiftHistoryBack();
                }
                else
                {
                    // normal operation
                    // first update the historyIndex and previousIndex
                    shiftHistoryForward();                    
                }
    
            // The labels are cleared before each new screen is built, so a screen shows only the
            // labels it sets itself.
            this.setLeftLabel("");
            this.setRightLabel("");
            
            // begin switching
            if(currentScreen != null)
            {
                // cleanly kill the previous screen
                currentScreen.destroy();
            }
    
            
            if(dest.equals("gs_FTI"))
            {
            		currentScreen = new StorageScreen(this);
                
            }    
            else if(dest.equals("Switcher"))
            {
                currentScreen = new SongSelectScreen(this);
            }
            else if(dest.equals("gs_resultsScreen"))
            {
                currentScreen = new ResultScreen(this, state);
            }
            else if(dest.equals("gs_langMenu"))
            {
                // select language
                currentScreen = new LanguageMenu(this);
            }
            else if(dest.equals("gs_mainMenu"))
            {
                currentScreen = new StartMenuScreen(this);
            }
            else if(dest == "gs_OptionsMenu")
            {    
                currentScreen = new OptionsScreen(this);      
            }
            else if(dest == "gs_CreditsScroll")
            {
                currentScreen = new ScrollingCredits(this);
            }
            else if(dest.equals("gs_powerupSelect"))
            {
                currentScreen = new PowerupScreen(this, gameData.powerups);
            }
            else if(dest.equals("gs_mainGame"))
            {            	
                if( screenMode == 6 )
                {
                    this.currentScreen = new GameScreen(this, this.state.song, this.state.difficulty, false, 0, false);
                }
                else
                {
                    // else drop into game
                    this.currentScreen = new GameScreen(this, this.state.song, this.state.difficulty, this.remix, this.tempoMode, false);
                }
            }
            else if(dest.equals("gs_mainGameMP"))
            {
                this.currentScreen = new GameScreen(this, this.state.song, this.state.difficulty, false, 0, true);
            }
            else if(dest.equals("dlDisclaimer"))
            {
                currentScreen = new TextScreen(this, "Warning, service charges may apply. Press OK/5 to continue.");
                ((TextScreen) currentScreen).hasCatalogue = true;
            }
            else if(dest == "netDisclaimer")
            {
                currentScreen = new TextScreen(this, "Warning, service charges may apply.\n\nYou will not be able to restart a multi-player match once it has started.  Pausing a multi-player match will force you to forfeit your current match and return to the DDR Network menu.\n\n  Press OK/5 to continue.");
                ((TextScreen) currentScreen).hasMultiplayer = true;                
            }
            else if(dest == "gs_MoreGames")
            {
                    if(ResultScreen.isDemo)
                    {
                       if(ResultScreen.paused && ResultScreen.label != null)
                            if( ResultScreen.moreGamesRequested)
                                currentScreen = new TextScreen(this, Strings.getInstance().get(25));
                           else
                                currentScreen = new TextScreen(this, Strings.getInstance().get(22));
                       else
                            currentScreen = new TextScreen(this, Strings.getInstance().get(21));
                    }
                    else
                        currentScreen = new TextScreen(this, Strings.getInstance().get(44));
                    
                    ((TextScreen )currentScreen).hasPlatformLink = true;
            }
            else if(dest == "quitConfirm")
            {
                if(GameConfig.muteOnQuit)
                {
                    MainCanvas.soundWasOn = options.enabled;
                    options.enabled = false;                    
                    Device.setSoundOn(false);                        
                }
                
                currentScreen = new TextScreen(this, Strings.getInstance().get(43));
                if(ResultScreen.isDemo )
                   ((TextScreen) currentScreen).hasMoreGames = true;                     
                else
                    ((TextScreen) currentScreen).hasMoreGames = true;                     
            }
            else if(dest == "networkLossMsg")
            {
                currentScreen = new TextScreen(this, "You have lost connection to the DDR Network. Press Right Softkey to continue.");
            }
            else if(dest.equals("gs_Help"))
            {
                currentScreen = new TextScreen(this, 106);           
                ((TextScreen) currentScreen).hasOptionsNav = true;                
            }
            else if(dest.equals("gs_About"))
            {
                currentScreen = new TextScreen(this, 111);
            }        
            else if(dest == "gs_KTXBAI")
            {
              currentScreen = new EndingScreen(this, (byte) 1);
            }
            else if(dest == "gs_GameOver")
            {
              currentScreen =  new EndingScreen(this, (byte) 0);
            }
            else if(dest.equals("mp_test"))
            {
                currentScreen = new GameScreen(this, 0, 0, false, 0, true);                
            }
            else if(dest == "gs_Intro")
            {
                currentScreen = new IntroScreen(this);
                
            }
            // The online service's destinations (multiplayer, downloads, leaderboards) are not part
            // of this program: they show its lost-connection message.
            else
                switchScreen("networkLossMsg");

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            this.exit();
        }
    }

    public final void exit()
    {
        // exit now
        this.quit();
    }

    // navigator implementation
    public final int currentValue()
    {
        return screenHistory[historyIndex];
    }
    
    // navigator implementation
    public final int previousValue()
    {
        return screenHistory[previousIndex];
    }

    public static String getAppProperty2(String descriptor) 
    { 
        return MainCanvas.midlet.getAppProperty(descriptor); 
    }

    /**
     * @param r
     * @param g
     * @param b
     * @return int representing the rgb colour (r,g,b)
     */
	public static int rgb(int r, int g, int b) {
		// For example, rgb(255, 126, 0) gives 0xFF7E00. Components above 255 would spill into the
		// next channel.
		return (r<<16) + (g<<8) + (b<<0);
	}

	
    // Frame rate limiting code

    private boolean doubleBuffered = false;
    private boolean frameLimited = true;
    private boolean useFrameLimit = true;
    private boolean checkSlowFrames = true;

	private Image backBuffer = null;
	private Graphics backGraphics = null;

	protected static int frameDelay;

	private long frameStartTime = 0;

	/**
	 * fills a rectangle with the given colour
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param c
	 */
	public static void fillRectColor(Graphics g, int x, int y, int w, int h,
			int c) {
		g.setColor(c);
		g.fillRect(x, y, w, h);
	}
    
}
