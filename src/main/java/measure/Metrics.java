/*
 * Declares a read-only contract of two double and two int accessors.
 */
package measure;

public interface Metrics {

    public double getRatio();

    public double getScale();

    public int getCount();

    public int getIndex();

}
