package example.editor;

import android.renderscript.RenderScript;
import ly.img.android.pesdk.annotations.RENDERSCRIPT_VERSION_MASTER;

/** Stands for a versioned ScriptC binding, which the RenderScript build generates. */
@RENDERSCRIPT_VERSION_MASTER
public class ScriptC_blur_v1_2_3 {
  public ScriptC_blur_v1_2_3(RenderScript rs) {
  }
}
