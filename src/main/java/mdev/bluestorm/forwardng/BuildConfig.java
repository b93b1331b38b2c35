package mdev.bluestorm.forwardng;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
