package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A race track map of 8-pixel tiles, read from the resource "L<n>": a short column count, a short
 * row count, then one tile number a byte, row by row. Paints the part of the map in view from a
 * strip of tile images (tile n at x = n * 8).
 */
public class Track
{
    /** What a tile outside the map reads as: off track. */
    private static final int OUTSIDE = 22;
    public int scrollX;
    public int scrollY;
    private int targetX;
    private int targetY;
    private int cols;
    private int rows;
    private byte[] tiles;
    private int viewWidth;
    private int viewHeight;
    private Image tileImage;

    /**
     * name must be an existing resource with cols * rows tile bytes after its two shorts.
     */
    public Track(GameCanvas canvas, String name, int viewWidth, int viewHeight, Image tileImage)
    {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.tileImage = tileImage;
        ByteReader reader = canvas.loadData(name);
        cols = reader.readShort();
        rows = reader.readShort();
        tiles = new byte[cols * rows];
        for(int i = 0; i < tiles.length; i++)
            tiles[i] = reader.readByte();
    }

    public int getTile(int col, int row)
    {
        if(col < 0 || row < 0 || col >= cols || row >= rows)
            return OUTSIDE;
        // Masked so tile numbers run 0..255 instead of going negative above 127.
        return tiles[row * cols + col] & 255;
    }

    /** Asks for the view's top left corner; paint keeps it inside the map. */
    public void scrollTo(int x, int y)
    {
        targetX = x;
        targetY = y;
    }

    public void paint(Graphics g, int x, int y)
    {
        // Clamped so the view stays in the map: a 40-column map (320 px) in a 176 px view scrolls
        // 0..144. A map narrower than the view stays at 0.
        scrollX = Math.max(0, Math.min(targetX, (cols << 3) - viewWidth));
        scrollY = Math.max(0, Math.min(targetY, (rows << 3) - viewHeight));
        // The last column and row of tiles are drawn partly outside the view, so drawing is
        // clipped to it.
        g.setClip(x, y, viewWidth, viewHeight);
        int firstCol = scrollX >> 3;
        int firstRow = scrollY >> 3;
        // <= draws the partly visible tiles at the right and bottom edge too. Tiles past the map
        // draw as OUTSIDE.
        for(int row = firstRow; row <= (scrollY + viewHeight) >> 3; row++)
        {
            for(int col = firstCol; col <= (scrollX + viewWidth) >> 3; col++)
            {
                g.drawRegion(tileImage, getTile(col, row) << 3, 0, 8, 8, 0, x + (col << 3) - scrollX, y + (row << 3) - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
