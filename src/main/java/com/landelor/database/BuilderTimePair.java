package com.landelor.database;

/**
 * Two values held together, such as a builder and the time it was saved.
 */
public class BuilderTimePair<A, B> {
    public final A first;
    public final B second;

    private BuilderTimePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> BuilderTimePair<A, B> of(A first, B second) {
        return new BuilderTimePair<A, B>(first, second);
    }
}
