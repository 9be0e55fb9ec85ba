package example.editor;

/** A state model: the accessor gives each handler the one instance it keeps. */
public class EditorState {
  public int brightness;
}
