package ly.img.android.processor;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/** Runs javac in process; it finds the processors through META-INF/services on the class path. */
final class Javac {
  /** The test class path: the processors, the stand-ins of stubs/ and the Android jars. */
  static final String CLASS_PATH = System.getProperty("java.class.path");

  /** Compiles the sources, given as file name then text, into a new folder that it returns. */
  static Path compile(String classPath, String... namesAndTexts) throws IOException {
    Path out = Files.createTempDirectory("javac");
    List<JavaFileObject> sources = new ArrayList<>();
    for (int i = 0; i < namesAndTexts.length; i += 2) {
      sources.add(source(namesAndTexts[i], namesAndTexts[i + 1]));
    }
    StringWriter errors = new StringWriter();
    List<String> options = List.of("-d", out.toString(), "-cp", classPath, "-Xlint:-options");
    boolean compiled = ToolProvider.getSystemJavaCompiler().getTask(errors, null, null, options, null, sources).call();
    assertTrue(errors.toString(), compiled);
    return out;
  }

  static JavaFileObject source(String name, String text) {
    return new SimpleJavaFileObject(URI.create("string:///" + name), JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return text;
      }
    };
  }

  /** Loads the compiled classes beside the test's own, so both share the stand-ins' static state. */
  static ClassLoader load(Path... folders) throws IOException {
    URL[] urls = new URL[folders.length];
    for (int i = 0; i < folders.length; i++) {
      urls[i] = folders[i].toUri().toURL();
    }
    return new URLClassLoader(urls, Javac.class.getClassLoader());
  }
}
