/*
 * Holds a parent and a child ByteArray as one value that can be stored in hash-based sets and
 * maps. Equality compares both sides with NullSafe.equals, and the hash combines the two ByteArray
 * hashes by XOR and is cached after first use. The static helpers walk a collection of pairs and
 * gather the distinct non-null parents or children into new HashSets. Duplicates there collapse
 * according to ByteArray's own equals and hashCode.
 */
package ca.aldevan.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Map an array of bytes to an array of bytes.
 */
public class ParentChildByteArrays implements Serializable
{


    public final ByteArray parent;
    public final ByteArray child;

    /**
     * 0 marks "not yet computed", which is also what deserialization leaves in this transient
     * field. If the hash really equals 0, it is recomputed on every call.
     */
    private transient int hashcode;


    public ParentChildByteArrays(ByteArray parent, ByteArray child)
    {
        this.parent = parent;
        this.child = child;
    }
    
    
    public ParentChildByteArrays(byte[] parent, byte[] child)
    {
        this.parent = new ByteArray(parent);
        this.child = new ByteArray(child);
    }


    public byte[] getParentBytes()
    {
        return parent != null ? parent.bytes : null;
    }

    
    public byte[] getChildBytes()
    {
        return child != null ? child.bytes : null;
    }


    /**
     * ParentBytes.hashCode ^ ChildBytes.hashCode.
     * (Useful for quickie set comparisons).
     */
    @Override
    public int hashCode()
    {
        if (this.hashcode != 0) {
            return this.hashcode;
        } else {

            if (parent != null && child != null) {
                // XOR is symmetric, so a pair and its swapped pair share a hash while equals still
                // tells them apart. A parent and child with equal hashes give 0, which the cache
                // then treats as not yet computed.
                this.hashcode = child.hashCode() ^ parent.hashCode();
            } else if (parent != null) {
                this.hashcode = parent.hashCode();
            } else if (child != null) {
                this.hashcode = child.hashCode();
            } else {
                // With both sides null, all such pairs are equal, so they share the hash 0.
                this.hashcode = 0;
            }
            return this.hashcode;
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof ParentChildByteArrays) {
            ParentChildByteArrays pc = (ParentChildByteArrays)o;
            boolean sameChild = NullSafe.equals(this.child, pc.child);
            if (sameChild) {
                return NullSafe.equals(this.parent, pc.parent);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    


    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder(128);
        buf.append("(");
        buf.append(parent != null ? parent.toHexString() : "null");
        buf.append(", ");
        buf.append(child != null ? child.toHexString() : "null");
        // Each pair ends with a line break, so a printed collection of pairs shows one pair per
        // line.
        buf.append(")\n");
        return buf.toString();
    }


    public static Set<ByteArray> getParentSet(Collection<ParentChildByteArrays> pairs) {
        HashSet<ByteArray> parentSet = new HashSet<ByteArray>();
        // A null element in pairs throws NullPointerException here when its parent is read; the
        // same holds for getChildSet.
        for (ParentChildByteArrays pair : pairs) {
            if (pair.parent != null) {
                parentSet.add(pair.parent);
            }
        }
        return parentSet;
    }


    public static Set<ByteArray> getChildSet(Collection<ParentChildByteArrays> pairs) {
        HashSet<ByteArray> childSet = new HashSet<ByteArray>();
        for (ParentChildByteArrays pair : pairs) {
            if (pair.child != null) {
                childSet.add(pair.child);
            }
        }
        return childSet;
    }


}
