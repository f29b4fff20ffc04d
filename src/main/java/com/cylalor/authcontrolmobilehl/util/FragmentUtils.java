package com.cylalor.authcontrolmobilehl.util;

import a.j.a.d_2;
import a.j.a.e_2;
import a.j.a.n;

import com.cylalor.authcontrolmobilehl.R;

/**
 * Both helpers pass R.id.content_frame, so the activity's layout must contain a view with that id.
 */
public class FragmentUtils {

    public static void addFragment(e_2 activity, d_2 Fragment)
    {
        n fm = activity.q().a();
        fm.b(R.id.content_frame, Fragment);
        fm.d();
    }

    public static void replaceFragment(e_2 activity, d_2 Fragment, boolean addtobackstack)
    {
        if(!addtobackstack){
            // A null activity is skipped without error.
            if(activity != null){
                n fm = activity.q().a();
                fm.g(R.id.content_frame, Fragment);
                fm.d();
            }
        }
    }
}
