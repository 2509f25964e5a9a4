// Stand-in for the MobilePay AppSwitch SDK (dk.mobilepay.sdk, billing; not served): payments are
// handed to the MobilePay app, which is only "installed" when the package manager knows its package
// (never on this machine, so the app stays unpaid and the download page opens instead).
package dk.mobilepay.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import dk.mobilepay.sdk.model.Payment;

public class MobilePay {
    public static final String MOBILEPAY_PACKAGE = "dk.danskebank.mobilepay";
    public static final String DOWNLOAD_URL = "https://mobilepay.dk/download";
    private static MobilePay instance;
    private String merchantId;
    private Country country;
    private CaptureType captureType;

    public static synchronized MobilePay getInstance() {
        if (instance == null) {
            instance = new MobilePay();
        }
        return instance;
    }

    public void init(String merchantId, Country country) {
        this.merchantId = merchantId;
        this.country = country;
    }

    public void setCaptureType(CaptureType captureType) {
        this.captureType = captureType;
    }

    public boolean isMobilePayInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MOBILEPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Intent createDownloadMobilePayIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL));
    }

    public Intent createPaymentIntent(Payment payment) {
        if (merchantId == null) {
            throw new IllegalStateException("MobilePay.init was not called");
        }
        return new Intent().setPackage(MOBILEPAY_PACKAGE)
                .putExtra("merchantId", merchantId)
                .putExtra("country", country.name())
                .putExtra("captureType", captureType.name())
                .putExtra("productPrice", payment.getProductPrice().toPlainString())
                .putExtra("orderId", payment.getOrderId());
    }
}
