/*
 * Declares four event handlers that only print, each showing one OnEvent option: an init call when
 * IMAGE_LOADED has already happened, a state parameter, a handler tied to the main thread, and a
 * 200 ms trigger delay.
 */
package example.editor;

import android.support.annotation.MainThread;
import ly.img.android.pesdk.annotations.OnEvent;

public class Editor {
  @OnEvent(value = "EditorState.IMAGE_LOADED", doInitCall = true)
  void onImageLoaded() {
    System.out.println("Editor: image loaded");
  }

  @OnEvent("EditorState.BRIGHTNESS_CHANGED")
  void onBrightnessChanged(EditorState state) {
    System.out.println("Editor: brightness is " + state.brightness);
  }

  @MainThread
  @OnEvent("EditorState.EXPORT_DONE")
  void onExportDone() {
    System.out.println("Editor: export done, on the thread " + Thread.currentThread().getName());
  }

  @OnEvent(value = "EditorState.PREVIEW_DIRTY", triggerDelay = 200)
  void renderPreview(EditorState state) {
    System.out.println("Editor: preview rendered at brightness " + state.brightness);
  }
}
