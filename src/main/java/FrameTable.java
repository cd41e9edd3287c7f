/**
 * Per-frame rectangles of one image, as ImageStrip draws them. The data is the strip width and
 * height, then six ints per frame: destination offset x, y, width, height, source x, y.
 */
final class FrameTable
{
    int width;
    int height;
    int[][] frames;

    FrameTable( int[] data )
    {
        width = data[0];
        height = data[1];
        // Ints that do not fill a whole frame are ignored, so 14 ints give 2 frames. An array of
        // only 2 gives none.
        frames = new int[( data.length - 2 ) / 6][6];
        for ( int i = 0; i < frames.length; i++ )
        {
            System.arraycopy( data, 2 + i * 6, frames[i], 0, 6 );
        }
    }
}
