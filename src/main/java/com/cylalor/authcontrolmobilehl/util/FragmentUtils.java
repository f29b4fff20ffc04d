/*
 * Puts fragments into the activity's R.id.content_frame container through single fragment
 * transactions.
 */
package com.cylalor.authcontrolmobilehl.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.cylalor.authcontrolmobilehl.R;

public class FragmentUtils {

    /**
     * Adds the fragment alongside whatever the container already holds and makes no back-stack
     * entry. Unlike replaceFragment, it has no null check on activity.
     */
    public static void addFragment(FragmentActivity activity, Fragment fragment)
    {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment);
        transaction.commit();
    }

    /**
     * Does nothing when activity is null. With addToBackStack true, the back button restores the
     * previous fragment. commit() schedules the transaction rather than running it at once.
     */
    public static void replaceFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack)
    {
        if(activity != null){
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            if(addToBackStack){
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }
}
