package registry;

/** One loaded SDK module in the Registry. */
public class RegistryEntry {
}
