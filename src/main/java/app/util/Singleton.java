package app.util;

/**
 * The instance is created when the class loads, so getInstance always returns the same object
 * without locking.
 */
public class Singleton implements Handle {

    /**
     * Hold our instance
     */
    private static final Singleton instance = new Singleton();

    /**
     * Return instance of Singleton
     *
     * @return Single shared instance
     */
    public static Handle getInstance() {
        return instance;
    }

    /**
     * Prevent creating instances of this class;
     */
    private Singleton() {
    }
}
