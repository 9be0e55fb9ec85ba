package ly.img.android.pesdk.annotations;

/**
 * Carried by each generated $EventAccessorMap.
 */
public @interface EventDispatcher {
}
