/*
 * Each test starts from an empty record store through Phone.fresh, steps the game frame by frame
 * with key presses and reads private fields by reflection to check the outcome. choose and
 * stuntRace are the shared routes through the menus; a second Phone on the same store shows what
 * was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** One test for each part of the game, driven with the keys from the main menu as a player would. */
public class PlayTest
{
    /**
     * The raw key codes that GameCanvas.setKey maps to actionHeld and backHeld.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Main menu item n (Left/Right move the menu), then FIRE. */
    static void choose(Phone phone, int item)
    {
        // Counts from the first menu item, so it needs the menu to be at item 0, as it is right
        // after toMenu.
        for(int i = 0; i < item; i++)
            phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
    }

    @Test
    public void startGoesThroughLoadingSoundPromptAndLogoToTheMainMenu() throws Exception
    {
        Phone phone = Phone.fresh();
        // A new canvas starts on screen 1, before the loading steps.
        assertEquals(1, phone.game.screen);
        assertTrue(phone.until(6, 200));
        phone.press(Canvas.FIRE);
        assertTrue(phone.until(5, 20));
        assertTrue(phone.until(8, 100));
        // Setting 0 reads as 0 on an empty store, so 1 here means the game itself stored its
        // defaults.
        assertEquals("the first run wrote the defaults", 1, phone.game.getSetting(0));
        phone.press(Canvas.RIGHT);
        assertEquals(1, phone.getInt("selection"));
    }

    @Test
    public void quickSingleRaceIsDrivenToItsResult() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        choose(phone, 0);
        assertTrue(phone.until(12, 20));
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        assertTrue(phone.until(15, 20));
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        assertEquals("laps wrap 1..5", 1, phone.getInt("totalLaps"));
        phone.press(Canvas.FIRE);
        assertTrue(phone.bike());
        // 4000 is the frame budget for ride, about 200 seconds at 20 frames a second.
        assertTrue(phone.race(4000));
        assertEquals(26, phone.game.screen);
    }

    @Test
    public void careerWinMovesTheNextCareerRaceOn() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        choose(phone, 1);
        assertTrue("name entry", phone.until(11, 20));
        phone.press(Canvas.FIRE);
        assertTrue(phone.until(15, 20));
        assertEquals(1, phone.getInt("currentLevel"));
        phone.press(Canvas.FIRE);
        assertTrue(phone.bike());
        assertTrue(phone.race(12000));
        assertEquals(17, phone.game.screen);
        // qualified is a private field of the game, so it is read by reflection.
        assertTrue("ranked", ((Boolean)phone.get("qualified")).booleanValue());
        assertEquals("the next career race is track 2", 2, phone.game.getSetting(5));
    }

    @Test
    public void challengeWonMovesToTheNextChallenge() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        // the challenges open when the career is done; challenge 2 is a lap record in one lap
        phone.game.writeSlot(12, 4);
        phone.game.writeSlot(6, 2);
        choose(phone, 2);
        assertTrue("challenge intro", phone.until(22, 20));
        phone.press(Canvas.FIRE);
        assertTrue(phone.until(15, 20));
        phone.press(Canvas.FIRE);
        assertTrue(phone.bike());
        assertTrue("challenge text", phone.until(23, 20));
        phone.press(Canvas.FIRE);
        assertTrue(phone.race(4000));
        assertEquals(25, phone.game.screen);
        assertTrue(((Boolean)phone.get("raceWon")).booleanValue());
        // Winning moves slot 6 on from challenge 2 to 3.
        assertEquals(3, phone.game.getSetting(6));
    }

    /** Quick Race > Stunt Points, the name, the track and the bike, up to the race. */
    static Phone stuntRace() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        choose(phone, 0);
        assertTrue(phone.until(12, 20));
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        // The stunt route also passes the name entry, where FIRE accepts the name as offered.
        assertTrue(phone.until(11, 20));
        phone.press(Canvas.FIRE);
        assertTrue(phone.until(15, 20));
        phone.press(Canvas.FIRE);
        assertTrue(phone.bike());
        return phone;
    }

    @Test
    public void stuntScoreEntersTheHighScoreTable() throws Exception
    {
        Phone phone = stuntRace();
        assertTrue(phone.race(12000));
        assertEquals(10, phone.game.screen);
        // newScorePlace is the table position that the stunt score took.
        int place = phone.getInt("newScorePlace");
        System.out.println("stunt score " + phone.game.score + " place " + place);
        assertTrue(place >= 0);
        assertEquals(phone.game.score, phone.game.getEntryScore(place, 0));
        // The name was taken unchanged at the entry screen, so it is stored just as offered.
        assertEquals("A    ", phone.game.getEntryName(place, 0));
    }

    @Test
    public void aStuntJumpScoresOnlyWithTheHighSprite() throws Exception
    {
        Phone phone = stuntRace();
        assertTrue(phone.until(13, 100));
        phone.press(Canvas.FIRE);
        // 100 frames of riding get the bike moving before a jump is forced.
        for(int i = 0; i < 100; i++)
            phone.ride();
        int player = phone.getInt("playerIndex");
        ((int[])phone.get("maxSpeed"))[player] = 1120;
        // a moving frame lowers the height by 512 before the sprite is chosen
        int[] heights = {3000, 4500};
        for(int jump = 0; jump < 2; jump++)
        {
            ((int[])phone.get("speed"))[player] = 1120;
            ((int[])phone.get("carHeight"))[player] = heights[jump];
            // Clearing the score makes only the points of this one frame count: 0 for height 3000
            // (frame 36) and 5 for 4500 (frame 37).
            phone.game.score = 0;
            phone.frames(1);
            // jumpFrame is subtracted so that only the jump sprite's own index is compared.
            int frame = ((BikeRenderer[])phone.get("riders"))[player].direction - ((int[])phone.get("jumpFrame"))[player];
            assertEquals(36 + jump, frame);
            assertEquals(5 * jump, phone.game.score);
        }
    }

    @Test
    public void optionsAreKeptAcrossARestart() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        assertEquals("auto-accelerate starts on", 1, phone.game.getSetting(4));
        // Two rounds turn the option from 1 to 0 and back to 1; each new Phone starts a new MIDlet
        // that reads the values back from the record store, so each round checks what was saved.
        for(int expected = 0; expected <= 1; expected++)
        {
            choose(phone, 4);
            assertTrue(phone.until(9, 20));
            phone.press(Canvas.RIGHT);
            phone.press(Canvas.FIRE);
            phone.press(RIGHT_SOFT);
            assertTrue(phone.until(8, 20));
            phone = new Phone().toMenu();
            assertEquals(expected, phone.game.getSetting(4));
        }
    }

    @Test
    public void helpShowsEachTopicWrappedToTheScreen() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        choose(phone, 5);
        assertTrue(phone.until(19, 20));
        for(int topic = 0; topic < 3; topic++)
        {
            phone.press(Canvas.FIRE);
            String[] lines = (String[])phone.get("itemLabels");
            assertTrue(lines.length > 1);
            for(int i = 0; i < lines.length; i++)
                assertTrue(lines[i], phone.game.measureText(lines[i], 0, false) <= phone.game.width - 10);
            // Back to the topic list, then RIGHT moves on to the next topic.
            phone.press(RIGHT_SOFT);
            phone.press(Canvas.RIGHT);
        }
        phone.press(RIGHT_SOFT);
        assertTrue(phone.until(8, 20));
    }

    @Test
    public void aboutShowsItsText() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        choose(phone, 6);
        assertTrue(phone.until(18, 20));
        String[] lines = (String[])phone.get("itemLabels");
        assertTrue(lines.length > 1);
        phone.press(RIGHT_SOFT);
        assertTrue(phone.until(8, 20));
    }

    @Test
    public void pauseStopsTheRaceAndFireResumesIt() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        choose(phone, 0);
        phone.until(12, 20);
        phone.press(Canvas.FIRE);
        phone.until(15, 20);
        phone.press(Canvas.FIRE);
        assertTrue(phone.bike());
        assertTrue("practice text", phone.until(20, 20));
        phone.press(Canvas.FIRE);
        phone.until(13, 20);
        phone.press(Canvas.FIRE);
        for(int i = 0; i < 80; i++)
            phone.ride();
        phone.press(RIGHT_SOFT);
        assertTrue(((Boolean)phone.get("paused")).booleanValue());
        // The position and the lap timer must not change during 40 paused frames.
        int x = ((int[])phone.get("posX"))[0];
        int lap = phone.getInt("lapFrames");
        phone.frames(40);
        assertEquals(x, ((int[])phone.get("posX"))[0]);
        assertEquals(lap, phone.getInt("lapFrames"));
        phone.press(Canvas.FIRE);
        assertFalse(((Boolean)phone.get("paused")).booleanValue());
        phone.frames(10);
        // After FIRE the bike moves again within 10 frames.
        assertTrue(x != ((int[])phone.get("posX"))[0]);
        phone.press(RIGHT_SOFT);
        phone.press(RIGHT_SOFT);
        assertTrue("practice quits to its track select", phone.until(15, 20));
    }

    @Test
    public void exitFromTheMenuSavesTheProgress() throws Exception
    {
        Phone phone = Phone.fresh().toMenu();
        // Slot 5 is changed in memory only; the value read back by a new Phone proves that
        // choosing exit wrote it to the record store.
        phone.game.writeSlot(5, 4);
        choose(phone, 7);
        assertEquals(4, new Phone().game.getSetting(5));
    }
}
