/*
 * Checks helper functions of the processor and the tree scanner that reads OnEvent values. The
 * first test calls the helpers directly, with proxy Elements in place of compiler objects. The
 * second parses and analyzes a small source with processors off, then scans its trees and compares
 * the collected event names.
 */
package ly.img.android.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;
import java.lang.reflect.Proxy;
import java.util.List;
import javax.lang.model.element.Element;
import javax.lang.model.type.TypeMirror;
import javax.tools.ToolProvider;
import org.junit.Test;

public class HelpersTest {
  /** An element whose type prints as the given name. */
  private static Element elementOfType(String typeName) {
    ClassLoader loader = HelpersTest.class.getClassLoader();
    // Every method of this TypeMirror proxy, toString included, returns typeName.
    Object type = Proxy.newProxyInstance(loader, new Class<?>[] {TypeMirror.class}, (proxy, method, args) -> typeName);
    // Every method of the Element proxy, asType included, returns that TypeMirror, so the
    // element's type prints as typeName.
    return (Element) Proxy.newProxyInstance(loader, new Class<?>[] {Element.class}, (proxy, method, args) -> type);
  }

  @Test
  public void helpersInStateEventsProcessorKeepTheirRules() {
    // The result is the prefix, then the items joined by the separator: [1, 2] with "x" and ","
    // gives "x1,2". A null separator joins with nothing, and empty input gives "" without the
    // prefix, for lists and arrays alike.
    assertEquals("x1,2", StateEventsProcessorKt.combineToString(List.of(1, 2), "x", ",", String::valueOf));
    assertEquals("x12", StateEventsProcessorKt.combineToString(List.of(1, 2), "x", null, String::valueOf));
    assertEquals("", StateEventsProcessorKt.combineToString(List.<Integer>of(), "x", ",", String::valueOf));
    assertEquals("x1,2", StateEventsProcessorKt.combineToString(new Integer[] {1, 2}, "x", ",", String::valueOf));
    assertEquals("", StateEventsProcessorKt.combineToString(new Integer[0], "x", ",", String::valueOf));

    // A method reference makes an Iterable that is not a Collection. contains holds when every
    // item of the second list occurs in the first, in any order, and it holds for an empty second
    // list.
    Iterable<Integer> notACollection = List.of(1, 2, 3)::iterator;
    assertTrue(StateEventsProcessorKt.contains(notACollection, List.of(3, 1)));
    assertFalse(StateEventsProcessorKt.contains(notACollection, List.of(1, 4)));
    assertTrue(StateEventsProcessorKt.contains(List.of(1, 2), List.of(2)));
    assertFalse(StateEventsProcessorKt.contains(List.of(1, 2), List.of(2, 4)));
    assertTrue(StateEventsProcessorKt.contains(notACollection, List.of()));

    assertTrue(StateEventsProcessorKt.isString(elementOfType("java.lang.String")));
    assertFalse(StateEventsProcessorKt.isString(elementOfType("java.lang.StringBuilder")));
  }

  @Test
  public void treeScannerCollectsTheFieldsAndLiteralsNamedInOnEventValues() throws Exception {
    String source = """
        import ly.img.android.pesdk.annotations.OnEvent;
        class X {
          static final String A = "a", B = "b", C = "c";
          @OnEvent(value = {X.A, X.B}) void both() {}
          @OnEvent(value = X.C, doInitCall = true) void one() {}
          @ly.img.android.pesdk.annotations.OnEvent(value = X.A) void qualified() {}
          @OnEvent(value = {"d", B}) void literalAndIdentifier() {}
          @OnEvent(value = "e") void literal() {}
          @OnEvent(value = C) void identifier() {}
        }""";
    // -proc:none keeps the processors out, and analyze after parse attributes the trees the
    // scanner then walks.
    JavacTask task = (JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, null,
        List.of("-proc:none", "-cp", Javac.CLASS_PATH), null, List.of(Javac.source("X.java", source)));
    OnEventAnnotationTreeScanner scanner = new OnEventAnnotationTreeScanner();
    Iterable<? extends CompilationUnitTree> units = task.parse();
    task.analyze();
    for (CompilationUnitTree unit : units) {
      scanner.scan(new TreePath(unit), Trees.instance(task));
    }
    // Field references yield their simple names and literals their text, in source order with
    // repeats kept; the method with the fully qualified annotation name counts too.
    assertEquals(List.of("A", "B", "C", "d", "B", "e", "C"), scanner.getEvents());
  }
}
