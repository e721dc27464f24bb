/** The JVM's own TLS talks to the stand-in HTTPS services of stubs/ (Conscrypt can't reach them). */
@ConscryptMode(ConscryptMode.Mode.OFF)
package info.syvolix.home;

import org.robolectric.annotation.ConscryptMode;
