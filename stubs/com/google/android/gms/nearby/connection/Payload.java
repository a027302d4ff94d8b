/* Stand-in for Google Play services Nearby Connections (play-services-nearby is not served): see InProcessConnections. */
package com.google.android.gms.nearby.connection;

import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

public final class Payload {
    /**
     * Only BYTES and FILE exist in this stub, while Nearby Connections' Payload.Type also has
     * STREAM, and no stream factory is offered here.
     */
    public static final class Type {
        public static final int BYTES = 1;
        public static final int FILE = 2;

        private Type() {
        }
    }

    public static final class File {
        private final java.io.File file;

        File(java.io.File file) {
            this.file = file;
        }

        public java.io.File asJavaFile() {
            return file;
        }
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    Payload(long id, byte[] bytes, java.io.File file) {
        this.id = id;
        this.type = bytes != null ? Type.BYTES : Type.FILE;
        this.bytes = bytes;
        this.file = file != null ? new File(file) : null;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(NEXT_ID.getAndIncrement(), bytes.clone(), null);
    }

    public static Payload fromFile(java.io.File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Payload(NEXT_ID.getAndIncrement(), null, file);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }

    /** Bytes the transfer carries: the array's length or the file's length. */
    long size() {
        return bytes != null ? bytes.length : file.asJavaFile().length();
    }

    @Override
    public String toString() {
        return "Payload{id=" + id + ", type=" + type + "}";
    }
}
