package com.mivorio.dev535138.app541766;

final class Radio149560$15 implements MetadataFetchTask.DownloadListener2 {
	Radio149560$15(Radio149560 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onMetadataReceived(ShoutcastInfo info)
	{
		Radio149560.access$3100(this.this$0, this.val$item, info);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message. Any other code is ignored.
		if ((code == -3) || (code == -1))
			this.this$0.lastErrorMessage = message;
	}
	
	private final Radio149560 this$0;
	private final AudioItem val$item;
}
