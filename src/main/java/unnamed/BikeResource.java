package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A bike's frames: one image with the frames side by side and the layers of each frame one under
 * the other, recoloured with a palette file where the game asks. Also the off-screen buffer that
 * createBuffer makes.
 */
public class BikeResource
{
    /**
     * For createBuffer this is a blank mutable image, which can be drawn on through getGraphics.
     */
    public Image image;
    /** The resource the frames were loaded from, so that they can be loaded again in another colour. */
    public String name;

    public BikeResource(Image image, String name)
    {
        this.image = image;
        this.name = name;
    }
}
