package com.syratix.bootobb;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.prime31.UnityPlayerNativeActivity;
import com.safedk.android.utils.Logger;

public class PlayerActivity extends UnityPlayerNativeActivity {
	/**
	 * Boxed flag; it is always set in onCreate before onStart reads it.
	 */
	private Boolean		m_prompt;	// If true, show the permission prompt on the next start


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("BootOBB", "Main.onCreate");
		super.onCreate(savedInstanceState);

		// Reset on every creation, so a recreated activity may prompt once more.
		m_prompt = true;
	}


	@Override
	protected void onStart() {
		Log.i("BootOBB", "Main.onStart");
		super.onStart();

		// If we should prompt for permissions now AND we don't have them, show the request.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// onStart runs again whenever PermissionRequestActivity closes or the app returns to the
		// front. Clearing the flag limits this to one launch per creation.
		if (m_prompt && permission != PackageManager.PERMISSION_GRANTED) {
			m_prompt = false;  // Only show the prompt once.
			// Display the permission request
			safedk_PlayerActivity_startActivity_235ef52edacfc86928a91a12a99081ee(this, new Intent(this, PermissionRequestActivity.class));
		}
	}

	/**
	 * Logs the call, then starts the intent. A null intent is skipped with no error.
	 */
	public static void safedk_PlayerActivity_startActivity_235ef52edacfc86928a91a12a99081ee(PlayerActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/syratix/bootobb/PlayerActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null)
			return;
		activity.startActivity(intent);
	}
}
