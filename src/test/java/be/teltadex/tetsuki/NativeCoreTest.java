/*
 * Robolectric tests of the native preferences store and of message listeners; each first loads the
 * native library through Main.
 */
package be.teltadex.tetsuki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    @Test
    public void preferencesSurviveSaveAndANewInit() throws Exception {
        Main.loadJNI();
        File f = File.createTempFile("prefs", "");
        // Only a unique name is wanted; deleting the file makes init start with no saved settings.
        f.delete();
        Preferences.init(false, "test", f.getAbsolutePath());
        Preferences.setLoginID("alice");
        Preferences.setStatus(2);
        Preferences.setSoundVolume(0.25f);
        Preferences.setInfoText("likes Go\nand tea");
        Preferences.setShowCoordinates(false);
        Preferences.save();
        // These changes are never saved, so the second init must replace them with the saved
        // values.
        Preferences.setLoginID("bob");
        Preferences.setStatus(0);
        Preferences.init(false, "test", f.getAbsolutePath());
        assertEquals("alice", Preferences.getLoginID());
        assertEquals(2, Preferences.getStatus());
        assertEquals(0.25f, Preferences.getSoundVolume(), 0);
        assertEquals("likes Go\nand tea", Preferences.getInfoText());
        assertFalse(Preferences.getShowCoordinates());
    }

    @Test
    public void aListenerReturningFalseIsDropped() {
        Main.loadJNI();
        // Any Messenger will do; the error one of a new, not yet connected server is used.
        Messenger m = new Server(false).observeError();
        final int[] calls = new int[2];
        m.addListener(new Listener() {
            public boolean Do() { calls[0]++; return false; }
        });
        m.addListener(new Listener() {
            public boolean Do() { calls[1]++; return true; }
        });
        // The first listener returns false and is dropped after its first call, so across two
        // notifications it runs once while the other runs twice.
        m.notifyListeners();
        m.notifyListeners();
        assertEquals(1, calls[0]);
        assertEquals(2, calls[1]);
    }
}
