// Stand-in for Facebook Audience Network's ad type: what every ad of this stand-in can do.
package com.facebook.ads;

public interface Ad {
    boolean isAdInvalidated();

    void destroy();
}
