/*
 * Wraps a non-null name so encodings compare, hash and print by that name; equal names give equal
 * hash codes, since the hash is the name's hash XORed with a fixed constant.
 */
package encoding;

public final class Encoding {

    private final String name;

    private Encoding(String name) {
        // Rejecting null here lets equals and hashCode use name without checks.
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    public static Encoding of(String name) {
        return new Encoding(name);
    }

    /**
     * Accept any object that is an {@code Encoding} and has the same exact
     * {@code name}.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Encoding)) return false;

        Encoding that = (Encoding) o;

        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode() ^ 1000003;
    }

    @Override
    public String toString() {
        return "Encoding{" +
                "name=\"" + name + '\"' +
                '}';
    }
}
