package com.mivorio.dev535138.app541766;

final class Radio149522$15 implements TrackLookup.ResultListener
{
final AudioItem item;
final Radio149522 this$0;

Radio149522$15(Radio149522 this$0, AudioItem audioitem)
{
    this.this$0 = this$0;
    item = audioitem;
}

@Override
public final void onSuccess(TrackResult res)
{
	Radio149522.access$3100(this$0, item, res);
}

@Override
public final void onError(String url, int code)
{
    // Codes -1 and -3 record the URL as lastBadUrl; all other codes are ignored.
    switch (code) {
        case -3: 
        case -1: 
            this$0.lastBadUrl = url;
            break;

        default:
            break;
    }
}
}
