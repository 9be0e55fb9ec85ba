/*
 * Subclass of Editor with its own BRIGHTNESS_CHANGED handler, which prints the brightness of the
 * state it is given.
 */
package example.editor;

import ly.img.android.pesdk.annotations.OnEvent;

public class CroppingEditor extends Editor {
  @OnEvent("EditorState.BRIGHTNESS_CHANGED")
  void updateCropPreview(EditorState state) {
    System.out.println("CroppingEditor: crop preview at brightness " + state.brightness);
  }
}
