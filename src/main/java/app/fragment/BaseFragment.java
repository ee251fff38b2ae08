package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The app's fragment base: an androidx Fragment that binds its widgets once its view exists and
 * again each time its page is selected, so that a page shows the values other pages have stored.
 */
public class BaseFragment extends Fragment {

    public static BaseFragment instantiate(Context context, String className, Bundle args) {
        // This cast throws ClassCastException when className is not a BaseFragment.
        return (BaseFragment) Fragment.instantiate(context, className, args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews runs only once the view exists, so subclasses can find their widgets in it.
        bindViews();
    }

    /** Loads the shown values into the widgets; subclasses that have widgets override it. */
    public void bindViews() {
    }

    /** Logs the name of the method that calls it, under this fragment's class name. */
    protected void logCall() {
        // Element 1 of the stack trace is the method that called logCall; element 0 is logCall
        // itself.
        Log.d(getClass().getSimpleName(), new Throwable().getStackTrace()[1].getMethodName());
    }

    /** Called by a pager host when this fragment's page becomes the current one. */
    public void onSelected() {
        bindViews();
    }
}
