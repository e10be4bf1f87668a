/*
 * Wraps a byte array as an immutable value that is compared, hashed and printed by its contents.
 * The public constructor and fromHex copy their input, and toByteArray hands out a clone, so no
 * caller ever holds the internal array. plus, concat and slice build new instances through the
 * private constructor from arrays made inside this class. Hex conversion in both directions goes
 * through ByteUtils, and iteration yields boxed bytes without allowing removal.
 */
package app.cache.notify;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.collections.ArraysKt;

public final class ByteString implements Serializable, Iterable<Byte> {
  public static final Companion Companion = new Companion();
  public static final ByteString EMPTY = new ByteString();
  private final byte[] data;

  /**
   * With copy false the given array is stored as is, so this path only receives arrays that no
   * caller keeps.
   */
  private ByteString(boolean copy, byte... bytes) {
    this.data = copy ? (byte[]) bytes.clone() : bytes;
  }

  public ByteString(byte... bytes) {
    this(true, Arrays.copyOf(bytes, bytes.length));
  }

  public static final void copyInto(ByteString src, int srcPos, byte[] dest, int destPos, int length) {
    Companion.copyInto(src, srcPos, dest, destPos, length);
  }

  public static final ByteString fromHex(String hexString) {
    return Companion.fromHexString(hexString);
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Equality is by content, so two instances built from the same bytes are equal and share a
    // hash code.
    if (obj == null || (!ByteString.class.equals(obj.getClass()))) {
      return false;
    }
    return Arrays.equals(this.data, ((ByteString) obj).data);
  }

  public int hashCode() {
    return Arrays.hashCode(this.data);
  }

  public Iterator<Byte> iterator() {
    return new ByteIterator();
  }

  /**
   * An empty argument returns this same instance; otherwise the argument is appended after the
   * current bytes, e.g. {1, 2} plus {3} gives {1, 2, 3}.
   */
  public final ByteString plus(byte... bytes) {
    if (bytes.length == 0) {
      return this;
    }
    byte[] current = this.data;
    int length = current.length + bytes.length;
    byte[] combined = new byte[length];
    System.arraycopy(current, 0, combined, 0, current.length);
    System.arraycopy(bytes, 0, combined, this.data.length, bytes.length);
    return new ByteString(false, Arrays.copyOf(combined, length));
  }

  /**
   * An empty receiver returns other itself; otherwise other's bytes go through plus, which returns
   * this when other is empty.
   */
  public final ByteString concat(ByteString other) {
    if (this.data.length == 0) {
      return other;
    }
    byte[] otherData = other.data;
    return plus(Arrays.copyOf(otherData, otherData.length));
  }

  public final byte getByte(int index) {
    return this.data[index];
  }

  /**
   * fromIndex is inclusive and toIndex exclusive, e.g. slice(1, 3) of {5, 6, 7, 8} gives {6, 7};
   * an out-of-range index is rethrown as ArrayIndexOutOfBoundsException with the original message.
   */
  public final ByteString slice(int fromIndex, int toIndex) {
    try {
      byte[] sliced = ArraysKt.copyOfRange(this.data, fromIndex, toIndex);
      return new ByteString(false, Arrays.copyOf(sliced, sliced.length));
    } catch (IndexOutOfBoundsException e) {
      throw new ArrayIndexOutOfBoundsException(e.getMessage());
    }
  }

  public final byte[] toByteArray() {
    return (byte[]) this.data.clone();
  }

  public final int size() {
    return this.data.length;
  }

  public String toString() {
    return toHexString();
  }

  public final String toHexString() {
    byte[] bytes = this.data;
    return ByteUtils.toHexString(Arrays.copyOf(bytes, bytes.length));
  }

  public static final class Companion {
    private Companion() {
    }

    /**
     * Reads the internal array directly, skipping the clone that toByteArray makes; bounds errors
     * come from System.arraycopy.
     */
    public final void copyInto(ByteString src, int srcPos, byte[] dest, int destPos, int length) {
      System.arraycopy(src.data, srcPos, dest, destPos, length);
    }

    public final ByteString fromHexString(String hexString) {
      byte[] hexToBytes = ByteUtils.hexToBytes(hexString);
      return new ByteString(Arrays.copyOf(hexToBytes, hexToBytes.length));
    }
  }

  private final class ByteIterator implements Iterator<Byte> {
    /**
     * Position of the next byte to return; it starts at 0 and only moves forward.
     */
    private int index;

    public ByteIterator() {
    }

    @Override // java.util.Iterator
    public Byte next() {
      if (hasNext()) {
        byte[] data = ByteString.this.data;
        int i = this.index;
        byte b = data[i];
        this.index = i + 1;
        return Byte.valueOf(b);
      }
      throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
      return this.index < ByteString.this.data.length;
    }

    @Override // java.util.Iterator
    public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
  }
}
