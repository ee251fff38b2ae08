package app.core;

/** Raw resource ids (R.raw): each constant is {@code static final int name = R.raw.file_name;}. */
public final class RawIds {
    /**
     * This name differs from the raw file's name, sart_alarm.
     */
    public static final int sartAlarm = R.raw.sart_alarm;
}
