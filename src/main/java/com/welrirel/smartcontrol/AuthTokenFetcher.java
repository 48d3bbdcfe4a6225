/*
 * Obtains an authentication token on a background thread and turns it into a Basic Authorization
 * header. The request is signed with the MD5 hex of deviceId, locale, an 8-character random salt
 * and AppState.airableSecret. The token and time from the JSON reply are then hashed with the
 * secret again to form the password half of the header. Results are stored in AppState, and
 * requestDone is set true after both success and failure so that code waiting on it can continue.
 */
package com.welrirel.smartcontrol;

import android.util.Base64;

import com.welrirel.smartcontrol.pm.AppState;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Authentication token fetcher (MD5 signature + Basic header).
 */
class AuthTokenFetcher {

    AuthTokenFetcher() {
        Runnable task = () -> {
            try {
                String salt = randomSalt();
                // A locale such as "en_US" becomes "en-US"; the same form goes into both the
                // signature and the query, so they match.
                String locale = AppState.language.replace("_", "-");
                String sigString = AppState.deviceId + locale + salt + AppState.airableSecret;
                String signature = md5Hex(sigString);
                // URLEncoder encodes spaces as "+", so the name has them turned into "%20" ("My
                // Speaker" becomes "My%20Speaker"); salt and signature hold only 0-9 and a-z and
                // need no encoding.
                String url = "https://" + AppState.airableUrl + "/authentication?device=" + URLEncoder.encode(AppState.deviceId, "UTF-8")
                        + "&name=" + URLEncoder.encode(AppState.deviceName, "UTF-8").replace("+", "%20")
                        + "&version=1.0&locale=" + URLEncoder.encode(locale, "UTF-8")
                        + "&salt=" + salt
                        + "&signature=" + signature;

                URL httpUrl = new URL(url);
                HttpURLConnection httpConn = (HttpURLConnection) httpUrl.openConnection();
                String responseStr;
                try {
                    httpConn.setConnectTimeout(3000);
                    httpConn.setReadTimeout(3000);

                    InputStream input = httpConn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(input);
                    String inputLine;
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader buffereReader = new BufferedReader(isr)) {
                        while ((inputLine = buffereReader.readLine()) != null) {
                            response.append(inputLine);
                        }
                    }
                    responseStr = response.toString();
                } finally {
                    httpConn.disconnect();
                }

                JSONObject result = new JSONObject(responseStr);
                // A missing token or time yields "", and the header is still built from those
                // empty values.
                AppState.authToken = result.optString("token", "");
                String time = result.optString("time", "");
                String sigTokenString = AppState.authToken + AppState.airableSecret + time;
                String sigToken = md5Hex(sigTokenString);
                // NO_WRAP keeps the Base64 text on one line for use as a header value.
                AppState.basicAuth = "Basic " + Base64.encodeToString((AppState.authToken + ":" + sigToken).getBytes(), Base64.NO_WRAP);
            } catch (Exception e) {
                // On failure only authToken is reset; basicAuth keeps whatever value it had
                // before.
                AppState.authToken = "";
            } finally {
                AppState.requestDone = true;
            }
        };

        new Thread(task).start();
    }


    /**
     * Returns 32 lowercase hex characters for the 16-byte digest, or "" if hashing fails. Each
     * byte is masked to 0-255 and left-padded, so 0x0A gives "0a" and -1 gives "ff".
     */
    public String md5Hex(String src) {
        String result = "";
        try {
            MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
            md5.update(src.getBytes());
            byte[] bytes = md5.digest();
            StringBuilder md5Str = new StringBuilder();
            String tmpStr = null;
            for (byte bit : bytes) {
                tmpStr = Integer.toHexString(bit & 0xFF);
                StringBuilder bitStr = new StringBuilder(tmpStr);
                while (bitStr.length() < 2) {
                    bitStr.insert(0, "0");
                }
                md5Str.append(bitStr);
            }
            result = md5Str.toString();
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Draws 8 characters uniformly from the 36 digits and lowercase letters, which gives 36^8
     * (about 2.8 trillion) possible salts.
     */
    public String randomSalt() {
        String charFmt = "0123456789abcdefghijklmnopqrstuvwxyz";
        StringBuilder saltBuffer = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int index = 0; index < 8; index++) {
            saltBuffer.append(charFmt.charAt(random.nextInt(36)));
        }
        return saltBuffer.toString();
    }

} // end class AuthTokenFetcher
