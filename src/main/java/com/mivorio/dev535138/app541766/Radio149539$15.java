package com.mivorio.dev535138.app541766;

import com.mivorio.dev535138.app541766.TrackResolver.ResultListener;

final class Radio149539$15
        implements ResultListener
{

    final Radio149539 this$0;
    final AudioItem val$item;

    Radio149539$15(Radio149539 radio149539, AudioItem item)
    {
        this$0 = radio149539;
        val$item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Radio149539.access$3100(this$0, val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL in lastRejectedUrl. Every other code is
        // ignored.
        if(i == -3 || i == -1)
        {
            this$0.lastRejectedUrl = s;
            return;
        }
    }
}
