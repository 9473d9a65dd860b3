package app.overlay;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The driver apps whose offer screens are read. id is the app's package name, compared exactly
 * with the package of the window being read; displayName becomes RideOffer.appName.
 */
public enum Platform {
    UBER("com.ubercab.driver", "Uber Driver"),
    NINETYNINE("com.app99.driver", "99"),
    INDRIVE("sinet.startup.inDriver", "inDrive"),
    URBANO_NORTE("br.com.urbanonorte.motorista", "Urbano Norte");

    public static final EnumEntries<Platform> REGISTRY = EnumEntriesKt.enumEntries(values());

    public final String id;
    public final String displayName;

    Platform(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }
}
