package com.mivorio.dev535138.app541766;

final class Radio149560$16 implements TrackInfoCallback {
	Radio149560$16(Radio149560 radio, AudioItem item)
	{
		this.this$0 = radio;this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
		this.this$0.removeDialog(3);
		Radio149560.access$5200(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		} else {
			this.this$0.infoArtist = "";this.this$0.infoAlbum = "";this.this$0.infoGenre ="";
		}
		// The comment is always cleared. The description always comes from the item.
		this.this$0.infoComment = "";this.this$0.infoDescription = this.val$item.description;
		Radio149560.access$5000(this.this$0);
		// The pending flag is set before dialog 2 is shown.
		this.this$0.infoPending = true;
		Radio149560.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
	
	private final Radio149560 this$0;
	private final AudioItem val$item;
}
