/*
 * Runs a four-lane rhythm chart through loading, an intro animation, play, an outro and a result
 * banner, with state choosing what update, draw and the keys do. Loading reads sync points,
 * section marks and one difficulty's notes, links hold heads to tails and sets score maxima. In
 * play, update turns clock 1 into ticks at 150 per second, interpolates a beat position and steps
 * past missed notes, while key events go through tryHitNote to applyHit for score and
 * computePoints for energy. A charged power meter lets applyAction flag upcoming notes through
 * Beat.level bits. A set overlay takes over update and keys.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Serves as the Navigator for its own overlays, so a PauseMenu or TextScreen built with this
 * reports moniker changes to switchScreen here before any reach the canvas.
 */
public final class GameScreen implements Screen, Navigator, Drawable
{
    /**
     * While set, update and both key handlers hand everything to it and draw paints it over the
     * current state; pause puts a PauseMenu here and switchScreen can swap in a TextScreen or a
     * new PauseMenu.
     */
    Screen overlay;
    /**
     * Phase of the screen: 0 loading, 1 intro, 2 playing, 3 outro, 4 result banner. Change it
     * through setState so each phase gets its sprites, labels and transition.
     */
    int state;
    /**
     * Step of the intro, counting up from 0 to 4, or of the outro, counting down from 4 to 0; -1
     * means the phase has just been entered and its first step is not timed yet.
     */
    int introStep;
    /**
     * Clock-1 time at which the current intro or outro step, or the result banner, began; the
     * AnimatedSprites take it as their start time.
     */
    long stepStart;
    /**
     * Receptors for the intro: arrow0 slides in from the right edge to lane 0, arrow3 from the
     * left to lane 3, arrow2 up from the bottom to lane 2 and arrow1 down from the top to lane 1,
     * each over 400 ms.
     */
    AnimatedSprite arrow0;
    AnimatedSprite arrow3;
    AnimatedSprite arrow2;
    AnimatedSprite arrow1;
    /**
     * Three title pieces from strips 53, 54 and 55 that drop from above the screen to y 16 during
     * intro step 2.
     */
    AnimatedSprite title1;
    AnimatedSprite title2;
    AnimatedSprite title3;
    /**
     * Score counter box: counterEdge draws frame 0 of strip 56 once and counterBody draws frame 1
     * repeated over the cells the score digits need.
     */
    AnimatedSprite counterEdge;
    AnimatedSprite counterBody;
    /**
     * Only its position is used: it slides in from past the right edge and gives the point where
     * the score text is drawn in the intro and outro.
     */
    AnimatedSprite scoreLabel;
    String scoreText;
    /**
     * Sync points pairing a song tick (150 per second) with a beat position; update and the hit
     * test interpolate linearly between neighbours, so every conversion between time and position
     * goes through them.
     */
    MusicPosition[] syncPoints;
    /**
     * Four beat positions from the chart; each is drawn as a label while on screen, and play ends
     * once songPosition passes the last one.
     */
    int[] sectionMarks = new int[ 4 ];
    /**
     * Notes of the chosen difficulty. In each Beat, id is the lane mask, hitIndex is -1 while
     * unjudged, -2 once missed or voided and otherwise the hit's tick offset, and level collects
     * action flags: 1 hidden, 2 and 4 score multipliers, 8 doubled energy gain, 0x10 doubled
     * timing windows, 0x20 autoplay range. Scans stop at the first note past a limit, so they rely
     * on ascending beatValue.
     */
    Beat[] beats;
    /**
     * Oldest note not yet passed; update moves it on by one note per frame once that note lies
     * more than 1024 units behind songPosition, and hit tests look only at it and the three after
     * it.
     */
    int currentBeat;
    /**
     * First note not yet scrolled fully above the top edge; during play it only grows, and
     * restartSong sets it back to 0.
     */
    int firstVisibleBeat;
    Navigator navigator;
    /**
     * Elapsed play time in song ticks, (now − startTime) × 150 / 1000, so one tick is about 6.7
     * ms; every timing window is counted in these ticks.
     */
    long songTick;
    /**
     * Current beat position, interpolated from songTick between the two sync points around it; by
     * the bpm formula 1024 units make one beat, and notes are placed on screen relative to this
     * value.
     */
    long songPosition;
    /**
     * Index of the sync point the song is heading towards; 0 means play has not reached the first
     * one, so songPosition stays 0, no notes are drawn and presses are not judged.
     */
    int syncIndex;
    boolean started;
    long startTime;
    /**
     * The canvas's shared GameState, which collects judgement counts, the best streak, the note
     * count, the grade and the final score for later screens.
     */
    GameState stats;
    JudgementHud judgementHud;
    StatusHud statusHud;
    /**
     * Background effect Sprites built by createEffects; they are painted under the notes and told
     * about hits and, in style 0, lane presses.
     */
    Vector effects = new Vector<>();
    /**
     * Y of the receptor row; positionToY puts a note here exactly when its beat position equals
     * songPosition.
     */
    int laneY;
    int pressedMask;
    /**
     * Per lane, clock-1 time when a hit flash started, or -1; update clears it after 400 ms, the
     * same span the flash animation plays over.
     */
    long[] laneFlashTime = new long[ 4 ];
    /**
     * Run of consecutive grade 0 and 1 hits; it drives the combo bonus and the energy boost, and
     * grades 2 and 3 and misses set it to 0.
     */
    int streak;
    int maxStreak;
    /**
     * Misses in a row; computePoints divides the energy penalty by 2 plus a factor taken from it,
     * capped at 8, so a run of misses loses less per note.
     */
    int missStreak;
    /**
     * Per lane, true while the head of a hold on that lane has been hit and the key not let go; it
     * decides whether a tail release scores and how the hold body is drawn.
     */
    boolean[] holding = new boolean[ 4 ];
    /**
     * tempoData holds the MIDI bytes returned by MidiFile.scaleTempo and remapPrograms during
     * loading.
     */
    boolean tempoReady;
    byte[] tempoData;
    /**
     * Colours taken from the canvas: the intro transition is built with transitionColor and
     * fillColor, and backgroundColor is the starting fillColor and is also passed to the palette
     * swaps of several effect styles.
     */
    int transitionColor;
    int backgroundColor;
    SongInfo song;
    /**
     * Difficulty level 0 to 2: it selects which note table loadChart keeps and scales energy
     * changes in computePoints.
     */
    int difficulty;
    boolean remix;
    /**
     * 0 plays at the chart's tempo; 1 shortens every sync gap by 20% and any other value lengthens
     * it by 20%, with MidiFile.scaleTempo given the same direction and percentage in load step 0.
     */
    int tempoMode;
    MidiFile midi;
    long resumeTime;
    long pausedTime;
    /**
     * In multiplayer, running out of energy does not end the song, and the screen ends by going to
     * the score upload.
     */
    boolean multiplayer;
    /**
     * Energy from 0 to 1000, starting at 500; once it reaches 0 addEnergy ignores further changes
     * and rankForScore gives the failing grade 6.
     */
    int energy;
    /**
     * Sum of the grade points of every judgement, from 2 for the best hit to -8 for a miss and 6
     * for a completed hold; rankForScore compares it with the full total.
     */
    int gradePoints;
    /**
     * Maxima set by loadChart: maxScore is what score reaches when every note gets the best grade
     * and every hold its tail bonus, maxComboScore the same for comboScore with an unbroken
     * streak.
     */
    long maxScore;
    long maxComboScore;
    /**
     * Raw points: score grows by each judgement's base points, comboScore by 100 plus the streak
     * for each grade 0 or 1 hit; updateScore turns both into totalScore.
     */
    long score;
    long comboScore;
    /**
     * Number of hold tails in the chart; tails are scored apart from notes in the maxima and in
     * the grade total.
     */
    int holdCount;
    /**
     * Lane geometry: laneSpacing is the receptor frame width plus 10%, and laneX is lane 0's x,
     * chosen so the four lanes sit around the screen's middle.
     */
    int laneSpacing;
    int laneX;
    /**
     * Beat-position span that fills one screen height, so scroll speed follows the receptor frame
     * height.
     */
    int visibleSpan;
    /**
     * Action the power meter triggers, taken from the canvas's chosen powerup; -1 means no power.
     * It also indexes Drawable.thresholds for the charge level.
     */
    int powerType;
    /**
     * Action running now, or -1; autoPlay ends it once the current note passes actionEnd, a beat
     * position set by applyAction.
     */
    int activeAction;
    long actionEnd;
    /**
     * Clock-1 time that drains of a charged meter are counted from, or -1 while the meter is not
     * draining.
     */
    long powerDrainTime;
    /**
     * 0 while charging and 1 once charged, when canAct allows an action; a value of 2 blocks
     * gains, charging and actions alike.
     */
    int powerState;
    /**
     * Power meter from 0 to 1000, starting at 200; addPower fills it on hits and updatePower
     * drains it once charged.
     */
    int power;
    /**
     * How many notes the last drawNotes walked through; action 1 hides that many notes from
     * currentBeat on.
     */
    int visibleCount;
    /**
     * Extra points from the 2 and 4 score multiplier flags, kept apart from score and comboScore
     * and turned into bonusTotal, which setState(3) adds to the final score.
     */
    long bonusScore;
    long bonusComboScore;
    long bonusTotal;
    /**
     * Accuracy forced on autoPlay's next press: 0 with 10% chance, 2 with 10% and 1 otherwise,
     * rolled again after each press.
     */
    int autoAccuracy;
    /**
     * Per lane, frame offset of the press animation: keyDown sets 4, each drawReceptors pass adds
     * 4 and sets it to 0 once past 8, so a press shows two frames.
     */
    int[] pressAnim = new int[ 4 ];
    /**
     * Full-screen Animation for the entry to the intro, one song's play effect and the outro;
     * update and draw test its finished flag to move on.
     */
    Animation transition;
    /**
     * Next loading step; update runs one per call, and restartSong leaves it as it is, so the
     * chart is never read twice.
     */
    int loadStep;
    /**
     * Background effect style, picked at random from 1 to 6 in the constructor and read by
     * createEffects, keyDown, pause, onResume and finishSong.
     */
    byte effectStyle;
    /**
     * Colour filled behind play and the outro; it starts as backgroundColor and effect styles 1 to
     * 5 replace it.
     */
    int fillColor;
    /**
     * Tempo in beats per minute, computed from the sync gap being played; the speed functions turn
     * it into effect intervals.
     */
    long bpm;
    /**
     * Displayed score out of 1,000,000: up to 700,000 for score against maxScore plus up to
     * 300,000 for comboScore against maxComboScore.
     */
    long totalScore;

    /**
     * The index selects the song in the canvas's songs. Difficulty picks the note table and
     * must be 0 to 2, because computePoints indexes a three-entry table with it.
     */
    public GameScreen( Navigator navigator, int index, int difficulty, boolean remix, int tempoMode, boolean multiplayer )
    {
        this.navigator = navigator;
        this.currentBeat = 0;
        this.firstVisibleBeat = 0;
        // Both colours are read before any play starts; they feed the intro transition and the
        // fill.
        this.transitionColor = ( (MainCanvas) this.navigator ).previousValue( );
        this.backgroundColor = ( (MainCanvas) this.navigator ).currentValue( );
        this.fillColor = this.backgroundColor;
        this.stats = ( (MainCanvas) this.navigator ).state;
        // Clear the shared judgement counters, one slot for each accuracy code 0 to 6 that
        // applyHit counts.
        this.stats.maxStreak = 0;

        for ( int q = 0; q < 7; ++q )
        {
            this.stats.judgements[ q ] = 0;
        }

        int colorType;
        int passedColor;
        // Registers a palette swap for strip 24 between grey and either magenta or green, picked
        // with even odds.
        if ( ( colorType = Device.randomInRange( 1, 2 ) ) == 1 )
        {
            passedColor = MainCanvas.rgb( 200, 0, 200 );
        }
        else
        {
            passedColor = MainCanvas.rgb( 0, 254, 0 );
        }
        ResourceCache.addPaletteSwap( 24, MainCanvas.rgb( 108, 108, 108 ), passedColor );
        Device.getFont( 24 );

        this.songTick = 0L;
        this.songPosition = 0L;
        this.syncIndex = 0;
        this.started = false;
        this.remix = remix;
        this.tempoMode = tempoMode;
        this.multiplayer = multiplayer;
        this.totalScore = 0L;
        this.bonusScore = 0L;
        this.bonusComboScore = 0L;
        this.bonusTotal = 0L;
        this.judgementHud = new JudgementHud( this.multiplayer );
        // Energy starts in the middle of its 0 to 1000 range; power starts at 200 further down.
        this.energy = 500;
        this.gradePoints = 0;

        for ( int k = 0; k < 4; ++k )
        {
            this.laneFlashTime[ k ] = -1L;
            this.holding[ k ] = false;
        }

        this.streak = 0;
        this.maxStreak = 0;
        this.missStreak = 0;
        this.comboScore = 0L;
        this.score = 0L;
        this.maxComboScore = 0L;
        this.maxScore = 0L;
        this.song = ( (MainCanvas) this.navigator ).songs[ index ];
        this.difficulty = difficulty;
        this.holdCount = 0;
        this.activeAction = -1;
        this.powerType = ( (MainCanvas) this.navigator ).state.powerup;
        this.statusHud = new StatusHud( identity( this.song.hudStyle ), this.powerType );
        this.visibleCount = 0;
        this.power = 200;
        this.powerDrainTime = -1L;
        this.powerState = 0;

        for ( int k = 0; k < 4; ++k )
        {
            this.pressAnim[ k ] = 0;
        }

        int roll;
        // Roll 0 to 99: below 10 gives accuracy 0, 10 to 19 gives 2, the rest 1; autoPlay rolls
        // with the same odds after each press.
        if ( ( roll = Device.randomInRange( 0, 99 ) ) < 10 )
        {
            this.autoAccuracy = 0;
        }
        else if ( roll < 20 )
        {
            this.autoAccuracy = 2;
        }
        else
        {
            this.autoAccuracy = 1;
        }

        int baseWidth;
        // Free width beside four receptor frames split in 7 and capped at 13, then 16 added; with
        // a 240-pixel screen and 36-pixel frames that is 96 / 7 = 13, plus 16 gives 29, placed
        // after the status HUD's width to give laneY.
        if ( ( baseWidth = ( Device.getWidth( ) - Device.getStrip( 28 ).getFrameWidth( ) * 4 ) / 7 ) > 13 )
        {
            baseWidth = 13;
        }

        // With 36-pixel frames laneSpacing is 36 + 3 = 39, and on a 240-pixel screen laneX is 120
        // − 78 + 18 = 60, giving lanes at 60, 99, 138 and 177.
        this.laneSpacing = Device.getStrip( 28 ).getFrameWidth( ) + Device.getStrip( 28 ).getFrameWidth( ) / 10;
        this.laneX = Device.getWidth( ) / 2 - this.laneSpacing * 2 + Device.getStrip( 28 ).getFrameWidth( ) / 2;
        baseWidth += 16;
        this.laneY = this.statusHud.getWidth( ) + baseWidth;
        this.visibleSpan = 9000;
        // 324000 divided by the frame height: a 36-pixel frame gives 9000 units, nearly nine
        // 1024-unit beats, on screen at once.
        this.visibleSpan = 324000 / Device.getStrip( 28 ).getFrameHeight( );
        this.midi = null;
        this.transition = null;
        this.loadStep = 0;
        this.state = 0;

        // A time of -1 is treated as a clock not yet started, which startClocks sets going; a
        // started clock is resumed instead, so clock 1 runs before the song is timed.
        if ( Device.getTime( 0 ) == -1L )
        {
            Device.startClocks( );
        }
        else
        {
            Device.resumeClock( 0 );
        }

        if ( Device.getTime( 1 ) == -1L )
        {
            Device.startClocks( );
        }
        else
        {
            Device.resumeClock( 1 );
        }

        this.startTime = 0L;
        // Chosen once here; restartSong keeps the same style and its effects.
        this.effectStyle = (byte) Device.randomInRange( 1, 6 );
    }

    private static int identity( int x )
    {
        return x;
    }

    /**
     * Enters a phase and sets it up: 1 builds the intro sprites and the entry transition, 2 clears
     * the pause timers and picks a play transition, 3 computes the grade and stores the final
     * score, 4 sets the left label. Other values only store the state.
     */
    private void setState( int state )
    {
        switch ( state )
        {
            case 1:
            {
                MainCanvas.setLeftLabel( "" );
                MainCanvas.setRightLabel( "" );
                this.introStep = -1;

                // Each arrow ends half a frame left of its lane's x, laneX plus the lane number
                // times laneSpacing.
                this.arrow0 = new AnimatedSprite( Device.getWidth( ), this.laneY, this.laneX - Device.getStrip( 28 ).getFrameWidth( ) / 2, this.laneY, 400L, 28, 0 );
                this.arrow3 = new AnimatedSprite( -Device.getStrip( 28 ).getFrameWidth( ), this.laneY, this.laneX + this.laneSpacing * 3 - Device.getStrip( 28 ).getFrameWidth( ) / 2, this.laneY, 400L, 28, 3 );
                this.arrow2 = new AnimatedSprite( this.laneX + this.laneSpacing * 2 - Device.getStrip( 28 ).getFrameWidth( ) / 2, Device.getHeight( ), this.laneX + this.laneSpacing * 2 - Device.getStrip( 28 ).getFrameWidth( ) / 2, this.laneY, 400L, 28, 2 );
                this.arrow1 = new AnimatedSprite( this.laneX + this.laneSpacing - Device.getStrip( 28 ).getFrameWidth( ) / 2, -Device.getStrip( 28 ).getFrameHeight( ), this.laneX + this.laneSpacing - Device.getStrip( 28 ).getFrameWidth( ) / 2, this.laneY, 400L, 28, 1 );

                // The three title pieces are centred as one group, each starting above the top
                // edge.
                int totalWidth = Device.getStrip( 53 ).getFrameWidth( ) + Device.getStrip( 54 ).getFrameWidth( ) + Device.getStrip( 55 ).getFrameWidth( );
                int startX = Device.getWidth( ) / 2 - totalWidth / 2;
                this.title1 = new AnimatedSprite( startX, -Device.getStrip( 53 ).getFrameHeight( ), startX, 16, 300L, 53, 0 );
                this.title2 = new AnimatedSprite( startX + Device.getStrip( 53 ).getFrameWidth( ), -Device.getStrip( 53 ).getFrameHeight( ), startX + Device.getStrip( 53 ).getFrameWidth( ), 16, 300L, 54, 0 );
                this.title3 = new AnimatedSprite( startX + Device.getStrip( 53 ).getFrameWidth( ) + Device.getStrip( 54 ).getFrameWidth( ), -Device.getStrip( 53 ).getFrameHeight( ), startX + Device.getStrip( 53 ).getFrameWidth( ) + Device.getStrip( 54 ).getFrameWidth( ), 16, 300L, 55, 0 );

                // number of strip cells needed to hold seven digits
                int countWidth = Device.getFont( 23 ).getWidth( 9 ) * JudgementHud.NUM_DIGITS / Device.getStrip( 56 ).getFrameWidth( ) + ( Device.getFont( 23 ).getWidth( 9 ) * JudgementHud.NUM_DIGITS % Device.getStrip( 56 ).getFrameWidth( ) == 0 ? 0 : 1 );
                // The box ends one pixel from the right and bottom edges and is one edge cell plus
                // countWidth body cells wide. With getWidth(9) at 16, seven digits and 20-pixel
                // cells, countWidth is 112 / 20 = 5 plus 1 for the remainder, so 6 body cells.
                int countX = Device.getWidth( ) - 1 - ( countWidth + 1 ) * Device.getStrip( 56 ).getFrameWidth( );
                int countY = Device.getHeight( ) - 1 - Device.getStrip( 56 ).getFrameHeight( );
                this.counterEdge = new AnimatedSprite( countX, Device.getHeight( ), countX, countY, 400L, 56, 0 );
                this.counterBody = new AnimatedSprite( countX + Device.getStrip( 56 ).getFrameWidth( ), Device.getHeight( ), countX + Device.getStrip( 56 ).getFrameWidth( ), countY, 400L, 56, 1 );
                this.counterBody.setCount( countWidth );
                // Slides from eight getWidth(9) widths past the right edge to the right edge,
                // level with the bottom of the counter box.
                this.scoreLabel = new AnimatedSprite( Device.getFont( 23 ).getWidth( 9 ) * 8 + Device.getWidth( ), countY + Device.getStrip( 56 ).getFrameHeight( ), Device.getWidth( ), countY + Device.getStrip( 56 ).getFrameHeight( ), 400L, 0, 0 );

                // The intro always shows a zeroed seven-digit score; the outro draws stats.score
                // instead.
                this.scoreText = "0000000";
                this.stepStart = Device.getTime( 1 );
                this.state = state;

                Rect rect = new Rect( 0, 0, Device.getWidth( ), Device.getHeight( ) );
                // update holds the intro steps until this transition reports finished.
                this.transition = new Animation( (byte) 4, rect, 8, 8, 100L, this.transitionColor, this.fillColor, null, 0, (byte) 0 );
                return;
            }

            case 2:
                // Clear the pause bookkeeping that pause adds to.
                this.resumeTime = 0L;
                this.pausedTime = 0L;

                if ( this.transition != null )
                {
                    this.transition = null;
                }

                // Only the song named diveish gets a play transition; any other play runs with
                // transition null.
                if ( this.song.name.equals( "diveish" ) )
                {
                    Rect rect = new Rect( 0, 0, Device.getWidth( ), Device.getHeight( ) );
                    this.transition = new Animation( (byte) 0, rect, 16, 16, 500L, 0, 0, null, 0, (byte) 0 );
                }
                else
                {
                    this.transition = null;
                }

                this.state = state;
                return;

            case 3:
                MainCanvas.setLeftLabel( "" );
                MainCanvas.setRightLabel( "" );
                this.introStep = -1;
                this.transition = null;
                this.state = state;
                // The grade must be set before states 3 and 4 draw, since both choose red or blue
                // by grade 6; energy at 0 makes it 6. The canvas then gets the score plus the
                // bonus.
                this.stats.grade = this.rankForScore( );
                ( (MainCanvas) this.navigator ).state.score = this.totalScore + this.bonusTotal;
                return;

            case 4:
                Strings.getInstance( );
                // From here the left label shows string 56 while the banner plays.
                MainCanvas.setLeftLabel( Strings.get( 56 ) );
                this.state = state;
                return;

            default:
                this.state = state;
                return;
        }
    }

    /**
     * Maps a beat position to a y on screen: songPosition sits on laneY and later notes lie below
     * it. With visibleSpan 9000 and a 320-pixel screen, a note 2250 units ahead is drawn 2250 ×
     * 320 / 9000 = 80 pixels below laneY; passed notes get smaller y and scroll upwards.
     */
    private int positionToY( long position )
    {
        return (int) ( position - this.songPosition ) * Device.getHeight( ) / this.visibleSpan + this.laneY;
    }

    /**
     * Draws the four receptors with their press, flash and hold overlays, and advances each lane's
     * press animation as a side effect, so it must run once per drawn frame.
     */
    private void drawReceptors( Graphics g )
    {
        int spacing = this.laneSpacing;
        int x = this.laneX;
        int boxY = this.laneY;
        int offset = 0;
        // For the last quarter of each second since the song began, idle receptors use the frames
        // 12 further on.
        if ( ( Device.getTime( 1 ) - this.startTime ) % 1000L > 750L )
        {
            offset = 12;
        }

        for ( int i = 0; i < 4; ++i )
        {
            Device.getStrip( 28 ).drawFrame( g, x + spacing * i, boxY, i + ( this.pressAnim[ i ] > 0 ? 0 : offset ) + this.pressAnim[ i ], 17 );
            if ( this.laneFlashTime[ i ] > 0L )
            {
                // Strip 34 holds 4 frames per step, and steps are spaced so all of them play in
                // 400 ms. With 16 frames there are 4 steps of 100 ms, and step 2 shows frame i +
                // 8; past the last step nothing is drawn.
                int frame = (int) ( ( Device.getTime( 1 ) - this.laneFlashTime[ i ] ) / ( 400 / ( Device.getStrip( 34 ).getFrameCount( ) / 4 ) ) );
                if ( i + frame * 4 < Device.getStrip( 34 ).getFrameCount( ) )
                {
                    Device.getStrip( 34 ).drawFrame( g, x + spacing * i, boxY, i + frame * 4, 17 );
                }
            }

            // A held lane gets frame i + 12 of the hold strip over its receptor.
            if ( this.holding[ i ] )
            {
                Device.getStrip( 33 ).drawFrame( g, x + spacing * i, boxY, i + 12, 17 );
            }

            // A press set to 4 by keyDown shows +4, then +8, then turns to 0 on the third pass.
            if ( this.pressAnim[ i ] > 0 )
            {
                this.pressAnim[ i ] += 4;
                if ( this.pressAnim[ i ] > 8 )
                {
                    this.pressAnim[ i ] = 0;
                }
            }
        }
    }

    /**
     * Draws notes from firstVisibleBeat down to the bottom edge, then the receptors on top and the
     * section labels, counting walked notes into visibleCount for action 1.
     */
    private void drawNotes( Graphics g )
    {
        // Before the first sync point is reached there is no song position yet, so only the
        // receptors are drawn.
        if ( this.syncIndex == 0 )
        {
            this.drawReceptors( g );
            return;
        }

        int spacing = this.laneSpacing;
        int x = this.laneX;
        int top;
        int y = top = this.laneY;
        ImageStrip note1sFull = null;
        ImageStrip note1sPart = null;
        ImageStrip holdStrip = Device.getStrip( 33 );
        int first = this.firstVisibleBeat;
        int index = this.currentBeat;

        // start drawing from the head of any hold whose tail is still on screen
        Beat beat;
        for ( ; y <= Device.getHeight( ) && index < this.beats.length; y = this.positionToY( (long) beat.beatValue ), index++ )
        {
            // A hold tail still on screen whose head lies before currentBeat pulls first back to
            // that head, so the body is drawn; the last such tail found decides.
            if ( ( beat = this.beats[ index ] ).holdEnd && beat.pendingIndex < this.currentBeat )
            {
                first = beat.pendingIndex;
            }
        }

        // noteY starts at the receptor row and moves with each drawn lane; the walk stops once it
        // passes the bottom edge.
        int noteY = top;
        this.visibleCount = 0;
        for ( ; noteY <= Device.getHeight( ) && first < this.beats.length; first++ )
        {
            Beat note = this.beats[ first ];
            this.visibleCount++;
            // Unflagged notes use strips 29 and 30, notes with any action flag 31 and 32; a note
            // on a whole beat, a multiple of 1024, takes the first of each pair.
            if ( note.level == 0 )
            {
                if ( note.beatValue % 1024 == 0 )
                {
                    note1sFull = Device.getStrip( 29 );
                }
                else
                {
                    note1sPart = Device.getStrip( 30 );
                }
            }
            else if ( note.beatValue % 1024 == 0 )
            {
                note1sFull = Device.getStrip( 31 );
            }
            else
            {
                note1sPart = Device.getStrip( 32 );
            }

            for ( int i = 0; i < 4; ++i )
            {
                // Lane i is drawn only if the note covers it and the hidden flag of actions 0 and
                // 1 is clear.
                if ( ( note.id & 1 << i ) != 0 && ( note.level & 1 ) == 0 )
                {
                    noteY = this.positionToY( (long) note.beatValue );
                    if ( ( note.holdLanes & 1 << i ) != 0 )
                    {
                        if ( note.holdStart )
                        {
                            // A hold whose tail was already released on time is not drawn on this
                            // lane at all.
                            if ( this.beats[ note.pendingIndex ].hitIndex > -1 )
                            {
                                continue;
                            }

                            // While the head is hit and the lane is held, the body starts at the
                            // receptor row and uses the pressed row 4.
                            int fromY = noteY;
                            int pressed = 0;
                            if ( note.hitIndex > -1 && this.holding[ i ] )
                            {
                                fromY = this.laneY;
                                pressed = 1;
                            }

                            // The body is stacked from half a frame below the head down to half a
                            // frame below the tail, with the last piece clipped to the tail. Row 5
                            // marks a hold whose head or tail was missed.
                            int holdSprites = fromY + holdStrip.getFrameHeight( ) / 2;
                            int endPos = this.positionToY( (long) this.beats[ note.pendingIndex ].beatValue ) + holdStrip.getFrameHeight( ) / 2;
                            for ( ; holdSprites < endPos; holdSprites += holdStrip.getFrameHeight( ) )
                            {
                                int row = 1;
                                if ( note.hitIndex == -2 || this.beats[ note.pendingIndex ].hitIndex == -2 )
                                {
                                    row = 5;
                                }

                                if ( pressed != 0 )
                                {
                                    row = 4;
                                }

                                if ( holdSprites + holdStrip.getFrameHeight( ) >= endPos )
                                {
                                    holdStrip.drawFrameAt( g, x + i * spacing, holdSprites, holdStrip.getFrameWidth( ), endPos - holdSprites, i + row * 4, 17 );
                                }
                                else
                                {
                                    holdStrip.drawFrame( g, x + i * spacing, holdSprites, i + row * 4, 17 );
                                }
                            }
                        }

                        // The head cap stays until hit, or stays if its tail was missed; the tail
                        // cap stays until hit. Caps use row 0 for heads and row 2 for tails.
                        if ( ( !note.holdStart || note.hitIndex <= -1 || this.beats[ note.pendingIndex ].hitIndex == -2 ) && ( !note.holdEnd || note.hitIndex <= -1 ) )
                        {
                            holdStrip.drawFrame( g, x + i * spacing, noteY, i + ( note.holdEnd ? 2 : 0 ) * 4, 17 );
                        }
                    }
                    else
                    {
                        // A hit plain note is not drawn, and its other lanes are skipped with it.
                        if ( note.hitIndex > -1 )
                        {
                            break;
                        }

                        ImageStrip sprite3 = note.beatValue % 1024 == 0 ? note1sFull : note1sPart;
                        // Animation step from the distance to songPosition, one full cycle per
                        // 1024 units. With 4 steps and a note 300 units ahead, 300 × 4 / 1024 = 1,
                        // reversed to 4 − 1 − 1 = 2 because the note is still ahead.
                        int frame = Math.abs( note.beatValue - (int) this.songPosition ) * ( sprite3.getFrameCount( ) / 4 ) / 1024 % ( sprite3.getFrameCount( ) / 4 );
                        if ( this.songPosition < note.beatValue )
                        {
                            frame = sprite3.getFrameCount( ) / 4 - 1 - frame;
                        }

                        sprite3.drawFrame( g, x + i * spacing, noteY, i + frame * 4, 17 );
                    }
                }
            }
        }

        this.drawReceptors( g );

        // Each section mark is labelled at its y while strictly inside the screen; marks 0 and 1
        // use strings 57 and 58, the others Drawable.sectionNames.
        for ( int i = 0; i < 4; ++i )
        {
            int markY;
            if ( ( markY = this.positionToY( (long) this.sectionMarks[ i ] ) ) > 0 && markY < Device.getHeight( ) )
            {
                if ( i == 0 )
                {
                    Font2 font = Device.getFont( 25 );
                    StringBuffer buffer = new StringBuffer( ).append( "" );
                    Strings.getInstance( );
                    font.drawString( g, buffer.append( Strings.get( 57 ) ).toString( ), Device.getWidth( ) / 2, markY, 17 );
                }
                else if ( i == 1 )
                {
                    Font2 font = Device.getFont( 25 );
                    StringBuffer buffer = new StringBuffer( ).append( "" );
                    Strings.getInstance( );
                    font.drawString( g, buffer.append( Strings.get( 58 ) ).toString( ), Device.getWidth( ) / 2, markY, 17 );
                }
                else
                {
                    Device.getFont( 25 ).drawString( g, new StringBuffer( ).append( "" ).append( Drawable.sectionNames[ i ] ).toString( ), Device.getWidth( ) / 2, markY, 17 );
                }
            }
        }
    }

    /**
     * Reads the chart bytes, keeps the note table of the given level and prepares notes, holds and
     * maxima. Data are little-endian ints: sync point count, that many pairs, four section marks,
     * then per level a note count, that many beat values and that many packed lane bytes.
     */
    private void loadChart( int chartId, int level )
    {
        byte[] songData;
        // With flagB set the chart comes from ResourceCache record 2 + chartId, otherwise from the
        // resource chartId.
        if ( MainCanvas.flagB != 0 )
        {
            songData = ResourceCache.readRecord( 2 + chartId );
        }
        else
        {
            songData = Device.loadResource( chartId );
        }

        DataInputStream dis = new DataInputStream( new ByteArrayInputStream( songData ) );

        // A chart needs at least two sync points, since the bpm at the end divides by the gap
        // between the first two.
        int syncPointCount = this.readInt( dis );
        this.syncPoints = new MusicPosition[ syncPointCount ];
        for ( int i = 0; i < syncPointCount; ++i )
        {
            this.syncPoints[ i ] = new MusicPosition( this.readInt( dis ), this.readInt( dis ) );
        }

        this.sectionMarks[ 0 ] = this.readInt( dis );
        this.sectionMarks[ 1 ] = this.readInt( dis );
        this.sectionMarks[ 2 ] = this.readInt( dis );
        this.sectionMarks[ 3 ] = this.readInt( dis );

        // skip the note tables of the lower difficulty levels
        int found = 0;
        while ( true )
        {
            // Past the end every read gives -1, so readInt sums to -16843009 and a level that is
            // not there ends in the exception below.
            int noteCount = this.readInt( dis );
            if ( noteCount < 0 )
            {
                throw new RuntimeException( new StringBuffer( ).append( "error: could not find difficulty level " )
                        .append( level ).append( ", max " ).append( found - 1 ).toString( ) );
            }

            // The array is sized for each table met, so after the loop it fits the wanted level; a
            // skipped table's array is dropped.
            this.beats = new Beat[ noteCount ];
            if ( found >= level )
            {
                break;
            }

            found++;
            try
            {
                // Each note of a skipped level takes 5 bytes: a 4-byte beat value and one packed
                // byte.
                dis.skip( this.beats.length * 5 );
            }
            catch ( Exception e )
            {
            }
        }

        // All beat values come first, then the packed bytes, so the two passes must keep this
        // order.
        for ( int i = 0; i < this.beats.length; ++i )
        {
            this.beats[ i ] = new Beat( this.readInt( dis ), 0 );
        }

        // The note count given to the stats includes hold tails.
        this.stats.noteCount = this.beats.length;

        for ( int i = 0; i < this.beats.length; ++i )
        {
            int packed;
            // High four bits give the hold lanes, non-zero marking a hold tail, and low four bits
            // the note's lanes; 0x22 is a tail on lane 1.
            int counter = ( packed = readByte( dis ) ) >> 4;
            int lanes = packed & 0xf;
            Beat note;
            ( note = this.beats[ i ] ).id = lanes;
            boolean[] steps = { false, false, false, false };
            // With noDoubleTouch only the lowest lane is kept: lanes 0b0101 become id 1 and the
            // note is single.
            if ( GameConfig.noDoubleTouch )
            {
                if ( ( lanes & 1 ) != 0 )
                {
                    this.beats[ i ].id = 1;
                    steps[ 0 ] = true;
                }
                else if ( ( lanes & 2 ) != 0 )
                {
                    this.beats[ i ].id = 2;
                    steps[ 1 ] = true;
                }
                else if ( ( lanes & 4 ) != 0 )
                {
                    this.beats[ i ].id = 4;
                    steps[ 2 ] = true;
                }
                else if ( ( lanes & 8 ) != 0 )
                {
                    this.beats[ i ].id = 8;
                    steps[ 3 ] = true;
                }
            }
            else
            {
                for ( int lane = 0; lane < 4; lane++ )
                {
                    steps[ lane ] = ( lanes & 1 << lane ) != 0;
                }
            }

            // slotsAlt takes the first and last chosen lane numbers, which recordLaneHit flashes
            // and setHoldRange matches against; a note on lanes 1 and 3 gets 1 and 3.
            int picked = 0;
            for ( int lane = 0; lane < 4; lane++ )
            {
                if ( steps[ lane ] )
                {
                    picked++;
                    if ( note.slotsAlt[ 0 ] == -1 )
                    {
                        note.slotsAlt[ 0 ] = lane;
                    }
                    else
                    {
                        note.slotsAlt[ 1 ] = lane;
                    }
                }
            }

            // More than one lane makes a double, which needs both lanes pressed and scores twice.
            if ( picked > 1 )
            {
                note.isDouble = true;
            }

            // link this hold tail to the nearest earlier note on the same lanes
            if ( counter != 0 )
            {
                // The search walks back for a note covering all of the tail's lanes. It stops
                // at index 0.
                for ( int j = i - 1; j >= 0; j-- )
                {
                    Beat start;
                    // For a tail on lanes 0b0010 at index 7 and an earlier note at index 4 on
                    // 0b0011, index 4 becomes the head and each end's pendingIndex points at the
                    // other.
                    if ( ( ( start = this.beats[ j ] ).id & counter ) != 0 && ( start.id & counter ) == counter )
                    {
                        start.holdStart = true;
                        start.pendingIndex = i;
                        start.holdLanes = counter;
                        note.holdEnd = true;
                        note.pendingIndex = j;
                        note.holdLanes = counter;
                        break;
                    }
                }
            }
        }

        int doubles = 0;
        for ( int i = 0; i < this.beats.length; ++i )
        {
            if ( this.beats[ i ].holdEnd )
            {
                this.holdCount++;
            }
            if ( this.beats[ i ].isDouble )
            {
                doubles++;
            }
        }

        // Must run after the holds are counted: a hold scores its head as a note and its tail
        // as the 250 hold bonus, so tails are not counted as notes. A double scores twice and
        // its combo step is one less (applyHit).
        this.initTiming( this.beats.length - this.holdCount );
        // Each double adds 100 to the score maximum and removes 1 from the combo maximum, matching
        // what applyHit gives a double.
        this.maxScore += doubles * 100;
        this.maxComboScore -= doubles;

        MusicPosition second = this.syncPoints[ 1 ];
        MusicPosition first = this.syncPoints[ 0 ];
        // 9000 is 150 ticks per second times 60. First two sync points 300 ticks and 4096 units
        // apart give 9000 × 4096 / 300 / 1024 = 120 bpm.
        this.bpm = 9000 * ( second.beatValue - first.beatValue ) / ( second.tick - first.tick ) / 1024L;

        // Close failures are ignored; the data are already in the byte array.
        try
        {
            dis.close( );
        }
        catch ( Throwable e )
        {
        }
    }

    /**
     * Reads one byte as 0 to 255, or -1 at the end of data; an exception yields 0.
     */
    private static int readByte( DataInputStream dis )
    {
        int value = 0;

        try
        {
            value = dis.read( );
        }
        catch ( Exception e )
        {
        }

        return value;
    }

    /**
     * Little-endian: bytes 0x10 0x27 0x00 0x00 give 16 + 39 × 256 = 10000. Java evaluates the
     * operands left to right, so the byte order is fixed.
     */
    private int readInt( DataInputStream dis )
    {
        return readByte( dis ) + ( readByte( dis ) << 8 ) + ( readByte( dis ) << 16 ) + ( readByte( dis ) << 24 );
    }

    /**
     * Sets the maxima for total scored notes: each is worth 100 and each hold tail 250 more, and
     * the combo maximum adds 100 plus the streak for every hit of an unbroken run. For 3 notes and
     * no holds, maxScore is 300 and maxComboScore is 300 + 1 + 2 + 3 = 306.
     */
    private void initTiming( int total )
    {
        this.maxScore = total * 100;
        this.maxScore += (long) ( this.holdCount * 250 );

        int totalSpecial = 0;
        for ( int i = 1; i <= total; i++ )
        {
            totalSpecial += i;
        }

        this.maxComboScore = total * 100;
        this.maxComboScore += (long) ( totalSpecial * 1 );
    }

    /**
     * Records one judgement and updates the scores. Codes 0 to 3 are graded hits, 4 a miss, 5 a
     * hold tail released on time, and 6 a hold let go early, which only counts and shows the
     * judgement.
     */
    private void applyHit( int accuracy, int index )
    {
        int accuracyPoints = 0;
        int bonusPoints = 0;
        Beat note = this.beats[ index ];

        switch ( accuracy )
        {
            case 0:
                accuracyPoints = 2;
                bonusPoints = 100;
                break;

            case 1:
                accuracyPoints = 1;
                bonusPoints = 49;
                break;

            case 2:
                accuracyPoints = 0;
                bonusPoints = 24;
                break;

            case 3:
                accuracyPoints = -4;
                bonusPoints = 11;
                break;

            case 4:
                accuracyPoints = -8;
                bonusPoints = 0;
                break;

            case 5:
                accuracyPoints = 6;
                bonusPoints = 250;
                break;

            case 6:
                this.stats.judgements[ accuracy ]++;
                this.judgementHud.setMode( accuracy );
                return;

            default:
                break;
        }

        // Grade points are 2, 1, 0, -4 and -8 for codes 0 to 4 and 6 for a completed hold, the
        // same weights rankForScore's full total assumes.
        this.stats.judgements[ accuracy ]++;
        this.gradePoints += accuracyPoints;
        // A double scores twice; a best double gives 200.
        long baseBonus = bonusPoints * ( note.isDouble ? 2 : 1 );
        this.score += baseBonus;
        // Flag 2 doubles and flag 4 quadruples, but only the extra goes to bonusScore, so a best
        // double under flag 4 adds 200 to score and 600 to bonusScore.
        if ( ( note.level & 2 ) != 0 || ( note.level & 4 ) != 0 )
        {
            this.bonusScore += baseBonus * ( ( note.level & 2 ) != 0 ? 2 : 4 ) - baseBonus;
        }

        // Only codes 0 and 1 add combo points.
        if ( accuracy == 0 || accuracy == 1 )
        {
            // tryHitNote has already raised the streak, so the fifth hit in a row adds 105; a
            // double takes one off.
            long bonusValue = 100 + 1 * ( this.streak + ( note.isDouble ? -1 : 0 ) );
            this.comboScore += bonusValue;
            if ( ( note.level & 2 ) != 0 || ( note.level & 4 ) != 0 )
            {
                this.bonusComboScore += bonusValue * ( ( note.level & 2 ) != 0 ? 2 : 4 ) - bonusValue;
            }
        }

        // updateScore runs before the HUD shows the judgement.
        this.updateScore( );
        this.judgementHud.setMode( accuracy );
    }

    /**
     * Flashes the lanes of a hit: both lanes of a double, otherwise the highest lane in the mask.
     * pressedMask only gains bits here.
     */
    private void recordLaneHit( int laneMask, int index )
    {
        this.pressedMask |= laneMask;
        Beat note;
        if ( ( note = this.beats[ index ] ).isDouble )
        {
            this.laneFlashTime[ note.slotsAlt[ 0 ] ] = Device.getTime( 1 );
            this.laneFlashTime[ note.slotsAlt[ 1 ] ] = Device.getTime( 1 );
            return;
        }

        this.laneFlashTime[ laneOf( laneMask ) ] = Device.getTime( 1 );
    }

    /**
     * Number of the highest of the four lane bits, or -1 if none; 0b0101 gives 2.
     */
    private static int laneOf( int laneMask )
    {
        int index = -1;

        if ( ( laneMask & 1 ) != 0 )
            index = 0;
        if ( ( laneMask & 2 ) != 0 )
            index = 1;
        if ( ( laneMask & 4 ) != 0 )
            index = 2;
        if ( ( laneMask & 8 ) != 0 )
            index = 3;

        return index;
    }

    /**
     * Maps a game key code to a lane mask. Codes 8, 10, 14 and 16 give the two-lane masks 5, 12, 3
     * and 10, the other eight codes isGameKey accepts give single lanes, and anything else gives
     * -1.
     */
    private static int keyToLaneMask( int key )
    {
        int laneMask = -1;
        if ( key == 3 )
        {
            laneMask = 8;
        }
        if ( key == 2 )
        {
            laneMask = 1;
        }
        if ( key == 0 )
        {
            laneMask = 4;
        }
        if ( key == 1 )
        {
            laneMask = 2;
        }
        if ( key == 8 )
        {
            laneMask = 5;
        }
        if ( key == 10 )
        {
            laneMask = 12;
        }
        if ( key == 14 )
        {
            laneMask = 3;
        }
        if ( key == 16 )
        {
            laneMask = 10;
        }
        if ( key == 9 )
        {
            laneMask = 4;
        }
        if ( key == 13 )
        {
            laneMask = 8;
        }
        if ( key == 11 )
        {
            laneMask = 1;
        }
        if ( key == 15 )
        {
            laneMask = 2;
        }
        return laneMask;
    }

    /**
     * Turns a lane mask back into a key code for autoPlay. The four two-lane pairs keyToLaneMask
     * produces are checked first, then single lanes; a mask of 5 gives 8 and a mask of 2 gives 1.
     */
    private static int laneMaskToKey( int laneMask )
    {
        int key = -1;
        if ( ( laneMask & 1 ) != 0 && ( laneMask & 4 ) != 0 )
        {
            key = 8;
        }
        else if ( ( laneMask & 8 ) != 0 && ( laneMask & 4 ) != 0 )
        {
            key = 10;
        }
        else if ( ( laneMask & 1 ) != 0 && ( laneMask & 2 ) != 0 )
        {
            key = 14;
        }
        else if ( ( laneMask & 8 ) != 0 && ( laneMask & 2 ) != 0 )
        {
            key = 16;
        }
        else if ( ( laneMask & 1 ) != 0 )
        {
            key = 2;
        }
        else if ( ( laneMask & 2 ) != 0 )
        {
            key = 1;
        }
        else if ( ( laneMask & 4 ) != 0 )
        {
            key = 0;
        }
        else if ( ( laneMask & 8 ) != 0 )
        {
            key = 3;
        }
        return key;
    }

    /**
     * True for the twelve codes keyToLaneMask maps to lanes.
     */
    private static boolean isGameKey( int keyCode )
    {
        if ( keyCode != 3 && keyCode != 2 && keyCode != 0 && keyCode != 1 && keyCode != 8 && keyCode != 9 && keyCode != 10
                && keyCode != 11 && keyCode != 13 && keyCode != 14 && keyCode != 15 && keyCode != 16 )
        {
            return false;
        }
        return true;
    }

    /**
     * Judges a press or release of key against currentBeat and the three notes after it; the first
     * note that takes it ends the search, so one key event judges at most one note. A
     * forcedAccuracy other than -1 skips the window and lane tests and grades with a fixed offset.
     */
    private void tryHitNote( int key, boolean isRelease, int forcedAccuracy )
    {
        for ( int index = this.currentBeat; index < this.currentBeat + 4; index++ )
        {
            Beat note;
            if ( index < this.beats.length && this.syncIndex != 0 && ( note = this.beats[ index ] ).hitIndex <= -1 )
            {
                // The note's tick comes from the current sync segment, so timeOff is the distance
                // in ticks between the note and now.
                MusicPosition ma = this.syncPoints[ this.syncIndex ];
                MusicPosition mb = this.syncPoints[ this.syncIndex - 1 ];
                long tick = note.beatValue;
                long noteTick = mb.tick + ( tick - mb.beatValue ) * ( ma.tick - mb.tick ) / ( ma.beatValue - mb.beatValue );
                int timeOff = (int) Math.abs( noteTick - ( Device.getTime( 1 ) - this.startTime ) * 150L / 1000L );
                if ( timeOff < 0 )
                {
                    timeOff *= -1;
                }

                int lane = keyToLaneMask( key );
                // A two-lane key, or a key with no lane, ends the search unless the note is a
                // double.
                if ( !note.isDouble && lane != 1 && lane != 8 && lane != 4 && lane != 2 )
                {
                    return;
                }

                if ( !isRelease )
                {
                    // Press window: under 30 ticks, or 60 with flag 0x10, not yet judged, on a
                    // lane the key covers, not a tail and not hidden. A forced accuracy skips all
                    // of these tests.
                    if ( 30 * ( ( note.level & 0x10 ) != 0 ? 2 : 1 ) > timeOff && note.hitIndex == -1 && ( note.id & lane ) != 0 && !note.holdEnd
                            && ( note.level & 1 ) == 0 || forcedAccuracy != -1 )
                    {
                        // A double stores this lane's offset and waits for its other lane.
                        if ( note.isDouble )
                        {
                            this.setHoldRange( timeOff, lane, index );
                        }
                        else
                        {
                            note.hitIndex = timeOff;
                        }

                        // a double only counts once both of its lanes were pressed
                        boolean complete = true;
                        if ( note.isDouble )
                        {
                            // Once both lanes are in, the later of the two offsets grades the
                            // note.
                            if ( note.slots[ 0 ] != -1 && note.slots[ 1 ] != -1 )
                            {
                                timeOff = Math.max( note.slots[ 0 ], note.slots[ 1 ] );
                                note.hitIndex = timeOff;
                            }
                            else
                            {
                                complete = false;
                            }
                        }

                        if ( complete )
                        {
                            if ( forcedAccuracy != -1 )
                            {
                                // Fixed offsets 9, 19, 24 and 29 fall just inside grades 0, 1, 2
                                // and 3 of the normal windows.
                                int[] forcedOffsets = new int[] { 9, 19, 24, 29 };
                                timeOff = forcedOffsets[ forcedAccuracy ];
                            }

                            int accuracy;
                            // Grades by ticks: under 10 is 0, under 20 is 1, under 25 is 2,
                            // otherwise 3, all doubled under flag 0x10. Grades 0 and 1 extend the
                            // streak, and all four end a miss run.
                            if ( timeOff < 10 * ( ( note.level & 0x10 ) != 0 ? 2 : 1 ) )
                            {
                                accuracy = 0;
                                this.streak++;
                                this.missStreak = 0;
                            }
                            else if ( timeOff < 20 * ( ( note.level & 0x10 ) != 0 ? 2 : 1 ) )
                            {
                                accuracy = 1;
                                this.streak++;
                                this.missStreak = 0;
                            }
                            else if ( timeOff < 25 * ( ( note.level & 0x10 ) != 0 ? 2 : 1 ) )
                            {
                                accuracy = 2;
                                this.streak = 0;
                                this.missStreak = 0;
                            }
                            else
                            {
                                accuracy = 3;
                                this.streak = 0;
                                this.missStreak = 0;
                            }

                            if ( this.streak > this.maxStreak )
                            {
                                this.maxStreak = this.streak;
                                this.stats.maxStreak = this.maxStreak;
                            }

                            // Order matters: applyHit reads the new streak for its combo step.
                            this.applyHit( accuracy, index );
                            this.recordLaneHit( lane, index );
                            this.judgementHud.setHold( this.streak );
                            // A hold head is treated as a perfect hit for energy; other notes use
                            // their real offset.
                            this.addEnergy( (int) this.computePoints( note.holdStart ? (byte) 1 : (byte) 0, index, note.isDouble ? 2 : 1, false ) );
                            // Only notes without action flags fill the power meter.
                            if ( note.level == 0 )
                            {
                                this.addPower( accuracy );
                            }

                            // Effects receive event 1 for each completed hit.
                            this.broadcastEvent( 1 );
                        }

                        // A hit head marks every lane of the note as held until a release.
                        if ( note.holdStart && complete )
                        {
                            if ( ( note.id & 1 ) != 0 )
                            {
                                this.holding[ 0 ] = true;
                            }
                            if ( ( note.id & 8 ) != 0 )
                            {
                                this.holding[ 3 ] = true;
                            }
                            if ( ( note.id & 4 ) != 0 )
                            {
                                this.holding[ 2 ] = true;
                            }
                            if ( ( note.id & 2 ) != 0 )
                            {
                                this.holding[ 1 ] = true;
                            }
                        }

                        return;
                    }
                }
                else
                {
                    // Release window: same width, a tail not yet judged, on a lane the key covers,
                    // with that lane held. It scores code 5, and keyUp then lets the holds go.
                    if ( 30 * ( ( note.level & 0x10 ) != 0 ? 2 : 1 ) > timeOff && note.hitIndex == -1 && ( note.id & lane ) != 0 && note.holdEnd
                            && this.holding[ laneOf( lane ) ] && ( note.level & 1 ) == 0 )
                    {
                        note.hitIndex = timeOff;
                        this.applyHit( 5, index );
                        this.recordLaneHit( lane, index );
                        return;
                    }

                    // Letting go of a held lane while its tail is among the four scanned notes but
                    // outside the window fails the hold: code 6, and the tail's -2 draws the body
                    // in the missed row.
                    if ( this.holding[ laneOf( lane ) ] && note.holdEnd && ( note.id & lane ) != 0 )
                    {
                        this.applyHit( 6, index );
                        note.hitIndex = -2;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Stores a press offset for a double in slots, one per chosen lane. A two-lane key that
     * matches the note's lanes exactly fills both slots, a single-lane key fills the slot whose
     * slotsAlt lane it matches, and other keys store nothing.
     */
    private void setHoldRange( int key, int laneMask, int index )
    {
        int position = -1;
        int countNotes = 0;
        if ( ( laneMask & 1 ) != 0 ) countNotes++;
        if ( ( laneMask & 8 ) != 0 ) countNotes++;
        if ( ( laneMask & 4 ) != 0 ) countNotes++;
        if ( ( laneMask & 2 ) != 0 ) countNotes++;

        Beat note = this.beats[ index ];

        if ( countNotes > 1 )
        {
            if ( note.id == laneMask )
            {
                note.slots[ 0 ] = key;
                note.slots[ 1 ] = key;
                return;
            }
        }
        else
        {
            if ( note.slotsAlt[ 0 ] == laneOf( laneMask ) )
                position = 0;
            else if ( note.slotsAlt[ 1 ] == laneOf( laneMask ) )
                position = 1;

            if ( position >= 0 )
                note.slots[ position ] = key;
        }
    }

    /**
     * Shrinks (faster) or stretches every gap between sync point ticks by percent, then rebuilds
     * the ticks cumulatively from sync point 0, whose tick is kept. Only sync point 0's beat
     * position changes, to 0. With 20%, a 300-tick gap becomes 240 or 360.
     */
    private void scaleCheckpoints( boolean faster, int percent )
    {
        long[] changeInTicks = new long[ this.syncPoints.length - 1 ];

        for ( int i = 1; i < this.syncPoints.length; ++i )
        {
            int timeDiff = (int) ( this.syncPoints[ i ].tick - this.syncPoints[ i - 1 ].tick );
            long offset = timeDiff * percent / 100;
            int desiredDifference;

            if ( faster )
            {
                desiredDifference = (int) ( timeDiff - offset );
            }
            else
            {
                desiredDifference = (int) ( timeDiff + offset );
            }

            changeInTicks[ i - 1 ] = desiredDifference;
        }

        this.syncPoints[ 0 ].beatValue = 0;

        for ( int i = 1; i < this.syncPoints.length; ++i )
        {
            this.syncPoints[ i ].tick = changeInTicks[ i - 1 ] + this.syncPoints[ i - 1 ].tick;
        }
    }

    /**
     * One loading step per update, so the loading screen draws between them: 0 prepares the music,
     * scaling tempo when tempoMode is set, 1 remaps programs for a remix, 2 does nothing and 3
     * builds the effects, which take the MidiFile made earlier.
     */
    private void runLoadStep( int stepIndex )
    {
        switch ( stepIndex )
        {
            case 0:
                this.tempoReady = false;
                this.tempoData = null;
                if ( this.tempoMode != 0 )
                {
                    // The sync points are scaled by the same 20% as the music, so the chart stays
                    // in time with it.
                    this.scaleCheckpoints( this.tempoMode == 1, 20 );

                    if ( this.midi == null )
                    {
                        this.midi = new MidiFile( );
                    }

                    this.tempoData = this.midi.scaleTempo( this.song.trackId, this.tempoMode == 1, 20 );
                    this.tempoReady = true;
                    return;
                }

                if ( this.midi == null )
                {
                    this.midi = new MidiFile( );
                }

                try
                {
                    this.midi.parse( this.song.trackId, null );
                    return;
                }
                catch ( Throwable e )
                {
                    // A parse failure is only printed; loading goes on.
                    e.printStackTrace( );
                    return;
                }

            case 1:
                if ( this.remix )
                {
                    if ( this.midi == null )
                    {
                        this.midi = new MidiFile( );
                    }

                    // Passes the tempo-scaled bytes if step 0 made them, otherwise null.
                    this.tempoData = this.midi.remapPrograms( this.song.trackId, this.tempoData );
                    if ( this.tempoData == null )
                    {
                        this.tempoReady = true;
                        return;
                    }
                }
                break;

            case 2:
                return;

            case 3:
                this.createEffects( );
                break;

            default:
                break;
        }
    }

    /**
     * Sends an event to every effect sprite; tryHitNote sends 1 for each hit.
     */
    private void broadcastEvent( int type )
    {
        for ( int i = 0; i < this.effects.size( ); ++i )
        {
            ( (Sprite) this.effects.elementAt( i ) ).handleEvent( type, 9999 );
        }
    }

    /**
     * Resets every effect's timer; restartSong calls it so the effects start over with the song.
     */
    private void updateEffects( )
    {
        for ( int i = 0; i < this.effects.size( ); ++i )
        {
            ( (Sprite) this.effects.elementAt( i ) ).resetTimer( );
        }
    }

    /**
     * Builds the background effects for the randomly chosen style. Many styles also change
     * fillColor and the palette of strip 35. Style 4 swaps the palette of strip 25, and finishSong
     * and pause remove that swap.
     */
    private void createEffects( )
    {
        switch ( this.effectStyle )
        {
            case 0:
                // keyDown sends lane events to elements 0 to 3 when the style is 0, so this style
                // must add exactly four sprites first.
                for ( int i = 0; i < 4; i++ )
                {
                    Sprite sprite = new Sprite( this.midi, 113, 15, 0, 0 + i, 0, 0, 0, 0, 0 );
                    this.effects.addElement( sprite );
                }
                return;

            case 1:
            {
                this.fillColor = 0;
                ResourceCache.addPaletteSwap( 35, 0, identity( this.backgroundColor ) );
                // Speed values passed here come from the bpm of the first sync gap; update calls
                // setInterval on these sprites by mode at each later sync point.
                Sprite sprite = new Sprite( this.midi, 39, 7, 0, 38, Device.getHeight( ) * 2 / 3, (int) this.timingForSpeed( ), 0, 0, 0 );
                this.effects.addElement( sprite );
                Sprite sprite1 = new Sprite( this.midi, 37, 6, 3, 0, Device.getWidth( ) / 4, 0, 1, Device.getStrip( 37 ).getFrameWidth( ) / 2,
                        Device.getHeight( ) * 2 / 3 + Device.getStrip( 37 ).getFrameHeight( ) / 4 );
                this.effects.addElement( sprite1 );
                Sprite sprite2 = new Sprite( this.midi, 35, 4, 3, (int) this.pulseForSpeed( ), Device.getWidth( ) / 3, 0, 3, Device.getWidth( ) / 2, Device.getHeight( ) * 2 / 3 );
                this.effects.addElement( sprite2 );
                return;
            }

            case 2:
            {
                this.fillColor = MainCanvas.rgb( 255, 255, 255 );
                ResourceCache.addPaletteSwap( 35, 0, identity( this.backgroundColor ) );
                Sprite sprite = new Sprite( this.midi, 0, 8, 0, Device.getHeight( ) * 3 / 5, 0, (int) this.pointsForSpeed( ), 0, 0, 0 );
                this.effects.addElement( sprite );
                Sprite sprite1 = new Sprite( this.midi, 0, 9, 0, Device.getHeight( ) / 10, 0, (int) this.burstForSpeed( ), 0, 0, 0 );
                this.effects.addElement( sprite1 );
                Sprite sprite2 = new Sprite( this.midi, 0, 10, 0, Device.getHeight( ) * 3 / 5, 250, (int) this.pointsForSpeed( ), 0, 0, 0 );
                this.effects.addElement( sprite2 );
                Sprite sprite3 = new Sprite( this.midi, 35, 4, 3, (int) this.pulseForSpeed( ), Device.getWidth( ) / 3, 0, 3, Device.getWidth( ) / 2, Device.getHeight( ) * 2 / 3 );
                this.effects.addElement( sprite3 );
                return;
            }

            case 3:
            {
                this.fillColor = MainCanvas.rgb( 0, 0, 0 );
                ResourceCache.addPaletteSwap( 35, 0, identity( this.backgroundColor ) );
                Sprite sprite = new Sprite( this.midi, 0, 8, 0, Device.getHeight( ) * 3 / 5, 0, (int) this.pointsForSpeed( ), 0, 0, 0 );
                this.effects.addElement( sprite );
                Sprite sprite1 = new Sprite( this.midi, 0, 11, 0, (int) this.timingForSpeed( ), 0, 0, 0, 0, 0 );
                this.effects.addElement( sprite1 );
                Sprite sprite2 = new Sprite( this.midi, 35, 4, 3, (int) this.pulseForSpeed( ), Device.getWidth( ) / 3, 0, 3, Device.getWidth( ) / 2, Device.getHeight( ) * 2 / 3 );
                this.effects.addElement( sprite2 );
                return;
            }

            case 4:
            {
                this.fillColor = MainCanvas.rgb( 255, 255, 255 );
                ResourceCache.addPaletteSwap( 25, MainCanvas.rgb( 255, 255, 255 ), MainCanvas.rgb( 0, 0, 255 ) );
                Sprite sprite = new Sprite( this.midi, 0, 12, 0, (int) this.timingForSpeed( ), 0, Device.getStrip( 35 ).getFrameHeight( ), 0, 0, 0 );
                this.effects.addElement( sprite );
                Sprite sprite1 = new Sprite( this.midi, 36, 5, 3, (int) this.pulseForSpeed( ), Device.getWidth( ) / 3, 0, 3, Device.getWidth( ) / 2, Device.getHeight( ) / 2 );
                this.effects.addElement( sprite1 );
                return;
            }

            case 5:
            {
                this.fillColor = MainCanvas.rgb( 255, 216, 44 );
                ResourceCache.addPaletteSwap( 35, 0, identity( this.backgroundColor ) );
                Sprite sprite = new Sprite( this.midi, 41, 13, 0, 16737052, Device.getHeight( ) / 2, 16767020, 0, 0, 0 );
                this.effects.addElement( sprite );
                Sprite sprite1 = new Sprite( this.midi, 41, 7, 0, 40, Device.getHeight( ) * 2 / 3, (int) this.timingForSpeed( ), 0, 0, 0 );
                this.effects.addElement( sprite1 );
                Sprite sprite2 = new Sprite( this.midi, 42, 6, 3, 0, Device.getWidth( ) / 4, 0, 1, Device.getStrip( 42 ).getFrameWidth( ) / 2,
                        Device.getHeight( ) * 2 / 3 + Device.getStrip( 42 ).getFrameHeight( ) / 4 );
                this.effects.addElement( sprite2 );
                Sprite sprite3 = new Sprite( this.midi, 35, 4, 3, (int) this.pulseForSpeed( ), Device.getWidth( ) / 3, 0, 3, Device.getWidth( ) / 2, Device.getHeight( ) * 2 / 3 );
                this.effects.addElement( sprite3 );
                return;
            }

            case 6:
            {
                // Style 6 keeps fillColor and the palettes as they are.
                Sprite sprite = new Sprite( this.midi, 0, 14, 0, this.song.themeValue, this.fillColor, (int) this.timingForSpeed( ), 0, 0, 0 );
                this.effects.addElement( sprite );
                break;
            }

            default:
                break;
        }
    }

    /**
     * Energy change for one judgement of note index: positive inside half the grade-2 window,
     * negative outside, scaled by streak, current energy, difficulty and the note's place in the
     * song. Event 0 uses the note's hit offset, 1 counts as perfect and 2 as offset 10. Needs
     * syncIndex of at least 1.
     */
    private long computePoints( byte event, int index, int pointMultiplier, boolean held )
    {
        // Half-window: (25 − 1) >> 1 = 12 ticks, or (50 − 1) >> 1 = 24 under flag 0x10.
        int margin = 25 * ( ( this.beats[ index ].level & 0x10 ) != 0 ? 2 : 1 ) - 1 >> 1;

        MusicPosition ma = this.syncPoints[ this.syncIndex ];
        MusicPosition mb = this.syncPoints[ this.syncIndex - 1 ];
        long pos = mb.tick + ( this.beats[ index ].beatValue - mb.beatValue ) * ( ma.tick - mb.tick ) / ( ma.beatValue - mb.beatValue );

        // Difficulty factor on a 64 scale: 40%, 70% and 100% give 25, 44 and 64.
        int timeProportion = 64 * ( new int[] { 40, 70, 100 } )[ this.difficulty ] / 100;
        long timeOff;

        switch ( event )
        {
            case 0:
            {
                long offset;
                if ( this.beats[ index ].isDouble )
                {
                    offset = Math.max( this.beats[ index ].slots[ 0 ], this.beats[ index ].slots[ 1 ] );
                }
                else
                {
                    offset = this.beats[ index ].hitIndex;
                }

                // An unjudged or missed note counts as one tick past the press window: 31, or 61
                // under flag 0x10.
                if ( offset == -2L || offset == -1L )
                {
                    offset = 30 * ( ( this.beats[ index ].level & 0x10 ) != 0 ? 2 : 1 ) + 1;
                }

                // Offsets are halved onto the margin's scale; offset 31 gives 15.
                if ( ( timeOff = offset - 1L >> 1 ) < 0L )
                {
                    timeOff = -timeOff;
                }
                break;
            }

            case 1:
                timeOff = 0L;
                break;

            case 2:
                timeOff = 10L;
                break;

            default:
                return 0L;
        }

        long total;
        if ( timeOff < margin )
        {
            // Gain: closer hits earn more; an exact hit with margin 12 gives (12 + 11) >> 1 = 11.
            long changeEnergy = margin - timeOff + 11L >> 1;
            int scoreBoost;

            // Boost grows with the streak against the best one: streak 10 with best 10 gives 10 ×
            // 11 / 11 = 10. Past 20 it grows a tenth as fast, and it never exceeds 30.
            if ( 1024 < this.streak )
            {
                scoreBoost = 30;
            }
            else
            {
                scoreBoost = this.streak * ( this.streak + 1 ) / ( this.maxStreak + 1 );
            }

            if ( 20 < scoreBoost )
            {
                scoreBoost = 20 + ( scoreBoost - 20 ) / 10;
            }

            if ( 30 < scoreBoost )
            {
                scoreBoost = 30;
            }

            // The boost squared lifts the gain from 0.8 times at boost 0 to 2.6 times at 30.
            long boosted = changeEnergy * ( scoreBoost * scoreBoost + 400 ) / 500L;
            // Gains shrink as energy rises: times 2 at energy 0, 4/3 at 500 and 1 at 1000.
            long scaled = boosted * 2000L / ( this.energy + 1000 );
            // Higher difficulty gains less, 142/192 at level 0 down to 64/192 at level 2, never
            // below 2. Exact hit, no streak, energy 500, level 0: 11 becomes 8, then 10, then 7.
            if ( ( total = scaled * ( 192 - timeProportion * 2 ) / 192 ) < 2L )
            {
                total = 2L;
            }

            // Doubles gain half as much again, and held adds a flat 62.
            if ( 1 < pointMultiplier )
            {
                total += total >> 1;
            }

            if ( held )
            {
                total += 62L;
            }
        }
        else
        {
            // Loss: four per half-tick past the margin, plus 9 first; a miss counted at 15 gives
            // (15 − 12 + 9) × 4 = 48.
            long changeEnergy = ( timeOff - margin + 9L ) * 4L;
            int scoreBoost;
            // A longer best streak raises the loss, from 1 times up to 1600 / 700 at a best of 30
            // or more.
            if ( ( scoreBoost = this.maxStreak ) > 30 )
            {
                scoreBoost = 30;
            }

            long boosted = changeEnergy * ( scoreBoost * scoreBoost + 700 ) / 700L;
            // Losses grow with energy: one third at 0, two thirds at 500, the full amount at 1000.
            long scaled = boosted * ( 1000 + this.energy * 2 ) / 3000L;
            // Higher difficulty loses more: (64 + 75) / 64 at level 0 and (64 + 192) / 64 = 4 at
            // level 2.
            long adjusted = scaled * ( 64 + timeProportion * 3 ) / 64;

            int factor;
            // The miss run softens the penalty, dividing 3 times the loss by 2 plus up to 8; the
            // run is ignored once it is over 4 and over 12 minus the streak. One miss at level 0
            // and energy 500: 48, 48, 32, 69, then 69 × 3 / 3 = 69.
            if ( ( factor = this.missStreak ) > 12 - this.streak && factor > 4 )
            {
                factor = 0;
            }

            if ( factor > 8 )
            {
                factor = 8;
            }

            long penalty = adjusted * 3L / ( 2 + factor );
            // A loss larger than the energy, while energy is above 125, is cut to energy − 62 so
            // the meter keeps 62.
            if ( this.energy < penalty && 125 < this.energy )
            {
                penalty = this.energy - 62;
            }

            if ( 1 < pointMultiplier )
            {
                penalty += penalty >> 1;
            }

            // A held note never loses energy.
            if ( held )
            {
                penalty = 0L;
            }

            total = -penalty;
        }

        // weight by a parabola over the song length, peaking in the middle
        long half = ( this.syncPoints[ this.syncPoints.length - 1 ].tick - this.syncPoints[ 0 ].tick ) >> 1;
        if ( 0L < half )
        {
            // Position on a -64 to 64 scale around half the song's tick span, measured from tick
            // 0. At the midpoint the coordinate is 0 and the weight (4096 + 4096) / 8192 = 1; at
            // tick 0 it is -64 and the weight 4096 / 8192 = 1/2.
            long coordinate = ( pos - half ) * 64L / half;
            long parabolic;
            if ( ( parabolic = 4096L - coordinate * coordinate ) < 0L )
            {
                parabolic = 0L;
            }

            total = total * ( parabolic + 4096L ) / 8192L;
        }

        // Flag 8 from action 6 doubles gains only, never losses.
        if ( ( this.beats[ index ].level & 8 ) != 0 && total > 0L )
        {
            total *= 2L;
        }

        return total;
    }

    /**
     * Grade from 0, the best, to 6, a fail.
     */
    private byte rankForScore( )
    {
        // With skipTiming every play gets the top grade.
        if ( MainMidlet.skipTiming )
        {
            return 0;
        }

        if ( this.energy <= 0 )
        {
            return 6;
        }

        // The full total is 2 per plain note and 6 per hold, every note at grade 0 and every hold
        // completed. With 100 notes and no holds the bounds are 200, 186, 160, 130, 90 and 0, so
        // 170 points give grade 2.
        long full = ( this.beats.length - this.holdCount ) * 2 + this.holdCount * 6;
        long[] gradeBoundaries = new long[ 6 ];
        gradeBoundaries[ 0 ] = full;
        gradeBoundaries[ 1 ] = full * 93L / 100L;
        gradeBoundaries[ 2 ] = full * 80L / 100L;
        gradeBoundaries[ 3 ] = full * 65L / 100L;
        gradeBoundaries[ 4 ] = full * 45L / 100L;
        gradeBoundaries[ 5 ] = 0L;

        // Negative points count as 0.
        int points;
        if ( ( points = this.gradePoints ) < 0 )
        {
            points = 0;
        }

        for ( int i = 0; i < 6; ++i )
        {
            if ( points >= gradeBoundaries[ i ] )
            {
                return (byte) i;
            }
        }

        return 6;
    }

    /**
     * Adds a change to energy within 0 to 1000 and updates the status HUD. At 0 the meter is
     * frozen, and in single play with energyEnabled reaching 0 ends the song at once through
     * setState(3).
     */
    private void addEnergy( int value )
    {
        if ( this.energy == 0 )
        {
            return;
        }

        this.energy += value;
        if ( this.energy < 0 )
        {
            this.energy = 0;
        }
        else if ( this.energy > 1000 )
        {
            this.energy = 1000;
        }

        this.statusHud.setValue( this.energy );
        if ( ( (MainCanvas) this.navigator ).energyEnabled && !this.multiplayer && this.energy <= 0 )
        {
            this.setState( 3 );
        }
    }

    /**
     * Recomputes totalScore: an exact maximum gives the full share, otherwise integer division
     * truncates to hundreds. Score 5000 of 10000 gives 5000 × 7000 / 10000 × 100 = 350,000, and
     * combo 2000 of 4000 adds 150,000.
     */
    private void updateScore( )
    {
        if ( this.score == this.maxScore )
        {
            this.totalScore = 700000L;
        }
        else
        {
            this.totalScore = this.score * 7000L / this.maxScore * 100L;
        }

        if ( this.comboScore == this.maxComboScore )
        {
            this.totalScore += 300000L;
        }
        else
        {
            this.totalScore += this.comboScore * 3000L / this.maxComboScore * 100L;
        }

        this.judgementHud.setValue( this.totalScore );
        // Bonus points use the same shares and stay 0 until a multiplier flag has scored.
        if ( this.bonusScore != 0L || this.bonusComboScore != 0L )
        {
            this.bonusTotal = this.bonusScore * 7000L / this.maxScore * 100L;
            this.bonusTotal += this.bonusComboScore * 3000L / this.maxComboScore * 100L;
        }
    }

    /**
     * Spends a charged meter on one action, flagging notes from currentBeat up to a limit and
     * setting actionEnd; timeAfter counts 4096 units per step. 0 hides two random lanes for 3
     * steps, 1 hides the notes on screen, 2 doubles timing windows for 6, 3 marks an autoplay
     * range of about 4, 4 doubles points for 2, 5 quadruples points for 6, 6 doubles energy gains
     * for 2.
     */
    private void applyAction( int action )
    {
        if ( !this.canAct( ) )
        {
            return;
        }

        switch ( action )
        {
            case 0:
            {
                long limit = this.timeAfter( 3 );
                int laneA;
                int laneB;
                // pick a second lane that differs from the first
                for ( laneB = laneA = Device.randomInRange( 0, 3 ); laneB == laneA; laneB = Device.randomInRange( 0, 3 ) )
                {
                }

                Beat note;
                for ( int index = this.currentBeat; index < this.beats.length && ( note = this.beats[ index ] ).beatValue <= limit; index++ )
                {
                    if ( ( note.id & 1 << laneA ) != 0 )
                    {
                        note.level |= 1;
                    }
                    if ( ( note.id & 1 << laneB ) != 0 )
                    {
                        note.level |= 1;
                    }

                    // A hidden hold end voids both ends, so neither is judged later.
                    if ( ( note.level & 1 ) != 0 && ( note.holdStart || note.holdEnd ) )
                    {
                        note.hitIndex = -2;
                        this.beats[ note.pendingIndex ].level |= 1;
                    }
                }

                // Holds on the two hidden lanes are let go.
                this.holding[ laneA ] = false;
                this.holding[ laneB ] = false;
                this.actionEnd = limit;
                break;
            }

            case 1:
            {
                // Hides as many notes as the last frame drew, from currentBeat on.
                for ( int i = 0; i < this.visibleCount && this.currentBeat + i < this.beats.length; i++ )
                {
                    Beat note = this.beats[ this.currentBeat + i ];
                    note.level |= 1;
                    if ( note.holdStart || note.holdEnd )
                    {
                        note.hitIndex = -2;
                        this.beats[ note.pendingIndex ].level |= 1;
                    }
                }

                for ( int i = 0; i < 4; ++i )
                {
                    this.holding[ i ] = false;
                }

                // The current note is charged as event 0 for energy; an unjudged one counts as one
                // tick past the window.
                if ( this.currentBeat < this.beats.length )
                {
                    this.addEnergy( (int) this.computePoints( (byte) 0, this.currentBeat, this.beats[ this.currentBeat ].isDouble ? 2 : 1, false ) );
                }
                // The action ends 256 units past the first note after the visible ones, or past
                // the last note when all the rest are visible.
                this.actionEnd = this.beats[ Math.min( this.currentBeat + this.visibleCount, this.beats.length - 1 ) ].beatValue + 256;
                break;
            }

            case 2:
            {
                long limit = this.timeAfter( 6 );
                Beat note;
                for ( int index = this.currentBeat; index < this.beats.length && ( note = this.beats[ index ] ).beatValue <= limit; index++ )
                {
                    note.level |= 0x10;
                }

                this.actionEnd = limit;
                break;
            }

            // Autoplay range: from songPosition, or 256 past the tail of a hold begun before now,
            // up to 4 steps on, stretched to the tail of a hold that starts at its end.
            case 3:
            {
                long tempPlace = this.songPosition;
                long cleanPast = this.timeAfter( 4 );
                int compNext = -1;
                Beat note;
                for ( int index = this.currentBeat; index < this.beats.length && ( note = this.beats[ index ] ).beatValue <= this.songPosition && index < this.beats.length; index++ )
                {
                    if ( note.holdStart )
                    {
                        compNext = index;
                    }
                }

                // start after a hold that is already running
                if ( compNext != -1 )
                {
                    Beat start = this.beats[ compNext ];
                    tempPlace = this.beats[ start.pendingIndex ].beatValue + 256;
                    cleanPast += tempPlace - this.songPosition;
                }

                int lastHold = -1;
                int index = this.currentBeat;
                // Finds the last note within 16 beats. If it starts a hold, the range is
                // extended to that hold's tail.
                while ( index < this.beats.length && index < this.beats.length )
                {
                    Beat next;
                    if ( ( next = this.beats[ index ] ).beatValue <= cleanPast )
                    {
                        index++;
                        continue;
                    }

                    index--;
                    if ( index >= this.currentBeat && this.beats[ index ].holdStart )
                    {
                        lastHold = index;
                    }
                    break;
                }

                if ( lastHold != -1 )
                {
                    cleanPast = this.beats[ this.beats[ lastHold ].pendingIndex ].beatValue + 256;
                }

                // Every note from tempPlace up to cleanPast gets 0x20; the loop stops at the first
                // note past cleanPast.
                for ( int j = this.currentBeat; j < this.beats.length; j++ )
                {
                    Beat next;
                    if ( ( next = this.beats[ j ] ).beatValue >= tempPlace )
                    {
                        if ( next.beatValue > cleanPast )
                        {
                            break;
                        }

                        next.level |= 0x20;
                    }
                }

                this.actionEnd = cleanPast;
                break;
            }

            case 4:
            {
                long limit = this.timeAfter( 2 );
                Beat note;
                for ( int index = this.currentBeat; index < this.beats.length && ( note = this.beats[ index ] ).beatValue <= limit; index++ )
                {
                    note.level |= 2;
                }

                this.actionEnd = limit;
                break;
            }

            case 5:
            {
                long limit = this.timeAfter( 6 );
                Beat note;
                for ( int index = this.currentBeat; index < this.beats.length && ( note = this.beats[ index ] ).beatValue <= limit; index++ )
                {
                    note.level |= 4;
                }

                this.actionEnd = limit;
                break;
            }

            case 6:
            {
                long limit = this.timeAfter( 2 );
                Beat note;
                for ( int index = this.currentBeat; index < this.beats.length && ( note = this.beats[ index ] ).beatValue <= limit; index++ )
                {
                    note.level |= 8;
                }

                this.actionEnd = limit;
                break;
            }

            default:
                break;
        }

        // Whatever the action, the meter empties and goes back to charging.
        this.activeAction = action;
        this.powerState = 0;
        this.statusHud.setBlinking( false );
        this.power = 0;
    }

    /**
     * Runs every playing update. It ends the active action once the current note passes actionEnd
     * or no notes remain, and while action 3 runs it plays the note in reach.
     */
    private void autoPlay( )
    {
        if ( this.activeAction == -1 )
        {
            return;
        }

        if ( this.currentBeat >= this.beats.length )
        {
            this.activeAction = -1;
            return;
        }

        if ( this.beats[ this.currentBeat ].beatValue > this.actionEnd )
        {
            this.activeAction = -1;
        }

        if ( this.activeAction == 3 )
        {
            int hitIndex = -1;

            for ( int index = this.currentBeat; index < this.beats.length; index++ )
            {
                Beat note = this.beats[ index ];
                MusicPosition ma = this.syncPoints[ this.syncIndex ];
                MusicPosition mb = this.syncPoints[ this.syncIndex - 1 ];
                long tick = note.beatValue;
                long noteTick = mb.tick + ( tick - mb.beatValue ) * ( ma.tick - mb.tick ) / ( ma.beatValue - mb.beatValue );
                // Signed here, positive while the note is ahead. A note over 25 ticks ahead ends
                // the search; the first unjudged note within 20 ticks either way is played.
                int timeOff = (int) ( noteTick - ( Device.getTime( 1 ) - this.startTime ) * 150L / 1000L );
                if ( timeOff > 25 )
                {
                    break;
                }

                if ( timeOff < 0 )
                {
                    timeOff *= -1;
                }

                if ( timeOff < 20 && note.hitIndex == -1 )
                {
                    hitIndex = index;
                    break;
                }
            }

            if ( hitIndex != -1 )
            {
                Beat note;
                // A tail is released with real timing, after which all holds are cleared; any
                // other note is pressed with the forced accuracy.
                if ( ( note = this.beats[ hitIndex ] ).holdEnd )
                {
                    this.tryHitNote( laneMaskToKey( note.id ), true, -1 );
                    for ( int i = 0; i < 4; i++ )
                    {
                        this.holding[ i ] = false;
                    }
                }
                else
                {
                    this.tryHitNote( laneMaskToKey( note.id ), false, this.autoAccuracy );
                }

                // The next forced accuracy is rolled with the constructor's odds.
                int random;
                if ( ( random = Device.randomInRange( 0, 99 ) ) < 10 )
                {
                    this.autoAccuracy = 0;
                    return;
                }

                if ( random < 20 )
                {
                    this.autoAccuracy = 2;
                    return;
                }

                this.autoAccuracy = 1;
            }
        }
    }

    /**
     * Fills the meter by accuracy: 20, 10 and 5 for grades 0 to 2, none for 3, capped at 1000.
     */
    private void addPower( int accuracy )
    {
        int[] gains = { 20, 10, 5, 0, 0, 10 };
        if ( this.powerState == 2 )
        {
            return;
        }

        this.power += gains[ accuracy ];
        if ( this.power > 1000 )
        {
            this.power = 1000;
        }
    }

    /**
     * Charges the meter once power reaches the threshold for powerType, then drains it. The
     * charged state ends only when power reaches 0, not when it falls below the threshold.
     */
    private void updatePower( )
    {
        if ( this.powerType != -1 && this.power >= Drawable.thresholds[ this.powerType ] && this.powerState != 2 )
        {
            // The first drain waits for this time plus another second, so it comes about 2 seconds
            // after charging; later drains come just over a second apart.
            if ( this.powerDrainTime == -1L )
            {
                this.powerDrainTime = Device.getTime( 1 ) + 1000L;
            }

            this.powerState = 1;
            this.statusHud.setBlinking( true );
        }

        // drain 75 points every second once charged
        if ( this.powerDrainTime != -1L && Device.getTime( 1 ) > this.powerDrainTime && Device.getTime( 1 ) - this.powerDrainTime > 1000L )
        {
            if ( 75 >= this.power )
            {
                this.power = 0;
            }
            else
            {
                this.power -= 75;
            }

            this.powerDrainTime = Device.getTime( 1 );
        }

        if ( this.powerDrainTime != -1L && this.power == 0 )
        {
            this.powerDrainTime = -1L;
        }

        if ( this.powerState == 1 && this.power <= 0 )
        {
            this.powerState = 0;
            this.statusHud.setBlinking( false );
        }

        // The HUD animates towards the current power.
        this.statusHud.setTarget( this.power );
    }

    /**
     * Position count × 4096 units past songPosition, four 1024-unit beats per count; 2 gives 8192.
     */
    private long timeAfter( int beatCount )
    {
        return this.songPosition + beatCount * 4096;
    }

    /**
     * True only with a power chosen and the meter charged.
     */
    private boolean canAct( )
    {
        return this.powerState != 2 && this.powerState != 0 && this.powerType != -1;
    }

    /**
     * Leaves the screen: single play outside screenMode 6 goes to results, otherwise to the score
     * upload. The style-4 palette swap is removed first.
     */
    private void finishSong( )
    {
        if ( this.effectStyle == 4 )
        {
            ResourceCache.removePaletteSwaps( 25 );
        }

        if ( !this.multiplayer && ( (MainCanvas) this.navigator ).screenMode != 6 )
        {
            this.navigator.switchScreen( "gs_resultsScreen" );
            return;
        }

        this.navigator.switchScreen( "gs_uploadScore" );
    }

    /**
     * Interval for effects of modes 7, 11, 12 and 14, by bpm band: under 100, 110, 120, 130, 140,
     * 150, 200 and above, shortest for the fastest songs. At 125 bpm this gives 500, and the other
     * three speed functions give 20000, 400 and 250.
     */
    long timingForSpeed( )
    {
        return this.bpm < 100L ? 800L :
                this.bpm < 110L ? 700L : this.bpm < 120L ? 600L : this.bpm < 130L ? 500L : this.bpm < 140L ? 350L : this.bpm < 150L ? 250L : this.bpm < 200L ? 150L : 80L;
    }

    /**
     * Used for effects of modes 8 and 10, with the same bpm bands, from 45000 down to 3000.
     */
    long pointsForSpeed( )
    {
        return ( ( this.bpm < 100L ) ? 45000L :
                ( ( this.bpm < 110L ) ? 30000L :
                        ( ( this.bpm < 120L ) ? 25000L :
                                ( ( this.bpm < 130L ) ? 20000L :
                                        ( ( this.bpm < 140L ) ? 15000L :
                                                ( ( this.bpm < 150L ) ? 10000L :
                                                        ( ( this.bpm < 200L ) ? 5000L : 3000L ) ) ) ) ) ) );
    }

    /**
     * Used for effects of mode 9, from 1200 down to 50.
     */
    long burstForSpeed( )
    {
        return ( ( this.bpm < 100L ) ? 1200L :
                ( ( this.bpm < 110L ) ? 900L :
                        ( ( this.bpm < 120L ) ? 600L :
                                ( ( this.bpm < 130L ) ? 400L :
                                        ( ( this.bpm < 140L ) ? 300L :
                                                ( ( this.bpm < 150L ) ? 200L :
                                                        ( ( this.bpm < 200L ) ? 100L : 50L ) ) ) ) ) ) );
    }

    /**
     * Used for effects of modes 4 and 5, from 400 down to 50.
     */
    long pulseForSpeed( )
    {
        return this.bpm < 100L ? 400L :
                this.bpm < 110L ? 350L : this.bpm < 120L ? 300L : this.bpm < 130L ? 250L : this.bpm < 140L ? 200L : this.bpm < 150L ? 150L : this.bpm < 200L ? 100L : 50L;
    }

    /**
     * Resets every score, energy and note field back to the constructor's values and returns to
     * loading state 0. The chart stays loaded, with its holds linked and counted.
     */
    private void restartSong( )
    {
        // The chart, its maxima, holdCount, the effect style and its effects stay; only play state
        // is cleared.
        this.statusHud.reset( );
        this.judgementHud.reset( );
        this.currentBeat = 0;
        this.firstVisibleBeat = 0;
        this.stats.maxStreak = 0;

        for ( int i = 0; i < 7; i++ )
        {
            this.stats.judgements[ i ] = 0;
        }

        this.songTick = 0L;
        this.songPosition = 0L;
        this.syncIndex = 0;
        this.started = false;
        this.totalScore = 0L;
        this.bonusScore = 0L;
        this.bonusComboScore = 0L;
        this.bonusTotal = 0L;
        this.energy = 500;
        this.gradePoints = 0;

        for ( int i = 0; i < 4; i++ )
        {
            this.laneFlashTime[ i ] = -1L;
            this.holding[ i ] = false;
        }

        this.streak = 0;
        this.maxStreak = 0;
        this.missStreak = 0;
        this.comboScore = 0L;
        this.score = 0L;
        this.activeAction = -1;
        this.visibleCount = 0;
        this.power = 200;
        this.powerDrainTime = -1L;
        this.powerState = 0;

        for ( int i = 0; i < this.beats.length; i++ )
        {
            this.beats[ i ].reset( );
        }

        // Clock 1 times the song, hits and power drain, so it is reset before the clocks are
        // resumed.
        Device.resetClock( 1 );

        if ( Device.getTime( 0 ) == -1L )
        {
            Device.startClocks( );
        }
        else
        {
            Device.resumeClock( 0 );
        }

        if ( Device.getTime( 1 ) == -1L )
        {
            Device.startClocks( );
        }
        else
        {
            Device.resumeClock( 1 );
        }

        this.startTime = 0L;
        this.updateEffects( );
        // loadStep is already past 3, so state 0 lasts one update and goes straight to the intro.
        this.setState( 0 );
    }

    /**
     * Closes any overlay; if one was open, the style-4 palette swap that pause removed is restored
     * and the song starts over.
     */
    public final void onResume( )
    {
        if ( this.overlay != null )
        {
            this.overlay = null;
            if ( this.effectStyle == 4 )
            {
                ResourceCache.addPaletteSwap( 25, MainCanvas.rgb( 255, 255, 255 ), MainCanvas.rgb( 0, 0, 255 ) );
            }

            this.restartSong( );
        }

        this.overlay = null;
    }

    /**
     * Advances the current phase by one update; an overlay, when set, gets the update instead.
     */
    @Override
    public final void update( )
    {
        if ( this.overlay != null )
        {
            this.overlay.update( );
            return;
        }

        switch ( this.state )
        {
            case 0:
                // The chart is read once, before the first load step.
                if ( this.loadStep == 0 )
                {
                    this.loadChart( this.song.chartId, this.difficulty );
                }

                this.runLoadStep( this.loadStep );
                this.loadStep++;
                if ( this.loadStep >= 4 )
                {
                    this.setState( 1 );
                    return;
                }
                break;

            // The intro waits for the entry transition, then plays five timed steps: arrows 0 and
            // 3, arrows 2 and 1, the title, the counter, then the status HUD filling to 500 with
            // the score label.
            case 1:
                if ( !this.transition.finished )
                {
                    this.transition.update( );
                    return;
                }

                if ( this.introStep == -1 )
                {
                    this.stepStart = Device.getTime( 1 );
                    this.introStep = 0;
                }

                switch ( this.introStep )
                {
                    case 0:
                        this.arrow0.update( this.stepStart );
                        this.arrow3.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.arrow3.duration )
                        {
                            this.introStep = 1;
                            this.stepStart = Device.getTime( 1 );
                        }
                        break;

                    case 1:
                        this.arrow2.update( this.stepStart );
                        this.arrow1.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.arrow1.duration )
                        {
                            this.introStep = 2;
                            this.stepStart = Device.getTime( 1 );
                        }
                        break;

                    case 2:
                        this.title1.update( this.stepStart );
                        this.title2.update( this.stepStart );
                        this.title3.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.title3.duration )
                        {
                            this.introStep = 3;
                            this.stepStart = Device.getTime( 1 );
                        }
                        break;

                    case 3:
                        this.counterEdge.update( this.stepStart );
                        this.counterBody.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.counterBody.duration )
                        {
                            this.introStep = 4;
                            this.stepStart = Device.getTime( 1 );
                        }
                        break;

                    case 4:
                        this.statusHud.setValue( 500 );
                        this.statusHud.update( );
                        this.scoreLabel.update( this.stepStart );
                        // The step ends only once the HUD shows 500 and the label has arrived; the
                        // HUD then heads to 200, the starting power, and play begins.
                        if ( this.statusHud.currentValue == 500L && Device.getTime( 1 ) - this.stepStart > this.scoreLabel.duration )
                        {
                            this.statusHud.setTarget( 200 );
                            this.setState( 2 );
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 2:
                // The first playing update starts the track and takes startTime from clock 1, the
                // base of every tick count.
                if ( !this.started )
                {
                    this.started = true;
                    Device.play( this.song.trackId, false, false );
                    if ( this.multiplayer )
                    {
                        Device.getTime( 1 );
                    }
                    this.startTime = Device.getTime( 1 );
                    this.resumeTime = Device.getTime( 1 );
                    Device.getTime( 1 );
                }

                // While clock 1 is paused nothing in play moves.
                if ( !Device.isClockPaused( 1 ) )
                {
                    this.judgementHud.update( );
                    this.statusHud.update( );
                    this.autoPlay( );
                    this.updatePower( );
                    // Passing the last section mark ends play before any more notes are judged.
                    if ( this.songPosition > this.sectionMarks[ 3 ] )
                    {
                        this.setState( 3 );
                        return;
                    }

                    if ( this.syncIndex >= this.syncPoints.length )
                    {
                        return;
                    }

                    if ( this.transition != null )
                    {
                        this.transition.update( );
                    }

                    // song ticks advance at 150 per second
                    this.songTick = ( Device.getTime( 1 ) - this.startTime ) * 150L / 1000L;
                    MusicPosition nextSync = this.syncPoints[ this.syncIndex ];
                    MusicPosition prevSync = null;
                    // At most one sync point is passed per update; each new segment sets bpm and
                    // re-times the effects by mode.
                    if ( this.songTick > nextSync.tick )
                    {
                        this.syncIndex++;
                        if ( this.syncIndex > 0 && this.syncIndex < this.syncPoints.length )
                        {
                            nextSync = this.syncPoints[ this.syncIndex ];
                            prevSync = this.syncPoints[ this.syncIndex - 1 ];
                            this.bpm = 9000 * ( nextSync.beatValue - prevSync.beatValue ) / ( nextSync.tick - prevSync.tick ) / 1024L;
                            for ( int i = 0; i < this.effects.size( ); i++ )
                            {
                                Sprite effect;
                                if ( ( effect = (Sprite) this.effects.elementAt( i ) ).mode != 7 && effect.mode != 11 && effect.mode != 12 && effect.mode != 14 )
                                {
                                    if ( effect.mode != 8 && effect.mode != 10 )
                                    {
                                        if ( effect.mode == 9 )
                                        {
                                            effect.setInterval( this.burstForSpeed( ) );
                                        }
                                        else if ( effect.mode == 4 || effect.mode == 5 )
                                        {
                                            effect.setInterval( this.pulseForSpeed( ) );
                                        }
                                    }
                                    else
                                    {
                                        effect.setInterval( this.pointsForSpeed( ) );
                                    }
                                }
                                else
                                {
                                    effect.setInterval( this.timingForSpeed( ) );
                                }
                            }
                        }

                        if ( this.syncIndex >= this.syncPoints.length )
                        {
                            this.syncIndex = 0;
                            this.songTick = 0L;
                        }
                    }

                    if ( this.syncIndex > 0 )
                    {
                        nextSync = this.syncPoints[ this.syncIndex ];
                        prevSync = this.syncPoints[ this.syncIndex - 1 ];
                    }

                    if ( this.syncIndex == 0 )
                    {
                        this.songPosition = 0L;
                    }
                    else
                    {
                        // Linear between the two sync points. Between (300 ticks, 4096) and (600
                        // ticks, 8192), tick 450 gives 4096 + 150 × 4096 / 300 = 6144.
                        this.songPosition = prevSync.beatValue + ( this.songTick - prevSync.tick ) * ( nextSync.beatValue - prevSync.beatValue ) / ( nextSync.tick - prevSync.tick );
                    }

                    int index;
                    Beat current;
                    if ( ( index = this.currentBeat ) < this.beats.length )
                    {
                        current = this.beats[ index ];
                    }
                    else
                    {
                        current = this.beats[ this.beats.length - 1 ];
                    }

                    // The 30-tick press window converted to beat units with this segment's slope;
                    // 4096 units per 300 ticks gives 409, so passed is where the window behind
                    // songPosition closes.
                    long lead = prevSync != null && current != null
                            ? 30 * ( ( current.level & 0x10 ) != 0 ? 2 : 1 ) * ( nextSync.beatValue - prevSync.beatValue ) / ( nextSync.tick - prevSync.tick ) : 0L;
                    long passed = this.songPosition - lead;

                    // release holds whose head was never pressed
                    Beat note;
                    while ( index < this.beats.length && ( note = this.beats[ index ] ).beatValue <= passed )
                    {
                        // A head still unjudged when its window closes is marked -2 and the
                        // highest lane of its hold is let go.
                        if ( note.holdStart && note.hitIndex == -1 )
                        {
                            note.hitIndex = -2;
                            this.holding[ laneOf( note.holdLanes ) ] = false;
                        }

                        index++;
                        if ( note.beatValue > passed || index >= this.beats.length )
                        {
                            break;
                        }
                    }

                    Beat missed;
                    // The current note is passed once more than one beat behind. An unjudged note
                    // counts as a miss, with streak reset and an energy change, and an unjudged
                    // tail also frees its lane and gets a second energy change; hidden notes are
                    // voided without any.
                    if ( this.currentBeat < this.beats.length && ( missed = this.beats[ this.currentBeat ] ).beatValue + 1024 < this.songPosition )
                    {
                        if ( missed.hitIndex == -1 )
                        {
                            if ( ( missed.level & 1 ) == 0 )
                            {
                                this.applyHit( 4, this.currentBeat );
                                this.streak = 0;
                                this.missStreak++;
                                this.addEnergy( (int) this.computePoints( missed.holdStart ? (byte) 1 : (byte) 0, this.currentBeat, missed.isDouble ? 2 : 1, false ) );
                                missed.hitIndex = -2;
                                if ( missed.holdEnd )
                                {
                                    this.holding[ laneOf( missed.holdLanes ) ] = false;
                                    this.addEnergy( (int) this.computePoints( (byte) 2, this.currentBeat, missed.isDouble ? 2 : 1, false ) );
                                }
                            }
                            else
                            {
                                missed.hitIndex = -2;
                            }
                        }

                        this.currentBeat++;
                    }

                    Beat topNote;
                    if ( this.firstVisibleBeat < this.beats.length )
                    {
                        topNote = this.beats[ this.firstVisibleBeat ];
                    }
                    else
                    {
                        topNote = this.beats[ this.beats.length - 1 ];
                    }

                    // Notes more than a frame height above the top edge are dropped from the draw
                    // start.
                    for ( ; this.positionToY( (long) topNote.beatValue ) < 0 - Device.getStrip( 29 ).getFrameHeight( ); topNote = this.beats[ this.firstVisibleBeat ] )
                    {
                        this.firstVisibleBeat++;
                        if ( this.firstVisibleBeat >= this.beats.length )
                        {
                            break;
                        }
                    }

                    // Flashes last 400 ms, the span drawReceptors plays them over.
                    for ( int i = 0; i < 4; i++ )
                    {
                        if ( this.laneFlashTime[ i ] != -1L && Device.getTime( 1 ) - this.laneFlashTime[ i ] > 400L )
                        {
                            this.laneFlashTime[ i ] = -1L;
                        }
                    }

                    for ( int i = 0; i < this.effects.size( ); i++ )
                    {
                        ( (Sprite) this.effects.elementAt( i ) ).update( );
                    }
                    return;
                }
                break;

            // The outro first stops the music and starts at step 4, then plays the intro's steps
            // backwards, reversing each group of sprites as its turn comes.
            case 3:
                if ( this.introStep == -1 )
                {
                    Device.stopAll( );
                    this.stepStart = Device.getTime( 1 );
                    this.introStep = 4;
                    return;
                }

                // Once the final transition exists, the outro only waits for it and then shows the
                // banner.
                if ( this.transition != null )
                {
                    this.transition.update( );
                    if ( this.transition.finished )
                    {
                        this.setState( 4 );
                        this.stepStart = Device.getTime( 1 );
                        return;
                    }
                    break;
                }

                // the intro animations are played back in reverse
                switch ( this.introStep )
                {
                    case 0:
                        this.arrow0.update( this.stepStart );
                        this.arrow3.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.arrow3.duration )
                        {
                            // After the arrows leave, a transition between fillColor and blue, or
                            // red for a failing grade, takes over.
                            Rect rect = new Rect( 0, 0, Device.getWidth( ), Device.getHeight( ) );
                            boolean failed = this.stats.grade == 6;
                            int color = MainCanvas.rgb( 0, 82, 254 );
                            if ( failed )
                            {
                                color = MainCanvas.rgb( 255, 0, 0 );
                            }
                            this.transition = new Animation( (byte) 4, rect, 1, 1, 800L, this.fillColor, color, null, 0, (byte) 0 );
                        }
                        break;

                    case 1:
                        this.arrow2.update( this.stepStart );
                        this.arrow1.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.arrow1.duration )
                        {
                            this.introStep = 0;
                            this.arrow0.reverse( );
                            this.arrow3.reverse( );
                            this.stepStart = Device.getTime( 1 );
                        }
                        break;

                    case 2:
                        this.title1.update( this.stepStart );
                        this.title2.update( this.stepStart );
                        this.title3.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.title3.duration )
                        {
                            this.introStep = 1;
                            this.arrow2.reverse( );
                            this.arrow1.reverse( );
                            this.stepStart = Device.getTime( 1 );
                        }
                        break;

                    case 3:
                        this.scoreLabel.update( this.stepStart );
                        this.counterEdge.update( this.stepStart );
                        this.counterBody.update( this.stepStart );
                        if ( Device.getTime( 1 ) - this.stepStart > this.counterBody.duration )
                        {
                            this.introStep = 2;
                            this.title1.reverse( );
                            this.title2.reverse( );
                            this.title3.reverse( );
                            this.stepStart = Device.getTime( 1 );
                        }
                        break;

                    // The status HUD is sent down to 0 and the score sprites reversed first.
                    case 4:
                        this.statusHud.update( );
                        this.statusHud.setTarget( 0 );
                        this.introStep = 3;
                        this.scoreLabel.reverse( );
                        this.counterEdge.reverse( );
                        this.counterBody.reverse( );
                        this.stepStart = Device.getTime( 1 );
                        break;

                    default:
                        break;
                }
                return;

            // The banner runs from draw, which calls finishSong when it ends.
            case 4:
                return;

            // Any other state steps to the next one.
            default:
                this.setState( this.state + 1 );
                break;
        }
    }

    /**
     * Paints the current phase, then the overlay on top.
     */
    @Override
    public final void draw( Graphics g )
    {
        switch ( this.state )
        {
            case 0:
            {
                Device.drawSplash( g );
                Font2 font = Device.getFont( 18 );
                Strings.getInstance( );
                font.drawString( g, Strings.get( 35 ), Device.getWidth( ) / 2, Device.getHeight( ) / 2, 33 );
                MainCanvas.skipTimeCheck = true;
                break;
            }

            case 1:
                g.setColor( 0 );
                g.fillRect( 0, 0, Device.getWidth( ), Device.getHeight( ) );
                this.transition.paint( g );
                if ( this.transition.finished )
                {
                    this.arrow0.draw( g );
                    this.arrow3.draw( g );
                    this.arrow2.draw( g );
                    this.arrow1.draw( g );
                    // From intro step 4 the status HUD replaces the title pieces.
                    if ( this.introStep >= 4 )
                    {
                        this.statusHud.paint( g );
                    }
                    else
                    {
                        this.title1.draw( g );
                        this.title2.draw( g );
                        this.title3.draw( g );
                    }

                    this.counterEdge.draw( g );
                    this.counterBody.drawRepeated( g );
                    // The intro shows a zeroed score at the label's position.
                    Device.getFont( 23 ).drawString( g, this.scoreText, this.scoreLabel.x, this.scoreLabel.y, 40 );
                }
                break;

            case 2:
                g.setColor( this.fillColor );
                g.fillRect( 0, 0, Device.getWidth( ), Device.getHeight( ) );
                if ( this.transition != null )
                {
                    this.transition.paint( g );
                }

                for ( int i = 0; i < this.effects.size( ); ++i )
                {
                    ( (Sprite) this.effects.elementAt( i ) ).paint( g );
                }

                this.drawNotes( g );
                this.judgementHud.paint( g );
                this.statusHud.paint( g );
                break;

            case 3:
                g.setColor( this.fillColor );
                g.fillRect( 0, 0, Device.getWidth( ), Device.getHeight( ) );
                if ( this.transition == null )
                {
                    this.arrow0.draw( g );
                    this.arrow3.draw( g );
                    this.arrow2.draw( g );
                    this.arrow1.draw( g );
                    if ( this.introStep >= 4 )
                    {
                        this.statusHud.paint( g );
                    }
                    else
                    {
                        this.title1.draw( g );
                        this.title2.draw( g );
                        this.title3.draw( g );
                    }

                    this.counterEdge.draw( g );
                    this.counterBody.drawRepeated( g );
                    // The outro shows the final score stored by setState(3).
                    Device.getFont( 23 ).drawString( g, new StringBuffer( ).append( "" ).append( this.stats.score ).toString( ), this.scoreLabel.x, this.scoreLabel.y, 40 );
                    break;
                }

                this.transition.paint( g );
                break;

            case 4:
            {
                boolean failed = this.stats.grade == 6;
                int failColor = MainCanvas.rgb( 0, 82, 254 );
                if ( failed )
                {
                    failColor = MainCanvas.rgb( 255, 0, 0 );
                }

                g.setColor( failColor );
                g.fillRect( 0, 0, Device.getWidth( ), Device.getHeight( ) );

                // Strips 100 and 99 are used for a pass, 102 and 101 for a fail (grade 6); the
                // second strip only gives the slide distance.
                ImageStrip gameToEnd = Device.getStrip( !failed ? 100 : 102 );
                ImageStrip midToEnd = Device.getStrip( !failed ? 99 : 101 );

                String failText;
                if ( !failed )
                {
                    Strings.getInstance( );
                    failText = Strings.get( 61 );
                }
                else
                {
                    Strings.getInstance( );
                    failText = Strings.get( 62 );
                }

                long timeSinceStart = Device.getTime( 1 ) - this.stepStart;
                // Enough frames to cover the width, with two more.
                int count = Device.getWidth( ) / gameToEnd.getFrameWidth( ) + 2;
                for ( int out = 0; out < count; ++out )
                {
                    gameToEnd.drawCurrent( g, out * gameToEnd.getFrameWidth( ), Device.getHeight( ) / 2, 10 );
                }

                // slide the text in, hold it, then slide it out to the left
                if ( timeSinceStart < 1000L )
                {
                    // Slides in from one frame width past the right edge to the middle over 1 s;
                    // with a 240-pixel screen and a 40-pixel frame, at 500 ms x is 280 − 160 × 500
                    // / 1000 = 200.
                    int from = Device.getWidth( ) + midToEnd.getFrameWidth( );
                    int x = (int) ( from - ( from - Device.getWidth( ) / 2 ) * timeSinceStart / 1000L );
                    Device.getFont( 21 ).drawString( g, failText, x, Device.getHeight( ) / 2, 3 );
                    break;
                }

                if ( timeSinceStart < 3200L )
                {
                    Device.getFont( 21 ).drawString( g, failText, Device.getWidth( ) / 2, Device.getHeight( ) / 2, 3 );
                    break;
                }

                if ( timeSinceStart < 4200L )
                {
                    int from = Device.getWidth( ) / 2;
                    int x = (int) ( from - ( from - -midToEnd.getFrameWidth( ) ) * ( timeSinceStart - 3200L ) / 1000L );
                    Device.getFont( 21 ).drawString( g, failText, x, Device.getHeight( ) / 2, 3 );
                    break;
                }

                // After 4.2 s the screen leaves, so the banner only ends while draw is being
                // called.
                this.finishSong( );
                return;
            }

            default:
                break;
        }

        if ( this.overlay != null )
        {
            this.overlay.draw( g );
        }
    }

    /**
     * Freezes play and opens the pause menu; in other states only the style-4 swap is removed, and
     * with an overlay open the pause goes to it.
     */
    @Override
    public final void pause( )
    {
        if ( this.effectStyle == 4 )
        {
            ResourceCache.removePaletteSwaps( 25 );
        }

        if ( this.overlay != null )
        {
            this.overlay.pause( );
            return;
        }

        if ( this.state == 2 )
        {
            // pausedTime sums clock-1 time since the last resume point.
            this.pausedTime = Device.getTime( 1 ) - this.resumeTime + this.pausedTime;
            // Pausing clock 1 freezes songTick, so notes stay put while the menu is up.
            Device.pauseClock( 1 );
            Device.stopAll( );
            // The menu sits below the receptor row, two thirds of the width and centred, leaving a
            // font-23 line and 4 pixels free at the bottom.
            Rect rect;
            ( rect = new Rect( ) ).y = this.laneY + Device.getStrip( 28 ).getFrameHeight( ) + 4;
            rect.height = Device.getHeight( ) - ( rect.y + Device.getFont( 23 ).getHeight( ) + 4 );
            rect.width = Device.getWidth( ) * 2 / 3;
            rect.x = Device.getWidth( ) / 6;
            this.overlay = new PauseMenu( rect, this );
            this.judgementHud.repeatStart = -1L;
        }
    }

    @Override
    public final void destroy( )
    {
    }

    /**
     * Handles monikers from its overlays: any overlay closes, game monikers go to the canvas, menu
     * monikers reopen the pause menu when leaving help and otherwise go to the canvas, gs_Help
     * opens help as a TextScreen overlay, and anything else just leaves the overlay closed.
     */
    @Override
    public final void switchScreen( String moniker )
    {
        // Read before the overlay is cleared, since it decides where a menu moniker leads.
        boolean fromHelp = this.overlay instanceof TextScreen;
        if ( this.overlay != null )
        {
            this.overlay = null;
        }

        if ( !moniker.equals( "Switcher" ) && !moniker.equals( "gs_mainGame" ) && !moniker.equals( "gs_mainGameMP" ) )
        {
            if ( !moniker.equals( "gs_mainMenu" ) && !moniker.equals( "gs_multiplayerMenu" ) )
            {
                if ( moniker.equals( "gs_Help" ) )
                {
                    this.overlay = new TextScreen( this, 106 );
                    ( (TextScreen) this.overlay ).hasOptionsNav = true;
                }
                return;
            }

            // leaving help goes back to the pause menu
            if ( fromHelp )
            {
                Rect rect;
                ( rect = new Rect( ) ).y = this.laneY + Device.getStrip( 28 ).getFrameHeight( ) + 4;
                rect.height = Device.getHeight( ) - ( rect.y + Device.getFont( 23 ).getHeight( ) + 4 );
                rect.width = Device.getWidth( ) * 2 / 3;
                rect.x = Device.getWidth( ) / 6;
                this.overlay = new PauseMenu( rect, this );
                this.judgementHud.repeatStart = -1L;
                return;
            }

            this.navigator.switchScreen( moniker );
            return;
        }

        this.navigator.switchScreen( moniker );
    }

    /**
     * Handles a key press: in play, game keys trigger press animations and a hit test, keys 12 and
     * 4 use the power action and 18 pauses; on the banner 4, 12 or 6 leave at once; elsewhere 6 is
     * swallowed.
     */
    @Override
    public final boolean keyDown( int k )
    {
        if ( this.overlay != null )
        {
            return this.overlay.keyDown( k );
        }

        switch ( this.state )
        {
            case 2:
                // While action 3 is autoplaying, game keys are ignored.
                if ( isGameKey( k ) && this.activeAction != 3 )
                {
                    int laneMask;
                    if ( ( ( laneMask = keyToLaneMask( k ) ) & 1 ) != 0 )
                    {
                        this.pressAnim[ 0 ] = 4;
                        if ( this.effectStyle == 0 )
                        {
                            // Style 0 effects get event 15 with a value per lane: lane 0 sends 2,
                            // lane 3 sends 3, lane 2 sends 0 and lane 1 sends 1.
                            for ( int i = 0; i < 4; i++ )
                            {
                                ( (Sprite) this.effects.elementAt( i ) ).handleEvent( 15, 2 );
                            }
                        }
                    }

                    if ( ( laneMask & 8 ) != 0 )
                    {
                        this.pressAnim[ 3 ] = 4;
                        if ( this.effectStyle == 0 )
                        {
                            for ( int i = 0; i < 4; i++ )
                            {
                                ( (Sprite) this.effects.elementAt( i ) ).handleEvent( 15, 3 );
                            }
                        }
                    }

                    if ( ( laneMask & 4 ) != 0 )
                    {
                        this.pressAnim[ 2 ] = 4;
                        if ( this.effectStyle == 0 )
                        {
                            for ( int i = 0; i < 4; i++ )
                            {
                                ( (Sprite) this.effects.elementAt( i ) ).handleEvent( 15, 0 );
                            }
                        }
                    }

                    if ( ( laneMask & 2 ) != 0 )
                    {
                        this.pressAnim[ 1 ] = 4;
                        if ( this.effectStyle == 0 )
                        {
                            for ( int i = 0; i < 4; i++ )
                            {
                                ( (Sprite) this.effects.elementAt( i ) ).handleEvent( 15, 1 );
                            }
                        }
                    }

                    this.tryHitNote( k, false, -1 );
                }
                else if ( k != 12 && 4 != k )
                {
                    if ( k == 18 )
                    {
                        this.pause( );
                        return true;
                    }
                }
                else
                {
                    // applyAction checks canAct, so without a charged meter this does nothing.
                    this.applyAction( this.powerType );
                }
                return true;

            case 4:
                if ( k != 4 && k != 12 && k != 6 )
                {
                    break;
                }

                this.finishSong( );
                return true;

            default:
                if ( k == 6 )
                {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Handles a release in play: tryHitNote judges it as a release, then if the key covers any
     * held lane every hold is let go, including holds on other lanes.
     */
    @Override
    public final boolean keyUp( int k )
    {
        if ( this.overlay != null )
        {
            return this.overlay.keyUp( k );
        }

        switch ( this.state )
        {
            case 2:
            {
                if ( isGameKey( k ) )
                {
                    this.tryHitNote( k, true, -1 );
                    // Builds a lane mask of held lanes to compare with the released key.
                    int direction = 0;
                    if ( this.holding[ 0 ] )
                    {
                        direction = 1;
                    }

                    if ( this.holding[ 3 ] )
                    {
                        direction |= 8;
                    }

                    if ( this.holding[ 1 ] )
                    {
                        direction |= 2;
                    }

                    if ( this.holding[ 2 ] )
                    {
                        direction |= 4;
                    }

                    if ( ( direction & keyToLaneMask( k ) ) != 0 )
                    {
                        for ( int i = 0; i < 4; ++i )
                        {
                            this.holding[ i ] = false;
                        }
                    }
                }

                return true;
            }

            default:
                return false;
        }
    }
}
