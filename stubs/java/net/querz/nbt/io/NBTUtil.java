// Stand-in for Querz NBT's NBTUtil: a gzipped NBT file whose root is a compound of string tags.
package net.querz.nbt.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.querz.nbt.tag.CompoundTag;

public final class NBTUtil {
    private static final int END = 0;
    private static final int STRING = 8;
    private static final int COMPOUND = 10;

    /**
     * Only the compound's string entries are written, under an empty root name; Querz NBT writes
     * every tag type a compound holds.
     */
    public static void write(CompoundTag tag, String file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            for (Map.Entry<String, String> entry : tag.strings().entrySet()) {
                out.writeByte(STRING);
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
            out.writeByte(END);
        }
    }

    public static NamedTag read(String file) throws IOException {
        // The file must be gzipped here; Querz NBT's read(String) detects whether the file is
        // compressed and also reads uncompressed NBT.
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            if (in.readByte() != COMPOUND) {
                throw new IOException("The root of " + file + " is not a compound tag");
            }
            // The root name is read and dropped; Querz NBT keeps it as the name of the returned
            // NamedTag.
            in.readUTF();
            CompoundTag tag = new CompoundTag();
            for (int type = in.readByte(); type != END; type = in.readByte()) {
                // Any tag type other than string ends the read with an IOException, whereas Querz
                // NBT reads every standard tag type.
                if (type != STRING) {
                    throw new IOException("Only string tags are read, found type " + type);
                }
                tag.putString(in.readUTF(), in.readUTF());
            }
            return new NamedTag(tag);
        }
    }
}
