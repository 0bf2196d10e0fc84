// Stand-in for the ID card SDK's licence: it always refuses.
package com.megvii.idcardquality;

import android.content.Context;

public class IDCardQualityLicenseManager {

    public IDCardQualityLicenseManager(Context context) {
    }

    /** 0: no licence cached. */
    public long checkCachedLicense() {
        return 0;
    }
}
