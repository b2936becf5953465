package app.matrix;

// Options object held by ColorFilter; nothing reads it yet.
public final class Options {
}
