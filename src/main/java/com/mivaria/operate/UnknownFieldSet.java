/*
 * Stores protobuf fields by raw tag in two parallel growable arrays, tags and values, where count
 * marks how many slots are in use. mergeFrom and mergeField read fields from a CodedInputStream,
 * and addVarint and addLengthDelimited append fields directly. writeTo and getSerializedSize walk
 * the same slots to write or measure them, and nested groups are held as child sets. Every change
 * first requires the set to be mutable. The type in each slot follows its tag's wire type: Long
 * for varint and fixed64, Integer for fixed32, ByteString for length-delimited, and
 * UnknownFieldSet for groups.
 */
package com.mivaria.operate;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.Arrays;

public final class UnknownFieldSet {
    /**
     * Number of used slots, which is also the index where storeField writes next; array slots past
     * it are spare capacity.
     */
    public int count;

    public int[] tags;
    public Object[] values;

    /**
     * -1 means the size has not been computed yet; once it is set, getSerializedSize returns it
     * without counting again.
     */
    public int memoizedSize = -1;

    public boolean mutable;

    public static final int DEFAULT_CAPACITY = 8;

    /**
     * Shared empty instance with zero-length arrays and mutable set to false, so any add or merge
     * on it throws UnsupportedOperationException.
     */
    public static final UnknownFieldSet EMPTY;
    static {
        EMPTY = new UnknownFieldSet(
                0, new int[0], new Object[0], false /* not mutable */);
    }

    public static UnknownFieldSet getDefaultInstance() {
        return EMPTY;
    }

    public static UnknownFieldSet newInstance() {
        return new UnknownFieldSet();
    }

    public static UnknownFieldSet concat(UnknownFieldSet left, UnknownFieldSet right) {
        // The result has exactly left.count + right.count slots, with left's fields first. copyOf
        // truncates or zero-pads left's arrays to that length, so a left set with 2 fields in
        // capacity 8 plus a right set with 3 fields gives arrays of length 5. Value objects are
        // shared with the inputs, and neither input changes.
        int mergedCount = left.count + right.count;
        int[] mergedTags = Arrays.copyOf(left.tags, mergedCount);
        System.arraycopy(right.tags, 0, mergedTags, left.count, right.count);

        Object[] mergedValues = Arrays.copyOf(left.values, mergedCount);
        System.arraycopy(right.values, 0, mergedValues, left.count, right.count);

        // The result is mutable even when both inputs are not, and its next storeField first grows
        // the full arrays.
        return new UnknownFieldSet(mergedCount, mergedTags, mergedValues, true /* mutable */);
    }

    public UnknownFieldSet() {
        this(0, new int[DEFAULT_CAPACITY], new Object[DEFAULT_CAPACITY], true /* mutable */);
    }

    public UnknownFieldSet(int count, int[] tags, Object[] values, boolean mutable) {
        this.count = count;
        this.tags = tags;
        this.values = values;
        this.mutable = mutable;
    }

    public void makeImmutable() {
        mutable = false;
    }

    public void checkMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }

    public void writeTo(CodedOutputStream output) throws IOException {
        for (int i = 0; i < count; i++) {
            int tag = tags[i];
            // WireFormat splits the tag into the field number, stored above the low three bits,
            // and the wire type, stored in those three bits.
            int fieldNumber = WireFormat.getTagFieldNumber(tag);

            // Fields are written in stored order with their own numbers. A value whose Java type
            // does not match its wire type fails the cast with ClassCastException.
            switch (WireFormat.getTagWireType(tag)) {
                case WireFormat.WIRETYPE_VARINT:
                    output.writeUInt64(fieldNumber, (Long) values[i]);
                    break;
                case WireFormat.WIRETYPE_FIXED32:
                    output.writeFixed32(fieldNumber, (Integer) values[i]);
                    break;
                case WireFormat.WIRETYPE_FIXED64:
                    output.writeFixed64(fieldNumber, (Long) values[i]);
                    break;
                case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                    output.writeBytes(fieldNumber, (ByteString) values[i]);
                    break;
                case WireFormat.WIRETYPE_START_GROUP:
                    output.writeTag(fieldNumber, WireFormat.WIRETYPE_START_GROUP);
                    ((UnknownFieldSet) values[i]).writeTo(output);
                    output.writeTag(fieldNumber, WireFormat.WIRETYPE_END_GROUP);
                    break;
                default:
                    // Should be a legal wire type, but not handled.
                    throw new InvalidProtocolBufferException("Protocol message tag had invalid wire type.");
            }
        }
    }

    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        for (int i = 0; i < count; i++) {
            int tag = tags[i];
            int fieldNumber = WireFormat.getTagFieldNumber(tag);

            switch (WireFormat.getTagWireType(tag)) {
                case WireFormat.WIRETYPE_VARINT:
                    // Each case measures what the matching case in writeTo emits, so the sum
                    // equals the number of bytes writeTo produces.
                    size += CodedOutputStream.computeUInt64Size(fieldNumber, (Long) values[i]);
                    break;
                case WireFormat.WIRETYPE_FIXED32:
                    size += CodedOutputStream.computeFixed32Size(fieldNumber, (Integer) values[i]);
                    break;
                case WireFormat.WIRETYPE_FIXED64:
                    size += CodedOutputStream.computeFixed64Size(fieldNumber, (Long) values[i]);
                    break;
                case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                    size += CodedOutputStream.computeBytesSize(fieldNumber, (ByteString) values[i]);
                    break;
                case WireFormat.WIRETYPE_START_GROUP:
                    // The computeTagSize(fieldNumber) term is counted twice, once for each of the
                    // start and end markers that writeTo emits.
                    size += CodedOutputStream.computeTagSize(fieldNumber) * 2 + ((UnknownFieldSet) values[i]).getSerializedSize();
                    break;
                default:
                    // Should be a legal wire type, but not handled.
                    throw new IllegalStateException(new InvalidProtocolBufferException("Protocol message tag had invalid wire type."));
            }
        }

        memoizedSize = size;

        return size;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        if (!(that instanceof UnknownFieldSet)) {
            return false;
        }

        UnknownFieldSet other = (UnknownFieldSet) that;
        // Only the first count slots are compared, so sets with the same fields but different
        // spare capacity are equal. deepEquals compares nested sets through this equals and
        // compares ByteString values by content.
        if (count == other.count && Arrays.equals(Arrays.copyOf(tags, count), Arrays.copyOf(other.tags, count))
                && Arrays.deepEquals(Arrays.copyOf(values, count), Arrays.copyOf(other.values, count))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The hash covers the same first count slots as equals, which keeps the two consistent.
        int hash = 17;
        hash = 31 * hash + count;
        hash = 31 * hash + Arrays.hashCode(Arrays.copyOf(tags, count));
        hash = 31 * hash + Arrays.deepHashCode(Arrays.copyOf(values, count));
        return hash;
    }

    public final void printWithIndent(StringBuilder buffer, int level) {
        for (int i = 0; i < count; i++) {
            int tag = tags[i];
            int fieldNumber = WireFormat.getTagFieldNumber(tag);
            for (int j = 0; j < level; j++) {
                buffer.append(' ');
            }
            // Each field prints as its number and the value's toString, indented by level spaces;
            // a nested group is appended through its toString, not through printWithIndent.
            buffer.append(fieldNumber).append(": ").append(values[i]).append('\n');
        }
    }

    public boolean mergeField(int tag, CodedInputStream input) throws IOException {
        // checkMutable runs before anything is read, so an immutable set throws without consuming
        // input. The caller has already read the tag, and false is returned only for an end-group
        // tag, which stores nothing.
        checkMutable();
        int fieldNumber = WireFormat.getTagFieldNumber(tag);
        switch (WireFormat.getTagWireType(tag)) {
            case WireFormat.WIRETYPE_VARINT:
                storeField(tag, Long.valueOf(input.readUInt64()));
                return true;
            case WireFormat.WIRETYPE_FIXED64:
                storeField(tag, Long.valueOf(input.readFixed64()));
                return true;
            case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                storeField(tag, input.readBytes());
                return true;
            case WireFormat.WIRETYPE_START_GROUP: {
                // The child set reads the group's fields recursively up to its own end-group tag,
                // and the whole child is then stored as one value under the start-group tag.
                UnknownFieldSet subField = new UnknownFieldSet();
                subField.mergeFrom(input);
                // After the nested set stops at its end-group tag, the end-group tag rebuilt from
                // the same fieldNumber is passed to input.checkLastTagWas.
                input.checkLastTagWas(fieldNumber << 3 | WireFormat.WIRETYPE_END_GROUP);
                storeField(tag, subField);
                return true;
            }
            case WireFormat.WIRETYPE_END_GROUP:
                return false;
            case WireFormat.WIRETYPE_FIXED32:
                storeField(tag, Integer.valueOf(input.readFixed32()));
                return true;
            default:
                throw new InvalidProtocolBufferException("Protocol message tag had invalid wire type.");
        }
    }

    public UnknownFieldSet addVarint(int number, int value) {
        checkMutable();
        if (number == 0) {
            throw new IllegalArgumentException("Zero is not a valid field number.");
        }
        // Tags put the field number above three wire-type bits, so field 5 as a varint gives 5 <<
        // 3 | 0 = 40. The int is widened to Long, so -1 is stored as Long -1 and writeUInt64 later
        // writes it as a ten-byte varint.
        storeField(number << 3 | WireFormat.WIRETYPE_VARINT, Long.valueOf(value));
        return this;
    }

    public UnknownFieldSet addLengthDelimited(int number, ByteString value) {
        checkMutable();
        if (number == 0) {
            throw new IllegalArgumentException("Zero is not a valid field number.");
        }
        storeField(number << 3 | WireFormat.WIRETYPE_LENGTH_DELIMITED, value);
        return this;
    }

    /**
     * Appends at index count, which keeps insertion order. It performs no mutability check, so
     * mergeField and the add methods call checkMutable before it.
     */
    public final void storeField(int tag, Object value) {
        ensureCapacity();
        tags[count] = tag;
        values[count] = value;
        count++;
    }

    public final void ensureCapacity() {
        if (count == tags.length) {
            // Below 4 used slots the arrays grow by DEFAULT_CAPACITY, and otherwise by half the
            // count. A full 8 becomes 12 and 12 becomes 18, while the length-0 arrays from
            // concatenating two empty sets become 8 on the first add.
            int increment = count < 4 ? DEFAULT_CAPACITY : count >> 1;
            int newLength = count + increment;
            tags = Arrays.copyOf(tags, newLength);
            values = Arrays.copyOf(values, newLength);
        }
    }

    /**
     * Reads until readTag() returns 0 or an end-group tag is met, so a nested group consumes only its
     * own fields.
     */
    public final UnknownFieldSet mergeFrom(CodedInputStream input) throws IOException {
        int tag;
        while ((tag = input.readTag()) != 0) {
            // false means an end-group tag was read. That tag is left for the parent's mergeField
            // to verify with checkLastTagWas.
            if (!mergeField(tag, input)) {
                break;
            }
        }
        return this;
    }
}
