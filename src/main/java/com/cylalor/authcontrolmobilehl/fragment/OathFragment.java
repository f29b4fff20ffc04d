/*
 * Shows the current OATH code alongside a 60-step progress counter that a background thread
 * advances about once a second. onResume seeds the counter from the wall-clock second and starts
 * the loop. When the counter reaches 60 the loop fetches a fresh code from ProvisioningManager and
 * announces it. onStop sets the shared ready flag so the loop ends, and onPause clears the stored
 * PIN. Long-pressing the code copies it to the clipboard.
 */
package com.cylalor.authcontrolmobilehl.fragment;

import androidx.fragment.app.Fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalor.authcontrolmobilehl.MainActivity;
import com.cylalor.authcontrolmobilehl.R;
import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;
import com.cylalor.authcontrolmobilehl.network.KeyboardUtil;
import com.cylalor.authcontrolmobilehl.network.NavItem;

import java.util.Calendar;

public class OathFragment extends Fragment
  implements View.OnLongClickListener{
  private TextView otcText;
  private ProgressBar progressBar;
  private TextView progressText;
  private TextView otcCodeView;

  /**
   * Position in the current 60-second window, read and written by the refresh thread and read by
   * the UI runnables it posts.
   */
  private int secondsElapsed = 0;

  private String currentOtc = "";
  /**
   * Both handlers are created with the fragment, so they post to the looper of the thread that
   * built it; views and toasts are then touched from that thread rather than from the refresh
   * thread.
   */
  private Handler mHandler = new Handler();
  private Handler toastHandler = new Handler();
  // The one refresh loop that may run; an older loop ends when it sees a newer one here.
  private volatile Thread refreshThread;

  private Integer currentSeconds() {
    Calendar calendar;
    calendar = Calendar.getInstance();
    return calendar.get(Calendar.SECOND);
  }

  private void startCodeRefresh() {
    // refreshThread is assigned before start(), so the new loop sees itself as current while any
    // older loop sees the newer thread and exits.
    super.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshThread = new Thread(new Runnable() {
          @Override
          public void run() {
            // The loop runs until ready becomes true or a newer loop is started. onStop sets ready
            // to true, which ends the thread; onResume sets it to false before starting a new one.
            while (!ProvisioningManager.getReady() && refreshThread == Thread.currentThread()) {

              // The check runs before the increment, so the displayed count goes up to 60 and the
              // next tick resets it and shows 1. For example, resuming at second 45 shows 46 after
              // one tick and reaches 60 fifteen ticks later.
              if (secondsElapsed == 60) {
                secondsElapsed = 0;
                currentOtc = ProvisioningManager.getOathStatus();
                toastHandler.post(new Runnable() {
                  public void run() {
                    Toast.makeText(MainActivity.getAppContext(), "OATH Code Updated: " + currentOtc, Toast.LENGTH_SHORT).show();
                  }
                });
              }

              secondsElapsed++;
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  otcText.setText(currentOtc);
                  progressBar.setProgress(secondsElapsed);
                  // Displays progress as "count/max", using the progress bar's maximum from the
                  // layout.
                  progressText.setText(secondsElapsed + "/" + progressBar.getMax());
                }
              });

              try{
                // About one tick per second. An interrupt is only logged, and the loop keeps
                // running until ready is true or a newer loop starts.
                Thread.sleep(1000);
              } catch (InterruptedException ex){
                ex.printStackTrace();
              }
            }
          }
        });
        refreshThread.start();
      }
    });
  }

  public OathFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    /* Inflate the passed layout */
    View view = inflater.inflate(R.layout.fragment_oath, container, false);

    otcCodeView = (TextView) view.findViewById(R.id.otcOath);
    otcCodeView.setOnLongClickListener(this);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      ProvisioningManager.setPinCode("");
      ProvisioningManager.isDatabaseReady(MainActivity.getAppContext());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResume(){
    super.onResume();
    // Must be cleared before startCodeRefresh, or the new loop's condition fails at once and no
    // updates happen.
    ProvisioningManager.setReady(false);
    // Aligns the counter with the clock's second (0 to 59), so each code change falls near the
    // start of a minute.
    secondsElapsed = currentSeconds();
    ProvisioningManager.setSavedStateCode(NavItem.OATH.getResId());
    currentOtc = ProvisioningManager.getOathStatus();
    startCodeRefresh();
  }

  @Override
  public boolean onLongClick(View view) {
      ClipboardManager clipboard = (ClipboardManager) super.getActivity().
              getSystemService(Context.CLIPBOARD_SERVICE);
      // otcCodeView and otcText use the same view id, so this copies whatever code the refresh
      // loop last displayed.
      CharSequence otcCode = otcCodeView.getText();
      ClipData clip = ClipData.newPlainText("OTC", otcCode);
      clipboard.setPrimaryClip(clip);
      Toast.makeText(getContext(),
              "OATH Code copied to the clipboard memory",
              Toast.LENGTH_LONG).show();

      // Returning false reports the long click as not consumed.
      return false;
  }

  @Override
  public void onStop() {
      super.onStop();
      ProvisioningManager.setReady(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState){
    super.onViewCreated(view, savedInstanceState);
    KeyboardUtil.setupHideKeyboard(view, this);
    super.getActivity().setTitle(R.string.oath_title);
    // These views are looked up through the activity rather than the inflated view, and the
    // refresh loop's posted runnables write to them.
    progressBar = (ProgressBar) getActivity().
            findViewById(R.id.progressOath);
    progressText = (TextView) getActivity().
            findViewById(R.id.textProgress);
    otcText = (TextView) getActivity().
            findViewById(R.id.otcOath);
    otcText.setText(ProvisioningManager.getOathStatus());
  }
}
