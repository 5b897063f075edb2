package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class LoginTest {

    @Test
    public void registerOverHttpOpensTheRoom() throws Exception {
        Emulator.start();
        String name = Emulator.registerAndEnter(false);
        assertEquals(name, AppState.userName);
        assertTrue(AppState.userId.matches("\\d+"));
        assertEquals("pw", AppState.password);
    }

    @Test
    public void registerOverSocketOpensTheRoom() throws Exception {
        Emulator.start();
        String name = Emulator.registerAndEnter(true);
        assertEquals(name, AppState.userName);
    }
}
