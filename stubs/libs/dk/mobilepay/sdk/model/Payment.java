// Stand-in for the MobilePay AppSwitch SDK's Payment (dk.mobilepay.sdk.model, billing; not served).
package dk.mobilepay.sdk.model;

import java.math.BigDecimal;

public class Payment {
    private BigDecimal productPrice;
    private String orderId;

    public BigDecimal getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
