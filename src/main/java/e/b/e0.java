package e.b;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Call on the main thread only.
 */
@Retention(RetentionPolicy.CLASS)
public @interface e0 {
}
