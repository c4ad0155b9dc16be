/*
 * Track info callback for one AudioItem that removes dialog 3 and fills the outer activity's track
 * info fields from the item and the result. It then marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev535138.app541766;

final class Radio149547$16 implements TrackInfoCallback {	
	final Radio149547 outer;
	final AudioItem item;

	Radio149547$16(Radio149547 radio149547, AudioItem audioitem) {
		super();

		outer = radio149547;
		item = audioitem;	
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);		
		Radio149547.access$5200(outer);					
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;						
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result blanks these fields, so values left from an earlier track are not
			// shown.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription =
				item.description;
		Radio149547.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio149547.access$5400(outer);
		outer.showDialog(2);				
	}	
}
