/*
 * Advertises this app over DNS-SD as an _http._tcp. service. It also discovers peer services of
 * that type whose names embed the local service name. Each peer found is resolved, and a JSON
 * record is appended to AppState.devices unless its address is already listed. The record holds
 * the address, the name left after removing the marker, group fields and MAC text. initListeners
 * must run before registerService, which registers and then starts discovery. unregister stops
 * discovery and withdraws the registration.
 */
package com.welrirel.smartcontrol;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.welrirel.smartcontrol.pm.AppState;

import org.json.JSONObject;

class NsdHelper {

    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.RegistrationListener registrationListener;
    private NsdManager.ResolveListener resolveListener;
    private NsdServiceInfo currentService;
    /**
     * Used both as the name registered for this app and as the marker searched for in peers'
     * names. After registration it holds the name actually granted.
     */
    private String localServiceName = "CCai6fu6g4c4ZZ";

    NsdHelper(Context context) {
        nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
    }

    private void startDiscovery() {
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void createDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {

            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                try {
                    String serviceName = service.getServiceName();
                    // A peer is recognised by carrying the marker inside a longer name. The exact
                    // name is this app's own service and is skipped.
                    if (service.getServiceType().equals("_http._tcp.") && !serviceName.equals(localServiceName) && serviceName.contains(localServiceName)) {
                        // Creates a fresh resolve listener for each found service, because
                        // NsdManager refuses a listener that is still in use by another resolve.
                        createResolveListener();
                        nsdManager.resolveService(service, resolveListener);
                    }
                }
                catch (Exception ignored) {}
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // Compares object identity, so currentService is cleared only when the lost object
                // is the very instance stored there.
                if (currentService == service)
                    currentService = null;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {

            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                try {
                    nsdManager.stopServiceDiscovery(this);
                }
                catch (Exception ignored) {}
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                nsdManager.stopServiceDiscovery(this);
            }
        };
    }

    private void createRegistrationListener() {
        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {
                // NSD can rename a registration when the name conflicts. Keeping the granted name
                // keeps peer matching in step with what was actually advertised.
                localServiceName = NsdServiceInfo.getServiceName();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo arg0, int arg1) {

            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo arg0) {

            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

            }
        };
    }

    private void createResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                try {
                    int pos;
                    String txt, temp, ip, name;
                    String[] arr, pair;
                    JSONObject jsonObject;
                    String info = serviceInfo.toString();
                    String serviceName = serviceInfo.getServiceName();
                    // The marker must follow a non-empty prefix. Whatever remains after removing
                    // the marker, such as Kitchen from Kitchen plus the marker, becomes the device
                    // name.
                    if (serviceName.indexOf(localServiceName) > 0) {
                        name = serviceName.replace(localServiceName, "");
                        ip = serviceInfo.getHost().toString().replace("/", "");
                        // The duplicate check is a substring test for the quoted address on the
                        // serialized array. An address that already appears anywhere as a quoted
                        // string counts as listed.
                        if (!name.equals("") && !AppState.devices.toString().contains("\"" + ip + "\"")) {
                            jsonObject = new JSONObject();
                            jsonObject.put("ip", ip);
                            jsonObject.put("name", name);
                            jsonObject.put("status", "NONE");

                            // Group data is read from the service's text form. After SPGrp=1, the
                            // comma-separated pieces at positions 1 and 2 supply sp_name and
                            // sp_id. For example, SPGrp=1, SPName=Den, SPId=7 yields Den and 7.
                            if ((pos = info.indexOf("SPGrp=1")) > 0) {
                                jsonObject.put("sp", "Y");
                                txt = info.substring(pos);
                                arr = txt.split(",");
                                if (arr.length > 1) {
                                    temp = arr[1];
                                    pair = temp.split("=");
                                    if (pair.length == 2)
                                        jsonObject.put("sp_name", pair[1]);
                                }
                                if (arr.length > 2) {
                                    temp = arr[2];
                                    pair = temp.split("=");
                                    if (pair.length == 2)
                                        jsonObject.put("sp_id", pair[1]);
                                }
                            }
                            else
                                jsonObject.put("sp", "N");

                            // Everything after MAC= up to the end of the text is taken, trimmed,
                            // as the MAC value.
                            if ((pos = info.indexOf("MAC=")) > 0)
                                jsonObject.put("mac_address", info.substring(pos).replace("MAC=", "").trim());

                            if (!AppState.devices.toString().contains("\"" + ip + "\""))
                                AppState.devices.put(jsonObject);
                        }
                    }
                    // Set for every resolved service, including ones that were not added.
                    currentService = serviceInfo;
                }
                catch (Exception ignored) {}
            }
        };
    }

    private void stopDiscovery() {
        nsdManager.stopServiceDiscovery(discoveryListener);
    }

    /**
     * Must run before registerService, whose registration and discovery calls pass the listeners
     * created here.
     */
    void initListeners() {
        createResolveListener();
        createDiscoveryListener();
        createRegistrationListener();
    }

    /**
     * Discovery starts right after the registration call, without waiting for onServiceRegistered,
     * so early peers are matched against the initial name.
     */
    void registerService(int port) {
        NsdServiceInfo serviceInfo  = new NsdServiceInfo();
        serviceInfo.setPort(port);
        serviceInfo.setServiceName(localServiceName);
        serviceInfo.setServiceType("_http._tcp.");
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        startDiscovery();
    }

    /**
     * Discovery is stopped inside its own try, so a failure there does not prevent unregistering.
     */
    public void unregister() {
        try {
            if (nsdManager != null) {
                try {
                    stopDiscovery();
                }
                catch (Exception ignored) {}
                nsdManager.unregisterService(registrationListener);
            }
        }
        catch (Exception ignore) {}
    }

}
