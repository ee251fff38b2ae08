/*
 * An abstract base for devices, holding an enabled flag, a name, an optional image and a fixed
 * type plus subtype. A new device starts disabled, with an empty name and a null image.
 */
package app.instrument;

import android.graphics.Bitmap;

public abstract class Device {
    protected boolean enabled;

    protected String name;

    private Bitmap image;

    /**
     * Final. InstrumentStore saves this value and branches on it, and only type 0 has extra saved
     * fields.
     */
    private final int type;

    private int subType;

    public Device(int type, int subType) {
        this.enabled = false;
        this.name = "";
        this.type = type;
        this.subType = subType;
    }

    /**
     * Returns whether this instrument is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }


    public Bitmap getImage() {
        return image;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

}
