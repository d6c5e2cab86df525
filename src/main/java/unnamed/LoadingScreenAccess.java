package unnamed;

/**
 * Marker type that lets GameCanvas reach the private constructor of LoadingScreen.
 */
public final class LoadingScreenAccess {}
