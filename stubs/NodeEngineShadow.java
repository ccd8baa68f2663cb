// Stand-in for the Node engine (libnode and native-lib), which does not load on the JVM: a Robolectric
// shadow of MainActivity whose startNodeWithArguments runs the machine's `node` with the same
// arguments and returns its exit code. Registered in src/test/resources/robolectric.properties.
package com.zenrilio.mobile_worker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class NodeEngineShadow extends ShadowActivity {

  @Implementation
  protected static int startNodeWithArguments(String[] arguments) throws Exception {
    Process node = new ProcessBuilder(arguments).redirectErrorStream(true).start();
    // Surefire owns the JVM's own stdout, so Node's output is copied through System.out.
    new Thread(() -> {
      try {
        node.getInputStream().transferTo(System.out);
      } catch (java.io.IOException ended) {
        // Node is gone.
      }
    }).start();
    // Like the engine inside the app's process, Node ends with it.
    Thread stop = new Thread(node::destroy);
    Runtime.getRuntime().addShutdownHook(stop);
    int exitCode = node.waitFor();
    Runtime.getRuntime().removeShutdownHook(stop);
    return exitCode;
  }
}
