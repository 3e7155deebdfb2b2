/* Stand-in for the Checker Framework's old nullness marker of this name; it checks nothing. */
package checkers.nullness.quals;

import java.lang.annotation.Documented;

@Documented
public @interface AssertNonNullIfTrue {
    String[] value();
}
