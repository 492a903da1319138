package cn.jpush.android.message;

/** Stand-in for the push SDK's rich message type (only its type is tested). */
public abstract class RichPushMessage extends PushMessage {
}
