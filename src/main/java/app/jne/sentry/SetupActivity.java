/*
 * Builds a scrolling setup checklist that covers camera and storage permissions, DVR space, phone
 * pairing, automatic start on the head unit, parked power and the theme. onCreate creates the root
 * layout once. onResume then clears it and rebuilds every section from current permission grants,
 * a stored preference flag and the application's runtime status. Because of this, coming back from
 * another screen or from system settings shows fresh state.
 */
package app.jne.sentry;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class SetupActivity extends SentryActivity {
    /**
     * Vertical container that text and button append to; it is created in onCreate and must exist
     * before onResume fills it.
     */
    private LinearLayout root;
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv=new ScrollView(this); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(24,24,24,24); root.setBackgroundColor(BG); sv.addView(root); setContentView(sv);
    }
    @Override protected void onResume() {
        // The views are cleared first because onResume runs on every return to the screen; without
        // this, each resume would append a duplicate checklist.
        super.onResume(); root.removeAllViews(); button("Voltar",this::finish); text("Seu Sentry pronto para usar",26);
        boolean camera = checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;
        boolean storage = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
        boolean base=camera&&storage;
        text("1 · Câmeras e armazenamento",21); text(base?"Permissões principais concedidas.":"Permita câmera e armazenamento para gravar no carro.",17);
        // The grant button appears only while either permission is missing; request code 26 is not
        // read anywhere in this class.
        if (!base) button("Conceder permissões",()->requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},26));
        text("2 · Espaço do DVR",21); text("O DVR grava em loop: o mais recente substitui o mais antigo dentro do espaço que você escolher.",17);
        button("Escolher espaço", ()->startActivity(new Intent(this,StorageActivity.class)));
        text("3 · Acesso pelo celular",21);
        // One runtime instance, taken from the application, feeds both the pairing text and the
        // parked power status below.
        AgentRuntime r=((SentryApp)getApplication()).runtime();
        text(r.remote.paired()?"Sentry já vinculado à sua conta. No telefone: JNE App › Meu Carro › JNE Sentry.":"Abra Conta no Sentry e leia o QR pelo JNE App do telefone. As gravações ficam nesta central.",17);
        // Opens the main screen with the tab extra set to 4, then finishes so that Back does not
        // return to this checklist.
        button("Abrir Meu Carro e QR",()->{startActivity(new Intent(this,MainActivity.class).putExtra("tab",4));finish();});
        text("4 · Início automático na central",21);
        // Reads false until something writes the flag to the "sentry" preferences.
        boolean confirmed = getSharedPreferences("sentry",MODE_PRIVATE).getBoolean("byd_autostart_confirmed", false);
        text(confirmed?"Início automático confirmado na central. O desbloqueador prepara esta opção automaticamente após instalar o Sentry.":"Na BYD, abra o gerenciador e deixe DESLIGADA a opção ‘Desativar AutoStart’ para JNE Sentry. Assim a central permite retomar o agente ao ligar. As câmeras e o acesso remoto precisam da multimídia alimentada e conectada.",17);
        // If the BYD manager package has no launch intent, this app's system details page opens
        // instead.
        button("Abrir início automático da BYD",()->{Intent byd=getPackageManager().getLaunchIntentForPackage("com.byd.appstartmanagement");if(byd!=null)startActivity(byd);else startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));});
        // Falls back to "IDLE" when the status lacks the key; only an exact "HELD" shows the
        // accepted message.
        String parked=r.status().optString("parkedRemotePower","IDLE");
        text("Acesso com o carro estacionado",21);
        text("HELD".equals(parked)?"A central aceitou a retenção de energia do agente. Confira o acesso pelo telefone após estacionar.":"Execute o desbloqueador JNE atualizado para preparar as permissões de energia da BYD. O agente precisa estar vinculado e ativo.",17);
        text("Tema automático",21);
        text("As cores seguem o modo claro ou escuro informado pela multimídia. Não há ajuste de horário.",17);
    }
    /**
     * Sizes are passed as plain numbers, which setTextSize treats as sp; the padding values are
     * raw pixels.
     */
    private void text(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(TEXT);t.setPadding(0,16,0,12);root.addView(t);}
    /**
     * The minimum height is 52 dp converted to pixels, for example 104 px at density 2.0. The
     * Runnable runs on every click.
     */
    private void button(String s,Runnable a){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setMinHeight(Math.round(52*getResources().getDisplayMetrics().density));b.setOnClickListener(v->a.run());root.addView(b);}
}
