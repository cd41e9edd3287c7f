/**
 * One colour replacement in the palette of one image, applied by ResourceCache when the image
 * loads.
 */
final class PaletteSwap
{
    int imageId;
    int colorFrom;
    /**
     * colorFrom is the colour replaced and colorTo the one drawn in its place.
     */
    int colorTo;

    PaletteSwap( int imageId, int colorFrom, int colorTo )
    {
        this.imageId = imageId;
        this.colorFrom = colorFrom;
        this.colorTo = colorTo;
    }
}
