/*
 * Turns vehicle observations and stored preferences into a live 44.1 kHz stereo engine sound, and
 * manages imported sound profiles on disk. Callers push snapshots through update() or preview(),
 * and preference changes also arrive through a listener. Each of these calls ensureWorker(), which
 * starts one daemon thread running output() when the model says the sound should be audible. That
 * thread asks target() for a fresh decision before every 20 ms block and stops when playback
 * should end or audio focus is lost. Imported profiles are stored as paired .wav and .json files
 * that are checked again every time they are loaded.
 */
package app.jne.sentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EngineSound implements AutoCloseable{
    /**
     * At 44100 Hz, 882 frames make one 20 ms block, or 1764 interleaved shorts. MAX_LOCAL_VOICES
     * caps imported .wav files. MAX_IDLE_READS caps consecutive zero-length reads.
     */
    private static final int FRAMES=882,STEREO_SAMPLES=FRAMES*2,MAX_LOCAL_VOICES=32,MAX_METADATA_BYTES=4096,MAX_IDLE_READS=16;
    /**
     * A preview lasts 4 s. After a failure or focus loss, a new worker cannot start until 5 s have
     * passed.
     */
    private static final long PREVIEW_MS=4000,RETRY_MS=5000;
    private final Context appContext;
    private final SharedPreferences prefs;
    private final AudioManager audio;
    private final Object profileImportLock=new Object();
    private final AudioAttributes attributes=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    private final File profileRoot;
    private final SharedPreferences.OnSharedPreferenceChangeListener preferencesChanged;
    private volatile Input input=new Input(null,null,null,null,null,0L);
    private volatile long previewUntil,previewStarted,retryAt,framesWritten;
    private volatile String state="DISABLED",lastError="";
    private volatile boolean closed,focusGranted;
    private Thread worker;
    /**
     * The listener ignores null keys and keys outside the engine_sound_ prefix. Turning the enable
     * flag off ends any preview at once. Every relevant change calls ensureWorker(), so a settings
     * change can start or stop playback without a new observation.
     */
    public EngineSound(Context context){appContext=context.getApplicationContext();prefs=appContext.getSharedPreferences("sentry",Context.MODE_PRIVATE);audio=appContext.getSystemService(AudioManager.class);profileRoot=new File(appContext.getFilesDir(),"engine-sound/profiles");preferencesChanged=(sharedPreferences,key)->{if(key==null||!key.startsWith("engine_sound_"))return;if(key.equals("engine_sound_enabled")&&!sharedPreferences.getBoolean(key,false))previewUntil=0L;ensureWorker();};prefs.registerOnSharedPreferenceChangeListener(preferencesChanged);}
    public void update(Boolean carOn,Double speedKmh,Integer accelPct,long observedAtElapsedMs){update(carOn,speedKmh,accelPct,null,null,observedAtElapsedMs);}
    public void update(Boolean carOn,Double speedKmh,Integer accelPct,Integer brakePct,long observedAtElapsedMs){update(carOn,speedKmh,accelPct,brakePct,null,observedAtElapsedMs);}
    /**
     * Swaps in a whole immutable snapshot through the volatile field, so the worker never sees a
     * mix of old and new fields.
     */
    public void update(Boolean carOn,Double speedKmh,Integer accelPct,Integer brakePct,String gear,long observedAtElapsedMs){input=new Input(carOn,speedKmh,accelPct,brakePct,gear,observedAtElapsedMs);ensureWorker();}

    // Starts or renews a bounded preview only after a fresh parked observation.
    public boolean preview(Boolean carOn,Double speedKmh,String gear,long observedAtElapsedMs){long now=SystemClock.elapsedRealtime();Input candidate=new Input(carOn,speedKmh,0,0,gear,observedAtElapsedMs);if(closed||!parked(candidate,now)){lastError="preview_requires_fresh_parked_state";return false;}input=candidate;previewStarted=now;previewUntil=now+PREVIEW_MS;retryAt=0L;ensureWorker();return true;}
    /**
     * Only clears the deadline. The worker notices on its next target() call and falls back to the
     * normal enable preference.
     */
    public void cancelPreview(){previewUntil=0L;}
    /**
     * Passes the current time so the model can reject an observation that is parked but too old.
     */
    private static boolean parked(Input value,long now){return EngineSoundModel.canPreview(value.carOn,value.speed,value.gear,value.at,now);}
    /**
     * During a live preview that is still parked, the enable preference is ignored and a synthetic
     * rev curve is used instead. Throttle is round(sin(pi*phase)*90). At 1000 ms the phase is 0.25
     * and the throttle is 64, and at 2000 ms it is 90. It falls back to 0 at 4000 ms. Once the
     * window expires or the parked check fails, previewUntil is cleared, so later calls take the
     * normal path.
     */
    private EngineSoundModel.Target target(){Input snapshot=input;long now=SystemClock.elapsedRealtime();if(previewUntil>now&&parked(snapshot,now)){double phase=Math.max(0d,Math.min(1d,(now-previewStarted)/(double)PREVIEW_MS));int throttle=(int)Math.round(Math.sin(Math.PI*phase)*90d);return EngineSoundModel.target(true,true,0d,throttle,0,snapshot.at,now,profile(),level(),intensity());}previewUntil=0;return EngineSoundModel.target(prefs.getBoolean("engine_sound_enabled",false),snapshot.carOn,snapshot.speed,snapshot.accel,snapshot.brake,snapshot.at,now,profile(),level(),intensity());}
    /**
     * Any stored value other than "sport" or a well-formed local id falls back to "electric". The
     * id is not checked against files here.
     */
    private String profile(){String stored=prefs.getString("engine_sound_profile","electric");return "sport".equals(stored)||isLocalId(stored)?stored:"electric";}
    /**
     * Clamped to 0..30, with a default of 15.
     */
    private int level(){return Math.max(0,Math.min(30,prefs.getInt("engine_sound_level_pct",15)));}
    /**
     * Clamped to 0..100, with a default of 60.
     */
    private int intensity(){return Math.max(0,Math.min(100,prefs.getInt("engine_sound_intensity_pct",60)));}
    /**
     * Synchronized so that two callers cannot both start a worker. When the target is inaudible it
     * only copies the model's state string. A live worker, or a retry deadline still in the
     * future, also prevents a new start.
     */
    private synchronized void ensureWorker(){if(closed)return;EngineSoundModel.Target target=target();if(!target.audible){state=target.state;return;}if(worker!=null&&worker.isAlive())return;if(SystemClock.elapsedRealtime()<retryAt)return;worker=new Thread(this::output,"jne-sentry-engine-sound");worker.setDaemon(true);worker.start();}
    /**
     * The focus listener turns any change other than AUDIOFOCUS_GAIN into a stop plus a 5 s retry
     * delay. The track buffer is at least 7056 bytes, which is two 16-bit stereo blocks. When the
     * selected profile changes, the sample is reloaded and verified, and fresh synth and shaper
     * objects are created so no state carries over from the previous profile. track.write counts
     * shorts, so framesWritten grows by count/2. The inner loop resumes after partial writes and
     * re-checks audibility between them. State becomes PREVIEW or PLAYING only after a complete
     * block is written. Any exception marks the sound UNAVAILABLE and sets a retry time. The
     * finally block always releases the track and focus, then clears worker under the lock so
     * ensureWorker can start a new thread.
     */
    private void output(){AudioTrack track=null;AudioFocusRequest focus=null;try{if(audio==null)throw new IllegalStateException("audio_service_unavailable");focus=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attributes).setOnAudioFocusChangeListener(change->{focusGranted=change==AudioManager.AUDIOFOCUS_GAIN;if(!focusGranted)retryAt=SystemClock.elapsedRealtime()+RETRY_MS;}).build();focusGranted=audio.requestAudioFocus(focus)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED;if(!focusGranted)throw new IllegalStateException("audio_focus_unavailable");int minimum=AudioTrack.getMinBufferSize(EngineSoundModel.SAMPLE_RATE,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);if(minimum<=0)throw new IllegalStateException("audio_format_unavailable");track=new AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(new AudioFormat.Builder().setSampleRate(EngineSoundModel.SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(minimum,STEREO_SAMPLES*4)).build();if(track.getState()!=AudioTrack.STATE_INITIALIZED)throw new IllegalStateException("audio_track_unavailable");track.play();EngineSoundModel synth=new EngineSoundModel();EngineSoundStereo shaper=new EngineSoundStereo();short[] samples=new short[FRAMES];short[] stereo=new short[STEREO_SAMPLES];String renderedProfile="";EngineSoundProfile renderedSample=null;while(!closed&&!Thread.currentThread().isInterrupted()){EngineSoundModel.Target target=target();if(!target.audible){state=target.state;break;}if(!focusGranted){state="FOCUS_LOST";break;}String selected=profile();if(!selected.equals(renderedProfile)){renderedSample=isLocalId(selected)?loadVerifiedProfile(appContext,selected):null;renderedProfile=selected;synth=new EngineSoundModel();shaper=new EngineSoundStereo();}synth.render(samples,target,selected,prefs.getInt("engine_sound_bass_pct",80),prefs.getInt("engine_sound_pops_pct",40),prefs.getBoolean("engine_sound_supercharger",true),renderedSample);shaper.interleave(samples,stereo,prefs.getInt("engine_sound_spread_pct",0));int offset=0;while(offset<stereo.length&&!closed&&focusGranted&&target().audible){int count=track.write(stereo,offset,stereo.length-offset,AudioTrack.WRITE_BLOCKING);if(count<=0)throw new IllegalStateException("audio_write_"+count);offset+=count;framesWritten+=count/2;}if(offset==stereo.length){state=previewUntil>SystemClock.elapsedRealtime()?"PREVIEW":"PLAYING";lastError="";}}}catch(RuntimeException|IOException error){state="UNAVAILABLE";lastError=error.getClass().getSimpleName()+": "+error.getMessage();retryAt=SystemClock.elapsedRealtime()+RETRY_MS;}finally{if(track!=null){try{track.pause();track.flush();}catch(RuntimeException ignored){}try{track.release();}catch(RuntimeException ignored){}}focusGranted=false;if(audio!=null&&focus!=null){try{audio.abandonAudioFocusRequest(focus);}catch(RuntimeException ignored){}}synchronized(this){worker=null;}if(closed)state="CLOSED";}}

    // Current settings and playback state.
    public JSONObject status(){JSONObject out=new JSONObject();try{out.put("enabled",prefs.getBoolean("engine_sound_enabled",false)).put("profile",profile()).put("levelPct",level()).put("output","CABIN").put("intensityPct",intensity()).put("bassPct",prefs.getInt("engine_sound_bass_pct",80)).put("popsPct",prefs.getInt("engine_sound_pops_pct",40)).put("supercharger",prefs.getBoolean("engine_sound_supercharger",true)).put("spreadPct",prefs.getInt("engine_sound_spread_pct",0)).put("channels",2).put("previewUntilElapsedMs",previewUntil).put("state",state).put("framesWritten",framesWritten).put("observedAtElapsedMs",input.at).put("lastError",lastError);}catch(JSONException ignored){}return out;}
    /**
     * Resets the snapshot to all-null with time 0. The running worker re-evaluates it on its next
     * target() call.
     */
    public void stop(){previewUntil=0L;input=new Input(null,null,null,null,null,0L);state="STOPPED";}
    private static boolean isLocalId(String value){return EngineSoundProfile.isLocalId(value);}
    /**
     * Serializes imports so that the profile-count check and the file writes of two imports cannot
     * interleave.
     */
    public JSONObject importProfile(Uri uri,String requestedName)throws IOException{synchronized(profileImportLock){return importProfileLocked(uri,requestedName);}}
    /**
     * Only content: and file: URIs are accepted. The bytes are decoded before anything touches
     * disk, so a malformed file never reaches storage. The limit counts .wav files only. Each file
     * is written to a .part file, synced, and then atomically renamed. The .json is renamed last,
     * and profiles() lists only .json files, so a profile never appears before its wave is in
     * place. The finally block removes any .part files left behind.
     */
    private JSONObject importProfileLocked(Uri uri,String requestedName)throws IOException{if(closed||uri==null||!("content".equals(uri.getScheme())||"file".equals(uri.getScheme())))throw new IOException("sound_document_required");byte[] bytes=readBounded(appContext.getContentResolver().openInputStream(uri));EngineSoundProfile profile=EngineSoundProfile.decode(bytes);if(!profileRoot.isDirectory()&&!profileRoot.mkdirs())throw new IOException("sound_storage_unavailable");File[] existing=profileRoot.listFiles((directory,name)->name.endsWith(".wav"));if(existing!=null&&existing.length>=MAX_LOCAL_VOICES)throw new IOException("sound_profile_limit");String id="local."+UUID.randomUUID();File temporary=new File(profileRoot,id+".part");File wave=new File(profileRoot,id+".wav");File metadata=new File(profileRoot,id+".json");File metadataTemporary=new File(profileRoot,id+".json.part");JSONObject result;try{result=new JSONObject().put("id",id).put("name",EngineSoundProfile.displayName(requestedName)).put("format","jne-engine-sound/1").put("sampleRate",profile.sampleRate).put("frames",profile.samples.length).put("bytes",bytes.length).put("sha256",EngineSoundProfile.sha256(bytes)).put("installed",true).put("source","USER_DOCUMENT").put("sourceChannels",profile.sourceChannels).put("durationMs",profile.durationMs()).put("createdAt",System.currentTimeMillis());try(FileOutputStream out=new FileOutputStream(temporary)){out.write(bytes);out.getFD().sync();}Files.move(temporary.toPath(),wave.toPath(),StandardCopyOption.ATOMIC_MOVE);try(FileOutputStream out=new FileOutputStream(metadataTemporary)){out.write(result.toString().getBytes(StandardCharsets.UTF_8));out.getFD().sync();}Files.move(metadataTemporary.toPath(),metadata.toPath(),StandardCopyOption.ATOMIC_MOVE);}catch(JSONException error){throw new IOException("sound_metadata_invalid",error);}finally{if(temporary.exists())temporary.delete();if(metadataTemporary.exists())metadataTemporary.delete();}return result;}
    /**
     * The two built-in synthesized profiles come first. Local entries are sorted by file name and
     * stop at 34 results, which is 2 built-ins plus 32 local ones. Each entry is fully
     * re-verified. If metadata or audio fails, a placeholder marked FAILED and not installed is
     * added instead, so the id stays visible.
     */
    public JSONArray profiles(){JSONArray result=new JSONArray();try{result.put(new JSONObject().put("id","electric").put("name","JNE Elétrico sintetizado").put("installed",true).put("source","ORIGINAL_SYNTHESIS"));result.put(new JSONObject().put("id","sport").put("name","JNE Esportivo sintetizado").put("installed",true).put("source","ORIGINAL_SYNTHESIS"));File[] files=profileRoot.listFiles();if(files!=null)Arrays.sort(files,Comparator.comparing(File::getName));if(files!=null)for(File file:files){String fileName=file.getName();if(!fileName.endsWith(".json")||!isLocalId(fileName.substring(0,fileName.length()-5))||file.length()>MAX_METADATA_BYTES||result.length()>=34)continue;String id=fileName.substring(0,fileName.length()-5);try{JSONObject verifiedMetadata=readMetadata(profileRoot,id);EngineSoundProfile verified=loadVerifiedProfile(appContext,id);verifiedMetadata.put("durationMs",verified.durationMs()).put("sourceChannels",verified.sourceChannels).put("integrity","VERIFIED").put("installed",true);result.put(verifiedMetadata);}catch(JSONException|IOException ignored){result.put(new JSONObject().put("id",id).put("name","Som importado indisponível").put("installed",false).put("integrity","FAILED").put("source","USER_DOCUMENT"));}}}catch(JSONException ignored){}return result;}
    /**
     * Closes the stream in every case and rejects anything over 8388608 bytes, which is 8 MiB. A
     * zero-length read does not count as end of stream, but more than 16 in a row ends the read
     * with an error.
     */
    private static byte[] readBounded(InputStream opened)throws IOException{if(opened==null)throw new IOException("sound_document_unavailable");try(InputStream input=opened;ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int read,consecutiveIdleReads=0;while((read=input.read(buffer))!=-1){if(read==0){if(++consecutiveIdleReads>MAX_IDLE_READS)throw new IOException("sound_document_unavailable");continue;}consecutiveIdleReads=0;if(out.size()+read>EngineSoundProfile.MAX_BYTES)throw new IOException("sound_file_too_large");out.write(buffer,0,read);}return out.toByteArray();}}
    /**
     * Accepts only a well-formed local id whose metadata file is non-empty and at most 4096 bytes.
     * The id, format and source fields must match what importProfileLocked writes.
     */
    private static JSONObject readMetadata(File root,String id)throws IOException,JSONException{if(!isLocalId(id)){throw new IOException("sound_profile_id_invalid");}File metadataFile=new File(root,id+".json");if(!metadataFile.isFile()||metadataFile.length()<=0L||metadataFile.length()>MAX_METADATA_BYTES)throw new IOException("sound_metadata_invalid");JSONObject metadata=new JSONObject(new String(readBounded(new FileInputStream(metadataFile)),StandardCharsets.UTF_8));if(!id.equals(metadata.optString("id"))||!"jne-engine-sound/1".equals(metadata.optString("format"))||!"USER_DOCUMENT".equals(metadata.optString("source")))throw new IOException("sound_metadata_invalid");return metadata;}
    /**
     * Resolves the directory from the given context, so it can work without an instance. The byte
     * length and SHA-256 are checked against the metadata before decoding. The decoded sample rate
     * and frame count must then match as well. JSON errors are reported as IOException so callers
     * handle a single exception type.
     */
    public static EngineSoundProfile loadVerifiedProfile(Context context,String id)throws IOException{File root=new File(context.getApplicationContext().getFilesDir(),"engine-sound/profiles");try{JSONObject metadata=readMetadata(root,id);byte[] bytes=readBounded(new FileInputStream(new File(root,id+".wav")));if(bytes.length!=metadata.optInt("bytes",-1))throw new IOException("sound_integrity_failed");EngineSoundProfile.verifyDigest(bytes,metadata.optString("sha256"));EngineSoundProfile candidate=EngineSoundProfile.decode(bytes);if(candidate.sampleRate!=metadata.optInt("sampleRate",-1)||candidate.samples.length!=metadata.optInt("frames",-1))throw new IOException("sound_metadata_invalid");return candidate;}catch(JSONException error){throw new IOException("sound_metadata_invalid",error);}}
    /**
     * Setting closed under the lock prevents ensureWorker from starting any new thread. The worker
     * is interrupted and joined for up to 1 s. The join is skipped when close runs on the worker
     * itself, and the caller's interrupt flag is restored if the wait is interrupted.
     */
    @Override public void close(){Thread waiting;synchronized(this){closed=true;prefs.unregisterOnSharedPreferenceChangeListener(preferencesChanged);waiting=worker;if(waiting!=null)waiting.interrupt();}if(waiting!=null&&waiting!=Thread.currentThread()){try{waiting.join(1000L);}catch(InterruptedException ignored){Thread.currentThread().interrupt();}}state="CLOSED";}
    /**
     * An immutable observation. Null fields mean the value is unknown, and at is the
     * elapsed-realtime time used for freshness checks.
     */
    private static final class Input{final Boolean carOn;final Double speed;final Integer accel,brake;final String gear;final long at;Input(Boolean carOn,Double speed,Integer accelPct,Integer brakePct,String selectedGear,long observedAtElapsedMs){this.carOn=carOn;this.speed=speed;this.accel=accelPct;this.brake=brakePct;this.gear=selectedGear;this.at=observedAtElapsedMs;}}
}
