// Stand-in for the MobilePay AppSwitch SDK (dk.mobilepay.sdk, billing; not served): how payments are captured.
package dk.mobilepay.sdk;

public enum CaptureType {
    RESERVE
}
