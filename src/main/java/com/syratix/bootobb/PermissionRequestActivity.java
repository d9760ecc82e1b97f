package com.syratix.bootobb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Locale;

/**
 * Full-screen black activity that explains the storage permission in a dialog, then asks for it.
 * It finishes only once the permission is granted.
 */
public class PermissionRequestActivity extends Activity
	implements ActivityCompat.OnRequestPermissionsResultCallback, DialogInterface.OnClickListener {
	/**
	 * Each table's index 0 is null and only index 1, the message, is read. Keys are compared with
	 * Locale.toString(), so "zh_TW" matches but "zh-TW" would not.
	 */
	private HashMap<String, String[]> m_loc;	// Array of text strings, indexed by language.
	private String[] m_strings;
	private AlertDialog m_alertDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("BootOBB", "Second.onCreate");
		super.onCreate(savedInstanceState);
		// Plain black backdrop behind the dialog, so the screen behind it stays empty.
		setContentView(new MyView(this));

		// Build our localized text strings 
		m_loc = new HashMap<>(16);
		// en: "%s" is left blank; filled in with application display name 
		m_loc.put("en", new String[] { null, "%s needs permission to access your device storage, in order to read and write game files. It does not access your media or private files." });
		// fr: "%s" is left blank; filled in with application display name 
		m_loc.put("fr", new String[] { null, "%s a besoin de votre permission pour accéder au stockage de votre appareil pour lire et écrire les fichiers de jeu. Il n'accède pas à vos fichiers privés ni à vos fichiers multimédia." });
		// de: "%s" is left blank; filled in with application display name
		m_loc.put("de", new String[] { null, "Für den Lese- und Schreibzugriff auf Spieldaten musst du %s die Erlaubnis geben, auf deinen Gerätespeicher zuzugreifen. Es findet kein Zugriff auf deine Medien oder privaten Daten statt." });
		// it: "%s" is left blank; filled in with application display name
		m_loc.put("it", new String[] { null, "%s richiede l’autorizzazione per accedere al sistema di archiviazione del sistema, per poter leggere e sovrascrivere i file di gioco. Non accede ai file media o ai dati personali." });
		// es: "%s" is left blank; filled in with application display name
		m_loc.put("es", new String[] { null, "%s necesita permiso para ingresar al almacenamiento de tu dispositivo con el fin de leer y escribir archivos del juego. No ingresará a tus archivos multimedia o archivos privados." });
		// pt: "%s" is left blank; filled in with application display name
		m_loc.put("pt", new String[] { null, "%s precisa da sua permissão para acessar o armazenamento do seu dispositivo para ler e escrever os arquivos do jogo. Seus arquivo de mídia e privados não serão acessados." });
		// ja: "%s" is left blank; filled in with application display name
		m_loc.put("ja", new String[] { null, "『%s』のゲームファイルを保存するためには、デバイスの保存スペースへのアクセス権限が必要です。なお、メディアやプライベートなデータへはアクセスしません。" });
		// ko: "%s" is left blank; filled in with application display name
		m_loc.put("ko", new String[] { null, "%s가 게임 파일을 읽고 쓰려면 기기 저장소 접근 권한이 필요합니다. 미디어나 개인 파일에는 접근하지 않습니다." });
		// ru: "%s" is left blank; filled in with application display name
		m_loc.put("ru", new String[] { null, "%s требует разрешения на доступ к памяти твоего устройства для чтения и записывания игровых файлов. Приложение не имеет доступа к твоим файлам мультимедиа или личным файлам." });
		// zh: "%s" is left blank; filled in with application display name
		m_loc.put("zh", new String[] { null, "%s 需要获得访问设备存储的权限，以便读取和编写游戏文件。此操作不会访问你的媒体或私人文件。" });
		// zh_CN: "%s" is left blank; filled in with application display name
		m_loc.put("zh_CN", new String[] { null, "%s 需要获得访问设备存储的权限，以便读取和编写游戏文件。此操作不会访问你的媒体或私人文件。" });
		// zh_TW (traditional): "%s" is left blank; filled in with application display name
		m_loc.put("zh_TW", new String[] { null, "%s 需要獲得訪問設備存儲的許可權，以便讀取和編寫遊戲檔。此操作不會訪問你的媒體或私人檔。" });
		// zh_HK (traditional): "%s" is left blank; filled in with application display name
		m_loc.put("zh_HK", new String[] { null, "%s 需要獲得訪問設備存儲的許可權，以便讀取和編寫遊戲檔。此操作不會訪問你的媒體或私人檔。" });
		// fi: "%s" is left blank; filled in with application display name
		m_loc.put("fi", new String[] { null, "%s tarvitsee luvan laitteen tiedostohallintaan pelitiedostojen lukua ja kirjoittamista varten. Emme käsittele media- tai yksityisiä tiedostoja." });

		// The locale is read once per creation. A locale change while this activity lives is not
		// picked up until it is recreated.
		Locale l = Locale.getDefault();
		String lang = l.toString();
		Log.i("BootOBB", "System lang: "+lang);
		// Script-tagged locales print as, for example, "zh_HK_#Hant", which matches no key. So any
		// "Hant" goes to the traditional table. A "zh_CN_#Hans" falls through to the language
		// "zh".
		if (lang.contains("Hant")) {
			// If this is a "Traditional Chinese" locale, then use zh_TW strings.
			m_strings = m_loc.get("zh_TW");

		} else if (m_loc.containsKey(lang)) {
			// Do we have a string table for this locale?  If so, use it.
			m_strings = m_loc.get(lang);

		} else {
			// Is this a sub-locale of one we know? e.g.: zh_AQ => zh
			lang = l.getLanguage();
			// Example: "fr_CA" is not a key, so the language "fr" is tried, then "en".
			if (m_loc.containsKey(lang)) {
				m_strings = m_loc.get(lang);

			} else {
				// Nothing matched.  Just use English.
				m_strings = m_loc.get("en");
			}
		}
	}


	@Override
	protected void onStart() {
		Log.i("BootOBB", "Second.onStart");
		super.onStart();

		// Runs on every start, not just the first, so returning from the Settings screen shows the
		// explanation again.
		RequestStoragePermission();
	}


    protected void RequestStoragePermission() {
		Log.i("BootOBB", "Second.RequestStoragePermission");

		// Show an alert dialog 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);    
		String appName = GetApplicationName();
		// The message has a single %s, which is replaced with the app name, which is also used as
		// the title.
		String message = m_strings[1];

		// Back and outside taps cannot dismiss it, so OK is the only way to reach the permission
		// request.
		builder.setCancelable(false);
		builder.setTitle(appName);
		builder.setMessage(String.format(message, appName));
		builder.setPositiveButton(android.R.string.ok, this);
		
		builder.create().show();
	}


	private String GetApplicationName() {
		ApplicationInfo ai = getApplicationInfo();
		int stringId = ai.labelRes;
		// labelRes is 0 when the manifest label is a literal string rather than a resource, so the
		// literal is used instead.
		return stringId == 0 ? ai.nonLocalizedLabel.toString() : getString(stringId);
	}


	/**
	 * An interrupted request can deliver an empty grantResults, which counts as a denial. Only
	 * index 0 is checked, since exactly one permission is requested.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Did we just get permission?  Then close this activity.
		if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.i("BootOBB", "Second.onRequestPermissionsResult "+requestCode+" p="+permissions[0]+" r="+grantResults[0]);
			
			// OK, we got permission.  End this activity.
			finish();

		} else {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show the explanation dialog again
				RequestStoragePermission();
			} else {
				// Just launch Settings for this package
				Intent settings = new Intent();
				// When the system will no longer show a rationale, typically after "don't ask
				// again", asking again would be refused at once. So the app's own Settings page is
				// opened instead.
				settings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settings.setData(Uri.fromParts("package", getPackageName(), null));
				safedk_PermissionRequestActivity_startActivity_d66d588983c8a579346cee8526b297e9(this, settings);
			}
		}
	}


	public void onClick(DialogInterface dialog, int which) {
		Log.i("BootOBB", "Second.onClick "+which);
		// Dismissed first so the system permission prompt is not stacked over it.
		dialog.cancel();
		
		// Request the permissions.  The result arrives in
		// onRequestPermissionsResult, above.
		ActivityCompat.requestPermissions(
			this, 
			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			0);
	}

	/**
	 * Logs the call, then starts the intent. A null intent is skipped with no error.
	 */
	public static void safedk_PermissionRequestActivity_startActivity_d66d588983c8a579346cee8526b297e9(PermissionRequestActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/syratix/bootobb/PermissionRequestActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null)
			return;
		activity.startActivity(intent);
	}


	// Create an empty, black, simple view.
	protected static class MyView extends View {
        public MyView(Context context) {
           	super(context);
           	setFocusable(true);
        }

		@Override
        protected void onDraw(Canvas canvas) {
        	canvas.drawColor(Color.BLACK);
		}
	}
}
