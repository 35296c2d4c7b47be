/*
 * Builds the DVR storage screen: a status summary, the recording volume choice, the loop quota,
 * bulk deletion of recordings and selection of an external copy folder. Settings are written to
 * the "sentry" preferences and then signalled to the runtime's storage through segmentClosed,
 * cancelArchive or a "refresh" command. refresh reads storage status and redraws the summary after
 * each change. Deletion runs on a private single-thread executor and reports back with
 * runOnUiThread.
 */
package app.jne.sentry;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StorageActivity extends SentryActivity {
 /**
  * Used only for deleting recordings, so a long deletion does not block the UI.
  */
 private final ExecutorService io=Executors.newSingleThreadExecutor();
 private AgentRuntime runtime; private SharedPreferences prefs; private LinearLayout root; private TextView status;
 /**
  * Rounds dp times density, e.g. 52 dp at density 1.5 gives 78 px.
  */
 private int dp(int n){return Math.round(n*getResources().getDisplayMetrics().density);}
 private void text(String s){TextView t=new TextView(this); t.setText(s); t.setTextColor(TEXT); t.setTextSize(17); t.setPadding(0,dp(12),0,dp(8)); root.addView(t);}
 private void button(String s,Runnable action){Button b=new Button(this); b.setText(s); b.setAllCaps(false); b.setTextColor(TEXT); b.setBackgroundTintList(ColorStateList.valueOf(SURFACE2)); b.setMinHeight(dp(52)); b.setOnClickListener(v->action.run()); root.addView(b);}
 /**
  * The status view is created before refresh is first called, since refresh does nothing while
  * status is null.
  */
 @Override public void onCreate(Bundle b){super.onCreate(b); runtime=((SentryApp)getApplication()).runtime(); prefs=getSharedPreferences("sentry",MODE_PRIVATE);
  ScrollView scroll=new ScrollView(this); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24),dp(20),dp(24),dp(24)); root.setBackgroundColor(BG); scroll.addView(root); setContentView(scroll); button("Voltar",this::finish); text("Espaço do DVR"); status=new TextView(this); status.setTextColor(TEXT); root.addView(status); refresh();
  // The spinner lists volume labels in the order storage returns them; the one whose id equals the
  // stored id (default "public") is preselected, otherwise the first stays selected.
  text("Destino de gravação. A troca entra no próximo início; se o volume removível estiver ausente, usa a memória da central."); List<MediaStorage.Volume> volumes=runtime.storage.volumes(); Spinner volume=new Spinner(this); volume.setMinimumHeight(dp(56)); volume.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,volumes.stream().map(MediaStorage.Volume::label).toArray(String[]::new))); for(int i=0;i<volumes.size();i++) if(volumes.get(i).id().equals(prefs.getString("storage_volume","public"))) volume.setSelection(i); root.addView(volume);
  // Stores the chosen volume's id and redraws the status right away.
  volume.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> p,View v,int n,long id){prefs.edit().putString("storage_volume",volumes.get(n).id()).apply(); refresh();}@Override public void onNothingSelected(AdapterView<?> p){}});
  // The quota is stored in MB and shown in GB, e.g. the default 4096 MB appears as "4.0".
  text("Gravação em loop (DVR): ao atingir o limite, os vídeos mais antigos são substituídos pelos novos, inclusive os marcados por eventos. Exporte um vídeo para guardá-lo fora do ciclo."); text("Espaço máximo para gravações (GB)"); EditText quota=new EditText(this); quota.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); quota.setText(String.valueOf(prefs.getInt("storage_quota_mb",4096)/1024.0)); quota.setTextColor(TEXT); quota.setMinimumHeight(dp(56)); root.addView(quota);
  // A comma decimal is accepted, e.g. "1,5" becomes 1.5 GB and is stored as 1536 MB; values
  // outside 0.25 to 64 GB, non-numbers and non-finite input all end in the same range toast and
  // leave the preference untouched.
  button("Salvar limite",()->{try{double gb=Double.parseDouble(quota.getText().toString().replace(',','.'));if(!Double.isFinite(gb)||gb<0.25||gb>64)throw new IllegalArgumentException();prefs.edit().putInt("storage_quota_mb",(int)Math.round(gb*1024)).apply();runtime.storage.segmentClosed();runtime.command("refresh");refresh();toast("Limite salvo. O DVR continua gravando em loop.");}catch(Exception e){toast("Informe de 0,25 a 64 GB");}});
  button("Abrir gravações",()->startActivity(new Intent(this,MediaLibraryActivity.class)));
  // Deletion runs over every listed volume root and sums the counts returned; an exception on any
  // volume stops the loop and shows only the failure toast.
  button("Apagar gravações do DVR",()->new AlertDialog.Builder(this).setTitle("Apagar gravações?")
      .setMessage("Apaga os vídeos armazenados pelo DVR, inclusive os de eventos. A gravação atual continua. Conta, configurações e histórico de viagens permanecem.")
      .setPositiveButton("Apagar gravações",(d,w)->io.execute(()->{try{int count=0;for(MediaStorage.Volume v:runtime.storage.volumes())count+=runtime.store.clearRecordings(v.root());int n=count;runOnUiThread(()->{toast(n+" gravações apagadas"); refresh();});}catch(Exception e){runOnUiThread(()->toast("Não foi possível apagar todas as gravações"));}}))
      .setNegativeButton("Cancelar",null).show());
  // Request code 81 links this folder picker to onActivityResult, which persists the tree only
  // when both read and write grants come back.
  button("Escolher pasta de cópia externa (SD/USB)",()->startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),81));
  // Removing the preference and cancelling the archive turns off external copying without touching
  // recordings already copied.
  button("Desativar cópia externa",()->{prefs.edit().remove("storage_archive_tree").apply();runtime.storage.cancelArchive();refresh();});
  text("A cópia externa recebe segmentos finalizados e verifica SHA-256. O original é preservado; desconectar SD/USB não interrompe a gravação interna.");}
 private EditText number(String label,int value){text(label); EditText v=new EditText(this); v.setInputType(InputType.TYPE_CLASS_NUMBER); v.setText(String.valueOf(value)); v.setTextColor(TEXT); v.setMinimumHeight(dp(56)); root.addView(v); return v;}
 /**
  * Byte counts are shown in whole MiB by integer division, e.g. 5,000,000 bytes shows as 4 MiB.
  */
 private void refresh(){if(status!=null){JSONObject s=runtime.storage.status(); status.setText("Livre: "+s.optLong("freeBytes")/1048576+" MiB · gravações: "+s.optLong("usedBytes")/1048576+" MiB\nCópia externa: "+s.optString("archive")+"\n"+s.optString("reason")+"\n"+s.optString("archiveReason"));}}
 private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
 // The chosen tree must grant both read and write access before it is persisted
 @Override protected void onActivityResult(int req,int result,Intent data){super.onActivityResult(req,result,data); if(req==81&&result==RESULT_OK&&data!=null&&data.getData()!=null)try{Uri tree=data.getData();int flags=data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);if(flags!=(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION))throw new SecurityException("Pasta sem acesso de leitura e escrita");getContentResolver().takePersistableUriPermission(tree,flags);runtime.storage.cancelArchive();prefs.edit().putString("storage_archive_tree",tree.toString()).apply(); runtime.storage.segmentClosed();refresh();}catch(Exception e){toast("Não foi possível manter acesso à pasta");}}
 /**
  * shutdown lets a deletion already queued run to completion, unlike an interrupting shutdown.
  */
 @Override protected void onDestroy(){io.shutdown();super.onDestroy();} }
