package cn.jpush.android.message;

/** Stand-in for the push SDK's message with an icon and an image: only the fields the popup reads. */
public abstract class IconImageMessage extends PushMessage {
	public String localIconPath;
	public String iconUrl;
	public String localImagePath;
}
