package registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the entries that the SDK adds as its classes load: com.zenmeria.syvolor.common.Base adds
 * one when it loads.
 */
public final class Registry {
    public static final Registry instance = new Registry();

    public final List<RegistryEntry> entries = new ArrayList<>();
}
