/*
 * Covers the MIDlet's start and end. It checks the main menu shown after the splash, that the
 * settings form stores its choices only on confirm and reads them back at the next load, and that
 * quitting from the main menu ends the MIDlet. Methods run in name order, so the splash test is
 * first and the quit test last.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Waits for the settings form before reading a group, since the form may not be current yet.
     */
    private static ChoiceGroup group(int index) throws Exception {
        Emulator.waitFor("the settings", () -> Emulator.showsText("设置"));
        return (ChoiceGroup) ((Form) Emulator.current()).get(index);
    }

    /** Runs first: the screen that the start leaves. */
    @Test
    public void aStartShowsTheMainMenuAfterTheSplash() throws Exception {
        Emulator.start();
        assertEquals("主菜单", Emulator.current().getTitle());
        assertEquals(4, MenuNavigator.getInstance().size());
        assertEquals(-600, RoomCanvas.state);
    }

    @Test
    public void settingsAreKeptOnlyOnConfirmAndLoadedAtTheNextStart() throws Exception {
        Emulator.start();
        Emulator.choose("设置");
        assertTrue(group(0).isSelected(1));
        group(0).setSelectedIndex(2, true);
        // After BACK, highSpeed is expected still false, showing the unconfirmed choice was not
        // applied.
        Emulator.command(Command.BACK);
        Emulator.waitFor("the main menu", () -> Emulator.menuShows("登录"));
        assertFalse(AppState.highSpeed);

        Emulator.choose("设置");
        group(0).setSelectedIndex(2, true);
        group(1).setSelectedIndex(2, true);
        group(2).setSelectedIndex(0, true);
        group(3).setSelectedIndex(0, true);
        Emulator.command(Command.OK);
        // No player is stored yet, so the login that follows asks for one.
        Emulator.waitFor("the login form", () -> Emulator.showsText("XO"));
        // Confirming is expected to have written ten records to the store named s.
        RecordStore store = RecordStore.openRecordStore("s", false);
        assertEquals(10, store.getNumRecords());
        store.closeRecordStore();

        // The fields are cleared before loadSettings, so the form can show the chosen values again
        // only if they were read from storage.
        AppState.highSpeed = BaseCanvas.backlightAlways = BaseCanvas.soundOn = false;
        RoomCanvas.avatarIndex = 0;
        Emulator.loadSettings();
        Emulator.command(Command.BACK);
        Emulator.choose("设置");
        assertTrue(group(0).isSelected(2));
        assertTrue(group(1).isSelected(2));
        assertTrue(group(2).isSelected(0));
        assertTrue(group(3).isSelected(0));
    }

    /** Runs last: after it the MIDlet has ended. */
    @Test
    public void theMainMenusQuitEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.logOut();
        Emulator.choose("退出");
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AppState.midlet);
    }
}
