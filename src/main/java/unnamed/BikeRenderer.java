/*
 * Paint cuts column shownFrame out of the image and draws each switched-on layer row of that
 * column at the same point, so the layers stack. The game may change direction and flipped at any
 * time, because paint uses only the copies that refresh makes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bike on screen: draws one frame of its BikeResource, each layer that is switched on, mirrored
 * when flipped. The frame (direction, flipped) that the game sets is taken over by refresh().
 */
public class BikeRenderer
{
    public BikeResource frames;
    public BikeResource overlay;
    public int direction;
    public boolean flipped;
    public int state;
    private int frameWidth;
    private int frameHeight;
    private boolean active;
    private boolean[] layers = new boolean[10];
    private int shownFrame;
    private boolean shownFlipped;

    public BikeRenderer(int frameWidth, int frameHeight, int state)
    {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.state = state;
        // Layer 0 starts on, so a new renderer draws its base layer once it is active and has
        // frames.
        layers[0] = true;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setLayer(int layer, boolean on)
    {
        layers[layer] = on;
    }

    public void refresh()
    {
        shownFrame = direction;
        shownFlipped = flipped;
    }

    public void paint(Graphics g, int x, int y)
    {
        if(!active || frames == null)
            return;
        // Frame n starts at n * frameWidth; a frame past the image's right edge draws nothing
        // instead of failing.
        int frameX = shownFrame * frameWidth;
        if(frameX + frameWidth > frames.image.getWidth())
            return;
        int transform = shownFlipped ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        // Layers stop at the image's height: with frameHeight 16 and an image 48 high, only layers
        // 0 to 2 can draw.
        for(int layer = 0; layer < layers.length && (layer + 1) * frameHeight <= frames.image.getHeight(); layer++)
            if(layers[layer])
                g.drawRegion(frames.image, frameX, layer * frameHeight, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
