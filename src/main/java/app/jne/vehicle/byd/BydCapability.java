/*
 * Describes one vehicle capability as an immutable record: where it is read or written (class name
 * and member), its value type and unit, what it needs at runtime, where the claim came from, and
 * how far it has been proven. The State enum gates how an entry may be used. The constructor turns
 * null text into empty strings and a null state into UNKNOWN, so readers of those public fields
 * need no null checks.
 */
package app.jne.vehicle.byd;

/**
 * One capability in the BYD-first inventory, keyed by a stable internal identifier.
 */
public final class BydCapability {
    public enum Access { READ, WRITE }

    public enum Subsystem {
        POWERTRAIN, BATTERY_HV, CHARGING, V2L, BODY, DOORS, LIGHTS, SAFETY, ADAS, AIR_CONDITIONING,
        PM25, TYRES, SENSORS, LOCATION, VEHICLE_DATA, DIAGNOSTICS, STATISTICS, INFOTAINMENT, MEDIA,
        SETTINGS, OTA, FIRMWARE, PANORAMA, CAMERA
    }

    /** How the value of this capability is represented. */
    public enum ValueType { INT, LONG, FLOAT, BOOLEAN, STRING, ENUM, UNKNOWN }

    /**
     * Evidence state of a capability. Only {@link #FIELD_CONFIRMED} allows presenting a value.
     */
    public enum State {
        RESEARCH_KNOWN,
        RUNTIME_VISIBLE,
        FIELD_CONFIRMED,
        UNAVAILABLE,
        BLOCKED_BY_PERMISSION,
        UNSUPPORTED_FIRMWARE,
        UNKNOWN;

        public boolean allowsPresentingValue() {
            return this == FIELD_CONFIRMED;
        }

        /**
         * Probing is wider than presenting: RESEARCH_KNOWN returns true here but false from
         * allowsPresentingValue, while UNAVAILABLE, BLOCKED_BY_PERMISSION, UNSUPPORTED_FIRMWARE
         * and UNKNOWN allow neither.
         */
        public boolean allowsProbing() {
            return this == RESEARCH_KNOWN || this == RUNTIME_VISIBLE || this == FIELD_CONFIRMED;
        }
    }

    public final String capabilityId;
    public final Subsystem subsystem;
    public final String className;
    public final String member;
    public final Access access;
    public final ValueType valueType;
    public final String unit;
    public final String runtimeRequirement;
    public final String permission;
    public final String firmwareNotes;
    public final String provenance;
    public final String confidence;
    public final State fieldStatus;

    /**
     * Package-private, so entries are created inside this package; capabilityId, subsystem, access
     * and valueType are stored exactly as given, null included.
     */
    BydCapability(String capabilityId, Subsystem subsystem, String className, String member, Access access,
                  ValueType valueType, String unit, String runtimeRequirement, String permission,
                  String firmwareNotes, String provenance, String confidence, State fieldStatus) {
        this.capabilityId = capabilityId;
        this.subsystem = subsystem;
        this.className = className == null ? "" : className;
        this.member = member == null ? "" : member;
        this.access = access;
        this.valueType = valueType;
        this.unit = unit == null ? "" : unit;
        this.runtimeRequirement = runtimeRequirement == null ? "" : runtimeRequirement;
        this.permission = permission == null ? "" : permission;
        this.firmwareNotes = firmwareNotes == null ? "" : firmwareNotes;
        this.provenance = provenance == null ? "" : provenance;
        this.confidence = confidence == null ? "" : confidence;
        this.fieldStatus = fieldStatus == null ? State.UNKNOWN : fieldStatus;
    }

    public boolean isRead() { return access == Access.READ; }

    public boolean isWrite() { return access == Access.WRITE; }

    /**
     * Returns false for every entry, WRITE ones included, so isWrite tells what kind of capability
     * an entry is while this reports writing as disabled.
     */
    public boolean isWriteEnabled() {
        return false;
    }
}
