/*
 * Shows the device's network details as a read-only settings screen. onCreate registers the
 * activity with AllApplication and sets up the action bar with an up arrow and title. It then puts
 * a NetInfoFragment in the content area, and the fragment fills each entry's summary from AppState
 * strings. The back key and the up arrow both finish with the same right-slide animation.
 */
package com.welrirel.smartcontrol;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welrirel.smartcontrol.pm.AppState;

public class ConfigNetInfoActivity extends AppCompatActivity
{

  public void onBackPressed()
  {
    finish();
    // Called after finish so the right-slide animation replaces the default exit transition.
    overridePendingTransition(R.anim.right_in, R.anim.right_out);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    // Window features must be requested before any content is added, so this comes before
    // super.onCreate and the fragment transaction.
    getWindow().requestFeature(8);
    super.onCreate(savedInstanceState);
    AllApplication.getInstance().addActivity(this);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setTitle(R.string.int_info);
      actionBar.show();
    }
    FragmentManager fragManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragManager.beginTransaction();
    // replace rather than add, so the content area holds just this fragment.
    transaction.replace(android.R.id.content, new NetInfoFragment());
    transaction.commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main, menu);
    // The shared main menu is reused with its home and quit items hidden.
    menu.findItem(R.id.action_home).setVisible(false);
    menu.findItem(R.id.action_quit).setVisible(false);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The up arrow behaves like the back key.
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      overridePendingTransition(R.anim.right_in, R.anim.right_out);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public static class NetInfoFragment extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
      setPreferencesFromResource(R.xml.preferences_internet_info, rootKey);
      getActivity();
      // findPreference returns null for a key absent from preferences_internet_info, so each key
      // used here must exist there.
      Preference stuPref = findPreference("pf_stu");
      // Disabled entries cannot be clicked, which keeps the screen display-only.
      stuPref.setEnabled(false);
      // Each AppState field must be non-null; an empty string keeps the summary defined in the
      // XML.
      if (!AppState.deviceStatus.equals("")) stuPref.setSummary(AppState.deviceStatus);
      Preference macPref = findPreference("pf_mac");
      macPref.setEnabled(false);
      if (!AppState.deviceMacInfo.equals("")) macPref.setSummary(AppState.deviceMacInfo);
      Preference ssidPref = findPreference("pf_ssid");
      ssidPref.setEnabled(false);
      if (!AppState.ssid.equals("")) ssidPref.setSummary(AppState.ssid);
      Preference signalPref = findPreference("pf_signal");
      signalPref.setEnabled(false);
      if (!AppState.signal.equals("")) signalPref.setSummary(AppState.signal);
      Preference encPref = findPreference("pf_enc");
      encPref.setEnabled(false);
      if (!AppState.encryption.equals("")) encPref.setSummary(AppState.encryption);
      Preference ipPref = findPreference("pf_ip");
      ipPref.setEnabled(false);
      if (!AppState.ipInfo.equals("")) ipPref.setSummary(AppState.ipInfo);
      Preference subnetPref = findPreference("pf_subnet");
      subnetPref.setEnabled(false);
      if (!AppState.subnet.equals("")) subnetPref.setSummary(AppState.subnet);
      Preference gwPref = findPreference("pf_gw");
      gwPref.setEnabled(false);
      if (!AppState.gateway.equals("")) gwPref.setSummary(AppState.gateway);
      Preference dns1Pref = findPreference("pf_dns1");
      dns1Pref.setEnabled(false);
      if (!AppState.dns1.equals("")) dns1Pref.setSummary(AppState.dns1);
      Preference dns2Pref = findPreference("pf_dns2");
      dns2Pref.setEnabled(false);
      if (!AppState.dns2.equals("")) dns2Pref.setSummary(AppState.dns2);
    }
  }
}
