// Stand-in for the face SDK's licence manager: there is no licence server here, so every licence request fails.
package com.megvii.licensemanager;

import android.content.Context;

import com.megvii.idcardquality.IDCardQualityLicenseManager;

public class Manager {

    public Manager(Context context) {
    }

    public void registerLicenseManager(IDCardQualityLicenseManager licenseManager) {
    }

    /** Fails: no licence is taken, so the registered managers keep none. */
    public void takeLicenseFromNetwork(String uuid) {
    }
}
