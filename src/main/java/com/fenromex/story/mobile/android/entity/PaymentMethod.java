/*
 * Describes one payment option as a bean: a display name, a method string, a description and a
 * usable flag.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 服务器返回的支付方式(payment_types)
 */
public class PaymentMethod {
    private String name;
    private String method;
    private String description;
    /**
     * A primitive boolean, so it reads false until setCanUse is called; isCanUse is its getter.
     */
    private boolean canUse;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCanUse() {
        return canUse;
    }

    public void setCanUse(boolean canUse) {
        this.canUse = canUse;
    }

}
