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
    overridePendingTransition(R.anim.right_in, R.anim.right_out);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    getWindow().requestFeature(8);
    super.onCreate(savedInstanceState);
    AllApplication.getInstance().addActivity(this);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.s(true);
      actionBar.t(true);
      actionBar.z(R.string.int_info);
      actionBar.C();
    }
    FragmentManager fragManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragManager.beginTransaction();
    transaction.n(android.R.id.content, new NetInfoFragment());
    transaction.g();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.main, menu);
    menu.findItem(R.id.action_home).setVisible(false);
    menu.findItem(R.id.action_quit).setVisible(false);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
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
      n();
      Preference stuPref = findPreference("pf_stu");
      stuPref.l0(false);
      if (!AppState.wifiStatus.equals("")) stuPref.x0(AppState.wifiStatus);
      Preference macPref = findPreference("pf_mac");
      macPref.l0(false);
      if (!AppState.macAddress.equals("")) macPref.x0(AppState.macAddress);
      Preference ssidPref = findPreference("pf_ssid");
      ssidPref.l0(false);
      if (!AppState.ssid.equals("")) ssidPref.x0(AppState.ssid);
      Preference signalPref = findPreference("pf_signal");
      signalPref.l0(false);
      if (!AppState.signal.equals("")) signalPref.x0(AppState.signal);
      Preference encPref = findPreference("pf_enc");
      encPref.l0(false);
      if (!AppState.encryption.equals("")) encPref.x0(AppState.encryption);
      Preference ipPref = findPreference("pf_ip");
      ipPref.l0(false);
      if (!AppState.ipAddress.equals("")) ipPref.x0(AppState.ipAddress);
      Preference subnetPref = findPreference("pf_subnet");
      subnetPref.l0(false);
      if (!AppState.subnetMask.equals("")) subnetPref.x0(AppState.subnetMask);
      Preference gwPref = findPreference("pf_gw");
      gwPref.l0(false);
      if (!AppState.gateway.equals("")) gwPref.x0(AppState.gateway);
      Preference dns1Pref = findPreference("pf_dns1");
      dns1Pref.l0(false);
      if (!AppState.dns1.equals("")) dns1Pref.x0(AppState.dns1);
      Preference dns2Pref = findPreference("pf_dns2");
      dns2Pref.l0(false);
      if (!AppState.dns2.equals("")) dns2Pref.x0(AppState.dns2);
    }
  }
}
