package com.mivorio.dev535138.app541766;

final class Radio149560$15 implements StreamInfoTask.DownloadListener2 {
	Radio149560$15(Radio149560 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.this$0.showTrackInfo(this.val$item, info);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message. Every code then shows the failure toast.
		if ((code == -3) || (code == -1))
			this.this$0.lastBadHtml = message;
		this.this$0.runOnUiThread(new TrackInfoErrorRunnable(this.this$0));
	}
	
	private final Radio149560 this$0;
	private final AudioItem val$item;
}
