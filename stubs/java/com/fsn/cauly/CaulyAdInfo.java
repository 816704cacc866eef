// Stand-in for Cauly's ad settings: no ad can be fetched here, so the settings have nothing to shape and are not kept.
package com.fsn.cauly;

public final class CaulyAdInfo {
    CaulyAdInfo() {
    }
}
