package util;

import android.location.Address;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Place names for LocationDecodeWorker.
 */
public class AddressUtils {

    /**
     * The lookup for a device without a platform geocoder: there is no service to ask, so the
     * lookup fails and the worker tries again later.
     */
    public static List<Address> queryAddresses(double latitude, double longitude, int maxResults) throws IOException {
        throw new IOException("No geocoder on this device");
    }

    /**
     * The address lines joined by ", ", else its locality, admin area and country; null when it
     * has none of them.
     */
    public static String formatAddress(Address address) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) parts.add(address.getAddressLine(i));
        if (parts.isEmpty()) {
            for (String part : new String[]{address.getLocality(), address.getAdminArea(), address.getCountryName()})
                if (part != null) parts.add(part);
        }
        return parts.isEmpty() ? null : TextUtils.join(", ", parts);
    }
}
