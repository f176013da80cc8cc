/*
 * Holds two values in final fields, either of which may be null. equals and hashCode are built
 * from both components, so a Pair can serve as a map key or a set member as long as its components
 * are not changed.
 */
package com.mivaria.operate;

public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Lets the compiler infer A and B from the arguments; for example, Pair.of("a", 1) is a
     * Pair<String, Integer>.
     */
    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    /**
     * Null components hash as 0, so Pair.of(null, null) gives 31 * (31 * 1 + 0) + 0 = 961. Equal
     * pairs always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((first == null) ? 0 : first.hashCode());
        result = prime * result + ((second == null) ? 0 : second.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // plain Pair.
        if (getClass() != obj.getClass())
            return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // Two components match when both are null or when this side's equals accepts the other's.
        // So Pair.of(null, x) never equals Pair.of(y, x) for a non-null y.
        if (first == null) {
            if (other.first != null)
                return false;
        } else if (!first.equals(other.first))
            return false;
        if (second == null) {
            if (other.second != null)
                return false;
        } else if (!second.equals(other.second))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // For example, Pair.of(1, null) prints as "first = 1 , second = null".
        return "first = " + first + " , second = " + second;
    }

}
