/*
 * Builds a fixed list of vehicle capabilities once, when the class is first loaded, and serves
 * lookups over it by id, subsystem, state and access. build fills the list through the read and
 * write helpers, which stamp every entry with the same runtime string, provenance and
 * RESEARCH_KNOWN state. Two entries with no known getter are added by hand as UNKNOWN. The
 * finished list is then indexed by capabilityId into an insertion-ordered map, and a repeated id
 * aborts class loading. Both the list and the map are unmodifiable, so all callers share one view
 * that cannot change.
 */
package app.jne.vehicle.byd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static inventory of BYD capabilities. Research-known entries are source candidates only.
 */
public final class BydCapabilityRegistry {
    /**
     * Provenance stamped on every entry built here, the two hand-built ones included; it is kept
     * as an opaque string and nothing here parses it.
     */
    public static final String RESEARCH_REF = "research-user/byd-dolphin-hacking@d2677796660cc685faaa3ba2d078e6846ce4c1b1";

    /**
     * Runtime requirement shared by all entries; as a compile-time constant, like RESEARCH_REF, it
     * is already set when build runs during static initialization.
     */
    private static final String RUNTIME_OEM = "app_process + android.hardware.bydauto";

    /**
     * Static fields initialize in text order, so ENTRIES must stay above BY_ID: if it were moved
     * below, index would receive null and throw a NullPointerException while the class loads.
     */
    private static final List<BydCapability> ENTRIES = build();
    private static final Map<String, BydCapability> BY_ID = index(ENTRIES);

    private BydCapabilityRegistry() {
    }

    /**
     * Returns the shared list in build order (70 entries as built); calls that try to add or
     * remove throw UnsupportedOperationException.
     */
    public static List<BydCapability> all() {
        return ENTRIES;
    }

    /**
     * Returns null when no entry has this id, a null id included, so callers must check the result
     * before reading its fields.
     */
    public static BydCapability byId(String capabilityId) {
        return BY_ID.get(capabilityId);
    }

    /**
     * Linear scan that keeps build order and returns a fresh unmodifiable list on each call; a
     * subsystem with no entries, or null, gives an empty list. For example, TYRES gives five
     * entries: four pressures and one temperature.
     */
    public static List<BydCapability> bySubsystem(BydCapability.Subsystem subsystem) {
        List<BydCapability> out = new ArrayList<BydCapability>();
        for (BydCapability entry : ENTRIES) {
            if (entry.subsystem == subsystem) {
                out.add(entry);
            }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Compares by identity over all entries. The constructor maps a null state to UNKNOWN, so no
     * entry has a null fieldStatus and null counts zero. As built, UNKNOWN counts 2
     * (byd.battery.soh and byd.v2l.constant_4112) and RESEARCH_KNOWN counts the other 68.
     */
    public static int countByState(BydCapability.State state) {
        int total = 0;
        for (BydCapability entry : ENTRIES) {
            if (entry.fieldStatus == state) {
                total++;
            }
        }
        return total;
    }

    /**
     * Same scan keyed on access; the three write calls in build give WRITE a count of 3, and READ
     * takes the remaining 67 of the 70 entries.
     */
    public static int countByAccess(BydCapability.Access access) {
        int total = 0;
        for (BydCapability entry : ENTRIES) {
            if (entry.access == access) {
                total++;
            }
        }
        return total;
    }

    /**
     * Map.put returns the previous value, so a non-null result means the id was already present.
     * The exception is thrown during static initialization, so the first user of the class sees it
     * as ExceptionInInitializerError.
     */
    private static Map<String, BydCapability> index(List<BydCapability> entries) {
        Map<String, BydCapability> map = new LinkedHashMap<String, BydCapability>();
        for (BydCapability entry : entries) {
            if (map.put(entry.capabilityId, entry) != null) {
                throw new IllegalStateException("duplicate_capability:" + entry.capabilityId);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Adds a READ entry with no permission or firmware note, the shared runtime and provenance,
     * confidence "research" and state RESEARCH_KNOWN, which allows probing but not presenting a
     * value.
     */
    private static void read(List<BydCapability> out, String id, BydCapability.Subsystem subsystem,
                             String className, String member, BydCapability.ValueType type, String unit) {
        out.add(new BydCapability(id, subsystem, className, member, BydCapability.Access.READ, type, unit,
                RUNTIME_OEM, "", "", RESEARCH_REF, "research",
                BydCapability.State.RESEARCH_KNOWN));
    }

    /**
     * Mirror of read for WRITE entries: the unit is always empty and the caller's text goes into
     * firmwareNotes; the entry still reports isWriteEnabled as false.
     */
    private static void write(List<BydCapability> out, String id, BydCapability.Subsystem subsystem,
                              String className, String member, BydCapability.ValueType type, String notes) {
        out.add(new BydCapability(id, subsystem, className, member, BydCapability.Access.WRITE, type, "",
                RUNTIME_OEM, "", notes, RESEARCH_REF, "research",
                BydCapability.State.RESEARCH_KNOWN));
    }

    /**
     * The order of calls here is the order seen by all, by bySubsystem and by the map's iteration.
     * Each id must be unique across the whole method, not just within one section, or index fails.
     * Device classes that several entries share are held in locals so each string is written once.
     */
    private static List<BydCapability> build() {
        List<BydCapability> list = new ArrayList<BydCapability>();
        String inst = "android.hardware.bydauto.instrument.BYDAutoInstrumentDevice";
        String engine = "android.hardware.bydauto.engine.BYDAutoEngineDevice";
        String battery = "android.hardware.bydauto.power.BYDAutoPowerDevice";
        String charge = "android.hardware.bydauto.charging.BYDAutoChargingDevice";

        // powertrain / driving
        read(list, "byd.powertrain.gear", BydCapability.Subsystem.POWERTRAIN,
                "android.hardware.bydauto.gearbox.BYDAutoGearboxDevice", "getGearValue",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.powertrain.speed", BydCapability.Subsystem.POWERTRAIN,
                "android.hardware.bydauto.speed.BYDAutoSpeedDevice", "getSpeedValue",
                BydCapability.ValueType.FLOAT, "km/h");
        read(list, "byd.powertrain.motor_speed", BydCapability.Subsystem.POWERTRAIN, engine,
                "getMotorSpeed", BydCapability.ValueType.INT, "rpm");
        // Uses the same class string as the battery local, so powertrain power and regen go
        // through the same device class as battery voltage and temperature.
        read(list, "byd.powertrain.power", BydCapability.Subsystem.POWERTRAIN,
                "android.hardware.bydauto.power.BYDAutoPowerDevice", "getPowerValue",
                BydCapability.ValueType.FLOAT, "kW");
        read(list, "byd.powertrain.regen", BydCapability.Subsystem.POWERTRAIN,
                "android.hardware.bydauto.power.BYDAutoPowerDevice", "getRegenerationLevel",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.powertrain.engine_state", BydCapability.Subsystem.POWERTRAIN, engine,
                "getEngineState", BydCapability.ValueType.ENUM, "");

        // battery / HV
        read(list, "byd.battery.soc", BydCapability.Subsystem.BATTERY_HV, inst,
                "getElecPercentageValue", BydCapability.ValueType.FLOAT, "%");
        read(list, "byd.battery.range", BydCapability.Subsystem.BATTERY_HV, inst,
                "getElecDrivingRangeValue", BydCapability.ValueType.FLOAT, "km");
        read(list, "byd.battery.voltage_level", BydCapability.Subsystem.BATTERY_HV, battery,
                "getBatteryVoltageLevel", BydCapability.ValueType.INT, "V");
        // Built by hand to override the helper defaults: empty class and member, confidence "none"
        // and state UNKNOWN, so allowsProbing is false. The note, kept in firmwareNotes, records
        // that no state-of-health getter was identified.
        list.add(new BydCapability("byd.battery.soh", BydCapability.Subsystem.BATTERY_HV, "", "",
                BydCapability.Access.READ, BydCapability.ValueType.UNKNOWN, "%", RUNTIME_OEM, "",
                "Nenhum getter de SOH identificado na pesquisa auditada.", RESEARCH_REF, "none",
                BydCapability.State.UNKNOWN));
        read(list, "byd.battery.temperature", BydCapability.Subsystem.BATTERY_HV, battery,
                "getBatteryTemperature", BydCapability.ValueType.FLOAT, "\u00b0C");
        read(list, "byd.battery.low_voltage", BydCapability.Subsystem.BATTERY_HV, battery,
                "getLowVoltageBatteryValue", BydCapability.ValueType.FLOAT, "V");

        // charging
        read(list, "byd.charging.gun_state", BydCapability.Subsystem.CHARGING, charge,
                "getChargingGunState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.charging.power", BydCapability.Subsystem.CHARGING, charge,
                "getChargingPower", BydCapability.ValueType.FLOAT, "kW");
        read(list, "byd.charging.stop_capacity", BydCapability.Subsystem.CHARGING, charge,
                "getChargeStopCapacityState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.charging.state", BydCapability.Subsystem.CHARGING, charge,
                "getChargingState", BydCapability.ValueType.ENUM, "");

        // V2L / discharge
        read(list, "byd.v2l.discharge_state", BydCapability.Subsystem.V2L, charge,
                "getCarDischargeState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.v2l.discharge_low_warn", BydCapability.Subsystem.V2L, charge,
                "getCarDischargeLowWarn", BydCapability.ValueType.ENUM, "");
        read(list, "byd.v2l.request_state", BydCapability.Subsystem.V2L, charge,
                "getDischargeRequestState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.v2l.warning_state", BydCapability.Subsystem.V2L, charge,
                "getDischargeWarningState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.v2l.vtov_connect_state", BydCapability.Subsystem.V2L, charge,
                "getVtovDischargeConnectState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.v2l.vtov_limit", BydCapability.Subsystem.V2L, charge,
                "getVtovDischargeLimitVal", BydCapability.ValueType.INT, "");
        read(list, "byd.v2l.vtov_lowest", BydCapability.Subsystem.V2L, charge,
                "getVtovDischargeLowestVal", BydCapability.ValueType.INT, "");
        read(list, "byd.v2l.vtov_quantity", BydCapability.Subsystem.V2L, charge,
                "getVtovDischargeQuantity", BydCapability.ValueType.INT, "");
        // Also built by hand as UNKNOWN with confidence "none". Its member holds a numeric literal
        // rather than a getter name, and the UNKNOWN state keeps allowsProbing false for it.
        list.add(new BydCapability("byd.v2l.constant_4112", BydCapability.Subsystem.V2L, charge, "4112",
                BydCapability.Access.READ, BydCapability.ValueType.UNKNOWN, "", RUNTIME_OEM, "",
                "FRAMEWORK_CONSTANT / SEMANTICS_UNRESOLVED \u2014 significado nao determinado.", RESEARCH_REF,
                "none", BydCapability.State.UNKNOWN));

        // bodywork / doors / lights / belts / radar
        read(list, "byd.body.hood_state", BydCapability.Subsystem.BODY,
                "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice", "getHoodState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.body.trunk_state", BydCapability.Subsystem.BODY,
                "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice", "getTrunkState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.doors.door_state", BydCapability.Subsystem.DOORS,
                "android.hardware.bydauto.doorlock.BYDAutoDoorLockDevice", "getDoorState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.doors.lock_state", BydCapability.Subsystem.DOORS,
                "android.hardware.bydauto.doorlock.BYDAutoDoorLockDevice", "getLockState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.doors.window_state", BydCapability.Subsystem.DOORS,
                "android.hardware.bydauto.bodywork.BYDAutoBodyworkDevice", "getWindowState",
                BydCapability.ValueType.ENUM, "");
        // First of three WRITE entries; each carries the same note in firmwareNotes, stating that
        // writing is not enabled because there is no field confirmation.
        write(list, "byd.doors.lock", BydCapability.Subsystem.DOORS,
                "android.hardware.bydauto.doorlock.BYDAutoDoorLockDevice", "setLockState",
                BydCapability.ValueType.ENUM, "Escrita NAO habilitada: sem confirmacao de campo.");
        read(list, "byd.lights.headlight_state", BydCapability.Subsystem.LIGHTS,
                "android.hardware.bydauto.light.BYDAutoLightDevice", "getHeadLightState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.lights.position_state", BydCapability.Subsystem.LIGHTS,
                "android.hardware.bydauto.light.BYDAutoLightDevice", "getPositionLampState",
                BydCapability.ValueType.ENUM, "");
        write(list, "byd.lights.set_headlight", BydCapability.Subsystem.LIGHTS,
                "android.hardware.bydauto.light.BYDAutoLightDevice", "setHeadLightState",
                BydCapability.ValueType.ENUM, "Escrita NAO habilitada: sem confirmacao de campo.");
        read(list, "byd.safety.belt_state", BydCapability.Subsystem.SAFETY,
                "android.hardware.bydauto.safetybelt.BYDAutoSafetyBeltDevice", "getSafetyBeltState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.adas.radar_distance", BydCapability.Subsystem.ADAS,
                "android.hardware.bydauto.radar.BYDAutoRadarDevice", "getRadarDistance",
                BydCapability.ValueType.FLOAT, "cm");
        read(list, "byd.adas.radar_state", BydCapability.Subsystem.ADAS,
                "android.hardware.bydauto.radar.BYDAutoRadarDevice", "getRadarState",
                BydCapability.ValueType.ENUM, "");

        // HVAC / PM2.5 / tyres / sensors / location / vehicle data
        read(list, "byd.ac.state", BydCapability.Subsystem.AIR_CONDITIONING,
                "android.hardware.bydauto.ac.BYDAutoAcDevice", "getAcState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.ac.temperature", BydCapability.Subsystem.AIR_CONDITIONING,
                "android.hardware.bydauto.ac.BYDAutoAcDevice", "getAcTemperature",
                BydCapability.ValueType.FLOAT, "\u00b0C");
        read(list, "byd.ac.inside_temperature", BydCapability.Subsystem.AIR_CONDITIONING,
                "android.hardware.bydauto.ac.BYDAutoAcDevice", "getInsideTemperature",
                BydCapability.ValueType.FLOAT, "\u00b0C");
        read(list, "byd.ac.outside_temperature", BydCapability.Subsystem.AIR_CONDITIONING,
                "android.hardware.bydauto.ac.BYDAutoAcDevice", "getOutsideTemperature",
                BydCapability.ValueType.FLOAT, "\u00b0C");
        write(list, "byd.ac.set_temperature", BydCapability.Subsystem.AIR_CONDITIONING,
                "android.hardware.bydauto.ac.BYDAutoAcDevice", "setAcTemperature",
                BydCapability.ValueType.FLOAT, "Escrita NAO habilitada: sem confirmacao de campo.");
        read(list, "byd.pm25.inside", BydCapability.Subsystem.PM25,
                "android.hardware.bydauto.ac.BYDAutoAcDevice", "getPm25Inside",
                BydCapability.ValueType.INT, "\u00b5g/m\u00b3");
        read(list, "byd.pm25.outside", BydCapability.Subsystem.PM25,
                "android.hardware.bydauto.ac.BYDAutoAcDevice", "getPm25Outside",
                BydCapability.ValueType.INT, "\u00b5g/m\u00b3");
        // Tyre entries list four pressures but only the front-left temperature.
        String tyre = "android.hardware.bydauto.tyre.BYDAutoTyreDevice";
        read(list, "byd.tyres.pressure_fl", BydCapability.Subsystem.TYRES, tyre,
                "getTyrePressureFrontLeft", BydCapability.ValueType.FLOAT, "kPa");
        read(list, "byd.tyres.pressure_fr", BydCapability.Subsystem.TYRES, tyre,
                "getTyrePressureFrontRight", BydCapability.ValueType.FLOAT, "kPa");
        read(list, "byd.tyres.pressure_rl", BydCapability.Subsystem.TYRES, tyre,
                "getTyrePressureRearLeft", BydCapability.ValueType.FLOAT, "kPa");
        read(list, "byd.tyres.pressure_rr", BydCapability.Subsystem.TYRES, tyre,
                "getTyrePressureRearRight", BydCapability.ValueType.FLOAT, "kPa");
        read(list, "byd.tyres.temperature_fl", BydCapability.Subsystem.TYRES, tyre,
                "getTyreTemperatureFrontLeft", BydCapability.ValueType.FLOAT, "\u00b0C");
        // The GPS state entry below is filed under LOCATION but reads through this sensor class.
        String sensor = "android.hardware.bydauto.sensor.BYDAutoSensorDevice";
        read(list, "byd.sensors.light", BydCapability.Subsystem.SENSORS, sensor,
                "getLightSensorValue", BydCapability.ValueType.FLOAT, "lux");
        read(list, "byd.sensors.rain", BydCapability.Subsystem.SENSORS, sensor,
                "getRainSensorValue", BydCapability.ValueType.FLOAT, "");
        read(list, "byd.location.gps_state", BydCapability.Subsystem.LOCATION, sensor,
                "getGpsState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.vehicle.total_mileage", BydCapability.Subsystem.VEHICLE_DATA, inst,
                "getTotalMileageValue", BydCapability.ValueType.FLOAT, "km");
        read(list, "byd.vehicle.ev_mileage", BydCapability.Subsystem.VEHICLE_DATA, inst,
                "getEVMileageValue", BydCapability.ValueType.FLOAT, "km");
        // The VIN is read from the device manager class, the same string that is later bound to
        // diag for the diagnostics and firmware entries.
        read(list, "byd.vehicle.vin", BydCapability.Subsystem.VEHICLE_DATA,
                "android.hardware.bydauto.BYDAutoDeviceManager", "getVin",
                BydCapability.ValueType.STRING, "");

        // statistics
        String stat = "android.hardware.bydauto.statistic.BYDAutoStatisticDevice";
        read(list, "byd.statistics.trip", BydCapability.Subsystem.STATISTICS, stat,
                "getTripStatistics", BydCapability.ValueType.STRING, "");
        read(list, "byd.statistics.energy", BydCapability.Subsystem.STATISTICS, stat,
                "getEnergyConsumption", BydCapability.ValueType.FLOAT, "kWh/100km");

        // diagnostics (read-only)
        String diag = "android.hardware.bydauto.BYDAutoDeviceManager";
        // Diagnostics entries are READ only; no write helper is called for this subsystem.
        read(list, "byd.diagnostics.dtc_read", BydCapability.Subsystem.DIAGNOSTICS, diag,
                "getDtcList", BydCapability.ValueType.STRING, "");
        read(list, "byd.diagnostics.ecu_list", BydCapability.Subsystem.DIAGNOSTICS, diag,
                "getEcuList", BydCapability.ValueType.STRING, "");

        // infotainment / media / settings / OTA / firmware
        String setting = "android.hardware.bydauto.setting.BYDAutoSettingDevice";
        // The infotainment, media and settings entries all read through one setting class and
        // differ only in subsystem and member.
        read(list, "byd.infotainment.volume", BydCapability.Subsystem.INFOTAINMENT, setting,
                "getVolumeValue", BydCapability.ValueType.INT, "");
        read(list, "byd.media.playback_state", BydCapability.Subsystem.MEDIA, setting,
                "getMediaState", BydCapability.ValueType.ENUM, "");
        read(list, "byd.settings.language", BydCapability.Subsystem.SETTINGS, setting,
                "getLanguageValue", BydCapability.ValueType.STRING, "");
        read(list, "byd.settings.unit_system", BydCapability.Subsystem.SETTINGS, setting,
                "getUnitSystem", BydCapability.ValueType.ENUM, "");
        read(list, "byd.ota.state", BydCapability.Subsystem.OTA,
                "android.hardware.bydauto.ota.BYDAutoOtaDevice", "getOtaState",
                BydCapability.ValueType.ENUM, "");
        read(list, "byd.ota.version", BydCapability.Subsystem.OTA,
                "android.hardware.bydauto.ota.BYDAutoOtaDevice", "getOtaVersion",
                BydCapability.ValueType.STRING, "");
        read(list, "byd.firmware.vehicle_version", BydCapability.Subsystem.FIRMWARE, diag,
                "getVehicleVersion", BydCapability.ValueType.STRING, "");
        read(list, "byd.firmware.ecu_version", BydCapability.Subsystem.FIRMWARE, diag,
                "getEcuVersion", BydCapability.ValueType.STRING, "");
        read(list, "byd.panorama.state", BydCapability.Subsystem.PANORAMA,
                "android.hardware.bydauto.panorama.BYDAutoPanoramaDevice", "getPanoramaState",
                BydCapability.ValueType.ENUM, "");
        // Camera entries name a class outside the bydauto package, yet carry the same runtime
        // requirement string as every other entry.
        read(list, "byd.camera.available_list", BydCapability.Subsystem.CAMERA,
                "android.hardware.AVMCamera", "getCameraList", BydCapability.ValueType.STRING, "");
        read(list, "byd.camera.active_id", BydCapability.Subsystem.CAMERA,
                "android.hardware.AVMCamera", "getCameraId", BydCapability.ValueType.INT, "");

        // Wrapping here makes ENTRIES unmodifiable, so the list can never drift from the map that
        // BY_ID builds from it.
        return Collections.unmodifiableList(list);
    }
}
