/* Stand-in for the IronSource ads SDK's banner sizes (see IronSource). */
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();
}
