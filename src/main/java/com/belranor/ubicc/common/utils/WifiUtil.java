package com.belranor.ubicc.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WifiUtil {


    /**
     * Gets the SSID of the current WiFi connection
     *
     * @param context
     * @return String
     */
    public static String getWifi(Context context) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return wm
                .getConnectionInfo()
                .getSSID()
                .replaceAll("\\\"", "");
    }

    /**
     * Get the security mode of a Wifi network.
     *
     * @param context
     * @param wifiSSID
     * @return String
     */
    public static String getWifiSecurityMode(Context context, String wifiSSID) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        String securityMode = null;

        List<ScanResult> networkList = wifiManager.getScanResults();

        if (networkList != null) {
            for (ScanResult network : networkList) {
                if (network.SSID.equals(wifiSSID)) {
                    String capabilities = network.capabilities;
                    if (capabilities.contains("PSK")) {
                        securityMode = "AUTO";
                    } else if (capabilities.contains("WEP")) {
                        securityMode = "WEP";
                    } else if (capabilities.contains("EAP")) {
                        securityMode = "EAP";
                    } else {
                        securityMode = "OPEN";
                    }
                    break;
                }
            }
        }
        return securityMode;
    }

    /**
     * Return the IP address of the default Gateway.
     *
     * @param context
     * @return String
     */
    public static String getGateway(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();

        int gateway = dhcp.gateway;

        return ((gateway & 0xFF) + "." + ((gateway >>>= 8) & 0xFF) + "."
                + ((gateway >>>= 8) & 0xFF) + "." + (gateway >>> 8 & 0xFF));
    }


    /**
     * Change or Connect to a WiFi network
     *
     * @param context,ssid
     */
    public static void connectToWifi(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);

        if ("Ubi".equals(ssid)) {
            // Add an Open WiFi Security system for the "Ubi" SSID
            WifiConfiguration wifiConf = new WifiConfiguration();
            wifiConf.SSID = "\"Ubi\"";
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            wifiManager.addNetwork(wifiConf);
        }
        List<WifiConfiguration> confNetworks =
                wifiManager.getConfiguredNetworks();
        // null while WiFi is off
        if (confNetworks == null) {
            return;
        }

        for (WifiConfiguration n : confNetworks) {
            if (n.SSID != null && n.SSID.equals("\"" + ssid + "\"")) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(n.networkId, true);
                wifiManager.reconnect();
            }
        }
    }

    /**
     * Method to check if the desired Access Point is detected.
     *
     * @param context
     * @param wifiSSID
     * @return boolean
     */
    public static boolean checkScanResult(Context context, String wifiSSID) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        List<ScanResult> networkList = wifiManager.getScanResults();

        if (networkList != null) {
            for (ScanResult network : networkList) {
                if (network.SSID.equals(wifiSSID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scan surroundings for available WiFi networks
     *
     * @param context
     */
    public static void scanWifiNetworks(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
    }


    /**
     * Checks if network connectivity is present.
     *
     * @param context
     * @return boolean
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


    /**
     * Method to check if WiFi is enabled.
     *
     * @param context
     * @return boolean
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService
                (Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    /**
     * Method to check if Ubi hotspot is available.
     *
     * @param context
     * @return boolean
     */
    public static boolean isUbiHotspotAvailable(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService
                (Context.WIFI_SERVICE);
        boolean isUbiAvail = false;

        List<ScanResult> scanResults = wifiManager.getScanResults();
        for (ScanResult result : scanResults) {
            String resultString = result.SSID;
            if (resultString.equals("Ubi")) {
                isUbiAvail = true;
                break;
            }

        }
        return isUbiAvail;
    }

    /**
     * Method to check is Website is available
     *
     * @param context
     * @param URL
     * @return boolean
     */
    public static boolean isWebsiteAvailable(Context context, String URL) {

        HttpGet request = new HttpGet(URL);
        HttpParams httpParams = new BasicHttpParams();
        // Connection timeout in milliseconds.
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
        // Socket timeout in milliseconds.
        int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        boolean isWebsiteConnectable;
        try {
            client.execute(request);
            isWebsiteConnectable = true;
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            isWebsiteConnectable = false;
        }
        return isWebsiteConnectable;
    }

}
