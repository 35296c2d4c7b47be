/*
 * Defines the diagnostic-trouble-code contract: a module reads codes and clears them, and returns
 * value objects that reject inconsistent results. DtcObservation holds one code with its ECU,
 * status, optional description, timestamp and provenance. ReadResult wraps a list of observations
 * under a capability state, and ClearResult links a clear outcome to the reads taken before and
 * after. Each constructor throws IllegalArgumentException when its fields contradict one another,
 * so a caller cannot, for example, report a confirmed clear without an empty post-read.
 */
package app.jne.vehicle.byd;

import java.util.Collections;
import java.util.List;

public interface VehicleDiagnosticModule {
    ReadResult readDtc();
    ClearResult clearDtc();

    final class DtcObservation {
        private final VehicleEcu ecu; private final String code, rawCode, status, description, descriptionSource;
        private final long timestamp; private final String sourceProtocol, sourceClass, rawEvidenceHash, confidence;
        public DtcObservation(VehicleEcu ecu,String code,String rawCode,String status,String description,String descriptionSource,long timestamp,String sourceProtocol,String sourceClass,String rawEvidenceHash,String confidence){
            if(ecu==null) throw new IllegalArgumentException("ECU required");
            this.ecu=ecu;
            this.code=VehicleAgentValidation.requireText(code,"vehicle.dtc.code",64);
            this.rawCode=VehicleAgentValidation.requireText(rawCode,"vehicle.dtc.rawCode",128);
            this.status=VehicleAgentValidation.requireText(status,"vehicle.dtc.status",64);
            this.description=VehicleAgentValidation.optionalText(description,"vehicle.dtc.description",256);
            this.descriptionSource=VehicleAgentValidation.optionalText(descriptionSource,"vehicle.dtc.descriptionSource",128);
            // A description without a source is rejected, although a source without a description
            // is allowed.
            if(!this.description.isEmpty()&&this.descriptionSource.isEmpty()) throw new IllegalArgumentException("DTC description requires a source");
            if(timestamp<=0) throw new IllegalArgumentException("DTC timestamp required"); this.timestamp=timestamp;
            this.sourceProtocol=VehicleAgentValidation.requireText(sourceProtocol,"vehicle.dtc.sourceProtocol",128);
            this.sourceClass=VehicleAgentValidation.requireText(sourceClass,"vehicle.dtc.sourceClass",192);
            this.rawEvidenceHash=VehicleAgentValidation.requireText(rawEvidenceHash,"vehicle.dtc.rawEvidenceHash",128);
            // The hash must be exactly 64 lowercase hex characters, so uppercase digits or a
            // shorter string fail even after requireText has accepted them.
            if(!this.rawEvidenceHash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("DTC evidence hash must be SHA-256");
            this.confidence=VehicleAgentValidation.requireText(confidence,"vehicle.dtc.confidence",32);}
    public VehicleEcu ecu(){return ecu;}public String code(){return code;}public String rawCode(){return rawCode;}public String status(){return status;}public String description(){return description;}public String descriptionSource(){return descriptionSource;}
    public long timestamp(){return timestamp;}public String sourceProtocol(){return sourceProtocol;}public String sourceClass(){return sourceClass;}public String rawEvidenceHash(){return rawEvidenceHash;}public String confidence(){return confidence;}}

    final class ReadResult {
        private final VehicleDiagnostics.CapabilityState status; private final List<DtcObservation> observations; private final String detail;
        public ReadResult(VehicleDiagnostics.CapabilityState status,List<DtcObservation> observations,String detail){
            // A null status becomes UNVERIFIED and null observations become an empty list.
            // List.copyOf then makes an unmodifiable copy and throws NullPointerException if any
            // element is null.
            this.status=status==null?VehicleDiagnostics.CapabilityState.UNVERIFIED:status; this.observations=List.copyOf(observations==null?Collections.emptyList():observations);
            this.detail=VehicleAgentValidation.requireText(detail,"vehicle.dtc.read.detail",256);
            // Only AVAILABLE reads may carry codes: a read built with a null status and one
            // observation becomes UNVERIFIED and throws.
            if(this.status!=VehicleDiagnostics.CapabilityState.AVAILABLE&&!this.observations.isEmpty()) throw new IllegalArgumentException("unavailable DTC read cannot contain codes");}
        public VehicleDiagnostics.CapabilityState status(){return status;}public List<DtcObservation> observations(){return observations;}public String detail(){return detail;}
    }

    enum ClearState {CLEARED_CONFIRMED,STILL_PRESENT,CLEAR_FAILED,UNKNOWN,UNSUPPORTED}

    final class ClearResult {
        private final ClearState state; private final ReadResult before, after; private final String detail;
        /**
         * A null state is treated as UNKNOWN, which, like CLEAR_FAILED, accepts any combination of
         * reads.
         */
        public ClearResult(ClearState state,ReadResult before,ReadResult after,String detail){this.state=state==null?ClearState.UNKNOWN:state;
            this.before=before; this.after=after; this.detail=VehicleAgentValidation.requireText(detail,"vehicle.dtc.clear.detail",256);
            // This null check must come first, because the next two lines call
            // after.observations() and would otherwise fail with NullPointerException.
            if((this.state==ClearState.CLEARED_CONFIRMED||this.state==ClearState.STILL_PRESENT)&&(before==null||after==null)) throw new IllegalArgumentException("confirmed clear result requires pre-read and post-read");
            // The contents of the before read are never compared with the after read, so
            // STILL_PRESENT only proves that the post-read is non-empty.
            // A confirmed clear needs a post-read that actually read the codes and found none.
            if(this.state==ClearState.CLEARED_CONFIRMED&&(after.status()!=VehicleDiagnostics.CapabilityState.AVAILABLE||!after.observations().isEmpty())) throw new IllegalArgumentException("cleared confirmation requires empty post-read");
            if(this.state==ClearState.STILL_PRESENT&&after.observations().isEmpty()) throw new IllegalArgumentException("still-present result requires post-read DTC");
            // UNSUPPORTED must carry no reads at all, the reverse of what the two confirmed states
            // require.
            if(this.state==ClearState.UNSUPPORTED&&(before!=null||after!=null)) throw new IllegalArgumentException("unsupported clear cannot invent reads");}
        public ClearState state(){return state;}public ReadResult before(){return before;}public ReadResult after(){return after;}public String detail(){return detail;}
    }
}
