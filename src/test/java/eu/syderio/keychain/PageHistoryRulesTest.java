/*
 * Drives the activity's FragmentHelper through a stack of pages and checks what each back press
 * returns afterwards.
 */
package eu.syderio.keychain;

import org.junit.Test;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.MeManualFragment;
import eu.syderio.keychain.fragments.SettingsFragment;
import eu.syderio.keychain.fragments.WalkthroughFragment;
import eu.syderio.keychain.helpers.FragmentHelper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The page history rules back navigation rests on: next pushes, replace swaps the top, back pops to the root. */
public class PageHistoryRulesTest extends AppRun {

    @Test
    public void replaceSwapsTheCurrentEntry() throws Exception {
        walkthroughSeen();
        start();
        waitForPage(KeychainFragment.class);
        FragmentHelper pages = activity.getFragmentHelper();
        pages.nextPage(SettingsFragment.class, null);
        pages.nextPage(MeManualFragment.class, null);
        // replacePage puts WalkthroughFragment in place of MeManualFragment, so the history is
        // Keychain, Settings, Walkthrough. The first back therefore lands on Settings, not on the
        // replaced manual page.
        pages.replacePage(WalkthroughFragment.class, null);
        waitForPage(WalkthroughFragment.class);
        assertTrue(pages.onBackPressed(true));
        waitForPage(SettingsFragment.class);
        assertTrue(pages.onBackPressed(true));
        waitForPage(KeychainFragment.class);
        // With only the root page left, onBackPressed(true) returns false.
        assertFalse(pages.onBackPressed(true));
    }
}
