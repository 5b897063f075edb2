package app.chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenMainMenu() throws Exception {
        Emulator.start();
        assertTrue(Emulator.menuShows("退出"));
    }
}
