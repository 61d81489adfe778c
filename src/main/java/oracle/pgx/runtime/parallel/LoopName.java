package oracle.pgx.runtime.parallel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a parallel loop body (a {@code doSegment} method, or a method that builds one) so that the
 * loop can be told apart in profiles and logs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LoopName {

    String value();
}
