package example.editor;

/** Stands for the class that an Android build generates in the module's main package. */
public final class BuildConfig {
}
