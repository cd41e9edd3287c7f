import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules: the charged power-up actions (GameScreen.applyAction, updatePower) and the HUD bar that
 * shows energy (StatusHud.setValue, update, reset).
 */
public class PowerRulesTest
{
    static final int B = 1024; // one beat
    static byte[] chart;

    @BeforeClass
    public static void start() throws Exception
    {
        Charts.startPhone();
        // a tap, a hold (head, tail), a tap, a hold
        int[][] notes = { { 8 * B, 1 }, { 14 * B, 2 }, { 24 * B, 0x22 }, { 40 * B, 1 }, { 50 * B, 4 }, { 60 * B, 0x44 } };
        chart = Charts.chart( new int[][] { { 0, 0 }, { 100 * B, 7500 } }, new int[] { B, 2 * B, 3 * B, 90 * B },
            new int[][][] { notes } );
    }

    // Uses the charged power of that type with the song at pos and its next note i.
    static int act( Object gs, int type, int i, long pos ) throws Exception
    {
        // Puts in place the state that applyAction reads: the power type, powerState 1 (charged),
        // the next note and the song position.
        Phone.set( gs, "powerType", Integer.valueOf( type ) );
        Phone.set( gs, "powerState", Integer.valueOf( 1 ) );
        Phone.set( gs, "currentBeat", Integer.valueOf( i ) );
        Phone.set( gs, "songPosition", Long.valueOf( pos ) );
        Charts.invoke( gs, "applyAction", new Object[] { Integer.valueOf( type ) } );
        return ( ( Number )Phone.get( gs, "actionEnd" ) ).intValue();
    }

    @Test
    public void actionsReachToTheEndOfAHoldAndToTheChartsEnd() throws Exception
    {
        Object gs = Charts.game( chart, 0 );
        // action 3 clears four counts (16 beats) ahead, and on to the tail of a hold begun in them
        assertEquals( 24 * B + 256, act( gs, 3, 0, 0 ) );
        assertEquals( 0x20, Charts.intOf( Charts.beat( gs, 2 ), "level" ) & 0x20 );
        // a hold that begins past the four counts does not stretch them
        assertEquals( 46 * B, act( gs, 3, 3, 30 * B ) );
        // action 1 once every note is past: it ends past the last one
        assertEquals( 60 * B + 256, act( gs, 1, 6, 70 * B ) );

        // no power-up chosen (-1): the power never charges
        Phone.set( gs, "powerType", Integer.valueOf( -1 ) );
        Phone.set( gs, "powerState", Integer.valueOf( 0 ) );
        Phone.set( gs, "power", Integer.valueOf( 1000 ) );
        Charts.invoke( gs, "updatePower", new Object[0] );
        assertEquals( 0, Charts.intOf( gs, "powerState" ) );
    }

    @Test
    public void theEnergyBarMovesToTheLastValueSetAndResetEmptiesIt() throws Exception
    {
        Object hud = Phone.get( Charts.game( chart, 0 ), "statusHud" );
        // a value set back to the one shown while the bar moves is where it stops
        Charts.invoke( hud, "setValue", new Object[] { Integer.valueOf( 500 ) } );
        // One update leaves the bar partway to 500. Setting 20 then makes 20 the value the bar
        // stops at.
        Charts.invoke( hud, "update", new Object[0] );
        Charts.invoke( hud, "setValue", new Object[] { Integer.valueOf( 20 ) } );
        for( int i = 0; i < 5; i++ )
            Charts.invoke( hud, "update", new Object[0] );
        assertEquals( 20L, Phone.get( hud, "currentValue" ) );

        // full (recoloured), then reset (a restart): both bars empty, in the HUD's own colour
        Charts.invoke( hud, "setValue", new Object[] { Integer.valueOf( 1000 ) } );
        Charts.invoke( hud, "setTarget", new Object[] { Integer.valueOf( 1000 ) } );
        for( int i = 0; i < 60; i++ )
            Charts.invoke( hud, "update", new Object[0] );
        assertEquals( 177, Charts.intOf( hud, "barWidth" ) );
        Charts.invoke( hud, "reset", new Object[0] );
        assertEquals( 0, Charts.intOf( hud, "barWidth" ) );
        assertEquals( 0, Charts.intOf( hud, "targetBarWidth" ) );
        // Every swap still on image 50 must map to the HUD's base colour.
        Vector swaps = ( Vector )Phone.get( "ResourceCache", "paletteSwaps" );
        for( int i = 0; i < swaps.size(); i++ )
            if( Charts.intOf( swaps.elementAt( i ), "imageId" ) == 50 )
                assertEquals( Phone.get( hud, "baseColor" ), Phone.get( swaps.elementAt( i ), "colorTo" ) );
    }
}
