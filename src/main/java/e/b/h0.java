package e.b;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Never null.
 */
@Retention(RetentionPolicy.CLASS)
public @interface h0 {
}
