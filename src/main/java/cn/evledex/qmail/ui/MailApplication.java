/*
 * Application subclass that publishes itself through a static field, optionally runs
 * AppInitializer, then loads the cipher key. The key is passed to CipherUtil twice: first the
 * "key" string from manifest meta-data, then the text of the assets file key.txt. The key is
 * loaded every time the process starts, before any activity is created.
 */
package cn.evledex.qmail.ui;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.evledex.qmail.util.AppInitializer;
import cn.evledex.qmail.util.CipherUtil;

import java.io.IOException;
import java.io.InputStream;

public class MailApplication extends Application {
	
	/**
	 * Assigned in onCreate; null until the Application object has been created.
	 */
	public static MailApplication instance = null;
	public static boolean debugMode = false;
	/**
	 * Defaults to true; when false, onCreate skips AppInitializer and loads only the keys.
	 */
	public static boolean initSdk = true;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		if (initSdk) {
			AppInitializer.getInstance().init(getApplicationContext());
		}
		loadKeys();
	}

	public static synchronized MailApplication getInstance() {
		return instance;
	}

	private void loadKeys() {
		PackageManager packageManager = getPackageManager();
		// 读取meta-data中的key
		Bundle metaData = null;
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			metaData = appInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		int length = 0;
		// One read call fills at most 1024 bytes, so only that leading part of key.txt is used,
		// and length stays 0 if opening or reading throws.
		byte[] buffer = new byte[1024];
		InputStream stream = null;
		try {
			stream = getAssets().open("key.txt");
			length = stream.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		CipherUtil.setKey(metaData.getString("key"));
		// Decodes the bytes read with the platform default charset, and is called after the
		// meta-data key.
		CipherUtil.setKey(new String(buffer, 0, length));
	}

}
