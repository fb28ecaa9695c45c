/*
 * Classifies a byte array as a still JPEG, PNG or WebP by its signature, and rejects animated or
 * structurally broken images with an Invalid reason. PNG and WebP are checked by walking their
 * chunk lists with the big- and little-endian 32-bit readers and the ASCII tag matcher. JPEG is
 * accepted on its first three bytes alone.
 */
package com.zenrotro.phonelink;

final class AgentImageFormat {
    static final class Invalid extends Exception {
        final String reason;
        Invalid(String reason) { super(reason); this.reason = reason; }
    }

    /**
     * Compares each char of ascii with the raw byte read as 0 to 255. It returns false, without
     * throwing, when the tag would run past the array.
     */
    static boolean at(byte[] bytes, int offset, String ascii) {
        if (offset < 0 || offset + ascii.length() > bytes.length) return false;
        for (int i = 0; i < ascii.length(); i++) if ((bytes[offset + i] & 0xFF) != ascii.charAt(i)) return false;
        return true;
    }

    /**
     * Masking with 0xFFL stops sign extension, so the result is unsigned, from 0 to 4,294,967,295.
     */
    static long le32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }

    static long be32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) << 24 | (bytes[offset + 1] & 0xFFL) << 16
                | (bytes[offset + 2] & 0xFFL) << 8 | (bytes[offset + 3] & 0xFFL);
    }

    static String requireStatic(byte[] bytes) throws Invalid {
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF) return "JPEG";
        if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && at(bytes, 1, "PNG\r\n\u001a\n")) {
            // Walk the chunks up to IEND; any acTL chunk marks an animated PNG.
            int offset = 8; boolean sawFirstHeader = false, sawTerminator = false;
            while (offset + 12 <= bytes.length) {
                long length = be32(bytes, offset);
                // Each chunk holds a 4-byte length, a 4-byte type, the data and a 4-byte CRC,
                // hence the 12. The comparison is done in long, so a huge length can't overflow.
                // Example: at offset 8 in a 33-byte file, a 13-byte IHDR fits exactly, because 13
                // <= 33 - 8 - 12.
                if (length > (long) bytes.length - offset - 12) throw new Invalid("TRUNCATED");
                int type = offset + 4;
                if (at(bytes, type, "acTL")) throw new Invalid("ANIMATED");
                if (at(bytes, type, "IHDR")) {
                    if (length != 13L) throw new Invalid("TRUNCATED");
                    sawFirstHeader = true;
                }
                if (at(bytes, type, "IEND")) { sawTerminator = true; break; }
                // The cast can't overflow, because the length was bounded by the array size just
                // above.
                offset += (int) length + 12;
            }
            // A PNG with no IHDR, or one that runs out of bytes before IEND, counts as truncated.
            if (!sawFirstHeader || !sawTerminator) throw new Invalid("TRUNCATED");
            return "PNG";
        }
        if (bytes.length >= 12 && at(bytes, 0, "RIFF") && at(bytes, 8, "WEBP")) {
            long declared = le32(bytes, 4);
            // The RIFF size counts everything after the first 8 bytes, including the WEBP tag, so
            // it must be at least 4 and must fit in the array.
            if (declared < 4L || declared > (long) bytes.length - 8L) throw new Invalid("TRUNCATED");
            int end = (int) declared + 8, offset = 12; boolean image = false;
            while (offset + 8 <= end) {
                long length = le32(bytes, offset + 4);
                if (length > (long) end - offset - 8) throw new Invalid("TRUNCATED");
                if (at(bytes, offset, "ANIM") || at(bytes, offset, "ANMF")) throw new Invalid("ANIMATED");
                if (at(bytes, offset, "VP8X")) {
                    if (length < 10) throw new Invalid("TRUNCATED");
                    // Bit 0x02 of the first VP8X flags byte is WebP's animation flag.
                    if ((bytes[offset + 8] & 0x02) != 0) throw new Invalid("ANIMATED");
                }
                if (at(bytes, offset, "VP8 ") || at(bytes, offset, "VP8L")) image = true;
                // RIFF chunks are padded to an even size, so an odd length skips one extra byte.
                // Example: a VP8L chunk of length 5 at offset 12 moves offset to 12 + 8 + 5 + 1 =
                // 26.
                offset += 8 + (int) length + ((int) length & 1);
            }
            // The chunks must end exactly at the declared size and must include a VP8 or VP8L
            // bitstream chunk.
            if (!image || offset != end) throw new Invalid("TRUNCATED");
            return "WEBP";
        }
        throw new Invalid("UNSUPPORTED_FORMAT");
    }
}
