package com.galmelix.markup;

/** The HP or MP change shown over an actor; it carries no state of its own yet. */
public final class Buff {
}
