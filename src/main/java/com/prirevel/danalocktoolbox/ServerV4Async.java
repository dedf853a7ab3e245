/*
 * Points the shared RestApiClient.BASE_URL at the firmware host and then issues a GET without a
 * token. The caller's RestCompletion receives the JSON lookup or the downloaded file on the main
 * thread.
 */
package com.prirevel.danalocktoolbox;

import android.content.Context;

public class ServerV4Async
{
    /**
     * Receives the BASE_URL that was in effect before lookupFwBySerialNumber replaced it.
     */
    static String tempMainUrlHolder;

    //region Server V4

    public static void lookupFwBySerialNumber(Context ctx, String serialNumber, RestCompletion resultHandler)
    {
        tempMainUrlHolder = RestApiClient.BASE_URL;
        RestApiClient.BASE_URL = "https://firmware.vendor.example";
        // The serial number is inserted into the path unescaped.
        String url = String.format("/Firmware/v1/by-serial-number/%s/latest", serialNumber);
        new RestApiClient().get( ctx, url, null, resultHandler );
    }

    public static void downloadFirmware(Context ctx, String url_fw, RestCompletion resultHandler)
    {
        RestApiClient.BASE_URL = "https://firmware.vendor.example";
        new RestApiClient().get( ctx, url_fw, null, resultHandler );
    }


    //endregion Server V4

}
