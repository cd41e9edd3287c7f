/*
 * Drives GameScreen's judging by reflection on a chart built once for the class, with notes four
 * beats apart so that a key placed in one note's window is never near another. Each check either
 * pins the song clock with at or key, or runs one update with updateAt, then compares copies of
 * stats.judgements. The tests use its slots as perfect, great, good, poor, miss, hold OK and hold
 * NG. A note's hitIndex reads -1 while unjudged and -2 once missed or released NG.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules: judging a note (GameScreen.tryHitNote: the perfect/great/good/poor windows, doubles,
 * hold release OK and NG; update: a miss one beat late), the score and its maximum, the grade
 * steps (rankForScore) and failing at zero energy. The clock is held still and the song's start
 * set so that a key lands a chosen number of ticks from its note.
 */
public class JudgeRulesTest
{
    /**
     * Beat units: updateAt turns one into 500 ms and key into 75 ticks, so a tick is 1/150 s.
     */
    static final int B = 1024; // one beat; 75 ticks at this chart's 120 BPM
    /**
     * Key codes passed to tryHitNote; playPerfect uses LEFT, DOWN, UP and RIGHT for lanes 0 to 3.
     */
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, JUMP_LEFT_UP = 8;
    static byte[] chart;

    @BeforeClass
    public static void start() throws Exception
    {
        Charts.startPhone();
        int[][] judge = new int[18][];
        // 0-8 taps for the windows; 9, 10 doubles (lanes 0 and 2); 11 a tap; 12-13 and 14-15
        // holds; 16, 17 taps left to be missed
        int[] packed = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 5, 1, 1, 0x11, 8, 0x88, 2, 2 };
        // Note i sits at 4*B*(i+1): note 0 at 4096 and note 16 at 69632 beat units, 300 ticks
        // apart, far wider than any judging window.
        for( int i = 0; i < judge.length; i++ )
            judge[i] = new int[] { 4 * B * ( i + 1 ), packed[i] };
        // ten notes, two of them hold tails
        int[] score = { 1, 2, 4, 0x44, 8, 1, 0x11, 2, 1, 1 };
        int[][] scored = new int[score.length][];
        for( int i = 0; i < score.length; i++ )
            scored[i] = new int[] { 4 * B * ( i + 1 ), score[i] };
        // Both charts go into one file: the tests pick judge with Charts.game( chart, 0 ) and
        // scored with index 1.
        chart = Charts.chart( new int[][] { { 0, 0 }, { 100 * B, 7500 } }, new int[] { B, 2 * B, 3 * B, 90 * B },
            new int[][][] { judge, scored } );
    }

    // Stops the song clock where the song has run ticks since its start.
    static void at( Object gs, long ticks ) throws Exception
    {
        Class device = Phone.cls( "Device" );
        // The clock is paused first, so now, and with it the elapsed time, cannot drift before
        // tryHitNote reads it.
        Charts.invoke( device, "pauseClock", new Object[] { Integer.valueOf( 1 ) } );
        long now = ( ( Long )Charts.invoke( device, "getTime", new Object[] { Integer.valueOf( 1 ) } ) ).longValue();
        // Ticks become milliseconds rounded up. 75 ticks give 75149/150 = 500 ms and 1 tick gives
        // 1149/150 = 7 ms, so the song has run at least the ticks asked for.
        Phone.set( gs, "startTime", Long.valueOf( now - ( ticks * 1000 + 149 ) / 150 ) );
        Phone.set( gs, "syncIndex", Integer.valueOf( 1 ) );
    }

    // A key pressed (or released) off ticks from note i.
    static void key( Object gs, int i, int off, int key, boolean release ) throws Exception
    {
        Phone.set( gs, "currentBeat", Integer.valueOf( i ) );
        // The beatValue*75/B term turns the note's beat units into ticks: a beatValue of 4096 puts
        // the key at 300 + off ticks.
        at( gs, Charts.intOf( Charts.beat( gs, i ), "beatValue" ) * 75 / B + off );
        Charts.invoke( gs, "tryHitNote", new Object[] { Integer.valueOf( key ), Boolean.valueOf( release ), Integer.valueOf( -1 ) } );
    }

    // One update of the playing song at pos beat units from its start, the clock running.
    static void updateAt( Object gs, long pos ) throws Exception
    {
        Class device = Phone.cls( "Device" );
        // State 2, started and a running clock let update advance the song as in play.
        Phone.set( gs, "state", Integer.valueOf( 2 ) );
        Phone.set( gs, "started", Boolean.TRUE );
        Phone.set( gs, "syncIndex", Integer.valueOf( 1 ) );
        Charts.invoke( device, "resumeClock", new Object[] { Integer.valueOf( 1 ) } );
        long now = ( ( Long )Charts.invoke( device, "getTime", new Object[] { Integer.valueOf( 1 ) } ) ).longValue();
        // pos beat units become ms at 500 a beat: one beat plus 200 is 1224*500/1024 = 597 ms.
        Phone.set( gs, "startTime", Long.valueOf( now - pos * 500 / B ) );
        Charts.invoke( gs, "update", new Object[0] );
    }

    static int[] counts( Object gs )
    {
        // This returns a copy, because the live array keeps counting and the before and after
        // comparisons need a snapshot.
        return ( int[] )( ( int[] )Phone.get( gs, "stats.judgements" ) ).clone();
    }

    @Test
    public void windowsJudgeByTicksFromTheNoteAndANoteIsMissedOneBeatLate() throws Exception
    {
        Object gs = Charts.game( chart, 0 );
        // Both signs share a window: -9 and 9 are perfect. Each following pair straddles a border:
        // 10/19 great, 20/24 good, 25/29 poor, 30 nothing.
        int[] offsets = { -9, 9, 10, 19, 20, 24, 25, 29, 30 };
        int[] judged = { 0, 0, 1, 1, 2, 2, 3, 3, -1 }; // perfect, great, good, poor; -1 none
        for( int i = 0; i < offsets.length; i++ )
        {
            int[] before = counts( gs );
            key( gs, i, offsets[i], LEFT, false );
            int[] after = counts( gs );
            // All seven slots are checked, so a key must count in exactly the expected one, or in
            // none at offset 30.
            for( int j = 0; j < 7; j++ )
                assertEquals( "offset " + offsets[i] + ", judgement " + j, before[j] + ( j == judged[i] ? 1 : 0 ), after[j] );
        }
        // Offset 30 leaves note 8 unjudged.
        assertEquals( -1, Charts.intOf( Charts.beat( gs, 8 ), "hitIndex" ) );

        Phone.set( gs, "currentBeat", Integer.valueOf( 16 ) );
        long note = Charts.intOf( Charts.beat( gs, 16 ), "beatValue" );
        // 200 units short of one beat late: no miss yet, and currentBeat stays on note 16.
        updateAt( gs, note + B - 200 );
        assertEquals( 0, counts( gs )[4] );
        assertEquals( 16, Charts.intOf( gs, "currentBeat" ) );
        // Past one beat late, update counts the miss, marks the note -2 and moves currentBeat to
        // 17.
        updateAt( gs, note + B + 200 );
        assertEquals( "missed one beat late", 1, counts( gs )[4] );
        assertEquals( -2, Charts.intOf( Charts.beat( gs, 16 ), "hitIndex" ) );
        assertEquals( 17, Charts.intOf( gs, "currentBeat" ) );
    }

    @Test
    public void aDoubleNeedsBothLanesAndAHoldIsJudgedOnRelease() throws Exception
    {
        Object gs = Charts.game( chart, 0 );
        // RIGHT is no lane of the double at note 9, and LEFT alone is only half of it; neither
        // judges it.
        key( gs, 9, 5, RIGHT, false );
        key( gs, 9, 5, LEFT, false );
        assertEquals( "one lane of a double", 0, counts( gs )[0] + counts( gs )[1] );
        // UP completes it 12 ticks late: great, and hitIndex keeps those 12 ticks.
        key( gs, 9, 12, UP, false );
        assertEquals( "both lanes: judged by the later press", 1, counts( gs )[1] );
        assertEquals( 12, Charts.intOf( Charts.beat( gs, 9 ), "hitIndex" ) );
        key( gs, 10, 0, JUMP_LEFT_UP, false );
        assertEquals( "the jump key takes a double", 1, counts( gs )[0] );
        key( gs, 11, 0, JUMP_LEFT_UP, false );
        key( gs, 11, 0, RIGHT, false );
        assertEquals( "a single note ignores a jump key and other lanes", 1, counts( gs )[0] );
        key( gs, 11, 0, LEFT, false );
        assertEquals( 2, counts( gs )[0] );

        // The head at note 12 is hit on time; releasing 3 ticks after tail 13 counts hold OK.
        key( gs, 12, 0, LEFT, false );
        key( gs, 13, 3, LEFT, true );
        assertEquals( "hold OK", 1, counts( gs )[5] );
        key( gs, 14, 0, RIGHT, false );
        // Released 150 ticks after head 14, half way to its tail 300 ticks on: hold NG, no hold OK
        // added, and the tail is marked -2.
        key( gs, 14, 150, RIGHT, true );
        assertEquals( "hold NG", 1, counts( gs )[6] );
        assertEquals( 1, counts( gs )[5] );
        assertEquals( -2, Charts.intOf( Charts.beat( gs, 15 ), "hitIndex" ) );
    }

    // Every note perfect and every hold released on its tail.
    static void playPerfect( Object gs ) throws Exception
    {
        int[] keyOfLane = { LEFT, DOWN, UP, RIGHT };
        Object[] beats = ( Object[] )Phone.get( gs, "beats" );
        for( int i = 0; i < beats.length; i++ )
        {
            // The lane is the highest set bit of the id: 1 gives 0 (LEFT), 2 gives 1 (DOWN), 8
            // gives 3 (RIGHT).
            int lane = 31 - Integer.numberOfLeadingZeros( Charts.intOf( beats[i], "id" ) );
            // Hold tails are played as releases at offset 0, and every other note as a press.
            key( gs, i, 0, keyOfLane[lane], ( ( Boolean )Phone.get( beats[i], "holdEnd" ) ).booleanValue() );
        }
    }

    static String scores( Object gs )
    {
        return "score " + Phone.get( gs, "score" ) + " of " + Phone.get( gs, "maxScore" ) + ", combo " + Phone.get( gs, "comboScore" )
            + " of " + Phone.get( gs, "maxComboScore" );
    }

    static int grade( Object gs, int points ) throws Exception
    {
        // rankForScore grades from gradePoints, so writing that field grades any total without
        // play.
        Phone.set( gs, "gradePoints", Integer.valueOf( points ) );
        return ( ( Number )Charts.invoke( gs, "rankForScore", new Object[0] ) ).intValue();
    }

    @Test
    public void gradesStepDownAndAPerfectRunWithHoldsScoresTheMaximumAlsoAfterARestart() throws Exception
    {
        final Object gs = Charts.game( chart, 1 );
        // 8 taps x 2 + 2 holds x 6 = 28 points; steps at 100, 93, 80, 65, 45 and 0%
        int[] points = { 28, 27, 26, 25, 22, 21, 18, 17, 12, 11, 0, -8 };
        // Each adjacent pair of points lies on both sides of a step, and 11, 0 and -8 all grade 5.
        int[] grades = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5 };
        for( int i = 0; i < points.length; i++ )
            assertEquals( points[i] + " points", grades[i], grade( gs, points[i] ) );

        // Cleared so that the perfect run below counts from zero.
        Phone.set( gs, "gradePoints", Integer.valueOf( 0 ) );
        playPerfect( gs );
        assertEquals( 8, counts( gs )[0] );
        assertEquals( 2, counts( gs )[5] );
        assertEquals( 28, Charts.intOf( gs, "gradePoints" ) );
        String first = scores( gs );
        // Kept to compare against the run after the restart.
        long total = ( ( Long )Phone.get( gs, "totalScore" ) ).longValue();

        // restarted (pause menu, continue): scored and graded with its holds as before
        Charts.fromStorage( 2 + Charts.intOf( gs, "song.chartId" ), chart, new Runnable()
        {
            public void run()
            {
                // restartSong comes first, then updates until state 1, with at most 8 calls in
                // all.
                for( int i = 0; i < 8 && Charts.intOf( gs, "state" ) != 1; i++ )
                    Charts.invoke( gs, i == 0 ? "restartSong" : "update", new Object[0] );
            }
        } );
        // 27 points still grade 1, as before the restart, so the maximum is unchanged.
        assertEquals( 1, grade( gs, 27 ) );
        Phone.set( gs, "gradePoints", Integer.valueOf( 0 ) );
        playPerfect( gs );
        assertEquals( "after a restart: " + scores( gs ), total, ( ( Long )Phone.get( gs, "totalScore" ) ).longValue() );
        // A perfect run totals 1000000.
        assertEquals( first, 1000000L, total );
    }

    @Test
    public void energyRunOutFailsTheSongAndStaysOut() throws Exception
    {
        Object gs = Charts.game( chart, 1 );
        // With 1 energy, a single miss one beat and 200 units after note 0 runs it down to 0.
        Phone.set( gs, "energy", Integer.valueOf( 1 ) );
        updateAt( gs, Charts.intOf( Charts.beat( gs, 0 ), "beatValue" ) + B + 200 );
        assertEquals( 1, counts( gs )[4] );
        assertEquals( 0, Charts.intOf( gs, "energy" ) );
        // Note 1 is a DOWN tap: it is still judged perfect, yet the energy stays at 0.
        key( gs, 1, 0, DOWN, false );
        assertEquals( 1, counts( gs )[0] );
        assertEquals( "no gain after zero", 0, Charts.intOf( gs, "energy" ) );
        // Grade 6 even with all 28 points once the song has failed.
        assertEquals( "failed", 6, grade( gs, 28 ) );
    }
}
