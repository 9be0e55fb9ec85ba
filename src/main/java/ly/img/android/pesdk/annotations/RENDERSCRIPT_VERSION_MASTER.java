package ly.img.android.pesdk.annotations;

/**
 * Put on one class of a module with versioned ScriptC bindings, so that javac runs
 * RenderScriptMasterProcessor there.
 */
public @interface RENDERSCRIPT_VERSION_MASTER {
}
