// Stand-in for the host SDK's runtime class of the event EditorState.EXPORT_DONE: the interfaces that a
// generated accessor implements.
package ly.img.android.events;

public final class $EventCall_EditorState_EXPORT_DONE {
  public interface Synchrony<T> {
    void $callEvent_EditorState_EXPORT_DONE(T object);
  }

  public interface MainThread<T> {
    void $callEvent_EditorState_EXPORT_DONE_MAIN_TREAD(T object);
  }
}
