/*
 * Checks two behaviours that use the external directory: the status log rotating to a backup and
 * being skipped on low storage, and readConfig's handling of a missing file and a bad value.
 */
package com.symbol.selfdiagnostics;

import static com.symbol.selfdiagnostics.MainScreenSupport.CONFIG;
import static com.symbol.selfdiagnostics.MainScreenSupport.read;
import static com.symbol.selfdiagnostics.MainScreenSupport.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSecurityLibLoader.class)
public class ConfigManagerLogTest {

    @Before
    public void setUp() {
        MainScreenSupport.reset();
    }

    @After
    public void tearDown() {
        CONFIG.delete();
    }

    @Test
    public void statusLogRotatesToBackupWhenOverSizeAndIsSkippedOnLowStorage() throws Exception {
        File dir = App.getExternalDir();
        File log = new File(dir, "status.log");
        File backup = new File(dir, "status_backup.log");
        // A history_file_size of "1" sets the log limit at 1 MB.
        App.prefs.edit().putString("history_file_size", "1").commit();
        // Over 1 MB: the next line moves the log to its backup and starts a new one.
        Files.write(log.toPath(), new byte[1024 * 1024 + 1]);
        App.logMessage("first", true);
        App.logMessage("second", true);
        // The backup keeps exactly the old 1048577 bytes. The new log holds only the two lines,
        // each as a prefix, then " - ", then the message.
        assertEquals(1024 * 1024 + 1, backup.length());
        String text = read(log);
        assertTrue(text, text.matches("[^\n]* - first\n[^\n]* - second\n"));

        // 100 free blocks counts as low storage, so the third line is dropped.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
        App.logMessage("third", true);
        assertFalse(read(log).contains("third"));
    }

    @Test
    public void readConfigWithoutFileSetsAdminModeAndKeepsOldValuesForBadOnes() throws Exception {
        CONFIG.delete();
        App.prefs.edit().putString("admin_mode", "false").putString("show_extra_data", "false").commit();
        // With no file, readConfig returns false and sets admin_mode and show_extra_data to
        // "true".
        assertFalse(ConfigManager.readConfig());
        assertEquals("true", App.getPreference("admin_mode"));
        assertEquals("true", App.getPreference("show_extra_data"));

        writeConfig("<configuration><settings><admin_mode>false</admin_mode>"
                + "<log_file_max_size_mb>big</log_file_max_size_mb></settings></configuration>");
        // admin_mode "false" is applied, but the non-numeric size is ignored, so history_file_size
        // keeps its previous value, 25 here.
        assertTrue(ConfigManager.readConfig());
        assertEquals("false", App.getPreference("admin_mode"));
        assertEquals("25", App.getPreference("history_file_size"));
    }
}
