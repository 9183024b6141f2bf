/*
 * Holds one row of a subscription list: either a product row built from ProductDetails with
 * TYPE_NORMAL, or a header row that carries only a title with TYPE_HEADER. Product rows copy the
 * id and title out of ProductDetails, and getPrice builds a display string from its pricing
 * phases.
 */
package sk.obdelio.app.kalendarpl.versionpro.billing;

import com.android.billingclient.api.ProductDetails;

/**
 * Class containing productDetails information (SKU item) about subscriptions and also
 * for representing row types in UI list
 */
public class SkuData {

    private ProductDetails productDetails;

    private String sku;

    private String title;

    private String billingType;

    /**
     * Row kind read through getRowType: TYPE_NORMAL (1) for product rows, TYPE_HEADER (0) for
     * headers.
     */
    private int type;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_HEADER = 0;

    public SkuData(ProductDetails productDetails, String billingType) {
        this.productDetails = productDetails;
        this.sku = productDetails.getProductId();
        this.title = productDetails.getTitle();
        this.type = TYPE_NORMAL;
        this.billingType = billingType;
    }

    /**
     * Header rows leave productDetails, sku and billingType null, so getPrice must not be called
     * on them.
     */
    public SkuData(String header) {
        this.title = header;
        this.type = TYPE_HEADER;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    /**
     * Joins every pricing phase of every offer, each followed by a space; for example, one offer
     * with phases "0,00 €" and "9,99 €" gives "0,00 € 9,99 € ".
     */
    public String getPrice() {
        String price = "";

        // Offers are iterated in the order ProductDetails returns them, so their prices follow one
        // another with nothing separating one offer from the next.
        for(ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
            for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
                price += pricingPhase.getFormattedPrice() + " ";
            }
        }
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public int getRowType() {
        return type;
    }
}
