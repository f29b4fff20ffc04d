/*
 * Hides the soft keyboard for a fragment, either on demand or by attaching touch listeners across
 * a whole view tree so that touching anywhere outside a text field dismisses it.
 */
package com.cylalor.authcontrolmobilehl.network;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class KeyboardUtil {

    public static void hideKeyboard(View view, Fragment fragment) {
        // fragment.getActivity() must be non-null, so the fragment has to be attached when this
        // runs.
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0 );
    }

    /**
     * A touch on any view of the tree that is not an EditText hides the keyboard.
     */
    public static void setupHideKeyboard(View view, final Fragment fragment) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(v, fragment);
                    // Returning false leaves the touch unconsumed, so the view still gets its
                    // normal click and scroll handling.
                    return false;
                }
            });
        }

        // Recurses depth-first into every child, so it should be called after the layout is
        // inflated; setOnTouchListener replaces any listener a view already had.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupHideKeyboard(((ViewGroup) view).getChildAt(i), fragment);
            }
        }
    }

}
