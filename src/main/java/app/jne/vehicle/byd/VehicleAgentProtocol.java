/*
 * Holds the agent's fixed protocol and package constants; the private constructor keeps the class
 * from being instantiated.
 */
package app.jne.vehicle.byd;

public final class VehicleAgentProtocol {
    public static final String PROTOCOL_VERSION = "jne-vehicle-agent/1";
    public static final String PACKAGE_NAME = "app.jne.vehicleagent";
    public static final String VERSION_NAME = "0.1.0-rc.15";
    public static final int VERSION_CODE = 17;
    /**
     * Built from the package name, so changing PACKAGE_NAME also changes the bridge authority.
     */
    public static final String BRIDGE_AUTHORITY = PACKAGE_NAME + ".bridge";
    public static final String BRIDGE_PATH = "/v1/snapshot";

    private VehicleAgentProtocol() {}
}
