/*
 * Lists the view types an ad can recommend; the view factory checks them in its own priority
 * order, not in declaration order.
 */
package com.zenrivio.admediation.views;

public class AdView {

    public enum Type {
        FAN_NATIVE_SINGLE_AD_TEMPLATE,
        FAN_NATIVE_AD_SCROLL_TEMPLATE,
        FAN_CUSTOM_SINGLE_AD_TEMPLATE,
        FAN_CUSTOM_MULTIPLE_AD_TEMPLATE,
        DIRECT_AD_TEMPLATE_COVER,
        DIRECT_AD_TEMPLATE_ICON,
        SUPPORTED_VIEW_TYPE_NOTIFICATION,
        SUPPORTED_VIEW_TYPE_DISCOVER,
        /**
         * The factory checks no branch for this type, so an ad recommending only this type gets no
         * view.
         */
        SUPPORTED_VIEW_TYPE_FB_ICON

    }
}
