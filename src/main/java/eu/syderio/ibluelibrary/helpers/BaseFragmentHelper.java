/*
 * Drives fragment navigation inside one container, where a single array of fragment classes
 * supplies both page and fragment indices and each page keeps a stack of fragment indices as its
 * back history. Each public navigation call turns classes into indices, adjusts the page's
 * history, and funnels into the protected changePage. That method stores or discards the outgoing
 * fragment's saved state, creates a fresh fragment, gives it any saved state kept for its class,
 * and replaces the container's content. restore must run first, because it allocates the
 * saved-state slots and shows the starting fragment. onSaveInstanceState and restore carry
 * indices, history and saved states across a Bundle, keyed by class simple names.
 */
package eu.syderio.ibluelibrary.helpers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import eu.syderio.ibluelibrary.assets.BaseAssets;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseFragmentHelper {

    private static final String TAG = BaseFragmentHelper.class.getSimpleName();

    /**
     * Bundle keys for the current page index, the current fragment index and the per-page history
     * lists.
     */
    public static final String INDEX_PAGE = "index_page";
    public static final String INDEX_FRAGMENT = "index_fragment";
    public static final String INDEX_HISTORY = "index_history";

    /**
     * Values for direction_type: NEXT pushes the target onto the page's history and REPLACE swaps
     * the top entry for it, while CHANGE and BACK leave history to the caller; setCustomAnimations
     * also branches on them.
     */
    public static final int DIRECTION_NEXT = 0;
    public static final int DIRECTION_CHANGE = 1;
    public static final int DIRECTION_BACK = 2;
    public static final int DIRECTION_REPLACE = 3;

    /**
     * One list per page, indexed by page index; each list is a stack of fragment indices with the
     * newest entry last.
     */
    protected ArrayList<ArrayList<Integer>> indexHistory;
    /**
     * Indices of what is shown; restore sets both to -1 so that the first changePage has no
     * previous slot to save.
     */
    protected int index_page;
    protected int index_fragment;
    protected FragmentManager fragmentManager;
    /**
     * A class's position in this array is both its page index and its fragment index, and its
     * simple name is its fragment tag.
     */
    protected Class[] classes;
    /**
     * Number of history lists, so every page index must be below it; page classes therefore have
     * to sit in the first pageCount positions of classes.
     */
    protected int pageCount;
    protected int containerResId;
    /**
     * One slot per class index, allocated by restore; a slot holds the state last saved for that
     * class and is handed to the next instance created for it.
     */
    protected Fragment.SavedState[] saveStates;
    protected Fragment currentFragment;
    protected Class startPageClass;
    protected Class startFragmentClass;

    /**
     * Stores configuration only; nothing is shown and saveStates stays null until restore runs.
     */
    public BaseFragmentHelper(FragmentManager fragmentManager,
                              int containerResId,
                              int pageCount,
                              Class startPageClass,
                              Class startFragmentClass,
                              Class... classes) {
        this.pageCount = pageCount;
        this.fragmentManager = fragmentManager;
        this.classes = classes;
        this.containerResId = containerResId;
        this.startPageClass = startPageClass;
        this.startFragmentClass = startFragmentClass;
    }

    /**
     * Writes indices and history, then saves the live fragment into its slot first so that the
     * bundle gets its latest state, then writes each non-empty slot. Any failure, such as running
     * before restore has allocated saveStates, is printed and swallowed, which can leave a partly
     * filled bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt(INDEX_PAGE, index_page);
            outState.putInt(INDEX_FRAGMENT, index_fragment);
            outState.putSerializable(INDEX_HISTORY, indexHistory);

            saveSavedStateInMemory(currentFragment, index_page, index_fragment);

            for (int i = 0; i < saveStates.length; ++i) {
                saveSavedStateToBundle(outState, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected ArrayList<ArrayList<Integer>> getIndexHistory() {
        if (indexHistory == null) {
            indexHistory = new ArrayList<>();
            for (int i=0; i<pageCount; ++i) {
                ArrayList<Integer> list = new ArrayList<>();
                indexHistory.add(list);
            }
        }

        return indexHistory;
    }

    /**
     * Out-of-range indices, such as the -1 pair left by restore, and fragments not added to the
     * manager are skipped.
     */
    protected void saveSavedStateInMemory(Fragment currentFragment, int index_page, int index_fragment) {
        int index = getIndex(index_page, index_fragment);
        if (index < 0 || index >= saveStates.length) {
            return;
        }

        String tag = getFragmentTag(index_page, index_fragment);
        if (currentFragment != null && currentFragment.isAdded()) {
            saveStates[index] = fragmentManager.saveFragmentInstanceState(currentFragment);
            BaseAssets.log(TAG, "saved in memory " + tag);
        }
    }

    /**
     * Empty slots add no key to the bundle.
     */
    protected void saveSavedStateToBundle(Bundle outState, int index) {
        int index_page = getIndexPage(index);
        int index_fragment = getIndexFragment(index);
        String tag = getFragmentTag(index_page, index_fragment);
        if (saveStates[index] != null) {
            outState.putParcelable(tag, saveStates[index]);
            BaseAssets.log(TAG, "saved to bundle " + tag);
        }
    }

    /**
     * The slot depends only on the fragment index, so a class shares one slot across all pages:
     * getIndex(0, 4) is 4.
     */
    protected int getIndex(int index_page, int index_fragment) {
        int index = index_fragment;
        BaseAssets.log(TAG, "getIndex(" + index_page + ", " + index_fragment + ") -> " + index);
        return index;
    }

    protected int getIndexPage(int index) {
        int index_page = index;
        BaseAssets.log(TAG, "getIndexPage(" + index + ") -> " + index_page);
        return index_page;
    }

    protected int getIndexFragment(int index) {
        int index_fragment = index;
        BaseAssets.log(TAG, "getIndexFragment(" + index + ") -> " + index_fragment);
        return index_fragment;
    }

    /**
     * Reads indices from inState, with the start classes' indices as defaults, rebuilds history
     * and slots, then shows the chosen fragment. It must precede every other navigation call,
     * since changePage reads saveStates.
     */
    public void restore(Bundle inState) {
        index_page = -1;
        index_fragment = -1;
        int default_page = getIndex(startPageClass);
        int default_fragment = getIndex(startFragmentClass);
        int index_page = BaseAssets.getInt(inState, INDEX_PAGE, default_page);
        int index_fragment = BaseAssets.getInt(inState, INDEX_FRAGMENT, default_fragment);
        Log.d(TAG, "index_fragment: " + index_fragment);

        ArrayList<ArrayList<Integer>> indexHistory = new ArrayList<>();
        for (int i=0; i<pageCount; ++i) {
            ArrayList<Integer> list = new ArrayList<>();
            indexHistory.add(list);
        }
        this.indexHistory = BaseAssets.getArrayListArrayListInteger(inState, INDEX_HISTORY, indexHistory);


        // Slots are always reallocated, so in-memory states from before this call are dropped; a
        // null inState leaves every slot empty.
        saveStates = new Fragment.SavedState[getLength()];
        if (inState != null) {
            BaseAssets.log(TAG, "init");
            for (int i = 0; i < saveStates.length; ++i) {
                loadSavedStateFromBundle(inState, i);
            }
        }

        try {
            // DIRECTION_CHANGE keeps the restored history as it is; failures are printed, not
            // thrown.
            changePage(index_page, index_fragment, null, DIRECTION_CHANGE, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract Context getContext();

    protected int getLength() {
        int length = classes.length;
        return length;
    }

    /**
     * Builds a new instance from the class name; an index outside classes throws.
     */
    protected Fragment getFragment(int index_fragment) throws Exception {
        String fragmentName = getFragmentName(index_fragment);
        return Fragment.instantiate(getContext(), fragmentName);
    }

    protected String getFragmentName(int index_fragment) throws Exception {
        String fragmentName = classes[index_fragment].getName();
        return fragmentName;
    }

    /**
     * Fills a slot only when the bundle holds a non-null state under the class tag; otherwise the
     * slot keeps its current contents.
     */
    protected void loadSavedStateFromBundle(Bundle inState, int index) {
        int index_page = getIndexPage(index);
        int index_fragment = getIndexFragment(index);

        String tag = getFragmentTag(index_page, index_fragment);
        if (inState.containsKey(tag)) {
            Fragment.SavedState savedState = inState.getParcelable(tag);
            if (savedState != null) {
                saveStates[index] = savedState;
                BaseAssets.log(TAG, "loaded savedState: " + tag);
            }
        }
    }

    /**
     * Clears the slot so that the next instance of that class starts without saved state;
     * out-of-range indices are ignored.
     */
    protected void resetSavedStateInMemory(int index_page, int index_fragment) {
        int index = getIndex(index_page, index_fragment);
        if (index < 0 || index >= saveStates.length) {
            return;
        }

        String tag = getFragmentTag(index_page, index_fragment);
        BaseAssets.log(TAG, "reset in memory " + tag);

        saveStates[index] = null;
        BaseAssets.log(TAG, "reseted in memory " + tag);
    }

    /**
     * Class-based entry points convert with getIndex(Class), which yields -1 for a class not in
     * classes; that -1 is passed on and later fails with an index exception.
     */
    public void nextPage(Class page, Class fragment, Bundle arguments) throws Exception {
        int index_page = getIndex(page);
        int index_fragment = getIndex(fragment);
        changePage(index_page, index_fragment, arguments, DIRECTION_NEXT, false);
    }

    public void nextPage(Class fragment, Bundle arguments) throws Exception {
        int index_fragment = getIndex(fragment);
        nextPage(getCurrentPageIndex(), index_fragment, arguments);
    }

    /**
     * Swaps the top of the page's history for the fragment: history [2, 5] with fragment 7 becomes
     * [2, 7].
     */
    public void replacePage(Class page, Class fragment, Bundle arguments) throws Exception {
        int index_page = getIndex(page);
        int index_fragment = getIndex(fragment);
        changePage(index_page, index_fragment, arguments, DIRECTION_REPLACE, false);
    }

    public void replacePage(int index_page, int index_fragment, Bundle arguments) throws Exception {
        changePage(index_page, index_fragment, arguments, DIRECTION_REPLACE, false);
    }

    public void replacePage(Class fragment, Bundle arguments) throws Exception {
        int index_fragment = getIndex(fragment);
        replacePage(getCurrentPageIndex(), index_fragment, arguments);
    }

    /**
     * Clearing resets the slots of all entries; the replace step's pop then finds an empty list
     * and removes nothing, so the history ends as just [fragment].
     */
    public void replacePageWithClear(Class fragment, Bundle arguments) throws Exception {
        int index_fragment = getIndex(fragment);
        clearHistory(getCurrentPageIndex());
        replacePage(getCurrentPageIndex(), index_fragment, arguments);
    }

    /**
     * Same clearing followed by a push, so the history again ends as just [fragment], but with
     * NEXT animations.
     */
    public void nextPageWithClear(Class clazz, Bundle arguments) throws Exception{
        clearHistory(getCurrentPageIndex());
        nextPage(clazz, arguments);
    }

    /**
     * Shows the top of the page's history, or the page's own class when it is empty, without
     * changing the history.
     */
    public void changePage(Class page, Bundle arguments) throws Exception {
        int index_page = getIndex(page);
        int index_fragment = popHistory(index_page);
        changePage(index_page, index_fragment, arguments, DIRECTION_CHANGE, false);
    }

    /**
     * Removes the top entry and its slot, then shows the new top, or the page's own class when
     * none is left; reset true also clears the slot of the fragment being left.
     */
    public void backPage(Class page, Bundle arguments, boolean reset) throws Exception {
        int index_page = getIndex(page);
        int index_fragment = popHistory(index_page, true);
        changePage(index_page, index_fragment, arguments, DIRECTION_BACK, reset);
    }

    /**
     * The cleared history makes clearHistory return the page's own index; reset true discards the
     * outgoing fragment's state.
     */
    public void clearPage(Class page, Bundle arguments) throws Exception {
        int index_page = getIndex(page);
        int index_fragment = clearHistory(index_page);
        changePage(index_page, index_fragment, arguments, DIRECTION_BACK, true);
    }

    /* Utiliazzati usando solo gli indici di pagina e fragment */

    public void backPage(Bundle arguments, boolean reset) throws Exception {
        int index_page = getCurrentPageIndex();
        backPage(index_page, arguments, reset);
    }

    /**
     * Drops one extra entry before the normal back step: history [1, 3, 5] loses 5, then backPage
     * removes 3 and shows 1.
     */
    public void backDoublePage(Bundle arguments, boolean reset) throws Exception {
        int index_page = getCurrentPageIndex();
        popHistory(index_page, true);
        backPage(index_page, arguments, reset);
    }

    /**
     * Example: history [2, 4, 6], current 6, target 2: popping removes 6 and returns 4, then
     * removes 4 and returns 2, leaving [2]; replacePage keeps [2] and shows 2. The target must be
     * in the history or be the page's own index, because an empty history keeps returning the page
     * index.
     */
    public void backWhilePage(Class fragment, Bundle arguments, boolean reset) throws Exception{
        int index_page = getCurrentPageIndex();
        int index_fragment = getIndex(fragment);
        int index_fragment_popped = getCurrentFragmentIndex();

        while(index_fragment != index_fragment_popped) {
            index_fragment_popped = popHistory(index_page, true);
        }
        replacePage(fragment, arguments);
    }

    public void clearPage(Bundle arguments) throws Exception {
        int index_page = getCurrentPageIndex();
        clearPage(index_page, arguments);
    }

    public void changePage(Class page, Class fragment, Bundle arguments, int direction_type, boolean reset) throws Exception {
        int index_page = getIndex(page);
        int index_fragment = getIndex(fragment);
        changePage(index_page, index_fragment, arguments, direction_type, reset);
    }

    /* index utilizzati nel processo interno */

    public void nextPage(int index_page, int index_fragment, Bundle arguments) throws Exception{
        changePage(index_page, index_fragment, arguments, DIRECTION_NEXT, false);
    }

    public void nextPage(int index_fragment, Bundle arguments) throws Exception {
        nextPage(getCurrentPageIndex(), index_fragment, arguments);
    }

    public void changePage(int index_page, Bundle arguments) throws Exception {
        int index_fragment = popHistory(index_page);
        changePage(index_page, index_fragment, arguments, DIRECTION_CHANGE, false);
    }

    public void backPage(int index_page, Bundle arguments, boolean reset)  throws Exception {
        int index_fragment = popHistory(index_page, true);
        changePage(index_page, index_fragment, arguments, DIRECTION_BACK, reset);
    }

    public void clearPage(int index_page, Bundle arguments) throws Exception {
        int index_fragment = clearHistory(index_page);
        changePage(index_page, index_fragment, arguments, DIRECTION_BACK, true);
    }

    /**
     * Empties the page's history, pushes the given classes in order, then replaces with reset.
     * REPLACE pops the last pushed entry, so histories (A, B) with fragment C leave [A, C], and
     * B's slot is cleared.
     */
    public synchronized void replacePageWithHistorySetup(Class page, Class fragment, Bundle arguments, Class... histories) throws Exception {
        int index_page = getIndex(page);
        int index_fragment = getIndex(fragment);
        // Each removing pop shortens the list by one, so the loop ends.
        while (getIndexHistory().get(index_page).size() > 0) {
            popHistory(index_page, true);
        }
        for (Class history : histories) {
            int list_index = getIndex(history);
            pushHistory(index_page, list_index);
        }
        changePage(index_page, index_fragment, arguments, DIRECTION_REPLACE, true);
    }

    /**
     * Change page logic
     */
    protected synchronized void changePage(final int index_page, final int index_fragment, Bundle arguments, int direction_type, boolean reset) throws Exception {
        // The previous indices are read before anything changes; changePagePre sees both pairs
        // before any state or history is touched.
        int prev_index_page = this.index_page;
        int prev_index_fragment = this.index_fragment;

        changePagePre(index_page, index_fragment, prev_index_page, prev_index_fragment, arguments, direction_type, reset);

        try {
            // reset discards the outgoing fragment's slot; otherwise its live state is saved there
            // for a later instance of that class. Errors are printed and navigation continues.
            if (reset) {
                resetSavedStateInMemory(prev_index_page, prev_index_fragment);
            } else {
                saveSavedStateInMemory(currentFragment, prev_index_page, prev_index_fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // BACK and CHANGE edit no history here, since their callers have already popped.
        if (direction_type == DIRECTION_NEXT) {
            pushHistory(index_page, index_fragment);
        }
        if (direction_type == DIRECTION_REPLACE) {
            // On an empty history nothing is removed, so REPLACE then acts like a push.
            popHistory(index_page, true);
            pushHistory(index_page, index_fragment);
        }

        // change the indices value
        this.index_page = index_page;
        // Indices change before the fragment is created, so if creation throws they already point
        // at the target.
        this.index_fragment = index_fragment;

        // Start action
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String tag = getFragmentTag(index_page, index_fragment);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        BaseAssets.log(TAG, "findFragmentByTag(" + tag +") -> " + (fragment != null ? "has fragment" : "fragment is null"));

        if (fragment != null && false) {
            // RECALL FROM FRAGMENT MANAGER
            currentFragment = fragment;
            if (currentFragment.isResumed()) {
                currentFragment.onResume();
            }
        } else {
            // INSTANTIATE FOR THE FIRST TIME

            // load savedstate and set it in newFragment
            currentFragment = getFragment(index_fragment);

            // A fresh instance is created on every call, so earlier state reaches it only through
            // its class's slot, which may be null for a clean start.
            Fragment.SavedState saveState = saveStates[getIndex(index_page, index_fragment)];
            currentFragment.setInitialSavedState(saveState);

            // Arguments go only to a fragment not yet added, which a new instance is; null
            // arguments leave the instance as created.
            if (arguments != null) {
                try {
                    if (!currentFragment.isAdded()) {
                        BaseAssets.log(TAG, "set Arguments");
                        currentFragment.setArguments(arguments);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Animations must be set before replace so that they apply to this transaction's
            // operations.
            setCustomAnimations(fragmentTransaction, direction_type, prev_index_page, prev_index_fragment, index_page, index_fragment);

            // The tag is the class simple name, the same key used for the bundle slots.
            fragmentTransaction.replace(containerResId, currentFragment, getFragmentTag(index_page, index_fragment));

            // commit schedules the transaction rather than running it at once, and it throws
            // IllegalStateException if the host's state has already been saved.
            fragmentTransaction.commit();
        }
    }


    /**
     * Hook that runs at the start of each changePage with the target and previous indices; empty
     * by default.
     */
    protected void changePagePre(int index_page,
                                 int index_fragment,
                                 int prev_index_page,
                                 int prev_index_fragment,
                                 Bundle arguments, int direction_type, boolean reset) {
    }

    /**
     * NEXT and BACK both slide in and fade out, while CHANGE, REPLACE and any other value
     * cross-fade; subclasses can override this to vary it by indices.
     */
    protected void setCustomAnimations(FragmentTransaction fragmentTransaction,
                                           int direction_type,
                                           int prev_index_page,
                                           int prev_index_fragment,
                                           int index_page,
                                           int index_fragment) {
        switch (direction_type) {
            case DIRECTION_NEXT:
                fragmentTransaction.setCustomAnimations(
                        android.R.anim.slide_in_left, android.R.anim.fade_out, // enter, exit
                        android.R.anim.slide_in_left, android.R.anim.fade_out  // popEnter, popExit
                );
                break;
            case DIRECTION_BACK:
                fragmentTransaction.setCustomAnimations(
                        android.R.anim.slide_in_left, android.R.anim.fade_out, // enter, exit
                        android.R.anim.slide_in_left, android.R.anim.fade_out
                );
                break;
            default:
                fragmentTransaction.setCustomAnimations(
                        android.R.anim.fade_in, android.R.anim.fade_out, // enter, exit
                        android.R.anim.fade_in, android.R.anim.fade_out  // popEnter, popExit
                );
                break;
        }
    }

    /**
     * Returns -1 when the class is absent.
     */
    protected int getIndex(Class fragment) {
        int index = Arrays.asList(classes).indexOf(fragment);
        return index;
    }

    /**
     * index_page is ignored, so a class has the same tag on every page.
     */
    protected String getFragmentTag(int index_page, int index_fragment) {
        String tag = classes[index_fragment].getSimpleName();
        return tag;
    }

    /**
     * An out-of-range page index throws IndexOutOfBoundsException.
     */
    protected void pushHistory(int index_page, int index_fragment) {
        BaseAssets.log(TAG, "pushHistory of " + index_page + ": " + index_fragment);
        ArrayList<Integer> page_history = getIndexHistory().get(index_page);
        page_history.add(index_fragment);
    }

    protected int popHistory(int index_page) {
        return popHistory(index_page, false);
    }

    /**
     * Returns the page's top entry, or index_page itself when the history is empty, so each page's
     * own class is its root fragment. With remove, the top is dropped, its slot is nulled and the
     * new top is returned. Example: page 1 with [3, 5] drops 5, clears slot 5 and returns 3; a
     * second call drops 3 and returns 1.
     */
    protected int popHistory(int index_page, boolean remove) {
        ArrayList<Integer> page_history = getIndexHistory().get(index_page);
        int index_fragment;
        if (page_history.isEmpty()) {
            index_fragment = index_page;
        } else {
            int last_index = page_history.size() - 1;
            index_fragment = page_history.get(last_index);

            int prev_index_fragment = index_fragment;

            BaseAssets.log(TAG, "popHistory of " + index_page + ": " + index_fragment);

            if (remove) {
                // Rimuovi anche l'ultimo che abbiamo visto
                page_history.remove(last_index);
                BaseAssets.log(TAG, "deleted");

                // Peeks without removing to find what becomes current.
                index_fragment = popHistory(index_page);
                try {
                    // The slot index equals the fragment index, matching getIndex; an out-of-range
                    // value is printed and ignored.
                    saveStates[prev_index_fragment] = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return index_fragment;
    }

    /**
     * Resets the slot of every entry, empties the list and returns the page's own index, since
     * popHistory on an empty list yields index_page.
     */
    protected int clearHistory(int index_page) {
        ArrayList<Integer> page_history = getIndexHistory().get(index_page);
        for (Integer index_fragment : page_history) {
            resetSavedStateInMemory(index_page, index_fragment);
        }
        page_history.clear();
        return popHistory(index_page);
    }

    public int getCurrentPageIndex() {
        return index_page;
    }

    public int getCurrentFragmentIndex() {
        return index_fragment;
    }

    /**
     * Goes back within the current page only while its history has entries; it returns false when
     * the history is empty or navigation throws, so the caller handles the press. With history
     * [4], the entry is removed and the page's own class is shown.
     */
    public boolean onBackPressed(boolean reset) {
        try {
            if (getIndexHistory().get(getCurrentPageIndex()).size() > 0) {
                // Devo aver tornare indietro utilizzando la history del fragment
                backPage(getCurrentPageIndex(), null, reset);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the top of the given page's history, or falls back to the page's own class, without
     * changing the history.
     */
    public Class getFragmentClass(int index) {
        return classes[popHistory(index)];
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Implemented by hosts that expose their helper.
     */
    public interface IFragmentHelper {

        public BaseFragmentHelper getFragmentHelper();
    }
}
