/*
 * Walks an Editor and a CroppingEditor through the dispatch that generated accessors provide. It
 * looks up the accessor class for a handler class, registers the handler, sets the state model and
 * fires events directly, on the main thread, and three times in a row under a delay. Each accessor
 * comes fresh from accessorFor, so its initStates and state models belong to it alone. The sleeps
 * give the background threads time to print before the next step.
 */
package example.editor;

import example.editor.events.$EventAccessorMap;
import ly.img.android.events.$EventCall_EditorState_BRIGHTNESS_CHANGED;
import ly.img.android.events.$EventCall_EditorState_EXPORT_DONE;
import ly.img.android.events.$EventCall_EditorState_PREVIEW_DIRTY;
import ly.img.android.pesdk.backend.model.state.manager.$EventSet;
import ly.img.android.pesdk.utils.ThreadUtils;

/** Does the host's part: finds each class's accessor in the map and calls its events. */
@SuppressWarnings("unchecked")
public class Main {
  public static void main(String[] args) throws Exception {
    $EventSet editorEvents = accessorFor(Editor.class);
    // Marking IMAGE_LOADED as already happened before add lets the doInitCall handler
    // onImageLoaded run as the editor is added.
    editorEvents.initStates.add("EditorState.IMAGE_LOADED");
    Editor editor = new Editor();
    System.out.println("host: adds an Editor after EditorState.IMAGE_LOADED");
    editorEvents.add(editor);

    // The handler receives this same kept instance, so it prints 40.
    editorEvents.getStateModel(EditorState.class).brightness = 40;
    System.out.println("host: EditorState.BRIGHTNESS_CHANGED");
    (($EventCall_EditorState_BRIGHTNESS_CHANGED.Synchrony<Editor>) editorEvents).$callEvent_EditorState_BRIGHTNESS_CHANGED(editor);

    System.out.println("host: EditorState.EXPORT_DONE, on the main thread");
    ThreadUtils.runOnMainThread(() ->
        (($EventCall_EditorState_EXPORT_DONE.MainThread<Editor>) editorEvents).$callEvent_EditorState_EXPORT_DONE_MAIN_TREAD(editor));

    Thread.sleep(100);
    System.out.println("host: EditorState.PREVIEW_DIRTY three times within 200 ms");
    for (int i = 0; i < 3; i++) {
      (($EventCall_EditorState_PREVIEW_DIRTY.Synchrony<Editor>) editorEvents).$callEvent_EditorState_PREVIEW_DIRTY(editor);
    }
    // Waiting 500 ms, well past the 200 ms delay, lets the single delayed render print before the
    // CroppingEditor part starts.
    Thread.sleep(500);

    $EventSet croppingEvents = accessorFor(CroppingEditor.class);
    CroppingEditor croppingEditor = new CroppingEditor();
    croppingEvents.add(croppingEditor);
    croppingEvents.getStateModel(EditorState.class).brightness = 70;
    System.out.println("host: EditorState.BRIGHTNESS_CHANGED for a CroppingEditor");
    (($EventCall_EditorState_BRIGHTNESS_CHANGED.Synchrony<Editor>) croppingEvents).$callEvent_EditorState_BRIGHTNESS_CHANGED(croppingEditor);
    System.out.println("host: the CroppingEditor accessor extends " + croppingEvents.getClass().getSuperclass().getName());

    System.out.println("RenderScript alias ScriptC_blur extends " + ScriptC_blur.class.getSuperclass().getName());
  }

  private static $EventSet accessorFor(Class<?> type) throws ReflectiveOperationException {
    return ($EventSet) $EventAccessorMap.classAccessorsMap.get(type).getDeclaredConstructor().newInstance();
  }
}
