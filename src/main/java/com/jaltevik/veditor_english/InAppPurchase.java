package com.jaltevik.veditor_english;

/**
 * Stands in for the purchase state. No billing service is connected to this part of the app, so
 * both flags stay 0 (unpaid) and renderVideo keeps the watermark. 1 means bought.
 */
public class InAppPurchase {
    public static int Puchased_WaterMark = 0;
    public static int Puchased_All = 0;
}
