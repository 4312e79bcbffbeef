/*
 * Boots the emulated phone, advances it with until(6, 200), and then checks the rules the game
 * object keeps: text wrapping and measuring, string lookup, segment crossing, the score table,
 * palette-swapped images and the closed loop of each track. The last test drives the menus through
 * a one-lap race to see when a stored lap record gets replaced.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The rules the game rests on: text, the font and string table, maths, the score table, tracks. */
public class RulesTest
{
    static Phone loaded() throws Exception
    {
        Phone phone = Phone.fresh();
        phone.until(6, 200);
        return phone;
    }

    @Test
    public void wrapTextBreaksAtSpacesAndAtBackslashN() throws Exception
    {
        BitmapFont game = loaded().game;
        // The width is exactly that of "THREE FOUR" with no spacing, so "ONE TWO THREE" cannot fit
        // and the break falls before THREE.
        String[] lines = game.wrapText("ONE TWO THREE FOUR", game.measureText("THREE FOUR", 0, false), 16, 0, 0);
        assertArrayEquals(new String[] {"ONE TWO", "THREE FOUR"}, lines);
        // In Java source "\\N" is a backslash followed by N, so two in a row leave an empty line
        // between "A" and "B C".
        assertArrayEquals(new String[] {"A", "", "B C"}, game.wrapText("A\\N\\NB C", 500, 16, 0, 0));
        game.versionText = "1.2";
        // The <VER> token is replaced by versionText before wrapping.
        assertArrayEquals(new String[] {"V 1.2 X"}, game.wrapText("V <VER> X", 500, 16, 0, 0));
        // A word wider than the limit stays whole on its own line rather than being split.
        assertArrayEquals(new String[] {"NOSPACESATALL"}, game.wrapText("NOSPACESATALL", 10, 16, 0, 0));
    }

    @Test
    public void measureTextAddsAdvancesAndSpacingBetweenCharacters() throws Exception
    {
        BitmapFont game = loaded().game;
        int a = game.measureText("A", 0, false);
        assertTrue(a > 0);
        // Two characters with spacing 3 have one gap between them, giving 2a + 3.
        assertEquals(2 * a + 3, game.measureText("AA", 3, false));
        assertEquals("space advance from FS", 4, game.measureText(" ", 0, false));
        // Spacing is added after each character and one trailing spacing is taken off, so zero
        // characters give 0 + 0 - 2 = -2.
        assertEquals(-2, game.measureText("", 2, false));
    }

    @Test
    public void stringTableGivesEachKeyItsTextAndWrapsByKey() throws Exception
    {
        BitmapFont game = loaded().game;
        assertEquals("Quick Race", game.getString(22));
        assertEquals("No", game.getString(2));
        // Joining the lines with single spaces must rebuild the original text, so wrapping only
        // drops the spaces where it breaks.
        String[] prompt = game.getWrappedLines(0, game.width - 40, 16);
        StringBuffer joined = new StringBuffer();
        for(int i = 0; i < prompt.length; i++)
            joined.append(i == 0 ? "" : " ").append(prompt[i]);
        assertEquals(game.getString(0), joined.toString());
    }

    @Test
    public void segmentsIntersectOnlyOnAProperCrossing()
    {
        assertTrue(BitmapFont.segmentsIntersect(0, 0, 10, 10, 0, 10, 10, 0));
        assertFalse("apart", BitmapFont.segmentsIntersect(0, 0, 10, 0, 0, 5, 10, 5));
        // Segments that overlap on the same line do not count as crossing.
        assertFalse("collinear", BitmapFont.segmentsIntersect(0, 0, 10, 0, 5, 0, 15, 0));
    }

    @Test
    public void scoreTableKeepsTheHighestFirstAndRefusesLowScores() throws Exception
    {
        BitmapFont game = loaded().game;
        assertEquals(1000, game.getEntryScore(0, 0));
        assertEquals(100, game.getEntryScore(4, 0));
        assertEquals(-1, game.addScore(50, "LOW  ", 0));
        // Two entries beat 600, so it lands at index 2 and the entries below shift down one place,
        // pushing the bottom 100 out of the table.
        assertEquals(2, game.addScore(600, "MID  ", 0));
        assertEquals("MID  ", game.getEntryName(2, 0));
        assertEquals(500, game.getEntryScore(3, 0));
        assertEquals(250, game.getEntryScore(4, 0));
    }

    @Test
    public void secondImageLendsItsPalette() throws Exception
    {
        BitmapFont game = loaded().game;
        Image red = game.loadImage("BIKE1");
        Image blue = game.loadImage("BIKE1", "BIKE2");
        assertEquals(red.getWidth(), blue.getWidth());
        int[] a = new int[1];
        int[] b = new int[1];
        // Only the pixel at (41, 47) is compared; taking the palette from BIKE2 keeps the size but
        // changes that colour.
        red.getRGB(a, 0, 1, 41, 47, 1, 1);
        blue.getRGB(b, 0, 1, 41, 47, 1, 1);
        assertTrue(a[0] != b[0]);
        assertEquals(null, game.loadImage("NONE"));
        assertEquals(null, game.loadData("NONE"));
    }

    @Test
    public void trackWalkClosesTheLapOnEveryTrack() throws Exception
    {
        Phone phone = loaded();
        for(int n = 1; n <= 6; n++)
        {
            phone.set("currentLevel", new Integer(n));
            // Setting currentLevel and then switching to screen 13 builds that level's track,
            // whose fields are then read by name.
            phone.game.setScreen(13);
            int count = phone.getInt("segmentCount");
            int[] x = (int[])phone.get("centerX");
            int[] y = (int[])phone.get("centerY");
            assertTrue("track " + n, count > 3);
            // The centre arrays hold count + 1 points, and the last repeats the first, so the lap
            // closes.
            assertEquals(x[0], x[count]);
            assertEquals(y[0], y[count]);
            Track track = (Track)phone.get("track");
            for(int i = 0; i < count; i++)
            {
                // Shifting by 3 turns pixel coordinates into 8-pixel tile indices, and each centre
                // point must sit on tile 13 or on tiles 38 to 45.
                int tile = track.getTile(x[i] >> 3, y[i] >> 3);
                assertTrue("track " + n + " point " + i + " tile " + tile, tile == 13 || tile >= 38 && tile <= 45);
            }
            assertEquals("outside the map is off track", 22, track.getTile(-1, 0));
        }
    }

    /** A race of one lap on track 1 with the lap record set to the given minutes; true when it was beaten. */
    static boolean lapRecordBeaten(int minutes) throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        // Slots 15, 14 and 13 hold the record's minutes, seconds and frames, so this stores
        // minutes:00:00.
        phone.game.writeSlot(15, minutes);
        phone.game.writeSlot(14, 0);
        phone.game.writeSlot(13, 0);
        PlayTest.choose(phone, 0);
        phone.until(12, 20);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        phone.until(15, 20);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertTrue(phone.bike());
        assertTrue(phone.race(4000));
        // Times become frames at 20 a second, so for example 1 minute, 2 seconds and 5 frames
        // gives 1200 + 40 + 5 = 1245.
        int best = phone.getInt("finalMinutes") * 1200 + phone.getInt("finalSeconds") * 20 + phone.getInt("finalFrames");
        int record = phone.game.getSetting(15) * 1200 + phone.game.getSetting(14) * 20 + phone.game.getSetting(13);
        assertTrue("the race's best lap is kept", best > 0);
        // The stored record matches the race's best only when that lap replaced it.
        return record == best;
    }

    @Test
    public void aLapRecordIsSavedOnlyWhenTheLapIsFaster() throws Exception
    {
        assertTrue(lapRecordBeaten(59));
        // A record of 0:00:00 can never be beaten, because the best lap is always above zero.
        assertFalse(lapRecordBeaten(0));
    }
}
