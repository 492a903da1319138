package cn.jpush.android.message;

/** Stand-in for the push SDK's InAppMessage: only the texts the present files read. */
public abstract class InAppMessage extends PushMessage {
	public String title;
	public String message;
	public String summary;
}
