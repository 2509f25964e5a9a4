/*
 * Static, app-wide settings that other classes read: server endpoints, the user id and app name
 * that CoinManager sends to the backend, numeric mode constants, a viewport width in degrees and
 * preference and permission values. Every field here is a mutable static except the permission
 * request code.
 */
package com.lorroto.fidyguidev2.helpers;

public class AppConstants
{
    public static String backendBaseURL = "https://api.backend.example/api/";
    public static String newBackendBaseURL = "https://api2.backend.example/api/";
    public static String ecAPIUser = "<API_USER>";
    public static String ecAPIPassword = "<API_PASSWORD>";
    public static String ecUserId = "2";
    public static String app = "fidyguide";
    public static String socketServerUrl = "https://socket.backend.example:8006";
    public static String reactSocketServer = "react.backend.example";
    public static int reactSocketPort = 8011;
    public static String homepageURL = "https://www.park.example/";
    public static String buyTicketURL = "https://tickets.park.example/";

    public static int OFF = 9;
    public static int TOGGLE = 1;
    public static int ON_WHILE_HOLDING = 3;
    public static int ON_FOR_X = 2;

    public static double VIEWPORT_WIDTH_DEGREE = 42.0f;

    public static String preferenceName = "fidy_prefs";

    /**
     * Being final makes this a compile-time constant, usable as a switch case label.
     */
    public static final int PERMISSIONS_REQUEST_CAMERA = 150;

    public static String merchantId = "<MERCHANT_ID>";
}
