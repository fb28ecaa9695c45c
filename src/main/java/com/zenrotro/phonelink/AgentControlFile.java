/*
 * Serializes the control Value as a magic int, a boolean and a modified-UTF-8 string, and parses
 * it back with size and trailing-byte checks. write fills a synced sibling ".next" file and then
 * renames it atomically over the target, so the target holds either the old or the new record.
 * read rejects any file that doesn't match this layout exactly.
 */
package com.zenrotro.phonelink;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class AgentControlFile {
    static final int MAGIC = 1497645873;
    static final int MAX_BYTES = 16_000;

    static final class Value {
        final boolean enabled;
        final String code;
        Value(boolean enabled, String code) { this.enabled = enabled; this.code = code; }
    }

    static Value read(File file) throws IOException {
        // Size is checked before the file is opened, so a file over MAX_BYTES is refused without
        // being read.
        if (!file.isFile() || file.length() > MAX_BYTES) throw new IOException("CONTROL_FILE_INVALID");
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            if (input.readInt() != MAGIC) throw new IOException("CONTROL_FILE_INVALID");
            boolean enabled = input.readBoolean();
            String code = input.readUTF();
            // read and write both cap the code at 6,000 chars. Any byte left after the string also
            // marks the file invalid.
            if (code.length() > 6_000 || input.read() != -1) throw new IOException("CONTROL_FILE_INVALID");
            return new Value(enabled, code);
        }
    }

    /**
     * The method is synchronized on the class, so two writers can't fill the same .next temp file
     * at once.
     */
    static synchronized void write(File file, boolean enabled, String code) throws IOException {
        if (code == null || code.length() > 6_000) throw new IOException("CONTROL_FILE_INVALID");
        File temp = new File(file.getParentFile(), file.getName() + ".next");
        try (FileOutputStream stream = new FileOutputStream(temp); DataOutputStream out = new DataOutputStream(stream)) {
            out.writeInt(MAGIC); out.writeBoolean(enabled); out.writeUTF(code);
            out.flush(); stream.getFD().sync();
        } catch (Throwable error) {
            // A failed write deletes the partial temp file before rethrowing, which leaves the old
            // file untouched.
            if (temp.exists()) temp.delete();
            throw error;
        }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file no longer exists, so this cleanup only runs
            // when the move failed.
            if (temp.exists()) temp.delete();
        }
    }
}
