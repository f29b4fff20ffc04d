package com.cylalor.authcontrolmobilehl.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cylalor.authcontrolmobilehl.R;

/**
 * Both helpers pass R.id.content_frame, so the activity's layout must contain a view with that id.
 */
public class FragmentUtils {

    public static void addFragment(FragmentActivity activity, Fragment Fragment)
    {
        FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
        fm.add(R.id.content_frame, Fragment);
        fm.commit();
    }

    public static void replaceFragment(FragmentActivity activity, Fragment Fragment, boolean addtobackstack)
    {
        // A null activity is skipped without error.
        if(activity != null){
            FragmentTransaction fm = activity.getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.content_frame, Fragment);
            if(addtobackstack){
                fm.addToBackStack(null);
            }
            fm.commit();
        }
    }
}
