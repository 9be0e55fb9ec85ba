// Stand-in for the host SDK's runtime class of the event EditorState.BRIGHTNESS_CHANGED: the interfaces that a
// generated accessor implements.
package ly.img.android.events;

public final class $EventCall_EditorState_BRIGHTNESS_CHANGED {
  public interface Synchrony<T> {
    void $callEvent_EditorState_BRIGHTNESS_CHANGED(T object);
  }

  public interface MainThread<T> {
    void $callEvent_EditorState_BRIGHTNESS_CHANGED_MAIN_TREAD(T object);
  }
}
