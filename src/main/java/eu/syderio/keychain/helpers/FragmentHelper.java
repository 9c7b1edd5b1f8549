package eu.syderio.keychain.helpers;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import eu.syderio.ibluelibrary.helpers.BaseFragmentHelper;
import eu.syderio.keychain.App;

/**
 * The app's fragment navigation; fragments are instantiated with the application context.
 */
public class FragmentHelper extends BaseFragmentHelper {

    public FragmentHelper(FragmentManager fragmentManager, int containerResId, int pageCount, Class startPageClass, Class startFragmentClass, Class... classes) {
        super(fragmentManager, containerResId, pageCount, startPageClass, startFragmentClass, classes);
    }

    @Override
    protected Context getContext() {
        return App.getInstance();
    }

    /**
     * Class of the fragment shown on the current page.
     */
    public Class getCurrentPageFragmentClass() {
        return classes[getCurrentFragmentIndex()];
    }
}
