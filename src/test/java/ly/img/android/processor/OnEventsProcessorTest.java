/*
 * Compiles small handler classes with the processors on the class path, loads the output beside
 * the test's classes and drives the generated accessors through the shared ly.img.android.events
 * map. Handlers record what they did in CALLS, which is cleared before each check. The tests cover
 * init calls, state and main-thread dispatch, delayed events, subclass accessors, maps across two
 * modules, and which packages get a map.
 */
package ly.img.android.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import ly.img.android.events.$EventAccessorMap;
import ly.img.android.events.$EventCall_EditorState_BRIGHTNESS_CHANGED;
import ly.img.android.events.$EventCall_EditorState_EXPORT_DONE;
import ly.img.android.events.$EventCall_EditorState_PREVIEW_DIRTY;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class OnEventsProcessorTest {
  /** What the compiled handlers did, in order. */
  public static final List<Object> CALLS = Collections.synchronizedList(new ArrayList<>());

  /**
   * Each handler records into CALLS either the state it was given or a marker naming its kind.
   */
  private static final String EDITOR = """
      package app;
      import android.support.annotation.MainThread;
      import ly.img.android.pesdk.annotations.OnEvent;
      import static ly.img.android.processor.OnEventsProcessorTest.CALLS;
      public class Editor {
        @OnEvent("EditorState.BRIGHTNESS_CHANGED") void plain(State state) { CALLS.add(state); }
        @MainThread @OnEvent("EditorState.EXPORT_DONE") void onMain() { CALLS.add("main"); }
        @OnEvent(value = "EditorState.PREVIEW_DIRTY", triggerDelay = 300) void delayed() { CALLS.add("delayed"); }
        @OnEvent(value = "EditorState.IMAGE_LOADED", doInitCall = true) void init() { CALLS.add("init"); }
      }""";

  /**
   * Uses the fully qualified annotation name and inherits Editor's handlers.
   */
  private static final String CROPPER = """
      package app;
      public class Cropper extends Editor {
        @ly.img.android.pesdk.annotations.OnEvent("EditorState.BRIGHTNESS_CHANGED") void own() {
          ly.img.android.processor.OnEventsProcessorTest.CALLS.add("own");
        }
      }""";

  /**
   * The map yields an accessor class, and each call builds a new accessor with its own initStates
   * and state models.
   */
  private static $EventSet accessorOf(Class<?> type) throws ReflectiveOperationException {
    return ($EventSet) $EventAccessorMap.classAccessorsMap.get(type).getDeclaredConstructor().newInstance();
  }

  @Test
  public void accessorsDispatchEachEventToTheHandlers() throws Exception {
    // Without a BuildConfig in the package nothing is generated, as the last test shows, so one is
    // compiled with the handlers.
    Path out = Javac.compile(Javac.CLASS_PATH, "app/BuildConfig.java", "package app; public class BuildConfig {}",
        "app/State.java", "package app; public class State {}", "app/Editor.java", EDITOR, "app/Cropper.java", CROPPER);
    ClassLoader loader = Javac.load(out);
    // Initializing the generated map class registers the app accessors in the shared map that
    // accessorOf reads.
    Class.forName("app.events.$EventAccessorMap", true, loader);
    Class<?> editorType = loader.loadClass("app.Editor");
    Object editor = editorType.getDeclaredConstructor().newInstance();
    CALLS.clear();

    $EventSet events = accessorOf(editorType);
    events.add(editor);
    // A plain add calls nothing; a second accessor that has IMAGE_LOADED in initStates calls init
    // once as the editor is added.
    $EventSet afterImageLoaded = accessorOf(editorType);
    afterImageLoaded.initStates.add("EditorState.IMAGE_LOADED");
    afterImageLoaded.add(editor);
    assertEquals(List.of("init"), CALLS);

    CALLS.clear();
    (($EventCall_EditorState_BRIGHTNESS_CHANGED.Synchrony<Object>) events).$callEvent_EditorState_BRIGHTNESS_CHANGED(editor);
    (($EventCall_EditorState_BRIGHTNESS_CHANGED.Synchrony<Object>) events).$callEvent_EditorState_BRIGHTNESS_CHANGED(editor);
    (($EventCall_EditorState_EXPORT_DONE.MainThread<Object>) events).$callEvent_EditorState_EXPORT_DONE_MAIN_TREAD(editor);
    // Both BRIGHTNESS_CHANGED calls pass the one State kept by this accessor, which getStateModel
    // returns again here.
    Object state = events.getStateModel(loader.loadClass("app.State"));
    assertEquals(List.of(state, state, "main"), CALLS);
    // EXPORT_DONE is listed only as a main-thread event, not among the synchronous ones.
    assertArrayEquals(new String[] {"EditorState.EXPORT_DONE"}, events.getMainThreadEventNames());
    assertFalse(List.of(events.getSyncronEventNames()).contains("EditorState.EXPORT_DONE"));

    CALLS.clear();
    // Three calls within the 300 ms delay, then a wait well past it, leave exactly one delayed
    // call.
    for (int i = 0; i < 3; i++) {
      (($EventCall_EditorState_PREVIEW_DIRTY.Synchrony<Object>) events).$callEvent_EditorState_PREVIEW_DIRTY(editor);
    }
    Thread.sleep(1000);
    assertEquals(List.of("delayed"), CALLS);

    CALLS.clear();
    Class<?> cropperType = loader.loadClass("app.Cropper");
    $EventSet cropperEvents = accessorOf(cropperType);
    // The Cropper accessor extends the Editor accessor, and its BRIGHTNESS_CHANGED call runs the
    // inherited plain handler with the state before own.
    assertEquals(events.getClass(), cropperEvents.getClass().getSuperclass());
    (($EventCall_EditorState_BRIGHTNESS_CHANGED.Synchrony<Object>) cropperEvents)
        .$callEvent_EditorState_BRIGHTNESS_CHANGED(cropperType.getDeclaredConstructor().newInstance());
    assertEquals(List.of(cropperEvents.getStateModel(loader.loadClass("app.State")), "own"), CALLS);
  }

  @Test
  public void eachModulesMapLoadsTheMapsOfTheModulesBeforeIt() throws Exception {
    // first is compiled alone; second is compiled with first's output on its class path, so Sub
    // can extend Base.
    Path first = Javac.compile(Javac.CLASS_PATH, "first/BuildConfig.java", "package first; public class BuildConfig {}",
        "first/Base.java", """
            package first;
            public class Base { @ly.img.android.pesdk.annotations.OnEvent("EditorState.EXPORT_DONE") public void base() {} }""");
    Path second = Javac.compile(Javac.CLASS_PATH + File.pathSeparator + first, "second/BuildConfig.java", "package second; public class BuildConfig {}",
        "second/Sub.java", """
            package second;
            public class Sub extends first.Base { @ly.img.android.pesdk.annotations.OnEvent("EditorState.EXPORT_DONE") public void sub() {} }""");
    ClassLoader loader = Javac.load(first, second);
    // Initializing only second's map also registers first's accessor, and Sub's accessor extends
    // Base's.
    Class.forName("second.events.$EventAccessorMap", true, loader);
    Class<?> baseAccessor = loader.loadClass("first.$Base_EventAccessor");
    assertEquals(baseAccessor, $EventAccessorMap.classAccessorsMap.get(loader.loadClass("first.Base")));
    Class<?> subAccessor = $EventAccessorMap.classAccessorsMap.get(loader.loadClass("second.Sub"));
    assertEquals(loader.loadClass("second.$Sub_EventAccessor"), subAccessor);
    assertEquals(baseAccessor, subAccessor.getSuperclass());
  }

  @Test
  public void theMainPackageDecidesTheMap() throws Exception {
    String handler = "public class Core { @ly.img.android.pesdk.annotations.OnEvent(\"EditorState.EXPORT_DONE\") public void on() {} }";
    // A handler in ly.img.android produces a map whose source creates classAccessorsMap as a new
    // HashMap.
    Path core = Javac.compile(Javac.CLASS_PATH, "ly/img/android/BuildConfig.java", "package ly.img.android; public class BuildConfig {}",
        "ly/img/android/Core.java", "package ly.img.android; " + handler);
    assertTrue(Files.readString(core.resolve("ly/img/android/events/$EventAccessorMap.java"))
        .contains("classAccessorsMap = new HashMap<>();"));

    // Without a BuildConfig in its package, neither an accessor class nor an events package is
    // written.
    Path noBuildConfig = Javac.compile(Javac.CLASS_PATH, "plain/Core.java", "package plain; " + handler);
    assertFalse(Files.exists(noBuildConfig.resolve("plain/$Core_EventAccessor.class")));
    assertFalse(Files.exists(noBuildConfig.resolve("plain/events")));
  }
}
