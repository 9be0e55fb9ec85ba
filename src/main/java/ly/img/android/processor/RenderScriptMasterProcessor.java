/*
 * Finds top-level classes in the current round whose simple names end in a three-digit version
 * suffix such as ScriptC_blur_v1_2_3. For each one it generates a subclass with the suffix
 * removed, here ScriptC_blur, in the same package. The subclass only forwards the RenderScript
 * constructor. process gathers the matches first and then writes one source file per match through
 * writeClassFile, using the Filer and Messager that init stores.
 */
package ly.img.android.processor;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * Generates alias classes without the version suffix for versioned ScriptC bindings
 */
@SupportedAnnotationTypes("ly.img.android.pesdk.annotations.RENDERSCRIPT_VERSION_MASTER")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class RenderScriptMasterProcessor extends AbstractProcessor {

  /**
   * Set in init and used by writeClassFile, so init must run before process.
   */
  private Messager messager;
  private Filer filer;
  private ProcessingEnvironment processingEnv;

  /**
   * Initiate Variables
   * @param processingEnv The annotation processing environment
   */
  @Override
  public synchronized void init(ProcessingEnvironment processingEnv) {
    super.init(processingEnv);

    this.processingEnv = processingEnv;

    messager = processingEnv.getMessager();
    filer = processingEnv.getFiler();
  }


  /**
   * Scans root elements rather than annotated elements, so any matching top-level class in the
   * round gets an alias.
   */
  @Override
  public boolean process(Set<? extends TypeElement> set, RoundEnvironment roundEnvironment) {

    List<TypeElement> scriptCBindings = new ArrayList<>();

    for (Element rootElement : roundEnvironment.getRootElements()) {
      String name = rootElement.getSimpleName().toString();

      // A name matches only when it starts with ScriptC, has optional underscore segments, and
      // ends in _v plus three single digits. ScriptC_blur_v1_2_3 matches, while
      // ScriptC_blur_v1_12_3 does not.
      if (name.matches("ScriptC([_][^_]*)*_v[0-9]_[0-9]_[0-9]\\z") && rootElement instanceof TypeElement) {
        scriptCBindings.add((TypeElement) rootElement);
      }
    }

    for (TypeElement element : scriptCBindings) {
      String classPath = element.getQualifiedName().toString();
      String classPackageName = parsePackageName(classPath);
      String oldClassName = parseClassName(classPath);
      // Strips the version suffix matched above, so ScriptC_blur_v1_2_3 becomes ScriptC_blur.
      String newClassName = oldClassName.replaceAll("_v[0-9]_[0-9]_[0-9]\\z", "");

      // Writes only when the replacement actually shortened the name.
      if(!oldClassName.equals(newClassName)) {
        writeClassFile(classPackageName + "." + newClassName, "" +
          "package " + classPackageName + ";" +
          "\nimport android.renderscript.RenderScript;" +
          "\n/**" +
          "\n * Auto generated Renderscript file alias without the version number" +
          "\n */" +
          "\npublic class " + newClassName + " extends " + oldClassName + " {" +
          "\n    public " + newClassName + "(RenderScript rs) {" +
          "\n        super(rs);" +
          "\n    }" +
          "\n}");
      }
    }

    // Returning true claims the supported annotation, so other processors in the build are not
    // offered it.
    return true;
  }

  private static final class AccessorValues {
    String methodSource = "";
  }


  private void writeClassFile(String className, String sourceCode) {
    // Create Class File and init a writer
    try {
      // Creating the same file name twice in one compilation throws an IOException, which the
      // catch below reports.
      JavaFileObject builderFile = filer.createSourceFile(className);
      builderFile.delete();
      Writer writer = builderFile.openWriter();
      writer.write(sourceCode);
      writer.flush();
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
      // Reported as a NOTE, so a failed alias does not stop compilation.
      messager.printMessage(Diagnostic.Kind.NOTE, "ERROR" + " in: class '" + className + "' not generated");
    }

  }


  private String parseClassName(final String classPath) {
    // Splits on literal dots, and the last segment is the simple name.
    final String[] pack = classPath.split("[.]");
    return pack[pack.length - 1];
  }

  /**
   * Rejoins every segment except the last, so a.b.ScriptC_x_v1_0_0 yields a.b.
   */
  private String parsePackageName(final String classPath) {
    final String[] pack = classPath.split("[.]");
    int l = pack.length - 1;
    String packageName = "";

    for (int i = 0; i < l; i++) {
      if (i == 0) {
        packageName += pack[i];
      } else {
        packageName += "." + pack[i];
      }
    }

    return packageName;
  }
}
