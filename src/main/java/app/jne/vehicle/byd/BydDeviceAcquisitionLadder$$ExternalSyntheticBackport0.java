/*
 * Empty final class in the byd package, with no members.
 */
package app.jne.vehicle.byd;

public final class BydDeviceAcquisitionLadder$$ExternalSyntheticBackport0 {}
