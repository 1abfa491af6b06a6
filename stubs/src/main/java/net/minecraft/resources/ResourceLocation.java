// Stand-in for the game's ResourceLocation.
package net.minecraft.resources;

/** "namespace:path"; the namespace defaults to minecraft. */
public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // A null or empty namespace becomes minecraft here; the game's two-argument constructor
        // keeps an empty one.
        this.namespace = namespace == null || namespace.isEmpty() ? "minecraft" : namespace;
        this.path = path;
        if (!validNamespace(this.namespace) || !validPath(path)) {
            // The game throws ResourceLocationException instead, so code catching that type
            // behaves differently.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace/path of location: " + this.namespace + ":" + path);
        }
    }

    public ResourceLocation(String location) {
        this(namespaceOf(location), pathOf(location));
    }

    private static String namespaceOf(String s) {
        int i = s.indexOf(':');
        return i >= 1 ? s.substring(0, i) : "minecraft";
    }

    private static String pathOf(String s) {
        int i = s.indexOf(':');
        return i >= 0 ? s.substring(i + 1) : s;
    }

    /** Parses the text, or null if it is not a valid location. */
    public static ResourceLocation m_135820_(String location) {
        if (location == null) return null;
        try {
            return new ResourceLocation(location);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) return false;
        }
        return true;
    }

    public static boolean validPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) return false;
        }
        return true;
    }

    public String m_135827_() { return namespace; }

    public String m_135815_() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
