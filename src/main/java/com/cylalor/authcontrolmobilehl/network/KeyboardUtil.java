package com.cylalor.authcontrolmobilehl.network;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import a.j.a.d_2;

public class KeyboardUtil {

    /**
     * The view must be attached to a window, or its token is null and nothing is hidden. Flags 0
     * hide the keyboard even when the user opened it explicitly.
     */
    public static void hideKeyboard(View view, d_2 fragment) {
        InputMethodManager imm = (InputMethodManager) fragment.e().getSystemService(Activity.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0 );
    }

}
