package ly.img.android.pesdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as the handler of the named events; OnEventsProcessor generates the accessor that
 * calls it.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface OnEvent {
  String[] value();

  boolean doInitCall() default false;

  int triggerDelay() default 0;

  boolean ignoreReverts() default false;
}
