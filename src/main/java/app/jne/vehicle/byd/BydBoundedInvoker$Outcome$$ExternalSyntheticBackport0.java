/*
 * Declares an empty public final class with no fields or methods.
 */
package app.jne.vehicle.byd;

public final class BydBoundedInvoker$Outcome$$ExternalSyntheticBackport0 {}
