/*
 * Pairs a display name with an int image value; both are set in the constructor and can be
 * replaced through the setters.
 */
package com.ixnefen.mobicare.utils;

public class pojoitems {

    private String promotername;
    /**
     * Plain int with no range check.
     */
    private int promoterimage;

    public pojoitems(String promotername, int promoterimage) {
        this.promotername = promotername;
        this.promoterimage = promoterimage;
    }

    public String getPromotername() {
        return promotername;
    }

    public void setPromotername(String promotername) {
        this.promotername = promotername;
    }

    public int getPromoterimage() {
        return promoterimage;
    }

    public void setPromoterimage(int promoterimage) {
        this.promoterimage = promoterimage;
    }
}
