/*
 * Part of the relay stand-in for test runs: makes the relay's certificate as the run starts, so
 * the JVM's trust setting names it before any connection fixes the JVM's TLS defaults.
 */
package de.fenlenor.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class RelayTrust extends RunListener {
    @Override public void testRunStarted(Description description) throws Exception {
        ElwStub.tls();
    }
}
