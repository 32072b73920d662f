/*
 * Replaces NativeMemoryChunk's native calls under Robolectric with byte arrays kept in a map
 * sorted by base address. nativeAllocate hands out ever-increasing addresses. Every other call
 * finds the chunk holding an address with floorEntry, the greatest base not above it, and
 * subtracts that base to get an array index. All methods share the static map and counter and are
 * synchronized on the class.
 */
package com.velvoto.estel;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * Host stand-in for Fresco's native memory (NativeMemoryChunk's natives in libimagepipeline, which
 * is Android-only and cannot load on the JVM): chunks are byte arrays kept in Java memory, and an
 * address is a chunk's base plus an offset into it. Every Robolectric run uses it
 * (src/test/resources/robolectric.properties).
 */
@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class ShadowNativeMemoryChunk {
    private static final TreeMap<Long, byte[]> chunks = new TreeMap<>();
    /**
     * Next base address to hand out; because it starts above 0, no chunk ever has address 0.
     */
    private static long next = 4096;

    /** The native library is not loaded: this class stands in for it. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        long address = next;
        // An 8-byte gap follows each chunk, so an address just past a chunk's end still maps back
        // to that chunk through floorEntry, not to the next one. Example: nativeAllocate(100) with
        // next at 4096 returns 4096 and moves next to 4204.
        next += size + 8;
        chunks.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static synchronized void nativeFree(long address) {
        // Freed addresses are never handed out again, because next only grows.
        chunks.remove(address);
    }

    @Implementation
    protected static synchronized void nativeCopyToByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunks.floorEntry(address);
        // The index is the address minus the chunk's base: address 4150 in the chunk at 4096
        // copies from index 54.
        System.arraycopy(chunk.getValue(), (int) (address - chunk.getKey()), array, offset, count);
    }

    @Implementation
    protected static synchronized void nativeCopyFromByteArray(long address, byte[] array, int offset, int count) {
        Map.Entry<Long, byte[]> chunk = chunks.floorEntry(address);
        System.arraycopy(array, offset, chunk.getValue(), (int) (address - chunk.getKey()), count);
    }

    @Implementation
    protected static synchronized void nativeMemcpy(long toPtr, long fromPtr, int count) {
        Map.Entry<Long, byte[]> from = chunks.floorEntry(fromPtr);
        Map.Entry<Long, byte[]> to = chunks.floorEntry(toPtr);
        // Each address is resolved on its own, so source and target may lie in different chunks.
        // When both are in one chunk, System.arraycopy copies as if through a temporary array, so
        // overlapping ranges come out right.
        System.arraycopy(from.getValue(), (int) (fromPtr - from.getKey()), to.getValue(), (int) (toPtr - to.getKey()), count);
    }

    @Implementation
    protected static synchronized byte nativeReadByte(long fromPtr) {
        Map.Entry<Long, byte[]> chunk = chunks.floorEntry(fromPtr);
        // Same base subtraction as the copies: byte 4100 of the chunk at 4096 is index 4.
        return chunk.getValue()[(int) (fromPtr - chunk.getKey())];
    }
}
