// Stand-in for the host SDK's runtime class of the event EditorState.PREVIEW_DIRTY: the interfaces that a
// generated accessor implements.
package ly.img.android.events;

public final class $EventCall_EditorState_PREVIEW_DIRTY {
  public interface Synchrony<T> {
    void $callEvent_EditorState_PREVIEW_DIRTY(T object);
  }

  public interface MainThread<T> {
    void $callEvent_EditorState_PREVIEW_DIRTY_MAIN_TREAD(T object);
  }
}
