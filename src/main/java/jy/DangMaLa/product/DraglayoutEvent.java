/*
 * Carries one Boolean, possibly null, fixed at construction and read back by getBoolean.
 */
package jy.DangMaLa.product;

public class DraglayoutEvent {
    private Boolean b;

    public DraglayoutEvent(Boolean s) {
        b = s;
    }

    public Boolean getBoolean(){
        return b;
    }
}
