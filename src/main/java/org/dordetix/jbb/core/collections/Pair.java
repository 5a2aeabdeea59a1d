/*
 * Holds two values, either of which may be null, in public final fields that also have getters.
 * Equality, hashing and the text form all follow both values, so pairs with equal contents behave
 * alike in hashed collections.
 */
package org.dordetix.jbb.core.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable pair of values, compared by value.
 */
public class Pair<L, R> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final L left;
    public final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This is an exact class match, so a subclass instance never equals a plain Pair, even
        // when both hold the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Pair<?, ?> that = (Pair<?, ?>) o;
        return Objects.equals(left, that.left) && Objects.equals(right, that.right);
    }

    @Override
    public int hashCode() {
        // This agrees with equals, so equal pairs hash alike, and null values hash without
        // failing.
        return Objects.hash(left, right);
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
