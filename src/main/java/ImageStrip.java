/*
 * Draws frames of an image loaded through ResourceCache by id, either as equal-width columns of a
 * horizontal strip or, when a frame table is cached for the id, as rectangles whose offsets, size
 * and source position come from that table. The constructor reads frame width and count from
 * holder slots, and load derives whichever is missing. Every draw method fetches the image again
 * through ResourceCache and clips the graphics context to a single frame before drawing.
 * drawCurrent takes the frame number from the cycle object, and drawFrameRegion draws the same
 * frames mirrored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageStrip {
    
    private int          imageId               = -1;
    private int          frameWidth            = 0;
    private int          frameCount            = 0;
    private FrameCycle    sequence           = null;
    private FrameTable  frameTable          = null;
    protected int        imageWidth            = 0;
    protected int        imageHeight           = 0;
    
    
    /**
     * Frame count wins over frame width: a 120-pixel image with 4 frames gets 30-pixel frames,
     * while with count 0 and width 40 it gets 3 frames. If the image can't be loaded the method
     * returns with the passed values kept and no cycle or table. A frame table then replaces the
     * height and recomputes the frame width from the table's width.
     */
    private void load(int imageId,int frameWidth, int frameCount) {
        this.imageId = imageId;
        this.frameWidth = frameWidth;
        this.frameCount = frameCount;
        Image img = ResourceCache.loadImage(imageId);
        if (img==null) return;
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        if (frameCount > 0)                // Frame count known
            this.frameWidth = imageWidth / frameCount;
        else                                // Frame count not known so use frame width
            if (frameWidth > 0)
                this.frameCount = imageWidth / frameWidth;
            else {                            // Neither frame count or width known, so treat image as a single frame
                this.frameCount = 1;
                this.frameWidth = imageWidth;
            }
        sequence = ResourceCache.getImageTable(imageId);
        frameTable = ResourceCache.getRunsObject(imageId);
        if (frameTable != null) {
            this.imageHeight = frameTable.height; 
            this.frameWidth     = frameTable.width / this.frameCount;
        }
    }
    
    /**
     * Absent holder slots become 0, which load reads as unknown.
     */
    public ImageStrip(int imageId) {
        Integer frameWidth = (Integer)ResourceCache.getHolderSlot(imageId,1);
        int frWi=0;
        if (frameWidth!=null)
            frWi = frameWidth.intValue();
        Integer frameCount = (Integer)ResourceCache.getHolderSlot(imageId,2);
        int frCo=0;
        if (frameCount!=null)
            frCo = frameCount.intValue();
        load(imageId,frWi,frCo);
    }

    /**
     * Converts the anchor to a top-left corner, clips to the width by height rectangle there, and
     * draws the whole image shifted by the source offset so only that region shows; with x 10 and
     * sx 60 the image is drawn at -50, so source column 60 lands at 10. The caller's clip is
     * restored afterwards.
     */
    public static void drawClipped(Graphics g, Image image, int x, int y,  int sx, int sy, int width,int height, int anchor) {
        // save the current clip so it can be restored
        int sourceClipX = g.getClipX();
        int sourceClipY = g.getClipY();
        int sourceClipWidth =  g.getClipWidth();
        int sourceClipHeight = g.getClipHeight();
        
        if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= width;
        
        if ((anchor & Graphics.VCENTER) != 0) y -= height / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= height;
        
        g.setClip(x , y, width, height);
        g.drawImage(image, x - sx,y - sy , g.LEFT|g.TOP);
        g.setClip(sourceClipX ,sourceClipY ,sourceClipWidth ,sourceClipHeight);
    }

    /**
     * Unlike drawClipped, the anchor goes straight to drawRegion, which also mirrors the region
     * horizontally.
     */
    private static void drawRegionMirrored(Graphics g, Image image, int x_dest, int y_dest, int x_src, int y_src, int width, int height, int anchor) {
        g.drawRegion(image,x_src , y_src , width,height ,Sprite.TRANS_MIRROR ,x_dest , y_dest,anchor);
    }
    
    /**
     * Column 2 of a frame table row is the frame width and column 3 its height; without a table
     * both getters return 0.
     */
    final int getFrameWidthAt(int frameIndex) {
        if (this.frameTable != null) 
            return frameTable.frames[frameIndex][2];
        else return 0;
    }
    
    final int getFrameHeightAt(int frameIndex) {
        if (this.frameTable != null) 
            return frameTable.frames[frameIndex][3];
        else return 0;
    }
    
    /**
     * A lone frame with no table draws the whole image with the anchor. A tabled frame applies the
     * anchor by hand against frameWidth and imageHeight, then passes anchor 0 so drawClipped
     * doesn't shift again, offset by the row's columns 0 and 1 and sourced from columns 4 and 5.
     * Otherwise frame n is sourced at n times frameWidth, so frame 2 of 30-pixel frames starts at
     * x 60.
     */
    public final void drawFrame(Graphics g, int dx, int dy, int frame, int anchor) {
        // Negative frames and frames above frameCount draw nothing.
        if (frame < 0 || frame > frameCount) return;
        
        Image img = ResourceCache.loadImage(imageId);
        if (img==null) return;
        if (frameCount == 1 && frameTable == null) { //single frame
            try {
                g.drawImage(img, dx,dy , anchor);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        if (frameTable != null) {
            if ((anchor & Graphics.HCENTER) != 0) dx -= frameWidth / 2;
            else if ((anchor & Graphics.RIGHT) != 0) dx -= frameWidth;
            if ((anchor & Graphics.VCENTER) != 0) dy -= imageHeight / 2;
            else if ((anchor & Graphics.BOTTOM) != 0) dy -= imageHeight;
            int frameProperties[] = frameTable.frames[frame];
            drawClipped(g,img, dx+frameProperties[0],dy+frameProperties[1], frameProperties[4],frameProperties[5],frameProperties[2],frameProperties[3],0);
            return;
        }
        drawClipped(g,img,dx, dy, frame * frameWidth, 0,  frameWidth, imageHeight, anchor);
    }
    
    /**
     * Places the frame as drawFrame does, but the clip is the caller's width and height rather
     * than the frame's, and no frame range check is made.
     */
    public final void drawFrameAt(Graphics g, int dx, int dy, int width, int height, int frame, int anchor) {
        Image img = ResourceCache.loadImage(imageId);
        if (img==null) return;
        
        try {
            if (frameCount == 1 && frameTable == null) { //single frame
                drawClipped(g,img, dx,dy, 0, 0, width, height, anchor);
                return;
            }
        } catch (Throwable t) {
            System.out.println("DashImage.draw threw up trying to g.drawImage("+img+","+dx+","+dy+","+anchor);
            t.printStackTrace();
            return;
        }
        if (frameTable != null) {
            if ((anchor & Graphics.HCENTER) != 0) dx -= frameWidth / 2;
            else if ((anchor & Graphics.RIGHT) != 0) dx -= frameWidth;
            if ((anchor & Graphics.VCENTER) != 0) dy -= imageHeight / 2;
            else if ((anchor & Graphics.BOTTOM) != 0) dy -= imageHeight;
            int frameProperties[] = frameTable.frames[frame];
            drawClipped(g,img, dx+frameProperties[0],dy+frameProperties[1], frameProperties[4],frameProperties[5],width,height,0);
            return;
        }
        drawClipped(g,img,dx, dy, frame * frameWidth, 0, width, height, anchor);
    } 
    
    /**
     * Without a cycle object frame 0 is drawn.
     */
    public final void drawCurrent(Graphics g, int x, int y, int anchor) {
        if (sequence == null) 
            this.drawFrame(g, x, y, 0,anchor);
        else this.drawFrame(g, x, y, sequence.currentFrame(),anchor);
    }
    
    /**
     * Mirrored counterpart of drawFrame with the same range check and table handling; the
     * single-frame case mirrors only the frameWidth by imageHeight region at the image's origin.
     */
    public final void drawFrameRegion(Graphics g, int dx, int dy, int frame,int anchor) {
        if (frame < 0 || frame > frameCount) return;
        Image img = ResourceCache.loadImage(imageId);
        if (img==null) return;
        if (frameCount == 1 && frameTable == null) { //single frame
            try {
                g.drawRegion(img,0, 0, frameWidth, imageHeight, Sprite.TRANS_MIRROR, dx,dy, anchor);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        if (frameTable != null) {
            if ((anchor & Graphics.HCENTER) != 0) dx -= frameWidth / 2;
            else if ((anchor & Graphics.RIGHT) != 0) dx -= frameWidth;
            if ((anchor & Graphics.VCENTER) != 0) dy -= imageHeight / 2;
            else if ((anchor & Graphics.BOTTOM) != 0) dy -= imageHeight;
            int frameProperties[] = frameTable.frames[frame];
            drawRegionMirrored(g,img, dx+frameProperties[0],dy+frameProperties[1], frameProperties[4],frameProperties[5],frameProperties[2],frameProperties[3],0);
            return;
        }
        drawRegionMirrored(g,img,dx,dy, frame * frameWidth, 0, frameWidth,imageHeight,anchor);
    }
    
    public final int getFrameCount()  { return frameCount;  }
    public final int getFrameWidth()  { return frameWidth;  }
    /**
     * Height comes from the frame table when one was loaded, else from the image.
     */
    public final int getFrameHeight() { return imageHeight; }
    
}
