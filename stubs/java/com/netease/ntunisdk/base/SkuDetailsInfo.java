// Stand-in for the UniSDK base (outside code): one product's store details as handed to the game.
package com.netease.ntunisdk.base;

public class SkuDetailsInfo {
    private final String sku, type, price, priceAmountMicros, priceCurrencyCode, title, description;

    public SkuDetailsInfo(String sku, String type, String price, String priceAmountMicros,
                          String priceCurrencyCode, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    @Override
    public String toString() {
        return "SkuDetailsInfo{sku=" + sku + ", type=" + type + ", price=" + price + ", priceAmountMicros="
                + priceAmountMicros + ", priceCurrencyCode=" + priceCurrencyCode + ", title=" + title
                + ", description=" + description + "}";
    }
}
