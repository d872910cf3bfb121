package android.support.annotation;

/**
 * Stand-in for the support library's annotation, which no registry here serves.
 */
public @interface NonNull {
}
