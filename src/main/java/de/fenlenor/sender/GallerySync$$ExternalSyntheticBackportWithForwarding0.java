/*
 * Declares an empty final class in the sender package with no members.
 */
package de.fenlenor.sender;

public final class GallerySync$$ExternalSyntheticBackportWithForwarding0 {
}
