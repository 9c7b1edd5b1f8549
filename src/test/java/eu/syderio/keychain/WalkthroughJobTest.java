/*
 * Starts with no walkthrough flag stored and steps the walkthrough's ViewPager with the continue
 * button until the last page shows Start. It clicks whichever child page shows a buy button and
 * expects the shop URL. Finishing leads to SearchDeviceFragment and stores the skipped flag, and
 * back from there reaches KeychainFragment.
 */
package eu.syderio.keychain;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;

import eu.syderio.keychain.fragments.KeychainFragment;
import eu.syderio.keychain.fragments.SearchDeviceFragment;
import eu.syderio.keychain.fragments.WalkthroughFragment;
import eu.syderio.keychain.helpers.PreferenceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: first start shows the walkthrough; Next/Skip; the shop button; no keys leads to the search. */
public class WalkthroughJobTest extends AppRun {

    @Test
    public void firstStartWalksThroughToTheDeviceSearch() {
        start();
        waitForPage(WalkthroughFragment.class);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Four clicks move the pager from page 0 to page 4, and the index is checked after each.
        for (int i = 1; i < 5; i++) {
            click(R.id.btn_continue);
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(activity.getString(R.string.btn_START), ((TextView) activity.findViewById(R.id.btn_continue)).getText().toString());
        WalkthroughFragment walkthrough = (WalkthroughFragment) page();
        // Every child page is searched and only a shown buy button is clicked, so the check does
        // not depend on which page carries it.
        for (android.support.v4.app.Fragment shown : walkthrough.getChildFragmentManager().getFragments()) {
            android.view.View buy = shown.getView().findViewById(R.id.btn_buy);
            if (buy.isShown()) buy.performClick();
        }
        Intent shop = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getString(R.string.url_shop), shop.getDataString());

        click(R.id.btn_continue);
        waitForPage(SearchDeviceFragment.class);
        // The flag is stored once the walkthrough is finished with Start.
        assertTrue(new PreferenceHelper(app).isWalkthroughSkipped());
        activity.backPress();
        waitForPage(KeychainFragment.class);
    }
}
