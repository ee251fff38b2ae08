package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ImageFileReader {
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Holds the converted flags; stays 3 until a file with a matching version is loaded.
     */
    private int flags = 3;
    private String title;
    /**
     * Top-level section with no parent; the file's top-level sections become its children.
     */
    private LegendSection root = new LegendSection(this, null);

    public ImageFileReader() {
    }

    // Shifts the stored flag bits 1..8 down by one position.
    private int convertFlags(int value) {
        // Bit 0 is dropped and bits above bit 8 are ignored; for example 0x0006 (bits 1 and 2)
        // becomes 3.
        int result = 0;
        if((value & 2) != 0) {
            result = 0 | 1;
        }

        if((value & 4) != 0) {
            result |= 2;
        }

        if((value & 8) != 0) {
            result |= 4;
        }

        if((value & 16) != 0) {
            result |= 8;
        }

        if((value & 32) != 0) {
            result |= 16;
        }

        if((value & 64) != 0) {
            result |= 32;
        }

        if((value & 128) != 0) {
            result |= 64;
        }

        if((value & 256) != 0) {
            result |= 128;
        }

        return result;
    }

    public Bitmap getBitmap(int index) {
        return this.bitmaps.get(index);
    }

    public LegendSection getRoot() {
        return this.root;
    }

    public boolean load(StorageFile chartFile) throws IOException {
        boolean result = false;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(chartFile.file);
            FileChannel fileChannel = fis.getChannel();
            ByteBuffer byteBuffer = GeoUtils.readBuffer(fileChannel, 20);
            if(!GeoUtils.checkSignature("LegendFileHeader", byteBuffer)) {
                return false;
            } else {
                int version = byteBuffer.getInt();
                DbVersion fileVersion = new DbVersion(version);
                boolean isCorrectVersion = fileVersion.equals(DbVersion.of(1, 0, 0, 0));
                if(isCorrectVersion) {
                    byteBuffer = GeoUtils.readBuffer(fileChannel, 2);
                    // The mask reads the short as unsigned, so 0xFFFF becomes 65535 rather than
                    // -1.
                    int flags = byteBuffer.getShort() & '\uffff';
                    this.flags = this.convertFlags(flags);
                    this.title = ChannelReader.readString(fileChannel);
                    int bitmapsCount = ChannelReader.readInt(fileChannel);

                    for(int i = 0; i < bitmapsCount; ++i) {
                        // The record length is stored 2 bytes into each image record;
                        // rewind so the decoder reads the record from its start.
                        long position = fileChannel.position();
                        fileChannel.position(position + 2L);
                        long length = (long)ChannelReader.readInt(fileChannel);
                        fileChannel.position(position);
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        // Jumping to the record start plus its stored length places the next
                        // record correctly however far the decoder read.
                        fileChannel.position(position + length);
                        this.bitmaps.add(bitmap);
                    }

                    int childrenCount = ChannelReader.readInt(fileChannel);

                    for(int i = 0; i < childrenCount; ++i) {
                        LegendSection child = this.root.addChild();
                        child.read(fis);
                    }
                }

                result = isCorrectVersion;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.bitmaps.clear();
            this.root.clearChildren();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return result;
    }
}
