package cn.jpush.android.util;

import android.content.Context;

import java.io.File;

/** Stand-in for the push SDK's setup helpers: the folder of a message's files, ending in a separator. */
public class PushInitializer {

	public static String getMessageDir(Context context, String msgId) {
		File dir = new File(new File(context.getFilesDir(), "push"), msgId);
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}
}
