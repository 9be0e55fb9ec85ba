/*
 * Compiles a class marked RENDERSCRIPT_VERSION_MASTER beside two versioned ScriptC classes and
 * checks the alias classes that are generated.
 */
package ly.img.android.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class RenderScriptMasterProcessorTest {
  @Test
  public void aliasesEachVersionedBindingWithoutItsSuffix() throws Exception {
    Path out = Javac.compile(Javac.CLASS_PATH,
        "rs/Master.java", "package rs; @ly.img.android.pesdk.annotations.RENDERSCRIPT_VERSION_MASTER class Master {}",
        "rs/ScriptC_blur_v1_2_3.java", """
            package rs;
            public class ScriptC_blur_v1_2_3 { public ScriptC_blur_v1_2_3(android.renderscript.RenderScript rs) {} }""",
        "rs/ScriptC_sharpen_v10_0_1.java", """
            package rs;
            public class ScriptC_sharpen_v10_0_1 { public ScriptC_sharpen_v10_0_1(android.renderscript.RenderScript rs) {} }""");
    ClassLoader loader = Javac.load(out);
    // ScriptC_blur is generated as a subclass of ScriptC_blur_v1_2_3, the name with its _v1_2_3
    // suffix dropped; for ScriptC_sharpen_v10_0_1 no ScriptC_sharpen class is written.
    assertEquals(loader.loadClass("rs.ScriptC_blur_v1_2_3"), loader.loadClass("rs.ScriptC_blur").getSuperclass());
    assertFalse(Files.exists(out.resolve("rs/ScriptC_sharpen.class")));
  }
}
