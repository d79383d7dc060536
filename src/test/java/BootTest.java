/*
 * Boots in the second language, reaches the main menu, and checks the translated key prompt and
 * that sound was left off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughLogoLanguageSoundAndTitleToTheMainMenu() {
        Game.boot(2);
        Game.waitFor("JOUER");
        Game.waitFor("QUITTER");
        assertEquals("PRESSEZ UNE TOUCHE", App.pressKeyText);
        assertEquals(false, Sound.soundEnabled);
    }
}
