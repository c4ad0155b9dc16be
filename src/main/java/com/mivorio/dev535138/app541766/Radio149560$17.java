package com.mivorio.dev535138.app541766;

final class Radio149560$17 implements Runnable {
	Radio149560$17(Radio149560 radio, AudioItem item)
	{
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void run()
	{
		// This follows the same path as the track info callback, but always uses empty fields.
		// Here access$5400 runs before the fields are set, not after the pending flag.
		this.this$0.removeDialog(3);
		Radio149560.access$5200(this.this$0);
		Radio149560.access$5400(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		Radio149560.access$5000(this.this$0);
		// The pending flag must be set before dialog 2 is shown.
		this.this$0.infoPending = true;
		this.this$0.showDialog(2);
	}
	
	private final Radio149560 this$0;
	private final AudioItem val$item;
}
