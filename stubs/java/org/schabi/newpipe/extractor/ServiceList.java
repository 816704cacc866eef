// Replacement for the extractor library's ServiceList: the one video site the app uses.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {
    }
}
