package eu.syderio.keychain;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eu.syderio.standin.VersionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: a start tells of a newer version, and none when the app is up to date. */
public class VersionNoticeJobTest extends AppRun {

    @Test
    public void aNewerVersionIsAnnouncedAtStart() throws Exception {
        walkthroughSeen();
        // the check's background step runs at once, so its answer is in when the looper has run
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        idle(1500);
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        VersionServer newer = new VersionServer("2.2.0", "https://example.com/update").start();
        try {
            start();
            idle(1500);
            AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Version 2.2.0 is available. You have version " + BuildConfig.VERSION_NAME + ".",
                    ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            Intent update = shadowOf(app).getNextStartedActivity();
            assertEquals("https://example.com/update", update.getDataString());
        } finally {
            newer.stop();
        }
    }
}
