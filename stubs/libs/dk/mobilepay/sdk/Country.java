// Stand-in for the MobilePay AppSwitch SDK (dk.mobilepay.sdk, billing; not served): merchant countries.
package dk.mobilepay.sdk;

public enum Country {
    DENMARK
}
