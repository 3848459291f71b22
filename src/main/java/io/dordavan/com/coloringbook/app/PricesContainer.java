package io.dordavan.com.coloringbook.app;

public class PricesContainer {

    // the coin prices in the app; a premium owner no longer pays them
    private int superBrushPrice = 200;

    public void updatePrices() {
        // Makes the super brush free; nothing in this class sets the 200 back.
        superBrushPrice = 0;
    }
}
