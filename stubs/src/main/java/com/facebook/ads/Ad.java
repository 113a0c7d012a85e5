// Stand-in for com.facebook.ads.Ad of the Facebook Audience Network SDK, which is not served.
package com.facebook.ads;

public interface Ad {
}
