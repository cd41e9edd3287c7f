import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules: FrameCycle ({repeats, duration...}) shows each frame for its duration, loops for ever
 * when repeats is 0, and holds the last frame once its plays are used up.
 */
public class FrameCycleRulesTest
{
    @Test
    public void framesFollowTheirDurationsAndRepeatsEndOnTheLastFrame() throws Exception
    {
        // Repeats 0 loops over frames of 1000 and 500 ms, a 1500 ms round. 1600 is 100 ms into
        // round two, and 2700 is 1200 ms in.
        FrameCycle loop = new FrameCycle( new int[] { 0, 1000, 500 } );
        assertEquals( 0, frameAt( loop, 100 ) );
        assertEquals( 1, frameAt( loop, 1200 ) );
        assertEquals( 0, frameAt( loop, 1600 ) ); // the second round
        assertEquals( 1, frameAt( loop, 2700 ) ); // and on

        FrameCycle once = new FrameCycle( new int[] { 1, 1000, 500 } );
        assertEquals( 0, frameAt( once, 100 ) );
        assertEquals( 1, frameAt( once, 1600 ) ); // done: holds the last frame
        // Once the plays are used up, moving startTime back no longer changes the frame.
        assertEquals( 1, frameAt( once, 100 ) );

        FrameCycle twice = new FrameCycle( new int[] { 2, 1000, 500 } );
        // 2700 is 1200 ms into the second of two 1500 ms plays.
        assertEquals( 1, frameAt( twice, 2700 ) ); // 1200 ms into the second play
        assertEquals( 0, frameAt( twice, 100 ) );
        assertEquals( 1, frameAt( twice, 1600 ) ); // done
        assertEquals( 1, frameAt( twice, 100 ) );
    }

    // The frame shown ms after the cycle (re)started.
    private static int frameAt( FrameCycle cycle, long ms ) throws Exception
    {
        // startTime is moved back instead of sleeping, so the test never waits.
        Phone.set( cycle, "startTime", new Long( System.currentTimeMillis() - ms ) );
        return cycle.currentFrame();
    }
}
