/*
 * Derives one UUID per installation, kept in a static field and a private preferences file, then
 * compresses it into a short hardware code of two four-character groups joined by a dash. Only the
 * constructor sets the UUID, so it must run before buildShortId; getDeviceId2 keeps one instance
 * for that. buildShortId folds each 64-bit half of the UUID down to 18 and 19 bits and packs them
 * with fixed marker bits into two 20-bit ints. encodeChunks then maps each 5-bit group to one
 * character of a 32-character alphabet.
 */
package app.actcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;

public class DeviceId {

    private static DeviceId instance;
    /**
     * Shared by all instances; the first constructor call in the process sets it, and later calls
     * reuse it.
     */
    protected static UUID deviceUuid;

    /**
     * Tries these sources in order: the stored preference; a name-based UUID of ANDROID_ID, unless
     * it is null or the one excluded value; the telephony device id; and finally a random UUID.
     * Any telephony exception counts as no id. The result is written back with commit, so the same
     * code comes back after restarts.
     */
    public DeviceId(Context context) {
        if (deviceUuid == null) {
            synchronized (DeviceId.class) {
                if (deviceUuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                    String id = prefs.getString("device_id", null);

                    if (id != null) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        String imei;

                        try {
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                imei = null;
                                try {
                                    final String deviceId = ((TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
                                    imei = deviceId;
                                } catch (Exception ex) {}

                                deviceUuid = imei != null
                                        ? UUID.nameUUIDFromBytes(imei.getBytes("utf8"))
                                        : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        // Write the value out to the prefs file
                        prefs.edit().putString("device_id", deviceUuid.toString()).commit();

                    }
                }
            }
        }
    }

    /**
     * Emits four characters per int from its low 20 bits, lowest 5 bits first, with "-" between
     * ints; higher bits are ignored. Example: 33 has groups 1, 1, 0, 0, giving key[1], key[1],
     * key[0], key[0].
     */
    private String encodeChunks(int [] ints, int chunks) {

        String iOne = "";
        char[] key = "9BSFU8TGARVZQ2PHDW4MX7N3CE5LKYJ6".toCharArray();
        int mask = (1 << 5) - 1;

        for (int i = 0; i < chunks; i++) {

            if (i > 0) {
                iOne += "-";
            }

            iOne += key[(ints[i] & (mask << (0 * 5))) >> 0];
            iOne += key[(ints[i] & (mask << (1 * 5))) >> 5];
            iOne += key[(ints[i] & (mask << (2 * 5))) >> 10];
            iOne += key[(ints[i] & (mask << (3 * 5))) >> 15];

        }

        return iOne;
    }

    // XORs the ints at byte offsets 0 and 1 of the buffer
    private int foldBits(ByteBuffer buffer) {
        int ret = 0;

        for (int index = 0; index < 2; ++index) {
            ret ^= buffer.getInt(index);
        }

        return ret;
    }

    public static String getDeviceId2(Context context) {
        if (instance==null)
            instance = new DeviceId(context);

        return instance.buildShortId();
    }

    public String buildShortId() {
        ByteBuffer bb = ByteBuffer.wrap(new byte[Long.SIZE / 8]);
        bb.putLong(deviceUuid.getMostSignificantBits());

        int i = foldBits(bb);
        // Folds bits 18-31 onto bits 0-13 and keeps 18 bits; because >> is arithmetic, a set bit
        // 31 also flips bits 14-17.
        i = (i ^ (i & ((int) -1 >>> (Integer.SIZE - 14) << 18)) >> 18) & ((int) -1 >>> (Integer.SIZE - 18));

        bb = ByteBuffer.wrap(new byte[Long.SIZE / 8]);
        bb.putLong(deviceUuid.getLeastSignificantBits());
        int seventeenSevenBits = foldBits(bb);
        // Same fold for the low half: bits 19-31 go onto bits 0-12, and the result is kept to 19
        // bits.
        seventeenSevenBits = (seventeenSevenBits ^ (seventeenSevenBits & ((int) -1 >>> (Integer.SIZE - 20) << 19)) >> 19) & ((int) -1 >>> (Integer.SIZE - 19));

        short a = (short) (i & 0xffff);

        byte aOne = (byte) (((i & 0x30000) >> 16) | ((seventeenSevenBits & 0x70000) >> 14));
        // First 20-bit group: bits 8-19 hold i's bits 0-11, bits 3-7 hold the five bits packed in
        // aOne, bits 0-1 are set and bit 2 is clear.
        int aTwo = (a & 0xfff) << 8 | aOne << 3 | 0x3;

        short b = (short) (seventeenSevenBits & 0xffff);
        int cOne = a & 0xf000;
        // Second group: the 16 bits of b sit above i's bits 12-15. Any sign-extended bits above
        // bit 19 are dropped by encodeChunks.
        int bOne = b << 4 | ((cOne & 0xf000) >> 12);

        int deviceId[] = {aTwo, bOne};

        return this.encodeChunks(deviceId, 2);
    }
}
