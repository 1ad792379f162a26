/*
 * Object factory for the full app, built on LibraryAppGetObjectController. It picks gallery
 * adapters by device type and catalog interface controllers by app type, and it supplies its
 * splash class and a font controller. All other factory methods come from the parent.
 */
package me.narr8.utils;

import me.narr8.adapters.FullAppGalleryPhoneAdapter;
import me.narr8.adapters.FullAppGalleryTabletAdapter;
import me.narr8.adapters.GalleryAdapter;
import me.narr8.android.Catalog;
import me.narr8.android.FullSplash;
import me.narr8.android.catalog.FullAppPhoneController;
import me.narr8.android.catalog.FullAppTabletController;
import me.narr8.android.catalog.ICatalogInterfaceController;
import me.narr8.android.catalog.SerialAppPhoneController;
import me.narr8.android.catalog.SerialAppTabletController;
import me.narr8.models.NarrMedia;
import me.narr8.models.Serial;

public class FullAppGetObjectController extends LibraryAppGetObjectController {
    /**
     * One font controller per factory, handed out on every getFontController call.
     */
    private FullAppFontController fullAppFontController = new FullAppFontController();

    @Override
    public GalleryAdapter getGalleryAdapter(NarrMedia data){
        // A package's page passes the package: its adapter then holds the package, no serial.
        Serial serial = data instanceof Serial ? (Serial)data : null;
        GalleryAdapter adapter;
        // Only a phone gets the phone adapter; any other device type gets the tablet one.
        if(Constants.DeviceType.PHONE.isCurrentDeviceType())
            adapter = new FullAppGalleryPhoneAdapter(serial);
        else
            adapter = new FullAppGalleryTabletAdapter(serial);
        // For a Package, the caller gets the value that setPackage returns, so the package is
        // attached before the adapter is used.
        return data instanceof me.narr8.models.Package ? adapter.setPackage((me.narr8.models.Package) data) : adapter;
    }

    @Override
    public ICatalogInterfaceController getInterfaceController(boolean tablet, Catalog catalog) {
        // Only SERIAL picks the serial controllers. LIBRARY and any other app type share the
        // full-app ones, and in each case the tablet flag picks the variant.
        switch (Constants.APP_TYPE) {
            case LIBRARY:
                return tablet ? new FullAppTabletController(catalog) : new FullAppPhoneController(catalog);
            case SERIAL:
                return tablet ? new SerialAppTabletController(catalog) : new SerialAppPhoneController(catalog);
            default:
                return tablet ? new FullAppTabletController(catalog) : new FullAppPhoneController(catalog);
        }
    }

    @Override
    public Class getSplashClass() {
        return FullSplash.class;
    }

    @Override
    public FontController getFontController() {
        return fullAppFontController;
    }
}
