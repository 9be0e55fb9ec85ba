// Stand-in for the host SDK's runtime class of the event EditorState.IMAGE_LOADED: the interfaces that a
// generated accessor implements.
package ly.img.android.events;

public final class $EventCall_EditorState_IMAGE_LOADED {
  public interface Synchrony<T> {
    void $callEvent_EditorState_IMAGE_LOADED(T object);
  }

  public interface MainThread<T> {
    void $callEvent_EditorState_IMAGE_LOADED_MAIN_TREAD(T object);
  }
}
