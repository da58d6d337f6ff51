/*
 * Builds the one-entry archives the scanner tests unpack. Zips go through zip4j, optionally
 * AES-encrypted, and 7z files through Commons Compress. Tar streams are written into a stream the
 * caller supplies, such as a compressor's. A RAR 4 file is assembled block by block. Every entry
 * is stamped with ENTRY_TIME so tests can check that unpacking keeps entry times, and the
 * file-writing helpers return the path they wrote.
 */
package com.lansarex.core.scan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.zip.CRC32;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/** Writes the small archives that the scanner tests read. */
final class Archives {
    private Archives() {}

    /** 2020-05-06 07:08:10 local time, the entry time of every archive written here. */
    static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2020, 5, 6, 7, 8, 10);
    /**
     * Converted in the system's default zone, the same zone in which the tests read back file
     * times on that machine.
     */
    static final long ENTRY_MILLIS = ENTRY_TIME.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Adds an entry to a zip through zip4j, AES-encrypted when a password is given. */
    static Path zip(Path file, char[] password, String name, byte[] data) throws IOException {
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(name);
        parameters.setLastModifiedFileTime(ENTRY_MILLIS);
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
        }
        // An existing file is opened and the entry added to it, which lets a test put a second
        // entry into the same zip.
        try (ZipFile zip = new ZipFile(file.toFile(), password)) {
            zip.addStream(new ByteArrayInputStream(data), parameters);
        }
        return file;
    }

    /** Writes a one-entry tar into a stream, such as a compressor's. */
    static void tar(OutputStream raw, String name, byte[] data) throws IOException {
        // Closing the tar stream also finishes the stream it wraps; the callers' own try blocks
        // then close that stream again.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(raw)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(data.length);
            entry.setModTime(ENTRY_MILLIS);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
    }

    static Path sevenZ(Path file, String name, byte[] data) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(file.toFile())) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName(name);
            entry.setLastModifiedDate(new Date(ENTRY_MILLIS));
            out.putArchiveEntry(entry);
            out.write(data);
            out.closeArchiveEntry();
        }
        return file;
    }

    /** A RAR 4 archive holding one stored (method 0x30) entry. */
    static Path rar(Path file, String name, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        rarHeader(out, 0x73, 0, new byte[6]);
        byte[] nameBytes = bytes(name);
        CRC32 crc = new CRC32();
        crc.update(data);
        LocalDateTime t = ENTRY_TIME;
        // Packs the time in DOS form: 2020-05-06 07:08:10 becomes year 40 after 1980, month 5, day
        // 6, hour 7, minute 8 and 5 two-second units, so odd seconds cannot be kept.
        int dosTime = (t.getYear() - 1980) << 25 | t.getMonthValue() << 21 | t.getDayOfMonth() << 16
                | t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() / 2;
        // Twenty-five fixed bytes plus the name, little-endian: the data length twice, a byte 2,
        // the data's CRC32, the DOS time, a byte 20, the 0x30 method, the name length and the 0x20
        // attribute.
        ByteBuffer fields = ByteBuffer.allocate(25 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                .putInt(dosTime).put((byte) 20).put((byte) 0x30).putShort((short) nameBytes.length)
                .putInt(0x20).put(nameBytes);
        // The entry's block is followed directly by its stored bytes, then by a last block with no
        // fields.
        rarHeader(out, 0x74, 0x8000, fields.array());
        out.write(data);
        rarHeader(out, 0x7B, 0x4000, new byte[0]);
        return Files.write(file, out.toByteArray());
    }

    /** A block: CRC (low 16 bits of the CRC32 of the rest), type, flags, size, then its fields. */
    private static void rarHeader(ByteArrayOutputStream out, int type, int flags, byte[] fields) {
        // The size field counts the two CRC bytes as well, so an empty block has size 7 and the
        // six-byte first block has size 13.
        ByteBuffer header = ByteBuffer.allocate(5 + fields.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        CRC32 crc = new CRC32();
        crc.update(header.array());
        // Only the low 16 bits of the CRC are written, low byte first, ahead of the bytes they
        // cover.
        out.write((int) crc.getValue() & 0xFF);
        out.write((int) (crc.getValue() >> 8) & 0xFF);
        out.writeBytes(header.array());
    }

    /** Copies a test resource of this package into a folder. */
    static Path resource(String name, Path folder) throws IOException {
        // The name is resolved relative to this class's package, and Files.copy without options
        // fails if the target already exists.
        try (var in = Archives.class.getResourceAsStream(name)) {
            Path target = folder.resolve(name);
            Files.copy(in, target);
            return target;
        }
    }
}
